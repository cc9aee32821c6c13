/*
 * Keeps the set of occupied feedback GUIDs, the set of blocks touched by them, a previous snapshot
 * for change detection, the last time each feedback was freed, and one Swing timer per feedback.
 * The occupied set is written by markOccupied, markFree, setFeedbackOccupied and
 * setOccupiedFeedbackGuids. The affected-block set is only rebuilt by updateAffectedBlocks or
 * replaced by setAffectedBlockGuids, so it lags until one of them runs after occupancy changes.
 * updateOccupancy works on its own snapshot and does not read or write the occupied set.
 */
package app.monitor;

import a.a.l.BlockDefinition;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.Timer;

/**
 * Owns the feedback occupancy state and the per-feedback timers.
 */
public class OccupancyTracker {

    /** Snapshot of feedbacks that entered or left occupancy in a single update. */
    public static final class OccupancyChange {
        /**
         * These sets are built fresh by updateOccupancy and handed out without wrapping.
         */
        private final Set<String> current;
        private final Set<String> entered;
        private final Set<String> left;

        private OccupancyChange(Set<String> current, Set<String> entered, Set<String> left) {
            this.current = current;
            this.entered = entered;
            this.left = left;
        }

        public Set<String> getCurrent() { return current; }
        public Set<String> getEntered() { return entered; }
        public Set<String> getLeft() { return left; }
    }

    private final Set<String> occupiedFeedbackGuids = new HashSet<>();
    /**
     * Insertion-ordered, so it follows the block order of the last rebuild.
     */
    private final Set<String> affectedBlockGuids = new LinkedHashSet<>();
    /**
     * Changed only by updateOccupancy and clearPrevious, not by the mark or set methods.
     */
    private final Set<String> previousFeedbackGuids = new HashSet<>();
    /**
     * Holds the last time each GUID was freed through markFree. Entries are overwritten but never
     * removed.
     */
    private final Map<String, Long> freedAt = new HashMap<>();
    private final Map<String, Timer> timers = new HashMap<>();

    public boolean isFeedbackOccupied(String guid) {
        return guid != null && occupiedFeedbackGuids.contains(guid);
    }

    public boolean isAffectedBlock(String guid) {
        return guid != null && affectedBlockGuids.contains(guid);
    }

    public boolean wasPreviouslyOccupied(String guid) {
        return guid != null && previousFeedbackGuids.contains(guid);
    }

    /**
     * Returns the live set, so callers' changes affect this tracker.
     */
    public Set<String> getOccupiedFeedbackGuids() { return occupiedFeedbackGuids; }

    public Set<String> getAffectedBlockGuids() { return affectedBlockGuids; }

    /** Replaces the occupancy snapshot. */
    public void setOccupiedFeedbackGuids(Set<String> occupied) {
        occupiedFeedbackGuids.clear();
        if (occupied != null) occupiedFeedbackGuids.addAll(occupied);
    }

    public void setAffectedBlockGuids(Set<String> affected) {
        affectedBlockGuids.clear();
        if (affected != null) affectedBlockGuids.addAll(affected);
    }

    /**
     * Computes which feedbacks are new and which are gone since the last update and stores
     * {@code current} as the new previous-snapshot.
     */
    public OccupancyChange updateOccupancy(Set<String> occupied) {
        Set<String> current = new HashSet<>();
        if (occupied != null) current.addAll(occupied);

        Set<String> entered = new HashSet<>(current);
        // Example: previous {A,B} and occupied {B,C} give entered {C} and left {A}, and {B,C}
        // becomes previous. Null input counts as empty, so every previous GUID leaves.
        entered.removeAll(previousFeedbackGuids);

        Set<String> left = new HashSet<>(previousFeedbackGuids);
        left.removeAll(current);

        previousFeedbackGuids.clear();
        previousFeedbackGuids.addAll(current);
        return new OccupancyChange(current, entered, left);
    }

    public boolean markOccupied(String guid) {
        if (guid == null || guid.isBlank()) return false;
        // True only if the GUID was not already occupied. Affected blocks are not updated here.
        return occupiedFeedbackGuids.add(guid);
    }

    public boolean markFree(String guid) {
        if (guid == null || guid.isBlank()) return false;
        boolean removed = occupiedFeedbackGuids.remove(guid);
        // Records a time only on a real change, so freeing an already free GUID keeps the older
        // time.
        if (removed) freedAt.put(guid, System.currentTimeMillis());
        return removed;
    }

    public boolean wasOccupiedWithin(String guid, int windowMillis) {
        if (guid == null || guid.isBlank()) return false;
        Long freed = freedAt.get(guid);
        if (freed == null) return false;
        long elapsed = System.currentTimeMillis() - freed;
        // Example: freed at 10000 ms and checked at 10300 with a 500 ms window gives 300, which is
        // true; at 10600 it is false. A negative elapsed time from a clock step back is false.
        return elapsed >= 0 && elapsed <= windowMillis;
    }

    /**
     * After this, the next updateOccupancy reports every occupied GUID as entered.
     */
    public void clearPrevious() { previousFeedbackGuids.clear(); }

    public boolean hasTimer(String guid) {
        return guid != null && timers.containsKey(guid);
    }

    /** Registers {@code timer} for the given feedback (replacing any previous one). */
    public void putTimer(String guid, Timer timer) {
        if (guid == null || guid.isBlank() || timer == null) return;
        // A replaced timer is dropped from the registry but not stopped here.
        timers.put(guid, timer);
    }

    /** Removes and returns the timer registered for {@code guid}. */
    public Timer removeTimer(String guid) {
        if (guid == null || guid.isBlank()) return null;
        // Removing does not stop the timer; the caller receives it to do so.
        return timers.remove(guid);
    }

    /** Stops all currently running timers and clears the registry. */
    public void stopAllTimers() {
        for (Timer timer : timers.values()) if (timer != null) timer.stop();
        timers.clear();
    }

    /** Rebuilds {@link #affectedBlockGuids} from the current occupancy and the given blocks. */
    public void updateAffectedBlocks(Iterable<BlockDefinition> allBlocks) {
        // Cleared first, so null blocks leave the set empty.
        affectedBlockGuids.clear();
        if (allBlocks == null) return;
        for (BlockDefinition block : allBlocks) {
            if (block == null || block.getGuid() == null) continue;
            if (block.getFeedbackGuids() == null) continue;
            for (String feedbackGuid : block.getFeedbackGuids()) {
                if (feedbackGuid == null) continue;
                // One occupied feedback makes the block affected, and the loop stops at the first
                // hit.
                if (occupiedFeedbackGuids.contains(feedbackGuid)) {
                    affectedBlockGuids.add(block.getGuid());
                    break;
                }
            }
        }
    }

    public boolean hasOccupiedFeedback(BlockDefinition block) {
        if (block == null || block.getFeedbackGuids() == null) return false;
        for (String guid : block.getFeedbackGuids()) {
            if (isFeedbackOccupied(guid)) return true;
        }
        return false;
    }

    public boolean hasOtherOccupiedFeedback(BlockDefinition block, String excludedFeedbackGuid) {
        if (block == null || block.getFeedbackGuids() == null) return false;
        for (String guid : block.getFeedbackGuids()) {
            // A null excluded GUID matches nothing, which makes this act like hasOccupiedFeedback.
            if (guid == null || guid.equals(excludedFeedbackGuid)) continue;
            if (isFeedbackOccupied(guid)) return true;
        }
        return false;
    }

    public void setFeedbackOccupied(String guid, boolean occupied) {
        if (guid == null || guid.isBlank()) return;
        // Unlike markFree, freeing here records no time, so wasOccupiedWithin does not see it.
        if (occupied) occupiedFeedbackGuids.add(guid);
        else occupiedFeedbackGuids.remove(guid);
    }
}
