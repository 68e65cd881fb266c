package com.dorrolia.rosette.dm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One morphological analysis of a token: lemma, part of speech in a tag set, the raw analysis
 * string, and the components of a compound.
 */
public class MorphoAnalysis extends BaseAttribute {
    private final String lemma;
    private final String partOfSpeech;
    private final String secondaryPartOfSpeech;
    private final TagSet tagSet;
    private final String raw;
    private final List<Token> components;

    protected MorphoAnalysis(Builder<?, ?> builder) {
        this.lemma = builder.lemma;
        this.partOfSpeech = builder.partOfSpeech;
        this.secondaryPartOfSpeech = builder.secondaryPartOfSpeech;
        this.tagSet = builder.tagSet;
        this.raw = builder.raw;
        this.components = builder.components == null
                ? null : Collections.unmodifiableList(new ArrayList<>(builder.components));
    }

    public String getLemma() {
        return lemma;
    }

    public String getPartOfSpeech() {
        return partOfSpeech;
    }

    public String getSecondaryPartOfSpeech() {
        return secondaryPartOfSpeech;
    }

    public TagSet getTagSet() {
        return tagSet;
    }

    public String getRaw() {
        return raw;
    }

    /**
     * @return the components of a compound, or null when it was not decomposed.
     */
    public List<Token> getComponents() {
        return components;
    }

    /**
     * Builds a {@link MorphoAnalysis}; the subclasses' builders extend it.
     * @param <M> the analysis type built.
     * @param <B> the builder's own type, returned by the setters.
     */
    public static class Builder<M extends MorphoAnalysis, B extends Builder<M, B>> {
        private String lemma;
        private String partOfSpeech;
        private String secondaryPartOfSpeech;
        private TagSet tagSet;
        private String raw;
        private List<Token> components;

        public Builder() {
        }

        /**
         * Starts from a copy of every field of the analysis.
         */
        public Builder(MorphoAnalysis analysis) {
            this.lemma = analysis.lemma;
            this.partOfSpeech = analysis.partOfSpeech;
            this.secondaryPartOfSpeech = analysis.secondaryPartOfSpeech;
            this.tagSet = analysis.tagSet;
            this.raw = analysis.raw;
            this.components = analysis.components == null ? null : new ArrayList<>(analysis.components);
        }

        @SuppressWarnings("unchecked")
        private B self() {
            return (B) this;
        }

        public B lemma(String lemma) {
            this.lemma = lemma;
            return self();
        }

        public B partOfSpeech(String partOfSpeech) {
            this.partOfSpeech = partOfSpeech;
            return self();
        }

        public B secondaryPartOfSpeech(String secondaryPartOfSpeech) {
            this.secondaryPartOfSpeech = secondaryPartOfSpeech;
            return self();
        }

        public B tagSet(TagSet tagSet) {
            this.tagSet = tagSet;
            return self();
        }

        public B raw(String raw) {
            this.raw = raw;
            return self();
        }

        public B addComponent(Token component) {
            if (components == null) {
                components = new ArrayList<>();
            }
            components.add(component);
            return self();
        }

        /**
         * Subclass builders override this to build their own kind.
         */
        @SuppressWarnings("unchecked")
        public M build() {
            return (M) new MorphoAnalysis(this);
        }
    }
}
