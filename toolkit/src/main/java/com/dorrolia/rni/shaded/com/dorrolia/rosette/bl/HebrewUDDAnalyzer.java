package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.ImmutableStringToTag;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.heb.StringUtils;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.HebrewAnalysisX;
import com.dorrolia.util.LanguageCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This analyzer is specially built to handle Hebrew in the UDD form. Tokens the candidate generator does not
 * cover, directly or after splitting off a prefix, are passed to the delegate analyzer.
 */
class HebrewUDDAnalyzer implements Analyzer {
    /**
     * The base has one of these parts of speech, so a restricted prefix may be attached.
     */
    private static final Set<String> ONLY_ADJ_NOUN_POS_TAGS = new HashSet<>(Arrays.asList("adjective",
            "noun", "numeral", "pronoun", "properName", "title"));
    /**
     * Restricted prefixes: a prefix containing any of these characters, anywhere in it, is
     * accepted only before a base with a part of speech in the set above.
     */
    private static final Set<String> ONLY_ADJ_NOUN_PREFIXES =  new HashSet<>(Arrays.asList(
            "\u05de",
            "\u05dc",
            "\u05d1",
            "\u05db"));

    private final CandidateGenerator candidateGenerator;
    private final Analyzer delegate;

    HebrewUDDAnalyzer(CandidateGenerator candidateGenerator, Analyzer delegate) {
        this.candidateGenerator = candidateGenerator;
        this.delegate = delegate;
    }

    /**
     * Generator-covered tokens skip the delegate, but disambiguation still runs over the whole
     * list, including tokens the generator filled.
     */
    @Override
    public void analyze(List<Token> tokens) {
        for (Token token : tokens) {
            if (!possiblyChangeAnalysis(token)) {
                delegate.analyze(token);
            }
        }

        disambiguate(tokens);
    }

    @Override
    public void analyze(Token token) {
        if (!possiblyChangeAnalysis(token)) {
            delegate.analyze(token);
        }
    }

    /**
     * Returns true when the generator supplied the analyses. A non-null result, even an empty one,
     * counts as covered.
     */
    private boolean possiblyChangeAnalysis(Token token) {
        List<Analysis> candidateGeneratedAnalyses = candidateGenerator.generate(token.toString());
        if (candidateGeneratedAnalyses != null) {
            Analysis[] analyses = new Analysis[candidateGeneratedAnalyses.size()];
            token.setAnalyses(candidateGeneratedAnalyses.toArray(analyses));
            return true;
        } else {
            // attempt to separate a prefix for analysis and see if that yields results
            // just a single prefix for right now
            candidateGeneratedAnalyses = new ArrayList<>();
            // Prefixes of 1 to 5 chars, always leaving a base of at least 2. An 8-char token tries
            // lengths 1 to 5; a 4-char token tries only 1 and 2.
            for (int i = 1; i < 6 && i < token.length() - 1; i++) {
                String possiblePrefix = token.toString().substring(0, i);
                if (StringUtils.isPrefix(possiblePrefix)) {
                    // Results from every valid prefix length are merged, not just the first that
                    // matches.
                    candidateGeneratedAnalyses.addAll(getAnalysisPrefix(possiblePrefix,
                            token.toString().substring(i)));
                }
            }

            if (!candidateGeneratedAnalyses.isEmpty()) {
                Analysis[] analyses = new Analysis[candidateGeneratedAnalyses.size()];
                token.setAnalyses(candidateGeneratedAnalyses.toArray(analyses));
                return true;
            }
        }
        return false;
    }

    private List<Analysis> getAnalysisPrefix(String prefix, String base) {
        List<Analysis> analyses = candidateGenerator.generate(base);
        List<Analysis> newAnalyses = new ArrayList<>();
        if (analyses != null) {
            for (Analysis analysis : analyses) {
                if (isValidPrefix(prefix, analysis.getPartOfSpeech())) {
                    newAnalyses.add(new HebrewAnalysisX(analysis, prefix));
                }
            }
        }
        return newAnalyses;
    }

    private static boolean isValidPrefix(String prefix, String basePos) {
        // if anything other than one of marked prefixes is in prefix, then return true else
        // if prefix is in marked list, and the pos is adj or noun, then return true else
        // return false
       return ONLY_ADJ_NOUN_PREFIXES.stream().noneMatch(prefix::contains) ||
                ONLY_ADJ_NOUN_POS_TAGS.contains(basePos) ||
                prefix.contains("כש");
    }

    @Override
    public void disambiguate(List<Token> tokens) {
        if (supportsDisambiguation()) {
            delegate.disambiguate(tokens);
        }
    }

    @Override
    public boolean supportsDisambiguation() {
        return delegate.supportsDisambiguation();
    }

    @Override
    public LanguageCode language() {
        return delegate.language();
    }

    @Override
    public ImmutableStringToTag stringToTag() {
        return null;
    }


}
