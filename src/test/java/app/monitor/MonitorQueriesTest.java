/*
 * Exercises the monitor helpers on hand-built projects. OccupancyTracker diffs successive occupied
 * sets and maps marked feedbacks to block guids. FeedbackGroupBuilder groups the feedback
 * definitions, and BlockQueries resolves and filters blocks. FeedbackMonitor and MeasurementStore
 * are also run while SpeedSample's static cache holds a one-slot array.
 */
package app.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import a.a.d.CommandStationFeedbackEvent;
import a.a.l.BlockDefinition;
import a.a.l.ElriVoProject;
import a.a.l.FeedbackDefinition;
import app.rail.blocks.BlockType;

import java.time.Instant;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class MonitorQueriesTest {

    @Test
    void occupancyGroupsAndBlockQueriesWorkOnAProject() {
        ElriVoProject project = new ElriVoProject();
        project.getFeedbackDefinitions().add(new FeedbackDefinition("f3", "C", true, 1, 1, 3));
        project.getFeedbackDefinitions().add(new FeedbackDefinition("f1", "A", true, 1, 1, 1));
        project.getFeedbackDefinitions().add(new FeedbackDefinition("f9", "Z", false, 0, 1, 9));
        BlockDefinition north = new BlockDefinition("b1", "North", BlockType.STATION, null, null, List.of("f1", "f3"));
        BlockDefinition south = new BlockDefinition("b2", "South", BlockType.NORMAL, null, null, List.of("f9"));
        project.getBlockDefinitions().addAll(List.of(north, south));

        OccupancyTracker tracker = new OccupancyTracker();
        // updateOccupancy reports changes against the previous set: going from {f1, f3} to {f3,
        // f9} gives entered {f9} and left {f1}.
        OccupancyTracker.OccupancyChange change = tracker.updateOccupancy(Set.of("f1", "f3"));
        assertEquals(Set.of("f1", "f3"), change.getEntered());
        change = tracker.updateOccupancy(Set.of("f3", "f9"));
        assertEquals(Set.of("f9"), change.getEntered());
        assertEquals(Set.of("f1"), change.getLeft());

        tracker.markOccupied("f3");
        tracker.updateAffectedBlocks(project.getBlockDefinitions());
        // Only b1 counts as affected, although f9 was in the last updateOccupancy set, so affected
        // blocks follow markOccupied rather than the diffed set.
        assertEquals(Set.of("b1"), tracker.getAffectedBlockGuids());
        assertTrue(tracker.hasOccupiedFeedback(north));
        // f3 is excluded and f1 is not marked here, so North has no other occupied feedback.
        assertFalse(tracker.hasOtherOccupiedFeedback(north, "f3"));
        // markFree is true only when it actually frees: the second call gives false. Right after
        // freeing, f3 still counts as occupied within the last 5000 ms.
        assertTrue(tracker.markFree("f3"));
        assertTrue(tracker.wasOccupiedWithin("f3", 5000));
        assertFalse(tracker.markFree("f3"));

        tracker.markOccupied("f1");
        project.getFeedbackDefinitions().add(null);
        // The null definition added above is passed over without failure. f9, the only definition
        // with false as third argument, forms the first, non-S88 group. f1 and f3 follow in the
        // S88 group ordered by their last number, 1 then 3, with f1 occupied and f3 freed.
        List<FeedbackGroup> groups = new FeedbackGroupBuilder(tracker).buildFeedbackGroups(project);
        assertEquals(2, groups.size());
        assertFalse(groups.get(0).isS88());
        FeedbackGroup s88 = groups.get(1);
        assertEquals(List.of(new FeedbackGroup.Entry(1, "A", "f1", true), new FeedbackGroup.Entry(3, "C", "f3", false)),
                s88.getFeedbacks());

        assertTrue(BlockQueries.isStationBlock(north));
        // A NORMAL block is not matched as the same station block, even with itself.
        assertFalse(BlockQueries.isSameStationBlock(south, south));
        // Resolution keeps the order of the given guids and drops the empty and the unknown guid.
        assertEquals(List.of(south, north),
                BlockQueries.resolveBlocks(List.of("b2", "", "nope", "b1"), project.getBlockDefinitions()));
        assertEquals(List.of("b1", "b2"), BlockQueries.guidsOf(project.getBlockDefinitions()));
    }

    @Test
    void aSetSampleCacheCutsNoIndexAndNoSnapshot() {
        ElriVoProject project = new ElriVoProject();
        project.getFeedbackDefinitions().add(new FeedbackDefinition("f1", "A", true, 1, 1, 1));
        project.getFeedbackDefinitions().add(new FeedbackDefinition("f2", "B", true, 1, 1, 2));
        project.getBlockDefinitions().add(new BlockDefinition("b1", "North", BlockType.STATION, null, null, List.of("f1")));
        project.getBlockDefinitions().add(new BlockDefinition("b2", "South", BlockType.STATION, null, null, List.of("f2")));
        FeedbackMonitor monitor = new FeedbackMonitor();
        monitor.applyProject(project);
        // An event for feedback x, which the project does not define, arrives before the cache is
        // set.
        monitor.onFeedbackStateChange(new CommandStationFeedbackEvent("x", "X", true, 1, 1, 9, true));
        MeasurementStore store = new MeasurementStore();
        for (String train : List.of("tr1", "tr2")) {
            store.add(new SpeedSample(null, train, train, "f1", "speed=50", "FORWARD", "speed=50", "FORWARD", 1000,
                    2000, 50, null, true, null, Instant.now(), null));
        }
        SpeedSample.setCache(new String[1]);
        try {
            monitor.applyProject(project);
            monitor.onFeedbackStateChange(new CommandStationFeedbackEvent("f2", "B", true, 1, 1, 2, true));
            assertTrue(monitor.isOccupied("f2"));
            // occupiedBlockNames yields the guid b2, not the block name South.
            assertEquals(Set.of("b2"), monitor.occupiedBlockNames());
            assertEquals(Set.of("tr1", "tr2"), store.snapshot().keySet());
        } finally {
            // The cache is static, so it is reset to null to keep the one-slot array out of every
            // later test.
            SpeedSample.setCache(null);
        }
    }
}
