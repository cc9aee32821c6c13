package a.a.d;

/**
 * One status reading of one booster channel, as last reported.
 */
public final class CommandStationBoosterStatus {

    private final int uid;
    private final String deviceName;
    private final int channel;
    private final int value;
    private final long timestampMillis;

    public CommandStationBoosterStatus(int uid, String deviceName, int channel, int value, long timestampMillis) {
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
        return deviceName + " channel " + channel + " = " + value;
    }
}
