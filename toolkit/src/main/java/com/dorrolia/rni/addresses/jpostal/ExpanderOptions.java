package com.dorrolia.rni.addresses.jpostal;

/**
 * Options for the native address expander. Only the defaults are used, so libpostal expands with
 * its own settings.
 */
public final class ExpanderOptions {

    private ExpanderOptions() {
    }

    /**
     * Builds the expander options.
     */
    public static final class Builder {
        public ExpanderOptions build() {
            return new ExpanderOptions();
        }
    }
}
