package com.dorrolia.rni.index;

/**
 * Thrown when a name's content cannot be prepared for indexing or matching, e.g. a blank name or
 * one that cannot be translated. A NameIndexException, so index operations that declare
 * NameIndexException also report it.
 */
public class ImpossibleNameContentException extends NameIndexException {
    private static final long serialVersionUID = 1L;

    public ImpossibleNameContentException() {
    }

    /**
     * @param nameData the data of the name at fault; may be null
     * @param message error message
     */
    public ImpossibleNameContentException(String nameData, String message) {
        super(detail(nameData, message));
    }

    /**
     * @param nameData the data of the name at fault; may be null
     * @param message error message
     * @param cause root cause
     */
    public ImpossibleNameContentException(String nameData, String message, Throwable cause) {
        super(detail(nameData, message), cause);
    }

    /**
     * The name data is added to the message, e.g. "Blank name cannot be indexed. [ ]".
     */
    private static String detail(String nameData, String message) {
        return nameData == null ? message : message + " [" + nameData + "]";
    }
}
