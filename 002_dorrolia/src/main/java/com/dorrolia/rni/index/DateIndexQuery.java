/*
 * Holds the settings of one date index query: the date to match, score thresholds, limits on how
 * many dates are considered, checked and returned, and a debug flag. JAXB reads and writes the
 * fields directly because of field access. The DateSpec constructor runs the license check first
 * and then fills the defaults. The copy constructor copies every field through the setters.
 * validateQuery checks the three count limits, while the two score setters check their own ranges.
 */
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
 * A query against the date index.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DateIndexQuery")
public class DateIndexQuery implements IndexQuery<DateSpec> {

    /**
     * The value is kept as a string so it can be used as an annotation default, which must be a
     * constant; the double is parsed from that same string so the two cannot drift apart.
     */
    public static final String DEFAULT_SCORE_TO_CHECK_RESTRICTION_STRING = "0.40";
    public static final double DEFAULT_SCORE_TO_CHECK_RESTRICTION = Double
        .parseDouble(DEFAULT_SCORE_TO_CHECK_RESTRICTION_STRING);

    @XmlElement(required = true)
    private DateSpec date;

    @XmlElement(defaultValue = "0.0")
    private double minimumScoreToCheck;

    @XmlElement(defaultValue = DEFAULT_SCORE_TO_CHECK_RESTRICTION_STRING)
    private double scoreToCheckRestriction;

    @XmlElement(defaultValue = "200")
    private int maximumDatesToConsider;

    @XmlElement(defaultValue = "200")
    private int maximumDatesToCheck;

    @XmlElement(defaultValue = "0.0001")
    private double dateDataMinimumMatchScore;

    @XmlElement(defaultValue = "200")
    private int maximumResultsToReturn;

    @XmlElement(defaultValue = "false")
    private boolean includeDebugInfo;

    /**
     * This constructor does no license check. Because it copies through the setters, a source
     * whose match score is outside (0,1] throws here. The date is rebuilt through a
     * DateSpecBuilder seeded from the source date rather than assigned directly.
     */
    public DateIndexQuery(final DateIndexQuery query) {
        this.setMaximumDatesToConsider(query.maximumDatesToConsider);
        this.setMaximumDatesToCheck(query.maximumDatesToCheck);
        this.setMaximumResultsToReturn(query.maximumResultsToReturn);
        this.setDate(new DateSpec(new DateSpecBuilder(query.date)));
        this.setDateDataMinimumMatchScore(query.dateDataMinimumMatchScore);
        this.setMinimumScoreToCheck(query.minimumScoreToCheck);
        this.setScoreToCheckRestriction(query.scoreToCheckRestriction);
        this.setIncludeDebugInfo(query.includeDebugInfo);
    }

    /**
     * The license check comes before any field is set. Most defaults come from PARAM. The match
     * score 0.0001 and debug false are parsed from literals that match their XmlElement defaults.
     */
    public DateIndexQuery(final DateSpec qdate) {
        LicenseChecker.checkLicense();

        this.setDate(qdate);

        this.setDateDataMinimumMatchScore(Double.parseDouble("0.0001"));
        this.setMinimumScoreToCheck(PARAM.getDefaultMinimumScoreToCheck());
        this.setScoreToCheckRestriction(PARAM.getDefaultScoreToCheckRestriction());
        this.setMaximumDatesToConsider(PARAM.getDefaultMaximumThingsToConsider());
        this.setMaximumDatesToCheck(PARAM.getDefaultMaximumThingsToCheck());
        this.setMaximumResultsToReturn(PARAM.getDefaultMaximumResultsToReturn());
        this.setIncludeDebugInfo(Boolean.parseBoolean("false"));
    }

    /**
     * Builds an empty DateSpec and delegates to the constructor above, so it also passes the
     * license check and gets the same defaults.
     */
    public DateIndexQuery() {
        this(new DateSpecBuilder().build());
    }

    public DateSpec getDate() {
        return date;
    }

    public void setDate(final DateSpec date) {
        this.date = date;
    }

    @Override
    @Deprecated
    public double getMinimumScoreToCheck() {
        return minimumScoreToCheck;
    }

    @Override
    @Deprecated
    public void setMinimumScoreToCheck(final double minimumScoreToCheck) {
        this.minimumScoreToCheck = minimumScoreToCheck;
    }

    @Override
    public double getScoreToCheckRestriction() {
        return scoreToCheckRestriction;
    }

    @Override
    public void setScoreToCheckRestriction(final double scoreToCheckRestriction) {
        // Only negative values are rejected: -0.1 throws, while 0.0 and 2.0 are accepted.
        if (scoreToCheckRestriction < 0) {
            throw new IllegalArgumentException("scoreToCheckRestriction '" + scoreToCheckRestriction
                + "' cannot be negative.");
        }
        this.scoreToCheckRestriction = scoreToCheckRestriction;
    }

    int getMaximumDatesToConsider() {
        return maximumDatesToConsider;
    }

    public void setMaximumDatesToConsider(final int maxDatesToConsider) {
        this.maximumDatesToConsider = maxDatesToConsider;
    }

    int getMaximumDatesToCheck() {
        return maximumDatesToCheck;
    }

    public void setMaximumDatesToCheck(final int maxDatesToCheck) {
        this.maximumDatesToCheck = maxDatesToCheck;
    }

    double getDateDataMinimumMatchScore() {
        return dateDataMinimumMatchScore;
    }

    public void setDateDataMinimumMatchScore(final double dateDataMinimumMatchScore) {
        // The interval is open at zero and closed at one: 0.0001 and 1.0 pass, while 0.0 and 1.5
        // throw.
        if (dateDataMinimumMatchScore <= 0 || dateDataMinimumMatchScore > 1) {
            throw new IllegalArgumentException("Minimum match score '" + dateDataMinimumMatchScore
                + "' must be in interval (0,1]");
        }
        this.dateDataMinimumMatchScore = dateDataMinimumMatchScore;
    }

    @Override
    public int getMaximumResultsToReturn() {
        return maximumResultsToReturn;
    }

    @Override
    public void setMaximumResultsToReturn(final int maxResultsToReturn) {
        this.maximumResultsToReturn = maxResultsToReturn;
    }

    @Override
    public boolean getIncludeDebugInfo() {
        return includeDebugInfo;
    }

    @Override
    public void setIncludeDebugInfo(final boolean includeDebugInfo) {
        this.includeDebugInfo = includeDebugInfo;
    }

    @Override
    public void validateQuery() {
        // The score fields are not checked here; their setters already enforce their ranges when a
        // value is assigned.
        checkMaximumConstraints(maximumDatesToConsider, maximumDatesToCheck, maximumResultsToReturn);
    }

    @Override
    public String toString() {
        // Shows only the date, the result limit and the match score. The other limits and
        // thresholds are left out.
        return "[" + "queryDate: " + date.toString() + ", " + "maxResultsToReturn=" + maximumResultsToReturn + ", "
            + "minMatchScore=" + dateDataMinimumMatchScore + "]";
    }

}
