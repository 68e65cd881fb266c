/*
 * Defines each kind of feature extraction as an enum constant whose apply method turns a tokenized
 * CategorizerInput, plus an optional ModelConfiguration, into a list of TcatFeature values. Token
 * and lemma constants emit each text or space-joined adjacent pairs. Character constants build
 * substring n-grams through the shared charNgram helper, optionally after NFD decomposition. The
 * remaining constants compute sentiment, negation, prefix and suffix, capitalization and TF-IDF
 * weighted features. Class initialization loads two word lists from classpath resources for
 * CASE_CLASSIFIER and sets a mutable static negation set, which NEGATION_BIGRAM uses when the
 * configuration supplies none.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.google.common.base.Charsets;
import com.dorrolia.shaded.com.google.common.collect.ImmutableList;
import com.dorrolia.shaded.com.google.common.collect.Lists;
import com.dorrolia.shaded.com.google.common.collect.Sets;
import com.dorrolia.shaded.com.google.common.io.Resources;
import com.dorrolia.shaded.com.ibm.icu.text.Normalizer2;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Set;

public enum FeatureFunction {
    
    /**
     * Emits exactly one feature for every input, even an empty one, so each document carries
     * exactly one of the three sentiment markers.
     */
    SENTIMENT_LEXICON {
        @Override
        List<TcatFeature> apply(CategorizerInput input, ModelConfiguration config) {
            // A new SentimentLexicon is built on every call. With no configuration it falls back
            // to English. When only one of the positive or negative lexicons is configured, both
            // values are still passed on, one of them null.
            SentimentLexicon lexicon;
            if (config != null) {
                if (config.getNegativeLexicon() == null && config.getPositiveLexicon() == null) {
                    lexicon = new SentimentLexicon(config.getLangCode().ISO639_3());
                } else {
                    lexicon = new SentimentLexicon(config.getPositiveLexicon(), config.getNegativeLexicon());
                }
            } else {
                lexicon = new SentimentLexicon("eng");
            }
            ImmutableList.Builder<TcatFeature> builder = ImmutableList.builder();

            int posCounter = 0;
            int negCounter = 0;
            for (int i = 0; i < input.size(); i++) {
                String term = getToken(input, i);

                // Each term counts at most once, and positive is checked first, so a word found in
                // both lists only raises posCounter.
                if (lexicon.isPositive(term)) {
                    posCounter++;
                } else if (lexicon.isNegative(term)) {
                    negCounter++;
                }
            }
            // a single three-way feature; ties between positive and negative count as negative
            if (negCounter > 0 && negCounter >= posCounter) {
                builder.add(new TcatFeature("*NEG_LEX*"));
            } else if (posCounter > 0) {
                builder.add(new TcatFeature("*POS_LEX*"));
            } else {
                builder.add(new TcatFeature("*NEU_LEX*"));
            }

            return builder.build();
        }
    },

    /**
     * Emits a bigram only when the previous token is a negation word. For example, tokens [I, do,
     * not, like] yield the single feature "not like", and a negation word in last position
     * produces nothing.
     */
    NEGATION_BIGRAM {
        @Override
        List<TcatFeature> apply(CategorizerInput input, ModelConfiguration config) {
            // A configured negation set replaces the default set entirely rather than adding to
            // it.
            Set<String> negation = negationWords;
            if (config != null && config.getNegationWords() != null) {
                negation = config.getNegationWords();
            }
            ImmutableList.Builder<TcatFeature> builder = ImmutableList.builder();
            String prev = null;
            for (int i = 0; i < input.size(); i++) {
                String curr = getToken(input, i);
                // The i > 0 guard keeps the null prev of the first position out of the set lookup.
                if (i > 0 && negation.contains(prev)) {
                    builder.add(new TcatFeature(prev + " " + curr));
                }
                prev = curr;
            }
            return builder.build();
        }
    },

    /**
     * Emits one feature per token with duplicates included; Features later merges equal IDs into
     * one entry.
     */
    TOKEN_UNIGRAM {
        @Override
        List<TcatFeature> apply(CategorizerInput input, ModelConfiguration config) {
            ImmutableList.Builder<TcatFeature> builder = ImmutableList.builder();
            for (int i = 0; i < input.size(); i++) {
                String term = getToken(input, i);
                builder.add(new TcatFeature(term));
            }
            return builder.build();
        }

    },

    /**
     * Joins each token to its predecessor with a single space, so n tokens give n - 1 bigrams. For
     * example, [a, b, c] gives "a b" and "b c", and zero or one token gives none.
     */
    TOKEN_BIGRAM {
        @Override
        List<TcatFeature> apply(CategorizerInput input, ModelConfiguration config) {
            ImmutableList.Builder<TcatFeature> builder = ImmutableList.builder();
            String prev = null;
            for (int i = 0; i < input.size(); i++) {
                String curr = getToken(input, i);
                if (i > 0) {
                    builder.add(new TcatFeature(prev + " " + curr));
                }
                prev = curr;
            }
            return builder.build();
        }
    },

    /**
     * Same as TOKEN_UNIGRAM, but reads each token's lemma instead of its surface text.
     */
    LEMMA_UNIGRAM {
        @Override
        List<TcatFeature> apply(CategorizerInput input, ModelConfiguration config) {
            ImmutableList.Builder<TcatFeature> builder = ImmutableList.builder();
            for (int i = 0; i < input.size(); i++) {
                String term = getLemma(input, i);
                builder.add(new TcatFeature(term));
            }
            return builder.build();
        }

    },

    LEMMA_BIGRAM {
        @Override
        List<TcatFeature> apply(CategorizerInput input, ModelConfiguration config) {
            ImmutableList.Builder<TcatFeature> builder = ImmutableList.builder();
            String prev = null;
            for (int i = 0; i < input.size(); i++) {
                String curr = getLemma(input, i);
                if (i > 0) {
                    builder.add(new TcatFeature(prev + " " + curr));
                }
                prev = curr;
            }
            return builder.build();
        }
    },

    /**
     * The TERM_* constants delegate to the LEMMA_* implementations, so they produce exactly the
     * same features.
     */
    TERM_UNIGRAM {
        @Override
        List<TcatFeature> apply(CategorizerInput input, ModelConfiguration config) {
            return LEMMA_UNIGRAM.apply(input, config);
        }
    },

    TERM_BIGRAM {
        @Override
        List<TcatFeature> apply(CategorizerInput input, ModelConfiguration config) {
            return LEMMA_BIGRAM.apply(input, config);
        }
    },

    /**
     * The CHAR_* constants differ only in the n passed to charNgram, and they use the token text
     * without NFD decomposition.
     */
    CHAR_UNIGRAM {
        @Override
        List<TcatFeature> apply(CategorizerInput input, ModelConfiguration config) {
            return charNgram(input, 1, false);
        }

    },

    CHAR_BIGRAM {
        @Override
        List<TcatFeature> apply(CategorizerInput input, ModelConfiguration config) {
            return charNgram(input, 2, false);
        }

    },

    CHAR_TRIGRAM {
        @Override
        List<TcatFeature> apply(CategorizerInput input, ModelConfiguration config) {
            return charNgram(input, 3, false);
        }

    },

    CHAR_QUADGRAM {
        @Override
        List<TcatFeature> apply(CategorizerInput input, ModelConfiguration config) {
            return charNgram(input, 4, false);
        }
    },

    /**
     * The NFD_CHAR_* variants decompose each token first, so a precomposed letter such as é
     * becomes e plus a combining accent and contributes separate characters to the n-grams.
     */
    NFD_CHAR_UNIGRAM {
        @Override
        List<TcatFeature> apply(CategorizerInput input, ModelConfiguration config) {
            return charNgram(input, 1, true);
        }
    },

    NFD_CHAR_BIGRAM {
        @Override
        List<TcatFeature> apply(CategorizerInput input, ModelConfiguration config) {
            return charNgram(input, 2, true);
        }
    },

    NFD_CHAR_TRIGRAM {
        @Override
        List<TcatFeature> apply(CategorizerInput input, ModelConfiguration config) {
            return charNgram(input, 3, true);
        }
    },

    NFD_CHAR_QUADGRAM {
        @Override
        List<TcatFeature> apply(CategorizerInput input, ModelConfiguration config) {
            return charNgram(input, 4, true);
        }
    },

    /**
     * For each token, emits prefixes and suffixes of length 1 to 3, but only lengths strictly
     * shorter than the token. For example, "walk" yields *pre=w*, *suf=k*, *pre=wa*, *suf=lk*,
     * *pre=wal* and *suf=alk*, while a one-character token yields nothing.
     */
    PREFIX_SUFFIX {
        @Override
        List<TcatFeature> apply(CategorizerInput input, ModelConfiguration config) {
            ImmutableList.Builder<TcatFeature> builder = ImmutableList.builder();

            int maxGramSize = 3;
            for (Token token : input.getTokens()) {
                // Surrogates are replaced before the length is measured, so a supplementary
                // character counts as two characters and every cut yields private-use characters
                // instead of unpaired surrogates.
                String tokText = replaceSurrogates(token.getText());
                // don't do pre&suffix stuff on *FOO*
                if (tokText.startsWith("*") && tokText.length() > 1) {
                    continue;
                }

                for (int j = 1; j <= maxGramSize; j++) {
                    int tokenLength = tokText.length();
                    // otherwise the offsets don't match (i.e. prefix is larger
                    // than token and suffix starts before offset = 0)
                    if (tokenLength >= j + 1) {
                        builder.add(new TcatFeature(getPre(tokText, j)));
                        builder.add(new TcatFeature(getSuf(tokText, j)));
                    }
                }
            }
            return builder.build();
        }
    },

    /**
     * Produces weighted features that describe capitalization habits over the whole document. It
     * needs the original casing, which Features keeps by skipping all normalizers whenever this
     * function is configured.
     */
    CASE_CLASSIFIER {
        @Override
        List<TcatFeature> apply(CategorizerInput input, ModelConfiguration config) {
            ImmutableList.Builder<TcatFeature> builder = ImmutableList.builder();

            // if there's nothing in the doc, don't bother
            if (0 == input.size()) {
                return builder.build();
            } else {

                double iOccurences = 0.0;
                double iLcaseOccurences = 0.0;

                double capTokens = 0.0;
                double capableTokens = 0.0;

                double numFreqCap = 0.0;
                double numFreqCapLCase = 0.0;

                double numFreqLCase = 0.0;
                double numFreqLCaseCap = 0.0;

                double numLetters = 0.0;
                double numCapLetters = 0.0;

                double numSkip = 0;

                double numAllCaps = 0.0;

                double numFreqCapCap = 0.0;
                double numFreqLCaseLCase = 0.0;

                // Pronoun forms are compared after lowercasing, so "I", "i" and "IM" all count,
                // while iLcaseOccurences tracks only the ones with no uppercase character.
                Set<String> iVals = Sets.newHashSet("i","im","i'm","ima");

                for (Token tok : input.getTokens()) {
                    String token = tok.getText();
                    String lcaseTok = token.toLowerCase();

                    // numSkip discards the tokens after a trigger: a URL scheme or www skips the
                    // next six tokens, and #, @ or / skip one. The trigger itself is never
                    // counted, and a trigger that falls inside a skip window is skipped too,
                    // without restarting the window.
                    if (numSkip > 0) {
                        numSkip--;
                        continue;
                    }

                    if ("https".equalsIgnoreCase(token) || "http".equalsIgnoreCase(token)
                            || "www".equalsIgnoreCase(token)) {
                        // there's likely lots of case variation, so skip what's likely a URL
                        numSkip = 6;
                        continue;
                    } else if ("#".equals(token) || "@".equals(token)) {
                        // don't run case stats on #FOO or @DUDE
                        numSkip = 1;
                        continue;
                    } else if ("/".equalsIgnoreCase(token)) {
                        // skip the token following a slash
                        numSkip = 1;
                        continue;
                    }

                    if (iVals.contains(lcaseTok)) {
                        iOccurences++;
                        iLcaseOccurences += containsCap(token) ? 0 : 1;
                    }

                    // if first letter is in the alphabet, count it as a capable token,
                    // and as a capitalized one if it is uppercase
                    if (Character.isAlphabetic(token.charAt(0))) {
                        capableTokens++;
                        capTokens += Character.isUpperCase(token.charAt(0)) ? 1 : 0;
                    }

                    // if in common cap list, check for dual
                    if (FREQ_CAP.contains(lcaseTok)) {
                        numFreqCap += 1.0;
                        if (!containsCap(token)) {
                            numFreqCapLCase += 1.0;
                        } else {
                            numFreqCapCap += 1;
                        }
                    } else if (FREQ_LCASE.contains(lcaseTok)) {
                        numFreqLCase += 1.0;
                        if (containsCap(token)) {
                            numFreqLCaseCap += 1.0;
                        } else {
                            numFreqLCaseLCase += 1;
                        }
                    }

                    // isAllCaps is true for any token without a lowercase letter, so punctuation
                    // or digits such as "," or "42" count as all caps.
                    if (isAllCaps(token)) {
                        numAllCaps += 1.0;
                    }

                    // numLetters adds the full token length, digits and punctuation included, so
                    // *LCASE_LETTER_COUNT* counts every character that is not uppercase.
                    numLetters += token.length();
                    numCapLetters += numCap(token);
                }

                if (iOccurences > 0) {
                    builder.add(new TcatFeature("*ILCASE_COUNT*", iLcaseOccurences));
                    builder.add(new TcatFeature("*ICAP_COUNT*", (iOccurences - iLcaseOccurences)));
                }

                // add capable tokens / capitalized
                if (capableTokens > 0.0) {
                    // Example: 3 capitalized out of 4 capable tokens give *CAP_TOK_FRAC* 0.75 and
                    // *LCASE_TOK_FRAC* 0.25.
                    builder.add(new TcatFeature("*CAP_TOK_FRAC*", (capTokens / capableTokens)));
                    builder.add(new TcatFeature("*LCASE_TOK_FRAC*", (capableTokens - capTokens)
                            / capableTokens));
                }

                // The first token is examined even if the skip rules excluded it. A document
                // starting with "http" therefore gets *FIRST_TOK_LCASE*, and a non-alphabetic
                // first character adds neither feature.
                char firstChar = input.getTokens().get(0).getText().charAt(0);
                if (Character.isAlphabetic(firstChar)) {
                    if (Character.isUpperCase(firstChar)) {
                        builder.add(new TcatFeature("*FIRST_TOK_CAP*", 1.0));
                    } else {
                        builder.add(new TcatFeature("*FIRST_TOK_LCASE*", 1.0));
                    }
                }

                // if some of the words we most expect capitalized were
                // capitalized, how did we do?
                if (numFreqCap > 0.0) {
                    builder.add(new TcatFeature("*UCASE_DICT_INCORRECT*", (numFreqCapLCase)));
                    builder.add(new TcatFeature("*UCASE_DICT_CORRECT*", (numFreqCapCap)));
                }

                if (numFreqLCase > 0.0) {
                    builder.add(new TcatFeature("*LCASE_DICT_INCORRECT*", (numFreqLCaseCap)));
                    builder.add(new TcatFeature("*LCASE_DICT_CORRECT*", (numFreqLCaseLCase)));
                }

                // total letter capitalization
                if (numLetters > 0.0) {
                    builder.add(new TcatFeature("*CAP_LETTER_COUNT*", (numCapLetters)));
                    builder.add(new TcatFeature("*LCASE_LETTER_COUNT*", (numLetters - numCapLetters)));
                }

                // Both values are counts: the number of all-caps tokens, and input.size() minus
                // that number. input.size() includes tokens the skip rules passed over.
                builder.add(new TcatFeature("*ALL_CAP_FRAC*", (numAllCaps)));
                builder.add(new TcatFeature("*NOT_ALL_CAP_FRAC*", (input.size() - numAllCaps)));
            }

            return builder.build();
        }

        // True when lowercasing changes the string, which for ordinary text means it holds at
        // least one uppercase letter.
        private boolean containsCap(String s) {
            return (!(s.equals(s.toLowerCase())));
        }

        private boolean firstLetterCap(String s) {
            return (s.length() != 0 && Character.isAlphabetic(s.charAt(0)));
        }

        private int numCap(String s) {
            int numCap = 0;
            for (int i = 0; i < s.length(); i++) {
                numCap += (Character.isUpperCase(s.charAt(i)) ? 1 : 0);
            }
            return numCap;
        }

        // Returns false at the first lowercase letter, so an empty string counts as all caps.
        private boolean isAllCaps(String s) {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (Character.isAlphabetic(c) && Character.isLowerCase(c))
                    return false;
            }
            return true;
        }
    },

    /**
     * Emits one feature per token occurrence, weighted by TF-IDF, so a repeated token yields
     * repeated features with the same weight under one ID. Unlike most constants here, it needs a
     * non-null ModelConfiguration that carries document frequencies.
     */
    TF_IDF_TOKEN_UNIGRAM {
        @Override
        List<TcatFeature> apply(CategorizerInput input, ModelConfiguration config) {
            ImmutableList.Builder<TcatFeature> builder = ImmutableList.builder();
            // Term frequencies are counted once per call from the input this method receives,
            // which in Features is already normalized and filtered.
            TermFrequencies termFrequencies = new TermFrequencies(input);
            for (int i = 0; i < input.size(); i++) {
                String term = getToken(input, i);
                double weight = getTfIdfWeight(term,
                                                config.getTermDocumentFrequencies(),
                                                termFrequencies);
                builder.add(new TcatFeature(term, weight));
            }
            return builder.build();
        }

        private double getTfIdfWeight(String term,
                                      TermDocumentFrequencies termDocumentFrequencies,
                                      TermFrequencies termFrequencies) {
            // Example: a term seen 2 times in a 10-term document and found in 4 of 64 documents
            // gives tf 0.2 and idf log2(16) = 4, so its weight is 0.8. A term found in every
            // document has idf 0 and weight 0.
            long termCountInDoc = termFrequencies.getFrequency(term);
            long totalTermsInDoc = termFrequencies.getFrequency();
            int docsContainingTerm = termDocumentFrequencies.numDocs(term);
            int docsTotal = termDocumentFrequencies.numDocs();
            // the ratio of the term in the doc
            // if a term appeared zero times in the doc, tf is 0
            double tf = (double)termCountInDoc / totalTermsInDoc;
            // base-2 log of the inverse document frequency
            double idf = Math.log((double) docsTotal / docsContainingTerm) / Math.log(2);
            return (tf * idf);
        }
    };

    /**
     * Filled once by the static initializer and read only by CASE_CLASSIFIER. Entries are trimmed
     * lines, and lookups use the lowercased token.
     */
    private static final Set<String> FREQ_CAP = Sets.newHashSet();
    private static final Set<String> FREQ_LCASE = Sets.newHashSet();
    
    /**
     * Default negation words for NEGATION_BIGRAM. Because the field is static, setNegationWords
     * changes the default for all later calls that have no configured set.
     */
    private static Set<String> negationWords;

    static {
        // Guava's getResource resolves the names relative to this class's package and throws
        // IllegalArgumentException for a missing resource, which makes class initialization fail.
        URL capsFile = Resources.getResource(FeatureFunction.class, "freq-cap.txt");
        URL lcaseFile = Resources.getResource(FeatureFunction.class, "freq-lcase.txt");
        try {
            List<String> freqCapLines = Resources.readLines(capsFile, Charsets.UTF_8);
            List<String> freqLCaseLines = Resources.readLines(lcaseFile, Charsets.UTF_8);
            
            for (String line : freqCapLines) {
                FREQ_CAP.add(line.trim());
            }
            for (String line : freqLCaseLines) {
                FREQ_LCASE.add(line.trim());
            }
        } catch (IOException e) { // unlikely
            // Read failures are rethrown unchecked because a static initializer cannot throw
            // checked exceptions; the enum then cannot be initialized.
            throw new RosetteRuntimeException(e);
        }

        negationWords = Sets.newHashSet("not", "no", "less", "n't", "cannot", "can't", "cant");
    }

    /**
     * Features passes the already normalized and filtered input; config may be null for the
     * constants that fall back to defaults.
     */
    abstract List<TcatFeature> apply(CategorizerInput input, ModelConfiguration config);

    /**
     * Emits every contiguous n-character window of each token as *l=...*, which gives
     * token.length() - n + 1 windows per token. For example, n = 2 on "cat" gives *l=ca* and
     * *l=at*.
     */
    private static List<TcatFeature> charNgram(CategorizerInput input, int n, boolean nfd) {
        ImmutableList.Builder<TcatFeature> builder = ImmutableList.builder();
        for (Token tok : input.getTokens()) {
            String token = replaceSurrogates(tok.getText());
            if (nfd) {
                Normalizer2 n2 = Normalizer2.getNFDInstance();
                token = n2.normalize(token);
            }
            // The marker and length checks run after NFD, so decomposition can make a token long
            // enough: a one-character é becomes two characters and then qualifies for bigrams.
            if (token.startsWith("*") && token.length() > 1) {
                continue;
            }
            if (token.length() < n) {
                continue;
            }
            for (int j = 0; j < token.length() - n + 1; j++) {
                builder.add(new TcatFeature("*l=" + token.substring(j, j + n)
                        + "*"));
            }
        }
        return builder.build();
    }

    /**
     * gram must not exceed the token length; PREFIX_SUFFIX calls this only with gram strictly
     * smaller than the length.
     */
    private static String getPre(String token, int gram) {
        return "*pre=" + token.substring(0, gram) + "*";
    }

    /**
     * The suffix is the last gram characters, taken from length - gram to the end.
     */
    private static String getSuf(String token, int gram) {
        int length = token.length();
        return "*suf=" + token.substring(length - gram, length) + "*";
    }
    
    private static String getToken(CategorizerInput input, int i) {
        return input.getToken(i).getText();
    }
    
    private static String getLemma(CategorizerInput input, int i) {
        return input.getToken(i).getLemma();
    }
    
    /**
     * Stores the reference it is given, so later changes to the passed set also take effect for
     * NEGATION_BIGRAM.
     */
    public static void setNegationWords(Set<String> newNegationWords) {
        negationWords = newNegationWords;
    }
    

    /**
     * Returns a new list with every token passed through replaceSurrogates and leaves the input
     * list as it is.
     */
    static List<String> replaceSurrogates(List<String> tokens) {
        List<String> newTokens = Lists.newArrayList();
        for (String token : tokens) {
            newTokens.add(replaceSurrogates(token));
        }
        return newTokens;
    }

    /*
     * Replaces each high surrogate with U+E000 and each low surrogate with U+E001, so any
     * non-BMP character becomes two code points in the Private Use area of the BMP.
     * Strings without surrogates are returned unchanged.
     */
    static String replaceSurrogates(String string) {
        // The first scan stops at the first surrogate, so a string without surrogates comes back
        // as the same instance and no builder is created.
        boolean needsReplacement = false;
        char chars[] = string.toCharArray();
        int length = string.length();

        for (char codeUnit : chars) {
            if (('\uD800' <= codeUnit && codeUnit <= '\uDBFF') || ('\uDC00' <= codeUnit && codeUnit <= '\uDFFF')) {
                needsReplacement = true;
                break;
            }
        }

        if (!needsReplacement) {
            return string;
        }
        StringBuilder sb = new StringBuilder();
        // Each UTF-16 unit is mapped on its own, so lone surrogates are replaced too, and the
        // result always has the input's length.
        for (int offset = 0; offset < length; offset++) {
            char codeUnit = chars[offset];
            if ('\uD800' <= codeUnit && codeUnit <= '\uDBFF') {
                sb.append('\uE000');
            } else if ('\uDC00' <= codeUnit && codeUnit <= '\uDFFF') {
                sb.append('\uE001');
            } else {
                sb.append(codeUnit);
            }
        }
        return sb.toString();
    }
}
