/*
 * Holds one script run as an immutable attribute: the builder takes the offsets and the script
 * together in its constructor, and build hands the builder to the private constructor, which
 * copies the three fields.
 */
package com.dorrolia.rosette.dm;

import com.dorrolia.util.ISO15924;

/**
 * A run of text in one script: the character span [startOffset, endOffset) and its script.
 */
public final class ScriptRegion extends BaseAttribute {
    /**
     * The span is half-open, so a region [4, 9) covers the five characters at indexes 4 to 8, and
     * its length is endOffset minus startOffset.
     */
    private final int startOffset;
    private final int endOffset;
    private final ISO15924 script;

    private ScriptRegion(Builder builder) {
        this.startOffset = builder.startOffset;
        this.endOffset = builder.endOffset;
        this.script = builder.script;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public ISO15924 getScript() {
        return script;
    }

    /**
     * Builds a {@link ScriptRegion}.
     */
    public static class Builder {
        private final int startOffset;
        private final int endOffset;
        private final ISO15924 script;

        /**
         * Stores the values as given; nothing here checks the order of the offsets or whether the
         * script is null.
         */
        public Builder(int startOffset, int endOffset, ISO15924 script) {
            this.startOffset = startOffset;
            this.endOffset = endOffset;
            this.script = script;
        }

        public ScriptRegion build() {
            return new ScriptRegion(this);
        }
    }
}
