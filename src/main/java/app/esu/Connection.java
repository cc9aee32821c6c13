/*
 * Opens a TCP socket with a connect timeout, then starts a daemon reader thread that splits the
 * input into blocks running from a "<" header line to an "<END" line. EVENT blocks go straight to
 * the ListenerRegistry on that thread; every other block becomes a Response in a queue that send()
 * polls. send() is synchronized, so only one command waits at a time, and it takes the next queued
 * reply as its answer.
 */
package app.esu;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One text connection to the command station. send() writes a command line and waits for its
 * {@code <REPLY ...>} ... {@code <END ...>} block; a reader thread collects the blocks and hands
 * {@code <EVENT ...>} blocks, which may arrive at any time, to the listeners as Events.
 */
public class Connection implements Closeable {

    /**
     * These levels are static and shared by all connections; a nonzero debugLevel echoes each sent
     * command.
     */
    private static int debugLevel;
    private static int traceLevel;

    static {
        if (getTraceLevel() == 0) setTraceLevel(1);
    }

    private final Socket socket;
    private final BufferedWriter writer;
    private final int timeoutMs;
    private final ListenerRegistry listeners;
    /**
     * The reader thread fills this queue and send() drains it.
     */
    private final BlockingQueue<Response> replies = new LinkedBlockingQueue<>();

    public Connection(String host, int port, int timeoutMs) throws IOException {
        this(host, port, timeoutMs, new ListenerRegistry());
    }

    Connection(String host, int port, int timeoutMs, ListenerRegistry listeners) throws IOException {
        this.timeoutMs = timeoutMs;
        this.listeners = listeners;
        this.socket = new Socket();
        // The connect timeout uses the same value as the reply timeout.
        socket.connect(new InetSocketAddress(host, port), timeoutMs);
        this.writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        Thread thread = new Thread(() -> readBlocks(reader), "esu-reader");
        // A daemon thread blocked in readLine does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /** Sends one command and returns its reply; an IOException when none comes within the timeout. */
    public synchronized Response send(String command) throws IOException {
        if (debugLevel != 0) System.out.println("[ESU-TX] " + command);
        writer.write(command);
        writer.write('\n');
        writer.flush();
        try {
            // poll waits at most timeoutMs; null means the time ran out.
            Response response = replies.poll(timeoutMs, TimeUnit.MILLISECONDS);
            if (response == null) throw new IOException("No reply to " + command + " within " + timeoutMs + " ms");
            return response;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted waiting for the reply to " + command, e);
        }
    }

    private void readBlocks(BufferedReader reader) {
        try {
            String header;
            while ((header = reader.readLine()) != null) {
                // Lines outside a block that do not start with "<" are skipped.
                if (!header.startsWith("<")) continue;
                List<String> lines = new ArrayList<>();
                String line;
                while ((line = reader.readLine()) != null && !line.startsWith("<END")) {
                    lines.add(line);
                }
                // If the stream ends inside a block, the partial block is dropped and the thread
                // ends.
                if (line == null) return;
                // The title is the text between the first space and the closing '>', e.g. "<REPLY
                // get(1, status)>" gives "get(1, status)" and "<EVENT 1>" gives "1".
                String title = header.substring(header.indexOf(' ') + 1, header.length() - 1).trim();
                if (header.startsWith("<EVENT")) {
                    listeners.fire(new Event(Integer.parseInt(title), lines));
                } else {
                    // An END line such as "<END 0 (OK)>" gives "0 (OK)", then code 0 and message
                    // "OK" once the parentheses are stripped.
                    String end = line.substring(5, line.length() - 1).trim();
                    int space = end.indexOf(' ');
                    replies.add(new Response(title, Integer.parseInt(space < 0 ? end : end.substring(0, space)),
                            space < 0 ? "" : end.substring(space + 1).replaceAll("^\\(|\\)$", ""), lines));
                }
            }
        } catch (IOException | RuntimeException e) {
            // close() makes readLine throw; the isClosed check keeps that normal end quiet. A
            // non-numeric id or code also ends the thread here.
            if (!socket.isClosed()) System.out.println("[ESU] connection lost: " + e.getMessage());
        }
    }

    @Override
    public void close() throws IOException {
        // Closing the socket also ends the reader thread through the exception handled in
        // readBlocks.
        socket.close();
    }

    public static int getDebugLevel() {
        return debugLevel;
    }

    public static void setDebugLevel(int level) {
        debugLevel = level;
    }

    public static int getTraceLevel() {
        return traceLevel;
    }

    private static void setTraceLevel(int level) {
        traceLevel = level;
    }
}
