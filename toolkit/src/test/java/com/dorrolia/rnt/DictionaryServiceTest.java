/*
 * Registers an in-memory English-to-Chinese dictionary under a configuration name. It then looks
 * up a name that has a Simplified entry with confidence 0.9 and a Traditional entry with none,
 * asking for Traditional output.
 */
package com.dorrolia.rnt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrolia.internal.util.Openable;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.TextDomain;
import com.dorrolia.util.TransliterationScheme;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class DictionaryServiceTest {

    @Test
    void entryWithoutConfidenceIsNotCutByAnEntryInAnotherScript() {
        // Tab-separated rows hold source, target, script and an optional confidence; the second
        // row omits its confidence.
        String data = "Smith\t史密斯\tHans\t0.9\nSmith\t史密夫\tHant\n";
        Openable file = () -> new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8));
        DictionaryService.replaceConfiguration("two-scripts", Map.of("eng_zho", file));
        List<TranslationResult> results = DictionaryService.lookup("Smith",
            new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.FOLK),
            new TextDomain(ISO15924.Hant, LanguageCode.CHINESE, TransliterationScheme.NATIVE), 65536, "two-scripts");
        // Only the Hant entry is returned for a Hant target.
        assertEquals(1, results.size());
        assertEquals("史密夫", results.get(0).getTranslation());
        // An entry without a confidence column comes back with confidence 1.0.
        assertEquals(1.0, results.get(0).getConfidence(), 1e-9);
    }
}
