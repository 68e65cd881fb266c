/*
 * Runs several analyzers over the same tokens and combines their output into one de-duplicated,
 * merged set of analyses per token. Analyzers run in list order. After each run, every analysis on
 * a token is recorded with the analyzer that first produced it, and the token's whole accumulated
 * list is merged again, so later analyzers can fill gaps in earlier analyses. Two analyses merge
 * only when they come from different analyzers and agree on lemma or stem, compound components and
 * part of speech, with null fields matching anything. The language comes from the first analyzer,
 * and disambiguation goes to the first analyzer that supports it.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic.ArabicScriptAnalysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.ImmutableStringToTag;
import com.dorrolia.shaded.com.google.common.collect.Sets;
import com.dorrolia.util.LanguageCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * Analyzes text using the union of a number of analyzers.
 */
class UnionAnalyzer implements Analyzer {

  /**
   * Held as given, not copied, and must be non-empty because language() reads index 0.
   */
  private final List<Analyzer> analyzers;
  /**
   * Set once by initializeDisambiguator; false, with a null disambiguatingAnalyzer, when no
   * analyzer supports disambiguation.
   */
  private boolean supportsDisambiguation;
  private Analyzer disambiguatingAnalyzer;

  UnionAnalyzer(List<Analyzer> analyzers) {
    this.analyzers = analyzers;
    initializeDisambiguator();
  }

  @Override
  public void analyze(List<Token> ts) {
    // The first token starts a sentence, and each later token copies the previous token's
    // end-of-sentence flag. For tokens "Hi", ".", "Yes", where "." ends a sentence, the start
    // flags are true, false, true.
    boolean startOfSentence = true;
    for (Token t : ts) {
      t.setStartOfSentence(startOfSentence);
      startOfSentence = t.isEndOfSentence();
    }

    analyze0(ts);

    if (supportsDisambiguation()) {
      disambiguate(ts);
    }
  }

  /**
   * Pairs an analysis with the analyzer that first reported it, so mergeable can refuse pairs from
   * one analyzer. Equality uses the identity of both fields. The hash comes from the analysis
   * alone, which stays consistent because equal pairs share one analysis object.
   */
  private static class PedigreedAnalysis {
    final Analysis analysis;
    final Analyzer source;

    PedigreedAnalysis(Analysis analysis, Analyzer source) {
      this.analysis = analysis;
      this.source = source;
    }

    @Override
    public int hashCode() {
      return analysis.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null || getClass() != obj.getClass()) {
        return false;
      }

      PedigreedAnalysis that = (PedigreedAnalysis) obj;
      return analysis == that.analysis && source == that.source;
    }
  }

  @Override
  public void analyze(Token t) {
    // The single-token path skips sentence flags and disambiguation, and List.of rejects a null
    // token.
    analyze0(List.of(t));
  }

  private void analyze0(List<Token> ts) {
    List<List<PedigreedAnalysis>> deduplicatedAnalyses = new ArrayList<>(ts.size());
    List<Set<Analysis>> oldAnalyses = new ArrayList<>(ts.size());
    // The loop counts down only to size the lists; the index i used below matches the token
    // position.
    for (int i = ts.size() - 1; i >= 0; i--) {
      deduplicatedAnalyses.add(new ArrayList<>());
      // Identity sets keep two distinct but equal analyses apart. An object still on the token
      // from an earlier round is skipped, so it keeps its first source.
      oldAnalyses.add(Sets.newIdentityHashSet());
    }

    for (Analyzer analyzer : analyzers) {
      // Each analyzer sees the tokens with the analyses left by earlier rounds.
      analyzer.analyze(ts);
      Iterator<Token> tokenIterator = ts.iterator();
      for (int i = 0; tokenIterator.hasNext(); i++) {
        Token token = tokenIterator.next();
        Analysis[] analyses = token.getAnalyses();
        // A token with null analyses is left untouched in this round.
        if (analyses != null) {
          for (Analysis analysis : analyses) {
            PedigreedAnalysis pedigreedAnalysis = new PedigreedAnalysis(analysis, analyzer);
            if (oldAnalyses.get(i).add(analysis)) {
              deduplicatedAnalyses.get(i).add(pedigreedAnalysis);
            }
          }
          // Merges the whole accumulated list, not just the new entries. Merging writes into
          // earlier Analysis objects, so filled fields persist into later rounds.
          token.setAnalyses(mergeAnalyses(deduplicatedAnalyses.get(i)));
        }
      }
    }
  }

  /**
   * Compares each entry with every earlier entry; if any is mergeable, it fills that entry's null
   * fields and is dropped, otherwise it is kept. For example, A (lemma "run", POS null, from X)
   * then B (lemma "run", POS "VERB", from Y) gives [A] with POS "VERB". List order decides which
   * object survives.
   */
  private Analysis[] mergeAnalyses(List<PedigreedAnalysis> analyses) {
    List<Analysis> mergedAnalyses = new ArrayList<>();
    ListIterator<PedigreedAnalysis> iter = analyses.listIterator();
    while (iter.hasNext()) {
      int index = iter.nextIndex();
      PedigreedAnalysis analysis = iter.next();
      ListIterator<PedigreedAnalysis> oldIter = analyses.listIterator();
      boolean merged = false;
      while (oldIter.hasNext() && oldIter.nextIndex() < index) {
        PedigreedAnalysis oldAnalysis = oldIter.next();
        if (mergeable(oldAnalysis, analysis)) {
          mergeAnalyses(oldAnalysis.analysis, analysis.analysis);
          merged = true;
        }
      }
      if (!merged) {
        mergedAnalyses.add(analysis.analysis);
      }
    }
    return mergedAnalyses.toArray(new Analysis[0]);
  }

  private boolean mergeable(PedigreedAnalysis pedigreedAnalysis1, PedigreedAnalysis pedigreedAnalysis2) {
    // Analyses from one analyzer never merge, even with identical values.
    if (pedigreedAnalysis1.source == pedigreedAnalysis2.source) {
      return false;
    }
    Analysis analysis1 = pedigreedAnalysis1.analysis;
    Analysis analysis2 = pedigreedAnalysis2.analysis;
    // don't merge different FST raw analyses
    if ((analysis1 instanceof FstAnalysis) && (analysis2 instanceof FstAnalysis)
        && !optionalEquals(((FstAnalysis) analysis1).getRawAnalysisString(), ((FstAnalysis) analysis2).getRawAnalysisString())) {
      return false;
    }
    String lemmaOrStem1 = getLemmaOrStem(analysis1);
    String lemmaOrStem2 = getLemmaOrStem(analysis2);
    // Lemmas or stems match, or one side's Arabic surface form equals the other's lemma or stem.
    // Because null matches anything, two analyses with no lemma, stem, components or POS are
    // mergeable.
    return (optionalEquals(lemmaOrStem1, lemmaOrStem2)
        || optionalEquals(getArabicSurfaceFormOrLemma(analysis1), lemmaOrStem2)
        || optionalEquals(lemmaOrStem1, getArabicSurfaceFormOrLemma(analysis2)))
        && optionalArrayEquals(analysis1.compoundComponents, analysis2.compoundComponents)
        && (optionalEquals(analysis1.partOfSpeech, analysis2.partOfSpeech)
        || mergeablePersianVerbs(analysis1, analysis2));
  }

  /**
   * Precedence is lemma, then stem, then the first Arabic stem; the Arabic branch requires a
   * non-empty stems list.
   */
  private static String getLemmaOrStem(Analysis analysis) {
    if (analysis.getLemma() != null) {
      return analysis.lemma;
    }
    if (analysis.stem != null) {
      return analysis.stem;
    }
    if (analysis instanceof ArabicScriptAnalysis<?>) {
      return ((ArabicScriptAnalysis<?>) analysis).getStems().get(0);
    }
    return null;
  }

  /**
   * Joins the first prefix, stem and suffix, with an empty list adding "": prefixes ["p"], stems
   * ["s"], suffixes [] give "ps". Elements are cast to String. Non-Arabic analyses fall back to
   * getLemmaOrStem.
   */
  private static String getArabicSurfaceFormOrLemma(Analysis analysis) {
    if (analysis instanceof ArabicScriptAnalysis<?>) {
      ArabicScriptAnalysis<?> arabicAnalysis = (ArabicScriptAnalysis<?>) analysis;
      List<?> prefixes = arabicAnalysis.getPrefixes();
      List<?> stems = arabicAnalysis.getStems();
      List<?> suffixes = arabicAnalysis.getSuffixes();
      String prefix = prefixes.isEmpty() ? "" : (String) prefixes.get(0);
      String stem = stems.isEmpty() ? "" : (String) stems.get(0);
      String suffix = suffixes.isEmpty() ? "" : (String) suffixes.get(0);
      return prefix + stem + suffix;
    } else {
      return getLemmaOrStem(analysis);
    }
  }

  /**
   * Lets a VERB and a VINF analysis merge despite differing POS, but only for Dari, Persian or
   * Western Farsi and only when both lemmas or stems are non-empty and start with the same
   * character.
   */
  private boolean mergeablePersianVerbs(Analysis analysis1, Analysis analysis2) {
    LanguageCode language = language();
    if (language != LanguageCode.DARI && language != LanguageCode.PERSIAN && language != LanguageCode.WESTERN_FARSI) {
      return false;
    }
    if (!("VERB".equals(analysis1.partOfSpeech) && "VINF".equals(analysis2.partOfSpeech))
        && !("VINF".equals(analysis1.partOfSpeech) && "VERB".equals(analysis2.partOfSpeech))) {
      return false;
    }
    String lemmaOrStem1 = getLemmaOrStem(analysis1);
    String lemmaOrStem2 = getLemmaOrStem(analysis2);
    return !(lemmaOrStem1 == null || lemmaOrStem2 == null) && !lemmaOrStem1.isEmpty() && !lemmaOrStem2.isEmpty()
        && lemmaOrStem1.charAt(0) == lemmaOrStem2.charAt(0);
  }

  /**
   * Null on either side counts as equal: (null, "run") is true, ("run", "ran") is false.
   */
  private static boolean optionalEquals(Object o1, Object o2) {
    return o1 == null || o2 == null || o1.equals(o2);
  }

  private static boolean optionalArrayEquals(Object[] o1, Object[] o2) {
    return o1 == null || o2 == null || Arrays.equals(o1, o2);
  }

  /**
   * Fills only null lemma, compound components and part of speech on the target. Stem is not
   * copied, and the target's existing values win on conflict.
   */
  private static void mergeAnalyses(Analysis target, Analysis source) {
    if (target.lemma == null) {
      target.lemma = source.lemma;
    }
    if (target.compoundComponents == null) {
      target.compoundComponents = source.compoundComponents;
    }
    if (target.partOfSpeech == null) {
      target.partOfSpeech = source.partOfSpeech;
    }
  }

  @Override
  public void disambiguate(List<Token> ts) {
    // A no-op when no analyzer supports disambiguation.
    if (supportsDisambiguation()) {
      disambiguatingAnalyzer.disambiguate(ts);
    }
  }

  @Override
  public boolean supportsDisambiguation() {
    return supportsDisambiguation;
  }

  @Override
  public LanguageCode language() {
    // List.get(0) throws on an empty analyzer list.
    return analyzers.get(0).language();
  }

  @Override
  public ImmutableStringToTag stringToTag() {
    // The union keeps no tag table of its own.
    return null;
  }

  /**
   * The first supporting analyzer in list order wins; the choice is made once, at construction.
   */
  private void initializeDisambiguator() {
    for (Analyzer analyzer : analyzers) {
      if (analyzer.supportsDisambiguation()) {
        disambiguatingAnalyzer = analyzer;
        supportsDisambiguation = true;
        return;
      }
    }
    disambiguatingAnalyzer = null;
    supportsDisambiguation = false;
  }
}
