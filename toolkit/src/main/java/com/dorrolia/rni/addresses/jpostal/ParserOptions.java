package com.dorrolia.rni.addresses.jpostal;

/**
 * Options for the native address parser. Only the defaults are used, so libpostal parses with its
 * own settings.
 */
public final class ParserOptions {

    private ParserOptions() {
    }

    /**
     * Builds the parser options.
     */
    public static final class Builder {
        public ParserOptions build() {
            return new ParserOptions();
        }
    }
}
