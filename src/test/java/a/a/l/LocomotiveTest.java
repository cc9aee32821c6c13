/*
 * Checks how a Locomotive is built from an imported LocomotiveDefinition, how its with-methods
 * derive changed copies that keep the guid, and how a function template creates functions and
 * applies them to existing ones. The middle test calls Strings.b and Locomotive.setInitialized,
 * then calls them again in finally blocks with null and true. The finally blocks make the second
 * calls run even when an assertion fails.
 */
package a.a.l;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.locomotive.LocomotiveDefinition;
import app.locomotive.LocomotiveFunctionDefinition;

import b.a.a.a.g.Strings;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class LocomotiveTest {

    @Test
    void importsACs3LocomotiveAndCopiesIt() {
        // The positional arguments include uid 0x4006, the display name BR 89 005, and two
        // functions: F0 with a type and a value, and F3 with only a value.
        LocomotiveDefinition imported = new LocomotiveDefinition("BR 89", "dampf", "H0", null, null, "vor", "mfx",
                "Decoder X", "cs3", 3, "mfx", 126, 11.5, "br89.png", 2, 0x4006, "BR 89 005", "icon", 120, 0, 50,
                false, 0x7fff, "mfx", List.of(new LocomotiveFunctionDefinition(0, 1, 1),
                        new LocomotiveFunctionDefinition(3, null, 0)));

        Locomotive loco = Locomotive.fromCs3(imported);

        // The mapped values do not follow their argument positions: the description becomes mfx
        // and the comment becomes the decoder text.
        assertEquals("mfx", loco.getDescription());
        assertEquals("Decoder X", loco.getComment());
        assertEquals(0x4006, loco.getUid());
        // 200 does not appear in the imported definition, so fromCs3 sets or derives the length
        // itself, and the imported type text is not mapped to a known type, which gives OTHER.
        assertEquals(200, loco.getLength());
        assertEquals(LocomotiveType.OTHER, loco.getLocomotiveType());
        // functionsSummary writes each function as F and its number followed only by its non-null
        // fields, so F3 shows just value=0.
        assertEquals("[F0:type=1:value=1, F3:value=0]", loco.functionsSummary());

        // The chained copies keep the guid: withUserFields sets the length to 115, and
        // withFunctionTemplateId trims and lowercases " Steam_A " to steam_a.
        Locomotive steam = loco.withLocomotiveType(LocomotiveType.STEAM)
                .withUserFields("Brand", "1234", 115, "note")
                .withFunctionTemplateId(" Steam_A ");
        assertEquals(loco.getGuid(), steam.getGuid());
        assertEquals(LocomotiveType.STEAM, steam.getLocomotiveType());
        assertEquals(115, steam.getLength());
        assertEquals("steam_a", steam.getFunctionTemplateId());
        assertEquals(2, steam.getFunctions().size());
        // A blank template id is stored as null.
        assertNull(steam.withFunctionsAndTemplateId(null, " ").getFunctionTemplateId());
        // toString returns the imported display name BR 89 005, not the short name BR 89.
        assertEquals("BR 89 005", steam.toString());
        assertThrows(NullPointerException.class, () -> Locomotive.fromCs3(null));
    }

    @Test
    void theInitializationFlagCutsNoImportedFunction() {
        LocomotiveDefinition imported = new LocomotiveDefinition("V 100", "diesel", "H0", null, null, "vor", "dcc",
                null, "cs3", 714, "dcc", 128, 12.0, null, 2, 0xC2CA, "V 100", null, 100, 0, 50, false, null, "dcc",
                Arrays.asList(new LocomotiveFunctionDefinition(0, 1, 1), null, new LocomotiveFunctionDefinition(3, null, 0)));
        // Strings.b is called with "set" here and with null in the finally block, so the second
        // call runs even if an assertion fails.
        Strings.b("set");
        try {
            // fromCs3 is called after a Locomotive has been constructed; it must still keep both
            // functions, so of the 3 list entries only the null one is skipped.
            new Locomotive("Shunter", null, null, null, null, null, null, null, null, 3, "mm", 14, 0, null, 0, null,
                    null, null, 0, 0, 0, false, null, null, 0, 0, 0);
            assertEquals(2, Locomotive.fromCs3(imported).getFunctions().size());
        } finally {
            Strings.b(null);
        }

        // With the initialized flag cleared, the import still keeps F0 and F3, and addElements
        // still stores both refs.
        Locomotive.setInitialized(false);
        try {
            assertEquals("[F0:type=1:value=1, F3:value=0]", Locomotive.fromCs3(imported).functionsSummary());
            FeedbackDefinition fb = new FeedbackDefinition("Gleis 2", true, 0, 1, 2);
            fb.addElements(List.of(new LayoutElementRef(LayoutElementType.FLEX_TRACK, "f1"),
                    new LayoutElementRef(LayoutElementType.FLEX_TRACK, "f2")));
            assertEquals(2, fb.getElements().size());
        } finally {
            // Restores the flag so later tests run with the initialized state.
            Locomotive.setInitialized(true);
        }
    }

    @Test
    void functionTemplateCreatesAndAppliesFunctionsInSortOrder() {
        // The template id is trimmed and lowercased to steam01.
        LocomotiveFunctionTemplate template = new LocomotiveFunctionTemplate(" Steam01 ", "Steam");
        template.addEntry(new LocomotiveFunctionTemplateEntry(1, 7, "Horn", "HORN", true));
        template.addEntry(new LocomotiveFunctionTemplateEntry(0, 9, "Smoke", "SMOKE", true));
        template.addEntry(new LocomotiveFunctionTemplateEntry(1, 2, "Light", "LIGHT", true));
        // Entries whose last argument is false produce no function, so F3 Hidden is left out of
        // the created list.
        template.addEntry(new LocomotiveFunctionTemplateEntry(0, 3, "Hidden", "OTHER", false));
        assertEquals("steam01", template.getId());

        List<LocomotiveFunction> created = template.createLocomotiveFunctions();
        // Created functions are ordered by the entry's first argument and then by function number:
        // 9 (sort 0), then 2 and 7 (sort 1), even though 7 was added before 2.
        assertEquals(List.of(9, 2, 7), created.stream().map(LocomotiveFunction::getNumber).toList());
        // Created functions carry no type.
        assertNull(created.get(0).getType());

        // The three existing functions are numbered 2, 3 and 2, and all three are returned.
        List<LocomotiveFunction> applied = template.applyToExistingFunctions(List.of(
                new LocomotiveFunction(2, 5, 1), new LocomotiveFunction(3, 6, 0), new LocomotiveFunction(2, 8, 0)));
        assertEquals(3, applied.size());
        // Index 1 is the second function numbered 2 (type 8, value 0), not the input's second
        // element, so the result is reordered. The template adds the name and function type, while
        // type and value come from the existing function.
        LocomotiveFunction light = applied.get(1);
        assertEquals("Light", light.getName());
        assertEquals("LIGHT", light.getFunctionType());
        assertEquals(8, light.getType());
        assertEquals(0, light.getValue());
    }
}
