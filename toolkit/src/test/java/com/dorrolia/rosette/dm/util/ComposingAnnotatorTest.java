/*
 * Checks that a composing annotator passes each annotator the output of the previous one, in list
 * order. The annotators used here each append a mark to the text.
 */
package com.dorrolia.rosette.dm.util;

import com.dorrolia.rosette.dm.AbstractAnnotator;
import com.dorrolia.rosette.dm.AnnotatedText;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ComposingAnnotatorTest {

    /** Appends its mark to the text, so the result shows the order the annotators ran in. */
    private static final class Appender extends AbstractAnnotator {
        private final String mark;

        Appender(String mark) {
            this.mark = mark;
        }

        @Override
        public AnnotatedText annotate(AnnotatedText input) {
            // Builds a new text from the input through its builder, with the mark added to the
            // data.
            return new AnnotatedText.Builder(input).data(input.getData() + mark).build();
        }
    }

    @Test
    void runsAnnotatorsInOrder() {
        ComposingAnnotator composed = new ComposingAnnotator(List.of(new Appender("a"), new Appender("b")));
        // Starting from x, running a and then b gives xab; running them in reverse order would
        // give xba.
        assertEquals("xab", composed.annotate("x").getData().toString());
    }
}
