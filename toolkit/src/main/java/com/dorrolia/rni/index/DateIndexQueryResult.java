package com.dorrolia.rni.index;

import com.dorrolia.rni.match.date.DateSpec;
import com.dorrolia.rni.match.date.DateSpecBuilder;
import com.dorrolia.rni.match.internal.DateMatchResult;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorrolia.shaded.com.google.common.base.Objects;

import java.util.Comparator;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Result of a query of the index.
 */

@XmlType(name = "DateIndexQueryResult")
public class DateIndexQueryResult implements Comparable<DateIndexQueryResult> {
    /**
     * Orders by date alone, so results with equal dates but different scores compare as equal.
     */
    static final Comparator<DateIndexQueryResult> FILTER_COMPARATOR = Comparator.comparing(DateIndexQueryResult::getDate);

    private DateSpec date;
    private DateMatchResult matchResult;
    private double matchScore;

    /**
     * Default Constructor.
     */
    public DateIndexQueryResult() {
        this.date = (new DateSpecBuilder()).build();
        this.matchScore = 0.0;
        this.matchResult = DateMatchResult.makeZeroResult();
    }

    /**
     * @param d The date.
     * @param s The match score for the date.
     */
    public DateIndexQueryResult(DateSpec d, double s) {
        this.date = d;
        this.matchScore = s;
        // The match result is built from the score alone, so it carries nothing beyond it.
        this.matchResult = new DateMatchResult(s);
    }

    /**
     * @param d The date.
     * @param r The result of the date match.
     */
    public DateIndexQueryResult(DateSpec d, DateMatchResult r) {
        this.date = d;
        this.matchResult = r;
        this.matchScore = r.getScore();
    }

    @Override
    public int compareTo(DateIndexQueryResult other) {
        // Arguments are swapped to sort by descending score: 0.9 comes before 0.7. Equal scores
        // fall back to ascending date order.
        int toReturn = Double.compare(other.matchScore, this.matchScore);
        if (toReturn == 0) {
            toReturn = this.date.compareTo(other.date);
        }
        return toReturn;
    }

    /**
     * @return the match score for the date.
     */
    @XmlTransient
    @JsonIgnore
    public double getMatchScore() {
        return matchScore;
    }

    /**
     * @return the match result for the date.
     */
    @JsonIgnore
    public DateMatchResult getMatchResult() {
        return this.matchResult;
    }

    /**
     * Returns the date.
     * 
     * @return date
     */
    public DateSpec getDate() {
        return date;
    }

    /**
     * Sets the date.
     * 
     * @param date date to set
     */
    public void setDate(DateSpec date) {
        this.date = date;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        DateIndexQueryResult that = (DateIndexQueryResult) o;
        // Also compares matchResult, which compareTo ignores, so compareTo can return 0 for
        // results that are not equal.
        return (Double.compare(that.matchScore, matchScore) == 0)
                && Objects.equal(date, that.date)
                && Objects.equal(matchResult, that.matchResult);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(date, matchResult, matchScore);
    }

    @Override
    public String toString() {
        String uid = " [" + date.getUID() + "] ";
        String rest = date.toString() + " " + matchScore;
        // The uid bracket is built every time but used only when the date has a uid.
        String result = (date.getUID() == null) ? "[" + rest + "]" : ("[" + uid + rest + "]");
        return result;
    }
}
