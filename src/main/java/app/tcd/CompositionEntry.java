package app.tcd;

/**
 * One line of a block's composition: a catalogue item and how many of it the block holds.
 */
public final class CompositionEntry
{
    private final String itemId;
    private final int multiplier;

    public CompositionEntry(String itemId, int multiplier)
    {
        this.itemId = itemId;
        this.multiplier = multiplier;
    }

    public String getItemId() { return itemId; }
    public int getMultiplier() { return multiplier; }
}
