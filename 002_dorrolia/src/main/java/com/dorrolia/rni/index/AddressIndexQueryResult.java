package com.dorrolia.rni.index;

import com.dorrolia.rni.match.address.AddressSpec;
import com.dorrolia.rni.match.address.AddressSpecBuilder;
import com.dorrolia.rni.match.internal.AddressMatchResult;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Comparator;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * A single result of an Address query operation.
 * This class encapsulates the address returned as well as the match score.
 *
 */
@XmlType(name = "AddressIndexQueryResult")
public class AddressIndexQueryResult implements Comparable<AddressIndexQueryResult> {

  /**
   * Comparator instance for sorting AddressIndexQueryResult instances by address
   */
  public static final Comparator<AddressIndexQueryResult> FILTER_COMPARATOR = Comparator.comparing(AddressIndexQueryResult::getAddress);

    private AddressSpec address;

    private AddressMatchResult matchResult;

    private double matchScore;

    public AddressIndexQueryResult() {
        address = new AddressSpecBuilder().build();
        matchScore = 0.0;
        // Only this constructor creates a match result. The others leave it null, so
        // getMatchResult may return null.
        matchResult = new AddressMatchResult();
    }

    public AddressIndexQueryResult(AddressSpec addressSpec) {
        // The score stays 0.0 until setMatchScore is called.
        address = addressSpec;
    }

    public AddressIndexQueryResult(AddressSpec addressSpec, double score) {
        address = addressSpec;
        matchScore = score;
    }

    public AddressIndexQueryResult(AddressSpec addressSpec, AddressMatchResult matchResult) {
        this.address = addressSpec;
        this.matchResult = matchResult;
        // The score is copied once. Later changes through setMatchScore are not reflected in
        // matchResult.
        matchScore = matchResult.getScore();
    }

    @Override
    public int compareTo(AddressIndexQueryResult o) {
        // The arguments are swapped so higher scores sort first. Ties are broken by address order,
        // so the ordering is total whenever the addresses compare consistently.
        int toReturn = Double.compare(o.matchScore, matchScore); // reverse the score order so highest score first.
        if (toReturn == 0) {
            toReturn = address.compareTo(o.address);
        }
        return toReturn;
    }

    /**
     * Get the match score.
     * This field is not exported to XML.
     * @return the match score
     */
    @XmlTransient
    @JsonIgnore
    public double getMatchScore() {
        return matchScore;
    }

    /**
     * @return the match result if available
     */
    @JsonIgnore
    public AddressMatchResult getMatchResult() {
        return matchResult;
    }

    /**
     * Get the address for this search result.
     *
     * @return the address.
     */
    public AddressSpec getAddress() {
        return address;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[ ");
        sb.append(address.toString());
        sb.append(" ");
        sb.append(matchScore);
        sb.append(" ]");
        return sb.toString();
    }

    @Override
    public int hashCode() {
        int result = 17;
        result += address.hashCode();
        // The score is truncated to four decimals, so 0.87654 contributes 8765. Equal scores still
        // give equal hashes.
        result = 17 * result + (int) (matchScore * 10000);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AddressIndexQueryResult)) {
            return false;
        }
        AddressIndexQueryResult nilr = (AddressIndexQueryResult) obj;
        // Scores are compared with ==, so a NaN score makes an object unequal even to a copy of
        // itself.
        return address.equals(nilr.address) && (matchScore == nilr.matchScore);
    }

    /**
     * Set the match score.
     *
     * @param matchScore the match score.
     */
    public void setMatchScore(double matchScore) {
        this.matchScore = matchScore;
    }

    /**
     * @param addressSpec the address to set
     */
    public void setAddress(AddressSpec addressSpec) {
        address = addressSpec;
    }
}
