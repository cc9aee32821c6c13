package a.a.l;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stored state of a single placed track on the track plan.
 */
public class ProjectTrackPlacement {

    /**
     * Never null or blank, because both full constructors substitute a random UUID for such input.
     */
    private final String guid;
    private final String trackId;
    private final int x;
    private final int y;
    private final double rotationDegrees;

    /**
     * Explicit turntable connections.
     *
     * <p>The mapping contains {@code entry connector -> exit connector}. A {@code null} value means that
     * no explicit connections are stored.</p>
     */
    private final Map<String, String> turntableConnectorIds;

    /**
     * Vertical level of connector A.
     */
    private final double heightAMm;

    /**
     * Vertical level of connector B.
     */
    private final double heightBMm;

    /**
     * Turntable connectors that have a shed. Empty when none are given.
     */
    private final Set<String> turntableShedConnectorIds;

    /** Power-plan marker of this placed track. */
    private TrackPowerMarkerType powerMarkerType = TrackPowerMarkerType.NONE;

    /** Persisted B-power booster reference. */
    private Integer powerBoosterUid;
    /**
     * The power marker and booster fields are set only by the longest constructor. All other
     * constructors leave the marker at NONE and both booster fields null.
     */
    private String powerBoosterName;

    /**
     * Creates a flat placement with a new GUID and without explicit turntable connections.
     */
    public ProjectTrackPlacement(String trackId, int x, int y, double rotationDegrees) {
        // Generates a new GUID on each call. Heights of 0.0 at both connectors make the placement
        // flat.
        this(UUID.randomUUID().toString(), trackId, x, y, rotationDegrees, 0.0, 0.0);
    }

    /**
     * Creates a flat placement without explicit turntable connections.
     */
    public ProjectTrackPlacement(String guid, String trackId, int x, int y, double rotationDegrees) {
        this(guid, trackId, x, y, rotationDegrees, 0.0, 0.0);
    }

    /**
     * Creates a placement without explicit turntable connections.
     */
    public ProjectTrackPlacement(String guid, String trackId, int x, int y, double rotationDegrees,
                                 double heightAMm, double heightBMm) {
        this(guid, trackId, x, y, rotationDegrees, heightAMm, heightBMm, null);
    }

    /**
     * Creates a placement with optional explicit turntable connections.
     */
    public ProjectTrackPlacement(String guid, String trackId, int x, int y, double rotationDegrees,
                                 double heightAMm, double heightBMm, Map<String, String> turntableConnectorIds) {
        this(guid, trackId, x, y, rotationDegrees, heightAMm, heightBMm, turntableConnectorIds, null);
    }

    /**
     * Leaves the power fields at their defaults. Any change to the GUID, map or set handling must
     * also be made in the constructor below, which repeats it.
     */
    public ProjectTrackPlacement(String guid, String trackId, int x, int y, double rotationDegrees,
                                 double heightAMm, double heightBMm,
                                 Map<String, String> turntableConnectorIds,
                                 Set<String> turntableShedConnectorIds) {
        this.guid = guid == null || guid.isBlank() ? UUID.randomUUID().toString() : guid;
        this.trackId = trackId;
        this.x = x;
        this.y = y;
        this.rotationDegrees = rotationDegrees;
        this.heightAMm = heightAMm;
        this.heightBMm = heightBMm;
        // Null is kept as null, not as an empty map, so hasExplicitTurntableConnections can tell
        // "none stored" from "stored but empty". The copy keeps insertion order and is
        // unmodifiable, so the caller's map cannot change it.
        this.turntableConnectorIds = turntableConnectorIds == null
                ? null
                : Collections.unmodifiableMap(new LinkedHashMap<>(turntableConnectorIds));
        // Null becomes an empty set, so hasTurntableShed can call contains without a null check.
        this.turntableShedConnectorIds = turntableShedConnectorIds == null
                ? Collections.emptySet()
                : Collections.unmodifiableSet(new LinkedHashSet<>(turntableShedConnectorIds));
    }


    public ProjectTrackPlacement(String guid, String trackId, int x, int y, double rotationDegrees,
                                 double heightAMm, double heightBMm,
                                 Map<String, String> turntableConnectorIds,
                                 Set<String> turntableShedConnectorIds,
                                 TrackPowerMarkerType powerMarkerType,
                                 Integer powerBoosterUid,
                                 String powerBoosterName) {
        this.guid = guid == null || guid.isBlank() ? UUID.randomUUID().toString() : guid;
        this.trackId = trackId;
        this.x = x;
        this.y = y;
        this.rotationDegrees = rotationDegrees;
        this.heightAMm = heightAMm;
        this.heightBMm = heightBMm;
        this.turntableConnectorIds = turntableConnectorIds == null
                ? null
                : Collections.unmodifiableMap(new LinkedHashMap<>(turntableConnectorIds));
        this.turntableShedConnectorIds = turntableShedConnectorIds == null
                ? Collections.emptySet()
                : Collections.unmodifiableSet(new LinkedHashSet<>(turntableShedConnectorIds));
        // A null marker is stored as NONE, which keeps getPowerMarkerType consistent with the
        // field.
        this.powerMarkerType = powerMarkerType == null ? TrackPowerMarkerType.NONE : powerMarkerType;
        this.powerBoosterUid = powerBoosterUid;
        this.powerBoosterName = powerBoosterName;
    }

    public String getGuid() {
        return guid;
    }

    public TrackPowerMarkerType getPowerMarkerType() {
        return powerMarkerType == null ? TrackPowerMarkerType.NONE : powerMarkerType;
    }

    public Integer getPowerBoosterUid() { return powerBoosterUid; }
    public String getPowerBoosterName() { return powerBoosterName; }

    public String getTrackId() {
        return trackId;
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

    /**
     * Returns whether explicit turntable connections are stored for this placement.
     */
    public boolean hasExplicitTurntableConnections() {
        return turntableConnectorIds != null;
    }

    /**
     * Returns stored {@code entry connector -> exit connector} connections.
     */
    public Map<String, String> getTurntableConnectorIds() {
        // An empty map is returned both when nothing is stored and when an empty map is stored.
        // Use hasExplicitTurntableConnections to tell these apart.
        return turntableConnectorIds == null ? Collections.emptyMap() : turntableConnectorIds;
    }

    public Set<String> getTurntableShedConnectorIds() {
        return turntableShedConnectorIds;
    }

    public boolean hasTurntableShed(String connectorId) {
        // A null connector id always gives false.
        return connectorId != null && turntableShedConnectorIds.contains(connectorId);
    }

}
