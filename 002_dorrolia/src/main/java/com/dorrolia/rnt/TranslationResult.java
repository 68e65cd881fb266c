package com.dorrolia.rnt;

import com.dorrolia.util.TextDomain;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * An RNT translation result. This consists of the following:
 * <ul>
 *   <li> A translation string </li>
 *   <li> A translation text domain </li>
 *   <li> A <em>confidence</em> score </li>
 *   <li> Any number of <em>additional informational</em> objects </li>
 * </ul>
 *
 * <p>The translation string consists of the output characters representing the translation.
 * The translation text domain identifies the script, language,
 * and transliteration scheme of the translation.</p>
 */
public class TranslationResult {
    /**
     * Stays null until set, so getTranslation, equals and toString must cope with a null
     * translation.
     */
    private String translation = null;

    private TextDomain translationDomain;

    private double confidence = 0;

    /**
     * Keyed by the runtime class of each value, so one value is kept per concrete class.
     */
    private Map<Class<?>, Object> additionalInformation = new HashMap<Class<?>, Object>();

    /**
     * Get the text domain of the translation.
     *
     * @return	the text domain
     */
    public TextDomain getTranslationDomain()
    {
         return this.translationDomain;
    }

    /**
     * Set the text domain of the translation.
     *
     * @param translationDomain  the text domain
     */
    public void setTranslationDomain(TextDomain translationDomain)
    {
        this.translationDomain = translationDomain;
    }


    /**
     * Get the confidence that RNT has in the translation.
     *
     * @return the confidence value
     */
    public double getConfidence()
    {
        return this.confidence;
    }

    /**
     * Set the confidence that RNT has in the translation.
     *
     * @param d the confidence value
     */
    public void setConfidence(double d)
    {
        this.confidence = d;
    }

    /**
     * Get the translation represented as a Java String.
     *
     * @return the translation
     */
    public String getTranslation() {
        return this.translation;
    }

    /**
     * Set the translation.
     *
     * @param translation a string
     */
    public void setTranslation(String translation) {
        this.translation = translation;
    }

    /**
     * Get all additional information values.
     */
    public Collection<Object> getAllAdditionalInformation() {
        return additionalInformation.values();
    }

    /**
     * Get the additional information object of the desired class. May return null if no object
     * of the desired class is present.
     *
     * @param key The desired class
     * @return The object of the desired class, or null if not present
     */
    public <T> T getAdditionalInformation(Class<T> key) {
        // The lookup matches the exact class only: asking for a supertype or interface of a stored
        // value returns null, since values are stored under value.getClass().
        T t = key.cast(additionalInformation.get(key));
        return t;
    }

    /**
     * Set an additional information object.
     * Only one value is stored per class. A subsequent call to this method with an object
     * of the same class will replace the earlier value.
     *
     * @param value The object to set.
     */
    public <T> void setAdditionalInformation(T value) {
        // A null value throws NullPointerException here on getClass(); a value of the same runtime
        // class replaces the earlier one.
        additionalInformation.put(value.getClass(), value);
    }


    /**
     * Should never be used.
     * @deprecated
     *
     * @return always null
     */
    @Deprecated
    public String[] getInternalExtraInfo() {
        return null;
    }

    /**
     * Confidence is printed to four decimal places, so 0.123456 shows as 0.1235.
     */
    @Override
    public String toString() {
        return String.format("<translation: %s %s %.4f %s>", translation, translationDomain, confidence, additionalInformation.values());
    }


    /**
     * Equality ignores the translation domain and the additional information, so results that
     * differ only there are equal.
     */
    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (!(obj instanceof TranslationResult)) {
        return false;
      }
      // Doubles are compared with ==, so NaN confidences never match and 0.0 equals -0.0, while
      // Objects.hash boxes them and treats those cases the other way.
      return Objects.equals(this.translation, ((TranslationResult) obj).getTranslation())
              && this.confidence == (((TranslationResult) obj).getConfidence());
    }

    @Override
    public int hashCode() {
      return Objects.hash(this.translation, this.confidence);
    }

}
