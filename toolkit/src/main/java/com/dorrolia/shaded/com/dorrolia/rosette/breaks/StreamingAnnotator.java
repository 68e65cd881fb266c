package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

import com.dorrolia.rosette.RosetteException;
import com.dorrolia.rosette.dm.BaseAttribute;

import java.io.Reader;

/**
 * Pull interface: setReader supplies the text, and each call to next yields one attribute of type
 * T.
 */
public interface StreamingAnnotator<T extends BaseAttribute> {
    /**
     * Gets the next element of the annotator.
     *
     * @return the next element
     * @throws RosetteException on failure
     */
    T next() throws RosetteException;

    /**
     * @return final offset of the annotator.
     */
    int finalOffset();

    /**
     * Sets the reader for the annotator.
     *
     * @param reader input text.
     */
    void setReader(Reader reader);
}
