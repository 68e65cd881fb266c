/*
 * A deprecated placeholder: its constructor always throws RosetteRuntimeException, so no instance
 * can be made. getSentence returns null and finalize does nothing.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rosette.RosetteRuntimeException;

import java.util.List;

/**
 * No longer supported; the constructor always throws.
 */
@Deprecated
public class SentenceBreaker {
    public SentenceBreaker(GenericTokenizer tokenizer) {
        throw new RosetteRuntimeException("SentenceBreaker is no longer supported.");
    }

    @Override
    protected final void finalize() {
    }

    public List<Token> getSentence() {
        return null;
    }
}
