package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Bl1AnalysisX;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Guesser for Scandinavian languages that produces analyses carrying only a lemma.
 *
 */
abstract class ScandinavianGuesser extends Guesser {
    ScandinavianGuesser(final Locale locale) {
        super(locale);
    }

    /**
     * Each guessed lemma becomes an analysis carrying only that lemma, in guessLemmas order. When
     * nothing is guessed, the result is an empty list.
     */
    @Override
    public List<Analysis> guessAnalyses(final String token) {
        List<String> lemmas = guessLemmas(token);
        List<Analysis> results = new ArrayList<>();
        for (String lemma : lemmas) {
            Analysis result = new Bl1AnalysisX();
            result.setLemma(lemma);
            results.add(result);
        }
        return results;
    }

    /**
     * Given a token, guess possible lemmas using regular expressions.
     *
     * @param token the token
     * @return guessed lemmas
     */
    abstract Set<String> guessRegex(String token);

    List<String> guessLemmas(final String token) {
        List<String> results = new ArrayList<>();
        if (!isGuessable(token)) {
            return new ArrayList<>();
        }

        // A numeric guess ends the search, so guessRegex never runs for a token that guessNumeric
        // accepts.
        if (guessNumeric(token, results)) {
            return results;
        }

        Set<String> set = guessRegex(token);
        // Regex lemmas come out in the set's iteration order, with duplicates already merged.
        results.addAll(set);

        return results;
    }
}
