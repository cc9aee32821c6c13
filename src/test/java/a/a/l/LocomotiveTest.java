package a.a.l;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.locomotive.LocomotiveDefinition;
import app.locomotive.LocomotiveFunctionDefinition;

import java.util.List;

import org.junit.jupiter.api.Test;

class LocomotiveTest {

    @Test
    void importsACs3LocomotiveAndCopiesIt() {
        LocomotiveDefinition imported = new LocomotiveDefinition("BR 89", "dampf", "H0", null, null, "vor", "mfx",
                "Decoder X", "cs3", 3, "mfx", 126, 11.5, "br89.png", 2, 0x4006, "BR 89 005", "icon", 120, 0, 50,
                false, 0x7fff, "mfx", List.of(new LocomotiveFunctionDefinition(0, 1, 1),
                        new LocomotiveFunctionDefinition(3, null, 0)));

        Locomotive loco = Locomotive.fromCs3(imported);

        assertEquals("mfx", loco.getDescription());
        assertEquals("Decoder X", loco.getComment());
        assertEquals(0x4006, loco.getUid());
        assertEquals(200, loco.getLength());
        assertEquals(LocomotiveType.OTHER, loco.getLocomotiveType());
        assertEquals("[F0:type=1:value=1, F3:value=0]", loco.functionsSummary());

        Locomotive steam = loco.withLocomotiveType(LocomotiveType.STEAM)
                .withUserFields("Brand", "1234", 115, "note")
                .withFunctionTemplateId(" Steam_A ");
        assertEquals(loco.getGuid(), steam.getGuid());
        assertEquals(LocomotiveType.STEAM, steam.getLocomotiveType());
        assertEquals(115, steam.getLength());
        assertEquals("steam_a", steam.getFunctionTemplateId());
        assertEquals(2, steam.getFunctions().size());
        assertNull(steam.withFunctionsAndTemplateId(null, " ").getFunctionTemplateId());
        assertEquals("BR 89 005", steam.toString());
        assertThrows(NullPointerException.class, () -> Locomotive.fromCs3(null));
    }

    @Test
    void functionTemplateCreatesAndAppliesFunctionsInSortOrder() {
        LocomotiveFunctionTemplate template = new LocomotiveFunctionTemplate(" Steam01 ", "Steam");
        template.addEntry(new LocomotiveFunctionTemplateEntry(1, 7, "Horn", "HORN", true));
        template.addEntry(new LocomotiveFunctionTemplateEntry(0, 9, "Smoke", "SMOKE", true));
        template.addEntry(new LocomotiveFunctionTemplateEntry(1, 2, "Light", "LIGHT", true));
        template.addEntry(new LocomotiveFunctionTemplateEntry(0, 3, "Hidden", "OTHER", false));
        assertEquals("steam01", template.getId());

        List<LocomotiveFunction> created = template.createLocomotiveFunctions();
        assertEquals(List.of(9, 2, 7), created.stream().map(LocomotiveFunction::getNumber).toList());
        assertNull(created.get(0).getType());

        List<LocomotiveFunction> applied = template.applyToExistingFunctions(List.of(
                new LocomotiveFunction(2, 5, 1), new LocomotiveFunction(3, 6, 0), new LocomotiveFunction(2, 8, 0)));
        assertEquals(3, applied.size());
        LocomotiveFunction light = applied.get(1);
        assertEquals("Light", light.getName());
        assertEquals("LIGHT", light.getFunctionType());
        assertEquals(8, light.getType());
        assertEquals(0, light.getValue());
    }
}
