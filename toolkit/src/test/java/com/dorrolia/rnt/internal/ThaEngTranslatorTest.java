package com.dorrolia.rnt.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.TextDomain;
import com.dorrolia.util.TransliterationScheme;
import java.util.List;
import org.junit.jupiter.api.Test;

class ThaEngTranslatorTest {

    @Test
    void isoSchemeKeepsTheVowelOfListedWordsAndConvertsEveryKhoConsonant() {
        ThaEngTranslator t = new ThaEngTranslator(
            new TextDomain(ISO15924.Thai, LanguageCode.THAI, TransliterationScheme.NATIVE),
            new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.ISO11940_2_2007), List.of());
        // A listed whole word keeps its preposed vowel sign (was "sin").
        assertEquals("soen", t.translateToken("เสริญ").get(0).getTranslation());
        // A word ending in เ-ย (was "lei").
        assertEquals("loei", t.translateToken("เลย").get(0).getTranslation());
        // ฃ is converted like ข (was "ฃuat").
        assertEquals("khuat", t.translateToken("ฃวด").get(0).getTranslation());
    }
}
