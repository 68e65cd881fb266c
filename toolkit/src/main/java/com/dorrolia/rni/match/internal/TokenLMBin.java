package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.frequency.FrequencyScoreExplainInfo;
import com.dorrolia.rni.frequency.TokenFrequencyResult;
import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.rni.match.Name;

import java.util.ArrayList;
import java.util.List;

/**
 * Assigns each name token a frequency bin from a unigram model. Tokens missing from the model back
 * off to BACKOFF_COUNT.
 */
public class TokenLMBin {
    private static final int BACKOFF_COUNT = 1;
    private final UnigramService nameUnigramService;
    private final NameFrequencyParameters params;

    public TokenLMBin(UnigramService nameUnigramService, NameFrequencyParameters params) {
        this.nameUnigramService = nameUnigramService;
        this.params = params;
    }

    /**
     * Return {@link TokenFrequencyResult} list for the given {@code Name}. If {@code includeExplainInfo} is true,
     * the {@linkplain
     * TokenFrequencyResult#getFrequencyScoreExplainInfo() frequency score explain information} is included in the
     * returned value; otherwise it will be null.
     *
     * @param name The {@linkplain Name} to get token frequencies for
     * @param includeExplainInfo Indicates whether to include frequency score explanation information in the returned
     *                           values.
     *
     * @return The list of {@linkplain TokenFrequencyResult} values that represent the frequency score for each token.
     */
    public List<TokenFrequencyResult> getTokenFrequencyResults(Name name, boolean includeExplainInfo) {
        String[][] strings;
        String[][] originalStrings;
        // With splitTokens, the latn data and the original data are tokenized separately.
        // Otherwise each whole string is one token. The original is the completed data when
        // present, else the lowercased raw data.
        if (params.splitTokens) {
            strings = new String[][] {NameStringNormalizer.tokenize(name.getLatnData())};
            if (name.haveCompletedData()) {
                originalStrings = new String[][] {NameStringNormalizer.tokenize(name.getCompletedData())};
            } else {
                originalStrings = new String[][] {NameStringNormalizer.tokenize(name.getData().toLowerCase())};
            }
        } else {
            strings = new String[][] {{name.getLatnData()}};
            if (name.haveCompletedData()) {
                originalStrings = new String[][] {{name.getCompletedData()}};
            } else {
                originalStrings = new String[][] {{name.getData().toLowerCase()}};
            }
        }
        // The loop below reads originalStrings at every index of strings. After this call, each
        // originalStrings row must be at least as long as the matching strings row.
        ReorderingNameScorer.alignTokens(originalStrings, strings, 0, name, false);

        // Get fields and tokens.
        int len = strings[0].length;
        int fieldCount = strings.length;

        // The capacity is the first field's token count. Only one field is ever built above.
        List<TokenFrequencyResult> frequencyResults = new ArrayList<>(len);

        // For each field
        for (int field = 0; field < fieldCount; field++) {
            // Get field length
            int fieldLen = strings[field].length;
            // For each token
            for (int fieldIndex = 0; fieldIndex < fieldLen; fieldIndex++) {
                // Frequencies are looked up on the original token, not the latn one. Each token
                // gets its own explain info when one is requested.
                String originalData = originalStrings[field][fieldIndex];
                TokenFrequencyResult frequencyResult;
                if (includeExplainInfo) {
                    FrequencyScoreExplainInfo frequencyScoreExplainInfo = new FrequencyScoreExplainInfo();
                    frequencyResult = getTokenFrequencyResult(originalData, name, frequencyScoreExplainInfo);
                } else {
                    frequencyResult = getTokenFrequencyResult(originalData, name);
                }
                frequencyResults.add(frequencyResult);
            }
        }

        return frequencyResults;
    }

    TokenFrequencyResult getTokenFrequencyResult(String original, Name name) {
        return getTokenFrequencyResult(original, name, null);
    }

    /**
     * Bin is 1.0 when useLM is off, and unknownFieldFrequencyRank for the "*?*" token. Otherwise
     * it is the unigram value, and a 0 from the model becomes BACKOFF_COUNT with an error message
     * set.
     */
    TokenFrequencyResult getTokenFrequencyResult(String original, Name name, FrequencyScoreExplainInfo explainInfo) {
        String error = null;
        double frequencyBin;
        if (!params.useLM) {
            frequencyBin = 1.0;
            addParameterToExplainInfo(explainInfo, "useLM:false", frequencyBin);
        } else {

            // Must special case "*?*" tokens (unknown field).
            if ("*?*".equals(original)) {
                frequencyBin = params.unknownFieldFrequencyRank;
                addParameterToExplainInfo(explainInfo, "unknownField", frequencyBin);
            } else {

                // The LM does not supply scores for arabic tokens with
                // diacritics. Remove them.
                frequencyBin = nameUnigramService.get(original
                        .replace("\u064B", "")   // U+064B   fathatan
                        .replace("\u064c", "")   // U+064C   dammatan
                        .replace("\u064d", "")   // U+064D   kasratan
                        .replace("\u064e", "")   // U+064E   fatha
                        .replace("\u064f", "")   // U+064F   damma
                        .replace("\u0650", "")   // U+0650   kasra
                        .replace("\u0651", "")   // U+0651   shadda
                        .replace("\u0652", "")   // U+0652   sukun
                        .replace("\u0670", ""),  // U+0670   superscript alef
                        name, explainInfo);


                // A zero from the unigram service means the stripped token was not found. Any
                // nonzero value is used as returned.
                if (frequencyBin == 0) {
                    // Token not in the model: back off to BACKOFF_COUNT.
                    frequencyBin = BACKOFF_COUNT;
                    addParameterToExplainInfo(explainInfo, "backoffCount", frequencyBin);

                    // The message names the unstripped token, as does the result, even though the
                    // lookup used the stripped form.
                    error = String.format("Token '%s' not found in unigram model for language %s",
                            original,
                            name.getLanguage());
                }
            }
        }

        return TokenFrequencyResult.builder()
                .token(original)
                .frequency(frequencyBin)
                .error(error)
                .frequencyScoreExplainInfo(explainInfo)
                .build();
    }

    /**
     * A null explainInfo means no explanation was requested, so nothing is recorded.
     */
    private static void addParameterToExplainInfo(FrequencyScoreExplainInfo explainInfo,
                                                  final String key,
                                                  final double value) {
        if (explainInfo != null) {
            explainInfo.addParameter(key, value);
        }
    }

    /**
     * Convenience form with no explain info. Any not-found error is dropped and only the
     * backed-off frequency is returned.
     */
    double getTokenFrequency(String original, Name name) {
        return getTokenFrequencyResult(original, name).getFrequency();
    }

}
