package com.dorrolia.rni.match.internal.explain.name;

import com.dorrolia.rni.match.internal.TokenType;
import com.dorrolia.rni.match.internal.explain.TokenExplainInfo;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonInclude;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import lombok.Getter;

/**
 * This class implements a single token within a Name string.
 *
 */
@Getter
public class NameTokenExplainInfo extends TokenExplainInfo {
    @JsonIgnore
    private static final double DEFAULT_BIN = 0.0;
    @JsonIgnore
    private static final double DEFAULT_BIASED_BIN = 0.0;
    private final double bin;
    private final double biasedBin;

    /**
     * Written to JSON even when null.
     */
    @JsonInclude
    private final TokenType tokenType;
    /**
     * Constructor to create an empty token.
     */
    public NameTokenExplainInfo() {
        // Bins default to 0.0 and tokenType to null.
        super();
        bin = DEFAULT_BIN;
        biasedBin = DEFAULT_BIASED_BIN;
        tokenType = null;
    }

    /**
     * The constructor the Jackson deserializer calls to create an instance of the class.
     *
     * @param token
     * @param latnToken
     * @param bin
     * @param biasedBin
     * @param weight
     * @param tokenType
     */
    @JsonCreator
    public NameTokenExplainInfo(@JsonProperty("token") String token,
                                @JsonProperty("latnToken") String latnToken,
                                @JsonProperty("bin") double bin,
                                @JsonProperty("biasedBin") double biasedBin,
                                @JsonProperty("tokenWeight") double weight,
                                @JsonProperty("tokenType") TokenType tokenType) {
        super(token, latnToken, weight);
        this.bin = bin;
        this.biasedBin = biasedBin;
        this.tokenType = tokenType;
    }

    @Override
    public int hashCode() {
        // tokenType, bins and weight are not hashed, so tokens that differ only in those share a hash
        // but may still be unequal.
        return Objects.hash(token, latnToken);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        // Bins and weight within 1e-5 count as equal, e.g. 0.3 and 0.300004. This instance's token
        // and latnToken must be non-null, as equals is called on them.
        double epsilon = 1e-5;
        return token.equals(((NameTokenExplainInfo) o).token)
                && latnToken.equals(((NameTokenExplainInfo) o).latnToken)
                && Math.abs(biasedBin - ((NameTokenExplainInfo) o).biasedBin) < epsilon
                && Math.abs(bin - ((NameTokenExplainInfo) o).bin) < epsilon
                && Math.abs(tokenWeight - ((NameTokenExplainInfo) o).tokenWeight) < epsilon
                && tokenType == ((NameTokenExplainInfo) o).tokenType;
    }
}

/* vim:set et sw=4 sts=4: */
