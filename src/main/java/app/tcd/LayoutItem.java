/*
 * Immutable record of one layout element from an import: its switchboard, kind, index, grid
 * position and the text attributes that describe it. Both constructors normalise their input.
 * Plain text fields become trimmed and never null, while the feedback, block and accessory names
 * become null when missing or blank, so callers test those three for absence with a null check.
 * The shorter constructor delegates to the full one.
 */
package app.tcd;

import common.text.Strings;

public final class LayoutItem
{
    private final String  switchboard, kind, direction, start, follow, type, name, state, feedbackName, blockName, accessoryName;
    private final int index, gridX, gridY, size;

    public LayoutItem(String switchboard, String kind, int index, int gridX,
                      int gridY, String direction, String start, String type, String name,
                      String state, String feedbackName, String blockName, String accessoryName)
    {
        // Delegates with an empty follow value and a size of 1, the same values the full
        // constructor produces for a null follow and a non-positive size.
        this(switchboard, kind, index, gridX, gridY, direction, start, "", type, name, state, 1, feedbackName, blockName, accessoryName);
    }

    public LayoutItem(String switchboard, String kind, int index, int gridX,
                      int gridY, String direction, String start,
                      String follow, String type, String name,
                      String state, int size, String feedbackName,
                      String blockName, String accessoryName)
    {
        this.switchboard = trimOrEmpty(switchboard);
        this.kind   = trimOrEmpty(kind);
        this.index  = index;

        Strings[] strings0 = TcdImportModel.getSharedStrings();

        this.gridX  = gridX;

        Strings[] strings = strings0;

        this.gridY  = gridY;

        this.direction = trimOrEmpty(direction);
        this.start  = trimOrEmpty(start);
        this.follow = trimOrEmpty(follow);
        this.type   = trimOrEmpty(type);
        this.name   = trimOrEmpty(name);
        this.state  = trimOrEmpty(state);
        // Clamps the size to at least 1, so 0 or -3 becomes 1 while 4 is kept.
        this.size   = Math.max(1, size);
        // These optional references use null, not "", for absence, unlike the fields above. For
        // example, "  " becomes null and " B1 " becomes "B1".
        this.feedbackName = trimOrNull(feedbackName);
        this.blockName    = trimOrNull(blockName);
        this.accessoryName    = trimOrNull(accessoryName);

        if (Strings.current() != null) TcdImportModel.setSharedStrings(new Strings[2]);
    }

    public String  getSwitchboard() { return switchboard; }
    public String  getKind()   { return kind; }
    public int     getIndex()  { return index; }
    public int     getGridX()  { return gridX; }
    public int     getGridY()  { return gridY; }
    public String  getDirection()   { return direction; }
    public String  getStart()   { return start; }
    public String  getFollow()  { return follow; }
    public String  getType()    { return type; }
    public String  getName()    { return name; }
    public String  getState()   { return state; }
    public int     getSize()    { return size; }
    public String  getFeedbackName() { return feedbackName; }
    public String  getBlockName() { return blockName; }

    public String getAccessoryName() { return accessoryName; }

    /**
     * A negative coordinate on either axis marks an unplaced item. Both (0,0) and (3,7) count as
     * placed, while (5,-1) does not.
     */
    public boolean isPlaced() { return gridX >= 0 && gridY >= 0; }

    @Override
    public String toString() { return "ITrainLayoutItem{" + "switchboard='" + switchboard + '\'' + ", kind='" + kind + '\'' + ", index=" + index + ", gridX=" + gridX + ", gridY=" + gridY + ", direction='" + direction + '\'' + ", start='" + start + '\'' + ", follow='" + follow + '\'' + ", type='" + type + '\'' + ", name='" + name + '\'' + ", state='" + state + '\'' + ", size=" + size + ", feedbackName='" + feedbackName + '\'' + ", blockName='" + blockName + '\'' + ", accessoryName='" + accessoryName + '\'' + '}'; }

    /**
     * Turns null into an empty string, so the getters for these fields never return null.
     */
    private static String trimOrEmpty(String s) { return s == null ? "" : s.trim(); }
    private static String trimOrNull(String s)
    {
        if (s == null) return null;
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }
}
