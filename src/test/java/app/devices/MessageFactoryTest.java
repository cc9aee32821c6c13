package app.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.locomotive.Device;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MessageFactoryTest {

    /** A ping answer as a device sends it: UID, version 1.0, device type 0x0010. */
    static byte[] pingReply(int uid) {
        return new byte[] {0x00, 0x31, 0x12, 0x34, 8,
                (byte) (uid >>> 24), (byte) (uid >>> 16), (byte) (uid >>> 8), (byte) uid, 1, 0, 0, 0x10};
    }

    @Test
    void parsesAndDescribesAFrame() {
        MessageFactory.ParsedFrame frame = MessageFactory.parseFrame(pingReply(0x426F0001));

        assertEquals(0x0031, frame.getOpcode());
        assertEquals(0x1234, frame.getSource());
        assertEquals(8, frame.getLength());
        assertEquals(0x426F0001, frame.getUid());
        assertEquals("PING_REPLY src=0x1234 len=8 uid=UID_426F0001 payload=42 6F 00 01 01 00 00 10",
                frame.describe());
        assertThrows(IllegalArgumentException.class, () -> MessageFactory.parseFrame(new byte[12]));
    }

    @Test
    void registryClassifiesDevicesFromTheirFrames() {
        DeviceRegistry registry = new DeviceRegistry();

        Device station = registry.addBlock(MessageFactory.parseFrame(pingReply(0x6373A1CE)));
        Device booster = registry.addBlock(MessageFactory.parseFrame(pingReply(0x426F0001)));
        Device link = registry.addBlock(MessageFactory.parseFrame(pingReply(0x11223344)));

        assertEquals(DeviceType.CS3, station.getType());
        assertEquals(DeviceType.UNKNOWN, booster.getType());
        booster.addFragment(1, new byte[] {0, 0, 0, 0, 0, 0, 0, 0});
        assertEquals(DeviceType.BOOSTER, booster.getType());
        link.addFragment(2, " S88 hub".getBytes(StandardCharsets.US_ASCII));
        link.addFragment(1, "Link    ".getBytes(StandardCharsets.US_ASCII));
        assertEquals(DeviceType.S88_LINK, link.getType());
        assertEquals("Link S88", link.getName());

        assertSame(booster, registry.addBlock(MessageFactory.parseFrame(pingReply(0x426F0001))));
        assertEquals(3, registry.size());
        assertEquals(0x1234, station.getStatusCode());
    }
}
