/*
 * Holds one sentence span as an immutable attribute; the builder takes both offsets up front, and
 * build passes it to the private constructor, which copies them.
 */
package com.dorrolia.rosette.dm;

/**
 * A sentence: the character span [startOffset, endOffset) of the text.
 */
public final class Sentence extends BaseAttribute {
    /**
     * The end is exclusive, so a sentence [0, 12) spans the twelve characters at indexes 0 to 11.
     */
    private final int startOffset;
    private final int endOffset;

    private Sentence(Builder builder) {
        this.startOffset = builder.startOffset;
        this.endOffset = builder.endOffset;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    /**
     * Builds a {@link Sentence}.
     */
    public static class Builder {
        private final int startOffset;
        private final int endOffset;

        public Builder(int startOffset, int endOffset) {
            this.startOffset = startOffset;
            this.endOffset = endOffset;
        }

        public Sentence build() {
            return new Sentence(this);
        }
    }
}
