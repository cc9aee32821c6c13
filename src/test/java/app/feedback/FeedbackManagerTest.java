/*
 * Checks that FeedbackManager turns feedback states into change records and keeps the last state
 * per contact key. Only changes are handed to each registered listener, in the order they
 * happened.
 */
package app.feedback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.elrivo.catalog.feedback.FeedbackRecord;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class FeedbackManagerTest {

    @Test
    void turnsStatesIntoChangeRecordsForItsListeners() {
        FeedbackManager manager = new FeedbackManager();
        List<FeedbackEventRecord> first = new ArrayList<>();
        List<FeedbackEventRecord> second = new ArrayList<>();
        manager.addListener(first::add);
        manager.addListener(second::add);

        // Before any report for a key, its state is null rather than false.
        assertNull(manager.getStateOf(true, 1, 1, 4));
        FeedbackEventRecord occupied = manager.handleFeedback(new FeedbackState(true, 1, 1, 4, 1004, true));
        assertTrue(occupied.isChanged());
        assertEquals(FeedbackRecord.of(true, 1, 1, 4), occupied.getRecord());

        // Repeating the same occupied state yields a record marked unchanged.
        assertFalse(manager.handleFeedback(new FeedbackState(true, 1, 1, 4, 1004, true)).isChanged());
        FeedbackEventRecord freed = manager.handleFeedback(new FeedbackState(true, 1, 1, 4, 1004, false));
        assertTrue(freed.isChanged());
        assertFalse(freed.getOccupied());

        // The unchanged record is missing from the lists, so listeners receive only changes, and
        // both listeners receive the same two records.
        assertEquals(List.of(occupied, freed), first);
        assertEquals(first, second);
        assertFalse(manager.isOccupied(new FeedbackKey(true, 1, 1, 4)));
        assertEquals(Boolean.FALSE, manager.getStateOf(true, 1, 1, 4));
    }
}
