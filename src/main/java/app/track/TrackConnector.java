package app.track;

/**
 * One end of a track piece: its id, position in mm and the angle in degrees at which a track
 * leaves it.
 */
public final class TrackConnector {

    private final String id;
    private final double x;
    private final double y;
    private final double angle;

    public TrackConnector(String id, double x, double y, double angle) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.angle = angle;
    }

    public String getId() {
        return id;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getAngle() {
        return angle;
    }
}
