/*
 * Turns one token into scored candidates with the shared RNT model from EngRusSingleton, and tags
 * each candidate with a language of origin looked up in the shared Take5 dictionary.
 */
package com.dorrolia.rnt.internal;

import com.dorrolia.rlp.names.hmm.operations.DictDecode;
import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.rnt.BasicTranslator;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.TextDomain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EngRusTranslator extends BasicTranslator {

    private EngRusSingleton singleton = EngRusSingleton.getInstance();

    public EngRusTranslator(TextDomain fromDomain, TextDomain toDomain, List<Class<?>> supportedOptions) {
        super(fromDomain, toDomain, supportedOptions);
    }

    @Override
    public List<IntermediateResult> translateToken(String input) {
        List<IntermediateResult> results = new ArrayList<>();
        // Asks for 5 candidates and passes the threshold, lambda and maxmod fields inherited from
        // BasicTranslator.
        List<DictDecode.ScoredString> hmmResults = singleton.operator.dictDecode(input, 5, this.gmThreshold, this.lambda, this.maxmod);
        if (hmmResults.isEmpty()) {
            // With no candidates, the input comes back unchanged at score 0.0 with language
            // UNKNOWN. For "abc", both index lists are [0, 3].
            results.add(new IntermediateResult(input, 0.0, Arrays.asList(0, input.length()), Arrays.asList(0, input.length()), Arrays.asList(LanguageCode.UNKNOWN)));
        } else {
            for (DictDecode.ScoredString result : hmmResults) {
                // The dictionary is searched with the trimmed candidate after Russian Cyrillic
                // character normalization, not with the raw decoded string.
                String key = NameStringNormalizer.charNormalize(result.string.trim(), LanguageCode.RUSSIAN, ISO15924.Cyrl, 65536);
                LanguageCode loo = Take5Utils.getLanguageOfOriginFromDict(singleton.looT5dict, key, LanguageCode.RUSSIAN);
                results.add(super.convertHMMResult(result, loo));
            }
        }
        return results;
    }

    /**
     * Language of origin and entity type are ignored here.
     */
    @Override
    protected List<IntermediateResult> translateToken(String input, LanguageCode languageOfOrigin, int entityType) {
        return this.translateToken(input);
    }
}
