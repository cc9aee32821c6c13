/*
 * Checks that a LayoutState with both counts at zero is consistent with an empty description, and
 * that a nonzero second count, here negative, makes it inconsistent.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LayoutStateTest {

    @Test
    void onlyALayoutWithoutOpenOrUnreachableItemsIsConsistent() {
        assertTrue(new LayoutState(0, 0).isConsistent());
        assertEquals("", new LayoutState(0, 0).describeInconsistency());
        assertFalse(new LayoutState(0, -1).isConsistent());
    }
}
