package com.dorrolia.rosette.dm;

/**
 * A span [startOffset, endOffset) of the text with one layout: running prose or structured text
 * such as lists and tables.
 */
public final class LayoutRegion extends BaseAttribute {

    /**
     * The layout of a region.
     */
    public enum Layout {
        /** Fragments such as list items, table cells or headings. */
        STRUCTURED,
        /** Running prose. */
        UNSTRUCTURED
    }

    private final int startOffset;
    private final int endOffset;
    private final Layout layout;

    private LayoutRegion(Builder builder) {
        this.startOffset = builder.startOffset;
        this.endOffset = builder.endOffset;
        this.layout = builder.layout;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public Layout getLayout() {
        return layout;
    }

    /**
     * Builds a {@link LayoutRegion}.
     */
    public static class Builder {
        private final int startOffset;
        private final int endOffset;
        private final Layout layout;

        public Builder(int startOffset, int endOffset, Layout layout) {
            this.startOffset = startOffset;
            this.endOffset = endOffset;
            this.layout = layout;
        }

        public LayoutRegion build() {
            return new LayoutRegion(this);
        }
    }
}
