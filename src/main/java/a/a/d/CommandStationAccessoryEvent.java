package a.a.d;

/**
 * Immutable accessory reply of a command station: the accessory, the position (port) it was set
 * to, the switching current (state) and the two extra bytes.
 */
public final class CommandStationAccessoryEvent {

    private final int uid;
    private final int port;
    private final int state;
    private final int extra6;
    private final int extra7;

    public CommandStationAccessoryEvent(int uid, int port, int state, int extra6, int extra7) {
        this.uid = uid;
        this.port = port;
        this.state = state;
        this.extra6 = extra6;
        this.extra7 = extra7;
    }

    public int getUid() {
        return uid;
    }

    public int getPort() {
        return port;
    }

    public int getState() {
        return state;
    }

    public int getExtra6() {
        return extra6;
    }

    public int getExtra7() {
        return extra7;
    }

    @Override
    public String toString() {
        return "CommandStationAccessoryEvent{uid=0x" + String.format("%08X", uid) + ", port=" + port
                + ", state=" + state + ", extra6=" + extra6 + ", extra7=" + extra7 + '}';
    }
}
