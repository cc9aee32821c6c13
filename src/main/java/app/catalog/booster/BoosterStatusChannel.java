/*
 * Immutable snapshot of one booster channel reading: uid, device name, channel number, an int
 * value and a millisecond timestamp. All are set once in the constructor and exposed by getters.
 */
package app.catalog.booster;

public class BoosterStatusChannel {

    private final int uid;
    private final String deviceName;
    private final int channel;
    /**
     * A primitive int, unlike the boxed value in BoosterEvent, so every reading has a value and
     * absence cannot be expressed.
     */
    private final int value;
    private final long timestampMillis;

    public BoosterStatusChannel(int uid, String deviceName, int channel, int value, long timestampMillis) {
        this.uid = uid;
        this.deviceName = deviceName;
        this.channel = channel;
        this.value = value;
        this.timestampMillis = timestampMillis;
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

    public int getValue() {
        return value;
    }

    public long getTimestampMillis() {
        return timestampMillis;
    }

    @Override
    public String toString() {
        // Uses the same 8-digit hex uid format as BoosterEvent, so uid 4096 prints as 0x00001000.
        return "BoosterStatusChannel{" +
                "uid=0x" + String.format("%08X", uid) +
                ", deviceName='" + deviceName + '\'' +
                ", channel=" + channel +
                ", value=" + value +
                ", timestampMillis=" + timestampMillis +
                '}';
    }
}
