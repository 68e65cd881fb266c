/*
 * Holds one name found in the index together with its match score. Results order by descending
 * score, and ties are broken by the names' own order.
 */
package com.dorrolia.rni.index;

import com.dorrolia.rni.match.Name;

/**
 * A single name retrieved from the name index.
 */
@Deprecated
public class NameIndexLookupResult
        implements Comparable<NameIndexLookupResult> {

    private Name name;
    private double matchScore;
    
    //Constructors:

    public NameIndexLookupResult() {
        // The no-argument constructor gives an empty Name and a score of 0. The one-argument
        // constructor leaves the score at its default of 0.0.
        name = new Name();
        matchScore = 0;
    }

    public NameIndexLookupResult(Name name) {
        this.name = name;
    }

    public NameIndexLookupResult(Name name,
            double matchScore) {
        this.name = name;
        this.matchScore = matchScore;
    }
    //Methods and computation functions:

    @Override
    public int compareTo(NameIndexLookupResult other) {
        // The operands are swapped so that a higher score sorts first; for example, 0.9 comes
        // before 0.7.
        int toReturn = Double.compare(other.matchScore, matchScore);
        if (toReturn==0) {
            toReturn = name.compareTo(other.name);
        }
        return toReturn;
    }
    
    //Standard getters and setters:

    /**
     * @return the matchScore
     */
    public double getMatchScore() {
        return matchScore;
    }

    /**
     * @return the name
     */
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
        // The score is scaled by 10000 and truncated to an int, so 0.12345 and 0.12349 both
        // contribute 1234. Results that are equal, having exactly the same score, still share a
        // hash.
        result = (17 * result) + Integer.valueOf((int)(matchScore*10000)).hashCode();
        return result;

    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NameIndexLookupResult)) {
            return false;
        }
        NameIndexLookupResult nilr = (NameIndexLookupResult) obj;
        return name.equals(nilr.name)
                && matchScore == nilr.matchScore;
    }

    /**
     * @param matchScore the matchScore to set
     */
    public void setMatchScore(double matchScore) {
        this.matchScore = matchScore;
    }

    /**
     * @param name the name to set
     */
    public void setName(Name name) {
        this.name = name;
    }
}
