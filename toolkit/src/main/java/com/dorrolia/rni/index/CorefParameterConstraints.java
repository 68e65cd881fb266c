package com.dorrolia.rni.index;

import com.dorrolia.names.parameters.ParameterCheck;

/**
 * Checks parameters optimized for co-reference resolution.
 */
public class CorefParameterConstraints extends ParameterConstraints {

    /**
     * Each check below is built only for its constructor's effect; no reference is kept. The
     * second constructor argument is a comma-separated list of other parameter names, empty for
     * crossFieldJoinPenalty.
     */
    @SuppressWarnings({"FeatureEnvy", "MagicNumber"})
    @Override
    protected void defineChecks() {
        // A surname mismatch must score below a given-name nickname match or a missing given name.
        new ParameterCheck("surnameTokenTypeWeight", "fieldDeletionScore,surnameFieldDeletionScore,givenFieldDeletionScore,hmmNormBias") {

            // Names are written given|surname with an optional third suffix field; an empty field,
            // as in "|ABBAS", is a missing part. Checks run in order and the first failing one
            // decides the remedy.
            @Override
            public Remedy check() {
                // A shared given name with a different surname must score below a nickname match
                // or a missing given name with a hyphenated surname.
                if (CorefParameterConstraints.this.score("AL|GREEN", "AL|GORE")
                        >= CorefParameterConstraints.this.score("BARBARA|LEVIN", "BARB|LEVIN")) {
                    // A tie fails too: with both scores at 0.8, INCREASE is returned, so the
                    // surname mismatch must score strictly lower.
                    return INCREASE;
                }
                if (CorefParameterConstraints.this.score("ANDREW|BLACK", "ANDREW|POLLACK")
                        >= CorefParameterConstraints.this.score("|ABDUL-JABBAR", "KAREEM|ABDUL-JABBAR")) {
                    return INCREASE;
                }
                // Same against a missing given name.
                if (CorefParameterConstraints.this.score("ANDREW|BLACK", "ANDREW|POLLACK")
                        >= CorefParameterConstraints.this.score("|ABBAS", "MAHMOUD|ABBAS")) {
                    return INCREASE;
                }
                // Check that barb, a nickname for barbara, outscores a near-identical surname.
                if (CorefParameterConstraints.this.score("BEN|LYONS", "BEN|LYON")
                        >= CorefParameterConstraints.this.score("BARBARA|LEVIN", "BARB|LEVIN")) {
                    return INCREASE;
                }

                return OK;
            }
        };

        // Penalize unrelated given names more than nickname mismatches.
        new ParameterCheck("familiarTokenMismatchPenalty", "surnameTokenTypeWeight") {
            @Override
            public Remedy check() {
                // "|DIXON" has no given name, so this pits a missing given name plus a one-letter
                // surname difference against a shortened given name; a tie also returns DECREASE.
                if (CorefParameterConstraints.this.score("AGNES|NIXON", "|DIXON")
                        >= CorefParameterConstraints.this.score("ALLEN|LEWIS", "AL|LEWIS")) {
                    return DECREASE;
                }
                return OK;
            }
        };

        // A surname paired with a given name must score below a partial given-name match.
        new ParameterCheck("crossFieldJoinPenalty", "") {
            @Override
            public Remedy check() {
                // "|BARNES" against "BARONESS|NICHOLSON" lets a surname line up with a given name;
                // it must stay strictly below a pair that differs only by an extra given-name
                // token.
                if (CorefParameterConstraints.this.score("|BARNES", "BARONESS|NICHOLSON")
                        >= CorefParameterConstraints.this.score("BIRD|JOHNSON", "LYNDA BIRD|JOHNSON")) {
                    return DECREASE;
                }
                return OK;
            }
        };

        // A missing surname must not outscore a good match with a nickname or extra initial.
        new ParameterCheck("surnameFieldDeletionScore", "surnameTokenTypeWeight") {

            @Override
            public Remedy check() {
                // These checks use a strict less-than, so equal scores pass, whereas the checks
                // above fail on ties.
                if (CorefParameterConstraints.this.score("BILL|HEWLETT", "WILLIAM|HEWLETT")
                        < CorefParameterConstraints.this.score("ANNE-MARIE|", "ANNE-MARIE|SCHIRO")) {
                    return DECREASE;
                }

                // Check a missing surname against an extra initial and suffix.
                if (CorefParameterConstraints.this.score("ALEXANDER|PIRES|JR.", "ALEXANDER J.|PIRES|")
                        < CorefParameterConstraints.this.score("ANDRUW|", "ANDRUW|JONES")) {
                    return DECREASE;
                }
                // Check a missing surname with similar given names against a given-name mismatch.
                if (CorefParameterConstraints.this.score("ALEC|BALDWIN", "ADAM|BALDWIN")
                        < CorefParameterConstraints.this.score("ANDRES|MONTGOMERY", "ANDREW|")) {
                    return DECREASE;
                }
                return OK;
            }
        };

        // A missing given name must not outscore a nickname match with an extra suffix.
        new ParameterCheck("fieldDeletionScore", "surnameFieldDeletionScore") {

            @Override
            public Remedy check() {
                if (CorefParameterConstraints.this.score("Abe|Quintanilla", "Abraham|Quintanilla|Jr.")
                        < CorefParameterConstraints.this.score("|ARNAULT", "BERNARD|ARNAULT")) {
                    // The same comparison returns DECREASE in the givenFieldDeletionScore check,
                    // so it pushes the two parameters in opposite directions.
                    return INCREASE;
                }
                // Same with another missing given name.
                if (CorefParameterConstraints.this.score("Abe|Quintanilla", "Abraham|Quintanilla|Jr.")
                        < CorefParameterConstraints.this.score("|ASHCROFT", "JOHN|ASHCROFT")) {
                    return INCREASE;
                }
                return OK;
            }
        };

        // Keeps the score of a missing given name between that of a missing surname and that of nickname matches.
        new ParameterCheck("givenFieldDeletionScore", "surnameFieldDeletionScore,fieldDeletionScore,familiarTokenMismatchPenalty,surnameTokenTypeWeight") {

            @Override
            public Remedy check() {

                // This lower bound is tested first; when it fails, INCREASE is returned and the
                // upper bounds below are not consulted.
                if (CorefParameterConstraints.this.score("ANNE-MARIE|", "ANNE-MARIE|SCHIRO")
                        > CorefParameterConstraints.this.score("|ARNAULT", "BERNARD|ARNAULT")) {
                    return INCREASE;
                }

                // A missing given name must not outscore a nickname match with an extra suffix.
                if (CorefParameterConstraints.this.score("Abe|Quintanilla", "Abraham|Quintanilla|Jr.")
                        < CorefParameterConstraints.this.score("|ARNAULT", "BERNARD|ARNAULT")) {
                    return DECREASE;
                }

                // A missing given name must not outscore a nickname match with an extra initial.
                if (CorefParameterConstraints.this.score("Larry|Bird", "|Bird")
                        > CorefParameterConstraints.this.score("Bill|Miller", "william w.|miller")) {
                    return DECREASE;
                }

                // A missing given name must not outscore a shortened given name.
                if (CorefParameterConstraints.this.score("Larry|Bird", "|Bird")
                        > CorefParameterConstraints.this.score("Barbara|Miller", "barb|miller")) {
                    return DECREASE;
                }
                return OK;

            }
        };

        // A missing given name must not outscore a surname mismatch with the same given name.
        new ParameterCheck("hmmNormBias", "givenFieldDeletionScore,surnameFieldDeletionScore,fieldDeletionScore,familiarTokenMismatchPenalty,surnameTokenTypeWeight") {

            @Override
            public Remedy check() {
                if (CorefParameterConstraints.this.score("|Ashcroft", "John|Ashcroft")
                        > CorefParameterConstraints.this.score("Alexander|Cherkasov", "Alexander|Zharkov")) {
                    return DECREASE;
                }
                return OK;
            }
        };
    }
}
