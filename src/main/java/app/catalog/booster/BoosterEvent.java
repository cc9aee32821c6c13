/*
 * Immutable record of a booster event, tagged OVERLOAD or STATUS. It carries the device uid,
 * device name, channel, an optional value and a millisecond timestamp. Nothing is validated; every
 * field is set once in the constructor and read through getters.
 */
package app.catalog.booster;

public class BoosterEvent {

    public enum EventType {
        OVERLOAD,
        STATUS
    }

    private final EventType type;
    private final int uid;
    private final String deviceName;
    private final int channel;
    /**
     * Boxed so that an event may carry no value. getValue can return null, and callers must check
     * before unboxing.
     */
    private final Integer value;
    private final long timestampMillis;

    public BoosterEvent(EventType type, int uid, String deviceName, int channel, Integer value, long timestampMillis) {
        this.type = type;
        this.uid = uid;
        this.deviceName = deviceName;
        this.channel = channel;
        this.value = value;
        this.timestampMillis = timestampMillis;
    }

    public EventType getType() {
        return type;
    }

    public int getUid() {
        return uid;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getChannel() {
        return channel;
    }

    public Integer getValue() {
        return value;
    }

    public long getTimestampMillis() {
        return timestampMillis;
    }

    @Override
    public String toString() {
        // The uid is shown as 8-digit uppercase hex, so 255 becomes 0x000000FF. A null value
        // prints as "null", and deviceName is quoted.
        return "BoosterEvent{" +
                "type=" + type +
                ", uid=0x" + String.format("%08X", uid) +
                ", deviceName='" + deviceName + '\'' +
                ", channel=" + channel +
                ", value=" + value +
                ", timestampMillis=" + timestampMillis +
                '}';
    }
}
