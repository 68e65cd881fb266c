/*
 * Pairs a Name with the score it reached against a query, optionally keeping the full MatchResult
 * behind that score. Natural ordering puts higher scores first and breaks ties by name, while
 * FILTER_COMPARATOR orders by name alone through compareForMatch. The encoded match result
 * property converts the result through MatchResultAdapter in both directions, and getMatchResult
 * builds a SimpleMatchResult when only a score is stored.
 */
package com.dorrolia.rni.index;

import com.dorrolia.rni.match.MatchResult;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.internal.MatchResultAdapter;
import com.dorrolia.rni.match.internal.MatchResultAdapterType;
import com.dorrolia.rni.match.internal.SimpleMatchResult;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Comparator;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * A NameIndexQueryResult contains a name along with an indication of the degree to which
 * it matches the query that produced it.
 */
@XmlType(name = "NameIndexQueryResult")
public class NameIndexQueryResult implements Comparable<NameIndexQueryResult> {

    /**
     * Ignores the score, so two results whose names compareForMatch reports as equal compare equal
     * here even when their scores differ.
     */
    public static final Comparator<NameIndexQueryResult> FILTER_COMPARATOR =
            (r1, r2) -> r1.getName().compareForMatch(r2.getName());

    private Name name;
    private MatchResult matchResult;
    private double matchScore;

    public NameIndexQueryResult() {
        this.name = new Name();
        this.matchScore = 0.0;
    }

    public NameIndexQueryResult(Name n) {
        this.name = n;
    }

    public NameIndexQueryResult(Name n, double s) {
        this.name = n;
        this.matchScore = s;
    }
    
    /**
     * r must not be null; its score is read once, at construction.
     */
    public NameIndexQueryResult(Name n, MatchResult r) {
        this.name = n;
        this.matchResult = r;
        this.matchScore = r.getScore();
    }
    
    @Override
    public int compareTo(NameIndexQueryResult other) {
        // The arguments are reversed to sort in descending order: for scores 0.9 and 0.7 the 0.9
        // result gets a negative value, so it comes first.
        int toReturn = Double.compare(other.matchScore, this.matchScore);
        if (toReturn == 0) {
            toReturn = this.name.compareTo(other.name);
        }
        return toReturn;
    }

    @XmlTransient 
    @JsonIgnore
    public double getMatchScore() {
        return matchScore;
    }
    
    @XmlTransient
    @JsonIgnore
    public MatchResult getMatchResult() {
        // Without a stored result, a new SimpleMatchResult wrapping the score is built on each
        // call.
        if (matchResult != null) {
            return matchResult;
        } else {
            return new SimpleMatchResult(matchScore);
        } 
    }

    public Name getName() {
        return name;
    }

    @Override
    public String toString() {
        return "[ " + name.toString() + " " + matchScore + " ]";
    }

    @Override
    public int hashCode() {
        int result = 17;
        result += name.hashCode();
        // The score is scaled by 10000 and truncated, so scores that equals treats as equal always
        // give equal hashes; 0.12345 adds 1234.
        result = 17 * result + (int) (matchScore * 10000);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NameIndexQueryResult)) {
            return false;
        }
        NameIndexQueryResult nilr = (NameIndexQueryResult) obj;
        return name.equals(nilr.name) && (matchScore == nilr.matchScore);
    }

    public void setMatchScore(double matchScore) {
        this.matchScore = matchScore;
    }

    public MatchResultAdapterType getEncodedMatchResult() {
        return MatchResultAdapter.marshal(getMatchResult());
    }
    
    /**
     * Replaces both the result and the score, so the two agree after unmarshalling.
     */
    public void setEncodedMatchResult(MatchResultAdapterType encodedMatchResult) {
        MatchResult result = MatchResultAdapter.unmarshal(encodedMatchResult);
        this.matchResult = result;
        this.matchScore = result.getScore();
    }
    
    public void setName(Name name) {
        this.name = name;
    }

}
