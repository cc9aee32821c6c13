package a.a.l;

import app.rail.blocks.BlockType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A block on the plan: its tracks in driving order, the feedbacks that report it occupied, its
 * kind and direction, and the stop and brake positions for both directions.
 */
public class BlockDefinition {

    public static final String FORWARD = "FORWARD";
    public static final String REVERSE = "REVERSE";

    /** The four positions a block can hold. */
    public enum PositionKind {
        FORWARD_STOP,
        FORWARD_BRAKE,
        REVERSE_STOP,
        REVERSE_BRAKE
    }

    /** A point on one of the block's tracks, as the distance from that track's first connector. */
    public record Position(LayoutElementRef ref, double distance) {
    }

    private final String guid;
    private String name;
    private BlockType type;
    private String direction;
    private final List<LayoutElementRef> elements;
    private final List<String> feedbackGuids;
    private final Map<PositionKind, Position> positions = new EnumMap<>(PositionKind.class);

    /**
     * The element and feedback lists are copied and stay changeable through their getters. A null
     * direction means FORWARD.
     */
    public BlockDefinition(String guid, String name, BlockType type, String direction,
                           List<LayoutElementRef> elements, List<String> feedbackGuids) {
        this.guid = guid == null || guid.isBlank() ? UUID.randomUUID().toString() : guid;
        this.name = name;
        this.type = type == null ? BlockType.NORMAL : type;
        this.direction = direction == null ? FORWARD : direction;
        this.elements = elements == null ? new ArrayList<>() : new ArrayList<>(elements);
        this.feedbackGuids = feedbackGuids == null ? new ArrayList<>() : new ArrayList<>(feedbackGuids);
    }

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public BlockType getType() {
        return type;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public boolean isReversed() {
        return REVERSE.equals(direction);
    }

    public List<LayoutElementRef> getElements() {
        return elements;
    }

    public List<String> getFeedbackGuids() {
        return feedbackGuids;
    }

    public Position getPosition(PositionKind kind) {
        return positions.get(kind);
    }

    /** A null position removes the one stored. */
    public void setPosition(PositionKind kind, Position position) {
        if (position == null) positions.remove(kind);
        else positions.put(kind, position);
    }

    @Override
    public String toString() {
        return name;
    }
}
