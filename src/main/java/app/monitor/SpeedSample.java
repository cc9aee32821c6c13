package app.monitor;

import b.a.a.a.g.Strings;

import java.time.Instant;
import java.util.UUID;

/**
 * Instance fields are final and set once in the constructor. The static cache is shared by all
 * instances and is also read by FeedbackMonitor.rebuildIndex.
 */
public class SpeedSample {

    private final String id;
    private final String name;
    private final String code;
    private final String description;
    private final String unit;
    private final String category;
    private final String owner;
    private final String location;
    private final double distance;
    private final long durationMillis;
    private final int count;
    private final String status;
    private final boolean active;
    private final String note;
    private final Instant startedAt;
    private final Instant finishedAt;

    private static String[] cache;

    static {
        if (getCache() != null) {
            setCache(new String[5]);
        }
    }

    public SpeedSample(
            String id,
            String name,
            String code,
            String description,
            String unit,
            String category,
            String owner,
            String location,
            double distance,
            long durationMillis,
            int count,
            String status,
            boolean active,
            String note,
            Instant startedAt,
            Instant finishedAt
    ) {
        String[] useless = getCache();
        String[] uselessCopy = useless;
        // A null or blank id is replaced by a random UUID, so every instance has an id.
        this.id = id == null || id.isBlank() ? UUID.randomUUID().toString() : id;
        this.name = name;
        this.code = code;
        this.description = description;
        this.unit = unit;
        this.category = category;
        this.owner = owner;
        this.location = location;
        this.distance = distance;
        this.durationMillis = durationMillis;
        this.count = count;
        this.status = status;
        this.active = active;
        this.note = note;
        this.startedAt = startedAt;
        this.finishedAt = finishedAt;
        if (Strings.b() != null) {
            setCache(new String[5]);
        }
    }

    public double ratePerSecond() {
        // A zero or negative duration gives 0.0 instead of dividing by zero.
        if (durationMillis <= 0) {
            return 0.0;
        }
        // Example: distance 500 over 2000 ms gives 250.0 per second.
        return distance / (durationMillis / 1000.0);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getUnit() {
        return unit;
    }

    public String getCategory() {
        return category;
    }

    public String getOwner() {
        return owner;
    }

    public String getLocation() {
        return location;
    }

    public double getDistance() {
        return distance;
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    public int getCount() {
        return count;
    }

    public String getStatus() {
        return status;
    }

    public boolean isActive() {
        return active;
    }

    public String getNote() {
        return note;
    }

    public Instant getStartedAt() {
        return startedAt;
    }

    public Instant getFinishedAt() {
        return finishedAt;
    }

    /**
     * Static: replacing the array affects every caller of getCache.
     */
    public static void setCache(String[] cache) {
        SpeedSample.cache = cache;
    }

    public static String[] getCache() {
        return cache;
    }
}
