package com.dorrolia.rosette;

/**
 * Unchecked wrapper for an {@link InterruptedException} raised while a component waits.
 */
public class RosetteInterruptedException extends RosetteRuntimeException {

    /**
     * A fixed ID keeps serialized forms of this exception compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param cause the interruption.
     */
    public RosetteInterruptedException(final InterruptedException cause) {
        super(cause);
    }
}
