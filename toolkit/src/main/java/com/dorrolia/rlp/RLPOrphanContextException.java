package com.dorrolia.rlp;

/**
 * This exception denotes that an {@link RLPContext} passed
 * to an RLP method is missing its parent {@link RLPEnvironment}.
 */
public class RLPOrphanContextException extends RuntimeException {
    /**
     * Unchecked, so RLP methods can report an orphaned context without declaring it.
     */
    private static final long serialVersionUID = -5154942328027542053L;

    public RLPOrphanContextException() {
    }

    public RLPOrphanContextException(String message) {
        super(message);
    }
}
