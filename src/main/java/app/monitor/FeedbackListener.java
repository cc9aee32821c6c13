package app.monitor;

import java.util.Set;

/** Receives the occupied feedbacks and blocks (both by guid) after every change, on the Swing EDT. */
public interface FeedbackListener {
    void onFeedbackChange(Set<String> feedbackGuids, Set<String> blockGuids);
}
