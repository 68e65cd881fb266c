/*
 * Holds a text together with the list attributes that annotators attach to it, plus string
 * metadata about the whole document. Instances are made only through the nested Builder. A builder
 * starts either empty or from an existing text through its copy constructor, gets attributes from
 * chained setters, and is finished with build(). The private constructor reads the builder's
 * fields once. List attributes are passed by reference, while the metadata map is copied, so later
 * builder calls do not reach a text already built.
 */
package com.dorrolia.rosette.dm;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A text and the attributes annotators found in it. Each attribute is null until an annotator
 * sets it. Immutable: annotators build a new one, usually starting from a copy of their input.
 */
public final class AnnotatedText {
    /**
     * Always non-null when built through the Builder, because the builder's data starts as an
     * empty string and data() stores toString() of its argument.
     */
    private final String data;
    /**
     * Each list attribute stays null unless a builder setter or the copy constructor supplied one.
     */
    private final ListAttribute<Token> tokens;
    private final ListAttribute<Sentence> sentences;
    private final ListAttribute<ScriptRegion> scriptRegions;
    private final ListAttribute<LayoutRegion> layoutRegions;
    private final ListAttribute<CategorizerResult> categorizerResults;
    private final ListAttribute<TranslatedTokens> translatedTokens;
    private final Map<String, String> documentMetadata;

    private AnnotatedText(Builder builder) {
        this.data = builder.data;
        this.tokens = builder.tokens;
        this.sentences = builder.sentences;
        this.scriptRegions = builder.scriptRegions;
        this.layoutRegions = builder.layoutRegions;
        this.categorizerResults = builder.categorizerResults;
        this.translatedTokens = builder.translatedTokens;
        // Copying into a fresh LinkedHashMap keeps insertion order and detaches the map from the
        // builder. Wrapping it makes getDocumentMetadata read-only for callers.
        this.documentMetadata = Collections.unmodifiableMap(new LinkedHashMap<>(builder.documentMetadata));
    }

    public CharSequence getData() {
        return data;
    }

    public ListAttribute<Token> getTokens() {
        return tokens;
    }

    public ListAttribute<Sentence> getSentences() {
        return sentences;
    }

    public ListAttribute<ScriptRegion> getScriptRegions() {
        return scriptRegions;
    }

    public ListAttribute<LayoutRegion> getLayoutRegions() {
        return layoutRegions;
    }

    public ListAttribute<CategorizerResult> getCategorizerResults() {
        return categorizerResults;
    }

    public ListAttribute<TranslatedTokens> getTranslatedTokens() {
        return translatedTokens;
    }

    /**
     * @return facts about the document as a whole, e.g. which component processed it; empty when
     * there are none.
     */
    public Map<String, String> getDocumentMetadata() {
        return documentMetadata;
    }

    /**
     * Builds an {@link AnnotatedText}.
     */
    public static class Builder {
        private String data = "";
        private ListAttribute<Token> tokens;
        private ListAttribute<Sentence> sentences;
        private ListAttribute<ScriptRegion> scriptRegions;
        private ListAttribute<LayoutRegion> layoutRegions;
        private ListAttribute<CategorizerResult> categorizerResults;
        private ListAttribute<TranslatedTokens> translatedTokens;
        private final Map<String, String> documentMetadata = new LinkedHashMap<>();

        public Builder() {
        }

        /**
         * Starts from the text and every attribute of the input.
         */
        public Builder(AnnotatedText text) {
            // The copy shares the same attribute list objects with the source text. Only the
            // metadata entries are copied into this builder's own map.
            this.data = text.data;
            this.tokens = text.tokens;
            this.sentences = text.sentences;
            this.scriptRegions = text.scriptRegions;
            this.layoutRegions = text.layoutRegions;
            this.categorizerResults = text.categorizerResults;
            this.translatedTokens = text.translatedTokens;
            this.documentMetadata.putAll(text.documentMetadata);
        }

        public Builder data(CharSequence text) {
            // toString() takes the text as it is at this call, so later edits to a StringBuilder
            // passed in do not change the built text.
            this.data = text.toString();
            return this;
        }

        public Builder tokens(ListAttribute<Token> list) {
            this.tokens = list;
            return this;
        }

        public Builder sentences(ListAttribute<Sentence> list) {
            this.sentences = list;
            return this;
        }

        public Builder scriptRegions(ListAttribute<ScriptRegion> list) {
            this.scriptRegions = list;
            return this;
        }

        public Builder layoutRegions(ListAttribute<LayoutRegion> list) {
            this.layoutRegions = list;
            return this;
        }

        public Builder categorizerResults(ListAttribute<CategorizerResult> list) {
            this.categorizerResults = list;
            return this;
        }

        public Builder translatedTokens(ListAttribute<TranslatedTokens> list) {
            this.translatedTokens = list;
            return this;
        }

        public Builder documentMetadata(String key, String value) {
            // A repeated key replaces the earlier value but keeps that key's original position in
            // iteration order.
            documentMetadata.put(key, value);
            return this;
        }

        public AnnotatedText build() {
            // Each call makes its own metadata copy, so one builder can build several texts. Those
            // texts share the same list attribute objects.
            return new AnnotatedText(this);
        }
    }
}
