package com.dorrolia.rnt;

import com.dorrolia.names.util.CloseableThrowsNothing;
import com.dorrolia.rnt.options.Option;
import com.dorrolia.util.LanguageCode;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A RuleSetTranslator is a cover for multiple "basic" translators.
 * This translator wraps a list of {@link TranslationRule}s. Each of those rules specifies the source
 * {@code TextDomain} and the target {@code TextDomain}, and contains a list of options to be applied
 * to the basic translator created for that combination.
 */
public class RuleSetTranslator extends CommonTranslator {
    private static final Logger LOG = LoggerFactory.getLogger(RuleSetTranslator.class);

    private TranslatorForRule[] translators = new TranslatorForRule[0];
    private boolean isClosed;

    /** Empty translator. */
    public RuleSetTranslator() {
    }

    /**
     * Load up with rules. The rules are in the order in which they'll be searched.
     * @param rules set of rules
     * @throws com.dorrolia.rnt.RNTException on failure
     */
    public RuleSetTranslator(List<TranslationRule> rules) throws RNTException {
        this.setTranslatorRules(rules);
    }

    /**
     * Pairs a rule with the translator built for it, so results can be tagged with the rule that
     * produced them.
     */
    private static class TranslatorForRule implements CloseableThrowsNothing {
        TranslationRule rule;
        ITranslator translator;

        TranslatorForRule(TranslationRule rule, ITranslator translator) {
            this.rule = rule;
            this.translator = translator;
        }

        @Override
        public synchronized void close() {
            translator.close();
        }

    }

    /**
     * Set the rules en masse.
     * @param rules new rules.
     * @throws com.dorrolia.rnt.RNTException on failure to create the individual translators.
     */
    public void setTranslatorRules(List<TranslationRule> rules) throws RNTException {
        if (this.translators != null) {
            for (TranslatorForRule nt : this.translators) {
                nt.translator.close();
            }
            translators = null;
        }

        // If a later rule fails, the translators already built in this pass are closed and the
        // array is reset to empty, so a failed reload leaves no rules.
        this.translators = new TranslatorForRule[rules.size()];
        int tx = 0;
        for (TranslationRule rule : rules) {
            ITranslator nt;
            try {
                nt = BasicTranslatorFactory.create(rule.getSourceTextDomain(), rule.getTargetTextDomain());
            } catch (RNTException | RuntimeException e) {
                for (int i = 0; i < tx; i++) {
                    translators[i].translator.close();
                }
                translators = new TranslatorForRule[0];
                throw e;
            }
            // A rejected option is logged and skipped instead of failing the rule.
            for (Option<?> o : rule.getOptions()) {
                try {
                    nt.setOption(o);
                } catch (NameTranslatorInvalidOption e) {
                    LOG.error("Failed to apply the option {} to the translator from {} to {}",
                            new Object[]{o.toString(),
                                    rule.getSourceTextDomain().toString(),
                                    rule.getTargetTextDomain().toString()
                            });
                }
            }
            TranslatorForRule t = new TranslatorForRule(rule, nt);
            this.translators[tx++] = t;
        }
    }

    @Override
    public List<TranslationResult> translate(ITranslatable name) throws RNTException {
        assert name.getLanguage() != LanguageCode.UNKNOWN;
        TranslatorForRule bestXlator = null;

        // The first matching rule whose source script equals the name's script wins; otherwise the
        // first matching rule is used.
        for (TranslatorForRule xlator : translators) {
            if (xlator.rule.matches(name)) {
                boolean scriptMatch = (xlator.rule.getSourceTextDomain().getScript() == name.getScript());

                if (scriptMatch || bestXlator == null) {
                    bestXlator = xlator;

                    if (scriptMatch) {
                        break;
                    }
                }
            }
        }

        if (bestXlator != null) {
              // The shared translator's limit is overwritten on every call, so it always reflects
              // this wrapper's setting.
              bestXlator.translator.setMaximumResults(this.maximumResults);
                List<TranslationResult> ntr = bestXlator.translator.translate(name);
                for (TranslationResult r : ntr) {
                    r.setAdditionalInformation(bestXlator.rule);
                }
                return ntr;
        }

        // An empty rule set always ends here.
        throw new UntranslatableException("This RuleSetTranslator does not contain a translation rule for a name "
                + "in " + name.getScript() + " script and in the " + name.getLanguage() + " language.");
    }

    /**
     * Given a rule, return the underlying translator that was created to apply the rules.
     * @param rule a rule.
     * @return a translator or null, if the rule isn't present.
     */
    public ITranslator getTranslatorForRule(TranslationRule rule) {
        for (TranslatorForRule xlator : translators) {
            if (xlator.rule.equals(rule)) {
                return xlator.translator;
            }
        }
        return null;
    }

    /**
     * Close the set of translators, but not this (ex)-owner of the translators.
     */
    @Override
    public synchronized void close() {
        // Does nothing if no rules were ever set, because translators is then empty.
        for (TranslatorForRule xlator : this.translators) {
            xlator.close();
        }
        isClosed = true;
    }

    @SuppressWarnings("checkstyle:nofinalizer")
    @Override
    protected void finalize() throws Throwable {
        try {
            if (!isClosed) {
                LOG.debug("GCing an unclosed {} ({}).\n"
                        + "         Closing this one, but any instances which are not finalized "
                        + "before GC are leaking native resources.\n",
                        this.getClass().toString(), this.toString());
                close();
            }
        } finally {
            super.finalize();
        }
    }
}
