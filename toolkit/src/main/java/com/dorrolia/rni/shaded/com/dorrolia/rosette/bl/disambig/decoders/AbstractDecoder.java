package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.decoders;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambiguationDecodeFailure;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambiguationDecoderResult;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambiguationFeatureSet;

/**
 * abstract superclass for decoders.  Houses utility methods common to decoders.
 */
public abstract class AbstractDecoder {
  /**
   * Run the decoding process based on the provided weight vector and sentence, storing the results in the provided disambiguationDecoderResult.
   * Lookup maxTokenAnalyses by going through the provided sentence.
   *
   * @param result  the result
   * @param features the weights of the model
   * @param tokens  the sentence being disambiguated
   * @throws  DisambiguationDecodeFailure if it has a problem.
   */
  public void decode(DisambiguationDecoderResult result, DisambiguationFeatureSet features, Token[] tokens) throws DisambiguationDecodeFailure {
    // With an empty token array the loop never runs, and Integer.MIN_VALUE is passed on as
    // maxAnalyses.
    int maxAnalyses = Integer.MIN_VALUE;
    for (Token t : tokens) {
      maxAnalyses = Math.max(maxAnalyses, t.getAnalyses().length);
    }
    decode(result, features, tokens, maxAnalyses);
  }

  public abstract void decode(DisambiguationDecoderResult result, DisambiguationFeatureSet features, Token[] tokens,
                              int maxAnalyses) throws DisambiguationDecodeFailure;

  /**
   * Walks the backpointers from right to left. Each step stores y, looks up in column x the
   * analysis that led to it, then moves one token left.
   */
  protected int[] reconstruct(int x, int y, IntMatrix backtraces, int tokenCount) {
    // Needs at least five tokens. With 8 tokens this holds 3 analyses, for tokens 2, 3 and 4.
    int[] results = new int[tokenCount - 2 - 3]; // leave out the boundary tokens at both ends
    int idx = results.length - 1;
    while (idx >= 0) {
      results[idx] = y;
      y = backtraces.get(x, y);
      idx -= 1;
      x -= 1;
    }
    return results;
  }
}
