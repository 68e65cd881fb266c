package com.dorrolia.rnt;

import com.dorrolia.util.TextDomain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

/**
 * Class that contains the results of a translation.
 * The <code>additionalInformation</code> attributes contains all the additional information
 * found in an {@link IntermediateResult} object produced along the way of translating an {@link ITranslatable}.
 */
public class TranslationResult implements Comparable<TranslationResult> {

    /**
     * Additional information that may have been returned along the way of producing the intermediate result.
     */
    private final Map<Class<?>, Object> additionalInformation;
    /**
     * A string representation of the {@link ITranslatable}'s translation.
     */
    @Getter @Setter
    private String translation = null;
    /**
     * This holds a value for the original's domain information
     */
    @Getter @Setter
    private TextDomain sourceDomain;
    /**
     * This holds a value for the translation's domain information
     */
    @Getter @Setter
    private TextDomain translationDomain;
    /**
     * The confidence value of this reading.
     */
    @Getter @Setter
    private double confidence = 0.0;

    /**
     * Default constructor.
     */
    public TranslationResult() {
        additionalInformation = new HashMap<>();
    }

    /**
     * @return Return all of the available additional information.
     */
    public Collection<Object> getAllAdditionalInformation() {
        return additionalInformation.values();
    }

    /**
     * @param key the key to return the value for.
     * @param <T> a type.
     * @return an instance of {@code T} if the value is present, else {@code null}
     */
    public <T> T getAdditionalInformation(Class<T> key) {
        Class<?> k;
        if (additionalInformation.containsKey(key)) {
            k = key;
        } else {
            // With no exact key, any stored key that is a subclass of the requested type is used.
            // If several qualify, findAny picks one unspecified. With none, the lookup falls back
            // to key, so get returns null.
            k = additionalInformation.keySet().stream().filter(key::isAssignableFrom).findAny().orElse(key);
        }
        // The cast cannot fail, because every stored value is keyed by its own runtime class and
        // that class is assignable to key.
        return key.cast(additionalInformation.get(k));
    }

    /**
     * @param value a value to add to the additional information.
     * @param <T>   the type of the data object, which is used as the key into the additional information.
     */
    public <T> void setAdditionalInformation(T value) {
        // The key is the value's runtime class, so a later value of the same class replaces the
        // earlier one. A null value throws NullPointerException from getClass().
        additionalInformation.put(value.getClass(), value);
    }

    /**
     * This method is for internal use only, therefore we will just return a null value here
     * and then mark this method for removal.
     *
     * @return always {@code null}
     * @deprecated for internal use only.
     */
    @Deprecated(forRemoval = true, since = "7.39.0")
    public String[] getInternalExtraInfo() {
        return null;
    }

    @Override
    public String toString() {
        // Confidence is printed to four decimals; the additional information is printed as its
        // values only.
        return String.format("<translation: %s %s %s %.4f %s>",
                translation,
                sourceDomain,
                translationDomain,
                confidence,
                additionalInformation.values());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TranslationResult)) {
            return false;
        }
        // Equality uses translation and confidence only; domains and additional information are
        // ignored. hashCode must use the same fields.
        return Objects.equals(translation, ((TranslationResult) obj).getTranslation())
                && confidence == ((TranslationResult) obj).getConfidence();
    }

    @Override
    public int compareTo(TranslationResult o) {
        // The arguments are reversed so that sorting gives descending confidence, e.g. 0.9 sorts
        // before 0.5.
        return Double.compare(o.confidence, this.confidence);
    }

    @Override
    public int hashCode() {
        // Same fields as equals, so equal results share a hash.
        return Objects.hash(translation, confidence);
    }

    /**
     * Combine this result with another: the translations are joined with a space,
     * the confidences are averaged and the domains are taken from this result.
     *
     * @param other a second result to combine
     * @return a combined result.
     */
    public TranslationResult combineWith(TranslationResult other) {
        TranslationResult result = new TranslationResult();
        result.setTranslation(this.getTranslation() + " " + other.getTranslation());
        // Plain mean of the two confidences, e.g. 0.8 and 0.6 give 0.7. Additional information is
        // not carried into the new result.
        result.setConfidence((this.getConfidence() + other.getConfidence()) * 0.5);
        result.setSourceDomain(this.getSourceDomain());
        result.setTranslationDomain(this.getTranslationDomain());
        return result;
    }

    /**
     * @param a                 A list of TranslationResults
     * @param b                 a second list
     * @param maximumResultSize the maximum number of results to return
     * @return The cross-product of two lists of TranslationResults, sorted by descending confidence;
     *         if either list is null or empty, the other list is returned.
     */
    public static List<TranslationResult> crossProduct(List<TranslationResult> a, List<TranslationResult> b, int maximumResultSize) {
        // The other list is returned as the same instance, and it is not truncated to
        // maximumResultSize. If both lists are null or empty, b is returned.
        if (a == null || a.isEmpty()) {
            return b;
        }
        if (b == null || b.isEmpty()) {
            return a;
        }

        // One combined result per pair, e.g. 3 and 4 inputs give 12.
        List<TranslationResult> results = new ArrayList<>(a.size() * b.size());

        for (TranslationResult tra : a) {
            for (TranslationResult trb : b) {
                results.add(tra.combineWith(trb));
            }
        }

        // Descending confidence via compareTo. The sort is stable, so ties keep a-major, b-minor
        // order.
        Collections.sort(results);
        if (results.size() > maximumResultSize) {

            // subList is a view backed by the full list. maximumResultSize must not be negative,
            // or subList throws.
            results = results.subList(0, maximumResultSize);
        }
        return results;
    }

}
