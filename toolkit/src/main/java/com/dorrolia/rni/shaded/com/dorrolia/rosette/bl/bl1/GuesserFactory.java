/*
 * Chooses a word guesser by language and supplies a fallback for languages without their own.
 * create maps four languages to dedicated guessers and sends every other language to
 * DefaultGuesser. DefaultGuesser offers only numeric lemmas, using the number separators of the
 * language's locale, and labels each one with a fixed guessed part of speech.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Bl1AnalysisX;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.InternalAPIShim;
import com.dorrolia.rosette.dm.TagSet;
import com.dorrolia.util.LanguageCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Creates Guessers for languages.
 * 
 */
public class GuesserFactory {

    // For languages without a specific Guesser.
    static final class DefaultGuesser extends Guesser {
        LanguageCode language;
        private TagSet tagSet;

        DefaultGuesser(LanguageCode language, TagSet tagSet) {
            // The locale built from the two-letter code sets the grouping and decimal separators
            // that guessNumeric uses, so the same digits may normalize differently per language.
            super(new Locale(language.ISO639_1()));
            this.language = language;
            this.tagSet = tagSet;
        }

        @Override
        public List<Analysis> guessAnalyses(String token) {
            List<String> lemmas = guessLemmas(token);
            // Languages in NO_POS_LANGUAGES get a null part of speech. All other languages get the
            // literal "GUESS", which is shared by every analysis made for this token.
            String guessedPOS = Configuration.NO_POS_LANGUAGES.contains(this.language) ? null : "GUESS";
            List<Analysis> results = new ArrayList<>();
            for (String lemma : lemmas) {
                Analysis result = new Bl1AnalysisX();
                result.setLemma(lemma);
                result.setPartOfSpeech(guessedPOS);
                InternalAPIShim.setTagSet(result, this.tagSet);
                results.add(result);
            }
            return results;
        }

        /**
         * Returns an empty list for tokens of MAX_INPUT_SIZE characters or more, and for
         * non-numeric tokens. A numeric token yields its single normalized form, so guessAnalyses
         * makes no analysis for ordinary words.
         */
        public List<String> guessLemmas(String token) {
            List<String> results = new ArrayList<>();
            if (!isGuessable(token)) {
                return results;
            }
            if (guessNumeric(token, results)) {
                return results;
            }
            return results;
        }

    }

    /**
     * Only DefaultGuesser receives tagSet; the dedicated guessers ignore the caller's tag set.
     */
    public Guesser create(LanguageCode lang, TagSet tagSet) {
        if (lang == LanguageCode.DANISH) {
            return new DanishGuesser();
        } else if (lang == LanguageCode.NORWEGIAN_BOKMAL) {
            return new NorwegianGuesser();
        } else if (lang == LanguageCode.SWEDISH) {
            return new SwedishGuesser();
        } else if (lang == LanguageCode.JAPANESE) {
            return new JapaneseGuesser();
        } else {
            return new DefaultGuesser(lang, tagSet);
        }
    }

}
