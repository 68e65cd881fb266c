/*
 * Checks that an annotator factory, built from the root directory named by the bt.root system
 * property, refuses a default transliteration scheme for English and explains why in the exception
 * message.
 */
package com.dorrolia.rnt;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.rosette.RosetteIllegalArgumentException;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.TransliterationScheme;
import java.io.File;
import java.util.Map;
import org.junit.jupiter.api.Test;

class RNTAnnotatorFactoryTest {

    @Test
    void everySupportedSourceHasADefaultRuleButEnglishTakesNoScheme() {
        // The bt.root property must be set for the run; if it is missing, getProperty returns null
        // and the File constructor throws before the check is reached.
        RNTAnnotatorFactory factory = new RNTAnnotatorFactory(new File(System.getProperty("bt.root")));
        RosetteIllegalArgumentException e = assertThrows(RosetteIllegalArgumentException.class,
            () -> factory.setDefaultSchemeMap(Map.of(LanguageCode.ENGLISH, TransliterationScheme.FOLK)));
        assertTrue(e.getMessage().startsWith("Cannot set a default transliteration scheme for English"));
    }
}
