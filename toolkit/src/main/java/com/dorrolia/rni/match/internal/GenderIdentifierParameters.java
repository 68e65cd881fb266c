/*
 * Holds the minimum original-text length, at least 1, below which GenderIdentifier skips a token's
 * probability lookup.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterSet;

/**
 * The parameter set used by {@link GenderIdentifier}.
 *
 */
public final class GenderIdentifierParameters extends ParameterSet{
    int genderPenaltyMinimumLength;

    @Override
    protected void setUp() {
        genderPenaltyMinimumLength = getInt("genderPenaltyMinimumLength", 1, Integer.MAX_VALUE);
    }
}
