package app.monitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The feedbacks of one module (S88 flag, bus, module) with their current occupancy. */
public class FeedbackGroup {

    /** One contact of the module. */
    public record Entry(int contact, String name, String guid, boolean occupied) {
    }

    private final boolean s88;
    private final List<Entry> feedbacks = new ArrayList<>();

    public FeedbackGroup(boolean s88, int bus, int module) {
        this.s88 = s88;
    }

    public void addFeedback(int contact, String name, String guid, boolean occupied) {
        feedbacks.add(new Entry(contact, name, guid, occupied));
    }

    public boolean isS88() { return s88; }

    public List<Entry> getFeedbacks() { return Collections.unmodifiableList(feedbacks); }
}
