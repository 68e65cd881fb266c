package com.dorrolia.shaded.com.dorrolia.rosette.tvec;

import com.dorrolia.rosette.RosetteRuntimeException;

/**
 * Exception thrown when zero token vectors were retrieved for a document/token
 */
public class EmptyEmbeddingException extends RosetteRuntimeException {
    /**
     * Unchecked, so callers need not declare it.
     */
    public EmptyEmbeddingException() {
        super();
    }

    public EmptyEmbeddingException(String message, Throwable cause) {
        super(message, cause);
    }

    public EmptyEmbeddingException(String message) {
        super(message);
    }

    public EmptyEmbeddingException(Throwable cause) {
        super(cause);
    }
}
