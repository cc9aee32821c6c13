/*
 * Connects the program to a CS3 command station. create() reads the settings into a client with
 * fixed addresses, and the load methods fill its lists: locomotives are parsed here from the
 * station's config file, accessories by CatalogParser, feedback contacts from module counts, and
 * boosters from replies over the socket. connect() opens the TCP socket once and starts the reader
 * thread. Every command goes through send(), which throws until connect() has run, so
 * startListening or loadBoosters must come first. Data the reader thread writes (status chunks,
 * booster readings) sits behind its own lock.
 */
package app.catalog;

import app.catalog.accessory.AccessoryEvent;
import app.catalog.accessory.AccessoryEventListener;
import app.catalog.booster.BoosterEvent;
import app.catalog.booster.BoosterStatusChannel;
import app.config2.ConfigLoader;
import app.devices.DeviceRegistry;
import app.devices.DeviceType;
import app.devices.MessageFactory;
import app.elrivo.catalog.feedback.FeedbackRecord;
import app.feedback.FeedbackManager;
import app.feedback.FeedbackState;
import app.locomotive.AccessoryRecord;
import app.locomotive.Device;
import app.locomotive.LocomotiveDefinition;
import app.locomotive.LocomotiveFunctionDefinition;
import app.locomotive2.AccessoryDecoderType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Client of a CS3 command station: imports its locomotives and accessories over HTTP, knows its
 * feedback contacts and boosters, and talks CAN frames (built and parsed by MessageFactory) over
 * TCP. A daemon reader thread hands every incoming frame on: S88 events through the feedback
 * channel, accessory replies to the accessory listeners, ping and status replies to the device
 * registry, booster readings to the status snapshot.
 *
 * <p>Feedback addresses: contacts on the station's own S88 socket (device id 0) are CS3 contacts
 * on bus 0; the Link S88 (device id {@value #LINK_S88_NODE}) reports S88 contacts, bus 0 for its
 * own inputs and buses 1-3 as bus x 1000 + (module - 1) x 16 + input.</p>
 */
public class Cs3Client {

    private static final Logger log = LogManager.getLogger(Cs3Client.class);

    /**
     * Device id of the Link S88; contact queries for S88 records address it, while 0 addresses the
     * station's own socket.
     */
    private static final int LINK_S88_NODE = 1;
    private static final int CONTACTS_PER_MODULE = 16;
    /**
     * S88_POLL frames carry a device id and a module count, S88_QUERY frames a device id and a
     * contact number, as built in resyncAllFeedbackStates.
     */
    private static final int S88_POLL = 0x0020;
    private static final int S88_QUERY = 0x0022;
    /**
     * Sub-commands go into payload byte 4 of system frames, the same byte handleSystem reads back.
     */
    private static final int SUB_STOP = 0x00;
    private static final int SUB_GO = 0x01;
    private static final int SUB_LOCO_STOP = 0x03;
    private static final int SUB_OVERLOAD = 0x0A;
    private static final int SUB_STATUS = 0x0B;
    /** Booster channels read by a status refresh: 1 current, 2 voltage, 3 temperature. */
    private static final int[] BOOSTER_CHANNELS = {1, 2, 3};
    private static final int TIMEOUT_MS = 3000;
    /**
     * Pause after a ping and after the description requests, during which the reader thread fills
     * the registry from the replies.
     */
    private static final long DEVICE_REPLY_WAIT_MS = 300;
    private static final int TURNTABLE_PULSE_MS = 200;

    private final String host;
    private final int port;
    private final URI deviceUri;
    private final URI locomotiveUri;
    private final URI accessoryUri;
    private final int directModules;
    /**
     * Module counts of Link buses 0 to 3, indexed by bus; create always builds four entries.
     */
    private final int[] linkBusModules;

    /**
     * Copy-on-write lists, so loops in the getters and in the booster refresh see a stable
     * snapshot while a load clears and refills them.
     */
    private final List<LocomotiveDefinition> locomotives = new CopyOnWriteArrayList<>();
    private final List<AccessoryRecord> accessories = new CopyOnWriteArrayList<>();
    private final List<FeedbackRecord> feedbackRecords = new CopyOnWriteArrayList<>();
    private final List<Device> boosters = new CopyOnWriteArrayList<>();
    private final List<AccessoryEventListener> accessoryListeners = new CopyOnWriteArrayList<>();
    /**
     * Latest reading per booster uid and channel, keyed as "uid:channel"; written by the reader
     * thread and copied by getBoosterStatusSnapshot, both under this map's lock.
     */
    private final Map<String, BoosterStatusChannel> boosterStatus = new LinkedHashMap<>();
    /**
     * Chunks of the status-config reply in progress, collected until its closing frame arrives.
     */
    private final List<byte[]> statusChunks = new ArrayList<>();
    private final FeedbackManager feedbackChannel = new FeedbackManager();
    private final DeviceRegistry devices = new DeviceRegistry();
    /**
     * One daemon thread that sends the delayed second frame of accessory pulses; it does not keep
     * the JVM alive.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "cs3-accessory-pulse");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * The socket and its output stream are set together in connect and cleared together in
     * disconnect, both under this object's lock, as is every send.
     */
    private Socket socket;
    private OutputStream out;

    private Cs3Client(String host, int port, URI deviceUri, URI locomotiveUri, URI accessoryUri, int directModules,
                      int[] linkBusModules) {
        this.host = host;
        this.port = port;
        this.deviceUri = deviceUri;
        this.locomotiveUri = locomotiveUri;
        this.accessoryUri = accessoryUri;
        this.directModules = directModules;
        this.linkBusModules = linkBusModules;
    }

    /**
     * Reads the settings afresh. The three config paths are resolved against http://HOST/, so an
     * absolute URL stored there is used as it is.
     */
    public static Cs3Client create() {
        // Reloads so that a client created after a settings change sees the new values.
        ConfigLoader.reload();
        String host = ConfigLoader.getString("cs3.host", null);
        if (host == null) {
            throw new IllegalStateException("No CS3 host configured (cs3.host).");
        }
        URI base = URI.create("http://" + host + "/");
        // Four Link buses, 0 to 3; a bus without a setting counts as zero modules.
        int[] linkBusModules = new int[4];
        for (int bus = 0; bus < linkBusModules.length; bus++) {
            linkBusModules[bus] = ConfigLoader.getInt("cs3.feedback.s88link.bus" + bus + ".modules", 0);
        }
        Cs3Client client = new Cs3Client(host, ConfigLoader.getInt("cs3.port", 15731),
                base.resolve(ConfigLoader.getString("cs3.geraet", "/config/geraet.vrs")),
                base.resolve(ConfigLoader.getString("cs3.locomotive", "/config/lokomotive.cs2")),
                base.resolve(ConfigLoader.getString("cs3.accesories", "/config/magnetartikel.cs2")),
                ConfigLoader.getInt("cs3.feedback.direct.modules", 0), linkBusModules);
        log.info("[CS3-CLIENT] created host={} port={} devices={} locomotives={} accessories={}",
                host, client.port, client.deviceUri, client.locomotiveUri, client.accessoryUri);
        return client;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    // ---------- Import ----------

    public void loadLocomotives() throws IOException {
        try (BufferedReader reader = open(locomotiveUri)) {
            // The list is cleared only after the connection has opened, so a failing open keeps
            // the previous locomotives; a parse error after clearing leaves the list empty.
            locomotives.clear();
            locomotives.addAll(parseLocomotives(reader));
        }
        log.info("[CS3-CLIENT] imported locomotives={}", locomotives.size());
        for (LocomotiveDefinition locomotive : locomotives) {
            log.info("[CS3-CLIENT] locomotive {}", locomotive.summary());
        }
    }

    public void loadAccessories() throws Exception {
        List<AccessoryRecord> loaded;
        try {
            // CatalogParser reads the accessory file straight from the URI; only its IOException
            // is wrapped with host and URI, and other exceptions pass through.
            loaded = new CatalogParser().load(accessoryUri);
        } catch (IOException e) {
            throw unreadable(accessoryUri, e);
        }
        // Cleared only after a successful load, so a failed import keeps the previous accessories.
        accessories.clear();
        accessories.addAll(loaded);
        log.info("[CS3-CLIENT] imported accessories={}", accessories.size());
    }

    /** One record per contact of every configured module, 16 contacts a module. */
    public void loadFeedback() {
        // Rebuilt from the configuration alone, with no traffic to the station. Example: 2 direct
        // modules and 1 module on Link bus 1 give 32 + 16 = 48 records.
        feedbackRecords.clear();
        // Direct modules use the S88 flag false and bus 0.
        addModules(false, 0, directModules);
        for (int bus = 0; bus < linkBusModules.length; bus++) {
            addModules(true, bus, linkBusModules[bus]);
        }
        log.info("[CS3-CLIENT] feedback contacts={}", feedbackRecords.size());
    }

    private void addModules(boolean s88, int bus, int modules) {
        // Modules and contacts count from 1; a module count of 0 adds nothing.
        for (int module = 1; module <= modules; module++) {
            for (int contact = 1; contact <= CONTACTS_PER_MODULE; contact++) {
                feedbackRecords.add(FeedbackRecord.of(s88, bus, module, contact));
            }
        }
    }

    /**
     * Pings the bus, asks every device that answers for its description and keeps those the
     * registry classifies as boosters. Opens the connection if it is not open yet.
     */
    public void loadBoosters() throws IOException, InterruptedException {
        connect();
        // The reader thread adds ping replies to the registry, so the registry is read only after
        // the wait.
        send(MessageFactory.buildPingRequest());
        Thread.sleep(DEVICE_REPLY_WAIT_MS);
        for (Device device : devices.getDevices()) {
            // Asks each device for its status-config data at index 0; the reply chunks reach the
            // device through handleStatusConfig.
            send(MessageFactory.buildStatusConfigRequest(device.getUid(), 0));
        }
        Thread.sleep(DEVICE_REPLY_WAIT_MS);
        // Boosters are picked after the second wait, so only devices whose type has been set from
        // the replies by then are kept.
        boosters.clear();
        for (Device device : devices.getDevices()) {
            if (device.getType() == DeviceType.BOOSTER) {
                boosters.add(device);
            }
        }
        devices.logDevices();
        log.info("[CS3-CLIENT] devices={} boosters={}", devices.size(), boosters.size());
    }

    public void logCalculatedUids() {
        for (AccessoryRecord accessory : accessories) {
            // The address is derived back from the stored uid, so for MM and DCC the calculated
            // uid equals the stored one; for other protocols it logs "-".
            Integer calculated = calculateUid(addressOf(accessory), accessory.getProtocol());
            log.info("[CS3-UID] name={} uid=0x{} protocol={} address={} calculatedUid={}",
                    accessory.getName(), Integer.toHexString(accessory.getUid()), accessory.getProtocol(),
                    addressOf(accessory), calculated == null ? "-" : "0x" + Integer.toHexString(calculated));
        }
    }

    public void logImportedAccessorySummary() {
        log.info("[CS3-CLIENT] accessory summary count={}", accessories.size());
        for (AccessoryRecord accessory : accessories) {
            log.info("[CS3-CLIENT] {}", accessory);
        }
    }

    public List<LocomotiveDefinition> getImportedLocomotives() {
        // Each getter returns an unmodifiable copy, so callers cannot change the client's lists.
        return List.copyOf(locomotives);
    }

    public List<AccessoryRecord> getImportedAccessories() {
        return List.copyOf(accessories);
    }

    public List<FeedbackRecord> getFeedbackRecords() {
        return List.copyOf(feedbackRecords);
    }

    public List<Device> getBoosters() {
        return List.copyOf(boosters);
    }

    public FeedbackManager getFeedbackChannel() {
        return feedbackChannel;
    }

    // ---------- Connection ----------

    public void startListening() throws IOException {
        // Only connects and starts the reader thread; nothing is sent.
        connect();
    }

    private synchronized void connect() throws IOException {
        // Already connected: a second call keeps the existing socket and reader.
        if (socket != null) {
            return;
        }
        // The socket is stored only after a successful connect, so a failed attempt leaves the
        // client unconnected and it can try again.
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
        } catch (IOException e) {
            s.close();
            throw new IOException("Cannot connect to CS3 " + host + ":" + port + ": " + e.getMessage(), e);
        }
        socket = s;
        out = s.getOutputStream();
        // The reader gets this socket rather than the field, so it ends with its own socket when
        // that socket is closed.
        Thread reader = new Thread(() -> readFrames(s), "cs3-reader");
        reader.setDaemon(true);
        reader.start();
        log.info("[CS3-CLIENT] connected {}:{}", host, port);
    }

    public synchronized void disconnect() {
        // shutdownNow cancels pending pulse-off frames, and this client's scheduler cannot be used
        // again.
        scheduler.shutdownNow();
        if (socket != null) {
            try {
                // Closing the socket makes the reader thread's blocking read fail, which ends that
                // thread.
                socket.close();
            } catch (IOException e) {
                log.warn("[CS3-CLIENT] closing the connection failed", e);
            }
            socket = null;
            out = null;
            log.info("[CS3-CLIENT] disconnected {}:{}", host, port);
        }
    }

    /**
     * Synchronized, so frames from callers and from the pulse scheduler are written whole and
     * never interleaved.
     */
    private synchronized void send(byte[] frame) {
        if (out == null) {
            throw new IllegalStateException("CS3 " + host + " is not connected");
        }
        try {
            out.write(frame);
            out.flush();
            // Logged after the write, so only frames that were sent appear.
            log.debug("[CS3-TX] {}", MessageFactory.parseFrame(frame));
        } catch (IOException e) {
            // I/O failures become unchecked, so command methods need not declare them; callers get
            // an IllegalStateException both when not connected and when a write fails.
            throw new IllegalStateException("Sending to CS3 " + host + " failed: " + e.getMessage(), e);
        }
    }

    private void readFrames(Socket s) {
        try (DataInputStream in = new DataInputStream(s.getInputStream())) {
            // Every frame on the TCP stream is exactly 13 bytes. readFully blocks until all 13
            // have arrived, and the end of the stream throws EOFException, which ends the loop.
            byte[] data = new byte[13];
            while (true) {
                in.readFully(data);
                try {
                    // The buffer is reused for the next frame, and handlers keep payloads (for
                    // example the status chunks), so each frame gets its own copy.
                    handleFrame(data.clone());
                } catch (RuntimeException e) {
                    log.error("[CS3-RX] could not handle {}", MessageFactory.toHex(data), e);
                }
            }
        } catch (IOException e) {
            log.info("[CS3-CLIENT] reader stopped: {}", e.getMessage());
        }
    }

    private void handleFrame(byte[] data) {
        MessageFactory.ParsedFrame frame = MessageFactory.parseFrame(data);
        byte[] p = frame.getPayload();
        log.debug("[CS3-RX] {}", frame);
        // Ping replies go only to the device registry and skip the switch below.
        if (MessageFactory.isPingReply(data)) {
            devices.applyStatus(frame);
            return;
        }
        switch (frame.getOpcode()) {
            case MessageFactory.FEEDBACK_EVENT -> {
                // Needs six payload bytes: device id in bytes 0-1, contact number in bytes 2-3,
                // and byte 5 nonzero for occupied.
                if (frame.getLength() >= 6) {
                    feedbackChannel.handleFeedback(toFeedbackState(MessageFactory.toUnsignedShort(p[0], p[1]),
                            MessageFactory.toUnsignedShort(p[2], p[3]), p[5] != 0));
                }
            }
            // Accessory replies: the uid comes from the frame header, and payload bytes 4 to 7 are
            // passed on as unsigned values.
            case MessageFactory.ACCESSORY + 1 -> {
                AccessoryEvent event = new AccessoryEvent(frame.getUid(), p[4] & 0xFF, p[5] & 0xFF, p[6] & 0xFF,
                        p[7] & 0xFF);
                for (AccessoryEventListener listener : accessoryListeners) {
                    listener.onAccessoryEvent(event);
                }
            }
            case MessageFactory.STATUS_CONFIG + 1 -> handleStatusConfig(frame, p);
            case MessageFactory.SYSTEM, MessageFactory.SYSTEM + 1 -> handleSystem(frame, p);
            default -> {
                // replies to our own commands carry nothing new
            }
        }
    }

    /** Chunks of 8 bytes arrive first; the closing 6-byte frame names the device they belong to. */
    private void handleStatusConfig(MessageFactory.ParsedFrame frame, byte[] p) {
        // Every access to the chunk list goes through this lock.
        synchronized (statusChunks) {
            // Eight-byte frames are chunks; a frame of any other length closes the sequence.
            if (frame.getLength() == 8) {
                statusChunks.add(p);
                return;
            }
            Device device = devices.getOrCreate(frame.getUid());
            for (int i = 0; i < statusChunks.size(); i++) {
                // Fragments are numbered from 1 in arrival order. Example: three chunks and then a
                // closing frame give fragments 1, 2 and 3 to the device named by the closing
                // frame.
                device.addFragment(i + 1, statusChunks.get(i));
            }
            // Cleared after each closing frame, so the next device starts with no chunks.
            statusChunks.clear();
        }
    }

    private void handleSystem(MessageFactory.ParsedFrame frame, byte[] p) {
        int sub = p[4] & 0xFF;
        Device device = devices.find(frame.getUid());
        // A device not yet in the registry is named from its uid.
        String name = device == null ? MessageFactory.uidName(frame.getUid()) : device.getName();
        // A status reply needs eight payload bytes: the channel in byte 5 and the 16-bit value in
        // bytes 6-7.
        if (sub == SUB_STATUS && frame.getLength() >= 8) {
            BoosterStatusChannel status = new BoosterStatusChannel(frame.getUid(), name, p[5] & 0xFF,
                    MessageFactory.toUnsignedShort(p[6], p[7]), System.currentTimeMillis());
            synchronized (boosterStatus) {
                // A newer reading for the same uid and channel replaces the older one and keeps
                // its place in the map's order.
                boosterStatus.put(frame.getUid() + ":" + status.getChannel(), status);
            }
        } else if (sub == SUB_OVERLOAD) {
            log.warn("[CS3-BOOSTER] {}", new BoosterEvent(BoosterEvent.EventType.OVERLOAD, frame.getUid(), name,
                    p[5] & 0xFF, null, System.currentTimeMillis()));
        }
    }

    /**
     * Example: device 0 with number 35 gives module (34 / 16) + 1 = 3 and contact (34 % 16) + 1 =
     * 3. Link number 2035 gives bus 2 and input 35, so also module 3 and contact 3; Link numbers
     * below 1000 fall on bus 0.
     */
    private static FeedbackState toFeedbackState(int device, int number, boolean occupied) {
        if (device == 0) {
            return new FeedbackState(false, 0, (number - 1) / CONTACTS_PER_MODULE + 1,
                    (number - 1) % CONTACTS_PER_MODULE + 1, number, occupied);
        }
        int bus = number / 1000;
        int input = number % 1000;
        return new FeedbackState(true, bus, (input - 1) / CONTACTS_PER_MODULE + 1,
                (input - 1) % CONTACTS_PER_MODULE + 1, number, occupied);
    }

    // ---------- Commands ----------

    public void go() {
        // Uid 0 addresses the whole system.
        send(MessageFactory.buildSystemRequest(0, SUB_GO));
    }

    public void stop() {
        send(MessageFactory.buildSystemRequest(0, SUB_STOP));
    }

    public void setLocomotiveSpeed(LocomotiveDefinition locomotive, int speed) {
        // Uses the imported uid, or else one derived from protocol and address.
        send(MessageFactory.buildLocoSpeed(locoUid(locomotive), speed));
    }

    /** 0 keeps, 1 forward, 2 backward, 3 toggles. */
    public void setLocomotiveDirection(LocomotiveDefinition locomotive, int direction) {
        send(MessageFactory.buildLocoDirection(locoUid(locomotive), direction));
    }

    /** Emergency stop of this one locomotive. */
    public void stopLocomotive(LocomotiveDefinition locomotive) {
        send(MessageFactory.buildSystemRequest(locoUid(locomotive), SUB_LOCO_STOP));
    }

    /** buildStatusConfig builds the function frame: uid, function number (0-31) and value. */
    public void setLocomotiveFunction(LocomotiveDefinition locomotive, int functionNumber, boolean on) {
        send(MessageFactory.buildStatusConfig(locoUid(locomotive), functionNumber,
                on ? MessageFactory.FUNCTION_ON : MessageFactory.FUNCTION_OFF));
    }

    /**
     * Switches position port1 with current setCommand now, and switches the current off on
     * position port2 once the pulse duration has passed.
     */
    public void pulseAccessory(int uid, int port1, int setCommand, int port2, int pulseDurationMillis) {
        // The first frame is sent at once on the caller's thread; if that send throws, the second
        // frame is never scheduled.
        send(MessageFactory.buildAddressedFrame(port1, uid, setCommand, 0, 0));
        // A negative duration becomes 0. The off frame is sent on the scheduler thread, so its
        // send failures never reach the caller.
        scheduler.schedule(() -> send(MessageFactory.buildAddressedFrame(port2, uid, 0, 0, 0)),
                Math.max(0, pulseDurationMillis), TimeUnit.MILLISECONDS);
    }

    /** Sends position port1 with current releaseCommand at once. */
    public void releaseAccessory(int uid, int port1, int releaseCommand, int port2, int pulseDurationMillis) {
        send(MessageFactory.buildAddressedFrame(port1, uid, releaseCommand, 0, 0));
    }

    public void addAccessoryListener(AccessoryEventListener listener) {
        accessoryListeners.add(listener);
    }

    public void removeAccessoryListener(AccessoryEventListener listener) {
        accessoryListeners.remove(listener);
    }

    /**
     * Accessory uids: MM address a is 0x3000 + (a - 1), DCC address a is 0x3800 + (a - 1). Other
     * decoder types have no accessory uid (null).
     */
    public Integer calculateUid(int address, AccessoryDecoderType type) {
        // Example: MM address 1 gives 0x3000, and DCC address 10 gives 0x3809.
        if (type == AccessoryDecoderType.MOTOROLA) return 0x3000 + address - 1;
        if (type == AccessoryDecoderType.DCC) return 0x3800 + address - 1;
        return null;
    }

    private static int addressOf(AccessoryRecord accessory) {
        // Inverse of calculateUid, except that every protocol other than DCC is treated as MM.
        // Example: a DCC accessory with uid 0x3809 gives address 10.
        int base = accessory.getProtocol() == AccessoryDecoderType.DCC ? 0x3800 : 0x3000;
        return accessory.getUid() - base + 1;
    }

    /**
     * The uid of the first imported accessory whose kind is a turntable decoder; its commands lie
     * at consecutive uids from there. Null when there is none.
     */
    public Integer getDiscoveredTurntableCommandUid() {
        for (AccessoryRecord accessory : accessories) {
            // Matching ignores case and accepts the German or the English word.
            String type = accessory.getType() == null ? "" : accessory.getType().toLowerCase();
            if (type.contains("drehscheibe") || type.contains("turntable")) {
                return accessory.getUid();
            }
        }
        return null;
    }

    /** Pulses position port with current value on the turntable command at uid + track. */
    public void pulseTurntableTrack(int uid, int track, int port, int value) {
        // The same port is used both to switch the current on and, after 200 ms, to switch it off.
        pulseAccessory(uid + track, port, value, port, TURNTABLE_PULSE_MS);
    }

    /** Command 1 of the turntable: position 1 steps on (clockwise), position 0 back. */
    public void pulseTurntableStep(int uid, boolean next) {
        // Example: next = true pulses uid + 1 on port 1 with value 1; next = false uses port 0.
        pulseTurntableTrack(uid, 1, next ? 1 : 0, 1);
    }

    // ---------- Feedback ----------

    /**
     * Polls the configured S88 devices and asks for every configured contact; each answer is an
     * S88 event that updates the feedback channel.
     */
    public void resyncAllFeedbackStates() {
        // Sum over all four Link buses; one poll frame covers them all for the Link S88.
        int linkModules = 0;
        for (int modules : linkBusModules) {
            linkModules += modules;
        }
        // Payload bytes 0-1 hold the device id (0 for the station's socket, 1 for the Link S88)
        // and byte 4 the module count.
        send(frame(S88_POLL, 5, 0, 0, 0, 0, directModules));
        send(frame(S88_POLL, 5, 0, LINK_S88_NODE, 0, 0, linkModules));
        for (FeedbackRecord record : feedbackRecords) {
            int device = record.isS88() ? LINK_S88_NODE : 0;
            // Inverse of toFeedbackState. Example: Link bus 1, module 2, contact 5 gives 1000 + 16
            // + 5 = 1021; direct module 3, contact 3 gives 35.
            int number = record.getBus() * 1000 + (record.getModule() - 1) * CONTACTS_PER_MODULE + record.getContact();
            // Device id and number go big-endian into bytes 0-1 and 2-3; the byte cast in frame()
            // keeps the low byte of each argument.
            send(frame(S88_QUERY, 4, device >> 8, device, number >> 8, number));
        }
    }

    // ---------- Boosters ----------

    public void requestBoosterStatusRefresh() {
        for (Device booster : boosters) {
            int uid = booster.getUid();
            for (int channel : BOOSTER_CHANNELS) {
                // The uid goes big-endian into bytes 0-3, the sub-command into byte 4 and the
                // channel into byte 5, the same places handleSystem reads in the reply.
                send(frame(MessageFactory.SYSTEM, MessageFactory.SHORT_PAYLOAD,
                        uid >>> 24, uid >>> 16, uid >>> 8, uid, SUB_STATUS, channel));
            }
        }
    }

    public List<BoosterStatusChannel> getBoosterStatusSnapshot() {
        synchronized (boosterStatus) {
            // Copied under the lock, so callers can iterate the copy while the reader thread keeps
            // writing.
            return new ArrayList<>(boosterStatus.values());
        }
    }

    /** Switches the track power of one booster. */
    public void setBoosterPower(int boosterUid, boolean on) {
        send(MessageFactory.buildSystemRequest(boosterUid, on ? SUB_GO : SUB_STOP));
    }

    // ---------- Helpers ----------

    private static byte[] frame(int opcode, int length, int... bytes) {
        // The payload is always 8 bytes and zero-padded; length tells how many of them count.
        byte[] data = new byte[8];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        return MessageFactory.buildFrame(opcode, length, data);
    }

    /** The imported uid, else MM: address, mfx: 0x4000 + address, DCC: 0xC000 + address. */
    private static int locoUid(LocomotiveDefinition locomotive) {
        if (locomotive.getUid() != null) {
            return locomotive.getUid();
        }
        String protocol = locomotive.getProtocol() == null ? "" : locomotive.getProtocol().toUpperCase();
        // Example: MFX address 5 gives 0x4005 and DCC address 3 gives 0xC003; any other protocol,
        // MM included, uses the address itself.
        int base = protocol.startsWith("MFX") ? 0x4000 : protocol.startsWith("DCC") ? 0xC000 : 0;
        return base + locomotive.getAddress();
    }

    private BufferedReader open(URI uri) throws IOException {
        try {
            // The timeouts apply to connecting and to each read of the config file.
            URLConnection connection = uri.toURL().openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            return new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw unreadable(uri, e);
        }
    }

    private IOException unreadable(URI uri, IOException e) {
        // Keeps the cause and names both the URI and the host.
        return new IOException("Cannot read " + uri + " from CS3 " + host + ": " + e, e);
    }

    /**
     * Reads the "lokomotive" blocks of a lokomotive.cs2 file: fields as " .key=value", each
     * " .funktionen" group as " ..nr", " ..typ", " ..wert". Numbers may be hex.
     */
    private static List<LocomotiveDefinition> parseLocomotives(BufferedReader reader) throws IOException {
        List<LocomotiveDefinition> result = new ArrayList<>();
        Map<String, String> fields = null;
        List<Map<String, String>> functions = new ArrayList<>();
        String line;
        while (true) {
            line = reader.readLine();
            // A block ends at end of file or at any non-blank line that does not start with a
            // space, such as the next "lokomotive" header; the finished block becomes a definition
            // before that line is handled.
            boolean blockEnds = line == null || (!line.isBlank() && !line.startsWith(" "));
            if (blockEnds && fields != null) {
                result.add(toLocomotive(fields, functions));
                fields = null;
            }
            if (line == null) {
                return result;
            }
            String trimmed = line.trim();
            // Each header starts new field and function collections.
            if ("lokomotive".equals(trimmed)) {
                fields = new HashMap<>();
                functions = new ArrayList<>();
            } else if (fields != null && ".funktionen".equals(trimmed)) {
                functions.add(new HashMap<>());
            } else if (fields != null && trimmed.contains("=")) {
                int eq = trimmed.indexOf('=');
                // Two-dot lines go into the last function group. Before any group exists they
                // count as plain fields: "..nr=3" is stored under ".nr".
                boolean functionField = trimmed.startsWith("..") && !functions.isEmpty();
                String key = trimmed.substring(functionField ? 2 : 1, eq).trim();
                (functionField ? functions.get(functions.size() - 1) : fields).put(key, trimmed.substring(eq + 1).trim());
            }
        }
    }

    private static LocomotiveDefinition toLocomotive(Map<String, String> f, List<Map<String, String>> functionFields) {
        List<LocomotiveFunctionDefinition> functions = new ArrayList<>();
        for (Map<String, String> function : functionFields) {
            // Function groups without a readable number are dropped.
            Integer number = number(function.get("nr"));
            if (number != null) {
                functions.add(new LocomotiveFunctionDefinition(number, number(function.get("typ")),
                        number(function.get("wert"))));
            }
        }
        String typ = f.get("typ");
        // Every type starting with "mm" maps to MM; anything else is upper-cased, so "mfx" becomes
        // MFX.
        String protocol = typ == null ? null : typ.startsWith("mm") ? "MM" : typ.toUpperCase();
        int address = orZero(number(f.get("adresse")));
        Integer uid = number(f.get("uid"));
        // An MFX locomotive without a uid gets 0x4000 + sid; for example, sid 0x12 gives 0x4012.
        if (uid == null && "MFX".equals(protocol) && f.containsKey("sid")) {
            uid = 0x4000 + orZero(number(f.get("sid")));
        }
        // Only richtung=1 counts as backward; a missing or different value gives forward.
        boolean backward = "1".equals(f.get("richtung"));
        return new LocomotiveDefinition(f.get("name"), typ, null, null, null, backward ? "backward" : "forward",
                typ, null, "CS3", address, protocol, 0, 0, f.get("icon"), functions.size(), uid, f.get("name"),
                f.get("icon"), orZero(number(f.get("vmax"))), orZero(number(f.get("velocity"))),
                orZero(number(f.get("volume"))), backward, number(f.get("mfxuid")), typ, functions);
    }

    private static int orZero(Integer value) {
        return value == null ? 0 : value;
    }

    private static Integer number(String value) {
        if (value == null || value.isBlank()) return null;
        try {
            String v = value.trim();
            // A 0x or 0X prefix means hex. Values are parsed as long and cast to int, so
            // 0xFFFFFFFF becomes -1.
            return v.startsWith("0x") || v.startsWith("0X")
                    ? (int) Long.parseLong(v.substring(2), 16) : (int) Long.parseLong(v);
        } catch (NumberFormatException e) {
            // Unreadable values count as absent, like blank ones.
            return null;
        }
    }
}
