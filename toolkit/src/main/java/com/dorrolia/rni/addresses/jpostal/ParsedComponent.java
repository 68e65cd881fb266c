package com.dorrolia.rni.addresses.jpostal;

/**
 * One component of a parsed address: its text and the libpostal label naming what it is, such as
 * "road" or "postcode". The native parser creates these.
 */
public final class ParsedComponent {
    private final String value;
    private final String label;

    /**
     * Called by the native parser.
     * @param value the text of the component.
     * @param label the libpostal label of the component.
     */
    public ParsedComponent(String value, String label) {
        this.value = value;
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }
}
