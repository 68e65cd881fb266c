/*
 * Configures translators for the Russian path and post-processes their candidates.
 * createTranslator tunes a factory-built translator, getTransliteration runs a short-lived
 * translator for a single name, and normalizeInterResults widens the candidate list with shortened
 * variants.
 */
package com.dorrolia.rnt.assistant.internal;

import com.dorrolia.rni.match.Name;
import com.dorrolia.rnt.BasicTranslator;
import com.dorrolia.rnt.BasicTranslatorFactory;
import com.dorrolia.rnt.ITranslator;
import com.dorrolia.rnt.RNTException;
import com.dorrolia.rnt.TranslationResult;
import com.dorrolia.rnt.assistant.AdditionalInfo;
import com.dorrolia.rnt.assistant.InternalException;
import com.dorrolia.rnt.assistant.OutputSpecification;
import com.dorrolia.rnt.options.CompleteOrthographyOption;
import com.dorrolia.rnt.options.NormalizeOption;
import com.dorrolia.rnt.options.StatisticalMethodsOption;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.TextDomain;
import com.dorrolia.util.TransliterationScheme;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RussianAssistant extends LanguageAssistant {
    @Override
    public ITranslator createTranslator(TextDomain source, OutputSpecification target, boolean isPendingAl) throws InternalException {
        try {
            BasicTranslator translator = BasicTranslatorFactory.create(source, target.getDomain());
            // Only for Cyrillic input with non-Cyrillic output are orthography and normalization
            // taken from the output options and statistical methods switched off. Other directions
            // keep the translator's own defaults for all three.
            if (source.getScript() == ISO15924.Cyrl && target.getDomain().getScript() != ISO15924.Cyrl) {
                translator.setOption(new CompleteOrthographyOption(target.getOptions().isOrthography()));
                translator.setOption(new NormalizeOption(target.getOptions().isNormalize()));
                translator.setOption(new StatisticalMethodsOption(false));
            } // not explicitly setting on statistical methods on the English path
            // These three limits apply in every direction.
            translator.setMinimumConfidence(DEFAULT_MIN_SCORE);
            translator.setMaximumResults(DEFAULT_INTER_RESULTS);
            translator.setGmThreshold(DEFAULT_GM_SCORE);
            return translator;
        } catch (RNTException e) {
            // Factory or option failures surface as InternalException, with the cause kept.
            throw new InternalException("Failed to create translator", e);
        }
    }

    @Override
    public List<TranslationResult> getTransliteration(Name interName, AdditionalInfo additionalInfo, OutputSpecification englishOutput, TextDomain inputDomain, Collection<Object> objects) throws InternalException {
        // The source domain is rebuilt from the name's own script and language with the NATIVE
        // scheme, not taken from inputDomain.
        TextDomain source = new TextDomain(interName.getScript(), interName.getLanguage(), TransliterationScheme.NATIVE);
        TextDomain target = englishOutput.getDomain();
        try {
            // The translator lives only for this call; try-with-resources closes it even when
            // translate throws.
            try (ITranslator translator = BasicTranslatorFactory.create(source, target)) {
                translator.setMaximumResults(DEFAULT_XLIT_RESULTS);
                return translator.translate(interName);
            } // autoclose
        } catch (RNTException e) {
            throw new InternalException("Failed to translate", e);
        }
    }

    @Override
    public List<TranslationResult> normalizeInterResults(List<TranslationResult> interResults) {
        // For Russian path, normalize by adding a second result without trailing character
        List<TranslationResult> newResults = new ArrayList<>(interResults.size());
        for (TranslationResult interResult : interResults) {
            newResults.add(interResult);
            if (interResult.getTranslation().endsWith("а")) {
                TranslationResult extraResult = new TranslationResult();
                extraResult.setAdditionalInformation(interResult.getAllAdditionalInformation());
                extraResult.setConfidence(interResult.getConfidence() * 0.2);
                extraResult.setTranslation(interResult.getTranslation()
                        .substring(0, interResult.getTranslation().length() - 1));
                newResults.add(extraResult);
            }
        }

        return newResults;
    }
}
