/*
 * Checks that a feedback definition trims its name, generates a guid when given null, and rejects
 * bad addresses with a separate message for each. It also checks that it keeps its own copy of the
 * element refs, which callers extend through addElement and addElements while the list it returns
 * rejects clear.
 */
package a.a.l;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class FeedbackDefinitionTest {

    @Test
    void checksItsAddressAndKeepsItsOwnElements() {
        List<LayoutElementRef> refs = new ArrayList<>(List.of(new LayoutElementRef(LayoutElementType.PLACED_TRACK, "t1")));
        // The arguments are guid, name, a flag, then bus, module and contact number, then the
        // element refs, and the guid and name are passed with surrounding spaces.
        FeedbackDefinition fb = new FeedbackDefinition(" g1 ", " Gleis 1 ", true, 0, 1, 16, refs);
        // Clearing the caller's list afterwards must not empty the definition, so the constructor
        // has to copy refs rather than keep the caller's list.
        refs.clear();

        assertEquals("Gleis 1", fb.getName());
        assertEquals(1, fb.getElements().size());
        fb.addElements(List.of(new LayoutElementRef(LayoutElementType.FLEX_TRACK, "f1"),
                new LayoutElementRef(LayoutElementType.FLEX_TRACK, "f2")));
        // One element from the constructor plus the two added ones gives 3.
        assertEquals(3, fb.getElements().size());
        assertThrows(NullPointerException.class, () -> fb.addElement(null));
        // getElements returns an unmodifiable list, so calling clear on it throws instead of
        // emptying the definition.
        assertThrows(UnsupportedOperationException.class, () -> fb.getElements().clear());
        // A null guid is replaced by a generated, non-blank one.
        assertFalse(new FeedbackDefinition(null, "x", false, 0, 1, 1).getGuid().isBlank());

        // The four cases show that bus 0 is allowed but module and contact numbers start at 1, and
        // a blank name is refused.
        assertEquals("name must not be blank",
                assertThrows(IllegalArgumentException.class, () -> new FeedbackDefinition(" ", false, 0, 1, 1)).getMessage());
        assertEquals("busNumber must not be negative",
                assertThrows(IllegalArgumentException.class, () -> new FeedbackDefinition("x", false, -1, 1, 1)).getMessage());
        assertEquals("moduleNumber must be > 0",
                assertThrows(IllegalArgumentException.class, () -> new FeedbackDefinition("x", false, 0, 0, 1)).getMessage());
        assertEquals("contactNumber must be > 0",
                assertThrows(IllegalArgumentException.class, () -> new FeedbackDefinition("x", false, 0, 1, 0)).getMessage());
    }
}
