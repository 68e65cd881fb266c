package com.dorrolia.rni.index;

import com.dorrolia.rni.match.Name;
import com.dorrolia.util.LanguageCode;

/**
 * An {@code UnsupportedNameDomainException} is raised when the only possible matches
 * to a name are due to taking the name to be in one domain rather than in another.
 * Thus if the name is taken to be in the suggested domain, matching will take place even
 * though if it is taken to be in a more-likely domain, no matching will take place.
 */
public class UnsupportedNameDomainException extends ImpossibleNameContentException {
    private static final long serialVersionUID = -696360351816468616L;
    private final LanguageCode language;

    /** Create an exception with all null fields.
     *
     * @deprecated Use constructor with required Name.
     */
    @Deprecated
    public UnsupportedNameDomainException() {
        super();
        this.language = null;
    }

    /** Create an exception with a message.
     *
     * @param message the message to associate with the exception
     * @deprecated Use constructor with required Name.
     */
    @Deprecated
    public UnsupportedNameDomainException(String message) {
        // The null first argument leaves the name data unset.
        super(null, message);
        this.language = null;
    }

    /** Create an exception with a cause.
     *
     * @param cause the underlying cause
     * @deprecated Use constructor with required Name.
     */
    @Deprecated
    public UnsupportedNameDomainException(Throwable cause) {
        super(null, null, cause);
        this.language = null;
    }

    /** Create an exception with a message and a cause.
     *
     * @param message The message to associate with the exception.
     * @param cause   The underlying cause of the exception.
     * @deprecated Use constructor with required Name.
     */
    @Deprecated
    public UnsupportedNameDomainException(String message, Throwable cause) {
        super(null, message, cause);
        this.language = null;
    }

    /**
     * Create an exception with an associated language.
     *
     * @param language the language
     * @deprecated Use constructor with required Name.
     */
    @Deprecated
    public UnsupportedNameDomainException(LanguageCode language) {
        super();
        this.language = language;
    }

    /**
     * Create an exception with a language and a message.
     *
     * @param language The language
     * @param message The message to associate with the exception
     * @deprecated Use constructor with required Name.
     */
    @Deprecated
    public UnsupportedNameDomainException(LanguageCode language, String message) {
        super(null, message);
        this.language = language;
    }

    /**
     * Create an exception with a language and a cause.
     *
     * @param language The language
     * @param cause The underlying cause of the exception
     * @deprecated Use constructor with required Name.
     */
    @Deprecated
    public UnsupportedNameDomainException(LanguageCode language, Throwable cause) {
        super(null, null, cause);
        this.language = language;
    }

    /**
     * Create an exception with a language, a message, and underlying cause.
     *
     * @param language The language
     * @param message The message to associate with the exception
     * @param cause The underlying cause of the exception
     * @deprecated Use constructor with required Name.
     */
    @Deprecated
    public UnsupportedNameDomainException(LanguageCode language, String message, Throwable cause) {
        super(null, message, cause);
        this.language = language;
    }

    /**
     * Create a new instance with a message. The {@link Name} is used to get
     * detail information of this exception.
     *
     * @param name
     * The {@link Name} object.
     * @param message
     * A message for this exception, associated with <code>name</code>.
     */
    public UnsupportedNameDomainException(Name name, String message) {
        // The name's data is passed as the first super argument, and its language is kept for
        // getLanguage.
        super(name.getData(), message);
        this.language = name.getLanguage();
    }

    /**
     * Create a new instance with a message and an underlying cause. The
     * {@link Name} is used to get detail information of this exception.
     *
     * @param name
     * The {@link Name} object.
     * @param message
     * A message for this exception, associated with <code>name</code>.
     * @param cause
     * The underlying cause of this exception.
     */
    public UnsupportedNameDomainException(Name name, String message, Throwable cause) {
        super(name.getData(), message, cause);
        this.language = name.getLanguage();
    }

    public LanguageCode getLanguage() {
        // Null when the exception was built with a constructor that takes no language.
        return language;
    }
}
