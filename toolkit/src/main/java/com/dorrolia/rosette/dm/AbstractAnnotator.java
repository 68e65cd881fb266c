package com.dorrolia.rosette.dm;

/**
 * Base for annotators that only work on {@link AnnotatedText}: plain text is wrapped in an
 * annotated text with no attributes.
 */
public abstract class AbstractAnnotator implements Annotator {

    @Override
    public AnnotatedText annotate(CharSequence input) {
        return annotate(new AnnotatedText.Builder().data(input).build());
    }
}
