package com.dorrolia.rnt;

import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.TextDomain;

import java.util.List;

/**
 * <p>
 * Stores a translation pair, consisting of a pair of {@link TextDomain}'s
 * which the translator supports
 * </p>

 */
public class TranslationPair implements Comparable<TranslationPair> {

    private TextDomain source;
    private TextDomain target;

    /**
     * Languages that are potential "languages of origin" that should be in the text domain when creating the source object
     */
    private List<LanguageCode> langsOfOrigin;


    /**
     * The source and target must be specified, along with a list of source languages that correpond to the supported
     * translation pair. Many source languages can map to the same target language.
     * @param source           source text doman
     * @param target           target text domain
     * @param langsOfOrigin    languages of origin
     */
    public TranslationPair(TextDomain source, TextDomain target, List<LanguageCode> langsOfOrigin) {
        this.source = source;
        this.target = target;
        this.langsOfOrigin = langsOfOrigin;
    }

    /**
     * Compares the two TextDomain's, first the source and then the target.
     * TranslationPair's are then considered equal if both of these text domains are equal, and are sorted by the comparison of the source, followed if necessary by the target.
     */
    @Override
    public int compareTo(TranslationPair o) {
        // Ordered by source, then by target. The languages of origin take no part in ordering,
        // equals or hashCode.
        int cv = this.source.compareTo(o.source);
        if (cv != 0) {
            return cv;
        }
        return this.target.compareTo(o.target);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TranslationPair) {
            TranslationPair o = (TranslationPair) obj;
            // Consistent with compareTo as long as TextDomain's equals agrees with its compareTo.
            // A null source or target throws here and in hashCode.
            return this.source.equals(o.source) && this.target.equals(o.target);
        }
        else return false;
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Example: source hash 1, target hash 2 gives (37*17+1)*37+2 = 23310.
        result = 37 * result + source.hashCode();
        result = 37 * result + target.hashCode();
        return result;
    }


    @Override
    public String toString() {
        return "[" + source.toString() + " - " + target.toString() + "]";
    }

    /**
     * Get the source domain (from TextDomain)
     *
     * @return source text domain
     */
    public TextDomain getSource() {
        return source;
    }

    /**
     * Set the source domain
     *
     * @param source the source domain
     */
    public void setSource(TextDomain source) {
        // Changing source or target changes equals and hashCode. Do not mutate a pair while it is
        // a hash key or in a sorted set.
        this.source = source;
    }

    /**
     * Get the target domain (to TextDomain)
     *
     * @return target text domain
     */
    public TextDomain getTarget() {
        return target;
    }

    /**
     * Set the target domain
     *
     * @param target the target domain
     */
    public void setTarget(TextDomain target) {
        this.target = target;
    }


    public List<LanguageCode> getLangsOfOrigin() {
        return langsOfOrigin;
    }

    /**
     * Set the languages of origin that correspond to this translation pair.
     *
     * @param langsOfOrigin the languages of origin
     */
    public void setLangsOfOrigin(List<LanguageCode> langsOfOrigin) {
        this.langsOfOrigin = langsOfOrigin;
    }

}
