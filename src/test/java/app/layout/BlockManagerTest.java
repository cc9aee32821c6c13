/*
 * Tests how BlockManager and LayoutRuntime derive block occupancy from feedback keys. A block
 * counts as occupied while any of its keys is active. Blocks without keys and null definitions are
 * left out of the runtime. Occupancy can be seeded from a predicate over the current feedback
 * state, and the last test checks that printing a state or setting BlockState's lookup drops no
 * block and no activation.
 */
package app.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.feedback.FeedbackKey;
import app.layout2.BlockState;
import app.layout2.LayoutRuntime;
import app.locomotive.Block;

import b.a.a.a.g.Strings;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class BlockManagerTest {

    private static final FeedbackKey K1 = new FeedbackKey(true, 1, 1, 1);
    private static final FeedbackKey K2 = new FeedbackKey(true, 1, 1, 2);
    private static final FeedbackKey K3 = new FeedbackKey(false, 0, 1, 3);

    /**
     * Builds a block whose id and name are both the given string; across the tests only the name
     * and the feedback set vary.
     */
    private static Block block(String name, Set<FeedbackKey> feedbacks) {
        return new Block(name, name, "FORWARD", 1200, 0, 0, 0, 0, 0, 0, feedbacks);
    }

    @Test
    void blocksBecomeOccupiedFromTheirFeedbackKeys() {
        BlockManager manager = new BlockManager();
        // The block named " North " is later found as North, so names are trimmed. Empty has no
        // feedback keys and is not counted, which leaves 2 blocks.
        manager.setBlocks(List.of(block(" North ", Set.of(K1, K2)), block("South", Set.of(K3)),
                block("Empty", Set.of())));
        manager.initialize();
        LayoutRuntime runtime = manager.getRuntime();
        assertEquals(2, runtime.size());

        manager.updateFeedback(K1, true);
        manager.updateFeedback(K2, true);
        // Clearing K1 while K2 is still active keeps North occupied, with only K2 left in its
        // active set.
        manager.updateFeedback(K1, false);
        BlockState north = runtime.getBlock("North");
        assertTrue(north.isOccupied());
        assertEquals(Set.of(K2), north.getActiveFeedbacks());
        assertEquals(List.of(north), runtime.getOccupiedBlocks());

        manager.updateFeedback(K2, false);
        assertFalse(north.isOccupied());
        // A key that belongs to no block changes nothing: setFeedbackActive returns false and the
        // lookup returns null.
        assertFalse(runtime.setFeedbackActive(new FeedbackKey(true, 9, 9, 9), true));
        assertNull(runtime.getBlockByFeedback(new FeedbackKey(true, 9, 9, 9)));
    }

    @Test
    void runtimeSeedsOccupancyFromTheCurrentFeedbackState() {
        LayoutRuntime runtime = new LayoutRuntime();
        // The predicate reports only K3 as active, so South starts occupied and North starts free.
        runtime.addDefinitionsWithFeedbacks(List.of(block("North", Set.of(K1)), block("South", Set.of(K3))),
                K3::equals);

        assertFalse(runtime.getBlock("North").isOccupied());
        assertTrue(runtime.getBlock("South").isOccupied());
        assertEquals(1, runtime.countOccupied());
        // clearAll frees every block, so both count as free afterwards.
        runtime.clearAll();
        assertEquals(2, runtime.countFree());
    }

    @Test
    void aPrintedStateOrASetLookupLosesNoBlockAndNoActivation() {
        // The null entry and the block without feedback keys are both skipped, which is why the
        // seeded runtime below holds 2 blocks.
        List<Block> definitions = Arrays.asList(null, block("North", Set.of(K1)), block("Empty", Set.of()),
                block("South", Set.of(K3)));
        LayoutRuntime runtime = new LayoutRuntime();
        runtime.addDefinitions(definitions);
        Strings.b("set");
        try {
            String printed = runtime.getBlock("North").toString();
            // The printed state serves as the failure message. It is produced before the
            // activation and must not affect it.
            assertTrue(runtime.setFeedbackActive(K1, true), printed);

            BlockState.setLookup(new String[1]);
            LayoutRuntime seeded = new LayoutRuntime();
            seeded.addDefinitionsWithFeedbacks(definitions, K3::equals);
            assertEquals(2, seeded.size());
            assertTrue(seeded.getBlock("South").isOccupied());
        } finally {
            // Both static settings are reset so that later tests run without them.
            BlockState.setLookup(null);
            Strings.b(null);
        }
    }
}
