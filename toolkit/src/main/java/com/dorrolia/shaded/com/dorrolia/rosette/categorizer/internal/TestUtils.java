package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

import com.dorrolia.shaded.com.google.common.collect.Lists;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A collection of utilities for going back and forth between simpler representations of input and the actual types
 * necessary for the classifiers.
 */
public class TestUtils {
    private static final Pattern WHITESPACE_BREAKER = Pattern.compile("\\S+");

    /**
     * Returns a CategorizerInput object comprising of tokens in the input string that are separated from each other
     * by whitespace.
     * @param s input text
     * @return a CategorizerInput object
     */
    public static CategorizerInput makeCategorizerInput(String s) {
        // Offsets are char indexes into s; a blank string gives an input with no tokens.
        Matcher m = WHITESPACE_BREAKER.matcher(s);
        List<Token> toks = Lists.newArrayList();
        while (m.find()) {
            final String str = m.group();
            toks.add(new Token(str, str, m.start(), m.end()));
        }
        return new CategorizerInput(toks, s);
    }

    public Token makeToken(String s) {
        return new Token(s, s, 0, s.length());
    }
}
