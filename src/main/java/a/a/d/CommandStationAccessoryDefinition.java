package a.a.d;

import a.a.l.AccessoryProtocol;

/**
 * Immutable accessory as imported from a command station. The protocol is null when the station
 * reported a decoder type without a matching AccessoryProtocol.
 */
public final class CommandStationAccessoryDefinition {

    private final int uid;
    private final String name;
    private final AccessoryProtocol protocol;
    private final int position;

    public CommandStationAccessoryDefinition(int uid, String name, AccessoryProtocol protocol, int position) {
        this.uid = uid;
        this.name = name;
        this.protocol = protocol;
        this.position = position;
    }

    public int getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public AccessoryProtocol getProtocol() {
        return protocol;
    }

    public int getPosition() {
        return position;
    }

    @Override
    public String toString() {
        return name + " (uid=0x" + String.format("%04X", uid) + ", protocol=" + protocol + ", position=" + position + ")";
    }
}
