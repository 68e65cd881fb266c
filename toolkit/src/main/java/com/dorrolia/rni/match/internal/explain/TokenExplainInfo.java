/*
 * Describes one token for explain output: the token as given, its latin form and a weight. Two
 * instances are equal when the strings match exactly and the weights differ by less than a small
 * tolerance.
 */
package com.dorrolia.rni.match.internal.explain;

import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import lombok.Getter;

public class TokenExplainInfo {
    /**
     * The weight given to blank instances built by the no-argument constructor.
     */
    @JsonIgnore
    private static final double DEFAULT_WEIGHT = 0.0;

    @Getter
    protected final String token;
    @Getter
    protected final String latnToken;
    @Getter
    protected final double tokenWeight;

    /**
     * Builds a blank token with null strings and a weight of 0.0.
     */
    public TokenExplainInfo() {
        token = null;
        latnToken = null;
        tokenWeight = DEFAULT_WEIGHT;
    }

    @JsonCreator
    public TokenExplainInfo(@JsonProperty("token") String token,
                            @JsonProperty("latnToken") String latnToken,
                            @JsonProperty("tokenWeight") double tokenWeight) {
        this.token = token;
        this.latnToken = latnToken;
        this.tokenWeight = tokenWeight;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TokenExplainInfo that = (TokenExplainInfo) o;
        // Example: weights 0.25 and 0.250005 differ by 0.000005, so the two infos are equal if
        // their strings also match.
        final double epsilon = 0.00001;
        final double diff = Math.abs(tokenWeight - that.tokenWeight);
        return diff < epsilon &&
               Objects.equals(token, that.token) &&
               Objects.equals(latnToken, that.latnToken);
    }

    @Override
    public int hashCode() {
        // The weight is compared within an epsilon in equals, so it cannot take part in the hash.
        return Objects.hash(token, latnToken);
    }
}
