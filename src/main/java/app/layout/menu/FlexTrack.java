/*
 * Models one flexible track piece as a cubic Bezier curve between two fixed end points. Each
 * control point lies along its own end's angle, at a handle distance taken from the straight-line
 * span times handleFactor and clamped to 20..200. arcLength builds both control points and sums 80
 * chords of the curve. Each end stores a height, and the constructors default both to 0.0. The
 * fields never change after construction, and equals and hashCode compare only the guid, so two
 * pieces with the same guid but different geometry are equal.
 */
package app.layout.menu;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.util.Objects;
import java.util.UUID;

/**
 * One variable-length track piece: a cubic Bezier curve between a start and
 * an end anchor, with a height at each end.
 */
public class FlexTrack {
    private static final Logger log = LogManager.getLogger(FlexTrack.class);
    /**
     * Number of chords used by arcLength. Each chord is no longer than the curve arc it spans, so
     * the sum can only fall short of the true length, and more samples bring it closer.
     */
    private static final int SAMPLE_COUNT = 80;
    private final String guid;
    private final double startX;
    private final double startY;
    private final double startAngleDeg;
    private final double endX;
    private final double endY;
    private final double endAngleDeg;
    /**
     * Multiplied by the straight distance between the ends to give the control-point distance
     * before clamping in handleLength.
     */
    private final double handleFactor;

    /**
     * Heights at the start and the end in millimeters.
     */
    private final double startHeightMm;
    private final double endHeightMm;

    /**
     * Gives the piece a fresh random guid and a height of 0.0 at both ends.
     */
    public FlexTrack(double startX, double startY, double startAngleDeg,
                     double endX, double endY, double endAngleDeg,
                     double handleFactor) {
        this(UUID.randomUUID().toString(), startX, startY, startAngleDeg,
                endX, endY, endAngleDeg, handleFactor, 0.0, 0.0);
    }

    public FlexTrack(String guid, double startX, double startY, double startAngleDeg,
                     double endX, double endY, double endAngleDeg,
                     double handleFactor) {
        this(guid, startX, startY, startAngleDeg,
                endX, endY, endAngleDeg, handleFactor, 0.0, 0.0);
    }

    /**
     * One height is used for both ends, which gives a level piece.
     */
    public FlexTrack(String guid, double startX, double startY, double startAngleDeg,
                     double endX, double endY, double endAngleDeg,
                     double handleFactor, double heightMm) {
        this(guid, startX, startY, startAngleDeg,
                endX, endY, endAngleDeg, handleFactor, heightMm, heightMm);
    }

    public FlexTrack(String guid, double startX, double startY, double startAngleDeg,
                     double endX, double endY, double endAngleDeg,
                     double handleFactor, double startHeightMm, double endHeightMm) {
        // A null or blank guid is replaced by a random UUID, so equals and hashCode always have an
        // id to compare.
        this.guid = guid != null && !guid.isBlank() ? guid : UUID.randomUUID().toString();
        this.startX = startX;
        this.startY = startY;
        // Angles are stored in [0, 360): -90 becomes 270 and 450 becomes 90.
        this.startAngleDeg = normalizeAngle(startAngleDeg);
        this.endX = endX;
        this.endY = endY;
        this.endAngleDeg = normalizeAngle(endAngleDeg);
        this.handleFactor = handleFactor;
        this.startHeightMm = startHeightMm;
        this.endHeightMm = endHeightMm;
    }

    /**
     * Average of the start and end heights.
     */
    public double getAverageHeightMm() {
        return (startHeightMm + endHeightMm) / 2.0;
    }

    public double getStartHeightMm() {
        return startHeightMm;
    }

    public double getEndHeightMm() {
        return endHeightMm;
    }

    public double getMinHeightMm() {
        return Math.min(startHeightMm, endHeightMm);
    }

    public double getMaxHeightMm() {
        return Math.max(startHeightMm, endHeightMm);
    }

    public String getGuid() {
        return guid;
    }

    public double getStartX() {
        return startX;
    }

    public double getStartY() {
        return startY;
    }

    public double getStartAngleDeg() {
        return startAngleDeg;
    }

    public double getEndX() {
        return endX;
    }

    public double getEndY() {
        return endY;
    }

    public double getEndAngleDeg() {
        return endAngleDeg;
    }

    public double getHandleFactor() {
        return handleFactor;
    }

    /**
     * Approximates the length of the Bezier center line by summing
     * SAMPLE_COUNT straight segments.
     */
    public double arcLength() {
        double[] p0 = {startX, startY};
        double[] p1 = startControlPoint();
        double[] p2 = endControlPoint();
        double[] p3 = {endX, endY};
        double length = 0.0;
        // With t running over 0, 1/80 up to 1, the loop visits 81 points and sums 80 segment
        // lengths.
        double[] previous = bezierPoint(0.0, p0, p1, p2, p3);
        for (int i = 1; i <= SAMPLE_COUNT; i++) {
            double[] current = bezierPoint((double) i / SAMPLE_COUNT, p0, p1, p2, p3);
            length += distance(previous[0], previous[1], current[0], current[1]);
            previous = current;
        }
        return length;
    }

    /**
     * Both control points step away from their own end along that end's angle, so the end angle
     * must point back toward the start side. With start (0,0) at 0°, end (100,0) at 180° and
     * factor 0.5, the handle is 50, p1 = (50,0) and p2 = (50,0), which gives a straight line of
     * length 100.
     */
    public double[] startControlPoint() {
        // Control point along the start angle, at handle length from the start.
        double handle = handleLength();
        double rad = Math.toRadians(startAngleDeg);
        return new double[]{
                startX + Math.cos(rad) * handle,
                startY + Math.sin(rad) * handle
        };
    }

    public double[] endControlPoint() {
        // Control point along the end angle, at handle length from the end.
        double handle = handleLength();
        double rad = Math.toRadians(endAngleDeg);
        return new double[]{
                endX + Math.cos(rad) * handle,
                endY + Math.sin(rad) * handle
        };
    }

    private double handleLength() {
        // A span of 1000 with factor 0.4 gives 400, which is clamped to 200. A span of 30 with
        // factor 0.3 gives 9, which is raised to 20.
        double len = Math.hypot(endX - startX, endY - startY);
        return Math.max(20.0, Math.min(200.0, len * handleFactor));
    }

    private double[] bezierPoint(double t, double[] p0, double[] p1, double[] p2, double[] p3) {
        // Cubic Bernstein form, which returns p0 at t = 0 and p3 at t = 1.
        double mt = 1.0 - t;
        double x = mt * mt * mt * p0[0]
                + 3.0 * mt * mt * t * p1[0]
                + 3.0 * mt * t * t * p2[0]
                + t * t * t * p3[0];
        double y = mt * mt * mt * p0[1]
                + 3.0 * mt * mt * t * p1[1]
                + 3.0 * mt * t * t * p2[1]
                + t * t * t * p3[1];
        return new double[]{x, y};
    }

    private double distance(double x1, double y1, double x2, double y2) {
        return Math.hypot(x2 - x1, y2 - y1);
    }

    private double normalizeAngle(double deg) {
        // Java's % keeps the sign of the dividend, so -30 % 360 is -30, and adding 360 turns it
        // into 330.
        double a = deg % 360.0;
        if (a < 0) {
            a += 360.0;
        }
        return a;
    }

    @Override
    public String toString() {
        return "FlexTrack{"
                + "guid='" + guid + '\''
                + ", start=(" + startX + "," + startY + ")"
                + ", end=(" + endX + "," + endY + ")"
                + ", startAngleDeg=" + startAngleDeg
                + ", endAngleDeg=" + endAngleDeg
                + ", handleFactor=" + handleFactor
                + ", startHeightMm=" + startHeightMm
                + ", endHeightMm=" + endHeightMm
                + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FlexTrack other)) {
            return false;
        }
        return Objects.equals(guid, other.guid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(guid);
    }
}
