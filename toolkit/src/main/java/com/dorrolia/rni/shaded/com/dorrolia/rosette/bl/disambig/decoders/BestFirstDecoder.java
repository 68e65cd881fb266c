/*
 * Greedy decode over the token lattice. It starts from token 1, analysis 0. Each step scores every
 * analysis of the next token against the current choice and the one before it, keeps the top
 * scorer, and moves on until token tokens.length - 3 is reached. Scores come from the feature
 * set's perceptron score, passed through a heuristic that drops unwanted analyses to negative
 * infinity. The singleton holds no state, and the feature cache lives only for one decode call.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.decoders;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.FstAnalysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambiguationDecodeFailure;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambiguationDecoderResult;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambiguationFeatureSet;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambiguationHypothesis;

import java.util.HashMap;
import java.util.Map;

/**
 * Basic best-first decoding.  Just takes the highest scoring option at each step.
 *
 */
public final class BestFirstDecoder extends AbstractDecoder {
  private static final BestFirstDecoder INSTANCE = new BestFirstDecoder();

  private BestFirstDecoder() {
  }

  public static BestFirstDecoder getInstance() {
    return INSTANCE;
  }

  @Override
  public void decode(DisambiguationDecoderResult result, DisambiguationFeatureSet features, Token[] tokens, int maxAnalyses) throws DisambiguationDecodeFailure {
    Map<Integer, Map> featureCache = new HashMap<>();
    /* the search starts at token 1, analysis 0 and stops once token tokens.length - 3 is reached.
     */
    int endIdx = tokens.length - 3;
    DecoderNode startNode = DecoderNode.from(1, 0);
    // Only tokens 2 through tokens.length - 4 are recorded, so the array has tokens.length - 5
    // slots; with 8 tokens it holds the choices for tokens 2, 3 and 4.
    int[] results = new int[tokens.length - 2 - 3];
    int resultIdx = 0;
    DecoderNode theChosen = startNode;
    // Analysis of the token before the current one; it starts at 0 because token 1 has no real
    // predecessor in the search.
    int previousAnalysis = 0;
    while (theChosen.tokenIdx < endIdx) {
      Token nextTkn = tokens[theChosen.tokenIdx + 1];
      int nextAnalysisCount = nextTkn.getAnalyses().length;
      DecoderNode bestNeighbor = null;
      for (int i = 0; i < nextAnalysisCount; i++) {
        DecoderNode neighborNode = DecoderNode.from(theChosen.tokenIdx + 1, i);
        neighborNode.score = theChosen.score + score(features, tokens, neighborNode, theChosen.analysisIdx, previousAnalysis, featureCache);
        // The strict comparison keeps the first of equal scores, so when every analysis scores
        // negative infinity, analysis 0 still wins.
        if (bestNeighbor == null || bestNeighbor.score < neighborNode.score) {
          bestNeighbor = neighborNode;
        }
      }
      // Token 1 is a boundary position and is skipped, and the node chosen at endIdx is never
      // recorded because the loop exits first.
      if (theChosen.tokenIdx >= 2) {
        results[resultIdx++] = theChosen.analysisIdx;
      }
      previousAnalysis = theChosen.analysisIdx;
      theChosen = bestNeighbor;
    }
    // The total is the running sum of step scores along the greedy path, including the step into
    // the terminal token.
    result.initialize(results, tokens, theChosen.score);
  }

  private static double score(DisambiguationFeatureSet features, Token[] tokens, DecoderNode nextNode, int thisAnalysis,
                              int previousAnalysis, Map<Integer, Map> featureCache) {
    // The hypothesis is centered on the current token (nextNode.tokenIdx - 1) and holds its chosen
    // analysis, the candidate analysis of the next token, and the analysis picked one token
    // earlier.
    DisambiguationHypothesis hyp = new DisambiguationHypothesis(tokens, nextNode.tokenIdx - 1, thisAnalysis, nextNode.analysisIdx, previousAnalysis, featureCache);
    return heuristic(features.scoreHypothesis(hyp), tokens, nextNode, thisAnalysis, previousAnalysis);
  }

  private static double heuristic(double perceptronScore, Token[] tokens, DecoderNode nextNode, int thisAnalysis, int previousAnalysis) {
    char[] chars = tokens[nextNode.tokenIdx].getSurfaceChars();
    Token nextToken = tokens[nextNode.tokenIdx];
    /* a lone apostrophe that is not attached to the previous token must not get the POSS tag.
     */
    if (chars.length == 1 && chars[0] == '\'' &&
        tokens[nextNode.tokenIdx - 1].getOriginalEnd() != nextToken.getOriginalStart() &&
        "POSS".equals(nextToken.getAnalyses()[nextNode.analysisIdx].getPartOfSpeech())) {
      perceptronScore = Double.NEGATIVE_INFINITY;
    }
    // Analyses whose raw FST string carries the +Arch marker are also ruled out, whatever their
    // score.
    if (isArchaic(nextToken.getAnalyses()[nextNode.analysisIdx])) {
      perceptronScore = Double.NEGATIVE_INFINITY;
    }

    return perceptronScore;
  }

  /**
   * Only FstAnalysis instances can count as archaic; any other Analysis, or a null raw string,
   * gives false.
   */
  private static boolean isArchaic(Analysis analysis) {
    if (analysis instanceof FstAnalysis) {
      FstAnalysis fstAnalysis = (FstAnalysis) analysis;

      String rawAnalysis = fstAnalysis.getRawAnalysisString();
      return rawAnalysis != null && rawAnalysis.contains("+Arch");
    }

    return false;
  }

}
