package com.dorrolia.rni.match;

import com.dorrolia.util.LanguageCode;

/**
 * Exception indicating that it is impossible to compare the given pair of domains.
 */
public class UnsupportedDomainPairException extends NameMatchingException {
    /**
     * Fixed serial version; changing it makes previously serialized instances of this exception
     * fail to deserialize.
     */
    static final long serialVersionUID = 4948456750312293907L;

    /**
     * Both languages are null when a deprecated constructor was used. The other constructors store
     * whatever is passed, null included.
     */
    private final LanguageCode language1;
    private final LanguageCode language2;
    
    /**
     * @deprecated Use {@link UnsupportedDomainPairException(LanguageCode,LanguageCode)} instead. 
     */
    @Deprecated(since = "7.39.0", forRemoval = true)
    public UnsupportedDomainPairException() {
        super();
        // Chained assignment because both final fields must be set in every constructor, and the
        // deprecated forms carry no language pair.
        language1 = language2 = null;
    }

    /**
     * @deprecated Use {@link UnsupportedDomainPairException(LanguageCode,LanguageCode,Throwable)} instead. 
     */
    @Deprecated(since = "7.39.0", forRemoval = true)
    public UnsupportedDomainPairException(Throwable t) {
        super(t);
        language1 = language2 = null;
    }

    /**
     * @deprecated Use {@link UnsupportedDomainPairException(LanguageCode,LanguageCode,String)} instead. 
     */
    @Deprecated(since = "7.39.0", forRemoval = true)
    public UnsupportedDomainPairException(String note) {
        super(note);
        language1 = language2 = null;
    }

    /**
     * @deprecated Use {@link UnsupportedDomainPairException(LanguageCode,LanguageCode,String,Throwable)} instead. 
     */
    @Deprecated(since = "7.39.0", forRemoval = true)
    public UnsupportedDomainPairException(String note, Throwable t) {
        super(note, t);
        language1 = language2 = null;
    }
    
    /**
     * Creates a new instance of the UnsupportedDomainPairException.
     * @param language1 language of the first domain.
     * @param language2 language of the second domain.
     */
    public UnsupportedDomainPairException(LanguageCode language1, LanguageCode language2) {
        // Passes no message or cause, so the language pair is the only detail carried.
        super();
        this.language1 = language1;
        this.language2 = language2;
    }

    /**
     * Creates a new instance of the UnsupportedDomainPairException.
     * @param language1 language of the first domain.
     * @param language2 language of the second domain.
     * @param t {@link Throwable} that caused the exception.
     */
    public UnsupportedDomainPairException(LanguageCode language1, LanguageCode language2, Throwable t) {
        super(t);
        this.language1 = language1;
        this.language2 = language2;
    }

    /**
     * Creates a new instance of the UnsupportedDomainPairException.
     * @param language1 language of the first domain.
     * @param language2 language of the second domain.
     * @param note the detail message.
     */
    public UnsupportedDomainPairException(LanguageCode language1, LanguageCode language2, String note) {
        super(note);
        this.language1 = language1;
        this.language2 = language2;
    }

    /**
     * Creates a new instance of the UnsupportedDomainPairException.
     * @param language1 language of the first domain.
     * @param language2 language of the second domain.
     * @param note the detail message.
     * @param t {@link Throwable} that caused the exception.
     */
    public UnsupportedDomainPairException(LanguageCode language1, LanguageCode language2, String note, Throwable t) {
        super(note, t);
        this.language1 = language1;
        this.language2 = language2;
    }

    /**
     * May return null, as noted on the fields, so callers should check before use.
     */
    public LanguageCode getFirstLanguage() {
        return this.language1;
    }
    
    public LanguageCode getSecondLanguage() {
        return this.language2;
    }
}
