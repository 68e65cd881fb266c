package com.dorrolia.rni.match.address;

/**
 * Thrown when an address string is not in the field format that AddressSpecBuilder.fromString reads.
 */
public class AddressFormatException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so fromString can throw it without declaring it.
     */
    public AddressFormatException(String message) {
        super(message);
    }
}
