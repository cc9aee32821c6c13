package app.catalogue;

import app.track.TrackConnector;

import java.util.List;

/**
 * One catalogue track piece. Connector positions are in mm in the piece's own coordinates (y
 * points down, angles in degrees clockwise from +x, each the direction a track leaves the piece).
 * A turnout's connectors are its entry A, its straight exit B and its diverging exit C (three-way:
 * B straight, C left, D right); a crossing or double slip joins A with B and C with D; a turntable
 * has T01, T02, ... around its pit.
 */
public final class TrackDefinition {

    private final String id;
    private final TrackType type;
    private final TrackGeometry geometry;
    private final List<TrackConnector> connectors;

    public TrackDefinition(String id, TrackType type, TrackGeometry geometry, List<TrackConnector> connectors) {
        this.id = id;
        this.type = type;
        this.geometry = geometry;
        this.connectors = List.copyOf(connectors);
    }

    public String getId() {
        return id;
    }

    public TrackType getType() {
        return type;
    }

    public TrackGeometry getGeometry() {
        return geometry;
    }

    public List<TrackConnector> getConnectors() {
        return connectors;
    }
}
