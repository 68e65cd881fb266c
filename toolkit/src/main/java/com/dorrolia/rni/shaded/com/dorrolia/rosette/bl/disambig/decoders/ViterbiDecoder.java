/*
 * Exact Viterbi search for the highest-scoring sequence of analyses over a sentence. A forward
 * pass fills, for each token and analysis, the best cumulative score and the analysis of the
 * previous token that reached it. Decoding then walks those backpointers from the terminal token
 * to rebuild the choices for tokens 2 through tokens.length - 4. All per-sentence data sits in a
 * fresh state object, so the singleton keeps nothing between calls.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.decoders;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambiguationDecodeFailure;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambiguationDecoderResult;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambiguationFeatureSet;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambiguationHypothesis;

import java.util.HashMap;
import java.util.Map;

/**
 * Explicit Viterbi-decoding class.
 *
 */
public final class ViterbiDecoder extends AbstractDecoder {
  private static final ViterbiDecoder INSTANCE = new ViterbiDecoder();

  private ViterbiDecoder() {
  }

  public static ViterbiDecoder getInstance() {
    return INSTANCE;
  }

  private static DisambiguationDecoderState initializeState(DisambiguationFeatureSet features, Token[] sentence,
                                                            int maxAnalyses) {
    DisambiguationDecoderState state = new DisambiguationDecoderState();
    state.features = features;
    state.tokens = sentence;
    state.maxTokenAnalyses = maxAnalyses;
    return state;
  }

  private static void forwardViterbi(DisambiguationDecoderState state) throws DisambiguationDecodeFailure {
    // Columns are token positions and rows are analysis indices, with rows sized to the largest
    // analysis count so every token fits. Unset scores stay 0, which is the starting score for
    // token 1.
    state.forwardValues = new DoubleMatrix(state.tokens.length, state.maxTokenAnalyses);
    state.forwardBacktraces = new IntMatrix(state.tokens.length, state.maxTokenAnalyses);
    state.forwardBacktraces.fill(-1);

    // the start token's first analysis points back to analysis 0.
    for (int i = 1; i < 2; i++) {
      state.forwardBacktraces.set(i, 0, 0);
    }

    Map<Integer, Map> featureCache = new HashMap<>(); // across the whole sentence, but not across sentences.

    // Tokens 0 and 1 and the last two positions are never scored; token tokens.length - 3 is the
    // terminal column.
    for (int tx = 2; tx <= state.tokens.length - 3; tx++) {

      // for each analysis outwardly
      for (int analysis = 0; analysis < state.tokens[tx].getAnalyses().length; analysis++) {
        // for each analysis inwardly
        int bestPrevAnalysis = -1;
        double bestScore = Double.NEGATIVE_INFINITY;
        // The hypothesis takes the previous token's best predecessor from the backtraces as its
        // older context, so that context follows only the best path into prevAnalysis.
        for (int prevAnalysis = 0; prevAnalysis < state.tokens[tx - 1].getAnalyses().length; prevAnalysis++) {
          // score the transition from prevAnalysis to analysis
          DisambiguationHypothesis hyp =
              new DisambiguationHypothesis(state.tokens, tx - 1, prevAnalysis, analysis,
                                           state.forwardBacktraces.get(tx - 1, prevAnalysis),
                                           featureCache);
          double score = state.features.scoreHypothesis(hyp);
          score += state.forwardValues.get(tx - 1, prevAnalysis);
          // Strictly greater keeps the lowest index among ties; if every score is negative
          // infinity, bestPrevAnalysis stays -1 and is stored that way.
          if (score > bestScore) {
            bestPrevAnalysis = prevAnalysis;
            bestScore = score;
          }
        }
        state.forwardValues.set(tx, analysis, bestScore);
        state.forwardBacktraces.set(tx, analysis, bestPrevAnalysis);

      }

    }

    // Only analysis 0 of the terminal token is read, and its cumulative score becomes the sentence
    // total.
    state.terminalSum = state.forwardValues.get(state.tokens.length - 3, 0);


  }

  @Override
  public void decode(DisambiguationDecoderResult result, DisambiguationFeatureSet features, Token[] tokens, int maxAnalyses) throws DisambiguationDecodeFailure {
    DisambiguationDecoderState state = initializeState(features, tokens, maxAnalyses);
    forwardViterbi(state);
    // The terminal cell's backpointer gives the best analysis of token tokens.length - 4, the last
    // result slot. With 8 tokens, x is 4 and reconstruct fills slots 2, 1 and 0 for tokens 4, 3
    // and 2, moving one column left through the backtraces at each step.
    int y = state.forwardBacktraces.get(state.tokens.length - 3, 0);
    int x = state.tokens.length - 3 - 1;
    result.initialize(reconstruct(x, y, state.forwardBacktraces, state.tokens.length), tokens, state.terminalSum);
  }

  /**
   * Scratch values for one decode call, built by initializeState and filled by forwardViterbi
   * before decode reads them.
   */
  private static final class DisambiguationDecoderState {
    DisambiguationFeatureSet features;
    int maxTokenAnalyses;
    DoubleMatrix forwardValues;
    IntMatrix forwardBacktraces;
    Token[] tokens;
    double terminalSum;
  }

}
