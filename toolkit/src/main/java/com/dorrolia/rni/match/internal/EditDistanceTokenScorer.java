package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterSet;
import com.dorrolia.names.parameters.internal.ParameterUtils;
import com.dorrolia.rni.match.NameMatchingException;
import com.dorrolia.rni.match.SpanMatch;

/**
 * A TokenScorer that scores two tokens by the edit distance between them.
 */
public class EditDistanceTokenScorer implements TokenScorer {

  /**
   * The insertion, deletion and substitution costs below are all 1, so the distance is a plain
   * count of single-character edits.
   */
  private static final int INSERTION_DELETION_COST = 1;
  private static final int INSERTION_COST = 1;
  private static final int DELETION_COST = 1;
  private static final int SUBSTITUTION_COST = 1;

  private Params params;
  private final DataTargetType dataTargetType;

  /**
   * Parameters.
   */
  public static class Params extends ParameterSet {
    // CHECKSTYLE:OFF
    boolean alternateEditDistanceTokenScorerMechanism;
    boolean useEditDistanceTokenScorer;
    double alternateEditDistanceTokenScorerMechanismScore;
    double editDistanceTokenScorerPenalty;
    double editDistanceScoreBias;
    // CHECKSTYLE:ON

    @Override
    protected void setUp() {
      alternateEditDistanceTokenScorerMechanism = getBoolean("alternateEditDistanceTokenScorerMechanism");
      useEditDistanceTokenScorer = getBoolean("useEditDistanceTokenScorer");
      alternateEditDistanceTokenScorerMechanismScore = getDouble("alternateEditDistanceTokenScorerMechanismScore", 0, 1);
      editDistanceTokenScorerPenalty = getDouble("editDistanceTokenScorerPenalty", 0, 1);
      editDistanceScoreBias = getDouble("editDistanceScoreBias", 1e-99, 1e99);
    }
  }

  /**
   * @param pf profile to get parameters from
   */
  public EditDistanceTokenScorer(ParameterProfile pf) {
    // Defaults to comparing only the transliterated token data.
    this(pf, DataTargetType.TRANSLITERATED);
  }

  /**
   * @param pf profile to get parameters from
   * @param dataTargetType whether we should use the original data or transliterated data
   */
  public EditDistanceTokenScorer(ParameterProfile pf, DataTargetType dataTargetType) {
    this.params = pf.getParameterSet(Params.class);
    this.dataTargetType = dataTargetType;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ScoredTokenData score(Token source, Token target, boolean computeSuffixes, ScoredTokenData bestSoFar)
      throws NameMatchingException {
    // Three modes: transliterated data only, original data only (with diacritics removed), or both
    // scored with the better result kept.
    if (dataTargetType == DataTargetType.TRANSLITERATED) {
      return scoreStrings(source.data, target.data, computeSuffixes, bestSoFar);
    } else {
      // Get the score for the originalData.
      ScoredTokenData originalScore = scoreStrings(StringUtils.removeDiacritics(source.originalData),
          StringUtils.removeDiacritics(target.originalData), computeSuffixes, bestSoFar);
      if (dataTargetType == DataTargetType.ORIGINAL) {
        return originalScore;
      }
      // Otherwise compare both and keep the better score
      ScoredTokenData transliteratedScore = scoreStrings(source.data, target.data, computeSuffixes, bestSoFar);
      if (originalScore.isBetterThan(transliteratedScore)) {
        // originalData diff is better
        return originalScore;
      } else {
        // transliterated diff is as good or better, so use it
        return transliteratedScore;
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ScoredTokenData scoreStrings(String source, String target, boolean computeSuffixes,
                                      ScoredTokenData bestSoFar) {
    // When disabled this returns NONE even for identical strings; computeSuffixes and bestSoFar
    // are not used in either path.
    if (!params.useEditDistanceTokenScorer) {
      return ScoredTokenData.NONE;
    }

    return doScoreStrings(source, target);
  }

  /**
   * Scores two strings.
   *
   * @param source source string
   * @param target target string
   * @return ScoredTokenData representing a similarity score between source and target
   */
  public ScoredTokenData doScoreStrings(String source, String target) {
    // Equal strings, including two empty ones, are an exact match. This check does not consult
    // useEditDistanceTokenScorer, so direct callers of doScoreStrings are scored even when that
    // flag is off.
    if (source.equals(target)) {
      return ScoredTokenData.EXACT_MATCH;
    }

    int shorterLength = Math.min(source.length(), target.length());
    int longerLength = Math.max(source.length(), target.length());
    // We want the minimum edit cost
    int distance = StringUtils.editDistance(source, target, INSERTION_COST, DELETION_COST, SUBSTITUTION_COST);

    // String's with edit distances larger than or equal to their shortest length are
    // considered to be wholly unrelated strings.
    if (distance >= shorterLength) {
      // A one-character token that differs at all has distance at least 1, so it never matches
      // here. An empty string never matches a non-empty one. Example: "cat" vs "cot" gives
      // distance 1 < 3 and goes on to be scored.
      return ScoredTokenData.NONE;
    }

    // A distance of 1 can only get here when the shorter string has at least 2 characters.
    if (params.alternateEditDistanceTokenScorerMechanism && distance == 1) {
      // If we're using a custom score for a single-edit distance, it overrides the scoring mechanism below
      double customScore = params.alternateEditDistanceTokenScorerMechanismScore;
      return new ScoredTokenData(customScore, SpanMatch.Reason.STRING_SIMILARITY);
    }

    // With unit costs the distance never exceeds the longer length, so the smoothed numerator
    // stays at least 1.
    int maxPossibleDistance = longerLength;

    // +1 Smoothing
    double score = addOneSmoothing(maxPossibleDistance - distance, maxPossibleDistance)
                             * params.editDistanceTokenScorerPenalty;

    // Allow the bias to move the score
    score = ParameterUtils.updateScoreWithBias(score, params.editDistanceScoreBias);

    return new ScoredTokenData(score, SpanMatch.Reason.STRING_SIMILARITY);
  }

  private static double addOneSmoothing(int numerator, int denominator) {
    return (numerator + 1.0) / (denominator + 1.0);
  }
}
