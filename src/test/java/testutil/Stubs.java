/*
 * Launches the device stub programs as child java processes and gives tests a small HTTP client
 * for them. shows reads the /state page, contact throws a contact through /s88, and await polls a
 * condition until a deadline. cs3() and ecos() are synchronized and cache the instance, so all
 * tests in one JVM share a process and its state. The constructor blocks until the child prints a
 * line containing ready.
 */
package testutil;

import app.elrivo.home.AppSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Starts the device stand-ins of stubs/ as separate processes, once per test run. */
public final class Stubs {

    private static Stubs cs3;
    private static Stubs ecos;

    public final int port;
    public final int httpPort;

    /**
     * Errors are merged into the output so one drain thread reads everything, keeping the child
     * from blocking on a full pipe. completeExceptionally is a no-op once ready has completed, so
     * it fails the start only if output ends before ready. Otherwise get throws a TimeoutException
     * after 60 s.
     */
    private Stubs(String source, List<String> args, int port, int httpPort) throws Exception {
        this.port = port;
        this.httpPort = httpPort;
        List<String> command = new java.util.ArrayList<>(List.of(
                System.getProperty("java.home") + "/bin/java", source));
        command.addAll(args);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Destroys the child when the test JVM exits, because nothing else stops it.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        CompletableFuture<Void> ready = new CompletableFuture<>();
        Thread drain = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.contains("ready")) ready.complete(null);
                }
            } catch (IOException ignored) {
                // the stand-in ended
            }
            ready.completeExceptionally(new IllegalStateException(source + " ended"));
        });
        // A daemon thread, so the endless read does not keep the JVM alive.
        drain.setDaemon(true);
        drain.start();
        ready.get(60, TimeUnit.SECONDS);
    }

    /** The CS3 stand-in on free ports. */
    public static synchronized Stubs cs3() throws Exception {
        if (cs3 == null) {
            int can = freePort();
            int http = freePort();
            cs3 = new Stubs("stubs/cs3/Cs3Stub.java",
                    List.of("--can-port", "" + can, "--http-port", "" + http), can, http);
        }
        return cs3;
    }

    /** The ECoS stand-in on a free port. */
    public static synchronized Stubs ecos() throws Exception {
        if (ecos == null) {
            int port = freePort();
            // The ECoS program gets no HTTP port, so httpPort is 0 for this instance.
            ecos = new Stubs("stubs/ecos/EcosStub.java", List.of("--port", "" + port), port, 0);
        }
        return ecos;
    }

    /** Writes the settings of a CS3 at this stand-in (one direct and one Link S88 bus 1 module). */
    public void configureCs3() {
        AppSettings settings = AppSettings.load();
        settings.setCommandStationType("CS3");
        settings.setLanguage("en");
        settings.setCs3Address("127.0.0.1");
        settings.setCs3Port(port);
        settings.setValue("cs3.geraet", url("/config/geraet.vrs"));
        settings.setValue("cs3.locomotive", url("/config/lokomotive.cs2"));
        settings.setValue("cs3.accesories", url("/config/magnetartikel.cs2"));
        settings.setValue("cs3.feedback.direct.modules", "1");
        settings.setValue("cs3.feedback.s88link.bus1.modules", "1");
        settings.save();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + httpPort + path;
    }

    public String get(String path) throws IOException {
        try (var in = URI.create(url(path)).toURL().openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** True when the stand-in's state (its /state page) holds the text. */
    public boolean shows(String text) {
        try {
            return get("/state").contains(text);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * The response body is ignored; the GET itself sets the contact and makes the stub broadcast
     * the event.
     */
    public void contact(int contact, int state) throws IOException {
        get("/s88?contact=" + contact + "&state=" + state);
    }

    /**
     * Binding port 0 lets the system pick a free port, which is read and released at once when the
     * socket closes.
     */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Checks the condition first, then every 20 ms until 5 s have passed, and fails with an
     * AssertionError naming the wait.
     */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
