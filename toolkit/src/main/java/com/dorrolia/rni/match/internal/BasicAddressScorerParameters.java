/*
 * Loads BasicAddressScorer's tuning values in setUp, reading each named value within the given
 * bounds and deriving qScoreConstant from the deletion score.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterSet;
import com.dorrolia.rni.match.address.AddressField;

import java.util.EnumMap;
import java.util.Map;

/**
 * Scoring parameters for {@link BasicAddressScorer}.
 */
public class BasicAddressScorerParameters extends ParameterSet {
    double addressFinalBias;
    double addressReorderPenalty;
    double addressDeletionScore;
    double addressUnpairedFieldScore;
    
    double qScoreConstant;
    
    int joinedTokenLimit;
    double affixGlueThreshold;
    double crossFieldScoreThreshold;
    double sameGroupPenalty;
    double differentGroupPenalty;

    Map<AddressField, Double> addressFieldWeights;

    public BasicAddressScorerParameters() {
    }

    @Override
    protected void setUp() {
        // The final bias maps a score s to b*s/(1+s*(b-1)): b=1 leaves s unchanged, and b=3 turns
        // 0.5 into 0.75; the positive lower bound keeps b above zero.
        addressFinalBias = getDouble("addressFinalBias", 1e-99, 1e99);
        addressReorderPenalty = getDouble("addressReorderPenalty", 0, 1);
        addressDeletionScore = getDouble("addressDeletionScore", 1e-99, 1);
        addressUnpairedFieldScore = getDouble("addressUnpairedFieldScore", 0, 1);

        // The scorer joins span pairs with (i1-i0)+(j1-j0) at most this limit minus 2, so a limit
        // of 2 compares only single tokens.
        joinedTokenLimit = getInt("addressJoinedTokenLimit", 0);
        affixGlueThreshold = getDouble("affixGlueThreshold", 0, 1);
        crossFieldScoreThreshold = getDouble("addressCrossFieldScoreThreshold", 0, 1);
        sameGroupPenalty = getDouble("addressSameGroupPenalty", 0, 1);
        differentGroupPenalty = getDouble("addressDifferentGroupPenalty", 0, 1);

        // One weight per field; if every field present in the compared addresses weighs zero, the
        // scorer's overall score falls back to 0.
        addressFieldWeights = new EnumMap<>(AddressField.class);
        for (AddressField f : AddressField.values()) {
            addressFieldWeights.put(f,
                    getDouble(f.getName() + "AddressFieldWeight", 0, Double.MAX_VALUE));
        }

        // q = weight * (qScoreConstant - 1 / s), so a tile scored at addressDeletionScore
        // gets q = weight.
        qScoreConstant = 1 + (1 / addressDeletionScore);
    }
}
