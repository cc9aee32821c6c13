/*
 * Holds the block definitions, builds a LayoutRuntime from them, forwards feedback changes to that
 * runtime and logs summaries. setBlocks must come before initialize, because the runtime is built
 * only in initialize. A later setBlocks changes the definition list and what the log methods
 * report, but not the runtime. Until initialize runs, updateFeedback does nothing and logStatus
 * reports the runtime as not initialized.
 */
package app.layout;

import app.locomotive.Block;
import app.feedback.FeedbackKey;
import app.layout2.BlockState;
import app.layout2.LayoutRuntime;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import b.a.a.a.a.d.AbstractFilterable;
import b.a.a.a.g.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * BlockManager - Main manager for block system
 * 
 * Responsibilities:
 * - Maintains mapping: FeedbackKey -> BlockState (via LayoutRuntime)
 * - Initialized after loading blocks
 * - Processes feedback updates and updates affected blocks
 */
public class BlockManager {

    private static final Logger log = LogManager.getLogger(BlockManager.class);

    private List<Block> blocks = new ArrayList<>();
    private LayoutRuntime runtime;

    /**
     * Set the block definitions
     */
    public void setBlocks(List<Block> blocks) {
        // A null list becomes empty; any other list is stored as given, not copied.
        this.blocks = blocks != null ? blocks : new ArrayList<>();
    }

    /**
     * Initialize runtime
     * Call after blocks are loaded
     */
    public void initialize() {
        int[] marker = AbstractFilterable.a();
        // Each call creates a new runtime, so any feedback state in the previous one is dropped.
        runtime = new LayoutRuntime();

        if (blocks != null && !blocks.isEmpty()) {
            runtime.addDefinitions(blocks);
            // The two counts can differ, since the runtime reports its own size after adding the
            // definitions.
            log.info("Initialized LayoutRuntime with {} runtime blocks from {} total blocks",
                    runtime.size(), blocks.size());
            if (marker != null) {
                Strings.b("");
            }
        } else {
            log.info("Initialized LayoutRuntime with 0 blocks");
        }
    }

    /**
     * Get runtime
     */
    public LayoutRuntime getRuntime() {
        return runtime;
    }

    /**
     * Process feedback state update
     * 
     * Updates runtime feedback state and notifies affected blocks.
     * 
     * @param key    Feedback key (bus + module + contact)
     * @param active Feedback active (true = occupied, false = free)
     */
    public void updateFeedback(FeedbackKey key, boolean active) {
        if (runtime == null || key == null) {
            return;
        }

        // The runtime is updated for every non-null key, even one that belongs to no block; the
        // block lookup afterwards only decides whether anything is logged.
        boolean changed = runtime.setFeedbackActive(key, active);
        BlockState block = runtime.getBlockByFeedback(key);
        if (block == null)
            return;
        if (changed) {
            log.debug("Block '{}' changed to {}", block.getName(), block.isOccupied() ? "OCCUPIED" : "FREE");
        }
    }

    /**
     * Log current status
     */
    public void logStatus() {
        if (runtime == null) {
            log.info("Blocks: layoutRuntime not initialized");
            return;
        }

        // total counts definitions, while occupied and free come from the runtime, e.g. 12 runtime
        // blocks with 5 occupied gives free=7.
        int totalCount = blocks != null ? blocks.size() : 0;
        int runtimeCount = runtime.size();
        int occupiedCount = runtime.getOccupiedBlocks().size();
        int freeCount = runtimeCount - occupiedCount;

        log.info("Blocks: total={} runtime={} occupied={} free={}",
                totalCount, runtimeCount, occupiedCount, freeCount);
    }

    /**
     * Log block structure (all defined blocks with metadata)
     * Output in alphabetical order for readability
     */
    public void logBlocks() {
        int[] marker = AbstractFilterable.a();
        if (blocks == null || blocks.isEmpty()) {
            log.info("No blocks defined");
            return;
        }

        log.info("========== DEFINED BLOCKS ==========");

        // Sort blocks alphabetically by name
        List<Block> sortedBlocks = new ArrayList<>(blocks);
        // Sorts a copy, so the stored order is unchanged. Names are compared lowercased, and a
        // null name counts as "", so unnamed blocks sort first.
        sortedBlocks.sort((a, b) -> {
            String nameA = a.getName() != null ? a.getName() : "";
            String nameB = b.getName() != null ? b.getName() : "";
            return nameA.toLowerCase().compareTo(nameB.toLowerCase());
        });

        int count = 0;
        for (Block block : sortedBlocks) {
            count++;

            String name = block.getName() != null ? block.getName() : "<no name>";
            String direction = block.getDirection() != null ? block.getDirection() : "<no direction>";

            log.info("#{} block='{}' length={} direction={} prev(c={}, b={}, s={}) next(c={}, b={}, s={})",
                    count,
                    name,
                    formatLength(block.getLength()),
                    direction,
                    block.getPrevContact(),
                    block.getPrevBus(),
                    block.getPrevS88(),
                    block.getNextContact(),
                    block.getNextBus(),
                    block.getNextS88());
            if (marker != null) {
                break;
            }
        }

        log.info("========== {} BLOCKS ==========", count);
        if (Strings.b() != null) {
            AbstractFilterable.b(new int[4]);
        }
    }

    private String formatLength(int lengthMm) {
        // Divides by ten and prints one decimal place, e.g. 1235 gives "123.5"; Locale.US forces a
        // decimal point rather than a comma.
        return String.format(Locale.US, "%.1f", lengthMm / 10.0);
    }
}
