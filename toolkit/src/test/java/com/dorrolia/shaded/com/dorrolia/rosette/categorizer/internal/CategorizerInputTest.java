package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class CategorizerInputTest {

    @Test
    void backToBackSplitEmojiAreBothRecovered() {
        // Two thumbs up with a skin tone, each split into the emoji and its modifier.
        String thumb = "\uD83D\uDC4D";
        String tone = "\uD83C\uDFFD";
        CategorizerInput input = new CategorizerInput(Arrays.asList(thumb, tone, thumb, tone),
                Arrays.asList(thumb, tone, thumb, tone), Arrays.asList(0, 2, 4, 6), Arrays.asList(2, 4, 6, 8),
                thumb + tone + thumb + tone);
        assertEquals(Arrays.asList(thumb + tone, thumb + tone), input.getTexts());
    }
}
