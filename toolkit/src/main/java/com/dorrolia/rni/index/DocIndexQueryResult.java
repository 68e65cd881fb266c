package com.dorrolia.rni.index;

import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonIgnore;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Query result for the allNamesInDoc query.
 */

@XmlType(name = "DocIndexQueryResult")
public class DocIndexQueryResult {
    private String doc;
    private double matchScore;

    /**
     * Default Constructor.
     */
    public DocIndexQueryResult() {
        this.doc = "";
        this.matchScore = 0.0;
    }

    /**
     * @param d The doc id.
     */
    public DocIndexQueryResult(String d) {
        // matchScore keeps its default of 0.0.
        this.doc = d;
    }

    /**
     * @param d The doc.
     * @param s The match score for the doc.
     */
    public DocIndexQueryResult(String d, double s) {
        this.doc = d;
        this.matchScore = s;
    }

    /**
     * @return the match score for the doc.
     */
    @XmlTransient
    @JsonIgnore
    public double getMatchScore() {
        return matchScore;
    }

    /**
     * @return Return the id of the doc.
     */
    public String getDoc() {
        return doc;
    }

    @Override
    public String toString() {
        return "[ " + doc + " " + matchScore + " ]";
    }

    @Override
    public int hashCode() {
        // Requires a non-null doc. The score is scaled to four decimals and truncated: 0.75 adds
        // 7500, and 0.75001 hashes the same.
        int result = 17;
        result = result + this.doc.hashCode();
        result = 17 * result + (int) (matchScore * 10000);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DocIndexQueryResult)) {
            return false;
        }
        DocIndexQueryResult dilr = (DocIndexQueryResult) obj;
        // Scores are compared exactly, so 0.75 and 0.75001 are unequal although they hash alike;
        // this.doc must be non-null.
        return (this.doc.equals(dilr.doc) && this.matchScore == dilr.matchScore);
    }

    /**
     * @param d doc to set
     */
    public void setDoc(String d) {
        this.doc = d;
    }

}
