package com.dorrolia.rni.index;

import com.dorrolia.rnt.ITranslatable;
import com.dorrolia.util.LanguageCode;

/**
 * Exception thrown when a name has an unsupported domain.
 */
public class UnsupportedNameDomainException extends ImpossibleNameContentException {
    private static final long serialVersionUID = -696360351816468616L;

    /**
     * Null when the exception is built by a constructor that takes no language.
     */
    private final LanguageCode language;

    /** Create a blank exception.
     * @deprecated Scheduled for removal.
     */
    @Deprecated(since = "7.39.0", forRemoval = true)
    public UnsupportedNameDomainException() {
        super();
        this.language = null;
    }

    /** Create an exception with a specified message.
     * @param message error message
     * @deprecated Scheduled for removal.
     */
    @Deprecated(since = "7.39.0", forRemoval = true)
    public UnsupportedNameDomainException(String message) {
        // The first superclass argument carries the name's data. These constructors have no name,
        // so it is null.
        super(null, message);
        this.language = null;
    }

    /** Create a blank exception assigned to a root cause.
     * @param cause root cause exception
     * @deprecated Scheduled for removal.
     */
    @Deprecated(since = "7.39.0", forRemoval = true)
    public UnsupportedNameDomainException(Throwable cause) {
        super(null, null, cause);
        this.language = null;
    }

    /** Create an exception with a specified message assigned to a root cause.
     * @param message error message
     * @param cause root cause exception
     * @deprecated Scheduled for removal.
     */
    @Deprecated(since = "7.39.0", forRemoval = true)
    public UnsupportedNameDomainException(String message, Throwable cause) {
        super(null, message, cause);
        this.language = null;
    }

    /** Create an exception with the language for exception.
     * @param language code for unsupported language.
     * @deprecated Scheduled for removal.
     */
    @Deprecated(since = "7.39.0", forRemoval = true)
    public UnsupportedNameDomainException(LanguageCode language) {
        // No name data or message is passed on. Only the language is kept.
        super();
        this.language = language;
    }

    /** Create an exception with the language for exception and
     * a specified message.
     * @param language code for unsupported language
     * @param message error message
     * @deprecated Scheduled for removal.
     */
    @Deprecated(since = "7.39.0", forRemoval = true)
    public UnsupportedNameDomainException(LanguageCode language, String message) {
        super(null, message);
        this.language = language;
    }

    /** Create an exception with the language for exception, blank
     * message, and assigned to a root cause.
     * @param language code for unsupported language
     * @param cause root cause exception
     * @deprecated Scheduled for removal.
     */
    @Deprecated(since = "7.39.0", forRemoval = true)
    public UnsupportedNameDomainException(LanguageCode language, Throwable cause) {
        super(null, null, cause);
        this.language = language;
    }

    /** Create an exception with the language for exception,
     * a specified message, and assigned to a root cause.
     * @param language code for unsupported language
     * @param message error message
     * @param cause root cause exception
     * @deprecated Scheduled for removal.
     */
    @Deprecated(since = "7.39.0", forRemoval = true)
    public UnsupportedNameDomainException(LanguageCode language, String message, Throwable cause) {
        super(null, message, cause);
        this.language = language;
    }

    /** Create an exception for the given name with a specified message.
     * The language field is copied from the name.
     * @param name name that caused exception
     * @param message error message
     */
    public UnsupportedNameDomainException(ITranslatable name, String message) {
        // The name must be non-null. Its data goes to the superclass and its language is copied
        // here.
        super(name.getData(), message);
        this.language = name.getLanguage();
    }

    /** Create an exception for the given name with a specified message
     * and root cause. The language field is copied from the name.
     * @param name name that caused exception
     * @param message error message
     * @param cause root cause exception
     */
    public UnsupportedNameDomainException(ITranslatable name, String message, Throwable cause) {
        super(name.getData(), message, cause);
        this.language = name.getLanguage();
    }

    /**
     * May be null, depending on which constructor was used.
     */
    public LanguageCode getLanguage() {
        return this.language;
    }
}
