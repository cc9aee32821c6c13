/*
 * Wraps one Connection to an ECoS station. The ListenerRegistry belongs to the client and is
 * passed to the Connection that connect() creates, so listeners added earlier receive its events.
 * Each helper getter builds a fresh wrapper over the current connection, and before connect() it
 * throws IllegalStateException through connection().
 */
package app.esu;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

/**
 * Client of an ECoS command station: one connection, the listeners for its events and the
 * helpers that build its commands. Listeners can be added before connect().
 */
public class ESUClient implements Closeable {

    private final String host;
    private final int port;
    private final int timeoutMs;
    private final ListenerRegistry listeners = new ListenerRegistry();
    private Connection connection;

    public ESUClient(String host, int port, int timeoutMs) {
        this.host = host;
        this.port = port;
        this.timeoutMs = timeoutMs;
    }

    public void connect() throws IOException {
        // This opens the socket and starts the reader thread, and throws IOException if the
        // station cannot be reached within timeoutMs.
        connection = new Connection(host, port, timeoutMs, listeners);
    }

    public void addEventListener(EventListener listener) {
        listeners.addListener(listener);
    }

    public AccessoryQuery getAccessoryQuery() {
        return new AccessoryQuery(connection());
    }

    public LocoControl getLocoControl() {
        return new LocoControl(connection());
    }

    public Subscriptions getSubscriptions() {
        return new Subscriptions(connection());
    }

    public StationStatus getStatus() {
        return new StationStatus(connection());
    }

    public Response getVersion() throws IOException {
        // Object 1 is the station itself, the same object StationStatus queries.
        return connection().send("get(1, info)");
    }

    public List<LocoInfo> listLocomotives() throws IOException {
        return new LocoLister(connection()).queryLocomotives();
    }

    private Connection connection() {
        if (connection == null) throw new IllegalStateException("Not connected to " + host + ":" + port);
        return connection;
    }

    @Override
    public void close() throws IOException {
        // Closing before connect() does nothing.
        if (connection != null) connection.close();
    }
}
