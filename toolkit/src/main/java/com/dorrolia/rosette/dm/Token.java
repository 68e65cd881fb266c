package com.dorrolia.rosette.dm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A token: its text, its character span [startOffset, endOffset) in the source text, and what is
 * known about it. The text may differ from the source characters, e.g. after normalization.
 */
public final class Token extends BaseAttribute {
    private final int startOffset;
    private final int endOffset;
    private final String text;
    private final List<String> normalized;
    private final List<MorphoAnalysis> analyses;
    private final String source;
    private final Map<String, Object> extendedProperties;

    private Token(Builder builder) {
        this.startOffset = builder.startOffset;
        this.endOffset = builder.endOffset;
        this.text = builder.text;
        this.normalized = copyOrNull(builder.normalized);
        this.analyses = copyOrNull(builder.analyses);
        this.source = builder.source;
        this.extendedProperties = Collections.unmodifiableMap(new LinkedHashMap<>(builder.extendedProperties));
    }

    private static <T> List<T> copyOrNull(List<T> list) {
        return list == null ? null : Collections.unmodifiableList(new ArrayList<>(list));
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public String getText() {
        return text;
    }

    /**
     * @return the normalized forms, or null when none were given.
     */
    public List<String> getNormalized() {
        return normalized;
    }

    /**
     * @return the morphological analyses, or null when the token was not analyzed.
     */
    public List<MorphoAnalysis> getAnalyses() {
        return analyses;
    }

    /**
     * @return what produced the token, or null.
     */
    public String getSource() {
        return source;
    }

    /**
     * @return further properties by name; empty, never null, when there are none.
     */
    public Map<String, Object> getExtendedProperties() {
        return extendedProperties;
    }

    /**
     * Builds a {@link Token}.
     */
    public static class Builder {
        private int startOffset;
        private int endOffset;
        private String text;
        private List<String> normalized;
        private List<MorphoAnalysis> analyses;
        private String source;
        private Map<String, Object> extendedProperties = new LinkedHashMap<>();

        public Builder(int startOffset, int endOffset, String text) {
            this.startOffset = startOffset;
            this.endOffset = endOffset;
            this.text = text;
        }

        /**
         * Starts from a copy of every field of the token.
         */
        public Builder(Token token) {
            this(token.startOffset, token.endOffset, token.text);
            normalized(token.normalized);
            analyses(token.analyses);
            this.source = token.source;
            this.extendedProperties.putAll(token.extendedProperties);
        }

        public Builder startOffset(int startOffset) {
            this.startOffset = startOffset;
            return this;
        }

        public Builder endOffset(int endOffset) {
            this.endOffset = endOffset;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder addNormalized(String form) {
            if (normalized == null) {
                normalized = new ArrayList<>();
            }
            normalized.add(form);
            return this;
        }

        /**
         * Replaces the normalized forms; null means none.
         */
        public Builder normalized(List<String> forms) {
            this.normalized = forms == null ? null : new ArrayList<>(forms);
            return this;
        }

        public Builder addAnalysis(MorphoAnalysis analysis) {
            if (analyses == null) {
                analyses = new ArrayList<>();
            }
            analyses.add(analysis);
            return this;
        }

        /**
         * Replaces the analyses; null means none.
         */
        public Builder analyses(List<MorphoAnalysis> newAnalyses) {
            this.analyses = newAnalyses == null ? null : new ArrayList<>(newAnalyses);
            return this;
        }

        public Builder source(String source) {
            this.source = source;
            return this;
        }

        public Builder extendedProperty(String name, Object value) {
            extendedProperties.put(name, value);
            return this;
        }

        /**
         * Replaces all extended properties.
         */
        public Builder extendedProperties(Map<String, Object> properties) {
            this.extendedProperties = new LinkedHashMap<>(properties);
            return this;
        }

        public Token build() {
            return new Token(this);
        }
    }
}
