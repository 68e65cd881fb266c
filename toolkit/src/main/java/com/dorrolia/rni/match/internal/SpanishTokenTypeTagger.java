package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.rni.match.Name;

/**
 * A tagger for Spanish names that uses the confidence tagger to find the surname tokens.
 */
public final class SpanishTokenTypeTagger {
    /**
     * Initialising this class triggers loading of the confidence tagger's data files.
     */
    private static final SpanishSurnameConfidenceTaggerSingleton CONFIDENCE_TAGGER =
            SpanishSurnameConfidenceTaggerSingleton.getInstance();
    private static final int MIN_TOKEN_LENGTH = 3;
    private static final Params PARAM = ParameterProfile.getStaticParameterSet(Params.class);

    /**
     * Parameters for tuning the surname identification/tagging.
     */
    public static class Params extends StaticParameterSet {
        double taggerMinimumConfidenceThreshold;

        @Override
        protected void setUp() {
            // The threshold is read from the parameter profile and restricted to the range 0 to 1.
            this.taggerMinimumConfidenceThreshold = getDouble("taggerMinimumConfidenceThreshold", 0, 1);
        }
    }

    private SpanishTokenTypeTagger() {
        // static class, no instantiation
    }

    /**
     * Tags the surname tokens of a Spanish name.
     */
    static void tagTypes(final Name name, final String[] tokens, final TokenType[] types) {
        // types must have at least as many entries as tokens.
        final int length = tokens.length;
        if (length <= 0) {
            return; // this really shouldn't be called with an empty array
        }
        boolean allUnknown = true;
        for (TokenType t : types) {
            if (t != TokenType.UNKNOWN) {
                allUnknown = false;
                break;
            }
        }
        if (allUnknown) {
            // No types tagged yet, apply some handy rules.
            if (tokens[length - 1].length() >= MIN_TOKEN_LENGTH) {
                if (length >= 3) {
                    // For tokens Juan, Garcia, Lopez: if Garcia passes the threshold, it becomes
                    // SURNAME and Lopez becomes SURNAME2. Otherwise only Lopez is tagged, as
                    // SURNAME.
                    if (CONFIDENCE_TAGGER.isTokenSurname(tokens[length - 2], PARAM.taggerMinimumConfidenceThreshold)
                            && tokens[length - 2].length() >= MIN_TOKEN_LENGTH) {
                        // last word is "SURNAME2", second to last is "SURNAME"
                        types[length - 2] = TokenType.SURNAME;
                        types[length - 1] = TokenType.SURNAME2;
                    } else {
                        // only the last word is a surname
                        types[length - 1] = TokenType.SURNAME;
                    }
                } else if (length == 2) {
                    // With two tokens, the second is tagged SURNAME without a confidence check.
                    types[1] = TokenType.SURNAME;
                }
            }
        } else {
            // Some tokens are already tagged: retag the first two surnames as SURNAME and SURNAME2,
            // leaving everything as is when there are more than two.
            int surname1 = -1;
            int surname2 = -1;
            // When a third surname is found, the method returns before retagging anything, so even
            // the first two keep their types.
            for (int i = 0; i < length; ++i) {
                if (types[i].isSurname()) {
                    if (surname1 < 0) {
                        surname1 = i;
                        continue;
                    } else if (surname2 < 0) {
                        surname2 = i;
                        continue;
                    } else {
                        // this method can't handle more than 2 surnames
                        return;
                    }
                }
            }
            if (surname1 >= 0) {
                types[surname1] = TokenType.SURNAME;
            }
            if (surname2 >= 0) {
                types[surname2] = TokenType.SURNAME2;
            }
        }
    }
}
