package app.monitor;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.SwingUtilities;

/**
 * Singleton that keeps the in-memory driving log.
 *
 * <p>Entries can be appended from any thread. Listeners are always notified on the Swing EDT.</p>
 */
public final class DrivingLog {
    private static final DrivingLog instance = new DrivingLog();
    private final AtomicLong entryCounter = new AtomicLong(0);

    /**
     * A plain list guarded by the instance lock. Every access must be synchronized, and nothing
     * limits its size.
     */
    private final List<DrivingLogEntry> entries = new ArrayList<>();
    /**
     * Copy-on-write lets the EDT iterate listeners while other threads add or remove them.
     */
    private final List<DrivingLogListener> listeners = new CopyOnWriteArrayList<>();

    private DrivingLog() {}

    public static DrivingLog getInstance() { return instance; }

    /** Clears all stored log entries and notifies listeners. */
    public synchronized void clear() {
        entries.clear();
        // The counter is reset so the first entry after a clear gets sequence 1.
        entryCounter.set(0);
        SwingUtilities.invokeLater(() -> { for (DrivingLogListener listener : listeners) listener.onDrivingLogCleared(); });
    }

    /**
     * Adds a structured log line from any thread.
     *
     * @param source      source name of the entry
     * @param category    log category
     * @param message     human-readable log message
     */
    public void log(String source, String category, String message) {
        DrivingLogEntry entry;
        // The sequence number and the append share one lock, so entries stay in sequence order.
        synchronized (this) {
            entry = new DrivingLogEntry(entryCounter.incrementAndGet(), LocalDateTime.now(), source, category, message);
            entries.add(entry);
        }
        // Listeners are notified outside the lock and on the EDT, after the entry is already
        // stored.
        SwingUtilities.invokeLater(() -> { for (DrivingLogListener listener : listeners) listener.onDrivingLogEntryAdded(entry); });
    }

    /** Returns a copy of all stored log entries. */
    public synchronized List<DrivingLogEntry> getEntries() { return new ArrayList<>(entries); }

    /**
     * Duplicate and null listeners are ignored.
     */
    public void addListener(DrivingLogListener listener) { if (listener != null && !listeners.contains(listener)) listeners.add(listener); }

    public void removeListener(DrivingLogListener listener) { listeners.remove(listener); }
}
