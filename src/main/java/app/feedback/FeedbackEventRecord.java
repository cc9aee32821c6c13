package app.feedback;

import app.elrivo.catalog.feedback.FeedbackRecord;

/**
 * Ereignis-Record einer Feedback-Meldung: neuer Zustand und der vorherige (null = unbekannt).
 */
public final class FeedbackEventRecord
{
    private final FeedbackState state;
    private final Boolean previous;
    private final boolean occupied;

    public FeedbackEventRecord(FeedbackState state, Boolean previous, boolean occupied)
    {
        this.state = state;
        this.previous = previous;
        this.occupied = occupied;
    }

    /**
     * @return true, wenn der Zustand neu oder anders als der vorherige ist
     */
    public boolean isChanged()
    {
        return previous == null || previous != occupied;
    }

    public boolean getOccupied()
    {
        return occupied;
    }

    /**
     * @return Record der Adresse dieses Zustands
     */
    public FeedbackRecord getRecord()
    {
        return FeedbackRecord.of(state.getS88(), state.getBus(), state.getModule(), state.getContact());
    }

    @Override
    public String toString()
    {
        return "FeedbackEvent[" + state + ", previous=" + previous + ", occupied=" + occupied + "]";
    }
}
