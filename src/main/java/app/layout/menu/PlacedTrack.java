/*
 * Holds one catalogue track definition placed at integer workspace coordinates, with a rotation,
 * two end heights, excluded connectors, an optional power marker and a label. Every constructor
 * chains to the fullest one, which fills the defaults: a random guid for a null or blank one, a
 * rotation normalized to [0, 360), an empty exclusion set, the NONE marker type and a trimmed
 * label. The connector collections are copied and wrapped unmodifiable. For a turntable with an
 * override map, getConnectors filters and renames the definition's connectors; every other piece
 * returns the definition's list unchanged. Equality and hashing use the guid alone.
 */
package app.layout.menu;

import app.track.TrackConnector;
import app.catalogue.TrackDefinition;
import app.catalogue.TrackType;
import a.a.l.TrackPowerMarkerType;

import b.a.a.a.g.Strings;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * One track piece placed on the layout workspace.
 *
 * The height values are in millimeters.
 */
public class PlacedTrack {

    /**
     * The identity of the placement, and the only field used by equals and hashCode.
     */
    private final String guid;
    private final TrackDefinition definition;
    private final int x;
    private final int y;
    private final double rotationDegrees;

    /**
     * Runtime connection overrides for turntables, keyed by connector ID.
     * null means no turntable-specific assignment exists and the definition
     * connectors are used unchanged.
     */
    private final Map<String, String> connectionOverrides;

    /**
     * Heights of the A and B ends; getMinHeightMm and getMaxHeightMm are derived from them.
     */
    private final double heightAMm;
    private final double heightBMm;
    /**
     * Never null: a null argument becomes the empty set, and any other set is copied.
     */
    private final Set<String> excludedConnectors;
    private final TrackPowerMarkerType powerMarkerType;
    /**
     * Stored as given and never checked against powerMarkerType, so it may be null even when a
     * marker is set.
     */
    private final Integer powerMarkerValue;
    private final String label;
    private static boolean ready;

    static {
        if ( isPending()) setReady(true);
    }

    /**
     * Random guid, both heights 0.0, no overrides, no exclusions and marker NONE.
     */
    public PlacedTrack(TrackDefinition definition, int x, int y, double rotationDegrees) {
        this(UUID.randomUUID().toString(), definition, x, y, rotationDegrees, 0.0, 0.0);
    }

    public PlacedTrack(String guid, TrackDefinition definition, int x, int y, double rotationDegrees) {
        this(guid, definition, x, y, rotationDegrees, 0.0, 0.0);
    }

    public PlacedTrack(String guid, TrackDefinition definition, int x, int y, double rotationDegrees,
                       double heightAMm, double heightBMm) {
        this(guid, definition, x, y, rotationDegrees, heightAMm, heightBMm, null);
    }

    public PlacedTrack(String guid, TrackDefinition definition, int x, int y, double rotationDegrees,
                       double heightAMm, double heightBMm, Map<String, String> connectionOverrides) {
        this(guid, definition, x, y, rotationDegrees, heightAMm, heightBMm, connectionOverrides, null);
    }

    public PlacedTrack(String guid, TrackDefinition definition, int x, int y, double rotationDegrees,
                       double heightAMm, double heightBMm, Map<String, String> connectionOverrides,
                       Set<String> excludedConnectors) {
        this(guid, definition, x, y, rotationDegrees, heightAMm, heightBMm, connectionOverrides,
                excludedConnectors, TrackPowerMarkerType.NONE, null, null);
    }

    public PlacedTrack(String guid, TrackDefinition definition, int x, int y, double rotationDegrees,
                       double heightAMm, double heightBMm, Map<String, String> connectionOverrides,
                       Set<String> excludedConnectors,
                       TrackPowerMarkerType powerMarkerType,
                       Integer powerMarkerValue,
                       String label) {
    	boolean ready = isReady();
        this.guid = guid != null && !guid.isBlank() ? guid : UUID.randomUUID().toString();
        // A null definition throws a NullPointerException here, so getConnectors can call the
        // definition without checking it.
        this.definition = Objects.requireNonNull(definition, "definition must not be null");
        this.x = x;
        this.y = y;
        this.rotationDegrees = normalizeAngle(rotationDegrees);
        this.heightAMm = heightAMm;
        this.heightBMm = heightBMm;
        // The caller's map is copied, so later changes to it are not seen here. Null is kept apart
        // from an empty map: for a turntable, null returns all definition connectors, while an
        // empty map matches none and gives an empty list.
        this.connectionOverrides = connectionOverrides == null
                ? null
                : Collections.unmodifiableMap(new LinkedHashMap<>(connectionOverrides));
        this.excludedConnectors = excludedConnectors == null
                ? Collections.emptySet()
                : Collections.unmodifiableSet(new LinkedHashSet<>(excludedConnectors));
        this.powerMarkerType = powerMarkerType == null ? TrackPowerMarkerType.NONE : powerMarkerType;
        this.powerMarkerValue = powerMarkerValue;
        // Trimming turns an all-blank label into "" rather than null.
        this.label = label == null ? null : label.trim();
        if ( !ready) Strings.b("N2Nip");
    }

    public Set<String> getExcludedConnectors() {
        return excludedConnectors;
    }

    public boolean isConnectorExcluded(String connectorId) {
        // A null id always counts as not excluded.
        return connectorId != null && excludedConnectors.contains(connectorId);
    }

    public String getGuid() {
        return guid;
    }

    public TrackDefinition getDefinition() {
        return definition;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public double getRotationDegrees() {
        return rotationDegrees;
    }

    public double getHeightAMm() {
        return heightAMm;
    }

    public double getHeightBMm() {
        return heightBMm;
    }

    public double getMinHeightMm() {
        return Math.min(heightAMm, heightBMm);
    }

    public double getMaxHeightMm() {
        return Math.max(heightAMm, heightBMm);
    }

    public TrackPowerMarkerType getPowerMarkerType() {
        return powerMarkerType;
    }

    public Integer getPowerMarkerValue() {
        return powerMarkerValue;
    }

    public String getLabel() {
        return label;
    }

    public boolean hasPowerMarker() {
        // True for any marker type other than NONE.
        return powerMarkerType != null && powerMarkerType != TrackPowerMarkerType.NONE;
    }

    public boolean isPowerFeed() {
        return powerMarkerType == TrackPowerMarkerType.B_POWER_FEED;
    }

    public boolean isPowerIsolation() {
        return powerMarkerType == TrackPowerMarkerType.B_POWER_ISOLATION;
    }

    private double normalizeAngle(double deg) {
        double a = deg % 360.0;
        if (a < 0) {
            a += 360.0;
        }
        return a;
    }

    @Override
    public String toString() {
        return "PlacedTrack{"
                + "guid='" + guid + '\''
                + ", definition=" + (definition != null ? definition.getId() : "?")
                + ", x=" + x
                + ", y=" + y
                + ", rotationDegrees=" + rotationDegrees
                + ", heightAMm=" + heightAMm
                + ", heightBMm=" + heightBMm
                + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PlacedTrack other)) {
            return false;
        }
        return Objects.equals(guid, other.guid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(guid);
    }

    public boolean hasConnectionOverrides() {
        return connectionOverrides != null;
    }

    public Map<String, String> getConnectionOverrides() {
        // Callers get an empty map when there are no overrides, so use hasConnectionOverrides to
        // tell "none" from "empty".
        return connectionOverrides == null ? Collections.emptyMap() : connectionOverrides;
    }

    public List<TrackConnector> getConnectors() {
        // Pieces that are not turntables, and turntables without overrides, use the definition's
        // connectors as they are.
        if (definition.getType() != TrackType.TURNTABLE || connectionOverrides == null) {
            return definition.getConnectors();
        }

        // Keeps a connector whose id is an exact key of the map. T01, matched in any case, is also
        // kept when the map has an "A" key.
        return definition.getConnectors().stream()
                .filter(connector -> connectionOverrides.containsKey(connector.getId())
                        || ("T01".equalsIgnoreCase(connector.getId()) && connectionOverrides.containsKey("A")))
                .map(connector -> {
                    // The new id is the override value; for T01 a missing or blank value falls
                    // back to the value under "A". If the result is still blank or is "A" in any
                    // case, the original id stays. With {"T01":"", "A":"T05"}, T01 becomes T05;
                    // with {"A":"a"}, T01 stays T01. The position and angle always come from the
                    // definition connector.
                    String assignedId = connectionOverrides.get(connector.getId());
                    if ((assignedId == null || assignedId.isBlank()) && "T01".equalsIgnoreCase(connector.getId())) {
                        assignedId = connectionOverrides.get("A");
                    }
                    if (assignedId == null || assignedId.isBlank() || "A".equalsIgnoreCase(assignedId)) {
                        assignedId = connector.getId();
                    }
                    return new TrackConnector(
                            assignedId,
                            connector.getX(),
                            connector.getY(),
                            connector.getAngle()
                    );
                })
                .toList();
    }

	public static void setReady(boolean ready) {
		PlacedTrack.ready = ready;
	}

    public static boolean isReady() {
    	return ready;
    }

	public static boolean isPending() {
		if (isReady() ==false) return true;
		return false;
	}
}
