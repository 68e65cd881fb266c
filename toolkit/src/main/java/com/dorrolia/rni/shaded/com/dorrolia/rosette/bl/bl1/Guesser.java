package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;

import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

/**
 * Base class for language specific (and default) guessing-about-words code.
 * 
 */
public abstract class Guesser {
    /** Cap the length of input to Guesser. */
    public static final int MAX_INPUT_SIZE = 200;
    private final char groupingSeparator;
    private final char decimalSeparator;

    protected Guesser(Locale locale) {
        // Separators come from the locale, so numeric parsing follows that language's grouping and
        // decimal marks.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
        this.groupingSeparator = symbols.getGroupingSeparator();
        this.decimalSeparator = symbols.getDecimalSeparator();
    }

    /**
     * The limit is strict: a 199-character token is guessable, but one of 200 is not.
     */
    public boolean isGuessable(String input) {
        return input.length() < MAX_INPUT_SIZE;
    }

    /**
     * Given a string (token) guess at analyses.
     * 
     * @param token from the source text
     * @return list of analyses. Empty list if there is nothing to say for a token.
     */
    public abstract List<Analysis> guessAnalyses(String token);

    /**
     * Guess lemmas, but only about numerics.
     * 
     * @param token input
     * @param results normalized numeric forms written here
     * @return true if this token was handled
     */
    protected boolean guessNumeric(String token, List<String> results) {
        // A NumericToken is only built when the first or last char is a digit. An empty token
        // returns false without calling charAt.
        int len = token.length();
        if (len > 0 && (NumericToken.isDigit(token.charAt(0)) || NumericToken.isDigit(token.charAt(len - 1)))) {
            NumericToken t = new NumericToken(token, this.groupingSeparator, this.decimalSeparator);
            if (t.isNumeric()) {
                results.add(t.getNormalized());
                return true;
            }
        }
        return false;
    }
}
