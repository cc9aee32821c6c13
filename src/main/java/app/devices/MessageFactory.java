/*
 * Builds and parses 13-byte frames laid out as a big-endian 2-byte opcode, a big-endian 2-byte
 * source, a 1-byte length and an 8-byte payload. Every builder hands an 8-byte payload to
 * buildFrame, which stamps MAGIC_ID as the source. Most builders get that payload from payload(),
 * which puts the uid in bytes 0-3 and one byte per value after it. parseFrame reverses the layout
 * into a ParsedFrame, whose describe() renders it through opcodeName, uidName and describePayload.
 * Reply opcodes are the request opcode plus one, which is how opcodeName and isPingReply recognise
 * them.
 */
package app.devices;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import b.a.a.a.g.Strings;

/**
 * MessageFactory - Erzeugt ACHTUNG-kompatible CAN-Frames.
 *
 * Frame-Format (13 Bytes): - Opcode: 2 Bytes (Big Endian) - Source: 2
 * Bytes (Big Endian) - Length: 1 Byte - Payload: 8 Bytes
 */
public final class MessageFactory {

    public static final int SYSTEM = 0x000;
    public static final int LOC_SPEED = 0x0008;
    public static final int LOC_DIRECTION = 0x000A;
    public static final int LOC_FUNCTION = 0x000C;
    public static final int ACCESSORY = 0x0016;
    public static final int PING = 0x0030;
    public static final int STATUS_CONFIG = 0x003A;
    public static final int INIT = 0x0036;
    public static final int FEEDBACK_EVENT = 0x0023;

    /**
     * Written into bytes 2-3 of every built frame; parseFrame reads whatever source arrives and
     * does not compare it with this value.
     */
    public static final int MAGIC_ID = 0xBF46;
    /**
     * The length-byte values for the 6-byte and 8-byte payload forms; the payload array itself is
     * always 8 bytes.
     */
    public static final int SHORT_PAYLOAD = 6;
    public static final int LONG_PAYLOAD = 8;

    public static final int FUNCTION_OFF = 0;
    public static final int SPEED_STOP = 0;
    public static final int MAX_SPEED = 250;

    public static final int FUNCTION_ON = 1;

    private static final Logger log = LogManager.getLogger(MessageFactory.class);

    /**
     * Immutable view of one received frame; uid is always payload bytes 0-3, whatever the opcode.
     */
    public static final class ParsedFrame {

        private final int opcode;
        private final int source;
        private final int length;
        private final byte[] payload;
        private final int uid;
        private static Strings[] guards;

        static {
            if (getGuards() == null) {
                setGuards(new Strings[2]);
            }
        }

        public ParsedFrame(int opcode, int source, int length, byte[] payload, int uid) {
            this.opcode = opcode;
            this.source = source;
            this.length = length;
            this.payload = payload;
            this.uid = uid;
        }

        public int getOpcode() {
            return opcode;
        }

        public int getSource() {
            return source;
        }

        public int getLength() {
            return length;
        }

        public byte[] getPayload() {
            // Returns a copy so callers cannot change the stored payload; parseFrame already
            // passes in its own fresh array.
            return payload.clone();
        }

        public int getUid() {
            return uid;
        }

        public String describe() {
            // Feedback events are printed without the uid field; every other opcode includes it,
            // with 0 shown as GLOBAL.
            if (opcode == FEEDBACK_EVENT) {
                return String.format("%s src=0x%04X len=%d payload=%s",
                        opcodeName(opcode), source, length, describePayload(payload));
            }
            return String.format("%s src=0x%04X len=%d uid=%s payload=%s",
                    opcodeName(opcode),
                    source,
                    length,
                    uidName(uid),
                    describePayload(payload));
        }

        @Override
        public String toString() {
            return describe();
        }

        public static void setGuards(Strings[] guards) {
            ParsedFrame.guards = guards;
        }

        public static Strings[] getGuards() {
            return guards;
        }
    }

    public static final int LOC_ACK = 0x0A;
    public static final int ACCESSORY_ACK = LOC_ACK + 1;

    private MessageFactory() {
    }

    /**
     * Only the low 16 bits of opcode and the low 8 bits of len are kept, e.g. opcode 0x0008
     * becomes bytes 0x00 0x08. len is written as given and is not checked against the payload,
     * which is always copied in full.
     */
    public static byte[] buildFrame(int opcode, int len, byte[] pl) {
        if (pl == null || pl.length != 8) {
            throw new IllegalArgumentException("Payload must be exactly 8 bytes");
        }

        byte[] f = new byte[13];
        f[0] = (byte) ((opcode >> 8) & 0xFF);
        f[1] = (byte) (opcode & 0xFF);
        f[2] = (byte) ((MAGIC_ID >> 8) & 0xFF);
        f[3] = (byte) (MAGIC_ID & 0xFF);
        f[4] = (byte) (len & 0xFF);

        System.arraycopy(pl, 0, f, 5, 8);

        return f;
    }

    /**
     * Accessory uid, position value, current on and a switch time of 0.
     */
    public static byte[] buildAccessoryRequest(int uid, int value) {
        // Payload bytes 4 and 5 hold value and 1, and bytes 6-7 stay 0, with length 8.
        return buildFrame(ACCESSORY, LONG_PAYLOAD, payload(uid, value, 1));
    }

    public static byte[] buildSystemRequest(int uid, int state) {
        return buildFrame(
                SYSTEM,
                SHORT_PAYLOAD,
                payload(uid, state));
    }

    public static byte[] buildAddressed(int position, int uid, int current) {
        // The 6-byte accessory form with module and contact forced to 0.
        return buildLocoFrame6(position, uid, current, 0, 0);
    }

    public static byte[] buildAddressedFrame(int position, int uid,
            int current, int module, int contact) {

        // Uses the 8-byte form as soon as any of the three values is non-zero, e.g. current 0,
        // module 0, contact 3 gives length 8. All zero gives length 6.
        int len = hasAddress(current, module, contact) ? LONG_PAYLOAD : SHORT_PAYLOAD;

        return buildExtended(len, position, uid, current, module, contact);
    }

    public static byte[] buildLocoSpeed(int uid, int value) {
        // Clamps to 0..1023 and splits it into a high byte and a low byte. For example, 700 =
        // 0x2BC gives bytes 0x02 0xBC, 2000 becomes 1023 (0x03 0xFF), and -5 becomes 0.
        int v = Math.max(0, Math.min(1023, value));
        return buildFrame(
                LOC_SPEED,
                SHORT_PAYLOAD,
                payload(uid, v >> 8, v));
    }

    public static byte[] buildLocoDirection(int uid, int direction) {
        // Length 5 with the direction in payload byte 4.
        return buildFrame(
                LOC_DIRECTION,
                5,
                payload(uid, direction));
    }

    /**
     * Always uses the ACCESSORY opcode. Only len == LONG_PAYLOAD selects the four-value payload,
     * so any other len gets the three-value one.
     */
    private static byte[] buildExtended(
            int len,
            int position,
            int uid,
            int current,
            int module,
            int contact) {

        // Accessory layout: uid, position, current and, in the 8-byte form, the switch time as two
        // bytes (module, contact).
        return buildFrame(
                ACCESSORY,
                len,
                len == LONG_PAYLOAD
                        ? payload(uid, position, current, module, contact)
                        : payload(uid, position, current));
    }

    /**
     * Despite the name, this builds an ACCESSORY-opcode frame, always with length 8.
     */
    public static byte[] buildLocoFrame8(
            int position,
            int uid,
            int current,
            int module,
            int contact) {
        return buildExtended(LONG_PAYLOAD, position, uid, current, module, contact);
    }

    /**
     * Same as buildLocoFrame8, but with length 6, so module and contact are dropped from the
     * payload.
     */
    public static byte[] buildLocoFrame6(
            int position,
            int uid,
            int current,
            int module,
            int contact) {
        return buildExtended(SHORT_PAYLOAD, position, uid, current, module, contact);
    }

    private static boolean hasAddress(int current,
            int module,
            int contact) {
        return current != 0 || module != 0 || contact != 0;
    }

    public static byte[] buildInitRequest() {
        return buildFrame(INIT, 5, new byte[8]);
    }

    public static byte[] buildPingRequest() {
        // A ping carries length 0 and an all-zero payload.
        return buildFrame(PING, 0, new byte[8]);
    }

    /**
     * buildSystemStatus and buildSystemInfo produce byte-identical frames.
     */
    public static byte[] buildSystemStatus() {
        return buildFrame(SYSTEM, 5, new byte[8]);
    }

    public static byte[] buildSystemInfo() {
        return buildFrame(SYSTEM, 5, new byte[8]);
    }

    public static byte[] buildDeviceInfo(byte a, byte b, byte c, byte type) {
        // The caller's four bytes fill payload bytes 0-3, byte 4 is fixed to 0x0C, and the rest is
        // 0.
        return buildFrame(SYSTEM, 5, new byte[]{a, b, c, type, 0x0C, 0, 0, 0});
    }

    public static String opcodeName(int opcode) {
        // Maps request opcodes and their +1 replies. INIT and FEEDBACK_EVENT have no reply entry,
        // so 0x0037 renders as UNKNOWN_0x0037.
        return switch (opcode) {
            case SYSTEM ->
                "SYSTEM";
            case SYSTEM + 1 ->
                "SYSTEM_REPLY";
            case LOC_SPEED ->
                "LOC_SPEED";
            case (LOC_SPEED + 1) ->
                "LOC_SPEED_REPLY";
            case LOC_DIRECTION ->
                "LOC_DIRECTION";
            case LOC_DIRECTION + 1 ->
                "LOC_DIRECTION_REPLY";
            case LOC_FUNCTION ->
                "LOC_FUNCTION";
            case LOC_FUNCTION + 1 ->
                "LOC_FUNCTION_REPLY";
            case ACCESSORY ->
                "ACCESSORY";
            case ACCESSORY + 1 ->
                "ACCESSORY_REPLY";
            case STATUS_CONFIG ->
                "STATUS_CONFIG";
            case STATUS_CONFIG + 1 ->
                "STATUS_CONFIG_REPLY";
            case PING ->
                "PING";
            case PING + 1 ->
                "PING_REPLY";
            case INIT ->
                "INIT";
            case FEEDBACK_EVENT ->
                "FEEDBACK_EVENT";
            default ->
                String.format("UNKNOWN_0x%04X", opcode);
        };
    }

    public static String uidName(int uid) {
        return switch (uid) {
            case 0 ->
                "GLOBAL";
            // Eight hex digits; a negative uid prints its two's-complement bits, e.g. -1 gives
            // UID_FFFFFFFF.
            default ->
                String.format("UID_%08X", uid);
        };
    }

    public static int toUnsignedShort(byte a, byte b) {
        // Masking stops sign extension, so bytes 0xBF 0x46 give 48966 and never a negative value.
        return ((a & 0xFF) << 8) | (b & 0xFF);
    }

    public static int toInt(byte a, byte b, byte c, byte d) {
        // The result is negative whenever the high bit of a is set.
        return ((a & 0xFF) << 24) | ((b & 0xFF) << 16) | ((c & 0xFF) << 8) | (d & 0xFF);
    }

    public static String toHex(byte[] data) {
        Strings[] guards = ParsedFrame.getGuards();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            // Each byte becomes two uppercase hex digits separated by a space, e.g. {0x0A, 0xFF}
            // renders as "0A FF".
            sb.append(String.format("%02X", data[i] & 0xFF));
            if (guards == null) {
                break;
            }
        }
        return sb.toString();
    }

    public static byte[] buildStatusConfig(int uid, int bus, int module) {
        // Both inputs are clamped to 0..31, e.g. bus 40 becomes 31 and module -2 becomes 0. The
        // frame is then sent with the LOC_FUNCTION opcode and length 6.
        int action
                = Math.max(0, Math.min(31, bus));
        Strings[] guards = ParsedFrame.getGuards();
        int value = Math.max(0, Math.min(31, module));
        byte[] frame = buildFrame(
                LOC_FUNCTION,
                SHORT_PAYLOAD,
                payload(uid, action, value));
        if (guards == null) {
            Strings.b("");
        }
        return frame;
    }

    public static byte[] buildStatusConfigRequest(int uid, int bGroup) {
        // Length 5 with the group number in payload byte 4.
        return buildFrame(STATUS_CONFIG, 5, payload(uid, bGroup));
    }

    public static boolean isPingReply(byte[] data) {
        // Reads only the first two bytes, so data needs at least two bytes; PING + 1 is 0x0031.
        int opcode
                = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        return opcode == (PING + 1);
    }

    public static ParsedFrame parseFrame(byte[] data) {
        // Only complete 13-byte frames are accepted; anything shorter or longer, or null, throws
        // before any field is read.
        if (data == null || data.length != 13) {
            throw new IllegalArgumentException("Frame must be exactly 13 bytes");
        }

        int opcode = toUnsignedShort(data[0], data[1]);
        int source = toUnsignedShort(data[2], data[3]);
        int length = data[4] & 0xFF;

        byte[] payload = new byte[8];
        System.arraycopy(data, 5, payload, 0, 8);

        int uid = toInt(payload[0], payload[1], payload[2], payload[3]);

        return new ParsedFrame(opcode, source, length, payload, uid);
    }

    /**
     * The 8 data bytes of a frame: the uid big-endian, then one byte per value, the rest 0.
     */
    private static byte[] payload(int uid, int... values) {
        byte[] data = new byte[8];
        data[0] = (byte) (uid >>> 24);
        data[1] = (byte) (uid >>> 16);
        data[2] = (byte) (uid >>> 8);
        data[3] = (byte) uid;
        for (int i = 0; i < values.length; i++) {
            data[4 + i] = (byte) values[i];
        }
        return data;
    }

    public static String describePayload(byte[] payload) {
        // Anything other than an 8-byte array renders as "<invalid>" instead of throwing.
        if (payload == null || payload.length != 8) {
            return "<invalid>";
        }
        return toHex(payload);
    }

}
