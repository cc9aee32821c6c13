package app.layout2;

import app.feedback.FeedbackKey;
import app.locomotive.Block;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Runtime manager for all layout blocks.
 *
 * <p>This class keeps the runtime feedback states of the logical blocks. It
 * provides fast lookups by block name and by feedback.</p>
 */
public class LayoutRuntime {

    /**
     * Fast lookup by block name.
     */
    private final Map<String, BlockState> blocksById = new LinkedHashMap<>();

    /**
     * Fast lookup by feedback key.
     */
    private final Map<FeedbackKey, BlockState> blocksByFeedback = new LinkedHashMap<>();

    /**
     * Adds or replaces one block definition.
     *
     * <p>A known block gets a fresh runtime state, and its feedbacks are
     * mapped to that new state.</p>
     *
     * @param definition static block definition
     */
    public void addDefinition(Block definition) {
        Objects.requireNonNull(definition, "definition must not be null");

        // The trimmed name is the key, and getBlock and hasBlock trim too, so " B1 " finds "B1".
        // Null or blank names are skipped without error.
        String id = normalizeId(definition.getName());
        if (id == null) {
            return;
        }

        // Re-adding a name replaces its state with a fresh, free one, so feedbacks that were
        // active before are dropped.
        BlockState runtime = new BlockState(definition);

        BlockState previous = blocksById.put(id, runtime);
        // The replaced state's feedbacks are unmapped first, so one the new definition no longer
        // lists belongs to no block. A feedback another block has taken over stays with it.
        if (previous != null) {
            previous.getFeedbacks().forEach(feedback -> blocksByFeedback.remove(feedback, previous));
        }

        // A feedback listed by two blocks belongs to the block added last. The state's own set
        // is used, which is empty when the definition has none.
        for (FeedbackKey feedback : runtime.getFeedbacks()) {
            blocksByFeedback.put(feedback, runtime);
        }
    }

    /**
     * Adds or updates many block definitions.
     *
     * @param definitions block definitions
     */
    public void addDefinitions(Collection<Block> definitions) {
        if (definitions == null) {
            return;
        }

        // Null definitions and those without feedbacks are skipped, so only blocks that can become
        // occupied are registered.
        for (Block definition : definitions) {
            if (definition == null) {
                continue;
            }
            if (definition.getFeedbacks() == null) {
                continue;
            }
            if (definition.getFeedbacks().isEmpty()) {
                continue;
            }
            addDefinition(definition);
        }
    }

    /**
     * Adds or updates all blocks that have at least one feedback key and
     * activates the feedbacks that the lookup reports as occupied.
     *
     * @param definitions all loaded block definitions
     * @param isOccupiedLookup lookup for current feedback occupancy state
     */
    public void addDefinitionsWithFeedbacks(Collection<Block> definitions, Predicate<FeedbackKey> isOccupiedLookup) {
        if (definitions == null) {
            return;
        }

        for (Block definition : definitions) {
            if (definition == null) {
                continue;
            }
            if (definition.getFeedbacks() == null) {
                continue;
            }
            if (definition.getFeedbacks().isEmpty()) {
                continue;
            }

            addDefinition(definition);
            // Looks the block up by name again. This gives null when the name was blank and
            // addDefinition skipped it.
            BlockState runtime = getBlock(definition.getName());
            // Seeds occupancy from the current feedback state, so a block already occupied at load
            // time is marked at once.
            activateFeedbacks(runtime, isOccupiedLookup);
        }
    }

    private void activateFeedbacks(BlockState block, Predicate<FeedbackKey> isOccupiedLookup) {
        // Without a block or a lookup, all feedbacks stay inactive.
        if (block == null || isOccupiedLookup == null) {
            return;
        }

        for (FeedbackKey feedback : block.getFeedbacks()) {
            if (isOccupiedLookup.test(feedback)) {
                block.setFeedbackActive(feedback, true);
            }
        }
    }

    /**
     * @param blockId block name
     * @return runtime block state or null
     */
    public BlockState getBlock(String blockId) {
        if (blockId == null) {
            return null;
        }
        return blocksById.get(blockId.trim());
    }

    /**
     * @param feedback feedback key
     * @return block runtime that owns this feedback or null
     */
    public BlockState getBlockByFeedback(FeedbackKey feedback) {
        return blocksByFeedback.get(feedback);
    }

    /**
     * @param blockId block name
     * @return true if block is known
     */
    public boolean hasBlock(String blockId) {
        if (blockId == null) {
            return false;
        }
        return blocksById.containsKey(blockId.trim());
    }

    /**
     * @param feedback feedback key
     * @return true if feedback is known
     */
    public boolean hasFeedback(FeedbackKey feedback) {
        return blocksByFeedback.containsKey(feedback);
    }

    /**
     * @return unmodifiable view of all runtime blocks
     */
    public Collection<BlockState> getBlocks() {
        // Read-only but live view, in the order blocks were added.
        return Collections.unmodifiableCollection(blocksById.values());
    }

    /**
     * @return unmodifiable set of all known feedbacks
     */
    public Set<FeedbackKey> getFeedbacks() {
        // Copied, so the returned set does not change when definitions are added later.
        return Collections.unmodifiableSet(new LinkedHashSet<>(blocksByFeedback.keySet()));
    }

    /**
     * Updates one feedback state.
     *
     * @param feedback feedback key
     * @param occupied occupancy state
     * @return true if the owning block changed occupancy state
     */
    public boolean setFeedbackActive(FeedbackKey feedback, boolean occupied) {
        BlockState runtime = blocksByFeedback.get(feedback);
        // Feedbacks owned by no block report no change.
        if (runtime == null) {
            return false;
        }
        return runtime.setFeedbackActive(feedback, occupied);
    }

    /**
     * @return all blocks currently occupied by at least one feedback
     */
    public List<BlockState> getOccupiedBlocks() {
        // A new list is built on each call, in block insertion order.
        List<BlockState> result = new ArrayList<>();

        for (BlockState block : blocksById.values()) {
            if (block.isOccupied()) {
                result.add(block);
            }
        }

        return result;
    }

    /**
     * @return all blocks currently free
     */
    public List<BlockState> getFreeBlocks() {
        List<BlockState> result = new ArrayList<>();

        for (BlockState block : blocksById.values()) {
            if (!block.isOccupied()) {
                result.add(block);
            }
        }

        return result;
    }

    /**
     * @return number of occupied blocks
     */
    public int countOccupied() {
        int count = 0;
        for (BlockState block : blocksById.values()) {
            if (block.isOccupied()) {
                count++;
            }
        }
        return count;
    }

    /**
     * @return number of free blocks
     */
    public int countFree() {
        int count = 0;
        for (BlockState block : blocksById.values()) {
            if (!block.isOccupied()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Clears runtime occupancy for all blocks.
     */
    public void clearAll() {
        for (BlockState block : blocksById.values()) {
            block.clearFeedbacks();
        }
    }

    /**
     * @return number of known block definitions
     */
    public int size() {
        return blocksById.size();
    }

    private String normalizeId(String id) {
        if (id == null) {
            return null;
        }

        String normalized = id.trim();
        if (normalized.isEmpty()) {
            return null;
        }

        return normalized;
    }

    @Override
    public String toString() {
        return "LayoutRuntime{"
                + "blocks=" + blocksById.size()
                + ", feedbackMappings=" + blocksByFeedback.size()
                + '}';
    }
}
