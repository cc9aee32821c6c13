package a.a.l;

/** Kind of track element a {@link LayoutElementRef} points at. */
public enum LayoutElementType {
    PLACED_TRACK,
    FLEX_TRACK
}
