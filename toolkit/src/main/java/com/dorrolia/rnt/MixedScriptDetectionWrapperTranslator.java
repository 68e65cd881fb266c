package com.dorrolia.rnt;

import com.dorrolia.rni.match.internal.CommonNameTranslators;
import com.dorrolia.rnt.internal.IntermediateResult;
import com.dorrolia.util.TextDomain;

import java.util.List;

/**
 * Translator that applies all common name translation rules through a rule set translator.
 */
class MixedScriptDetectionWrapperTranslator extends BasicTranslator {

    /**
     * Collected once per class load and shared by every instance.
     */
    private static final List<TranslationRule> DEFAULT_TRANSLATION_RULES = CommonNameTranslators.collectAllRules();

    private final RuleSetTranslator translator = new RuleSetTranslator();

    protected MixedScriptDetectionWrapperTranslator(TextDomain fromDomain, TextDomain toDomain, List<Class<?>> options)
            throws RNTException {
        super(fromDomain, toDomain, options);
        // Rules are installed before any translate call can reach the wrapped translator.
        translator.setTranslatorRules(DEFAULT_TRANSLATION_RULES);
    }

    /**
     * Delegates to the wrapped rule set translator.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public List<TranslationResult> translate(ITranslatable input) throws RNTException {
        // Results come only from the common rule set.
        return translator.translate(input);
    }

    /**
     * {@inheritDoc}
     * <p>
     * This translator does not support token-by-token translation.<br>
     */
    @Override
    public List<IntermediateResult> translateToken(String input) {
        // Callers that translate token by token cannot use this class.
        throw new UnsupportedOperationException("MixedScriptDetectionWrapperTranslator does not support token-translation.");
    }
}
