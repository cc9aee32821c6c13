package app.feedback;

/**
 * Beobachter für Feedback-Änderungen eines {@link FeedbackManager}.
 */
public interface FeedbackEventListener
{
    void onFeedbackEvent(FeedbackEventRecord record);
}
