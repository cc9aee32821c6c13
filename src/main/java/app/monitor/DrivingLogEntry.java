/*
 * Stores one driving log line as immutable fields: sequence, time, source, category and message.
 * toLine renders the entry as fixed-width text.
 */
package app.monitor;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/** One diagnostic line in the driving log. */
public class DrivingLogEntry {
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
    private final long sequence;
    private final LocalDateTime timestamp;
    private final String category;
    private final String message;
    private final String source;

    public DrivingLogEntry(long sequence, LocalDateTime timestamp, String source, String category, String message) {
        this.sequence = sequence;
        this.timestamp = timestamp;
        this.source = source;
        this.category = category;
        this.message = message;
    }

    public long getSequence() { return sequence; }

    public String getSource() { return source; }

    public LocalDateTime getTimestamp() { return timestamp; }

    public String getCategory() { return category; }

    public String getMessage() { return message; }

    public String toLine() {
        // Example: 42, "Auto", 09:05:03.120, "ROUTE", "start" gives "000042", then "Auto" padded
        // to 25 characters, the time, "ROUTE" padded to 10 characters and "start". A null source
        // prints "OTHER", and a null category or message prints nothing.
        return String.format("%06d  %-25s  %s  %-10s  %s", sequence, source == null ? "OTHER" : source, timestamp.format(TIME_FORMATTER), category == null ? "" : category, message == null ? "" : message);
    }
}
