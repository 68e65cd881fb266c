package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.ParameterUniverse;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterSet;
import com.dorrolia.rni.match.date.DateSpec;
import com.dorrolia.rni.match.date.DateSpecBuilder;
import com.dorrolia.rni.match.internal.DateMatchResult.Type;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/**
 * Scores the matchiness of two <i>DateSpec</i>'s.
 */
public final class DateScorer {

	private Params params;

	public DateScorer() {
		this(ParameterProfile.defaultProfile());
	}

	public DateScorer(ParameterUniverse universe) {
		this(ParameterProfile.defaultProfile(universe));
	}

	public DateScorer(ParameterProfile pf) {
		params = pf.getParameterSet(Params.class);
	}

	/**
	 * Score two DateSpec's
	 * @param ds1
	 * @param ds2
	 * @return a DateMatchResult scoring struct
	 */

	public DateMatchResult getResult(DateSpec ds1, DateSpec ds2)
	{
		return getResult(ds1, ds2, Boolean.FALSE);
	}

	public DateMatchResult getResult(DateSpec ds1, DateSpec ds2, Boolean includeDebugInfo) {
		// The original pairing is always scored; swapped variants replace it only when they score
		// strictly higher, so ties keep the earlier type.
		DateMatchResult bestResult = scoreDates(ds1, ds2, Type.ORIGINAL, 1);
		DateSpec firstSwitched = null;
		DateSpec secondSwitched = null;
		if(params.tryDayMonthSwap){
			// A swap is tried only when the day can also be a valid month, that is, in 1..12.
			if (ds1.getDay() >= 1 && ds1.getDay() <= 12) {
				firstSwitched = new DateSpecBuilder(ds1).day(ds1.getMonth()).month(ds1.getDay()).build();
				DateMatchResult firstSwitchResult = scoreDates(firstSwitched, ds2, Type.FIRST_SWAP, .95);
				if (firstSwitchResult.getScore() > bestResult.getScore()) {
					bestResult = firstSwitchResult;
				}
			}
			if (ds2.getDay() >= 1 && ds2.getDay() <= 12) {
				secondSwitched = new DateSpecBuilder(ds2).day(ds2.getMonth()).month(ds2.getDay()).build();
				DateMatchResult secondSwitchResult = scoreDates(ds1, secondSwitched, Type.SECOND_SWAP, .95);
				if (secondSwitchResult.getScore() > bestResult.getScore()) {
					bestResult = secondSwitchResult;
				}
			}
			// Both sides are swapped only when each one was swappable, at the larger penalty 0.9.
			if (firstSwitched != null && secondSwitched != null) {
				DateMatchResult bothSwitchResult = scoreDates(firstSwitched, secondSwitched, Type.BOTH_SWAP, .9);
				if (bothSwitchResult.getScore() > bestResult.getScore()) {
					bestResult = bothSwitchResult;
				}
			}
		}

		{
			double finalBias = params.dateFinalBias;
			// Biased score b*s/(1+s*(b-1)) keeps 0 at 0 and 1 at 1; with b=2 and s=0.5 it gives
			// 1/1.5, about 0.667. A bias of 1 leaves the score unchanged.
			double finalScore = finalBias * bestResult.getScore()/(1 + bestResult.getScore() * (finalBias - 1));
			bestResult = bestResult.withFinalBias(finalBias, finalScore);
		}
		return bestResult;
	}

	/**
	 * Score two DateSpec's
	 * @param ds1
	 * @param ds2
	 * @return The double score of the match
	 */
	public double score(DateSpec ds1, DateSpec ds2) {

		return getResult(ds1, ds2).getScore();
	}

	/**
	 * Scores two DateSpec's
	 * @param ds1 One <i>DateSpec</i>
	 * @param ds2 Other <i>DateSpec</i>
	 * @param matchType The match type to record in the result
	 * @param swapPenalty The penalty if the match had to use swapped (i.e. non-original) DateSpec's
	 * @return A DateMatchResult scoring struct
	 */
	private DateMatchResult scoreDates(DateSpec ds1, DateSpec ds2, Type matchType, double swapPenalty) {

		if (ds1.isComplete() && ds2.isComplete() && ds1.isSameDateAs(ds2)) {
			Type mt = matchType;
			if(mt == Type.ORIGINAL){
				mt = Type.EXACT;
			}
			// An exact match still carries the swap penalty, so an exact match that needed a swap
			// scores 0.95 or 0.9.
			return DateMatchResult.EXACT.withPenaltyData(mt, swapPenalty, 1);
		}
		else if (DateSpec.areDisjoint(ds1, ds2))
			return DateMatchResult.DISJOINT;

		else {
			double score = 0;

			double[] weights = new double[] {
					params.timeDistanceWeight,
					params.yearDistanceWeight,
					params.monthDistanceWeight,
					params.dayDistanceWeight,
					params.stringDistanceWeight
			};

			double[] scores = new double[] {
					getTimeDistanceScore(ds1, ds2),
					getYearDistanceScore(ds1, ds2),
					getMonthDistanceScore(ds1, ds2),
					getDayDistanceScore(ds1, ds2),
					getStringDistanceScore(ds1, ds2)
			};

			// A component returns -1 when it cannot be computed; its weight becomes 0 and the
			// remaining weights are renormalised.
			double weightTotal = 0;
			for (int i=0; i<scores.length; i++) {
				if (scores[i] == -1)
					weights[i] = 0;

				weightTotal += weights[i];
			}

			// Fails if every usable weight is zero; with assertions off the division below gives
			// NaN.
			assert weightTotal != 0;

			for (int i = 0; i<weights.length; i++)
				score += (weights[i] / weightTotal) * scores[i];

			final String[] names = new String[] {
					"TIME",
					"YEAR",
					"MONTH",
					"DAY",
					"STRING"
			};

			// The score passed as preFinalBiasScore is already penalised, for example 0.8 * 0.95 =
			// 0.76.
			return new DateMatchResult(matchType, score, swapPenalty, score*swapPenalty, names, weights, scores);
		}
	}

	/**
	 * Gets a score for the year portion of the two given DateSpec's
	 * @param ds1 First <i>DateSpec</i>
	 * @param ds2 Second <i>DateSpec</i>
	 * @return The double year score
	 */
	private static double getYearDistanceScore(DateSpec ds1, DateSpec ds2) {
		if (!(ds1.isYearSpecified() && ds2.isYearSpecified()))
			return -1d;

		int diff = Math.abs(getBestYearDiff(ds1, ds2));

		// Halves every 10 years: a 10-year difference gives 0.5.
		return Math.pow(2, -.1 * diff);
	}

	public static int getBestYearDiff(DateSpec d1, DateSpec d2) {
		if(!d1.isYearSpecified() || !d2.isYearSpecified())
			return 0;

		int diff = d1.getYear() - d2.getYear();
		if (d1.isCenturySpecified() && d2.isCenturySpecified())
			return diff;
		// Without centuries only the last two digits are compared, taking the shorter way around
		// the century. For example, 99 and 01 give diff 98, which becomes 98 - 100 = -2.
		diff = diff % 100;
		if (diff > 50)
			return diff - 100;
		else if (diff < -50)
			return 100 + diff;
		else
			return diff;
	}

	/**
	 * Gets a score for the month portion of the two given DateSpec's
	 * @param ds1 First <i>DateSpec</i>
	 * @param ds2 Second <i>DateSpec</i>
	 * @return The double month score
	 */
	private static double getMonthDistanceScore(DateSpec ds1, DateSpec ds2) {
		if (!(ds1.isMonthSpecified() && ds2.isMonthSpecified()))
			return -1d;

		int diff = Math.abs(ds1.getMonth() - ds2.getMonth());

		// Halves every 20 months, so even 11 months apart scores about 0.68.
		return Math.pow(2, -.05 * diff);
	}

	/**
	 * Gets a score for the day portion of the two given DateSpec's
	 * @param ds1 First <i>DateSpec</i>
	 * @param ds2 Second <i>DateSpec</i>
	 * @return The double day score
	 */
	private static double getDayDistanceScore(DateSpec ds1, DateSpec ds2) {
		if (!(ds1.isDaySpecified() && ds2.isDaySpecified()))
			return -1d;

		int diff = Math.abs(ds1.getDay()-ds2.getDay());

		return Math.pow(2, -.05 * diff);
	}
	
	public static double getStringDistanceScore(DateSpec ds1, DateSpec ds2) {
		String[] ds1String = ds1.asStringArray();
		String[] ds2String = ds2.asStringArray();
		double yearComponent;
		// A field specified on only one side scores 0; otherwise the strings at that index are
		// compared. Year counts for half the total, and month and day for a quarter each.
		if(ds1.isYearSpecified() != ds2.isYearSpecified()) {
			yearComponent = 0; 
		} else {
			yearComponent = getFieldStringDistanceScore(ds1String[0], ds2String[0]);			
		}
		double monthComponent;
		if(ds1.isMonthSpecified() != ds2.isMonthSpecified()) {
			monthComponent = 0;
		} else {
			monthComponent = getFieldStringDistanceScore(ds1String[1], ds2String[1]);
		}
		double dayComponent;
		if(ds1.isDaySpecified() != ds2.isDaySpecified()) {
			dayComponent = 0;
		} else {
			dayComponent = getFieldStringDistanceScore(ds1String[2], ds2String[2]);
		}
		return yearComponent * .5 + monthComponent * .25 + dayComponent * .25;
	}
	
	/**
	 * Counts differing positions, but an adjacent transposition counts as 2 and ends both
	 * positions. A field whose only difference is a single transposition scores 0.7. Otherwise the
	 * score is 1 - diff/length, so "12" against "13" gives 0.5.
	 */
	private static double getFieldStringDistanceScore(String s1, String s2) {
		if (s1.length() != s2.length()) {
			// Both strings must have the same length; asStringArray is expected to pad the fields
			// to fixed widths.
			throw new IllegalArgumentException("The given strings are different sizes: '" + s1 + "', '" + s2 + "'");
  		}

  		int fieldLen = s1.length();

  		double diff = 0d;
  		boolean hasSwap = false;
  		for (int i = 0; i < fieldLen; i++) {
  			if (s1.charAt(i) != s2.charAt(i)) {
				diff++;
  				if (i != fieldLen - 1 && !hasSwap && s1.charAt(i+1) == s2.charAt(i) && s1.charAt(i) == s2.charAt(i+1)) {
					hasSwap = true;
					diff++;
					i++;
				}
  			}
  		}
  		if (hasSwap && diff == 2)
  			return 0.7;
  		else
  			return 1 - (double)diff/(double)fieldLen;
	}

	/**
	 * Gets a score for the separation of the DateSpec's in time.
	 * @param ds1 First <i>DateSpec</i>
	 * @param ds2 Second <i>DateSpec</i>
	 * @return The double time score
	 */
	public static double getTimeDistanceScore(final DateSpec ds1, final DateSpec ds2) {

    //	For a tight time scoring we need the year.
		if (!(ds1.isYearSpecified() && ds2.isYearSpecified()))
			return -1d;

		if (ds1.getMonth() > 12 || ds2.getMonth() > 12) //Months beyond 12 are not handled.  Count time distance -1, so it doesn't hurt us
			return -1d;

		DateSpec d1 = ds1, d2 = ds2;

		//	Compare the specified values as closely as possible
		if (ds1.isMonthSpecified() != ds2.isMonthSpecified()) {
			d1 = ds1.isMonthSpecified() ? ds1 : ds2;
			d2 = ds1.isMonthSpecified() ? ds2 : ds1;
		}
		else if (ds1.isDaySpecified() != ds2.isDaySpecified()) {
			d1 = ds1.isDaySpecified() ? ds1 : ds2;
			d2 = ds1.isDaySpecified() ? ds2 : ds1;
		}	
		
		//	Put both in the same century for simple subtraction. Two century-less dates go to the 2000s
		//	first, so a first date that lies in the century before keeps a year of its own.
		if (!d1.isCenturySpecified() && !d2.isCenturySpecified())
			d2 = new DateSpecBuilder(d2).century(20).build();
		if (!d1.isCenturySpecified())
			d1 = new DateSpecBuilder(d1).year(d2.getYear() + getBestYearDiff(d1, d2)).build();
		else if (!d2.isCenturySpecified())
			d2 = new DateSpecBuilder(d2).year(d1.getYear() + getBestYearDiff(d2, d1)).build();

		final long dayDiff;

		if (d1.isMonthSpecified() == d2.isMonthSpecified()) {
		if (!(d1.isMonthSpecified() && d2.isMonthSpecified()) || d1.isDaySpecified() == d2.isDaySpecified()) { //same month specification. may still have a single different day.
				final LocalDate d1j = getLocalDate(d1);
				final LocalDate d2j = getLocalDate(d2);
				dayDiff = ChronoUnit.DAYS.between(d1j, d2j);
			} else {
				if (d1.getYear() == d2.getYear() && d1.getMonth() == d2.getMonth()) {
					// Same year and month, with a day known on only one side: a fixed 0.9 is
					// returned.
					return .9;
				}
				final LocalDate d1j = getLocalDate(d1);
				LocalDate d2jStart = getLocalDate(d2);
				final int halfOfMonth = d1j.lengthOfMonth() / 2;
				// The date without a day is set to about mid-month, for example the 15th for a
				// 31-day month, by adding 31/2 - 1 = 14 days to the 1st.
				d2jStart = d2jStart.plusDays(halfOfMonth - 1); //the middle of the month.
				//only one side has a day. go to the middle of the month, days are easily measured then
				dayDiff = ChronoUnit.DAYS.between(d1j, d2jStart);
			}
		} else { //Difference in month specification
			if (d1.getYear() == d2.getYear()) { //within the same year, have to measure apart from the middle of the year.
				if (d1.isDaySpecified())
					return .42;
				return .2;
			} else { //not the same year, take the middle of the second year
				LocalDate d1j = getLocalDate(d1);
				LocalDate d2jStart = getLocalDate(d2);
				final LocalDate d2jEnd = d2jStart.plusYears(1).minusDays(1);
				// Half a year is about 182 days, so the date without a month lands near early
				// July.
				final long halfOfYear = ChronoUnit.DAYS.between(d2jStart, d2jEnd) / 2;
				 d2jStart = d2jStart.plusDays(halfOfYear - 1); //the middle of the year.
				 if (!d1.isDaySpecified()) 
				 {
						final int halfOfMonth = d1j.lengthOfMonth() / 2;
						 d1j = d1j.plusDays(halfOfMonth - 1); //the middle of the month.
				 }				
				dayDiff = ChronoUnit.DAYS.between(d1j, d2jStart);
			}
		}
		// Halves every 40 days apart.
		return daysApartScore(Math.abs(dayDiff));
	}
	
	/**
	 * Converts a DateSpec into a LocalDate
	 * @param ds The DateSpec being converted
	 * @return A LocalDate object carrying the same information as the DateSpec parameter
	 */
	private static LocalDate getLocalDate(final DateSpec ds) {
		int y = (ds.isYearSpecified()) ? ds.getYear() : 1;
		int m = (ds.isMonthSpecified()) ? ds.getMonth() : 1;
		int d = (ds.isDaySpecified()) ? ds.getDay() : 1;
		if (ds.isDaySpecified()) {
			//creating a LocalDate with day 31 will fail if the month doesn't have 31 days.
			final LocalDate testDay = LocalDate.of(y, m, 1);
			// A day past the month's end is clamped, for example 31 in February 2001 becomes 28,
			// so LocalDate.of does not throw.
			final int maxDay = testDay.withDayOfMonth(testDay.lengthOfMonth()).getDayOfMonth();
			if (d > maxDay)
				d = maxDay;
		}
		return LocalDate.of(y, m, d);
	}


	/**
	 * Gets a score for the given number of days apart
	 * @param num The number of days apart
	 * @return The double score
	 */
	private static double daysApartScore(long num) {
		return Math.pow(2, -.025 * num);
	}

	public static class Params extends ParameterSet {

		@Override
		protected void setUp() {
			this.tryDayMonthSwap = getBoolean("tryDayMonthSwap");
			this.timeDistanceWeight = getDouble("timeDistanceWeight", 0.0, 1.0);
			this.yearDistanceWeight = getDouble("yearDistanceWeight", 0.0, 1.0);
			this.monthDistanceWeight = getDouble("monthDistanceWeight", 0.0, 1.0);
			this.dayDistanceWeight = getDouble("dayDistanceWeight", 0.0, 1.0);
			this.stringDistanceWeight = getDouble("stringDistanceWeight", 0.0, 1.0);
			// The final bias must be positive; a bias of 1 applies no change.
			this.dateFinalBias = getDouble("dateFinalBias", 1E-99, 1E99);
		}
		boolean tryDayMonthSwap;
		double timeDistanceWeight;
		double yearDistanceWeight;
		double monthDistanceWeight;
		double dayDistanceWeight;
		double stringDistanceWeight;
		double dateFinalBias;
	}
}
