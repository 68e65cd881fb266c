package com.dorrolia.rnt;

/** Exception thrown when the request for a basic translator cannot be supported by RNT. */
public class UnsupportedBasicTranslatorException extends RNTException {
    /**
     * Fixed serialVersionUID keeps serialized forms compatible while the class shape is unchanged.
     */
    private static final long serialVersionUID = 1679009097078684550L;

    public UnsupportedBasicTranslatorException(String s) {
        super(s);
    }
}
