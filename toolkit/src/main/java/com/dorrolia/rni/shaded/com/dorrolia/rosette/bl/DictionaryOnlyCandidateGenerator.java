/*
 * Resolves a word through three stages in order: the main dictionary, then the compound dictionary
 * for non-empty words, then the guesser. A null result from a dictionary means no match and passes
 * the word to the next stage. When the guesser offers nothing, a single analysis with the word as
 * its lemma is built. The method returns null only when neither dictionary matches and there is no
 * guesser.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.Configuration;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.Guesser;
import com.dorrolia.util.LanguageCode;

import java.util.List;

/**
 * Generate the candidates for BL1 languages that operate from dictionaries. It consults the
 * main dictionary, then the compound dictionary, and finally the guesser.
 */
class DictionaryOnlyCandidateGenerator implements CandidateGenerator {
  private final AnalysisDictionary mainDictionary;
  private final AnalysisDictionary compoundDictionary;
  private final Guesser guesser;
  private final LanguageCode language;

  DictionaryOnlyCandidateGenerator(AnalysisDictionary mainDictionary,
                                   AnalysisDictionary compoundDictionary,
                                   Guesser guesser,
                                   LanguageCode language) {
    this.mainDictionary = mainDictionary;
    this.compoundDictionary = compoundDictionary;
    this.guesser = guesser;
    this.language = language;
  }

  @Override
  @SuppressWarnings("FinalizeDeclaration")
  protected final void finalize() {
    // This intentionally does nothing.
  }


  @Override
  public List<Analysis> generate(String inputWord) {
    // The main dictionary is used without a null check. The factory builds this generator only for
    // languages that have a main dictionary.
    List<Analysis> analyses = mainDictionary.generate(inputWord);
    // The compound dictionary is optional and is skipped for empty input.
    if (analyses == null && compoundDictionary != null && inputWord.length() > 0) {
      analyses = compoundDictionary.generate(inputWord);
    }
    if (analyses != null) {
      return analyses;
    }

    if (guesser != null) {
      List<Analysis> guessAnalyses = guesser.guessAnalyses(inputWord);
      // Languages without parts of speech get a fallback analysis with no part of speech and no
      // tag set. Others get "GUESS" with the language's tag set.
      String guessedPOS = Configuration.NO_POS_LANGUAGES.contains(language) ? null : "GUESS";
      if (guessAnalyses.isEmpty()) {
        // No guesses: fall back to the word itself as the lemma.
        Analysis analysis = new Bl1AnalysisX();
        analysis.setLemma(inputWord);
        analysis.setPartOfSpeech(guessedPOS);
        if (guessedPOS != null) {
          analysis.setTagSet(Configuration.TAG_SETS.get(language));
        }
        // The fallback is added to the guesser's own list, so that list must be mutable.
        guessAnalyses.add(analysis);
      }
      return guessAnalyses;
    }
    return null;
  }

  @Override
  public List<Analysis> generate(String inputWord, boolean isStartOfSentence) {
    return generate(inputWord);
  }

}
