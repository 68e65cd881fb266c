package com.dorrolia.rni.index.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;

/**
 * This interface is used to tell the index reader how to retrieve results.
 *
 * <p>IndexQuery objects are used in a variety of ways in RNI:</p>
 * <ul>
 *     <li>AddressQueryImpl and NameQueryImpl have methods for getting and setting query options
 *     of the various kinds, as well as a method for computing the Lucene query that will be passed
 *     to the IndexReader</li>
 *
 *     <li>Queries of the various kinds are packed into NameGroup, EntityInfo, and AddressInfo
 *     likewise with setting and getting methods for query options</li>
 *
 *     <li>ResultsGenerator has a field for the query and a constructor. The query object is used to
 *     set up heaps if the result set is larger than the user would like to see, and to package the
 *     results into the ResultsGroup object that is returned to the user</li>
 *
 *     <li>The two implementers of ResultsGenerator extend and override the relevant methods to
 *     configure their query in a specific manner (ensuring that queries are tagged as reference
 *     queries, truncating results and setting query restrictions for date queries, et cetera</li>
 * </ul>
 *
 * Lucene offers no control over how scoring impacts order, so the results are
 * re-sorted after aggregating scores prior to reporting. This is done (if requested) in
 * ResultsGenerator.
 *
 */
public interface IndexQuery<T> {

    /**
     * This is a sentinel, not a count. checkMaximumConstraints maps it to Integer.MAX_VALUE before
     * comparing.
     */
    public final static int UNLIMITED_RESULTS = -99;

    /** Marks a maximum that is computed automatically rather than given explicitly. */
    public final static int AUTOMATIC_COUNT = -98;

    /**
     * The defaults are kept as strings so the same text can serve as a parameter default, and the
     * numeric constants below are parsed from it.
     */
    public final static String DEFAULT_MINIMUM_MATCH_SCORE_STRING = "0.0001";

    public final static String DEFAULT_MAXIMUM_THINGS_TO_CHECK_STRING = "200";

    public final static String DEFAULT_MINIMUM_SCORE_TO_CHECK_STRING = "0.0";

    public final static String DEFAULT_MAXIMUM_THINGS_TO_CONSIDER_STRING = "200";

    public final static String DEFAULT_MAXIMUM_RESULTS_TO_RETURN_STRING = "200";

    public final static String DEFAULT_THINGS_TO_CHECK_ALLOWANCE_STRING = "0.5";

    /**
     * This parses to 0.5, which lies inside the (1e-99, 1] range that Params accepts for
     * queryToCheckAllowance.
     */
    public final static double DEFAULT_THINGS_TO_CHECK_ALLOWANCE = Double.parseDouble(DEFAULT_THINGS_TO_CHECK_ALLOWANCE_STRING);

    public final static int DEFAULT_MAXIMUM_THINGS_TO_CONSIDER = Integer.parseInt(DEFAULT_MAXIMUM_THINGS_TO_CONSIDER_STRING);

    public final static int DEFAULT_MAXIMUM_THINGS_TO_CHECK = Integer.parseInt(DEFAULT_MAXIMUM_THINGS_TO_CHECK_STRING);

    public final static double DEFAULT_MINIMUM_MATCH_SCORE = Double.parseDouble(DEFAULT_MINIMUM_MATCH_SCORE_STRING);

    public final static String DEFAULT_INCLUDE_DEBUG_INFO = "false";

    /**
     * Params is a static parameter set loaded once through ParameterProfile and shared by every
     * implementation of this interface.
     */
    Params PARAM = ParameterProfile.getStaticParameterSet(Params.class);

    class Params extends StaticParameterSet {

        int defaultMaximumResultsToReturn;

        int defaultMaximumThingsToConsider;

        int defaultMaximumThingsToCheck;

        double defaultMinimumScoreToCheck;

        double defaultScoreToCheckRestriction;

        double defaultThingsToCheckAllowance;

        double maxToCheckProportion;

        @Override
        protected void setUp() {
            // Fixed at zero, so the configured maximums below are always used.
            maxToCheckProportion = 0.0;

            if (maxToCheckProportion > 0.0) {
                // When a proportion is set, both maximums become AUTOMATIC_COUNT, which makes
                // checkMaximumConstraints skip its comparison.
                defaultMaximumThingsToCheck = IndexQuery.AUTOMATIC_COUNT;
                defaultMaximumThingsToConsider = IndexQuery.AUTOMATIC_COUNT;
            } else {
                // A lower bound of 0 allows zero but rejects negative values, so the
                // UNLIMITED_RESULTS sentinel cannot come from configuration.
                defaultMaximumThingsToCheck = getInt("queryMaxToCheck", 0);
                defaultMaximumThingsToConsider = getInt("queryMaxToConsider", 0);
            }

            defaultMaximumResultsToReturn = getInt("queryMaxResults", 0);
            defaultMinimumScoreToCheck = getDouble("defaultMinimumScoreToCheck", 0, 9E99);

            // The allowance must be strictly positive and at most 1.
            defaultThingsToCheckAllowance = getDouble("queryToCheckAllowance", 1e-99, 1);

            defaultScoreToCheckRestriction = getDouble("defaultScoreToCheckRestriction", 0, 9e99);
        }

        public int getDefaultMaximumResultsToReturn() {
            return defaultMaximumResultsToReturn;
        }

        public int getDefaultMaximumThingsToConsider() {
            return defaultMaximumThingsToConsider;
        }

        public int getDefaultMaximumThingsToCheck() {
            return defaultMaximumThingsToCheck;
        }

        public double getDefaultMinimumScoreToCheck() {
            return defaultMinimumScoreToCheck;
        }

        public double getDefaultScoreToCheckRestriction() {
            return defaultScoreToCheckRestriction;
        }

        public double getDefaultThingsToCheckAllowance() {
            return defaultThingsToCheckAllowance;
        }

        public double getMaxToCheckProportion() {
            return maxToCheckProportion;
        }
    }

    /**
     * Deprecated. Use {@link #setScoreToCheckRestriction(double)} to set the
     * minimum similarity score for results that will be returned.
     *
     * @return the minimum score to check value
     */
    @Deprecated
    public double getMinimumScoreToCheck();

    /**
     * Deprecated. Use {@link #setScoreToCheckRestriction(double)} instead.
     *
     * @param minimumScoreToCheck the minimum score to check value
     */
    @Deprecated
    public void setMinimumScoreToCheck(double minimumScoreToCheck);

    /**
     * Returns the score-to-check-restriction. This value indicates the minimum
     * similarity score that any results returned will have.
     *
     * @return the minimum score a result must have to be returned
     */
    public double getScoreToCheckRestriction();

    /**
     * Sets the score-to-check-restriction. Set this value when you want to
     * specify the minimum similarity score that any results returned will have.
     *
     * @param scoreToCheckRestriction the minimum score a result must have to be returned
     */
    public void setScoreToCheckRestriction(double scoreToCheckRestriction);

    /**
     * Get the maximum number of query results to return.
     *
     * @return the maximum number of results to return
     */
    public int getMaximumResultsToReturn();

    /**
     * Set the maximum number of results the query will return. Specifying {@link #UNLIMITED_RESULTS} indicates there is
     * no limit.
     *
     * @param maximumResultsToReturn the maximum number of results to return
     */
    public void setMaximumResultsToReturn(int maximumResultsToReturn);

    /**
     * Get the 'include debug info' setting.
     *
     * @return whether debug information is retrieved during a query
     */
    public boolean getIncludeDebugInfo();

    /**
     * Set whether or not debug information should be retrieved during a query.
     *
     * @param includeDebugInfo whether to include debug data
     */
    public void setIncludeDebugInfo(boolean includeDebugInfo);

    /**
     * This enforces maxToConsider >= maxToCheck and maxToConsider >= maxToReturn. For example,
     * consider=100 with check=200 throws, and consider=200 with return=UNLIMITED also throws
     * because UNLIMITED counts as Integer.MAX_VALUE.
     */
    default void checkMaximumConstraints(int maxToConsider, int maxToCheck, int maxToReturn) {
        if (maxToConsider == AUTOMATIC_COUNT || maxToCheck == AUTOMATIC_COUNT) {
            // Automatic counts are not checked against the other maximums.
            return;
        }
        int maxPass1 = maxToConsider == UNLIMITED_RESULTS ? Integer.MAX_VALUE : maxToConsider;
        int maxPass2 = (maxToCheck == UNLIMITED_RESULTS ? Integer.MAX_VALUE : maxToCheck);
        int maxReturn = (maxToReturn == UNLIMITED_RESULTS ? Integer.MAX_VALUE : maxToReturn);
        // An unlimited maxToCheck is exempt from the first comparison, so consider=200 with
        // check=UNLIMITED passes. An unlimited maxToConsider becomes Integer.MAX_VALUE and never
        // fails either comparison.
        if ((maxPass1 < maxPass2 && maxToCheck != UNLIMITED_RESULTS) || (maxPass1 < maxReturn)) {
            // The sentinel is printed as "UNLIMITED" so the message does not show the raw value
            // -99.
            String mp1 = maxToConsider == UNLIMITED_RESULTS ? "UNLIMITED" : String.valueOf(maxToConsider);
            String mp2 = maxToCheck == UNLIMITED_RESULTS ? "UNLIMITED" : String.valueOf(maxToCheck);
            String mr = maxToReturn == UNLIMITED_RESULTS ? "UNLIMITED" : String.valueOf(maxToReturn);
            String msg = String.format("maximumThingsToConsider (%s) must be >= maximumThingsToCheck (%s) and >= maximumResultsToReturn (%s).",
                    mp1, mp2, mr);

            throw new IllegalArgumentException(msg);
        }
    }

    /**
     * Validates the settings on a query and throws an exception if it is invalid.
     */
    public void validateQuery();

    /**
     * Get a low-detail string representation suitable for logging.
     */
    @Override
    public String toString();
}
