/*
 * Token whose text is kept as a string and copied into the base token's surface characters,
 * spanning the whole text; equality and hashing add that text to the base token's own.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;

import java.nio.CharBuffer;
import java.util.Objects;

public class DisambiguatorToken extends Token {
    private static final String NULL_TOKEN_TEXT = "--null--";

    private String theString;

    public DisambiguatorToken() {
    }

    public DisambiguatorToken(String s) {
        setText(s);
    }

    public String getText() {
        return theString;
    }

    /**
     * It is final, so the constructor's call cannot run a subclass override. Surface start is 0
     * and end is the text length, so a five-char text spans 0 to 5; a null text throws
     * NullPointerException.
     */
    public final void setText(String s) {
        theString = s;
        final char[] chars = new char[s.length()];
        for (int i=0; i<s.length(); ++i) {
            chars[i] = s.charAt(i);
        }
        CharBuffer cb = CharBuffer.allocate(theString.length());
        cb.append(s);
        setSurfaceChars(chars);
        setSurfaceStart(0);
        setSurfaceEnd(s.length());
    }

    /**
     * Placeholder token whose selected analysis and only candidate are both the given analysis.
     */
    public static DisambiguatorToken newNullToken(Analysis nullAnalysis) {
        DisambiguatorToken t = new DisambiguatorToken();
        t.setText(NULL_TOKEN_TEXT);
        t.setSelectedAnalysis(nullAnalysis);
        t.setAnalyses(new Analysis[]{nullAnalysis});
        return t;
    }


    String getCharacteristicString()    {
        return toString();
    }

    @Override
    public DisambiguatorToken clone() {
        return (DisambiguatorToken)super.clone();
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), theString);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Instances of different runtime classes are never equal, even when the base fields match.
        if (!super.equals(o) || getClass() != o.getClass()) return false;
        DisambiguatorToken that = (DisambiguatorToken) o;
        return Objects.equals(theString, that.theString);
    }
}
