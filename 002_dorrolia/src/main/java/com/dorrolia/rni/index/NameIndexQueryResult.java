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
 * Container holding an entity Name and its matching score.
 * <p>
 * Results can be compared to one another by score or natural ordering of the Name object.
 * </p>
 */
@XmlType(name = "NameIndexQueryResult")
public class NameIndexQueryResult implements Comparable<NameIndexQueryResult> {
  /**
   * Orders by name alone through compareForMatch, ignoring score, unlike the natural ordering.
   */
  public static final Comparator<NameIndexQueryResult> FILTER_COMPARATOR =
      (r1, r2) -> r1.getName().compareForMatch(r2.getName());
  private Name name;
  private MatchResult matchResult;
  private double matchScore;

  /**
   * Default constructor, used by JAXB.
   */
  public NameIndexQueryResult() {
    // JAXB fills the fields later; a score of 0.0 and an empty Name are the starting values.
    this.name = new Name();
    this.matchScore = 0.0;
  }

  /**
   * Constructs a search result with a set name but no score.
   *
   * @param n the name the search result holds.
   */
  public NameIndexQueryResult(Name n) {
    // The score stays 0.0 and matchResult stays null until set.
    this.name = n;
  }

  /**
   * Constructs a search result with a set name and supplied score.
   *
   * @param n the name the search result holds.
   * @param s the score associated with the name for the query being processed.
   */

  public NameIndexQueryResult(Name n, double s) {
    this.name = n;
    this.matchScore = s;
  }

  public NameIndexQueryResult(Name n, MatchResult m) {
    this.name = n;
    this.matchResult = m;
    // The score is cached from the MatchResult, so both must agree; m must not be null.
    this.matchScore = m.getScore();
  }

  @Override
  // Compares in reverse order, e.g. 0.9 result before 0.5.
  public int compareTo(NameIndexQueryResult other) {
    // Arguments are swapped to sort highest score first; ties fall back to name order so distinct
    // names are not treated as equal.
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
    // Without a stored result a simple one is built from the score, so callers never get null.
    if (null != matchResult) {
      return matchResult;
    }
    return new SimpleMatchResult(matchScore);
  }

  /**
   * Retrieves matched name object
   *
   * @return name object matched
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
    // Scales by 10000 so scores differing in the fourth decimal usually hash apart; equal scores,
    // as required by equals, always hash the same.
    result = 17 * result + (int) (matchScore * 10000.0);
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
    // Compares the exact score, so two results differing only in matchResult are equal.
    return name.equals(nilr.name) && matchScore == nilr.matchScore;
  }

  public void setMatchScore(double matchScore) {
    this.matchScore = matchScore;
  }

  /** Used in serializing to XML/SOAP. */
  public MatchResultAdapterType getEncodedMatchResult() {
    return MatchResultAdapter.marshal(getMatchResult());
  }

  /** Used in serializing from XML/SOAP. */
  public void setEncodedMatchResult(MatchResultAdapterType encodedMatchResult) {
    final MatchResult result = MatchResultAdapter.unmarshal(encodedMatchResult);
    this.matchResult = result;
    // The score is refreshed from the decoded result so it matches what getMatchResult returns.
    this.matchScore = result.getScore();
  }

  /** Used in serializing from XML/SOAP. */
  public void setName(Name name) {
    this.name = name;
  }
}
