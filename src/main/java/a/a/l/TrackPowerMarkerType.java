package a.a.l;

/** Power-plan marker of a placed track. */
public enum TrackPowerMarkerType {
    /**
     * Default marker. Placements map a null marker to this value.
     */
    NONE,
    B_POWER_FEED,
    B_POWER_ISOLATION
}
