package app.devices;

import app.devices.MessageFactory.ParsedFrame;
import app.locomotive.Device;

import b.a.a.a.g.Strings;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Thread-safe registry of devices, keyed by UID.
 */
public class DeviceRegistry {

    private static final Logger log = LogManager.getLogger(DeviceRegistry.class);

    /**
     * Insertion order keeps devices in the order their UIDs were first seen.
     */
    private final Map<Integer, Device> devicesByUid = new LinkedHashMap<>();

    /**
     * Returns the device already stored under this UID, or creates and registers one, so repeated
     * calls with the same UID give the same instance.
     */
    public synchronized Device getOrCreate(int uid) {
        Device device = devicesByUid.get(uid);
        if (device == null) {
            device = new Device(uid);
            devicesByUid.put(uid, device);
        }
        return device;
    }

    /**
     * Creating the device and applying the frame happen under one lock, so no other caller sees a
     * new device before it has its first status.
     */
    public synchronized Device applyStatus(ParsedFrame frame) {
        Device device = getOrCreate(frame.getUid());
        device.applyStatus(frame);
        return device;
    }

    public synchronized boolean hasDevice(int uid) {
        return devicesByUid.containsKey(uid);
    }

    /**
     * Find a device only when it is already present in the registry.
     * Unlike {@link #getOrCreate(int)} this never creates a device.
     */
    public synchronized Device find(int uid) {
        return devicesByUid.get(uid);
    }

    /**
     * A copy taken under the lock, so a caller can iterate it while another thread adds devices;
     * devices added later do not show up in it.
     */
    public synchronized Collection<Device> getDevices() {
        return new ArrayList<>(devicesByUid.values());
    }

    public synchronized int size() {
        return devicesByUid.size();
    }

    public synchronized void logDevices() {
        Strings[] lookup = ParsedFrame.getGuards();
        log.info("=== DEVICES ===");
        for (Device device : devicesByUid.values()) {
            log.info(device.describe());
            if (lookup == null) {
                break;
            }
        }
    }
}
