package app.catalogue;

/** Kind of a catalogue track piece. */
public enum TrackType {
    STRAIGHT,
    CURVE,
    TURNOUT_LEFT,
    TURNOUT_RIGHT,
    CURVED_TURNOUT_LEFT,
    CURVED_TURNOUT_RIGHT,
    THREE_WAY,
    DOUBLE_SLIP,
    CROSSING,
    BUFFER_STOP,
    DECOUPLER,
    TURNTABLE
}
