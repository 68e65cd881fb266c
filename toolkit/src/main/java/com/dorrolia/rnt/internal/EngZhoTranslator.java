package com.dorrolia.rnt.internal;

import com.dorrolia.rlp.names.hmm.operations.DictDecode;
import com.dorrolia.rni.match.internal.StringUtils;
import com.dorrolia.rnt.BasicTranslator;
import com.dorrolia.rnt.ITranslatable;
import com.dorrolia.rnt.LanguageOfOriginResult;
import com.dorrolia.rnt.NonDictionaryTokenResult;
import com.dorrolia.rnt.OrthographyCompletionResult;
import com.dorrolia.rnt.RNTException;
import com.dorrolia.rnt.TranslationResult;
import com.dorrolia.rnt.TranslatorUtil;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.rosette.internal.take5.Take5Match;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.TextDomain;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * A transliterator that takes roman text in English and transliterates it to Chinese characters. Only translateName,
 * translate, and the convenience functions which call these are supported.
 */
public class EngZhoTranslator extends BasicTranslator {
    private static final String MIDDLE_DOT = "·";
    private static final String SPACE = " ";

    private final EngZhoSingleton singleton;

    /**
     * Translator constructor.
     *
     * @param fromDomain       the domain of the source text
     * @param toDomain         the domain for the output text
     * @param supportedOptions the translation options supported by this transliterator
     * @throws RNTException
     *             if a problem occurs initializing this object
     */
    public EngZhoTranslator(TextDomain fromDomain, TextDomain toDomain, List<Class<?>> supportedOptions)
            throws RNTException {
        super(fromDomain, toDomain, supportedOptions);
        singleton = EngZhoSingleton.getInstance();
    }

    @Override
    public List<TranslationResult> translate(ITranslatable input) throws RNTException {
        String preTranslated = preTranslateProcess(input);
        List<String> toks = TranslatorUtil.whitespaceTokenize(preTranslated);

        List<NameResult> nameResults;

        // Zero or one token takes the single-token path with the whole string. An empty string
        // gets a single UNKNOWN fallback result.
        if (toks.size() <= 1) {
            List<TokenResult> tokResults = translateNameToken(preTranslated, input.getEntityType(), maximumResults);
            nameResults = makeNameStructsFromTokenStructs(tokResults);
        } else {
            nameResults = new ArrayList<>();

            // Tokens are folded left to right. Each step crosses the kept combinations with the
            // new token's candidates and then truncates. With maximumResults 3, this gives 3 × 3 =
            // 9 combinations, and the first 3 kept all extend the first combination.
            for (String it : toks) {
                List<TokenResult> intermediateTokenRes =
                        translateNameToken(it, input.getEntityType(), maximumResults);
                List<NameResult> tempRes;
                if (nameResults.isEmpty()) {
                    tempRes = makeNameStructsFromTokenStructs(intermediateTokenRes);
                } else {
                    tempRes = crossProductResults(nameResults, intermediateTokenRes);
                }

                // Keep only the first maximumResults combinations
                if (tempRes.size() > maximumResults) {
                    tempRes = tempRes.subList(0, maximumResults);
                }
                nameResults = tempRes;
            }
        }

        List<TranslationResult> results = new ArrayList<>();
        for (NameResult it : nameResults) {
            // Make the first Latin letter of each word capitalized in the final translation
            it.pinyin = TranslatorUtil.capitalizeFirstLatinLetterEachToken(it.pinyin);
            results.add(it.toTranslationResult(this.fromDomain, this.toDomain));
        }

        // Total confidence may be over 1, so normalize down if necessary.
        normalizeConfidence(results);

        // All confidences are equal after normalization, so this stable sort keeps the combination
        // order.
        results.sort(Comparator.comparing(TranslationResult::getConfidence).reversed());
        return results;
    }

    private void normalizeConfidence(List<TranslationResult> results) {
        // If the sum of the confidences is greater than 1, normalize down to 1.
        Optional<Double> totalConfidence = results.stream().map(TranslationResult::getConfidence).reduce(Double::sum);
        // Every result starts at 1.0, so 4 results total 4 and each becomes 0.25. A single result
        // stays at 1.0.
        if (totalConfidence.isPresent() && totalConfidence.get() > 1) {
            results.forEach(r -> r.setConfidence(r.getConfidence() / totalConfidence.get()));
        }
    }

    @Override
    public List<IntermediateResult> translateToken(String input) {
        // translate() tokenizes by whitespace itself, so the per-token entry point is not used.
        throw new UnsupportedOperationException("EngZhoTranslator does not translate individual tokens.");
    }

    /**
     * For whitespace-tokenized inputs, the candidate translations will be produced per token. So we need to generate
     * their possible combinations based on their respective rankings in the tokens.
     *
     * @param nameResults       what will be extended
     * @param intermediateTokens the finer data structs storing genuine candidates
     * @return generated possible combinations
     */
    private List<NameResult> crossProductResults(List<NameResult> nameResults, List<TokenResult> intermediateTokens) {
        List<NameResult> tempRes = new ArrayList<>();
        for (NameResult tr : nameResults) {
            for (TokenResult ir : intermediateTokens) {
                NameResult tempName = new NameResult();
                tempName.languagesOfOrigin = new ArrayList<>(tr.languagesOfOrigin);
                tempName.indices = new ArrayList<>(tr.indices);

                int rear; // working as cursor that marks current location in name
                // A middle dot joins tokens when either the new token or the last recorded origin
                // is ENGLISH. CHINESE and UNKNOWN neighbours are joined directly.
                final boolean intermediateForeign = ir.languageOfOrigin == LanguageCode.ENGLISH;
                final boolean finalTempForeign = LanguageCode.ENGLISH == lastOfOr(tr.languagesOfOrigin, null);

                if (intermediateForeign || finalTempForeign) {
                    tempName.name = tr.name + MIDDLE_DOT + ir.token;
                    // Spans are end-exclusive start/end pairs. "AB" with [0,2] plus "CD" gives
                    // "AB·CD", and the new span starts one past the dot at [3,5].
                    rear = tr.name.length() + MIDDLE_DOT.length();
                } else {
                    tempName.name = tr.name + ir.token;
                    // With no separator the new span starts at the previous end, e.g. [0,2]
                    // followed by a two-character token gives [2,4].
                    rear = tr.name.length();
                }

                tempName.pinyin = tr.pinyin == null ? ir.pinyin
                        : ir.pinyin == null ? tr.pinyin : tr.pinyin + SPACE + ir.pinyin;

                // UNKNOWN tokens add no span, so indices always holds exactly two entries per
                // languagesOfOrigin entry.
                if (ir.languageOfOrigin != LanguageCode.UNKNOWN) {
                    tempName.languagesOfOrigin.add(ir.languageOfOrigin);
                    tempName.indices.add(rear);
                    tempName.indices.add(rear + ir.token.length());
                }
                if (ir.fromGM) {
                    tempName.unknownIndices.add(rear);
                    tempName.unknownIndices.add(rear + ir.token.length());
                }

                tempRes.add(tempName);
            }
        }
        return tempRes;
    }

    /**
     * Return a list of GM, DM, or T5 (for T5 result, LOO info is covered here) forms of the given English string.
     *
     * @param input             the input name token string
     * @param entityType        the type of names entity (people, locations, organizations)
     * @param maxResultsToReturn the maximum number of results to return
     * @return a list of candidates encoded as TokenResult
     */
    private List<TokenResult> translateNameToken(
            String input, int entityType, int maxResultsToReturn) {
        // Lowercasing with ROOT keeps the result independent of the default locale, such as
        // Turkish dotted i.
        String in = input.toLowerCase(Locale.ROOT);

        if (in.isEmpty()) {
            return List.of(
                    new TokenResult(StringUtils.capitalize(input), LanguageCode.UNKNOWN, 0.0));
        }

        // Dictionary and model (fromGM) decodings are both kept. Each score later weights the
        // dictionary frequencies.
        List<DictDecode.ScoredString> hmmResult = singleton.getOperator().dictDecode(in, 5, 0.0);

        if (in.equals("")) {
            return new ArrayList<>();
        }

        List<TokenResult> result;

        if (!hmmResult.isEmpty()) {
            List<TokenResult> multiRes = new ArrayList<>();

            for (DictDecode.ScoredString py : hmmResult) {
                // An empty decoding ends the loop, so decodings after it are not consulted.
                if (py.string.isEmpty()) {
                    break;
                }
                // first, find candidates for hani form in T5 by matching pinyin
                String key = py.string;
                double pyProb = py.score;
                Take5Match match = singleton.getPinyinT5().matchExact(key);
                // Without a T5 match haniData stays empty and contributes no candidate.
                String haniData = "";

                if (match != null) {
                    try {
                        haniData = match.getStringValue();
                    } catch (Take5Exception e) {
                        // Unexpected repudiation of value returned from Take5 getStringValue()
                        throw new RuntimeException(e);
                    }
                }

                // Value format: entries separated by ';', each "hani|frequency|origin". Entries
                // with fewer than three fields are skipped. Only the first maxResultsToReturn
                // entries per pinyin key are read, and a non-numeric frequency throws
                // NumberFormatException.
                String[] alts = haniData.split(";");
                int toReturn = Math.min(alts.length, maxResultsToReturn);

                for (int i = 0; i < toReturn; i++) {
                    String[] parts = alts[i].split("\\|");
                    if (parts.length >= 3) {
                        String han = parts[0];
                        double haniFreq = Double.parseDouble(parts[1]);
                        String foreignOrNative = parts[2];
                        LanguageCode langOfOrigin;
                        // Any origin other than "foreign" is treated as CHINESE.
                        if ("foreign".equals(foreignOrNative)) {
                            langOfOrigin = LanguageCode.ENGLISH;
                        } else {
                            langOfOrigin = LanguageCode.CHINESE;
                        }

                        // candidates from different pinyin forms may have chars already in multiRes
                        boolean dup = false;
                        // A duplicate has the same characters and origin. The first one seen is
                        // kept even if a later pinyin would score higher.
                        for (TokenResult j : multiRes) {
                            if (j.token.equals(han) && j.languageOfOrigin == langOfOrigin) {
                                dup = true;
                                break;
                            }
                        }

                        if (!dup) {
                            // Score is the dictionary frequency times the decoding score, e.g. 0.4
                            // × 0.5 = 0.2.
                            multiRes.add(new TokenResult(han, key, langOfOrigin, haniFreq * pyProb, py.fromGM));
                        }
                    }
                }
            }

            // Sorted by descending score and capped again, since several pinyin keys can each
            // contribute up to maxResultsToReturn candidates.
            multiRes.sort(Comparator.comparingDouble(t -> -t.frequency));
            result = multiRes.subList(0, Math.min(multiRes.size(), maxResultsToReturn));
        } else {
            result = new ArrayList<>();
        }

        // the hmm results may yield no candidates, so fall back to the input itself
        if (result.isEmpty()) {
            result.add(new TokenResult(StringUtils.capitalize(in), LanguageCode.UNKNOWN, 0.0));
        }
        return result;
    }


    private List<NameResult> makeNameStructsFromTokenStructs(List<TokenResult> tokenResults) {
        List<NameResult> results = new ArrayList<>();
        for (TokenResult tok : tokenResults) {
            results.add(tok.toNameResult());
        }
        return results;
    }

    /**
     * Returns the default for an empty list, so callers can choose the offset to use when there is
     * no previous span.
     */
    private static <T> T lastOfOr(List<T> list, T defaultValue) {
        if (!list.isEmpty()) {
            return list.get(list.size() - 1);
        }
        return defaultValue;
    }

    /**
     * Simple struct to store TokenResult information of EngZhoTranslator. For there are two possible types (probably
     * dup) for each English token candidate associated with LOO info.
     */
    private static class TokenResult {
        private String token;
        private String pinyin;
        private LanguageCode languageOfOrigin;
        private double frequency;
        private boolean fromGM;

        /**
         * Used for fallbacks: pinyin stays null and fromGM stays false.
         */
        TokenResult(String token, LanguageCode languageOfOrigin, double frequency) {
            this.token = token;
            this.languageOfOrigin = languageOfOrigin;
            this.frequency = frequency;
        }

        TokenResult(String token, String pinyin, LanguageCode languageOfOrigin, double frequency, boolean fromGM) {
            this.token = token;
            this.pinyin = pinyin;
            this.languageOfOrigin = languageOfOrigin;
            this.frequency = frequency;
            this.fromGM = fromGM;
        }

        public NameResult toNameResult() {
            NameResult res = new NameResult();
            res.name = this.token;
            res.pinyin = this.pinyin;
            // A single token spans [0, length) in whichever index lists it enters.
            if (this.languageOfOrigin != LanguageCode.UNKNOWN) {
                res.languagesOfOrigin.add(this.languageOfOrigin);
                res.indices.add(0);
                res.indices.add(res.name.length());
            }
            if (this.fromGM) {
                res.unknownIndices.add(0);
                res.unknownIndices.add(res.name.length());
            }
            return res;
        }
    }

    /**
     * indices holds one start/end pair per languagesOfOrigin entry. unknownIndices holds start/end
     * pairs for fromGM tokens.
     */
    private static final class NameResult {
        private String name;
        private String pinyin;
        private List<LanguageCode> languagesOfOrigin;
        private List<Integer> indices;
        private final List<Integer> unknownIndices = new ArrayList<>();

        NameResult() {
            this.languagesOfOrigin = new ArrayList<>();
            this.indices = new ArrayList<>();
        }

        public TranslationResult toTranslationResult(TextDomain sourceDomain, TextDomain targetDomain) {
            TranslationResult result = new TranslationResult();
            result.setTranslation(name); // Set the zho (simplified) result
            result.setConfidence(1.0); // Every result gets perfect confidence
            // Each unknown span is a start/end pair, so size / 2 is the number of spans.
            result.setAdditionalInformation(new NonDictionaryTokenResult(unknownIndices, unknownIndices.size() / 2));
            result.setAdditionalInformation(new LanguageOfOriginResult(indices, languagesOfOrigin));
            result.setAdditionalInformation(new OrthographyCompletionResult(pinyin, 1.0));
            result.setSourceDomain(sourceDomain);
            result.setTranslationDomain(targetDomain);
            return result;
        }
    }

}
