package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

import com.dorrolia.shaded.com.ibm.icu.lang.UCharacter;
import com.dorrolia.shaded.com.ibm.icu.lang.UScript;

/**
 * Container class for a token object.
 */
public class Token {
    private final String text;
    private final String lemma;
    private final int startOffset;
    private final int endOffset;
    private final boolean upperCase;
    private int script = -1;

    /**
     * Create a new token object.
     * @param text of token
     * @param lemma dictionary form
     * @param startOffset start offset of token in the text
     * @param endOffset end offset of token in the text
     */
    public Token(String text, String lemma, int startOffset, int endOffset) {
        this.text = text;
        // A null or empty lemma falls back to the token text.
        this.lemma = lemma == null || "".equals(lemma) ? text : lemma;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        // An empty text throws StringIndexOutOfBoundsException; only the first char sets the case
        // flag.
        this.upperCase = UCharacter.isUpperCase(text.charAt(0));
    }

    public String getText() {
        return text;
    }

    public String getLemma() {
        return lemma;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public boolean isUpperCase() {
        return upperCase;
    }

    public int getScript() {
        // The script is determined once per token from its first specific character, then cached.
        if (script == -1) {
            // Works on UTF-16 chars, so a supplementary character is seen as two surrogates, not
            // one code point.
            for (char ch : text.toCharArray()) {
                int charScript = UScript.getScript(ch);
                if (charScript != UScript.INHERITED && charScript != UScript.COMMON && charScript != UScript.UNKNOWN) {
                    script = charScript;
                    break;
                }
            }
            // With no specific script found, COMMON is cached so the scan is not repeated.
            if (script == -1) {
                script = UScript.COMMON;
            }
        }
        return script;
    }

    @Override
    public String toString() {
        return text;
    }
}
