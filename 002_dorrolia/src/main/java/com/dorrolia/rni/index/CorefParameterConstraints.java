package com.dorrolia.rni.index;

import com.dorrolia.names.parameters.ParameterCheck;

/**
 * Declares that the coref scorer should prefer
 * exact matches over partial matches, where
 * partial matches involve adding tokens with the information
 * that one name is perhaps a partial for the other (e.g. abe, abraham);
 * partial matches to full fields over unmatched tokens, over conflicting tokens
 * (e.g. Dr. over someGivenName, someUnknowName over someOtherGivenName);
 * partial matches to unmatched tokens over mismatched tokens.
 */
public class CorefParameterConstraints extends ParameterConstraints {
    public CorefParameterConstraints() {
        super();
    }
    /**
     * Each check compares two pair scores and tells the tuner which way to move the named
     * parameter. The second argument lists the parameters it depends on, as a comma-joined string.
     * Pair strings use "|" to separate name fields; an empty side means that field is missing.
     */
    @Override
    protected void defineChecks() {
        new ParameterCheck("surnameTokenTypeWeight",
                "fieldDeletionScore," +
                "surnameFieldDeletionScore," +
                "givenFieldDeletionScore," +
                "hmmNormBias"
        ) {
            @Override
            public Remedy check() {
                // full name equality
                if (score("AL|GREEN", "AL|GORE") >= score("BARBARA|LEVIN", "BARB|LEVIN")) {
                    return INCREASE;
                }

                // partial name equality over conflict
                if (score("ANDREW|BLACK", "ANDREW|POLLACK") >= score("|ABDUL-JABBAR", "KAREEM|ABDUL-JABBAR")) {
                    return INCREASE;
                }

                if (score("ANDREW|BLACK", "ANDREW|POLLACK") >= score("|ABBAS", "MAHMOUD|ABBAS")) {
                    return INCREASE;
                }

                // full name eqality over partial equality
                if (score("BEN|LYONS", "BEN|LYON") >=
                        score("BARBARA|LEVIN", "BARB|LEVIN")) {
                    return INCREASE;
                }


                return OK;
            }
        };

        new ParameterCheck("familiarTokenMismatchPenalty", "surnameTokenTypeWeight") {
            @Override
            public Remedy check() {
                // conflict over unmatched field.
                if (score("AGNES|NIXON", "|DIXON") >= score("ALLEN|LEWIS", "AL|LEWIS")) {
                    return DECREASE;
                }

                return OK;
            }
        };

        // An empty dependency string means this check depends on no other parameter.
        new ParameterCheck("crossFieldJoinPenalty", "") {
            @Override
            public Remedy check() {

                // this check prefers a false positive over a display name mismatch,
                // but its arguable whether the display name mismatch should incur
                // a stronger penalty than one full name next to a unmatched surname.
                if (score("|BARNES", "BARONESS|NICHOLSON") >= score("BIRD|JOHNSON", "LYNDA BIRD|JOHNSON")) {
                    return DECREASE;
                }

                return OK;
            }
        };

        new ParameterCheck("surnameFieldDeletionScore", "surnameTokenTypeWeight") {
            @Override
            public Remedy check() {
                //partial name match over partial equality
                if (score("BILL|HEWLETT", "WILLIAM|HEWLETT") <
                        score("ANNE-MARIE|", "ANNE-MARIE|SCHIRO")) {
                    return DECREASE;
                }

                if (score("ALEXANDER|PIRES|JR.", "ALEXANDER J.|PIRES|") <
                        score("ANDRUW|", "ANDRUW|JONES")) {
                    return DECREASE;
                }

                if (score("ALEC|BALDWIN", "ADAM|BALDWIN") <
                        score("ANDRES|MONTGOMERY", "ANDREW|")) {
                    return DECREASE;
                }

                return OK;
            }
        };

        new ParameterCheck("fieldDeletionScore", "surnameFieldDeletionScore") {
            @Override
            public Remedy check() {
                // conflict over unmatched
                if (score("Abe|Quintanilla", "Abraham|Quintanilla|Jr.") <
                        score("|ARNAULT", "BERNARD|ARNAULT")) { 
                    return INCREASE;
                }

                // full match with jr over unmatched full name
                if (score("Abe|Quintanilla", "Abraham|Quintanilla|Jr.") <
                        score("|ASHCROFT", "JOHN|ASHCROFT")) { 
                    return INCREASE;
                }

                return OK;
            }
        };

        new ParameterCheck("givenFieldDeletionScore",
                "surnameFieldDeletionScore," +
                "fieldDeletionScore," +
                "familiarTokenMismatchPenalty," +
                "surnameTokenTypeWeight") {
            @Override
            public Remedy check() {
                //partial name over partial equality
                if (score("ANNE-MARIE|", "ANNE-MARIE|SCHIRO") >
                        score("|ARNAULT", "BERNARD|ARNAULT")) {
                    return INCREASE;
                }

                // conflict over unmatched
                if (score("Abe|Quintanilla", "Abraham|Quintanilla|Jr.") <
                        score("|ARNAULT", "BERNARD|ARNAULT")) {
                    return DECREASE;
                }

                // conflict over unmatched
                if (score("Larry|Bird", "|Bird") >
                        score("Bill|Miller", "william w.|miller")) {
                    return DECREASE;
                }

                if (score("Larry|Bird", "|Bird") >
                        score("Barbara|Miller", "barb|miller")) {
                    return DECREASE;
                }

                return OK;
            }
        };

        new ParameterCheck("hmmNormBias",
                "givenFieldDeletionScore," +
                "surnameFieldDeletionScore," +
                "fieldDeletionScore," +
                "familiarTokenMismatchPenalty," +
                "surnameTokenTypeWeight") {
            @Override
            public Remedy check() {
                // conflict over unmatched
                if (score("|Ashcroft", "John|Ashcroft") >
                        score("Alexander|Cherkasov", "Alexander|Zharkov")) {
                    return DECREASE;
                }

                return OK;
            }
        };
    }
}
