/*
 * Looks up a word, after optional normalization, as an exact key in a dictionary and turns the
 * stored value into a single analysis. A stored value with a tab is split into a part of speech
 * before the first tab and a lemma after it. A value without a tab becomes the lemma, with no part
 * of speech. An unmatched word yields either the word itself or a null lemma, depending on the
 * guessing flag.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.Transforms;
import com.dorrolia.rosette.dm.TagSet;
import com.dorrolia.rosette.internal.take5.Take5Dictionary;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.rosette.internal.take5.Take5Match;

import java.util.Arrays;
import java.util.List;

/**
 * A candidate generator that looks up the input word in a dictionary, expecting to find a POS and lemma.
 */
@Deprecated
public class DictLemmatizerCandidateGenerator
    implements CandidateGenerator {

  private final Take5Dictionary dictionary;

  private final Transforms normalizer;

  private final TagSet tagSet;

  private final boolean guessIfNoMatch;

  public DictLemmatizerCandidateGenerator(Take5Dictionary dictionary) {
    // The public constructor uses no normalizer and no tag set, and turns guessing on, so an
    // unmatched word becomes its own lemma.
    this(dictionary, null, null, true);
  }

  DictLemmatizerCandidateGenerator(Take5Dictionary dictionary,
                                   Transforms normalizer, TagSet tagSet,
                                   boolean guessIfNoMatch) {
    this.dictionary = dictionary;
    this.normalizer = normalizer;
    this.tagSet = tagSet;
    this.guessIfNoMatch = guessIfNoMatch;
  }

  @Override
  public List<Analysis> generate(String word) {
    String lemma;
    String pos = null;

    if (normalizer != null) {
      word = normalizer.normalize(word, false);
    }

    // The lookup uses the normalized form, so a guessed lemma is also the normalized form, for
    // example the lowercased word.
    Take5Match match = dictionary.matchExact(word);
    if (match == null) {
      // With guessing off, an analysis is still returned, but it has a null lemma and no part of
      // speech.
      lemma = guessIfNoMatch ? word : null;
    } else {
      try {
        lemma = match.getStringValue();
        if (lemma.contains("\t")) {
          // Unpack PoS and lemma.
          String [] parts = lemma.split("\t", 2);
          // The split limit of 2 keeps later tabs in the lemma: "NOUN\tcat\tx" gives pos "NOUN"
          // and lemma "cat\tx".
          pos = parts[0];
          lemma = parts[1];
        }
      } catch (Take5Exception e) {
        // paranoia
        lemma = word;
      }
    }

    Analysis newAnalysis = new Analysis();
    newAnalysis.setLemma(lemma);
    newAnalysis.setPartOfSpeech(pos);
    newAnalysis.setTagSet(tagSet);
    newAnalysis.setCompoundComponents(null);

    // The result always holds exactly one analysis, in a fixed-size list, so callers cannot add to
    // it or remove from it.
    return Arrays.asList(newAnalysis);
  }

  @Override
  public List<Analysis> generate(String word, boolean isStartOfSentence) {
    return generate(word);
  }
}
