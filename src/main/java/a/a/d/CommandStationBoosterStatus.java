/*
 * Holds one booster channel reading as a device name, a channel number and a value, all fixed at
 * construction and read back through the three getters.
 */
package a.a.d;

/**
 * One status reading of one booster channel, as last reported.
 */
public final class CommandStationBoosterStatus {

    private final String deviceName;
    private final int channel;
    private final int value;

    public CommandStationBoosterStatus(int uid, String deviceName, int channel, int value, long timestampMillis) {
        this.deviceName = deviceName;
        this.channel = channel;
        this.value = value;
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
}
