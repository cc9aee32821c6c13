/*
 * Static helpers that test station blocks, pull GUIDs out of block lists and map GUID lists back
 * to blocks. The private constructor keeps the class from being instantiated.
 */
package app.monitor;

import app.rail.blocks.BlockType;
import a.a.l.BlockDefinition;

import java.util.ArrayList;
import java.util.List;

/** Stateless helpers for converting and filtering block lists. */
public final class BlockQueries {
    private BlockQueries() {}

    public static boolean isStationBlock(BlockDefinition block) { return block != null && block.getType() == BlockType.STATION; }
    /**
     * True only when both share a non-null GUID and the first is a station. The second block's
     * type is not checked directly.
     */
    public static boolean isSameStationBlock(BlockDefinition a, BlockDefinition b) { return a != null && b != null && a.getGuid() != null && a.getGuid().equals(b.getGuid()) && isStationBlock(a); }
    /**
     * Keeps list order, skips null blocks and null GUIDs, and returns an empty list for null
     * input.
     */
    public static List<String> guidsOf(List<BlockDefinition> blocks) { List<String> result = new ArrayList<>(); if (blocks == null) return result; for (BlockDefinition block : blocks) if (block != null && block.getGuid() != null) result.add(block.getGuid()); return result; }

    /** Resolves the GUIDs to blocks, in the order of the GUID list. */
    public static List<BlockDefinition> resolveBlocks(List<String> guids, Iterable<BlockDefinition> allBlocks) {
        List<BlockDefinition> result = new ArrayList<>(); if (guids == null || allBlocks == null) return result;
        // Scans allBlocks once per GUID and takes the first match. Unknown or blank GUIDs are
        // skipped, and repeated GUIDs give repeated blocks.
        for (String guid : guids) { if (guid == null || guid.isBlank()) continue; for (BlockDefinition block : allBlocks) if (block != null && guid.equals(block.getGuid())) { result.add(block); break; } }
        return result;
    }
}
