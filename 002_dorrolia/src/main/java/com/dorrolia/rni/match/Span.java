package com.dorrolia.rni.match;

import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonProperty;

/**
 * This class represents a Span of inclusive start index and exclusive end index.
 *
 */
public class Span {
    private int start;
    private int end;

    /**
     * Constructs a span.
     *
     * @param start The start index.
     * @param end the end index.
     */
    @JsonCreator
    public Span(@JsonProperty("start") int start, @JsonProperty("end") int end) {
        this.start = start;
        this.end = end;
    }

    /**
     * @return the inclusive start index.
     */
    public int getStart() {
        return start;
    }

    /**
     * @return the exclusive end index.
     */
    public int getEnd() {
        return end;
    }

    /**
     * @return the length of this span.
     */
    @JsonIgnore
    public int getLength() {
        return end - start;
    }

    /**
     * This method converts span alternatives to a string.
     *
     * @param spanAlternatives the span alternatives to encode, may be null.
     * @return a string representation of spanAlternatives.
     */
    public static String encodeSpanAlternatives(Span[][] spanAlternatives) {
        // Null encodes as the empty string, which decodeSpanAlternatives turns back into null.
        if (spanAlternatives == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append(spanAlternatives.length);

        for (Span[] spans : spanAlternatives) {
            sb.append(" ").append(spans.length);

            for (Span s : spans) {
                sb.append(" ").append(s.start).append(" ").append(s.end - s.start);
            }
        }

        return sb.toString();
    }

    /**
     * This method converts a string to an array of an array of spans.
     *
     * @param s The string containing spans.
     * @return An array of an array of spans.
     */
    public static Span[][] decodeSpanAlternatives(String s) {
        // Inverse of encodeSpanAlternatives; a non-numeric token is rethrown as a
        // RuntimeException, while too few tokens throw ArrayIndexOutOfBoundsException.
        if (s.length() == 0) {
            return null;
        }

        String[] ints = s.split(" ");
        int index = 0;

        try {
            int rvlen = Integer.parseInt(ints[index++]);
            Span[][] rv = new Span[rvlen][];

            for (int i = 0; i < rvlen; ++i) {
                int len = Integer.parseInt(ints[index++]);
                Span[] a = new Span[len];

                for (int j = 0; j < len; ++j) {
                    int start = Integer.parseInt(ints[index++]);
                    // The stored second number is a length, so end is rebuilt from start plus
                    // length.
                    int end = start + Integer.parseInt(ints[index++]);

                    a[j] = new Span(start, end);
                }

                rv[i] = a;
            }

            return rv;
        } catch (NumberFormatException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Span) {
            Span s = (Span) o;
            return s.start == start && s.end == end;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, which compares start and end only.
        return start * 99 + end;
    }

    @Override
    public String toString() {
        return String.format("Span(%d, %d)", start, end);
    }
}
