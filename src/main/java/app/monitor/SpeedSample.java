/*
 * Holds one immutable speed measurement for a train: the start and measured commands and
 * directions, the distance covered, the elapsed milliseconds, a speed value, a validity flag with
 * its reason, and the start and finish instants. From these it derives a distance-per-second rate.
 * A missing or blank id is replaced by a random UUID, so every instance carries a non-blank id.
 */
package app.monitor;

import b.a.a.a.g.Strings;

import java.time.Instant;
import java.util.UUID;

public class SpeedSample {

    /**
     * Never null or blank after construction.
     */
    private final String id;
    private final String trainId;
    private final String trainName;
    private final String feedbackGuid;
    private final String startCommand;
    private final String startDirection;
    private final String command;
    private final String direction;
    /**
     * Distance is in the caller's unit, and ratePerSecond returns that unit per second.
     */
    private final double distance;
    /**
     * The elapsed time in milliseconds that ratePerSecond divides by.
     */
    private final long durationMillis;
    private final int speed;
    private final String recordedDirection;
    private final boolean valid;
    private final String reason;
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
            String trainId,
            String trainName,
            String feedbackGuid,
            String startCommand,
            String startDirection,
            String command,
            String direction,
            double distance,
            long durationMillis,
            int speed,
            String recordedDirection,
            boolean valid,
            String reason,
            Instant startedAt,
            Instant finishedAt
    ) {
        String[] useless = getCache();
        String[] uselessCopy = useless;
        // A null or blank id gets a random UUID string. Any other value is kept exactly as given,
        // without trimming.
        this.id = id == null || id.isBlank() ? UUID.randomUUID().toString() : id;
        this.trainId = trainId;
        this.trainName = trainName;
        this.feedbackGuid = feedbackGuid;
        this.startCommand = startCommand;
        this.startDirection = startDirection;
        this.command = command;
        this.direction = direction;
        this.distance = distance;
        this.durationMillis = durationMillis;
        this.speed = speed;
        this.recordedDirection = recordedDirection;
        this.valid = valid;
        this.reason = reason;
        this.startedAt = startedAt;
        this.finishedAt = finishedAt;
        if (Strings.b() != null) {
            setCache(new String[5]);
        }
    }

    /**
     * Divides the distance by the duration converted to seconds. For example, a distance of 120
     * over 4000 ms gives 120 / 4.0 = 30.0. A zero or negative duration returns 0.0 instead of
     * dividing.
     */
    public double ratePerSecond() {
        if (durationMillis <= 0) {
            return 0.0;
        }
        return distance / (durationMillis / 1000.0);
    }

    public String getId() {
        return id;
    }

    public String getTrainId() {
        return trainId;
    }

    public String getTrainName() {
        return trainName;
    }

    public String getFeedbackGuid() {
        return feedbackGuid;
    }

    public String getStartCommand() {
        return startCommand;
    }

    public String getStartDirection() {
        return startDirection;
    }

    public String getCommand() {
        return command;
    }

    public String getDirection() {
        return direction;
    }

    public double getDistance() {
        return distance;
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    public int getSpeed() {
        return speed;
    }

    public String getRecordedDirection() {
        return recordedDirection;
    }

    public boolean isValid() {
        return valid;
    }

    public String getReason() {
        return reason;
    }

    public Instant getStartedAt() {
        return startedAt;
    }

    public Instant getFinishedAt() {
        return finishedAt;
    }

    public static void setCache(String[] cache) {
        SpeedSample.cache = cache;
    }

    public static String[] getCache() {
        return cache;
    }
}
