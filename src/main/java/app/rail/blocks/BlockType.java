package app.rail.blocks;

/** Kind of a block on the plan. */
public enum BlockType {
    NORMAL,
    STATION,
    SIDING,
    SHADOW_STATION
}
