package app.tcd;

import java.util.List;

/**
 * A block of a switchboard import: its name, driving direction, length in mm and the catalogue
 * pieces it is made of.
 */
public final class TrackBlock
{
    private final String name;
    private final String direction;
    private final double length;
    private final List<CompositionEntry> composition;

    public TrackBlock(String name, String direction, double length, List<CompositionEntry> composition)
    {
        this.name = name;
        this.direction = direction;
        this.length = length;
        this.composition = composition == null ? List.of() : List.copyOf(composition);
    }

    public String getName() { return name; }
    public String getDirection() { return direction; }
    public double getLength() { return length; }
    public List<CompositionEntry> getComposition() { return composition; }
}
