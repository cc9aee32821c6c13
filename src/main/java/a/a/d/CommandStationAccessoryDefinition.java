package a.a.d;

import a.a.l.AccessoryProtocol;

/**
 * Immutable accessory as imported from a command station. The protocol is null when the station
 * reported a decoder type without a matching AccessoryProtocol.
 */
public final class CommandStationAccessoryDefinition {

    private final String name;
    private final AccessoryProtocol protocol;

    public CommandStationAccessoryDefinition(int uid, String name, AccessoryProtocol protocol, int position) {
        this.name = name;
        this.protocol = protocol;
    }

    public String getName() {
        return name;
    }

    public AccessoryProtocol getProtocol() {
        return protocol;
    }
}
