package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.rosette.dm.TagSet;
import com.dorrolia.shaded.org.apache.commons.lang3.StringUtils;

import java.util.List;

/**
 * This handles the case of words that open with capital letters, for which perfectly good
 * non-proper analysis are available from the backing FST analyzers. Some of these are
 * capitalized because they appear at the start of a sentence; some are part of larger
 * capitalized names. For such words a proper-noun analysis is added.
 */
public class EnglishGuessingCandidateGenerator implements CandidateGenerator {
  private CandidateGenerator base;

  EnglishGuessingCandidateGenerator(CandidateGenerator base) {
    this.base = base;
  }

  @Override
  public List<Analysis> generate(String word) {
    // base must return a non-null mutable list in which every analysis has a non-null POS, because
    // entries are removed, added and dereferenced below.
    List<Analysis> startList = base.generate(word);
    // interjection unlikely help in this situation.
    startList.removeIf((a) -> {
      return a.getPartOfSpeech().startsWith("int");
    });
    // all caps is not our problem.
    if (word.length() > 1 && Character.isUpperCase(word.charAt(0)) && !Character.isUpperCase(word.charAt(1))) {
      // if there is an analysis that's already proper, don't touch it.
      Analysis analysisToCopy = null;
      // Any PROP analysis cancels the addition, as does a noun or adjective with a capitalized
      // lemma. Otherwise the last noun or adjective found is copied.
      for (Analysis analysis : startList) {
        if ("PROP".equals(analysis.getPartOfSpeech())) {
          analysisToCopy = null;
          break;
        }
        if (analysis.getPartOfSpeech().startsWith("NOUN") ||
            analysis.getPartOfSpeech().startsWith("ADJ")) {
          // found one.
          if (analysis.getLemma() != null
              && !analysis.getLemma().isEmpty()
              && Character.isUpperCase(analysis.getLemma().charAt(0))) {
            // ok, this was a really bad idea. The lemma is upper case.
            analysisToCopy = null;
            break;
          }
          analysisToCopy = analysis;
        }
      }
      if (analysisToCopy != null) {
        for (Analysis analysis : startList) {
          // Whenever a proper noun is added, disambiguation data is cleared on every Bl1Analysis
          // in the list.
          if (analysis instanceof Bl1Analysis) {
            ((Bl1Analysis)analysis).setDisambiguationData(null);
          }
        }
        // add a proper-noun analysis with the capitalized lemma.
        Analysis addition = new Bl1AnalysisX();
        // For example, lemma "apple" becomes "Apple" with POS "PROP".
        addition.setLemma(StringUtils.capitalize(analysisToCopy.getLemma()));
        addition.setPartOfSpeech("PROP");
        addition.setTagSet(TagSet.BT_ENGLISH);
        startList.add(addition);
      }
      return startList;
    } else {
      return startList;
    }
  }

  @Override
  public List<Analysis> generate(String word, boolean isStartOfSentence) {
    return generate(word);
  }
}
