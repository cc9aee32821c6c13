/*
 * Runs as its own program and keeps an in-memory model of a command station. Each TCP client gets
 * a thread that reads fixed 13-byte frames and hands them to the synchronized handle. handle
 * updates power, loco, accessory and contact state, then for most opcodes echoes the frame with
 * the response bit to all clients. The HTTP side serves files from the data folder, sets contacts
 * (broadcast the same way) and prints the state. setContact and state take the same lock as
 * handle, so /state never shows a half-applied frame.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for a CS3 command station. It is not the device and not part of ElriVo: it lets the
 * tests and a user without a layout run ElriVo against something that speaks the station's
 * protocol on this machine.
 *
 * <p>Run from the project root: {@code java stubs/cs3/Cs3Stub.java [--can-port 15731]
 * [--http-port 80] [--data stubs/cs3]}. It listens on 127.0.0.1 only.</p>
 *
 * <ul>
 *   <li>CAN frames over TCP: keeps power, each loco's speed, direction and functions, accessory
 *   positions and contact states from what it is sent, and answers every command it carries out
 *   by sending the frame back with the response bit to every client. Ping answers come from the
 *   station itself, a Link S88 and one booster; booster readings are computed from the state
 *   (channel 1 current in mA, 2 voltage in 0.1 V, 3 temperature in degrees).</li>
 *   <li>HTTP: {@code /config/lokomotive.cs2}, {@code /config/magnetartikel.cs2} and
 *   {@code /config/geraet.vrs} from the data folder; {@code /s88?contact=1004&state=1} (optional
 *   {@code &device=0}, default the Link S88's node id 1) sets a contact and sends the S88 event to
 *   every client; {@code /state} shows the whole state as text.</li>
 * </ul>
 * It prints each frame it receives.
 */
public class Cs3Stub {

    static final int STATION_UID = 0x6373A1CE;
    static final int LINK_S88_UID = 0x53384368;
    static final int BOOSTER_UID = 0x426F0001;
    static final int LINK_S88_NODE = 1;
    static final int OWN_HASH = 0x0300;

    private final Path data;
    private final List<OutputStream> clients = new CopyOnWriteArrayList<>();
    private final Map<Integer, Loco> locos = new TreeMap<>();
    private final Map<Integer, int[]> accessories = new TreeMap<>();
    private final Map<String, Integer> contacts = new TreeMap<>();
    private boolean power;
    private boolean boosterPower = true;

    static final class Loco {
        int speed;
        int direction = 1;
        final Map<Integer, Integer> functions = new TreeMap<>();
    }

    Cs3Stub(Path data) {
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>(Map.of("--can-port", "15731", "--http-port", "80",
                "--data", "stubs/cs3"));
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        Cs3Stub stub = new Cs3Stub(Path.of(options.get("--data")));
        InetAddress local = InetAddress.getLoopbackAddress();
        ServerSocket can = new ServerSocket(Integer.parseInt(options.get("--can-port")), 10, local);
        HttpServer http = HttpServer.create(new InetSocketAddress(local, Integer.parseInt(options.get("--http-port"))), 10);
        http.createContext("/", stub::serveHttp);
        http.start();
        System.out.println("CS3 stand-in ready can=" + can.getLocalPort() + " http=" + http.getAddress().getPort());
        while (true) {
            Socket client = can.accept();
            new Thread(() -> stub.serveClient(client), "cs3-stub-client").start();
        }
    }

    // ---------- CAN ----------

    private void serveClient(Socket socket) {
        OutputStream out = null;
        try (socket; DataInputStream in = new DataInputStream(socket.getInputStream())) {
            out = socket.getOutputStream();
            clients.add(out);
            byte[] frame = new byte[13];
            while (true) {
                in.readFully(frame);
                System.out.println("RX " + describe(frame));
                handle(frame.clone());
            }
        } catch (IOException e) {
            System.out.println("client gone: " + e.getMessage());
        } finally {
            clients.remove(out);
        }
    }

    private synchronized void handle(byte[] f) {
        int opcode = u16(f, 0);
        int dlc = f[4];
        int uid = u32(f, 5);
        switch (opcode) {
            case 0x0000 -> system(f, uid, dlc);
            case 0x0008 -> {
                Loco loco = loco(uid);
                if (dlc >= 6) loco.speed = u16(f, 9);
                else f = reply(f, 6, uid, loco.speed >> 8, loco.speed);
            }
            case 0x000A -> {
                Loco loco = loco(uid);
                int direction = f[9];
                if (dlc == 4) f = reply(f, 5, uid, loco.direction);
                else if (direction == 3) loco.direction = loco.direction == 1 ? 2 : 1;
                else if (direction != 0) loco.direction = direction;
            }
            case 0x000C -> loco(uid).functions.put(f[9] & 0xFF, f[10] & 0xFF);
            case 0x0016 -> accessories.put(uid, new int[] {f[9] & 0xFF, f[10] & 0xFF});
            case 0x0022 -> {
                int device = u16(f, 5);
                int contact = u16(f, 7);
                int state = contacts.getOrDefault(device + ":" + contact, 0);
                broadcast(frame(0x0023, u16(f, 2), 8, device >> 8, device, contact >> 8, contact, state, state, 0, 0));
                return;
            }
            case 0x0030 -> {
                ping(STATION_UID, 0x0010);
                ping(LINK_S88_UID, 0x0040);
                ping(BOOSTER_UID, 0x0020);
                return;
            }
            case 0x003A -> {
                describeDevice(uid, f[9]);
                return;
            }
            default -> {
                // S88 poll, init and the rest are only acknowledged
            }
        }
        f[1] |= 1;
        broadcast(f);
    }

    private void system(byte[] f, int uid, int dlc) {
        int sub = f[9];
        if ((sub == 0x00 || sub == 0x01) && (uid == 0 || uid == STATION_UID)) {
            power = sub == 0x01;
        } else if ((sub == 0x00 || sub == 0x01) && uid == BOOSTER_UID) {
            boosterPower = sub == 0x01;
        } else if (sub == 0x03) {
            loco(uid).speed = 0;
        } else if (sub == 0x0B && dlc >= 6) {
            int value = reading(uid, f[10]);
            byte[] reply = reply(f, 8, uid, 0x0B, f[10], value >> 8, value);
            System.arraycopy(reply, 0, f, 0, 13);
        }
    }

    /**
     * A real booster reports measured values. Here channel 1 is 100 mA plus a quarter of the
     * summed loco speeds: locos at 300 and 100 give 200 mA. Channel 2 is a fixed 186, and any
     * other channel a fixed 32. Channels 1 and 2 read 0 unless the booster uid is asked and both
     * power flags are on.
     */
    private int reading(int uid, int channel) {
        boolean on = uid == BOOSTER_UID && power && boosterPower;
        if (channel == 1) {
            int current = 0;
            for (Loco loco : locos.values()) current += loco.speed;
            return on ? 100 + current / 4 : 0;
        }
        if (channel == 2) return on ? 186 : 0;
        return 32;
    }

    private void ping(int uid, int type) {
        broadcast(frame(0x0031, OWN_HASH, 8, uid >>> 24, uid >>> 16, uid >>> 8, uid, 1, 0, type >> 8, type));
    }

    /** The description of a device as 8-byte text chunks, closed by uid, index and chunk count. */
    private void describeDevice(int uid, int index) {
        String text = uid == STATION_UID ? "Central station" : uid == LINK_S88_UID ? "Link S88" : "Booster";
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        int chunks = (bytes.length + 7) / 8;
        for (int c = 0; c < chunks; c++) {
            byte[] frame = frame(0x003B, c + 1, 8);
            System.arraycopy(bytes, c * 8, frame, 5, Math.min(8, bytes.length - c * 8));
            broadcast(frame);
        }
        broadcast(frame(0x003B, OWN_HASH, 6, uid >>> 24, uid >>> 16, uid >>> 8, uid, index, chunks));
    }

    private Loco loco(int uid) {
        return locos.computeIfAbsent(uid, key -> new Loco());
    }

    private void broadcast(byte[] frame) {
        for (OutputStream out : clients) {
            try {
                synchronized (out) {
                    out.write(frame);
                    out.flush();
                }
            } catch (IOException e) {
                clients.remove(out);
            }
        }
    }

    private static byte[] reply(byte[] request, int dlc, int uid, int... more) {
        int[] bytes = new int[4 + more.length];
        bytes[0] = uid >>> 24;
        bytes[1] = uid >>> 16;
        bytes[2] = uid >>> 8;
        bytes[3] = uid;
        System.arraycopy(more, 0, bytes, 4, more.length);
        return frame(u16(request, 0), u16(request, 2), dlc, bytes);
    }

    private static byte[] frame(int opcode, int hash, int dlc, int... bytes) {
        byte[] f = new byte[13];
        f[0] = (byte) (opcode >> 8);
        f[1] = (byte) opcode;
        f[2] = (byte) (hash >> 8);
        f[3] = (byte) hash;
        f[4] = (byte) dlc;
        for (int i = 0; i < bytes.length; i++) f[5 + i] = (byte) bytes[i];
        return f;
    }

    private static int u16(byte[] f, int at) {
        return (f[at] & 0xFF) << 8 | (f[at + 1] & 0xFF);
    }

    private static int u32(byte[] f, int at) {
        return u16(f, at) << 16 | u16(f, at + 2);
    }

    private static String describe(byte[] f) {
        StringBuilder sb = new StringBuilder(String.format("cmd=0x%04X hash=0x%04X dlc=%d data=", u16(f, 0), u16(f, 2), f[4]));
        for (int i = 5; i < 13; i++) sb.append(String.format("%02X ", f[i]));
        return sb.toString().trim();
    }

    // ---------- HTTP ----------

    private void serveHttp(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        int status = 200;
        String body;
        try {
            if (path.startsWith("/config/") && Files.isRegularFile(data.resolve(path.substring(8)))) {
                body = Files.readString(data.resolve(path.substring(8)));
            } else if (path.equals("/s88")) {
                body = setContact(Integer.parseInt(query.getOrDefault("device", String.valueOf(LINK_S88_NODE))),
                        Integer.parseInt(query.get("contact")), Integer.parseInt(query.get("state")));
            } else if (path.equals("/state")) {
                body = state();
            } else {
                status = 404;
                body = "not found: " + path + "\n";
            }
        } catch (RuntimeException e) {
            status = 400;
            body = "bad request: " + e + "\n";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String setContact(int device, int contact, int state) {
        Integer old = contacts.put(device + ":" + contact, state);
        int previous = old == null ? 0 : old;
        System.out.println("S88 device=" + device + " contact=" + contact + " " + previous + " -> " + state);
        broadcast(frame(0x0023, OWN_HASH, 8, device >> 8, device, contact >> 8, contact, previous, state, 0, 0));
        return "OK\n";
    }

    private synchronized String state() {
        StringBuilder sb = new StringBuilder();
        sb.append("power=").append(power ? "on" : "off").append('\n');
        sb.append(String.format("booster.0x%08X=%s%n", BOOSTER_UID, boosterPower ? "on" : "off"));
        for (Map.Entry<Integer, Loco> e : locos.entrySet()) {
            Loco loco = e.getValue();
            sb.append(String.format("loco.0x%04X speed=%d direction=%s functions=%s%n", e.getKey(), loco.speed,
                    loco.direction == 2 ? "backward" : "forward", loco.functions));
        }
        for (Map.Entry<Integer, int[]> e : accessories.entrySet()) {
            sb.append(String.format("accessory.0x%04X position=%d current=%d%n", e.getKey(), e.getValue()[0],
                    e.getValue()[1]));
        }
        List<String> lines = new ArrayList<>();
        contacts.forEach((key, state) -> lines.add("contact." + key.replace(':', '.') + "=" + state));
        lines.forEach(line -> sb.append(line).append('\n'));
        return sb.toString();
    }
}
