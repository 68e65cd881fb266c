/*
 * Checks how a TranslationRule built from language, script, entity type and scheme codes becomes
 * source and target text domains. It also checks that an unknown language code or an unknown
 * script code is refused with IllegalArgumentException.
 */
package com.dorrolia.rnt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.TextDomain;
import com.dorrolia.util.TransliterationScheme;
import org.junit.jupiter.api.Test;

class TranslationRuleTest {

    @Test
    void rulesFromCodesNormalizeTheLanguage() throws Exception {
        // zht with Hant gives a native Traditional Han source. The hypy scheme puts the target in
        // Latin script, and both sides normalize the language to CHINESE.
        TranslationRule rule = new TranslationRule("zht", "Hant", "PERSON", "hypy");
        assertEquals(new TextDomain(ISO15924.Hant, LanguageCode.CHINESE, TransliterationScheme.NATIVE),
                rule.getSourceTextDomain());
        assertEquals(new TextDomain(ISO15924.Latn, LanguageCode.CHINESE, TransliterationScheme.HYPY),
                rule.getTargetTextDomain());
        // A two-letter code finds the standard language, not a variant that shares it.
        assertEquals(LanguageCode.PERSIAN, new TranslationRule("fa", "Arab", "PERSON", "IC")
                .getSourceTextDomain().getLanguage());
    }

    @Test
    void unknownCodesAreRefused() {
        // Each call has only one bad code, so the language check and the script check are each
        // tested on their own.
        assertThrows(IllegalArgumentException.class, () -> new TranslationRule("qqq", "Latn", "PERSON", "IC"));
        assertThrows(IllegalArgumentException.class, () -> new TranslationRule("eng", "Latx", "PERSON", "IC"));
    }
}
