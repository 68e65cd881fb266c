package com.dorrolia.rni.match;

import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonProperty;
import com.dorrolia.util.LanguageCode;

/**
 * Span in character-coordinates and metadata.
 */
public class Span {
    private int start;
    /**
     * The end is exclusive, so getLength() is end - start.
     */
    private int end;
    private boolean fromDict;
    private FieldType fieldType = FieldType.UNKNOWN;
    private String surnameReading = "";
    private String string = "";
    private LanguageCode origin = LanguageCode.UNKNOWN;

    /**
     * @param start start of span
     * @param end past-end of span.
     */
    @JsonCreator
    public Span(@JsonProperty("start") int start, @JsonProperty("end") int end) {
        this.start = start;
        this.end = end;
    }

    /**
     * @return the start index of this span.
     */
    public int getStart() {
        return start;
    }

    /**
     * @return the end index of this span (+ 1).
     */
    public int getEnd() {
        return end;
    }

    /**
     * @return the length (end - start).
     */
    @JsonIgnore
    public int getLength() {
        return end - start;
    }

    /**
     * @param spanAlternatives the span alternatives
     * @return a string for storing the span alternatives.
     */
    public static String encodeSpanAlternatives(Span[][] spanAlternatives) {
        // A null input gives "", and decodeSpanAlternatives maps "" back to null, so null
        // round-trips.
        if (spanAlternatives == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // The format is the group count, then for each group its span count and start/length
        // pairs, all space separated. For example, {{Span(0,3), Span(4,9)}} encodes as "1 2 0 3 4
        // 5".
        sb.append(spanAlternatives.length);
        for (Span[] spans : spanAlternatives) {
            sb.append(" ");
            sb.append(spans.length);
            for (Span s: spans) {
                sb.append(" ");
                sb.append(s.start);
                sb.append(" ");
                // The length is stored instead of the end; decodeSpanAlternatives adds it back to
                // the start.
                sb.append(s.end - s.start);
            }
        }

        return sb.toString();
    }

    /**
     * Decode the span alternatives from the encoded format.
     * @param s encoded.
     * @return array-of-array-of-spans
     */
    public static Span[][] decodeSpanAlternatives(String s) {
        // Only the empty string decodes to null. Truncated input throws
        // ArrayIndexOutOfBoundsException, which is not wrapped.
        if (s.length() == 0) {
            return null;
        }
        String[] ints = s.split(" ");
        int index = 0;
        try {
            int rvLen = Integer.parseInt(ints[index++]);
            Span[][] rv = new Span[rvLen][];
            for (int i = 0; i < rvLen; ++i) {
                int len = Integer.parseInt(ints[index++]);
                Span[] a = new Span[len];
                for (int j = 0; j < len; ++j) {
                    int start = Integer.parseInt(ints[index++]);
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
            Span s = (Span)o;
            // Only start and end are compared; dictionary and reading metadata are ignored, and
            // hashCode agrees.
            return s.start == this.start && s.end == this.end;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // For example, Span(2, 5) hashes to 2 * 99 + 5 = 203.
        return start * 99 + end;
    }

    @Override
    public String toString() {
        return String.format("Span(%d, %d)", start, end);
    }
    
    /**
     * @return if the span is from a dictionary.
     */
    public boolean isFromDict() {
        return fromDict;
        
    }
    
    /** 
     * Set to true for dictionary spans, false otherwise. 
     * @param d true/false
     */
    public void setFromDict(boolean d) {
        fromDict = d;
    }
    
    /**
     * @return meta-data, maybe 'UNKNOWN'
     */
    public FieldType getFieldType() {
        return fieldType;
        
    }
    
    /**
     * Only used on dictionary spans; value is UNKNOWN otherwise.
     * @param ft field type
     */
    public void setFieldType(FieldType ft) {
        fieldType = ft;
    }
    
    /**
     * @return the surname reading, possibly empty
     */
    public String getSurnameReading() {
        return surnameReading;
        
    }
    
    /**
     * Only used on dictionary name spans; value is empty otherwise.
     * @param sr the reading
     */
    public void setSurnameReading(String sr) {
        surnameReading = sr;
    }
   
    
    /**
     * @return the string for this span
     */
    public String getString() {
        return string;
    }
    /**
     * Only used on dictionary spans; value is empty otherwise.
     * @param givenReading the given reading
     */
    public void setString(String givenReading) {
        this.string = givenReading;
    }
    
    /**
     * @return origin
     */
    public LanguageCode getOrigin() {
        return origin;
    }
    /**
     * @param o origin
     */
    public void setOrigin(LanguageCode o) {
        this.origin = o;
    }

    /**
     * @param i start
     */
    public void setStart(int i) {
        start = i;
    }

    /**
     * @param i end
     */
    public void setEnd(int i) {
        end = i;
    }
}
