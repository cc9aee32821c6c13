package app.devices;

/**
 * Kind of a bus device, as Device classifies it.
 */
public enum DeviceType {
    UNKNOWN,
    CS3,
    S88_LINK,
    BOOSTER
}
