/*
 * Pairs a matched date with its score and its match result. The natural order puts higher scores
 * first and breaks ties by date. The constructors keep the two score fields consistent: one builds
 * the result from a score, the other takes the score from a result.
 */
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
 * The result of the date index query.
 */
@XmlType(name = "DateIndexQueryResult")
public class DateIndexQueryResult implements Comparable<DateIndexQueryResult> {
    /**
     * Orders by date alone and ignores the score, so two results with the same date but different
     * scores compare as equal here.
     */
    static final Comparator<DateIndexQueryResult> FILTER_COMPARATOR = Comparator.comparing(DateIndexQueryResult::getDate);

    private DateSpec date;

    private DateMatchResult matchResult;

    private double matchScore;

    public DateIndexQueryResult() {
        this.date = new DateSpecBuilder().build();
        this.matchScore = 0.0;
        this.matchResult = DateMatchResult.ZERO;
    }

    public DateIndexQueryResult(DateSpec d, double s) {
        this.date = d;
        this.matchScore = s;
        this.matchResult = new DateMatchResult(s);
    }

    public DateIndexQueryResult(DateSpec d, DateMatchResult r) {
        this.date = d;
        this.matchResult = r;
        this.matchScore = r.getScore();
    }

    @Override
    public int compareTo(final DateIndexQueryResult other) {
        // Other is passed first so higher scores sort first: results scored 0.9 and 0.5 sort as
        // 0.9, then 0.5. Equal scores fall back to DateSpec order.
        int toReturn = Double.compare(other.matchScore, matchScore);
        if (toReturn == 0) {
            toReturn = date.compareTo(other.date);
        }
        return toReturn;
    }

    @XmlTransient
    @JsonIgnore
    public double getMatchScore() {
        return matchScore;
    }

    @JsonIgnore
    public DateMatchResult getMatchResult() {
        return matchResult;
    }

    public DateSpec getDate() {
        return date;
    }
    
    public void setDate(DateSpec date) {
        this.date = date;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        DateIndexQueryResult that = (DateIndexQueryResult)o;

        return Double.compare(that.matchScore, matchScore) == 0
            && Objects.equal(date, that.date)
            && Objects.equal(matchResult, that.matchResult);

    }

    @Override
    public int hashCode() {
        return Objects.hashCode(date, matchResult, matchScore);
    }

    @Override
    public String toString() {
        final String uid = " [" + date.getUID() + "] ";
        final String rest = date.toString() + " " + matchScore;
        // The bracketed UID appears only when it is non-null, giving "[ [uid] date 0.5]" instead
        // of "[date 0.5]".
        return date.getUID() == null ? "[" + rest + "]"  : "[" + uid + rest + "]";
    }
}
