/*
 * Immutable value object for one accessory event: five int fields fixed at construction, plain
 * getters, a check for nonzero optional fields and a string form for logging.
 */
package app.catalog.accessory;

public class AccessoryEvent {

    private final int uid;
    private final int port;
    private final int state;
    private final int extra6;
    private final int extra7;

    public AccessoryEvent(int uid, int port, int state, int extra6, int extra7) {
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

    /**
     * True when any of state, extra6 or extra7 is nonzero. uid and port are not considered, so an
     * event with all three at 0 reports false.
     */
    public boolean hasExtras() {
        return state != 0 || extra6 != 0 || extra7 != 0;
    }

    @Override
    public String toString() {
        // The uid is printed both as unsigned decimal and as zero-padded 8-digit hex, so a uid of
        // -1 shows as 4294967295 and 0xFFFFFFFF.
        return "AccessoryEvent{" +
                "accessoryUid=" + Integer.toUnsignedString(uid) +
                ", accessoryUidHex=0x" + String.format("%08X", uid) +
                ", port=" + port +
                ", state=" + state +
                ", extra6=" + extra6 +
                ", extra7=" + extra7 +
                '}';
    }
}
