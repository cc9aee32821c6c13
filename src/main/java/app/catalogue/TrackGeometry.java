package app.catalogue;

/**
 * Measures of a track piece in mm and degrees. Each is null when the catalogue does not give it.
 */
public final class TrackGeometry {

    private final Double length;
    private final Double radius;
    private final Double angle;

    public TrackGeometry(Double length, Double radius, Double angle) {
        this.length = length;
        this.radius = radius;
        this.angle = angle;
    }

    public boolean hasLength() {
        return length != null;
    }

    public Double getLength() {
        return length;
    }

    public boolean hasRadius() {
        return radius != null;
    }

    public Double getRadius() {
        return radius;
    }

    public boolean hasAngle() {
        return angle != null;
    }

    public Double getAngle() {
        return angle;
    }
}
