package com.dorrolia.rnt;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.names.util.CloseableThrowsNothing;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameBuilder;
import com.dorrolia.rnt.options.Option;
import com.dorrolia.rosette.dm.AnnotatedText;
import com.dorrolia.rosette.dm.Annotator;
import com.dorrolia.rosette.dm.ScriptRegion;
import com.dorrolia.shaded.com.dorrolia.rosette.breaks.ScriptRegionAnnotatorBuilder;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.TextDomain;
import com.dorrolia.util.TransliterationScheme;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Translates {@code ITranslatable}s as defined by
 * the translation rules set by {@link #setTranslatorRules(List)}.
 * A {@code ITranslatable} must have its language known and must match
 * at least one translation rule to be translatable.
 * Overrides {@link ITranslator#translate(ITranslatable)}.
 */
public class RuleSetTranslator extends CommonTranslator {

    private static final Logger LOG = LoggerFactory.getLogger(RuleSetTranslator.class);

    /**
     * Loaded once per class from the parameter profile and shared by all instances.
     */
    private static final Params PARAM = ParameterProfile.getStaticParameterSet(Params.class);

    /**
     * A set of configurable parameters for the RuleSet translator
     */
    public static class Params extends StaticParameterSet {

        /**
         * Whether to return an empty list or throw an UntranslatableException for names that match no rule
         */
        boolean allLanguageSupport;

        /**
         * Whether or not to run script detection on the input prior to translation
         */

        boolean mixedScriptDetection;

        @Override
        protected void setUp() {
            allLanguageSupport = getBoolean("allLanguageSupport");
            mixedScriptDetection = getBoolean("mixedScriptDetection");

        }

    }

    /**
     * Kept in rule-list order. translateInternal scans in this order, so earlier rules win ties.
     */
    private TranslatorForRule[] translators = new TranslatorForRule[0];

    private boolean isClosed;


    /**
     * Class for maintaining an association between a <code>TranslationRule</code> and
     * its <code>ITranslator</code>.
     */

    private static class TranslatorForRule implements CloseableThrowsNothing {
        TranslationRule rule;
        ITranslator translator;


        /**
         * Construct a rule/translator pair.
         *
         * @param rule the rule.
         * @param translator the translator.
         */

        TranslatorForRule(TranslationRule rule, ITranslator translator) {
            this.rule = rule;
            this.translator = translator;
        }

        @Override
        public synchronized void close() {
            translator.close();
        }

    }

    public RuleSetTranslator() {

    }


    /**
     * Construct a ruleset translator for the given set of translation rules.
     *
     * @param rules the rules.
     * @throws RNTException if any error prevents the translator from initializing.
     */
    public RuleSetTranslator(List<TranslationRule> rules) throws RNTException {
        setTranslatorRules(rules);
    }

    /**
     * Set the transliteration rules for this instance of the ruleset translator.
     *
     * @param rules A collection of translation rules.
     * @throws RNTException if any error prevents the translator from being initialized.
     */

    public void setTranslatorRules(List<TranslationRule> rules) throws RNTException {
        // The previous translators are closed before the new rule set is built.
        if (translators != null) {
            for (TranslatorForRule nt : translators) {
                nt.translator.close();
            }
            translators = null;
        }

        translators = new TranslatorForRule[rules.size()];

        int tx = 0;
        for (TranslationRule rule : rules) {
            ITranslator nt;

            try {

                nt = BasicTranslatorFactory.create(rule.getSourceTextDomain(), rule.getTargetTextDomain());
            }
            catch (RNTException | RuntimeException e) {
                // A rule that cannot get a translator leaves this instance with no rules, then the
                // error is rethrown.
                for (int i = 0; i < tx; i++) {
                    translators[i].translator.close();
                }
                translators = new TranslatorForRule[0];
                throw e;
            }
            // A rejected option is logged and skipped. The rule's translator is still added.
            for (Option<?> o : rule.getOptions()) {
                try {
                    nt.setOption(o);
                }
                catch (NameTranslatorInvalidOption e) {
                    RuleSetTranslator.LOG.error("Failed to apply the option {} to the translator from {} to {}",new Object[] {o.toString(),rule.getSourceTextDomain().toString(),rule.getTargetTextDomain().toString()});
                }
            }
            TranslatorForRule t = new TranslatorForRule(rule, nt);
            translators[tx++] = t;
        }
    }

    /**
     * This method translates using the set of translators constructed from the set of translation rules.
     * If mixed script detection is enabled, input with several script regions is translated region by
     * region and the results are combined.
     */
    @Override
    public List<TranslationResult> translate(ITranslatable name) throws RNTException {

        // With detection off, the whole input goes straight to rule lookup with its own language
        // and script.
        if(!RuleSetTranslator.PARAM.mixedScriptDetection) {
            return translateInternal(name);
        }

        String inputStr = name.getData();

        // split the input into script regions; Han regions are translated with an unspecified script
        Annotator scriptRegionAnnotator = new ScriptRegionAnnotatorBuilder().minimumNonHanRegionLength(1).build();
        AnnotatedText annotatedName = scriptRegionAnnotator.annotate(inputStr);

        List<TranslationResult> finalResult = null;

        // Input with a single script region is translated whole, keeping its own language.
        if (annotatedName.getScriptRegions().size() > 1) {
            List<TranslationResult> results;
            for (ScriptRegion scriptRegion : annotatedName.getScriptRegions()) {
                Name name1 = NameBuilder.data(inputStr.substring(scriptRegion.getStartOffset(), scriptRegion.getEndOffset()))
                                                    .entityType(name.getEntityType())
                                                    .script(scriptRegion.getScript() == ISO15924.Hani? ISO15924.Zyyy:scriptRegion.getScript())
                                                    .language(LanguageCode.UNKNOWN)
                                                    .languageOfOrigin(LanguageCode.UNKNOWN).build();

                if (name1.getScript() == ISO15924.Latn && name1.getLanguage() == LanguageCode.ENGLISH) {
                    TranslationResult result = new TranslationResult();
                    result.setTranslation(name1.getData());
                    result.setConfidence(1.0);
                    results = List.of(result);
                }
                else
                    results = translateInternal(name1);

                // Each region's results are combined with the results gathered so far, bounded by
                // getMaximumResults(). finalResult is null before the first region.
                finalResult = TranslationResult.crossProduct(finalResult, results, getMaximumResults());
            }
        }
        else {
            finalResult = translateInternal(name);
        }
        // Every result from this path gets the input's native domain as its source and
        // Latin-script folk English as its target, whichever rule produced it.
        finalResult.forEach(t -> {
            t.setSourceDomain(new TextDomain(name.getScript(), name.getLanguage(),TransliterationScheme.NATIVE));
            t.setTranslationDomain(new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, TransliterationScheme.FOLK));
        });
        return finalResult;
    }

    /**
     * Translates using the set of translators constructed from the set of translation rules.
     * A {@code ITranslatable} must have its language known and must match
     * at least one translation rule to be translatable.
     *
     * @param name the name to translate.
     * @return a list of translations.
     * @throws RNTException in case of an error reading or interpreting options.
     */
    private List<TranslationResult> translateInternal(ITranslatable name) throws RNTException {

        // Only checked when assertions are enabled.
        assert (name.getLanguage() != LanguageCode.UNKNOWN);
        TranslatorForRule bestXlator = null;
        // find translator; prefer one whose source script matches:
        for (TranslatorForRule xlator : translators) {
            if (xlator.rule.matches(name)) {
                boolean scriptMatch = xlator.rule.getSourceTextDomain().getScript() == name.getScript();
                if (scriptMatch || bestXlator == null) {
                    bestXlator = xlator;
                    if (scriptMatch) {
                        break;
                    }
                }
            }
        }
        if (bestXlator != null) {
            // The chosen translator is shared across calls, so this overwrites its limit every
            // time.
            bestXlator.translator.setMaximumResults(this.maximumResults);
            List<TranslationResult> ntr = bestXlator.translator.translate(name);
            for (TranslationResult r : ntr) {
                // Each result carries the rule that produced it.
                r.setAdditionalInformation(bestXlator.rule);
            }
            return ntr;
        }
        // no translator found. Throw an exception only if allLanguageSupport == false. Otherwise just return the empty list
        if (RuleSetTranslator.PARAM.allLanguageSupport) {
            return new ArrayList<TranslationResult>();
        }

        throw new UntranslatableException("This RuleSetTranslator does not contain a translation rule for a name in " + name.getScript() + " script and in the " + name.getLanguage() + " language.");

    }

    /**
     * Returns the <code>BasicTranslator</code> used to translate <code>ITranslatable</code>s
     * that meet the specifications in <code>rule</code>.
     *
     * @param rule the rule.
     * @return the translator.
     */
    public ITranslator getTranslatorForRule(TranslationRule rule) {
        // Matches by equals and returns the first equal rule, or null when none matches.
        for (TranslatorForRule xlator : translators) {
            if (xlator.rule.equals(rule)) {
                return xlator.translator;
            }
        }
        return null;
    }


    /**
     * Closes each underlying translator.
     */
    @Override
    public synchronized void close() {
        if (translators != null) {
            for (TranslatorForRule xlator : translators) {
                xlator.close();
            }
        }
        isClosed = true;
    }
}
