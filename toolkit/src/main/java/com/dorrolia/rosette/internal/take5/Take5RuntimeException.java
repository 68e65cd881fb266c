package com.dorrolia.rosette.internal.take5;

/**
 * Unchecked counterpart of {@link Take5Exception}, for Take5 failures on paths that cannot
 * declare a checked exception.
 */
public class Take5RuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
