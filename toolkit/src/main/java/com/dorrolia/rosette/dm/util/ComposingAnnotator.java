package com.dorrolia.rosette.dm.util;

import com.dorrolia.rosette.dm.AnnotatedText;
import com.dorrolia.rosette.dm.Annotator;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs annotators one after another, each on the output of the one before.
 */
public class ComposingAnnotator implements Annotator {
    private final List<Annotator> annotators;

    /**
     * @param annotators the annotators in the order they run; at least one.
     */
    public ComposingAnnotator(List<Annotator> annotators) {
        this.annotators = new ArrayList<>(annotators);
    }

    /**
     * The first annotator reads the plain text; the others annotate its output in turn.
     */
    @Override
    public AnnotatedText annotate(CharSequence input) {
        return annotateFrom(1, annotators.get(0).annotate(input));
    }

    @Override
    public AnnotatedText annotate(AnnotatedText input) {
        return annotateFrom(0, input);
    }

    private AnnotatedText annotateFrom(int first, AnnotatedText input) {
        AnnotatedText result = input;
        for (Annotator annotator : annotators.subList(first, annotators.size())) {
            result = annotator.annotate(result);
        }
        return result;
    }
}
