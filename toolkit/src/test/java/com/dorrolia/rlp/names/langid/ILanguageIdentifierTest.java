package com.dorrolia.rlp.names.langid;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import org.junit.jupiter.api.Test;

class ILanguageIdentifierTest {
    /** Only its default guessScript is under test. */
    private final ILanguageIdentifier byScript = (script, entityType, name) -> LanguageCode.UNKNOWN;

    @Test
    void guessesTheScriptOfMixedAndCommonText() {
        assertEquals(ISO15924.Jpan, byScript.guessScript("大庭みな子"));
        assertEquals(ISO15924.Kana, byScript.guessScript("スーパー"));
        assertEquals(ISO15924.Hani, byScript.guessScript("王 小明"));
        assertEquals(ISO15924.Kore, byScript.guessScript("金 민수"));
        // Nothing but digits and punctuation: no script, so Latin is assumed.
        assertEquals(ISO15924.Latn, byScript.guessScript("1984-01-02"));
    }
}
