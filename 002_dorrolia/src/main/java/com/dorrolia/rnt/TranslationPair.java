package com.dorrolia.rnt;

import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.TextDomain;

import java.util.List;

/**
 * Ordering and equality use only source and target; the languages of origin are ignored, so two
 * pairs that differ only there compare as 0, are equal and collide in sets and map keys.
 */
public class TranslationPair implements Comparable<TranslationPair> {

    private TextDomain source;
    private TextDomain target;
    private List<LanguageCode> langsOfOrigin;

    /**
     * Constructs a translation pair from its constituent parts.
     *
     * @param source the input domain
     * @param target the output domain
     * @param langsOfOrigin the languages of origin (if any)
     */
    public TranslationPair(TextDomain source, TextDomain target, List<LanguageCode> langsOfOrigin) {
        super();
        this.source = source;
        this.target = target;
        this.langsOfOrigin = langsOfOrigin;
    }

    @Override
    public int compareTo(TranslationPair o) {
        int cv;
        // Source decides first; target only breaks ties, so sorting groups pairs by source domain.
        cv = this.source.compareTo(o.source);
        if (cv != 0) {
            return cv;
        }
        return this.target.compareTo(o.target);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TranslationPair) {
            TranslationPair o = (TranslationPair) obj;
            return this.source.equals(o.source) && this.target.equals(o.target);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines source then target; swapping the two order-sensitive steps would give a
        // different hash.
        int result = 17;
        result = 37 * result + source.hashCode();
        result = 37 * result + target.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "[" + source.toString() + " - " + target.toString() + "]";
    }

    /**
     * @return the source
     */
    public TextDomain getSource() {
        return source;
    }

    /**
     * @param source the source to set
     */
    public void setSource(TextDomain source) {
        this.source = source;
    }

    /**
     * @return the target
     */
    public TextDomain getTarget() {
        return target;
    }

    /**
     * @param target the target to set
     */
    public void setTarget(TextDomain target) {
        this.target = target;
    }

    /**
     * @return the languages of origin
     */
    public List<LanguageCode> getLangsOfOrigin() {
        return langsOfOrigin;
    }

    /**
     * @param langsOfOrigin the languages of origin to set
     */
    public void setLangsOfOrigin(List<LanguageCode> langsOfOrigin) {
        this.langsOfOrigin = langsOfOrigin;
    }
}
