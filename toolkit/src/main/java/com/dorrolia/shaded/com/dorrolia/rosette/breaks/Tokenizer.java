package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;

import java.io.IOException;
import java.io.Reader;

/**
 * A tokenizer.
 */
public interface Tokenizer {
    /**
     * @return a token, or null when we reach the end of the input.
     * @throws java.io.IOException if the reader throws
     */
    Token next() throws IOException;

    /**
     * @return the last valid offset in the input.
     */
    int finalOffset();

    /**
     * @return true if this tokenizer provides an Analysis.
     */
    boolean providesAnalysis();

    /**
     * Set the input source.
     * @param reader source of input text.
     */
    void setReader(Reader reader);
}
