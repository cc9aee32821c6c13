/*
 * Holds one block's fixed data as set at construction: id, name, direction, length in mm, a
 * contact, bus and S88 triple for the contact before the block and another for the contact after
 * it, and its set of feedback keys. Every field is final, and each getter only returns its field.
 */
package app.locomotive;

import app.feedback.FeedbackKey;

import java.util.Set;

/**
 * Static definition of one logical track block: name, direction, length in mm, the contacts
 * before and after it and the feedbacks that report it occupied.
 */
public class Block {

    private final String id;
    private final String name;
    private final String direction;
    private final int length;
    /**
     * The three prev fields describe the contact before the block and belong together; the three
     * next fields do the same for the contact after it.
     */
    private final int prevContact;
    private final int prevBus;
    private final int prevS88;
    private final int nextContact;
    private final int nextBus;
    private final int nextS88;
    /**
     * Kept as passed, not copied, so getFeedbacks returns the caller's own set, and later changes
     * to that set show here.
     */
    private final Set<FeedbackKey> feedbacks;

    public Block(String id, String name, String direction, int length,
                 int prevContact, int prevBus, int prevS88,
                 int nextContact, int nextBus, int nextS88,
                 Set<FeedbackKey> feedbacks) {
        this.id = id;
        this.name = name;
        this.direction = direction;
        this.length = length;
        this.prevContact = prevContact;
        this.prevBus = prevBus;
        this.prevS88 = prevS88;
        this.nextContact = nextContact;
        this.nextBus = nextBus;
        this.nextS88 = nextS88;
        this.feedbacks = feedbacks;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDirection() {
        return direction;
    }

    /**
     * @return length in mm
     */
    public int getLength() {
        return length;
    }

    public int getPrevContact() {
        return prevContact;
    }

    public int getPrevBus() {
        return prevBus;
    }

    public int getPrevS88() {
        return prevS88;
    }

    public int getNextContact() {
        return nextContact;
    }

    public int getNextBus() {
        return nextBus;
    }

    public int getNextS88() {
        return nextS88;
    }

    public Set<FeedbackKey> getFeedbacks() {
        return feedbacks;
    }
}
