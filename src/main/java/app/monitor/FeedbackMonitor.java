/*
 * Tracks occupancy reported by a command station. Each feedback event's S88-or-CS3
 * bus/module/contact address is looked up in an index built from the project's feedback
 * definitions. The matching feedback GUID's occupied flag is then updated, and every block listing
 * that GUID is recomputed. Listeners get read-only snapshots of the occupied sets on the Swing
 * event thread. Events that arrive before a project with at least one feedback is applied are
 * buffered and replayed by applyProject. Raw per-address states survive project changes, so a
 * rebuilt index starts from the last reported hardware state.
 */
package app.monitor;

import a.a.d.CommandStation;
import a.a.d.CommandStationFeedbackEvent;
import a.a.d.CommandStationFeedbackListener;
import a.a.l.BlockDefinition;
import a.a.l.FeedbackDefinition;
import a.a.l.ElriVoProject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.SwingUtilities;

/**
 * FeedbackMonitor:
 * - hört auf FeedbackStateChange vom CommandStation
 * - indexiert Feedback aus ElriVoProject nach Bus/Module/Contact + S88/CS3
 * - propagiert Occupied-Zustände an alle Listener
 */
public class FeedbackMonitor implements CommandStationFeedbackListener {

    private static final Logger log = LogManager.getLogger(FeedbackMonitor.class);

    // ---------- Indizes ----------


    private final Map<AddressKey, FeedbackDefinition> feedbackIndex = new LinkedHashMap<>();
    /**
     * Occupied flag per feedback GUID. rebuildIndex seeds every indexed definition with false, so
     * a GUID missing from this map is simply read as free.
     */
    private final Map<String, Boolean> feedbackOccupied = new LinkedHashMap<>();
    private final List<FeedbackListener> listeners = new ArrayList<>();
    /**
     * Cleared together with the other indexes in rebuildIndex.
     */
    private final Set<String> seenGuids  = new HashSet<>();
    /**
     * Keyed by block GUID, not by block name. A block is true while any of its feedbacks is
     * occupied.
     */
    private final Map<String, Boolean> blockOccupied = new LinkedHashMap<>();
    /**
     * Events received while isReady() was false, in arrival order. They are held unprocessed until
     * replayBuffered drains them.
     */
    private final List<CommandStationFeedbackEvent> bufferedEvents = new ArrayList<>();
    /**
     * Last reported state per raw address, including addresses no definition maps to. rebuildIndex
     * does not clear it, so the states carry over to a newly applied project.
     */
    private final Map<AddressKey, Boolean> addressOccupied = new LinkedHashMap<>();

    /**
     * Numbers every call to onFeedbackStateChange, including null events and replayed events.
     */
    private final java.util.concurrent.atomic.AtomicLong feedbackSeq
            = new java.util.concurrent.atomic.AtomicLong(0L);

    /**
     * Counts dispatches created. Comparing it with executedCount gives the number still waiting on
     * the event thread.
     */
    private final java.util.concurrent.atomic.AtomicLong dispatchSeq
            = new java.util.concurrent.atomic.AtomicLong(0L);

    /**
     * Counts dispatch tasks that have started running.
     */
    private final java.util.concurrent.atomic.AtomicLong executedCount
            = new java.util.concurrent.atomic.AtomicLong(0L);

    /**
     * Zero means no event has arrived yet. The first event then reports sincePrevMs as -1.
     */
    private volatile long lastEventNanos  = 0L;
    /**
     * Written on every incoming event and read by queued dispatch tasks, so their log shows how
     * far events have moved on since the dispatch was created.
     */
    private volatile long latestFeedbackSeq = 0L;

    private ElriVoProject project;
    private CommandStation commandStation;

    /**
     * The order matters. The index must be rebuilt before the replay, because isReady() depends on
     * the index, and replayed events need it to resolve. A null project clears everything, leaves
     * the monitor not ready and dispatches empty sets.
     */
    public void applyProject(ElriVoProject project) {
        this.project = project;
        int feedbackCount = project == null || project.getFeedbackDefinitions() == null
                ? 0
                : project.getFeedbackDefinitions().size();

        int blockCount = project == null || project.getBlockDefinitions() == null
                ? 0
                : project.getBlockDefinitions().size();

        log.info("[RK-PROJECT-SET] projectSet=true feedbackDefinitions={} blockDefinitions={} pendingBufferedEvents={}",
                feedbackCount,
                blockCount,
                bufferedEvents.size());

        rebuildIndex();

        log.info("[RK-PROJECT-READY] ready={} indexedFeedbacks={} indexedBlocks={}",
                isReady(),
                feedbackIndex.size(),
                blockOccupied.size());

        // Replayed events run through the normal handler, so each gets a new sequence number and
        // its own dispatch. The dispatch below then pushes the full state even when nothing was
        // buffered.
        replayBuffered();

        // Beim Projektladen einmal initial propagieren
        dispatchListeners(-1L, System.nanoTime());
    }

    /**
     * A project with no feedback definitions leaves the index empty, so the monitor stays not
     * ready and incoming events keep being buffered.
     */
    public boolean isReady() {
        return project != null && !feedbackIndex.isEmpty();
    }

    public void attachCommandStation(CommandStation commandStation) {
        // Identity comparison. Passing the station that is already attached changes nothing.
        if (this.commandStation == commandStation) {
            log.info("[RK-CS3-ATTACH] skipped=true reason=same-client");
            return;
        }

        // The monitor is unregistered from the previous station before switching, so that station
        // stops delivering events here.
        if (this.commandStation != null) {
            log.info("[RK-CS3-ATTACH] removing-listener-from-old-client");
            this.commandStation.removeFeedbackStateListener(this);
        }

        this.commandStation = commandStation;

        if (this.commandStation != null) {
            this.commandStation.addFeedbackStateListener(this);

            log.info(
                    "[RK-CS3-ATTACH] attached=true clientClass={}",
                    this.commandStation.getClass().getName()
            );
        } else {
            // Passing null leaves the monitor with no station, as detachCommandStation does.
            log.info("[RK-CS3-ATTACH] attached=false reason=null-client");
        }
    }

    public void detachCommandStation() {
        if (commandStation != null) {
            commandStation.removeFeedbackStateListener(this);
            commandStation = null;
        }
    }

    public void addListener(FeedbackListener l) {
        // Null and already-registered listeners (by equals) are ignored, so each listener gets
        // exactly one callback per dispatch.
        if (l != null && !listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeListener(FeedbackListener l) {
        listeners.remove(l);
    }

    // ---------- Abfragen ----------

    public boolean isOccupied(String feedbackGuid) {
        // Unknown GUIDs, and GUIDs whose state was never set, report false.
        return Boolean.TRUE.equals(feedbackOccupied.get(feedbackGuid));
    }

    /**
     * Returns a new set in the map's insertion order, which is the definition order from the last
     * rebuild.
     */
    public Set<String> occupiedFeedbackGuids() {
        var result = new LinkedHashSet<String>();
        for (var e : feedbackOccupied.entrySet()) {
            if (Boolean.TRUE.equals(e.getValue())) result.add(e.getKey());
        }
        return result;
    }

    @Override
    public void onFeedbackStateChange(CommandStationFeedbackEvent event) {

        // The counter advances before the null check, so a null event still uses up a sequence
        // number.
        long seq = feedbackSeq.incrementAndGet();
        long nowNanos = System.nanoTime();
        // Nanoseconds are converted to whole milliseconds. For example, 250_000_000 ns since the
        // previous event gives 250.
        long deltaMsSincePrevious =
                (lastEventNanos == 0L) ? -1L : ((nowNanos - lastEventNanos) / 1_000_000L);
        lastEventNanos = nowNanos;
        latestFeedbackSeq = seq;

        if (event == null) {
            log.info("[RK-FEEDBACK-IN] seq={} ignored=true reason=null-event", seq);
            return;
        }

        // Buffered events do not touch addressOccupied until they are replayed.
        if (!isReady()) {
            bufferedEvents.add(event);

            log.info("[RK-FEEDBACK-IN] seq={} ignored=true reason=runtime-not-ready buffered=true bufferedCount={} sincePrevMs={} s88={} bus={} module={} contact={} occupied={}",
                    seq,
                    bufferedEvents.size(),
                    deltaMsSincePrevious,
                    event.isS88(),
                    event.getBus(),
                    event.getModule(),
                    event.getContact(),
                    event.isOccupied());
            return;
        }

        log.info("[RK-FEEDBACK-IN] seq={} thread={} sincePrevMs={} s88={} bus={} module={} contact={} currentOccupied={}",
                seq,
                Thread.currentThread().getName(),
                deltaMsSincePrevious,
                event.isS88(),
                event.getBus(),
                event.getModule(),
                event.getContact(),
                event.isOccupied());

        var key = new AddressKey(
                event.isS88(),
                event.getBus(),
                event.getModule(),
                event.getContact()
        );

        // Stored before the lookup, so an address with no definition is still remembered and
        // applied if a later project's index maps it.
        addressOccupied.put(key, event.isOccupied());

        FeedbackDefinition fb = feedbackIndex.get(key);

        // An unresolved address changes no feedback or block state and triggers no dispatch.
        if (fb == null) {
            log.debug("[RK-FEEDBACK-RESOLVE] seq={} resolved=false addressKey={} indexedFeedbackCount={}",
                    seq,
                    key,
                    feedbackIndex.size());
            return;
        }

        String feedbackGuid = fb.getGuid();
        boolean occupied = event.isOccupied();

        log.info("[RK-FEEDBACK-RESOLVE] seq={} resolved=true addressKey={} feedbackName={} feedbackGuid={} occupied={}",
                seq,
                key,
                fb.getName(),
                feedbackGuid,
                occupied);

        // Driving-Log
        String src   = event.isS88() ? "S88" : "CS3";
        String state = occupied ? "OCCUPIED" : "FREE";
        String block = blockNameFor(feedbackGuid);

        // For an unreliable feedback the event is written to the driving log only. Feedback and
        // block state stay as they were, and listeners are not notified.
        if (fb.isUnreliable()) {
            DrivingLog.getInstance().log("FEEDBACK", "FEEDBACK",
                    "IGNORED UNRELIABLE  name=" + displayName(fb.getName()) +
                            "  source=" + src +
                            "  addr="   + event.getBus() + "," + event.getModule() + "," + event.getContact() +
                            "  state="  + state + "  block=" + block + "  guid=" + feedbackGuid);
            log.info("[RK-FEEDBACK-IGNORED-UNRELIABLE] seq={} feedbackName={} feedbackGuid={} occupied={}",
                    seq,
                    fb.getName(),
                    feedbackGuid,
                    occupied);
            return;
        }
        // Must run before feedbackOccupied is updated, because it compares the event with the
        // previously stored state of this GUID.
        trackPendingRelease(feedbackGuid, occupied,
                "name=" + displayName(fb.getName()) +
                        "  source=" + src +
                        "  addr=" + event.getBus() + "," + event.getModule() + "," + event.getContact() +
                        "  state=" + state + "  block=" + block + "  guid=" + feedbackGuid);

        feedbackOccupied.put(feedbackGuid, occupied);

        // Runs after the put, so isBlockOccupied sees the new value of this feedback.
        refreshBlocks(feedbackGuid);

        var occupiedFbs = occupiedFeedbackGuids();
        var occupiedBlocks = occupiedBlockNames();

        log.info("[RK-STATE-SNAPSHOT] seq={} occupiedFeedbackCount={} occupiedBlockCount={} occupiedFeedbacks={} occupiedBlocks={}",
                seq,
                occupiedFbs.size(),
                occupiedBlocks.size(),
                occupiedFbs,
                occupiedBlocks);

        // The snapshots taken inside already include this event.
        dispatchListeners(seq, nowNanos);
    }

    /**
     * Time of a release and the log text describing it, keyed by feedback GUID in
     * pendingTimestamps.
     */
    private static class TimedEntry {
        final long timestampMillis;
        final String state;
        TimedEntry(long timestampMillis, String state) {
            this.timestampMillis = timestampMillis;
            this.state = state;
        }
    }

    /**
     * Window in milliseconds used to pair a release with a later re-occupation of the same
     * feedback.
     */
    private static final long RELEASE_WINDOW_MS = 200L;

    /**
     * Holds the latest release per feedback GUID that has not yet been followed by an occupation.
     */
    private final Map<String, TimedEntry> pendingTimestamps = new HashMap<>();

    /**
     * An occupied event on a feedback already stored as occupied leaves the map untouched. A
     * release stores the current time, replacing any earlier entry. An occupation after a release
     * removes that GUID's entry. For example, a release at t=1000 ms and an occupation at t=1150
     * ms are 150 ms apart, inside the 200 ms window.
     */
    private void trackPendingRelease(String feedbackGuid, boolean occupied, String state) {
        if (feedbackGuid == null || feedbackGuid.isBlank()) return;

        Boolean previous = feedbackOccupied.get(feedbackGuid);

        if (occupied && Boolean.TRUE.equals(previous)) {
            return;
        }

        long now = System.currentTimeMillis();

        if (!occupied) {
            pendingTimestamps.put(feedbackGuid, new TimedEntry(now, state));
            return;
        }

        TimedEntry entry = pendingTimestamps.remove(feedbackGuid);

        if (entry != null && (now - entry.timestampMillis) <= RELEASE_WINDOW_MS) {
            return;
        }
    }

    /**
     * Appends only to a non-empty list, and only a non-blank value that differs from the current
     * last element. For example, ["A"] plus "A" returns false, while ["A"] plus "B" gives
     * ["A","B"] and returns true.
     */
    private boolean appendUnique(List<String> states, String state) {
        if (states == null || states.isEmpty()) return false;
        if (state == null || state.isBlank()) return false;

        String last = states.get(states.size() - 1);
        if (state.equals(last)) return false;

        states.add(state);
        return true;
    }

    /**
     * Iterates over a copy of the keys so entries can be removed during the loop. An entry stored
     * at 1000 ms is dropped at now=1250 ms, since 250 > 200.
     */
    private void expirePending(long now) {
        for (String guid : new ArrayList<>(pendingTimestamps.keySet())) {
            TimedEntry entry = pendingTimestamps.get(guid);
            if (entry == null) continue;
            if ((now - entry.timestampMillis) > RELEASE_WINDOW_MS) {
                pendingTimestamps.remove(guid);
            }
        }
    }

    /**
     * The first block in definition order that lists the GUID wins. A GUID with no block, or a
     * missing project, gives "(none)".
     */
    private String blockNameFor(String feedbackGuid) {
        if (feedbackGuid == null || feedbackGuid.isBlank() || project == null) return "(none)";
        var blocks = project.getBlockDefinitions();
        if (blocks == null || blocks.isEmpty()) return "(none)";

        for (BlockDefinition block : blocks) {
            if (block == null) continue;
            List<String> guids = block.getFeedbackGuids();
            if (guids == null || guids.isEmpty()) continue;
            if (guids.contains(feedbackGuid)) {
                String name = block.getName();
                return (name == null || name.isBlank()) ? "(unnamed block)" : name.trim();
            }
        }
        return "(none)";
    }

    /**
     * Null or blank names become "(unnamed)"; other names are trimmed.
     */
    private String displayName(String name) {
        return (name == null || name.isBlank()) ? "(unnamed)" : name.trim();
    }

    /**
     * Blockstatus aller Blöcke aktualisieren, die dieses Feedback enthalten.
     */
    private void refreshBlocks(String feedbackGuid) {
        // Only blocks that list this GUID are recalculated. Every other block keeps its stored
        // value.
        if (project == null || feedbackGuid == null) {
            log.info("[RK-BLOCK-CHECK] skipped=true reason=null-project-or-feedbackGuid feedbackGuid={}", feedbackGuid);
            return;
        }

        for (var block : project.getBlockDefinitions()) {
            if (block.getFeedbackGuids().contains(feedbackGuid)) {
                boolean occupied = isBlockOccupied(block);
                blockOccupied.put(block.getGuid(), occupied);

                log.info("[RK-BLOCK-CHECK] feedbackGuid={} blockGuid={} blockName={} blockOccupied={} blockFeedbackGuids={}",
                        feedbackGuid,
                        block.getGuid(),
                        block.getName(),
                        occupied,
                        block.getFeedbackGuids());
            }
        }
    }

    /**
     * Logical OR over the block's feedbacks. With feedbacks A (occupied) and B (free) the block is
     * occupied. Once A is freed too, it becomes free.
     */
    private boolean isBlockOccupied(BlockDefinition block) {
        if (block == null) return false;
        for (var fbGuid : block.getFeedbackGuids()) {
            if (Boolean.TRUE.equals(feedbackOccupied.get(fbGuid))) return true;
        }
        return false;
    }

    /**
     * The keys of blockOccupied are block GUIDs, so the returned set holds GUIDs, in definition
     * order.
     */
    public Set<String> occupiedBlockNames() {
        var result = new LinkedHashSet<String>();
        for (var e : blockOccupied.entrySet()) {
            if (Boolean.TRUE.equals(e.getValue())) result.add(e.getKey());
        }
        return result;
    }

    // ---------- Index ----------

    private void rebuildIndex() {
        // Clears all derived state but leaves addressOccupied alone, so the last hardware state
        // can be reapplied below.
        feedbackIndex.clear();
        feedbackOccupied.clear();
        blockOccupied.clear();
        seenGuids.clear();

        if (project == null) {
            log.info("[RK-INDEX-REBUILD] skipped=true reason=null-project");
            return;
        }

        int feedbackCount = 0;
        int blockCount = 0;
        int duplicateAddressCount = 0;

        for (var fb : project.getFeedbackDefinitions()) {
            var key = new AddressKey(
                    fb.isS88(),
                    fb.getBusNumber(),
                    fb.getModuleNumber(),
                    fb.getContactNumber()
            );

            // When two definitions share an address, the later one replaces the earlier one in the
            // index. Both GUIDs are still seeded false, but only the later one can be resolved
            // from events afterwards.
            FeedbackDefinition previous = feedbackIndex.put(key, fb);
            feedbackOccupied.put(fb.getGuid(), false);

            feedbackCount++;

            if (previous != null) {
                duplicateAddressCount++;
                log.warn("[RK-INDEX-FEEDBACK-DUPLICATE] addressKey={} oldFeedbackName={} oldFeedbackGuid={} newFeedbackName={} newFeedbackGuid={}",
                        key,
                        previous.getName(),
                        previous.getGuid(),
                        fb.getName(),
                        fb.getGuid());
            }

            log.info("[RK-INDEX-FEEDBACK] addressKey={} feedbackName={} feedbackGuid={}",
                    key,
                    fb.getName(),
                    fb.getGuid());
        }

        for (var block : project.getBlockDefinitions()) {
            blockOccupied.put(block.getGuid(), false);

            blockCount++;

            log.info("[RK-INDEX-BLOCK] blockGuid={} blockName={} feedbackGuids={}",
                    block.getGuid(),
                    block.getName(),
                    block.getFeedbackGuids());
        }

        log.info("[RK-INDEX-REBUILD] done feedbacks={} blocks={} duplicateAddresses={}",
                feedbackCount,
                blockCount,
                duplicateAddressCount);

        // Zuletzt bekannte Adresszustände auf den neuen Index übertragen
        for (var entry : addressOccupied.entrySet()) {
            // Addresses the new project does not map are skipped. Mapped ones overwrite the false
            // seed with the last reported state.
            FeedbackDefinition fb = feedbackIndex.get(entry.getKey());
            if (fb == null) {
                continue;
            }
            feedbackOccupied.put(
                    fb.getGuid(),
                    Boolean.TRUE.equals(entry.getValue())
            );
        }

        // Blocks are recomputed only after the carried-over feedback states are in place, so they
        // reflect those states rather than the all-free seed.
        for (var block : project.getBlockDefinitions()) {
            boolean occupied = isBlockOccupied(block);
            blockOccupied.put(block.getGuid(), occupied);
        }
    }

    /**
     * Called only from applyProject, after the index has been rebuilt.
     */
    private void replayBuffered() {
        if (!isReady()) {
            log.info("[RK-FEEDBACK-REPLAY] skipped=true reason=not-ready bufferedCount={}",
                    bufferedEvents.size());
            return;
        }

        if (bufferedEvents.isEmpty()) {
            log.info("[RK-FEEDBACK-REPLAY] skipped=true reason=no-buffered-events");
            return;
        }

        // The list is copied and cleared before replaying, so each buffered event is processed
        // once. The loop also does not depend on the list it came from.
        var copy = new ArrayList<>(bufferedEvents);
        bufferedEvents.clear();

        log.info("[RK-FEEDBACK-REPLAY] start replayCount={}", copy.size());

        for (var event : copy) {
            onFeedbackStateChange(event);
        }

        log.info("[RK-FEEDBACK-REPLAY] done replayCount={}", copy.size());
    }

    private void dispatchListeners(long feedbackSeqForCall, long createdNanos) {

        // The snapshots are taken on the calling thread before scheduling. A queued task therefore
        // delivers the state as of this call, even if later events change the maps first.
        Set<String> occupiedFbSnapshot =
                Collections.unmodifiableSet(occupiedFeedbackGuids());

        Set<String> occupiedBlocksSnapshot =
                Collections.unmodifiableSet(occupiedBlockNames());

        long dispatchNo = dispatchSeq.incrementAndGet();
        // This count includes the current dispatch. For example, with 5 dispatches scheduled and 3
        // executed, it reports 2.
        long backlogBeforeQueue = dispatchNo - executedCount.get();

        log.info("[RK-LISTENER-DISPATCH] seq={} listeners={} feedbackCount={} blockCount={} onEdtNow={} scheduled={} executed={} backlogBeforeQueue={}",
                feedbackSeqForCall,
                listeners.size(),
                occupiedFbSnapshot.size(),
                occupiedBlocksSnapshot.size(),
                SwingUtilities.isEventDispatchThread(),
                dispatchNo,
                executedCount.get(),
                backlogBeforeQueue);

        Runnable task = () -> {

            long nowNanos = System.nanoTime();

            // A non-positive creation time is reported as -1 instead of a computed delay.
            long queueDelayMs =
                    (createdNanos <= 0L)
                            ? -1L
                            : ((nowNanos - createdNanos) / 1_000_000L);

            long executed = executedCount.incrementAndGet();
            long backlogOnRun = dispatchSeq.get() - executed;

            log.info("[RK-LISTENER-DISPATCH-RUN] seq={} lagMs={} scheduled={} executed={} backlogAtRun={} listeners={} feedbacks={} blocks={}",
                    feedbackSeqForCall,
                    queueDelayMs,
                    dispatchSeq.get(),
                    executed,
                    backlogOnRun,
                    listeners.size(),
                    occupiedFbSnapshot,
                    occupiedBlocksSnapshot);

            long listenerStart = System.nanoTime();

            // Iterates over a copy, so a listener that adds or removes listeners during its
            // callback does not disturb the loop.
            for (var listener : new ArrayList<>(listeners)) {
                try {
                    listener.onFeedbackChange(
                            occupiedFbSnapshot,
                            occupiedBlocksSnapshot
                    );
                } catch (Exception e) {
                    log.error("[RK-LISTENER-DISPATCH-ERROR] seq={} listenerClass={}",
                            feedbackSeqForCall,
                            listener.getClass().getName(),
                            e);
                }
            }

            long listenerLagMs =
                    (System.nanoTime() - listenerStart) / 1_000_000L;

            log.info("[RK-LISTENER-DISPATCH-DONE] seq={} listenerDurationMs={} latestFeedbackSeqSeen={}",
                    feedbackSeqForCall,
                    listenerLagMs,
                    latestFeedbackSeq);
        };

        // On the event thread the task runs inline and finishes before this method returns. From
        // any other thread it is queued. Either way, listeners are called on the event thread.
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }

    /**
     * Groups indexed addresses by partial match with an unresolved key: same kind, bus and module;
     * same kind, module and contact; and same contact alone.
     */
    private void logCandidates(AddressKey unresolved) {
        List<String> sameBusModule = new ArrayList<>();
        List<String> sameModuleContact = new ArrayList<>();
        List<String> sameContact = new ArrayList<>();

        for (var entry : feedbackIndex.entrySet()) {
            AddressKey key = entry.getKey();
            FeedbackDefinition fb = entry.getValue();

            String line = key + " -> " + fb.getName() + " [" + fb.getGuid() + "]";

            if (key.isS88() == unresolved.isS88()
                    && key.bus == unresolved.bus
                    && key.module == unresolved.module) {
                sameBusModule.add(line);
            }

            if (key.isS88() == unresolved.isS88()
                    && key.module == unresolved.module
                    && key.contact == unresolved.contact) {
                sameModuleContact.add(line);
            }

            // Matches on contact only, across S88 and CS3 entries and any bus or module.
            if (key.contact == unresolved.contact) {
                sameContact.add(line);
            }
        }

        log.info("[RK-FEEDBACK-RESOLVE-CANDIDATES] unresolvedKey={} sameBusModuleCount={} sameBusModule={}",
                unresolved,
                sameBusModule.size(),
                sameBusModule);

        log.info("[RK-FEEDBACK-RESOLVE-CANDIDATES] unresolvedKey={} sameModuleContactCount={} sameModuleContact={}",
                unresolved,
                sameModuleContact.size(),
                sameModuleContact);

        log.info("[RK-FEEDBACK-RESOLVE-CANDIDATES] unresolvedKey={} sameContactCount={} sameContact={}",
                unresolved,
                sameContact.size(),
                sameContact);
    }

    /**
     * Immutable address with value equality over all four fields, so it works as a map key. The
     * s88 flag keeps S88 and CS3 addresses with identical numbers apart.
     */
    private static final class AddressKey {

        private final boolean s88;
        private final int bus;
        private final int module;
        private final int contact;

        public boolean isS88() {
            return s88;
        }

        private AddressKey(boolean s88, int bus, int module, int contact) {
            this.s88 = s88;
            this.bus = bus;
            this.module = module;
            this.contact = contact;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof AddressKey)) return false;

            AddressKey that = (AddressKey) o;

            return s88 == that.s88
                    && bus == that.bus
                    && module == that.module
                    && contact == that.contact;
        }

        @Override
        public int hashCode() {
            // Hashes the same four fields that equals compares, keeping hashing consistent with
            // equality.
            return Objects.hash(s88, bus, module, contact);
        }

        @Override
        public String toString() {
            return "AddressKey{" +
                    "s88=" + s88 +
                    ", bus=" + bus +
                    ", module=" + module +
                    ", contact=" + contact +
                    '}';
        }
    }
}
