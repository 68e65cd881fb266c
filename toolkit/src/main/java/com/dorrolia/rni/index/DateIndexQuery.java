package com.dorrolia.rni.index;

import com.dorrolia.rni.index.internal.IndexQuery;
import com.dorrolia.rni.index.internal.LicenseChecker;
import com.dorrolia.rni.match.date.DateSpec;
import com.dorrolia.rni.match.date.DateSpecBuilder;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access means JAXB reads and writes the fields directly, so values unmarshalled from XML
 * skip the setter checks: the range checks on both scores.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DateIndexQuery")
public class DateIndexQuery implements IndexQuery<DateSpec> {
    /**
     * Default Score to check restriction string.
     */
    public static final String DEFAULT_SCORE_TO_CHECK_RESTRICTION_STRING = "0.40";
    /**
     * Default Score to check restriction.
     */
    public static final double DEFAULT_SCORE_TO_CHECK_RESTRICTION = Double.parseDouble(DEFAULT_SCORE_TO_CHECK_RESTRICTION_STRING);
    @XmlElement(required = true)
    private DateSpec date;
    @XmlElement(defaultValue = DEFAULT_MINIMUM_SCORE_TO_CHECK_STRING)
    private double minimumScoreToCheck;
    @XmlElement(defaultValue = DEFAULT_SCORE_TO_CHECK_RESTRICTION_STRING)
    private double scoreToCheckRestriction;
    @XmlElement(defaultValue = DEFAULT_MAXIMUM_THINGS_TO_CONSIDER_STRING)
    private int maximumDatesToConsider;
    @XmlElement(defaultValue = DEFAULT_MAXIMUM_THINGS_TO_CHECK_STRING)
    private int maximumDatesToCheck;
    @XmlElement(defaultValue = DEFAULT_MINIMUM_MATCH_SCORE_STRING)
    private double dateDataMinimumMatchScore;
    @XmlElement(defaultValue = DEFAULT_MAXIMUM_RESULTS_TO_RETURN_STRING)
    private int maximumResultsToReturn;
    @XmlElement(defaultValue = "false")
    private boolean includeDebugInfo;
    @XmlElement(defaultValue = "false")
    private boolean includeExplainInfo;

    /**
     * Copy constructor.
     * 
     * @param query Copy date index query
     */
    public DateIndexQuery(DateIndexQuery query) {
        // Every value passes back through its setter, so copying an unmarshalled query applies the
        // range checks and can throw where the source did not. The date is rebuilt through
        // DateSpecBuilder rather than shared.
        this.setMaximumDatesToConsider(query.maximumDatesToConsider);
        this.setMaximumDatesToCheck(query.maximumDatesToCheck);
        this.setMaximumResultsToReturn(query.maximumResultsToReturn);
        this.setDate(new DateSpec(new DateSpecBuilder(query.date)));
        this.setDateDataMinimumMatchScore(query.dateDataMinimumMatchScore);
        this.setMinimumScoreToCheck(query.minimumScoreToCheck);
        this.setScoreToCheckRestriction(query.scoreToCheckRestriction);
        this.setIncludeDebugInfo(query.includeDebugInfo);
        this.setIncludeExplainInfo(query.includeExplainInfo);
    }

    /**
     * @param qdate A date
     */
    public DateIndexQuery(DateSpec qdate) {
        LicenseChecker.checkLicense();
        this.setDate(qdate);
        // Same value as the XML default for dateDataMinimumMatchScore; the setter accepts it since
        // it lies in (0,1].
        this.setDateDataMinimumMatchScore(Double.parseDouble(DEFAULT_MINIMUM_MATCH_SCORE_STRING));
        this.setMinimumScoreToCheck(PARAM.getDefaultMinimumScoreToCheck());
        this.setScoreToCheckRestriction(PARAM.getDefaultScoreToCheckRestriction());
        this.setMaximumDatesToConsider(PARAM.getDefaultMaximumThingsToConsider());
        this.setMaximumDatesToCheck(PARAM.getDefaultMaximumThingsToCheck());
        this.setMaximumResultsToReturn(PARAM.getDefaultMaximumResultsToReturn());
        this.setIncludeDebugInfo(Boolean.parseBoolean("false"));
        this.setIncludeExplainInfo(Boolean.parseBoolean("false"));
    }

    /**
     * Default constructor.
     */
    public DateIndexQuery() {
        // The no-argument path still runs the license check, through the DateSpec constructor.
        this(new DateSpecBuilder().build());
    }

    /**
     * @return Returns the date
     */
    public DateSpec getDate() {
        return date;
    }

    /**
     * Lazy set for JAXB; might not validate.
     * 
     * @param date the date to set
     */
    public void setDate(DateSpec date) {
        // Stores the reference as given with no validation; unlike the copy constructor, no copy
        // is made.
        this.date = date;
    }

    @Override
    public double getMinimumScoreToCheck() {
        return minimumScoreToCheck;
    }

    @Override
    public void setMinimumScoreToCheck(double minimumScoreToCheck) {
        this.minimumScoreToCheck = minimumScoreToCheck;
    }

    @Override
    public double getScoreToCheckRestriction() {
        return scoreToCheckRestriction;
    }

    @Override
    public void setScoreToCheckRestriction(double scoreToCheckRestriction) {
        // Zero is allowed; only values below zero are rejected.
        if (scoreToCheckRestriction < 0.0) {
            throw new IllegalArgumentException("scoreToCheckRestriction '" + scoreToCheckRestriction
                    + "' cannot be negative." );
        }
        this.scoreToCheckRestriction = scoreToCheckRestriction;
    }

    int getMaximumDatesToConsider() {
        return maximumDatesToConsider;
    }

    /**
     * @param maxDatesToConsider Value to consider
     */
    public void setMaximumDatesToConsider(int maxDatesToConsider) {
        this.maximumDatesToConsider = maxDatesToConsider;
    }

    int getMaximumDatesToCheck() {
        return maximumDatesToCheck;
    }

    /**
     * @param maxDatesToCheck Value to check
     */
    public void setMaximumDatesToCheck(int maxDatesToCheck) {
        this.maximumDatesToCheck = maxDatesToCheck;
    }

    /**
     * @return Return the dateDataMinimumMatchScore.
     */
    double getDateDataMinimumMatchScore() {
        return dateDataMinimumMatchScore;
    }

    /**
     * @param dateDataMinimumMatchScore The dateDataMinimumMatchScore to set.
     */
    public void setDateDataMinimumMatchScore(double dateDataMinimumMatchScore) {
        // The lower bound is exclusive and the upper inclusive: 0.0 throws, 1.0 is accepted.
        if ((dateDataMinimumMatchScore <= 0) || (dateDataMinimumMatchScore > 1)) {
            throw new IllegalArgumentException("Minimum match score '" + dateDataMinimumMatchScore + "' must be in interval (0,1]");
        }
        this.dateDataMinimumMatchScore = dateDataMinimumMatchScore;
    }

    /**
     * @return Return the maximumResultsToReturn.
     */
    @Override
    public int getMaximumResultsToReturn() {
        return maximumResultsToReturn;
    }

    /**
     * Set maximum results to return - max 5 for dates.
     * 
     * @param maxResultsToReturn The maximum results to return.
     */
    @Override
    public void setMaximumResultsToReturn(int maxResultsToReturn) {
        maximumResultsToReturn = maxResultsToReturn;
    }

    @Override
    public boolean getIncludeDebugInfo() {
        return includeDebugInfo;
    }

    @Override
    public void setIncludeDebugInfo(boolean includeDebugInfo) {
        this.includeDebugInfo = includeDebugInfo;
    }

    /**
     * @return the includeExplainInfo
     */
    @Override
    public boolean getIncludeExplainInfo() {
        return includeExplainInfo;
    }

    /**
     * @param includeExplainInfo the includeExplainInfo to set
     */
    @Override
    public void setIncludeExplainInfo(boolean includeExplainInfo) {
        this.includeExplainInfo = includeExplainInfo;
    }

    @Override
    public void validateQuery() {
        // Only the three count limits are passed; the score fields are checked by their setters
        // instead.
        checkMaximumConstraints(maximumDatesToConsider, maximumDatesToCheck, maximumResultsToReturn);
    }

    @Override
    public String toString() {
        // Requires a non-null date, though setDate accepts null.
        return "[queryDate: " + date.toString() + ", maxResultsToReturn=" + maximumResultsToReturn + ", minMatchScore="
                + dateDataMinimumMatchScore + "]";

    }

}
