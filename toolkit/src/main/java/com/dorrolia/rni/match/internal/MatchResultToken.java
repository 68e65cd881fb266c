package com.dorrolia.rni.match.internal;

import lombok.Getter;
import lombok.Setter;

/**
 * One token of a name as reported in a {@link com.dorrolia.rni.match.MatchResult}: its normalized
 * and original text, weight, field number, type and character span. A plain bean, so its getter
 * and setter pairs are the properties JAXB marshals.
 */
@Getter
@Setter
public class MatchResultToken {
    private String data;
    private String originalData;
    private double weight;
    private int field;
    private String type;
    private int spanStart;
    private int spanEnd;
}
