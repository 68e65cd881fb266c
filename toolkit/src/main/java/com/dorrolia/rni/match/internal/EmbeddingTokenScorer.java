/*
 * Scores two tokens by looking each one up in a language-specific word-embedding table and
 * remapping the cosine similarity of the two vectors into [0, 0.999999]. The constructor loads one
 * table per language from a shared factory. When the profile turns embeddings off, it leaves both
 * tables null instead; every score is then ScoredTokenData.NONE and mightDoSomething is false. The
 * source is always looked up in the first language's table and the target in the second's, so the
 * order of the arguments must match the constructor's language order.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterSet;
import com.dorrolia.names.parameters.internal.ParameterUtils;
import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.rni.match.NameMatchingException;
import com.dorrolia.rni.match.SpanMatch;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.Embedding;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.EmbeddingFactory;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.Vector;
import com.dorrolia.util.LanguageCode;

import java.nio.file.Paths;

/**
 * Scores two tokens by the cosine similarity of their word embeddings.
 */
public class EmbeddingTokenScorer implements TokenScorer {

  /**
   * Created once per class load and shared by all instances, reading data under the root directory
   * given by Pathnames.
   */
  private static final EmbeddingFactory FACTORY = new EmbeddingFactory(Paths.get(Pathnames.getBTRootDirectory(),
      "/rlpnc/data/tvec/normalized-vectors"));
  /**
   * Set to -1 when embeddings are disabled; otherwise it is the vector length shared by both
   * tables.
   */
  private final int dimensions;
  private final LanguageCode lang1;
  private final LanguageCode lang2;
  private final Embedding embedding1;
  private final Embedding embedding2;
  private final Params params;

  /**
   * Parameters.
   */
  public static class Params extends ParameterSet {
    // CHECKSTYLE:OFF
    double zeroScore;
    double oneMinusZeroScore;
    double bias;
    boolean useEmbeddings;
    // CHECKSTYLE:ON

    @Override
    protected void setUp() {
      zeroScore = getDouble("embeddingZeroScore", 0, 1);
      // Precomputed so that remapScore does not subtract on every call.
      oneMinusZeroScore = 1.0 - zeroScore;
      bias = getDouble("embeddingBias", 1e-99, 1e99);
      useEmbeddings = getBoolean("useEmbeddings");
    }
  }

  /**
   * Constructor.
   * @param lang1 a language
   * @param lang2 another language
   * @param pf profile extracting parameters from
   */
  public EmbeddingTokenScorer(LanguageCode lang1, LanguageCode lang2, ParameterProfile pf) {
    this.lang1 = lang1;
    this.lang2 = lang2;
    this.params = pf.getParameterSet(Params.class);
    // Returning early leaves both embeddings null, and scoreStrings and mightDoSomething test for
    // that instead of re-reading the parameter.
    if (!params.useEmbeddings) {
      this.embedding1 = null;
      this.embedding2 = null;
      this.dimensions = -1;
      return;
    }

    try {
      this.embedding1 = FACTORY.create(this.lang1);
      this.embedding2 = FACTORY.create(this.lang2);
    } catch (Exception ex) {
      // Any load failure becomes an unchecked exception that names the profile holding the switch.
      throw new RuntimeException("Failed to load embeddings dictionaries. If they've been "
          + "removed on purpose, please set 'useEmbeddings' to 'false' in the parameter profile: "
          + pf.getName(),
          ex);
    }

    this.dimensions = this.embedding1.getDimensions();
    // Cosine similarity needs vectors of equal length, so mismatched tables fail here, at
    // construction, rather than during scoring.
    if (this.dimensions != this.embedding2.getDimensions()) {
      throw new RuntimeException(String.format(
          "tvec embeddings have differing dimensions: %s has %d, %s has %d",
          lang1,
          this.embedding1.getDimensions(),
          lang2,
          this.embedding2.getDimensions()
      ));
    }
  }

  @Override
  public ScoredTokenData score(Token source, Token target, boolean computeSuffixes, ScoredTokenData bestSoFar)
      throws NameMatchingException {
    // Each token is normalized with its own context language, and from originalData rather than
    // the transliterated data.
    String sourceString = NameStringNormalizer.normalizeForLookup(
        source.originalData,
        source.getContext().getLanguage()
    );
    String targetString = NameStringNormalizer.normalizeForLookup(
        target.originalData,
        target.getContext().getLanguage()
    );
    return scoreStrings(sourceString, targetString, computeSuffixes, bestSoFar);
  }

  @Override
  public ScoredTokenData scoreStrings(String source, String target, boolean computeSuffixes,
                                      ScoredTokenData bestSoFar) {
    if (embedding1 == null || embedding2 == null) {
      return ScoredTokenData.NONE;
    }
    Vector wvec1 = embedding1.lookupWord(source);
    Vector wvec2 = embedding2.lookupWord(target);

    // A word missing from either table yields NONE rather than a low score.
    if (wvec1 != null && wvec2 != null) {
      double sim = wvec1.cosineSimilarity(wvec2);
      // sim is in range [-1, 1], and zeroScore is in [0, 1] so the result of this will be in the range [0, 1]
      double score = remapScore(sim);

      return new ScoredTokenData(score, SpanMatch.Reason.EMBEDDING_MATCH);
    }

    return ScoredTokenData.NONE;
  }

  @Override
  public boolean mightDoSomething() {
    return embedding1 != null && embedding2 != null;
  }

  // Non-positive similarities map linearly onto [0, zeroScore]; positive ones are biased and
  // mapped onto [zeroScore, 0.999999].
  private double remapScore(double similarity) {
    // With zeroScore 0.3, a similarity of -1 gives 0, -0.5 gives 0.15 and 0 gives 0.3.
    if (similarity <= 0) {
      double rv = (similarity + 1.0) * params.zeroScore;
      if (rv <= 0.0) {
        return 0.0;
      }
      return rv;
    }

    double rv = ParameterUtils.updateScoreWithBias(similarity, params.bias);
    // Shifts the biased value into the band above zeroScore: a biased 0.5 with zeroScore 0.3
    // becomes 0.5 * 0.7 + 0.3 = 0.65.
    rv = rv * params.oneMinusZeroScore + params.zeroScore;
    // The cap keeps embedding scores strictly below 1.0.
    if (rv >= 0.999999) {
      return 0.999999;
    }
    return rv;
  }
}
