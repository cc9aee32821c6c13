package app.layout2;

import app.feedback.FeedbackKey;
import app.locomotive.Block;

import b.a.a.a.g.Strings;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Runtime state of one logical track block.
 *
 * A block is represented by a {@link Block} definition. This class stores the
 * current runtime state, especially which feedback elements are currently
 * active and therefore keep the block occupied.
 */
public class BlockState {
    private static String[] lookup;
    /**
     * Static block definition.
     */
    private final Block definition;

    /**
     * Configured feedbacks of this block.
     */
    private Set<FeedbackKey> feedbacks;

    /**
     * Currently active feedbacks. A block is occupied as long as at least one
     * configured feedback is active.
     */
    private final Set<FeedbackKey> activeFeedbacks;

    /**
     * Cached occupancy state.
     */
    private boolean occupied;

    static {
        if ((getLookup() != null)) setLookup(new String[2]);
    }

    public BlockState(Block definition) {
    	String[] lookup = getLookup();
        this.activeFeedbacks = new LinkedHashSet<>();
        // Throws NullPointerException with this message when no definition is given.
        this.definition = Objects.requireNonNull(definition, "definition must not be null");

        // A definition without feedbacks gets an empty set, so later lookups work on an empty set
        // instead of null.
        if (definition.getFeedbacks() == null) {
            this.feedbacks = Collections.emptySet();
            if (lookup == null) {
                this.occupied = false;
                return;
            }
            Strings.b("EaZDM");
        }

        // Copying the set means later changes to the definition's collection do not alter the
        // configured feedbacks, and its order is kept.
        this.feedbacks = Collections.unmodifiableSet(new LinkedHashSet<>(definition.getFeedbacks()));
        this.occupied = false;
    }

    public Block getDefinition() {
        return definition;
    }

    public String getId() {
        return definition.getId();
    }

    public String getName() {
        return definition.getName();
    }

    public Set<FeedbackKey> getFeedbacks() {
        return feedbacks;
    }

    public Set<FeedbackKey> getActiveFeedbacks() {
        // Read-only view of the live set, so it reflects later activations.
        return Collections.unmodifiableSet(activeFeedbacks);
    }

    public boolean isOccupied() {
        return occupied;
    }

    public boolean hasFeedbacks() {
        return !feedbacks.isEmpty();
    }

    public boolean hasFeedback(FeedbackKey feedbackKey) {
        return feedbacks.contains(feedbackKey);
    }

    /**
     * Activates or deactivates one feedback.
     *
     * @param feedbackKey feedback to change
     * @param active true if the feedback is occupied/detected
     * @return true if the occupancy state of the block changed
     */
    public boolean setFeedbackActive(FeedbackKey feedbackKey, boolean active) {
        // Feedbacks not configured for this block are ignored, do not count toward occupancy and
        // report no change.
        if (!feedbacks.contains(feedbackKey)) {
            return false;
        }

        boolean before = occupied;

        if (active) {
            activeFeedbacks.add(feedbackKey);
        } else {
            activeFeedbacks.remove(feedbackKey);
        }

        // Occupancy is recomputed from the active set, not toggled: with two active feedbacks and
        // one cleared, the block stays occupied and this returns false.
        occupied = !activeFeedbacks.isEmpty();
        return before != occupied;
    }

    /**
     * Clears all active feedbacks and marks the block as free.
     */
    public void clearFeedbacks() {
        // Resets occupancy directly and does not report whether the state changed.
        activeFeedbacks.clear();
        occupied = false;
    }

    public String describe() {
        return "Block[" + getName() + "] occupied=" + occupied
                + " activeFeedbacks=" + activeFeedbacks;
    }

    @Override
    public String toString() {
        return "BlockRuntimeState{"
                + "blockId='" + getId() + '\''
                + ", blockName='" + getName() + '\''
                + ", occupied=" + occupied
                + ", activeFeedbacks=" + activeFeedbacks
                + '}';
    }

	public static void setLookup(String[] lookup) {
		BlockState.lookup = lookup;
	}

    public static String[] getLookup() {
    	return lookup;
    }
}
