package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.MatchScorer;
import com.dorrolia.rni.match.date.DateSpec;

/**
 * The scoring result of a match between two <i>DateSpec</i>'s.  Includes
 * methods for getting the different scoring stages and modifiers, and for
 * deriving modified copies.
 */
public class DateMatchResult implements MatchScorer.Result<DateSpec> {

	public static final DateMatchResult ZERO = new DateMatchResult(0d);
	/**
	 * DISJOINT keeps ZERO's score of 0 and only changes the type, so a disjoint pair scores the
	 * same as any zero result.
	 */
	public static final DateMatchResult DISJOINT = ZERO.withType(Type.DISJOINT);
	/**
	 * EXACT carries score 1; scoreDates rebuilds it through withPenaltyData, so its stored score
	 * there becomes 1 times the swap penalty.
	 */
	public static final DateMatchResult EXACT = new DateMatchResult(1d).withType(Type.EXACT);

	/**
	 * The outcome of the overall scoring
	 */
	public enum Type {
		/** Scorer found that the DateSpec's were identical dates */
		EXACT, 
		/** Scorer found the best match without swapping day/month values */
		ORIGINAL,
		/** Scorer found DateSpec's that were disjoint */
		DISJOINT,
		/** Scorer found best match by swapping day and month for the first DateSpec */
		FIRST_SWAP,
		/** Scorer found best match by swapping day and month for the second DateSpec */
		SECOND_SWAP,
		/** Scorer found best match by swapping day and month for both DateSpec's */
		BOTH_SWAP
		}

	/**
	 * Instances are immutable; the with* methods return new results and share the same components
	 * array.
	 */
	private final Type type;
	private final double score;
	private final double preSwapPenaltyScore;
	private final double swapPenaltyFactor;
	private final double preFinalBiasScore;
	private final double finalBias;
	/**
	 * Null for results built from a bare score, including ZERO, DISJOINT and EXACT and every copy
	 * derived from them.
	 */
	private final Component[] components;

	/**
	 * The individual result components returned by the Scorer
	 */
	private class Component {
		private final String name;
		private final double weight;
		private final double score;

		/**
		 * Class constructor
		 * @param name The name of the component
		 * @param weight The weight given to the component
		 * @param score The score given to the component
		 */
		Component(String name, double weight, double score) {

			this.name = name;
			this.weight = weight;
			this.score = score;
		}

		public String getName() {

			return name;
		}

		public double getWeight() {
			
			return weight;
		}
		
		public double getScore() {
			
			return score;
		}
	}

	/**
	 * The three component arrays must have equal length or makeComponents throws
	 * IllegalArgumentException.
	 */
	public DateMatchResult(Type type, double preSwapPenaltyScore, double swapPenaltyFactor, double preFinalBiasScore, double finalBias, double score,
			String[] componentNames, double[] componentWeights, double[] componentScores) {

		this.type = type;
		this.score = score;
		this.preSwapPenaltyScore = preSwapPenaltyScore;
		this.swapPenaltyFactor = swapPenaltyFactor;
		this.preFinalBiasScore = preFinalBiasScore;
		this.finalBias = finalBias;
		this.components = makeComponents(componentNames, componentWeights, componentScores);
	}
	
	private DateMatchResult(Type type, double preSwapPenaltyScore, double swapPenaltyFactor, double preFinalBiasScore, double finalBias, double score,
			Component[] components) {
		
		this.type = type;
		this.score = score;
		this.preSwapPenaltyScore = preSwapPenaltyScore;
		this.swapPenaltyFactor = swapPenaltyFactor;
		this.preFinalBiasScore = preFinalBiasScore;
		this.finalBias = finalBias;
		this.components = components;
	}

	/**
	 * Uses a final bias of 1 and takes the final score equal to preFinalBiasScore, so the bias
	 * stage starts out neutral.
	 */
	public DateMatchResult(Type type, double preSwapPenaltyScore, double swapPenaltyFactor, double preFinalBiasScore, String[] componentNames, 
			double[] componentWeights, double[] componentScores) {
		
		this(type, preSwapPenaltyScore, swapPenaltyFactor, preFinalBiasScore, 1, preFinalBiasScore, componentNames, componentWeights, componentScores);
	}

	/**
	 * Type is ORIGINAL and both factors are 1, so every intermediate score equals the given score.
	 */
	public DateMatchResult(double score) {
		this.type = Type.ORIGINAL;
		this.score = score;
		this.preSwapPenaltyScore = score;
		this.swapPenaltyFactor = 1;
		this.preFinalBiasScore = score;
		this.finalBias = 1;
		this.components = null;
	}

	/**
	 * Makes the Component array out of the given parameter arrays
	 * @param names Array of component names
	 * @param weights Array of component weights
	 * @param scores Array of component scores
	 * @return The completed array of components
	 */
	private Component[] makeComponents(String[] names, double[] weights, double[] scores) {

		// Checked before building the array so that no index can run past a shorter array.
		if (!(names.length == weights.length && weights.length == scores.length))
			throw new IllegalArgumentException(String.format("Name, weight, and score arrays are of unequal length: %d, %d, %d (respectively)",
					names.length, weights.length, scores.length));

		Component[] ret = new Component[names.length];

		for (int i = 0; i<names.length; i++)
			ret[i] = new Component(names[i], weights[i], scores[i]);

		return ret;
	}

	@Override
	public double getScore() {

		return score;
	}

	/**
	 * Private because it is used only to derive the shared constants from ZERO and EXACT.
	 */
	private DateMatchResult withType(Type type)
	{
		return new DateMatchResult(
				type,
				this.preSwapPenaltyScore,
				this.swapPenaltyFactor,
				this.preFinalBiasScore,
				this.finalBias,
				this.score,
				this.components);
	}

	/**
	 * Recomputes both preFinalBiasScore and score as preSwapPenaltyScore * swapPenaltyFactor, for
	 * example 1 * 0.95 = 0.95, and discards the old score.
	 */
	DateMatchResult withPenaltyData(Type type, double swapPenaltyFactor, double preSwapPenaltyScore)
	{
		return new DateMatchResult(
				type,
				preSwapPenaltyScore,
				swapPenaltyFactor,
				preSwapPenaltyScore * swapPenaltyFactor,
				this.finalBias,
				preSwapPenaltyScore * swapPenaltyFactor,
				this.components);
	}

	/**
	 * Only finalBias and score change; the caller computes the biased score.
	 */
	DateMatchResult withFinalBias(double finalBias, double score)
	{
		return new DateMatchResult(
				this.type,
				this.preSwapPenaltyScore,
				this.swapPenaltyFactor,
				this.preFinalBiasScore,
				finalBias,
				score,
				this.components);
	}

	/**
	 * @return Outcome of match scoring
	 */
	public Type getType() {

		return type;
	}

	/**
	 * @return Score before penalties are applied
	 */
	public double getPreSwapPenaltyScore() {

		return preSwapPenaltyScore;
	}

	/**
	 * @return The factor to be applied to the preSwapPenaltyScore
	 */
	public double getSwapPenaltyFactor() {

		return swapPenaltyFactor;
	}

	/**
	 * @return Score before final bias is applied
	 */
	public double getPreFinalBiasScore() {
		
		return preFinalBiasScore;
	}
	
	/**
	 * @return The factor to be applied to the preFinalBiasScore
	 */
	public double getFinalBias() {
		
		return finalBias;
	}

	/**
	 * @return The individual scoring components of the DateMatchResult
	 */
	public Component[] getComponents() {

		return components;
	}
}
