/*
 * Builds Packet objects with a header, a length and 8 data bytes for locomotive-function and
 * accessory commands, classifies packets by header prefix and length, and reads fields back out of
 * the data bytes. combineAddress forms each header as a prefix, an optional long-address bit
 * (0x010000) and the low 16 bits of the address. The classifiers mask with 0xFE0000, so that bit
 * does not affect them.
 */
package app.devices;

import b.a.a.a.g.Strings;

/**
 * ACHTUNG-konforme Paketfabrik.
 * Baut Protokollpakete.
 */
public final class PacketFactory {

    private PacketFactory() {}

    // Präfixe und Funktionscode für Paketköpfe
    private static final int LOCO_PREFIX = 0x000000;
    private static final int ACCESSORY_PREFIX = 0x220000;
    private static final int FUNCTION_CODE = 0x0C;

    /**
     * Erstellt Funktions-Paket für Lokfunktionen.
     */
    public static Packet buildLocoFunctionPacket(int locoAddress, int functionMask) {
        // The function mask goes big-endian into bytes 0-3 and the function code into byte 4. The
        // header keeps only the low 16 bits of the address, e.g. 0x12345 becomes 0x2345.
        byte[] data = new byte[8];

        data[0] = (byte) ((functionMask >>> 24) & 0xFF);
        data[1] = (byte) ((functionMask >>> 16) & 0xFF);
        data[2] = (byte) ((functionMask >>> 8) & 0xFF);
        data[3] = (byte) (functionMask & 0xFF);

        // Byte 4 = Funktionscode
        data[4] = (byte) FUNCTION_CODE;

        int header = combineAddress(LOCO_PREFIX, false, locoAddress);

        return new Packet(header, 5, data);
    }

    /**
     * Erstellt ein Weichen-Paket für 2-Aspekt Zubehör.
     */
    public static Packet buildAccessoryPacket(
            int accessoryAddress,
            int port,
            int state) {

        // Port in bytes 0-1 and state in bytes 2-3, both big-endian, with length 4; bytes 4-7 stay
        // 0.
        byte[] data = new byte[8];

        // bSubIndex: Startport
        data[0] = (byte) ((port >>> 8) & 0xFF);
        data[1] = (byte) (port & 0xFF);

        // Zustand
        data[2] = (byte) ((state >>> 8) & 0xFF);
        data[3] = (byte) (state & 0xFF);

        int header = combineAddress(ACCESSORY_PREFIX, false, accessoryAddress);

        return new Packet(header, 4, data);
    }

    /**
     * Erstellt ein Weichen-Paket für 2-Aspekt Zubehör
     * mit gesetztem Einschalt-Byte.
     */
    public static Packet buildAccessoryOnPacket(
            int address,
            int port,
            int value) {

        byte[] data = new byte[8];

        // bSubIndex: Startport
        data[0] = (byte) ((port >>> 8) & 0xFF);
        data[1] = (byte) (port & 0xFF);

        // Wert
        data[2] = (byte) ((value >>> 8) & 0xFF);
        data[3] = (byte) (value & 0xFF);

        // The extra switch-on byte is why this packet declares length 5 rather than 4.
        data[4] = (byte) 1;

        int header = combineAddress(ACCESSORY_PREFIX, false, address);

        return new Packet(header, 5, data);
    }

    /**
     * Prüft ob ein Paket ein Steuersignal für ein Zubehör ist.
     */
    public static boolean isAccessoryPacket(Packet p) {
        // The mask clears the long-address bit, so header 0x230010 still matches the accessory
        // prefix 0x220000.
        int index = p.getHeader() & 0xFE0000;
        return index == ACCESSORY_PREFIX && (p.getLength() == 4 || p.getLength() == 5);
    }

    /**
     * Prüft ob ein Paket ein Lok-Funktionspaket ist.
     */
    public static boolean isFunctionPacket(Packet p) {
        int index = p.getHeader() & 0xFE0000;
        // The length test runs before byte 4 is read, so packets shorter than 5 are rejected
        // without looking at it.
        return index == LOCO_PREFIX && p.getLength() >= 5
                && (p.getData()[4] & 0xFF) == FUNCTION_CODE;
    }

    /**
     * Liest die 32-Bit-Adresse aus Data[0] bis Data[3].
     */
    public static int getAddress(Packet p) {
        byte[] d = p.getData();
        // Returns data bytes 0-3 as one big-endian int. For packets from buildLocoFunctionPacket
        // this is the function mask; for accessory packets it is port and state.
        return ((d[0] & 0xFF) << 24)
                | ((d[1] & 0xFF) << 16)
                | ((d[2] & 0xFF) << 8)
                | (d[3] & 0xFF);
    }

    /**
     * DataValue umfasst zwei Bytes:
     * Data[5] (high) und Data[6] (low)
     */
    public static int getDataValue(Packet p) {
        byte[] d = p.getData();
        return ((d[5] & 0xFF) << 8) | (d[6] & 0xFF);
    }

    /**
     * Liest einen Statusbericht aus einem Paket.
     */
    public static StatusReport parseStatusReport(Packet p) {
        byte[] d = p.getData();

        // Two big-endian 16-bit ids come from bytes 0-3, two single bytes from 4 and 5, and a
        // 16-bit value from bytes 6-7.
        int modId = ((d[0] & 0xFF) << 8) | (d[1] & 0xFF);
        int extId = ((d[2] & 0xFF) << 8) | (d[3] & 0xFF);

        int cs1 = d[4] & 0xFF;
        int cs2 = d[5] & 0xFF;

        int cs3 = ((d[6] & 0xFF) << 8) | (d[7] & 0xFF);

        StatusReport report = new StatusReport(modId, extId, cs1, cs2, cs3);
        if (Strings.b() != null) {
            MessageFactory.ParsedFrame.setGuards(new Strings[1]);
        }
        return report;
    }

    /**
     * Every caller shown passes false, so the long-address bit is never set here.
     */
    private static int combineAddress(int prefix, boolean isLongAddress, int address) {
        int type = isLongAddress ? 0x010000 : 0x000000;
        return prefix | type | (address & 0xFFFF);
    }

}
