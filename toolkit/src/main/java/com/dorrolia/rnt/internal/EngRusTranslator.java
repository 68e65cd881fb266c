/*
 * Transliterates one Latin token into Russian candidates by decoding it with the shared model.
 * Each candidate is tagged with a language of origin looked up in the shared dictionary, then
 * converted by the inherited convertHMMResult.
 */
package com.dorrolia.rnt.internal;

import com.dorrolia.rlp.names.hmm.operations.DictDecode;
import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.rnt.BasicTranslator;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;
import com.dorrolia.util.TextDomain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EngRusTranslator extends BasicTranslator {

    private final EngRusSingleton singleton;

    public EngRusTranslator(TextDomain fromDomain, TextDomain toDomain, List<Class<?>> supportedOptions) {
        super(fromDomain, toDomain, supportedOptions);
        this.singleton = EngRusSingleton.getInstance();
    }

    @Override
    public List<IntermediateResult> translateToken(String input) {
        List<IntermediateResult> results = new ArrayList<>();
        // gmThreshold, lambda and maxmod are inherited fields, read afresh on every call.
        List<DictDecode.ScoredString> hmmResults = singleton.operator.dictDecode(input, 5, gmThreshold, lambda, maxmod);
        if (hmmResults.isEmpty()) {
            // When nothing decodes, the input comes back unchanged with score 0.0 and UNKNOWN as
            // its one origin. Both index pairs span the whole token, so "ivan" gives [0, 4].
            results.add(new IntermediateResult(input, 0.0,
                    Arrays.asList(0, input.length()),
                    Arrays.asList(0, input.length()),
                    List.of(LanguageCode.UNKNOWN)));
        } else {
            for (DictDecode.ScoredString result : hmmResults) {
                // The decoded string is trimmed and normalized as a Russian Cyrillic person name
                // so the lookup uses it in that form as its key.
                String key = NameStringNormalizer.charNormalize(
                        result.string.trim(), LanguageCode.RUSSIAN, ISO15924.Cyrl, NEConstants.NE_TYPE_PERSON);
                LanguageCode loo = Take5Utils.getLanguageOfOriginFromDict(
                        singleton.looT5dict, key, LanguageCode.RUSSIAN);
                results.add(super.convertHMMResult(result, loo));
            }
        }
        return results;
    }
}
