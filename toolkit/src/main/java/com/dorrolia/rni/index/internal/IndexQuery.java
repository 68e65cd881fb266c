package com.dorrolia.rni.index.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;

/**
 * Interface for queries against the index.
 *
 */

public interface IndexQuery<T> {
    /**
     * Negative sentinels for count limits, kept distinct from each other and from any real count.
     * UNLIMITED_RESULTS means no cap, and AUTOMATIC_COUNT means the limit is derived rather than
     * fixed.
     */
    int UNLIMITED_RESULTS = -99;
    int AUTOMATIC_COUNT = -98;

    /** Default minimum score that a search result must achieve to be considered as a match to a search query. */
    String DEFAULT_MINIMUM_MATCH_SCORE_STRING = "0.0001";

    /** Default maximum number of documents to check. */
    String DEFAULT_MAXIMUM_THINGS_TO_CHECK_STRING = "200";

    /** Default minimum score allowed to continue processing. */
    String DEFAULT_MINIMUM_SCORE_TO_CHECK_STRING = "0.0";

    /** Default maximum number of documents to consider. */
    String DEFAULT_MAXIMUM_THINGS_TO_CONSIDER_STRING = "200";

    /** Default maximum number of documents to return. */
    String DEFAULT_MAXIMUM_RESULTS_TO_RETURN_STRING = "200";

    /**
     * Default allowance on number of things to check.
     */
    String DEFAULT_THINGS_TO_CHECK_ALLOWANCE_STRING = "0.5";

    /** Default Value for the allowance. */
    double DEFAULT_THINGS_TO_CHECK_ALLOWANCE = Double.parseDouble(DEFAULT_THINGS_TO_CHECK_ALLOWANCE_STRING);

    /** Default maximum number of documents to consider. */
    int DEFAULT_MAXIMUM_THINGS_TO_CONSIDER = Integer.parseInt(DEFAULT_MAXIMUM_THINGS_TO_CONSIDER_STRING);

    /** Default maximum number of documents to check. */
    int DEFAULT_MAXIMUM_THINGS_TO_CHECK = Integer.parseInt(DEFAULT_MAXIMUM_THINGS_TO_CHECK_STRING);

    /** Default minimum score that a search result must achieve to be considered as a match to a search query. */
    double DEFAULT_MINIMUM_MATCH_SCORE = Double.parseDouble(DEFAULT_MINIMUM_MATCH_SCORE_STRING);

    /** By default, don't return debug info in the query results. */
    String DEFAULT_INCLUDE_DEBUG_INFO = "false";

    /** By default, don't return explain info in the query results. */
    String DEFAULT_INCLUDE_EXPLAIN_INFO = "false";

    /**
     * Maximum results allowed for limited edition
     */
    int LIMITED_EDITION_MAXIMUM_RESULTS_TO_RETURN = 5;

    /**
     * Configuration Parameters.
     */
    class Params extends StaticParameterSet {
        /** Maximum number of results to return. */
        int defaultMaximumResultsToReturn;

        /** Consider this many documents. */
        int defaultMaximumThingsToConsider;

        int defaultMaximumThingsToCheck;

        /**
         * Minimum index score to accept as candidates before filtering.
         */
        double defaultMinimumScoreToCheck;

        /**
         * Score below which checking is restricted further.
         */
        double defaultScoreToCheckRestriction;
        double defaultThingsToCheckAllowance;
        double maxToCheckProportion; // if positive, max to check/consider are set to AUTOMATIC_COUNT.

        @Override
        protected void setUp() {
            maxToCheckProportion = 0.;

            // A positive proportion sets both limits to AUTOMATIC_COUNT, and
            // checkMaximumConstraints then skips its ordering check. Otherwise both limits are
            // read from configuration.
            if (maxToCheckProportion > 0.) {
                defaultMaximumThingsToCheck = AUTOMATIC_COUNT;
                defaultMaximumThingsToConsider = AUTOMATIC_COUNT;
            } else {
                defaultMaximumThingsToCheck = getInt("queryMaxToCheck", 0);
                defaultMaximumThingsToConsider = getInt("queryMaxToConsider", 0);
            }
            defaultMaximumResultsToReturn = getInt("queryMaxResults", 0);
            defaultMinimumScoreToCheck = getDouble("defaultMinimumScoreToCheck", 0, 9E99);
            defaultThingsToCheckAllowance = getDouble("queryToCheckAllowance", 1e-99, 1);
            defaultScoreToCheckRestriction = getDouble("defaultScoreToCheckRestriction", 0, 9E99);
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

    /** Parameters. */
    Params PARAM = ParameterProfile.getStaticParameterSet(Params.class);

    /**
     * Method to get the minimum score a result must have to be checked by the query.
     * @return the minimumScore
     */
    double getMinimumScoreToCheck();

    /**
     * Set the minimum score a result must have to be checked by the query.
     * @param minimumScoreToCheck the minimum score allowed for searching.
     */
    void setMinimumScoreToCheck(double minimumScoreToCheck);

    /**
     * If the score goes under this amount, the system will do a more strict search.
     * @return score
     */
    double getScoreToCheckRestriction();

    /**
     * Sets the score below which the search is restricted further.
     * @param restrictionScore score to check restrict
     */
    void setScoreToCheckRestriction(double restrictionScore);

    /**
     * Returns the maximum number of search results which will be returned by the query.
     * @return the value.
     */
    int getMaximumResultsToReturn();

    /**
     * Sets the maximum number of search results which will be returned by the query.
     * @param maximumResultsToReturn the maximum number of results
     */
    void setMaximumResultsToReturn(int maximumResultsToReturn);

    /**
     * Returns whether or not the search result should include debug information.
     * @return whether or not to include debug info
     */
    boolean getIncludeDebugInfo();

    /**
     * Sets whether or not the search result should include debug information.
     * @param includeDebugInfo whether or not to include debug info
     */
    void setIncludeDebugInfo(boolean includeDebugInfo);

    /**
     * Returns whether or not the search result should include explanation information.
     * @return whether or not to include explain info
     */
    boolean getIncludeExplainInfo();

    /**
     * Sets whether or not the search result should include explanation information.
     * @param includeExplainInfo whether or not to include explain info
     */
    void setIncludeExplainInfo(boolean includeExplainInfo);

    /**
     * Checks values of the maximum query constraints.
     * @param maxResultsToConsider maximum number of index results to consider
     * @param maxResultsToCheck maximum number of index results to check against query
     * @param maxResultsToReturn maximum number of results to return
     */
    default void checkMaximumConstraints(int maxResultsToConsider, int maxResultsToCheck, int maxResultsToReturn) {
        // With either sentinel present no ordering is checked at all, not even for the return
        // count.
        if (maxResultsToConsider == AUTOMATIC_COUNT || maxResultsToCheck == AUTOMATIC_COUNT) {
            return;
        }

        // UNLIMITED_RESULTS becomes Integer.MAX_VALUE so it compares as larger than any count.
        // Other values, including zero and other negatives, are compared as given.
        int maxResultsToConsiderValue = maxResultsToConsider == UNLIMITED_RESULTS ? Integer.MAX_VALUE : maxResultsToConsider;
        int maxResultsToCheckValue = maxResultsToCheck == UNLIMITED_RESULTS ? Integer.MAX_VALUE : maxResultsToCheck;
        int maxResultsToReturnValue = maxResultsToReturn == UNLIMITED_RESULTS ? Integer.MAX_VALUE : maxResultsToReturn;

        // Because && binds tighter than ||, the unlimited-check exemption applies only to the
        // first comparison. Example: consider=100, check=UNLIMITED, return=50 passes.
        // Consider=100, return=UNLIMITED throws, since 100 < MAX_VALUE. Consider=UNLIMITED never
        // throws.
        if (maxResultsToConsiderValue < maxResultsToCheckValue && maxResultsToCheck != UNLIMITED_RESULTS
                || maxResultsToConsiderValue < maxResultsToReturnValue) {
            // Sentinels are printed as "UNLIMITED" rather than -99, so the message shows the
            // caller's intent.
            String maxResultsToConsiderString =
                    maxResultsToConsider == UNLIMITED_RESULTS ? "UNLIMITED" : String.valueOf(maxResultsToConsider);
            String maxResultsToCheckString =
                    maxResultsToCheck == UNLIMITED_RESULTS ? "UNLIMITED" : String.valueOf(maxResultsToCheck);
            String maxResultsToReturnString =
                    maxResultsToReturn == UNLIMITED_RESULTS ? "UNLIMITED" : String.valueOf(maxResultsToReturn);
            String message =
                    String.format(
                            "maximumThingsToConsider (%s) must be >= maximumThingsToCheck (%s) and >= maximumResultsToReturn (%s).",
                            maxResultsToConsiderString, maxResultsToCheckString, maxResultsToReturnString);
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Validates all mandatory query parameters are present.
     */
    void validateQuery();

    @Override
    String toString();
}
