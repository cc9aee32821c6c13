/*
 * Checks that Language.fromCode trims and ignores case, and that null or an unknown code yields
 * ENGLISH.
 */
package app.locale;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LanguageTest {

    @Test
    void resolvesCodesAndFallsBackToEnglish() {
        assertEquals(Language.GERMAN, Language.fromCode(" DE "));
        assertEquals(Language.CHINESE, Language.fromCode("zh"));
        assertEquals(Language.ENGLISH, Language.fromCode(null));
        assertEquals(Language.ENGLISH, Language.fromCode("xx"));
    }
}
