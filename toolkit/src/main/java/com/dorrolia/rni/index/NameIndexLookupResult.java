package com.dorrolia.rni.index;

import com.dorrolia.rni.match.Name;

/**
 * A bean containing a name and a score.
 */
@Deprecated(since = "7.39.0", forRemoval = true)
public class NameIndexLookupResult implements Comparable<NameIndexLookupResult> {
    private Name name;
    private double matchScore;

    /**
     * Default constructor.
     */
    public NameIndexLookupResult() {
        name = new Name();
        // With this constructor and the name-only one, the score starts at 0.
        matchScore = 0;
    }

    /**
     * Constructor with a name.
     * @param name the name to construct with.
     */
    public NameIndexLookupResult(final Name name) {
        this.name = name;
    }

    /**
     * Constructor with a name and match score.
     * @param name the name of the match.
     * @param matchScore the score of the match.
     */
    public NameIndexLookupResult(final Name name, final double matchScore) {
        this.name = name;
        this.matchScore = matchScore;
    }

    /**
     * Compare this NameIndexLookupResult to another. Scores are compared
     * in descending order and only if they are equal are the names compared.
     */
    @Override
    public int compareTo(NameIndexLookupResult other) {
        // The arguments are swapped so higher scores sort first. Double.compare gives a total
        // order, including NaN and signed zero.
        int toReturn = Double.compare(other.matchScore, matchScore);
        if (toReturn == 0) {
            // Equal scores fall back to the name's own ordering, so ties sort the same way on
            // every run.
            toReturn = name.compareTo(other.name);
        }
        return toReturn;
    }

    /**
     * Obtain the match score.
     * @return the match score.
     */
    public double getMatchScore() {
        return matchScore;
    }

    /**
     * Obtain the name.
     * @return the name.
     */
    public Name getName() {
        return name;
    }

    /**
     * Get a diagnostic view of the result.
     * @return a string summarizing the result.
     */
    @Override
    public String toString() {
        return "[ " + name.toString() + " " + matchScore + " ]";
    }
    
    /**
     * Create a hash code based on the name and score.
     * @return the integer hash value. 
     */
    @Override
    public int hashCode() {
        int result = 17;
        result += name.hashCode();
        // The score is scaled by 10000 and truncated, so 0.12345 contributes 1234. Scores that are
        // equal always hash the same, which keeps hashCode consistent with equals.
        result = 17 * result + (int)(matchScore * 10000);
        return result;
    }
    
    /**
     * Compare another object as equals.
     * @return true if everything matches.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NameIndexLookupResult)){
            return false;
        }
        NameIndexLookupResult nilr = (NameIndexLookupResult) obj;
        return (name.equals(nilr.name) && matchScore == nilr.matchScore);
    }

    /**
     * Set the score.
     * @param d the score.
     */
    public void setMatchScore(double d) {
        matchScore = d;
    }

    /**
     * Set the name.
     * @param name the name.
     */
    public void setName(Name name) {
        this.name = name;
    }

}
