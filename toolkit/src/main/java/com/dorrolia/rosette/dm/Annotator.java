package com.dorrolia.rosette.dm;

/**
 * Adds attributes to text. Implementations either start from plain text or add to the attributes
 * of an existing {@link AnnotatedText}.
 */
public interface Annotator {

    /**
     * Annotates plain text.
     * @param input the text.
     * @return the annotated text.
     */
    AnnotatedText annotate(CharSequence input);

    /**
     * Annotates text that may already carry attributes.
     * @param input the annotated text.
     * @return a new annotated text; the input is not changed.
     */
    AnnotatedText annotate(AnnotatedText input);
}
