package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import java.util.Arrays;

/**
 * How a dictionary word decomposes: the lengths of its components, in order. {@link #DEFAULT}
 * (no pattern stored) leaves the decision to the segmenter; a null DecompPattern marks an atomic
 * word.
 */
final class DecompPattern {
    static final DecompPattern DEFAULT = new DecompPattern(null);

    private final byte[] pattern;

    private DecompPattern(byte[] pattern) {
        this.pattern = pattern;
    }

    /**
     * @param pattern component lengths from the dictionary, or null
     * @return DEFAULT for no pattern, null (atomic) for a pattern with a component length below 1
     */
    static DecompPattern toDecompPattern(byte[] pattern) {
        if (pattern == null || pattern.length == 0) {
            return DEFAULT;
        }
        for (byte length : pattern) {
            if (length < 1) {
                return null;
            }
        }
        return new DecompPattern(pattern);
    }

    byte[] getPattern() {
        return pattern;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DecompPattern && Arrays.equals(pattern, ((DecompPattern) o).pattern);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(pattern);
    }

    /**
     * The comma-separated lengths, as in the word-info TSV files; empty for DEFAULT.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (pattern != null) {
            for (byte length : pattern) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(length);
            }
        }
        return sb.toString();
    }
}
