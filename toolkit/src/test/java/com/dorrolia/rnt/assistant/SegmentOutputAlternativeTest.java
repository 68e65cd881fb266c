/*
 * Checks the natural ordering of segment output alternatives: when confidences are equal, an
 * alternative whose text is the placeholder ??? sorts after one with a real name.
 */
package com.dorrolia.rnt.assistant;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.TextDomain;
import com.dorrolia.util.TransliterationScheme;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class SegmentOutputAlternativeTest {

    /**
     * Every alternative built here has confidence 0.5 and one user-supplied English Latin output,
     * so two of them differ only in their text.
     */
    private static SegmentOutputAlternative alt(String text) {
        TextDomain eng = new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.FOLK);
        return new SegmentOutputAlternative(0.5,
                Map.of(eng, new OutputForTextDomain(DataSourceType.UserSupplied, text, null)),
                LanguageCode.ENGLISH, new AdditionalInfo("", "", ""), false);
    }

    @Test
    void placeholderAlternativeSortsLastAmongEqualConfidences() {
        SegmentOutputAlternative smith = alt("Smith");
        // The placeholder is placed first, so the test passes only if sorting moves it behind
        // Smith.
        List<SegmentOutputAlternative> alts = new ArrayList<>(List.of(alt("???"), smith));
        Collections.sort(alts);
        assertSame(smith, alts.get(0));
    }
}
