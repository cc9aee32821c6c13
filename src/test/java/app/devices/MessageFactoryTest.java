/*
 * Checks MessageFactory's 13-byte frames and the registry built on them. It parses and describes a
 * ping reply, builds each request type byte by byte, and has DeviceRegistry classify devices from
 * ping replies and numbered name fragments. A frame holds two command bytes, a two-byte source, a
 * length byte and 8 payload bytes.
 */
package app.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.locomotive.Device;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

class MessageFactoryTest {

    /** A ping answer as a device sends it: UID, version 1.0, device type 0x0010. */
    static byte[] pingReply(int uid) {
        // describe reads this as command 00 31, source 0x1234, length 8, and a payload that starts
        // with the uid in big-endian order, high byte first.
        return new byte[] {0x00, 0x31, 0x12, 0x34, 8,
                (byte) (uid >>> 24), (byte) (uid >>> 16), (byte) (uid >>> 8), (byte) uid, 1, 0, 0, 0x10};
    }

    @Test
    void parsesAndDescribesAFrame() {
        MessageFactory.ParsedFrame frame = MessageFactory.parseFrame(pingReply(0x426F0001));

        assertEquals("PING_REPLY src=0x1234 len=8 uid=UID_426F0001 payload=42 6F 00 01 01 00 00 10",
                frame.describe());
        // A 12-byte array is too short and is refused.
        assertThrows(IllegalArgumentException.class, () -> MessageFactory.parseFrame(new byte[12]));
    }

    private static String hex(byte[] frame) {
        return MessageFactory.toHex(frame);
    }

    @Test
    void buildsFramesInTheStationsLayout() {
        // Every built frame carries BF 46 as its source, and the length byte counts only the bytes
        // in use: a 4-byte uid plus 2 speed bytes gives 6. Speed 500 is 01 F4, while 5000 comes
        // out as 03 FF, so the speed is capped at 0x3FF = 1023.
        assertEquals("00 08 BF 46 06 00 00 40 06 01 F4 00 00", hex(MessageFactory.buildLocoSpeed(0x4006, 500)));
        assertEquals("00 08 BF 46 06 00 00 40 06 03 FF 00 00", hex(MessageFactory.buildLocoSpeed(0x4006, 5000)));
        // Direction adds one byte after the uid, so the length is 5.
        assertEquals("00 0A BF 46 05 00 00 C0 03 02 00 00 00", hex(MessageFactory.buildLocoDirection(0xC003, 2)));
        assertEquals("00 0C BF 46 06 00 00 00 18 04 01 00 00", hex(MessageFactory.buildStatusConfig(0x18, 4, 1)));
        assertEquals("00 00 BF 46 06 42 6F 00 01 01 00 00 00", hex(MessageFactory.buildSystemRequest(0x426F0001, 1)));
        // The accessory frame carries the uid, position 01 and a further 01, with length 8.
        assertEquals("00 16 BF 46 08 00 00 30 00 01 01 00 00", hex(MessageFactory.buildAccessoryRequest(0x3000, 1)));
        assertEquals("00 16 BF 46 08 00 00 38 04 00 01 00 0A", hex(MessageFactory.buildAddressedFrame(0, 0x3804, 1, 0, 10)));
        // With the last three arguments zero, the length drops from 8 to 6 and the trailing bytes
        // are not counted.
        assertEquals("00 16 BF 46 06 00 00 38 04 00 00 00 00", hex(MessageFactory.buildAddressedFrame(0, 0x3804, 0, 0, 0)));
        assertEquals("00 3A BF 46 05 42 6F 00 01 00 00 00 00", hex(MessageFactory.buildStatusConfigRequest(0x426F0001, 0)));
        // The ping request has command 00 30 and length 0; isPingReply accepts the reply's 00 31
        // and rejects this request.
        assertEquals("00 30 BF 46 00 00 00 00 00 00 00 00 00", hex(MessageFactory.buildPingRequest()));
        assertTrue(MessageFactory.isPingReply(pingReply(0x426F0001)));
        assertFalse(MessageFactory.isPingReply(MessageFactory.buildPingRequest()));
    }

    @Test
    void registryClassifiesDevicesFromTheirFrames() {
        DeviceRegistry registry = new DeviceRegistry();

        // Each ping reply creates a device keyed by the uid in its payload.
        Device station = registry.applyStatus(MessageFactory.parseFrame(pingReply(0x6373A1CE)));
        Device booster = registry.applyStatus(MessageFactory.parseFrame(pingReply(0x426F0001)));
        Device link = registry.applyStatus(MessageFactory.parseFrame(pingReply(0x11223344)));

        // The first uid is classified from the uid alone, while the second stays UNKNOWN until
        // fragments arrive.
        assertEquals(DeviceType.CS3, station.getType());
        assertEquals(DeviceType.UNKNOWN, booster.getType());
        // Adding fragment 1 changes the type to BOOSTER, so the type is re-evaluated as fragments
        // arrive.
        booster.addFragment(1, new byte[] {0, 0, 0, 0, 0, 0, 0, 0});
        assertEquals(DeviceType.BOOSTER, booster.getType());
        // Fragment 2 arrives before fragment 1, yet the name reads Link S88, so fragments are
        // assembled by index, and the name is not the raw joined text.
        link.addFragment(2, " S88 hub".getBytes(StandardCharsets.US_ASCII));
        link.addFragment(1, "Link    ".getBytes(StandardCharsets.US_ASCII));
        assertEquals(DeviceType.S88_LINK, link.getType());
        assertEquals("Link S88", link.getName());

        // A second reply with a known uid returns the existing device, so the registry still holds
        // 3.
        assertSame(booster, registry.applyStatus(MessageFactory.parseFrame(pingReply(0x426F0001))));
        assertEquals(3, registry.size());
        // An iteration started before getOrCreate adds a fourth device still works and yields the
        // first device seen.
        Iterator<Device> devices = registry.getDevices().iterator();
        registry.getOrCreate(0x53384368);
        assertSame(station, devices.next());
        // The status code is the source field 0x1234 of the reply frame.
        assertEquals(0x1234, station.getStatusCode());
    }
}
