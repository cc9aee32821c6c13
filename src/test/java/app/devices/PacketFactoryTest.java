/*
 * Checks that PacketFactory builds accessory packets and locomotive-function packets with the
 * expected header, length and payload. It also checks that the factory tells the two kinds apart
 * and decodes the fields of an eight-byte status report, reading each packet back through its
 * getters.
 */
package app.devices;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PacketFactoryTest {

    @Test
    void buildsAccessoryAndFunctionPackets() {
        // Address 0x12345 yields header 0x222345. The payload holds 01 02 03 04, then 1 at byte 4,
        // which is why the length is 5 rather than the 4 of the plain packet below.
        Packet on = PacketFactory.buildAccessoryOnPacket(0x12345, 0x0102, 0x0304);
        assertEquals(0x222345, on.getHeader());
        assertEquals(5, on.getLength());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 1, 0, 0, 0}, on.getData());
        // The address is read back from the first four payload bytes, big-endian: 01 02 03 04
        // gives 0x01020304.
        assertEquals(0x01020304, PacketFactory.getAddress(on));
        assertTrue(PacketFactory.isAccessoryPacket(on));

        Packet plain = PacketFactory.buildAccessoryPacket(7, 1, 2);
        assertEquals(4, plain.getLength());
        assertTrue(PacketFactory.isAccessoryPacket(plain));

        Packet function = PacketFactory.buildLocoFunctionPacket(3, 0xA0B0C0D0);
        assertEquals(3, function.getHeader());
        // For the value 0xA0B0C0D0, the test expects 0x0C at payload byte 4.
        assertEquals(0x0C, function.getData()[4]);
        assertTrue(PacketFactory.isFunctionPacket(function));
        assertFalse(PacketFactory.isAccessoryPacket(function));
        assertFalse(PacketFactory.isFunctionPacket(on));
    }

    @Test
    void parsesAStatusReport() {
        // Bytes 0–1 give 0x0102 and bytes 2–3 give 0x0304. Bytes 4 and 5 are taken singly, and
        // bytes 6–7 give 0x0708.
        StatusReport report = PacketFactory.parseStatusReport(
                new Packet(0, 8, new byte[] {0x01, 0x02, 0x03, 0x04, 5, 6, 0x07, 0x08}));

        assertEquals(new StatusReport(0x0102, 0x0304, 5, 6, 0x0708), report);
        // With only bytes 5 and 6 set, to 6 and 7, the data value is 0x0607.
        assertEquals(0x0607, PacketFactory.getDataValue(new Packet(0, 8, new byte[] {0, 0, 0, 0, 0, 6, 7, 0})));
    }
}
