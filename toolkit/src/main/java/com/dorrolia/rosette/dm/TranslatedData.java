package com.dorrolia.rosette.dm;

import com.dorrolia.util.TextDomain;

/**
 * One translation of a name: the text in the target domain, the domains it went from and to, and
 * the confidence of the translation.
 */
public final class TranslatedData {
    private final TextDomain sourceDomain;
    private final TextDomain domain;
    private final String translation;
    private final double confidence;

    private TranslatedData(Builder builder) {
        this.sourceDomain = builder.sourceDomain;
        this.domain = builder.domain;
        this.translation = builder.translation;
        this.confidence = builder.confidence;
    }

    public TextDomain getSourceDomain() {
        return sourceDomain;
    }

    public TextDomain getDomain() {
        return domain;
    }

    public String getTranslation() {
        return translation;
    }

    public double getConfidence() {
        return confidence;
    }

    /**
     * Builds a {@link TranslatedData}.
     */
    public static class Builder {
        private final TextDomain sourceDomain;
        private final TextDomain domain;
        private final String translation;
        private double confidence;

        /**
         * @param sourceDomain the domain of the name translated.
         * @param domain the domain of the translation.
         * @param translation the translated text.
         */
        public Builder(TextDomain sourceDomain, TextDomain domain, String translation) {
            this.sourceDomain = sourceDomain;
            this.domain = domain;
            this.translation = translation;
        }

        public Builder confidence(double confidence) {
            this.confidence = confidence;
            return this;
        }

        public TranslatedData build() {
            return new TranslatedData(this);
        }
    }
}
