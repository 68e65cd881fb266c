/*
 * Reports that scoring was asked for a language pair it cannot handle, and carries both languages
 * so a caller can read them back after catching it. The deprecated constructors take no languages
 * and set both to null, so either getter may return null. The other constructors store the given
 * codes as passed, null included.
 */
package com.dorrolia.rni.match;

import com.dorrolia.util.LanguageCode;

/**
 * Thrown when match scoring is not supported for a pair of languages.
 */
public class UnsupportedDomainPairException extends NameMatchingException {

  /**
   * Fixed value so Java serialization keeps recognizing instances of this class across builds.
   */
  static final long serialVersionUID = 4948456750312293907L;

  /**
   * Returned by getFirstLanguage; null when a deprecated constructor was used.
   */
  private final LanguageCode language1;

  private final LanguageCode language2;

  @Deprecated
  public UnsupportedDomainPairException() {
    super();
    language1 = null;
    language2 = null;
  }

  @Deprecated
  public UnsupportedDomainPairException(Throwable cause) {
    super(cause);
    language1 = null;
    language2 = null;
  }

  /**
   * Records only the language pair, with no message or cause.
   */
  public UnsupportedDomainPairException(LanguageCode language1,
                                        LanguageCode language2) {
    super();
    this.language1 = language1;
    this.language2 = language2;
  }

  public UnsupportedDomainPairException(LanguageCode language1,
                                        LanguageCode language2,
                                        Throwable cause) {
    super(cause);
    this.language1 = language1;
    this.language2 = language2;
  }

  @Deprecated
  public UnsupportedDomainPairException(String note) {
    super(note);
    language1 = null;
    language2 = null;
  }

  public UnsupportedDomainPairException(LanguageCode language1,
                                        LanguageCode language2,
                                        String note) {
    super(note);
    this.language1 = language1;
    this.language2 = language2;
  }

  @Deprecated
  public UnsupportedDomainPairException(String note, Throwable cause) {
    super(note, cause);
    language1 = null;
    language2 = null;
  }

  public UnsupportedDomainPairException(LanguageCode language1,
                                        LanguageCode language2,
                                        String note,
                                        Throwable cause) {
    super(note, cause);
    this.language1 = language1;
    this.language2 = language2;
  }

  /**
   * Returns the first language of the unsupported pair.
   *
   * @return the first language
   */
  public LanguageCode getFirstLanguage() {
    return this.language1;
  }

  /**
   * Returns the second language of the unsupported pair.
   *
   * @return the second language
   */
  public LanguageCode getSecondLanguage() {
    return this.language2;
  }

}
