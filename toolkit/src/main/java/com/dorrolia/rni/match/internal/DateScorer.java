package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.ParameterUniverse;
import com.dorrolia.names.parameters.internal.DropoffMap;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterSet;
import com.dorrolia.names.parameters.internal.ParameterUtils;
import com.dorrolia.rni.match.date.DateSpec;
import com.dorrolia.rni.match.date.DateSpecBuilder;
import com.dorrolia.rni.match.internal.explain.date.DateJsonExplainInfo;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

/**
 * The dates matcher calculates scores based on user input and predetermined weights.
 */
public final class DateScorer {
  private final Params params;

  /**
   * Represents components of the input that can be mapped to a specific score
   * contribution/weight and name in the score explanation.
   */
  public enum MatchComponent {
    EXACT_MATCH("EXACT MATCH"),
    DISJOINT_MATCH("DISJOINT MATCH"),
    TIME_DISTANCE("TIME"),
    YEAR_DISTANCE("YEAR"),
    MONTH_DISTANCE("MONTH"),
    DAY_DISTANCE("DAY"),
    STRING_DISTANCE("STRING"),
    TIME_PROXIMITY("TIME PROXIMITY");

    public static final Set<MatchComponent> EXPLAIN_DAY_DIFFERENCE_COMPONENTS = EnumSet.of(TIME_DISTANCE);

    final String name;

    MatchComponent(String name) {
      this.name = name;
    }
  }

  public static class Params extends ParameterSet {
    boolean boostSwappedDigits;

    boolean tryDayMonthSwap;

    boolean alternativeTimeProximityMatch;

    double improveSingleDigitManipulationMatch;

    double maxYearDistanceForDigitManipulation;

    double timeDistanceWeight;

    double yearDistanceWeight;

    double monthDistanceWeight;

    double dayDistanceWeight;

    double stringDistanceWeight;

    int timeProximityYearInterval;

    double dateFinalBias;

    DropoffMap thresholdToDropoffBiasMapping;

    @Override
    protected void setUp() {
      boostSwappedDigits = getBoolean("boostSwappedDigits");
      tryDayMonthSwap = getBoolean("tryDayMonthSwap");
      alternativeTimeProximityMatch = getBoolean("alternativeTimeProximityMatch");
      improveSingleDigitManipulationMatch = getDouble("improveSingleDigitManipulationMatch", 0D, 1D);
      maxYearDistanceForDigitManipulation = getDouble("maxYearDistanceForDigitManipulation", 0D, 1E99D);
      timeDistanceWeight = getDouble("timeDistanceWeight", 0D, 1D);
      yearDistanceWeight = getDouble("yearDistanceWeight", 0D, 1D);
      monthDistanceWeight = getDouble("monthDistanceWeight", 0D, 1D);
      dayDistanceWeight = getDouble("dayDistanceWeight", 0D, 1D);
      stringDistanceWeight = getDouble("stringDistanceWeight", 0D, 1D);
      timeProximityYearInterval = getInt("timeProximityYearInterval", 1, 100);
      dateFinalBias = getDouble("dateFinalBias", 1e-99, 1e99);
      thresholdToDropoffBiasMapping = getDropoffs("thresholdToDropoffBiasMapping");
    }
  }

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
   * Calculate a result for two dates and do not include debug information.
   *
   * @param ds1 The first date
   * @param ds2 The second date
   * @return The full result of the date scoring
   */
  public DateMatchResult getResult(DateSpec ds1, DateSpec ds2) {
    return getResult(ds1, ds2, false, false);
  }

  /**
   * Calculate a result for two dates.
   *
   * @param ds1          The first date
   * @param ds2          The second date
   * @param includeDebug Debug flag; not used by this scorer
   * @return The full result of the date scoring
   */
  public DateMatchResult getResult(DateSpec ds1, DateSpec ds2, boolean includeDebug) {
    return getResult(ds1, ds2, includeDebug, false);
  }

  /**
   * Calculate the given result for two dates and include explain info if requested.
   *
   * @param ds1            The first date
   * @param ds2            The second date
   * @param includeDebug   Debug flag; not used by this scorer
   * @param includeExplain Boolean that determines if the explain values are included in the
   *                       result
   * @return The full result of the date scoring
   */
  public DateMatchResult getResult(DateSpec ds1, DateSpec ds2, boolean includeDebug, boolean includeExplain) {
    DateMatchResult currentResult = scoreDates(ds1, ds2, DateMatchResult.Type.ORIGINAL, 1D, includeExplain);

    if (params.alternativeTimeProximityMatch) {
      params.tryDayMonthSwap = false;
    }
    DateSpec firstSwitched = null;
    DateSpec secondSwitched = null;

    DateMatchResult bestResult = currentResult;

    if (params.tryDayMonthSwap) {
      DateMatchResult bestSwapResult = currentResult;

      if (ds1.getDay() >= 1 && ds1.getDay() <= 12 && !ds1.wasMonthNameSpecified()) {
        firstSwitched = new DateSpecBuilder(ds1).day(ds1.getMonth()).month(ds1.getDay()).build();

        DateMatchResult firstSwitchResult = scoreDates(firstSwitched, ds2, DateMatchResult.Type.FIRST_SWAP, 0.95, includeExplain);

        if (firstSwitchResult.getScore() > bestSwapResult.getScore()) {
          bestSwapResult = firstSwitchResult;

          if (includeExplain) {
            bestSwapResult.getExplainInfo().getLeftInput().setDayMonthSwapped(true);
          }
        }
      }

      if (ds2.getDay() >= 1 && ds2.getDay() <= 12 && !ds2.wasMonthNameSpecified()) {
        secondSwitched = new DateSpecBuilder(ds2).day(ds2.getMonth()).month(ds2.getDay()).build();

        DateMatchResult secondSwitchResult = scoreDates(ds1, secondSwitched, DateMatchResult.Type.SECOND_SWAP, 0.95, includeExplain);

        if (secondSwitchResult.getScore() > bestSwapResult.getScore()) {
          bestSwapResult = secondSwitchResult;

          if (includeExplain) {
            bestSwapResult.getExplainInfo().getRightInput().setDayMonthSwapped(true);
          }
        }
      }

      if (firstSwitched != null && secondSwitched != null) {
        DateMatchResult bothSwitchResult = scoreDates(firstSwitched, secondSwitched, DateMatchResult.Type.BOTH_SWAP, 0.9, includeExplain);

        if (bothSwitchResult.getScore() > bestSwapResult.getScore()) {
          bestSwapResult = bothSwitchResult;

          if (includeExplain) {
            bestSwapResult.getExplainInfo().getLeftInput().setDayMonthSwapped(true);
            bestSwapResult.getExplainInfo().getRightInput().setDayMonthSwapped(true);
          }
        }
      }

      if (bestSwapResult.getScore() > bestResult.getScore()) {
        bestResult = bestSwapResult;

        if (includeExplain) {
          bestResult.getExplainInfo().addScoreAdjustment(currentResult.getScore(), bestSwapResult.getScore(), "tryDayMonthSwap");
        }
      }
    }

    double finalScore = bestResult.getScore();
    DropoffMap yearDropoffs = params.thresholdToDropoffBiasMapping;
    if (!yearDropoffs.isEmpty()) {
      double dropoffBias = yearDropoffs.getDropoffForDistance(Math.abs(getBestYearDiff(ds1, ds2)));

      finalScore = ParameterUtils.updateScoreWithBias(finalScore, dropoffBias);

      if (includeExplain) {
        bestResult.getExplainInfo().addScoreAdjustment(
            bestResult.getScore(), finalScore, "thresholdToDropoffBiasMapping");
      }
    }
    double finalBias = params.dateFinalBias;
    double finalBiasScore = ParameterUtils.updateScoreWithBias(finalScore, finalBias);
    if (includeExplain) {
      bestResult.getExplainInfo().addScoreAdjustment(
          finalScore, finalBiasScore, "dateFinalBias");
    }
    return bestResult.withFinalBias(finalBias, finalBiasScore);
  }

  /**
   * Grabs the score between two dates.
   *
   * @param ds1 The first date being compared
   * @param ds2 The second date being compared
   * @return The score generated
   */
  public double score(DateSpec ds1, DateSpec ds2) {
    return getResult(ds1, ds2).getScore();
  }

  /**
   * Gets the score between two dates given additional metadata.
   *
   * @param ds1              The first date being compared
   * @param ds2              The second date being compared
   * @param matchType        An enum represented how the dates matched each other
   * @param swapPenalty      How much a penalty to apply to the score based on what kind of a swap
   *                         was done
   * @param includeExplain   Boolean that determines if the explain information is generated
   *
   * @return A DateMatchResult that contains the score and how it ended up there
   */
  private DateMatchResult scoreDates(
      DateSpec ds1, DateSpec ds2, DateMatchResult.Type matchType, double swapPenalty, boolean includeExplain) {
    DateJsonExplainInfo explainInfo = includeExplain
        ? new DateJsonExplainInfo(ds1, ds2, swapPenalty)
        : new DateJsonExplainInfo();

    // Complete dates that denote the same day are an exact match.
    if (ds1.isComplete() && ds2.isComplete() && ds1.isSameDateAs(ds2)) {
      DateMatchResult.Type mt = matchType;
      if (mt == DateMatchResult.Type.ORIGINAL) {
        mt = DateMatchResult.Type.EXACT;
      }

      if (includeExplain) {
        explainInfo.addTuple(1D, 1D, true, ds1.dataToString(), ds2.dataToString(), MatchComponent.EXACT_MATCH);
      }

      return DateMatchResult.makeExactResult(explainInfo).withPenaltyData(mt, swapPenalty, 1D);
    }

    if (DateSpec.areDisjoint(ds1, ds2)) {
      if (includeExplain) {
        explainInfo.addTuple(1D, 0D, true, ds1.dataToString(), ds2.dataToString(), MatchComponent.DISJOINT_MATCH);
      }

      return DateMatchResult.makeDisjointResult(explainInfo);
    }

    double score = 0D;

    double[] weights;
    double[] scores;
    MatchComponent[] names;

    if (params.alternativeTimeProximityMatch) {
      weights = new double[]{0.8, 0.2};
      scores = new double[]{
          getTimeProximityDistanceScore(ds1, ds2, params.timeProximityYearInterval),
          getStringDistanceScore(ds1, ds2)
      };
      names = new MatchComponent[]{
          MatchComponent.TIME_PROXIMITY,
          MatchComponent.STRING_DISTANCE
      };
    } else {
      weights = new double[]{
          params.timeDistanceWeight, params.yearDistanceWeight, params.monthDistanceWeight,
          params.dayDistanceWeight, params.stringDistanceWeight
      };
      scores = new double[]{
          getTimeDistanceScore(ds1, ds2),
          getYearDistanceScore(ds1, ds2),
          getMonthDistanceScore(ds1, ds2),
          getDayDistanceScore(ds1, ds2),
          getStringDistanceScore(ds1, ds2)
      };
      names = new MatchComponent[]{
          MatchComponent.TIME_DISTANCE,
          MatchComponent.YEAR_DISTANCE,
          MatchComponent.MONTH_DISTANCE,
          MatchComponent.DAY_DISTANCE,
          MatchComponent.STRING_DISTANCE
      };
    }

    double weightTotal = 0D;
    for (int i = 0; i < scores.length; i++) {
      boolean isScoreInvalid = scores[i] == -1D;

      // A score of -1 means it isn't comparable, and therefore we can't use the weight assigned
      // to it either. Otherwise it will throw off the weightings that are used.
      if (isScoreInvalid) {
        weights[i] = 0D;
      }

      weightTotal += weights[i];

      if (includeExplain) {
        if (MatchComponent.EXPLAIN_DAY_DIFFERENCE_COMPONENTS.contains(names[i])) {
          explainInfo.addTuple(weights[i], scores[i], !isScoreInvalid, ds1.getStringForComponent(names[i]),
              ds2.getStringForComponent(names[i]), names[i], getDaysApart(ds1, ds2).orElse(null));
        } else {
          explainInfo.addTuple(weights[i], scores[i], !isScoreInvalid, ds1.getStringForComponent(names[i]),
              ds2.getStringForComponent(names[i]), names[i]);
        }
      }
    }

    assert weightTotal != 0D;

    for (int i = 0; i < weights.length; i++) {
      score += (weights[i] / weightTotal) * scores[i];
    }
    score = considerSingleDigitManipulationCorrection(ds1, ds2, score, explainInfo, includeExplain);

    if (score > 1D) {
      score = 1D;
    }

    return new DateMatchResult(matchType, score, swapPenalty, score * swapPenalty,
        names, weights, scores, explainInfo);
  }

  /**
   * Perhaps increase the score by a configurable percentage if two strings differ only
   * in a single digit.
   * @param ds1 the first date spec.
   * @param ds2 the second date spec.
   * @param score the base score for the comparison, from 0 to 1.
   * @param explainInfo used to store details of the match.
   * @param includeExplainInfo enable if true.
   * @return the improved score if appropriate.
   */
  private double considerSingleDigitManipulationCorrection(DateSpec ds1, DateSpec ds2,
                                                           double score,
                                                           DateJsonExplainInfo explainInfo,
                                                           boolean includeExplainInfo) {
    if (params.improveSingleDigitManipulationMatch == 0D) {
      return score;
    }
    if (ds1.getMonth() != ds2.getMonth()
        && (ds1.wasMonthNameSpecified() || ds2.wasMonthNameSpecified())) {
      // Different months, at least one given by name.
      return score;
    } else if (Math.abs(getBestYearDiff(ds1, ds2)) > params.maxYearDistanceForDigitManipulation) {
      // Years too far apart.
      return score;
    } else if (StringUtils.hasOneDigitManipulation(ds1.toString(), ds2.toString())) {
      double newScore = score + (1.0 - score) * params.improveSingleDigitManipulationMatch;

      if (includeExplainInfo) {
        explainInfo.addScoreAdjustment(score, newScore, "improveSingleDigitManipulationMatch");
      }

      return newScore;
    }
    return score;
  }

  private static double getYearDistanceScore(DateSpec ds1, DateSpec ds2) {
    if (ds1.isYearSpecified() && ds2.isYearSpecified()) {
      int diff = Math.abs(getBestYearDiff(ds1, ds2));

      return Math.pow(2, -0.1 * diff);
    }

    return -1D;
  }

  /**
   * Finds the distance between two years allowing for perturbations. So, for example,
   * if you have 1911 vs. 11, then the difference would be 0.
   */
  public static int getBestYearDiff(DateSpec d1, DateSpec d2) {
    if (d1.isYearSpecified() && d2.isYearSpecified()) {
      int diff = d1.getYear() - d2.getYear();

      if (d1.isCenturySpecified() && d2.isCenturySpecified()) {
        return diff;
      }

      diff = diff % 100;

      if (diff > 50) {
        return diff - 100;
      } else if (diff < -50) {
        return 100 + diff;
      }

      return diff;
    }
    return 0;
  }

  private static double getMonthDistanceScore(DateSpec ds1, DateSpec ds2) {
    if (ds1.isMonthSpecified() && ds2.isMonthSpecified()) {
      int diff = Math.abs(ds1.getMonth() - ds2.getMonth());

      return Math.pow(2, -0.05 * diff);
    }

    return -1D;
  }

  private static double getDayDistanceScore(DateSpec ds1, DateSpec ds2) {
    if (ds1.isDaySpecified() && ds2.isDaySpecified()) {
      int diff = Math.abs(ds1.getDay() - ds2.getDay());

      return Math.pow(2, -0.05 * diff);
    }

    return -1D;
  }

  /**
   * Gets a component of the score based on how the strings compare.
   *
   * @param ds1 The first date being compared
   * @param ds2 The second date being compared
   * @return The string comparison score
   */
  public double getStringDistanceScore(DateSpec ds1, DateSpec ds2) {
    String[] ds1String = ds1.asStringArray();
    String[] ds2String = ds2.asStringArray();

    double yearComponent;
    if (ds1.isYearSpecified() != ds2.isYearSpecified()) {
      yearComponent = 0D;
    } else {
      yearComponent = getFieldStringDistanceScore(ds1String[0], ds2String[0]);
    }

    double monthComponent;
    if (ds1.isMonthSpecified() != ds2.isMonthSpecified()) {
      monthComponent = 0D;
    } else {
      monthComponent = getFieldStringDistanceScore(ds1String[1], ds2String[1]);
    }

    double dayComponent;
    if (ds1.isDaySpecified() != ds2.isDaySpecified()) {
      dayComponent = 0D;
    } else {
      dayComponent = getFieldStringDistanceScore(ds1String[2], ds2String[2]);
    }

    return yearComponent * 0.5 + monthComponent * 0.25 + dayComponent * 0.25;
  }

  private double getFieldStringDistanceScore(String s1, String s2) {
    if (s1.length() != s2.length()) {
      throw new IllegalArgumentException("The given strings are different sizes: '" + s1 + "', '"
          + s2 + "'");
    }
    int fieldLen = s1.length();
    int diff = 0;
    boolean hasSwap = false;
    for (int i = 0; i < fieldLen; i++) {
      if (s1.charAt(i) != s2.charAt(i)) {
        diff++;
        if (i != fieldLen - 1 && !hasSwap && s1.charAt(i + 1) == s2.charAt(i) && s1.charAt(i) == s2.charAt(i + 1)) {
          hasSwap = true;
          diff++;
          i++;
        }
      }
    }
    if (params.boostSwappedDigits && hasSwap && diff == 2) {
      return 0.7;
    }
    return 1D - diff / (double) fieldLen;
  }

  /**
   * Calculates the score of the time between two dates and maps it to a score
   * between 1 and 0.
   *
   * <p>It also handles the edge cases where only one month or day is specified. In this case, it calculates
   * the score based on the number of days between the middle day of the longer date spec month vs
   * the shorter date spec date.
   * </p>
   *
   * @param ds1 The first date spec
   * @param ds2 The second date spec
   *
   * @return The score of the difference mapping to a value between 1 and 0, or -1 if not comparable
   */
  public double getTimeDistanceScore(DateSpec ds1, DateSpec ds2) {
    return getDaysApart(ds1, ds2)
        .map(dayDiff -> handleEdgeCases(ds1, ds2, dayDiff))
        .orElse(-1D);
  }

  /**
   * The DateSpec scorer makes some assumptions in order to generate a score. The {@code handleEdgeCases}
   * function is where these assumptions are handled. Namely, what is done in the following cases:
   * <ul>
   * <li>Both date specs have the same year and month but one doesn't have the day specified.</li>
   * <li>Both date specs have same year but only one has a month specified.</li>
   * </ul>
   * Otherwise, it calculates the score based on number of days apart.
   *
   * @param ds1 The first date spec
   * @param ds2 The second date spec
   * @param dayDiff The difference between the days in the date spec
   * @return The time distance score
   */
  private static double handleEdgeCases(DateSpec ds1, DateSpec ds2, Long dayDiff) {
    DateSpecPair sanitizedDateSpecs = getSanitizedDateSpecs(ds1, ds2);
    DateSpec d1 = sanitizedDateSpecs.getDs1();
    DateSpec d2 = sanitizedDateSpecs.getDs2();

    boolean yearsAreEqual = d1.getYear() == d2.getYear();
    boolean monthsAreSpecifiedAndEqual = d1.isMonthSpecified() && d2.isMonthSpecified() && d1.getMonth() == d2.getMonth();
    boolean onlyOneDayIsSpecified = d1.isDaySpecified() != d2.isDaySpecified();
    boolean datesAreEqualButOneDayIsMissing = monthsAreSpecifiedAndEqual && onlyOneDayIsSpecified && yearsAreEqual;

    if (datesAreEqualButOneDayIsMissing) {
      return 0.9;
    }

    boolean onlyOneMonthIsSpecified = d1.isMonthSpecified() != d2.isMonthSpecified();

    if (onlyOneMonthIsSpecified && yearsAreEqual) {
      return d1.isDaySpecified() ? 0.42D : 0.2D;
    }

    return daysApartScore(Math.abs(dayDiff));
  }

  /**
   * Calculates the number of days between two date specs and handles the edge cases where
   * only one month or day is specified. In this case, it calculates the score based on the
   * number of days between the middle day of the longer date spec month vs the shorter date
   * spec date.
   *
   * @param ds1 The first date spec
   * @param ds2 The second date spec
   * @return The days between the date specs, or empty if either year is missing or either month is invalid
   */
  Optional<Long> getDaysApart(DateSpec ds1, DateSpec ds2) {
    boolean eitherYearIsMissing = !ds1.isYearSpecified() || !ds2.isYearSpecified(); // no years?
    boolean eitherMonthIsInvalid = ds1.getMonth() > 12 || ds2.getMonth() > 12; // bad months?

    if (eitherYearIsMissing || eitherMonthIsInvalid) {
      return Optional.empty();
    }

    Optional<Long> result;
    DateSpecPair sanitizedDateSpecs = getSanitizedDateSpecs(ds1, ds2);
    DateSpec d1 = sanitizedDateSpecs.getDs1();
    DateSpec d2 = sanitizedDateSpecs.getDs2();
    boolean flipped = sanitizedDateSpecs.isFlipped();

    if (d1.isMonthSpecified() == d2.isMonthSpecified()) {
      result = getDaysApartIfBothMonthsAreSpecifiedOrUnspecified(d1, d2, flipped);
    } else {
      result = getDaysApartIfOnlyOneMonthIsSpecified(d1, d2, flipped);
    }

    return result;
  }

  /**
   * Returns the number of days between two date specs -- under the assumption that both date specs either have a
   * month or both lack one.
   *
   * @param d1 The first date spec
   * @param d2 The second date spec
   * @param flipped If true, the sign of the result is reversed.
   * @return The days between the date specs
   */
  private static Optional<Long> getDaysApartIfBothMonthsAreSpecifiedOrUnspecified(DateSpec d1, DateSpec d2, boolean flipped) {
    int maybeFlip = flipped ? -1 : 1;
    if (d1.isMonthSpecified() && d2.isMonthSpecified()
        && d1.isDaySpecified() != d2.isDaySpecified()) {
      LocalDate d1j = d1.toLocalDate();
      LocalDate d2jStart = d2.toLocalDate();
      int halfOfMonth = d1j.lengthOfMonth() / 2;
      d2jStart = d2jStart.plusDays(halfOfMonth - 1);
      return Optional.of(ChronoUnit.DAYS.between(d1j, d2jStart) * maybeFlip);
    }

    return Optional.of(ChronoUnit.DAYS.between(d1.toLocalDate(), d2.toLocalDate()) * maybeFlip);
  }

  /**
   * Returns the number of days between two date specs, when only one has a month.
   *
   * @param d1 The first date spec
   * @param d2 The second date spec
   * @param flipped If true, the sign of the result is reversed.
   * @return The days between the date specs
   */
  private static Optional<Long> getDaysApartIfOnlyOneMonthIsSpecified(DateSpec d1, DateSpec d2, boolean flipped) {
    LocalDate d1j = d1.toLocalDate();
    LocalDate d2jStart = d2.toLocalDate();
    LocalDate d2jEnd = d2jStart.plusYears(1).minusDays(1);
    long halfOfYear = ChronoUnit.DAYS.between(d2jStart, d2jEnd) / 2;
    d2jStart = d2jStart.plusDays(halfOfYear - 1);

    if (!d1.isDaySpecified()) {
      int halfOfMonth = d1j.lengthOfMonth() / 2;
      d1j = d1j.plusDays(halfOfMonth - 1);
    }

    return Optional.of(ChronoUnit.DAYS.between(d1j, d2jStart) * (flipped ? -1 : 1));
  }

  /**
   * Fixes the fields of the date specs and returns the result in a {@code DateSpecPair}.
   *
   * Fixes include:
   * - Determining which date spec has the month/day numbers specified
   * - Determining which date spec has a specified century
   *
   * @param ds1 The first date spec
   * @param ds2 The second date spec
   *
   * @return The result of the sanitization
   */
  private static DateSpecPair getSanitizedDateSpecs(DateSpec ds1, DateSpec ds2) {
    DateSpec d1 = ds1;
    DateSpec d2 = ds2;

    boolean flipped = false;
    if (ds1.isMonthSpecified() != ds2.isMonthSpecified()) {
      d1 = ds1.isMonthSpecified() ? ds1 : ds2;
      d2 = ds1.isMonthSpecified() ? ds2 : ds1;
      flipped = !ds1.isMonthSpecified();
    } else if (ds1.isDaySpecified() != ds2.isDaySpecified()) {
      d1 = ds1.isDaySpecified() ? ds1 : ds2;
      d2 = ds1.isDaySpecified() ? ds2 : ds1;
      flipped = !ds1.isDaySpecified();
    }

    // Fill in a missing century from the other date spec. Two century-less dates go to the 2000s
    // first, so a first date that lies in the century before keeps a year of its own.
    if (!d1.isCenturySpecified() && !d2.isCenturySpecified()) {
      d2 = new DateSpecBuilder(d2).century(20).build();
    }
    if (!d1.isCenturySpecified()) {
      d1 = new DateSpecBuilder(d1).year(d2.getYear() + getBestYearDiff(d1, d2)).build();
    } else if (!d2.isCenturySpecified()) {
      d2 = new DateSpecBuilder(d2).year(d1.getYear() + getBestYearDiff(d2, d1)).build();
    }

    return new DateSpecPair(d1, d2, flipped);
  }

  /**
   * Maps the number of days between two dates to a score with an exponential decay.
   *
   * @param num The days between the two fields
   * @return The score mapped to that date difference
   */
  private static double daysApartScore(long num) {
    return Math.pow(2, -0.025 * num);
  }

  /**
   * Calculates the score of the time between two dates using a different approach when compared to the
   * default time approach.
   *
   * <p> Calculates the weight of the year difference between the two dates and then feeds the result to the
   * formula. Missing months and days are filled in with their earliest and latest values and the scores averaged.
   * </p>
   *
   * @param ds1 The first date spec
   * @param ds2 The second date spec
   * @param proximityInterval The number of years used to scale the year difference
   *
   * @return The score of the difference mapping to a value between 1 and 0, or -1 if either year is missing
   */
  public static double getTimeProximityDistanceScore(DateSpec ds1, DateSpec ds2, int proximityInterval) {
    if (!ds1.isYearSpecified() || !ds2.isYearSpecified()) {
      return -1D;
    }
    if (ds1.isComplete() && ds2.isComplete()) {
      return getProximityScore(ds1, ds2, proximityInterval);
    } else if (!ds1.isComplete() && !ds2.isComplete()) {
      if ((ds1.isDaySpecified() || ds2.isDaySpecified())
          && (ds1.isMonthSpecified() || ds2.isMonthSpecified())) {
        DateSpec ds1Earliest = fixDateMissingComponent(ds1, false);
        DateSpec ds1Latest = fixDateMissingComponent(ds1, true);
        DateSpec ds2Earliest = fixDateMissingComponent(ds2, false);
        DateSpec ds2Latest = fixDateMissingComponent(ds2, true);

        return (
            getProximityScore(ds1Earliest, ds2Earliest, proximityInterval)
                + getProximityScore(ds1Earliest, ds2Latest, proximityInterval)
                + getProximityScore(ds1Latest, ds2Earliest, proximityInterval)
                + getProximityScore(ds1Latest, ds2Latest, proximityInterval)
        ) / 4D;
      } else {
        double penalty = 0.95;
        return getProximityScore(ds1, ds2, proximityInterval) * penalty;
      }
    } else if (ds1.isComplete()) {
      DateSpec ds2Earliest = fixDateMissingComponent(ds2, false);
      DateSpec ds2Latest = fixDateMissingComponent(ds2, true);

      return (
          getProximityScore(ds1, ds2Earliest, proximityInterval)
              + getProximityScore(ds1, ds2Latest, proximityInterval)
      ) / 2D;
    } else { // ds2.isComplete()
      DateSpec ds1Earliest = fixDateMissingComponent(ds1, false);
      DateSpec ds1Latest = fixDateMissingComponent(ds1, true);

      return (
          getProximityScore(ds1Earliest, ds2, proximityInterval)
              + getProximityScore(ds1Latest, ds2, proximityInterval)
      ) / 2D;
    }
  }

  private static double getProximityScore(DateSpec ds1, DateSpec ds2, int proximityInterval) {
    double ds1MJD = ds1.getMjd();
    double ds2MJD = ds2.getMjd();
    double yearDiff = Math.abs(ds1MJD - ds2MJD) / 365D;
    yearDiff = (yearDiff * 10D / (double) proximityInterval);
    double ii = -0.025D;

    int bracket = (int) Math.round(yearDiff / 5D);

    switch (bracket) {
      case 0:
      case 1:
        ii = -0.025D;
        break;
      case 2:
        ii = -0.03D;
        break;
      default:
        if (bracket > 2) {
          ii = -0.04D;
        }
    }
    return Math.pow(2D, ii * yearDiff);
  }

  /**
   * Returns either the earliest or latest date in the range of a date spec with missing components,
   * depending on whether the "replaceWithLatestValue" parameter is true or false.
   *
   * <p> The returned date spec will be complete in the sense that it will have a year,
   * month, and a day. Any missing components of a date spec is simply set to its minimum (or maximum)
   * when "replaceWithLatestValue" is set to false (or true) depending on whether or not month and/or day
   * is specified.
   * </p>
   *
   * @param ds The date spec to use as a base to measure proximity between dates
   * @param replaceWithLatestValue Determines if the returned value is the earliest or latest date in the date spec
   * @return The date spec with filled in days and months
   */
  private static DateSpec fixDateMissingComponent(DateSpec ds, boolean replaceWithLatestValue) {
    int month = ds.isMonthSpecified() ? ds.getMonth() : 1;
    int day = ds.isDaySpecified() ? ds.getDay() : 1;

    if (replaceWithLatestValue) {
      month = ds.isMonthSpecified() ? ds.getMonth() : 12;
      LocalDate localDate = ds.toLocalDate();
      int monthLength = localDate.lengthOfMonth();
      day = ds.isDaySpecified() ? ds.getDay() : monthLength;
    }

    return new DateSpecBuilder()
        .year(ds.getYear())
        .day(day)
        .month(month)
        .build();
  }

  private static final class DateSpecPair {
    private final DateSpec ds1;
    private final DateSpec ds2;
    private final boolean flipped;

    DateSpecPair(DateSpec ds1, DateSpec ds2, boolean flipped) {
      this.ds1 = ds1;
      this.ds2 = ds2;
      this.flipped = flipped;
    }

    public DateSpec getDs1() {
      return ds1;
    }

    public DateSpec getDs2() {
      return ds2;
    }

    public boolean isFlipped() {
      return flipped;
    }
  }
}
