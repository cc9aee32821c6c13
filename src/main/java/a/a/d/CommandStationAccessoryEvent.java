package a.a.d;

/**
 * Immutable accessory reply of a command station: the accessory and the switching current (state).
 * The constructor also takes the position (port) and the two extra bytes of the reply.
 */
public final class CommandStationAccessoryEvent {

    private final int uid;
    private final int state;

    public CommandStationAccessoryEvent(int uid, int port, int state, int extra6, int extra7) {
        this.uid = uid;
        this.state = state;
    }

    public int getUid() {
        return uid;
    }

    public int getState() {
        return state;
    }
}
