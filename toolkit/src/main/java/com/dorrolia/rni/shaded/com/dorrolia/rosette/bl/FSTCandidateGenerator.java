/*
 * Analyzes a word by looking it up in an FST and turning each match into an analysis through the
 * parser. Analyses whose match symbols carry the "+guessed" tag are marked as guessed. Words that
 * are too long, or that have no match, get the parser's fallback analysis, or null if it has none.
 * Each generator takes a lookup of its own from the shared set and reads its tag table from that
 * lookup's shared data.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.ImmutableStringToTag;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.Lookup;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.LookupSet;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.MatchResult;
import com.dorrolia.shaded.com.google.common.collect.Lists;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.objects.ObjectArrayList;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.objects.ObjectList;
import com.dorrolia.shaded.org.apache.commons.lang3.ArrayUtils;

import java.util.List;

 /* This generates BL1 candidates from an FST lookup. */
final class FSTCandidateGenerator implements CandidateGenerator {
  private final Lookup lookup;
 
  private final ImmutableStringToTag stringToTag;
 
  private final AnalysisParser analysisParser;

  private final int maxTokenLength;
 
  FSTCandidateGenerator(LookupSet lookupSet, AnalysisParser analysisParser) {
    lookup = lookupSet.newLookup();
    stringToTag = lookup.getSharedData();
    this.analysisParser = analysisParser;
    // Configurable through a system property.
    maxTokenLength = Integer.parseInt(System.getProperty("bt.rbl.maxTokenLength", "100"));
  }

  protected String tagForMulticharSymbol(int symbol) {
    assert symbol > 0;
    return stringToTag.tagToString(symbol);
  }

  @Override
  public List<Analysis> generate(String inputWord) {
    // Length is counted in UTF-16 chars, not code points.
    if (inputWord.length() > maxTokenLength) {
      // Too long to look up; use the fallback analysis.
      Analysis analysis = analysisParser.getFallbackAnalysis(inputWord);
      return analysis != null ? Lists.newArrayList(analysis) : null;
    }
    List<MatchResult> matchResults = lookup.lookup(inputWord.toCharArray(), 0, inputWord.length());
    if (matchResults.isEmpty()) {
      Analysis analysis = analysisParser.getFallbackAnalysis(inputWord);
      if (analysis != null) {
        return Lists.newArrayList(analysis);
      }
      return null;
    }

    ObjectList<Analysis> results = new ObjectArrayList<>(matchResults.size());
    String guessedTag = "+guessed";
    for (MatchResult fstResult : matchResults) {
      FstAnalysis fstAnalysis = analysisParser.parse(inputWord, fstResult);
      // Matches the parser rejects are dropped, so an FST match can still produce an empty list
      // rather than null.
      if (fstAnalysis != null) {
        // The table is checked for the tag first, so stringToTag is never called for a tag that is
        // absent. Match symbols are searched for the negated id, for example -7 when "+guessed"
        // has id 7.
        fstAnalysis.setIsGuessed(stringToTag.tagsToStrings().contains(guessedTag) &&
            ArrayUtils.contains(fstResult.matchSymbols, -stringToTag.stringToTag(guessedTag)));
        results.add(fstAnalysis);
      }
    }
    return results;
  }

  @Override
  public List<Analysis> generate(String inputWord, boolean isStartOfSentence) {
    return generate(inputWord);
  }
}
