/*
 * Defines one component of the BL1 disambiguation feature vector as a pair. A TokenFeature turns a
 * token, and sometimes one of its analyses, into a string value. A TokenPosition picks which token
 * of a DisambiguationHypothesis window to read, and which analysis index to use for it.
 * TokenFeature.partialKey hashes the extracted string together with the feature's ordinal into an
 * int key, so both the enum order and each returned string affect the keys. Features flagged
 * dependsOnAnalysisChoice read the analysis they are given; the rest look only at the token and
 * its full analysis list, so their key is complete without picking an analysis.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.bl1;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.FstAnalysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambiguationHypothesis;
import com.dorrolia.shaded.com.google.common.cache.CacheBuilder;
import com.dorrolia.shaded.com.google.common.cache.CacheLoader;
import com.dorrolia.shaded.com.google.common.cache.LoadingCache;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

/*
 * A component in a feature vector representation of the BL1 disambiguation feature set.
 */
class Bl1FeatureComponent {
    /**
     * Which value to extract; tokenPosition below says from which token of the hypothesis window,
     * and with which of its analyses.
     */
    final TokenFeature tokenFeature;
    final TokenPosition tokenPosition;

    // enumeration order defines values returned from ordinal() method
    // the first value must be zero; the rest must be consecutive positive integers
    enum TokenFeature {
        /**
         * Joins the sorted part-of-speech tags of all the token's analyses, each followed by '|'.
         * For tags VERB and NOUN the sorted array is [NOUN, VERB] and the value is "NOUN|VERB|".
         * Duplicate tags stay, and a token with no analyses gives the empty string.
         */
        AMBIGUITY_CLASS(false) {
            // Cache key that compares tag arrays by content, so equal tag lists found on different
            // tokens hit the same cache entry.
            class Key {
                private String[] choices;

                Key(String[] choices) {
                    this.choices = choices;
                }

                @Override
                public boolean equals(Object obj) {
                    if (this == obj) {
                        return true;
                    }

                    if (obj == null || getClass() != obj.getClass()) {
                        return false;
                    }

                    return Arrays.equals(choices, ((Key)obj).choices);
                }

                @Override
                public int hashCode() {
                    return Arrays.hashCode(choices);
                }
            }

            // Memoizes the joined string for each distinct tag array. The builder sets no size
            // limit or expiry, so entries stay for the life of the enum constant.
            private final LoadingCache<Key, String> cache = CacheBuilder.newBuilder().build(new CacheLoader<Key, String>() {
                @Override
                public String load(Key key) {
                    StringBuilder result = new StringBuilder();
                    for (String choice : key.choices) {
                        result.append(choice).append('|');
                    }
                    return result.toString();
                }
            });

            @Override
            public String extract(Token token, Analysis analysis) {
                Analysis[] analyses = token.getAnalyses();
                String[] choices = new String[analyses.length];
                for (int i = 0; i < analyses.length; i++) {
                    // PART_OF_SPEECH turns a missing tag into "unknown", so no array slot is null
                    // when the array is sorted.
                    choices[i] = PART_OF_SPEECH.extract(token, analyses[i]);
                }
                // Sorting makes the value independent of the order of the analyses and keeps equal
                // tag lists equal as keys.
                Arrays.sort(choices);
                // getUnchecked runs load on a miss. The Key holds this sorted array itself, not a
                // copy, and nothing changes the array afterwards.
                return cache.getUnchecked(new Key(choices));
            }
        },

        STRING(false) {
            @Override
            public String extract(Token token, Analysis analysis) {
                // Locale.ENGLISH keeps the lowercasing the same whatever the default locale is.
                return token.toString().toLowerCase(Locale.ENGLISH);
            }
        },

        SUFFIX_2(false) {
            @Override
            public String extract(Token token, Analysis analysis) {
                // Takes up to the last two surface characters, and all of them when the token is
                // shorter. For "cats" with surface start 0 and end 4, length is 2 and the copy
                // starts at 2, giving "ts". A one-character token gives that character and an
                // empty surface gives "". SUFFIX_3 and SUFFIX_4 work the same way with limits 3
                // and 4.
                int length = Math.min(2, token.getSurfaceEnd() - token.getSurfaceStart());
                return String.copyValueOf(token.getSurfaceChars(), token.getSurfaceEnd() - length, length);
            }
        },

        SUFFIX_3(false) {
            @Override
            public String extract(Token token, Analysis analysis) {
                int length = Math.min(3, token.getSurfaceEnd() - token.getSurfaceStart());
                return String.copyValueOf(token.getSurfaceChars(), token.getSurfaceEnd() - length, length);
            }
        },

        SUFFIX_4(false) {
            @Override
            public String extract(Token token, Analysis analysis) {
                int length = Math.min(4, token.getSurfaceEnd() - token.getSurfaceStart());
                return String.copyValueOf(token.getSurfaceChars(), token.getSurfaceEnd() - length, length);
            }
        },

        IS_CAPITALIZED(false) {
            @Override
            public String extract(Token token, Analysis analysis) {
                // The length check keeps charAt(0) from failing on an empty token, which yields
                // "false".
                return Boolean.toString(token.length() != 0 && Character.isUpperCase(token.toString().charAt(0)));
            }
        },

        PREFIX_2(false) {
            @Override
            public String extract(Token token, Analysis analysis) {
                // Copies up to the first two surface characters, starting at the surface start; a
                // shorter token gives its whole surface. PREFIX_3 works the same way with three.
                int length = Math.min(2, token.getSurfaceEnd() - token.getSurfaceStart());
                return String.copyValueOf(token.getSurfaceChars(), token.getSurfaceStart(), length);
            }
        },

        PREFIX_3(false) {
            @Override
            public String extract(Token token, Analysis analysis) {
                int length = Math.min(3, token.getSurfaceEnd() - token.getSurfaceStart());
                return String.copyValueOf(token.getSurfaceChars(), token.getSurfaceStart(), length);
            }
        },

        PART_OF_SPEECH(true) {
            @Override
            public String extract(Token token, Analysis analysis) {
                // A missing tag maps to "unknown", the same text PART_OF_SPEECH_IF_UNAMBIGUOUS
                // uses.
                return analysis.getPartOfSpeech() == null ?
                        "unknown" : analysis.getPartOfSpeech();

            }
        },

        PART_OF_SPEECH_IF_UNAMBIGUOUS(false) {
            @Override
            public String extract(Token token, Analysis analysis) {
                // Needs at least one analysis; a null part of speech gives "unknown", and any
                // mismatch, including a later null, gives "UNK".
                String pos = token.getAnalyses()[0].getPartOfSpeech();
                for (int i = 1; i < token.getAnalyses().length; i++) {
                    if (!Objects.equals(pos, token.getAnalyses()[i].getPartOfSpeech())) {
                        return "UNK";
                    }
                }
                return pos == null ? "unknown" : pos;
            }
        },

        LEMMA(true) {
            @Override
            public String extract(Token token, Analysis analysis) {
                // A missing lemma becomes the literal text "null".
                return analysis.getLemma() == null ?
                        "null" : analysis.getLemma();
            }
        },

        LEMMA_IF_UNAMBIGUOUS(false) {
            @Override
            public String extract(Token token, Analysis analysis) {
                // Requires at least one analysis. If the first lemma is null, or any later lemma
                // differs, the feature falls back to the lowercased surface from STRING. A later
                // null counts as different because equals(null) is false.
                String lemma = token.getAnalyses()[0].getLemma();
                if (lemma == null) {
                    return STRING.extract(token, analysis);
                }

                for (int i = 1; i < token.getAnalyses().length; i++) {
                    if (!lemma.equals(token.getAnalyses()[i].getLemma())) {
                        return STRING.extract(token, analysis);
                    }
                }
                return lemma;
            }
        },

        HAS_HYPHEN(false) {
            @Override
            String extract(Token token, Analysis analysis) {
                // Returns upper-case TRUE/FALSE, while IS_CAPITALIZED returns lower-case text.
                // These strings are hashed into keys, so changing either spelling changes the
                // keys.
                return token.toString().contains("-") ? "TRUE" : "FALSE";
            }
        },

        WAS_GUESSED(true) {
            @Override
            String extract(Token token, Analysis analysis) {
                // A non-FST analysis gives "NOT-FST". An FST analysis counts as guessed when its
                // raw string contains "+guessed" or is null, so only a non-null string without
                // that marker gives "NOT-GUESSED".
                if (analysis instanceof FstAnalysis) {
                    String result = ((FstAnalysis)analysis).getRawAnalysisString();

                    return result != null && !result.contains("+guessed") ? "NOT-GUESSED" : "GUESSED";
                } else {
                    return "NOT-FST";
                }
            }
        },

        STARTS_WITH_KNOWN_PREFIX(false) {
            @Override
            public String extract(Token token, Analysis analysis) {
                String surface = token.toString();

                // The result is "true" if the surface starts with any entry of PREFIX_LIST, and
                // "false" if it starts with none of them.
                for (String prefix : PREFIX_LIST) {
                    if (surface.startsWith(prefix)) {
                        return "true";
                    }
                }

                return "false";
            }
        },
        KNOWN_PREFIX(false) {
            @Override
            public String extract(Token token, Analysis analysis) {
                String surface = token.toString();

                // Returns the first matching entry in list order, so when several entries match,
                // the one listed earlier wins. No match gives "", which still hashes into a key.
                for (String prefix : PREFIX_LIST) {
                    if (surface.startsWith(prefix)) {
                        return prefix;
                    }
                }

                return "";
            }
        },

        /**
         * Both hashed-ambiguity features pass only the token to HashedAmbiguityClasses and ignore
         * the analysis argument.
         */
        ENGLISH_HASHED_AMBIGUITY_CLASS(false) {
            @Override
            public String extract(Token token, Analysis analysis) {
                return HashedAmbiguityClasses.extractEnglish(token);
            }
        },

        SPANISH_HASHED_AMBIGUITY_CLASS(false) {
            @Override
            public String extract(Token token, Analysis analysis) {
                return HashedAmbiguityClasses.extractSpanish(token);
            }
        }
        ;

        /**
         * Set per constant. When it is true, extract reads its analysis argument, so the key from
         * partialKey is only partial until an analysis is chosen.
         */
        boolean dependsOnAnalysisChoice;

        TokenFeature(boolean dependsOnAnalysisChoice) {
            this.dependsOnAnalysisChoice = dependsOnAnalysisChoice;
        }

        abstract String extract(Token token, Analysis analysis);

        /**
         * Identifier for the token and feature.
         * If this feature component doesn't depend on analysis choice then the
         * value is a complete key.
         */
        int partialKey(Token token, Analysis analysis) {
            String featureValue = extract(token, analysis);

            // The fingerprint is the ordinal plus 2048; for STRING, ordinal 1, it is 2049. It is
            // multiplied by MorphoCacheEnricher.HASH_SEED and added to the hash of the value. Int
            // arithmetic wraps on overflow, and reordering the constants changes every key.
            int fingerprint = ordinal() + Bl1FeatureComponent.FEATURE_COMPONENT_HASH_BASE;
            int featureValueHash = EnglishFeature.hashCharsExt(MorphoCacheEnricher.HASH_SEED, featureValue);

            return fingerprint * MorphoCacheEnricher.HASH_SEED + featureValueHash;
        }

        /**
         * Candidate prefixes, tried in array order by STARTS_WITH_KNOWN_PREFIX and KNOWN_PREFIX.
         * Changing the order changes which entry KNOWN_PREFIX returns.
         */
        private static final String[] PREFIX_LIST = new String[] {
                "\u05d5\u05e9\u05dc\u05db\u05e9\u05de", "\u05d5\u05e9\u05dc\u05db\u05e9\u05dc", "\u05d5\u05e9\u05dc\u05db\u05e9\u05db",
                "\u05d5\u05e9\u05dc\u05db\u05e9\u05d4", "\u05d5\u05e9\u05dc\u05db\u05e9\u05d1", "\u05e9\u05dc\u05db\u05e9\u05de", "\u05e9\u05dc\u05db\u05e9\u05dc",
                "\u05e9\u05dc\u05db\u05e9\u05db", "\u05e9\u05dc\u05db\u05e9\u05d4", "\u05e9\u05dc\u05db\u05e9\u05d1", "\u05d5\u05e9\u05de\u05e9\u05de",
                "\u05d5\u05e9\u05de\u05e9\u05dc", "\u05d5\u05e9\u05de\u05e9\u05db", "\u05d5\u05e9\u05de\u05e9\u05d4", "\u05d5\u05e9\u05de\u05e9\u05d1",
                "\u05d5\u05e9\u05dc\u05db\u05e9", "\u05d5\u05e9\u05db\u05e9\u05de", "\u05d5\u05e9\u05db\u05e9\u05dc", "\u05d5\u05e9\u05db\u05e9\u05db",
                "\u05d5\u05e9\u05db\u05e9\u05d4", "\u05d5\u05e9\u05db\u05e9\u05d1", "\u05d5\u05de\u05e9\u05dc\u05db", "\u05d5\u05dc\u05db\u05e9\u05de",
                "\u05d5\u05dc\u05db\u05e9\u05dc", "\u05d5\u05dc\u05db\u05e9\u05db", "\u05d5\u05dc\u05db\u05e9\u05d4", "\u05d5\u05dc\u05db\u05e9\u05d1",
                "\u05e9\u05de\u05e9\u05de", "\u05e9\u05de\u05e9\u05dc", "\u05e9\u05de\u05e9\u05db", "\u05e9\u05de\u05e9\u05d4", "\u05e9\u05de\u05e9\u05d1",
                "\u05e9\u05dc\u05db\u05e9", "\u05e9\u05db\u05e9\u05de", "\u05e9\u05db\u05e9\u05dc", "\u05e9\u05db\u05e9\u05db", "\u05e9\u05db\u05e9\u05d4",
                "\u05e9\u05db\u05e9\u05d1", "\u05dc\u05db\u05e9\u05de", "\u05dc\u05db\u05e9\u05dc", "\u05dc\u05db\u05e9\u05db", "\u05dc\u05db\u05e9\u05d4",
                "\u05dc\u05db\u05e9\u05d1", "\u05d5\u05e9\u05de\u05e9", "\u05d5\u05e9\u05de\u05db", "\u05d5\u05e9\u05dc\u05db", "\u05d5\u05e9\u05db\u05e9",
                "\u05d5\u05e9\u05db\u05d1", "\u05d5\u05e9\u05d1\u05db", "\u05d5\u05de\u05e9\u05de", "\u05d5\u05de\u05e9\u05dc", "\u05d5\u05de\u05e9\u05db",
                "\u05d5\u05de\u05e9\u05d4", "\u05d5\u05de\u05e9\u05d1", "\u05d5\u05dc\u05db\u05e9", "\u05d5\u05db\u05e9\u05de", "\u05d5\u05db\u05e9\u05dc",
                "\u05d5\u05db\u05e9\u05db", "\u05d5\u05db\u05e9\u05d4", "\u05d5\u05db\u05e9\u05d1", "\u05e9\u05de\u05e9", "\u05e9\u05de\u05db", "\u05e9\u05dc\u05db",
                "\u05e9\u05db\u05e9", "\u05e9\u05d1\u05db", "\u05de\u05e9\u05de", "\u05de\u05e9\u05dc", "\u05de\u05e9\u05db", "\u05de\u05e9\u05d4", "\u05de\u05e9\u05d1",
                "\u05de\u05dc\u05db", "\u05dc\u05db\u05e9", "\u05db\u05e9\u05de", "\u05db\u05e9\u05dc", "\u05db\u05e9\u05db", "\u05db\u05e9\u05d4", "\u05db\u05e9\u05d1",
                "\u05d5\u05e9\u05de", "\u05d5\u05e9\u05dc", "\u05d5\u05e9\u05db", "\u05d5\u05e9\u05d4", "\u05d5\u05e9\u05d1", "\u05d5\u05de\u05e9", "\u05d5\u05de\u05db",
                "\u05d5\u05de\u05d4", "\u05d5\u05dc\u05db", "\u05d5\u05db\u05e9", "\u05d5\u05d1\u05db", "\u05e9\u05de", "\u05e9\u05dc", "\u05e9\u05db", "\u05e9\u05d4",
                "\u05e9\u05d1", "\u05de\u05e9", "\u05de\u05db", "\u05de\u05d4", "\u05dc\u05db", "\u05db\u05e9", "\u05d5\u05e9", "\u05d5\u05de", "\u05d5\u05dc", "\u05d5\u05db",
                "\u05d5\u05d4", "\u05d5\u05d1", "\u05d1\u05e9", "\u05d1\u05db", "\u05e9", "\u05de", "\u05dc", "\u05db", "\u05d5", "\u05d4", "\u05d1"
        };


    }


    /**
     * Maps each window slot to a token index relative to getThisTokenIndex(). In declaration
     * order, the constants read indices this-1, this, this+1, this+2 and this+3.
     */
    enum TokenPosition {
        I_MINUS_TWO {
            @Override
            int getIndex(DisambiguationHypothesis hyp) {
                return hyp.getThisTokenIndex() - 1;
            }

            @Override
            Analysis getAnalysis(DisambiguationHypothesis hyp) {
                // Only the first three constants choose an analysis, using the hypothesis's
                // previous-token, this-token and next-token analysis indexes in turn. The last two
                // constants return null.
                return getToken(hyp).getAnalyses()[hyp.getPrevTokenAnalysisIndex()];
            }
        },

        I_MINUS_ONE {
            @Override
            int getIndex(DisambiguationHypothesis hyp) {
                return hyp.getThisTokenIndex();
            }

            @Override
            Analysis getAnalysis(DisambiguationHypothesis hyp) {
                return getToken(hyp).getAnalyses()[hyp.getThisTokenAnalysisIndex()];
            }
        },

        I {
            @Override
            int getIndex(DisambiguationHypothesis hyp) {
                return hyp.getThisTokenIndex() + 1;
            }

            @Override
            Analysis getAnalysis(DisambiguationHypothesis hyp) {
                return getToken(hyp).getAnalyses()[hyp.getNextTokenAnalysisIndex()];
            }
        },

        I_PLUS_ONE {
            @Override
            int getIndex(DisambiguationHypothesis hyp) {
                return hyp.getThisTokenIndex() + 2;
            }

            @Override
            Analysis getAnalysis(DisambiguationHypothesis hyp) {
                return null;
            }
        },

        I_PLUS_TWO {
            @Override
            int getIndex(DisambiguationHypothesis hyp) {
                return hyp.getThisTokenIndex() + 3;
            }

            @Override
            Analysis getAnalysis(DisambiguationHypothesis hyp) {
                return null;
            }
        };

        abstract int getIndex(DisambiguationHypothesis hyp);

        /**
         * The index from getIndex is used directly, so it must lie inside the hypothesis token
         * array or an ArrayIndexOutOfBoundsException is thrown.
         */
        Token getToken(DisambiguationHypothesis hyp) {
            return hyp.getTokens()[getIndex(hyp)];
        }

        abstract Analysis getAnalysis(DisambiguationHypothesis hyp);
    }

    Bl1FeatureComponent(TokenFeature tokenFeature, TokenPosition tokenPosition) {
        this.tokenFeature = tokenFeature;
        this.tokenPosition = tokenPosition;
    }

    /**
     * Equals 2048; adding it to an ordinal keeps every fingerprint at 2048 or above.
     */
    static final int FEATURE_COMPONENT_HASH_BASE = (1 << 11);
}
