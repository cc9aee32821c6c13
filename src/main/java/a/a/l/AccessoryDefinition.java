package a.a.l;

import java.util.UUID;

/**
 * An accessory on the plan: name, kind, command station address and protocol, the track it sits
 * on and its last known state. A null address marks a fixed accessory that cannot be switched.
 */
public class AccessoryDefinition {

    private final String guid;
    private final String name;
    private final AccessoryType type;
    private final Integer address;
    private final AccessoryProtocol protocol;
    private final LayoutElementRef trackRef;
    private AccessoryState state;

    public AccessoryDefinition(String guid, String name, AccessoryType type, Integer address,
                               AccessoryProtocol protocol, AccessoryState state, LayoutElementRef trackRef) {
        this.guid = guid == null || guid.isBlank() ? UUID.randomUUID().toString() : guid;
        this.name = name;
        this.type = type;
        this.address = address;
        this.protocol = protocol;
        this.state = state;
        this.trackRef = trackRef;
    }

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public AccessoryType getType() {
        return type;
    }

    public Integer getAddress() {
        return address;
    }

    public AccessoryProtocol getProtocol() {
        return protocol;
    }

    public AccessoryState getState() {
        return state;
    }

    public void setState(AccessoryState state) {
        this.state = state;
    }

    public LayoutElementRef getTrackRef() {
        return trackRef;
    }

    @Override
    public String toString() {
        return name;
    }
}
