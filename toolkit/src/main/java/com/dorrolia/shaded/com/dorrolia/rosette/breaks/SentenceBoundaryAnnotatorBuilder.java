package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

import com.dorrolia.shaded.com.ibm.icu.text.RuleBasedBreakIterator;
import com.dorrolia.util.LanguageCode;

/**
 * Three rule sources with fixed precedence: compiled iterators over rule strings, and rule strings
 * over language plus case sensitivity.
 */
public class SentenceBoundaryAnnotatorBuilder {
    private boolean caseSensitive = true;
    private LanguageCode language = LanguageCode.UNKNOWN;
    private String customRules;
    private String customSubrules;
    private RuleBasedBreakIterator customRuleIterator;
    private RuleBasedBreakIterator customSubruleIterator;

    /**
     * Sets whether case matters.
     *
     * Default true.
     * @param caseSensitive if true, treat case as part of the character for the purposes of matching
     * @return this builder
     */
    public SentenceBoundaryAnnotatorBuilder caseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
        return this;
    }

    /**
     * @return whether case matters
     * @see #caseSensitive
     */
    public boolean caseSensitive() {
        return caseSensitive;
    }

    /**
     * Sets the language for sentence breaking.
     * The default is {@code UNKNOWN}.
     *
     * @param language code of language
     * @return this builder
     */
    public SentenceBoundaryAnnotatorBuilder language(LanguageCode language) {
        this.language = language;
        return this;
    }

    /**
     * Gets the language for sentence breaking.
     *
     * @return the language
     * @see #language(LanguageCode)
     */
    public LanguageCode language() {
        return language;
    }

    /**
     * Sets custom rules for sentence breaking as a string.
     * @param customRules the rules.
     * @param customSubrules the sub-rules.
     * @return this builder
     */
    public SentenceBoundaryAnnotatorBuilder customRules(String customRules, String customSubrules) {
        // Setting strings does not clear compiled iterators set earlier, and those still win at
        // build time.
        this.customRules = customRules;
        this.customSubrules = customSubrules;
        return this;
    }

    /**
     * Sets custom rules for sentence breaking as a compiled iterator.
     * @param customRules the rules
     * @param customSubrules the sub-rules
     * @return this builder
     */
    public SentenceBoundaryAnnotatorBuilder customCompiledRules(RuleBasedBreakIterator customRules, RuleBasedBreakIterator customSubrules) {
        // Passing null for customRules turns the compiled path off again.
        this.customRuleIterator = customRules;
        this.customSubruleIterator = customSubrules;
        return this;
    }

    /**
     * Get the custom rules if set as a string.
     * @return the rules
     * @see #customRules(String, String)
     */
    public String customRules() {
        return customRules;
    }

    /**
     * Get the custom subrules if set as a string.
     * @return the subrules
     * @see #customRules(String, String)
     */
    public String customSubrules() {
        return customSubrules;
    }

    /**
     * Get the custom rules if set as a compiled iterator.
     * @return the rules
     * @see #customCompiledRules(RuleBasedBreakIterator, RuleBasedBreakIterator)
     */
    public RuleBasedBreakIterator customCompiledRules() {
        return customRuleIterator;
    }

    /**
     * Get the custom subrules if set as a compiled iterator.
     * @return the subrules
     * @see #customCompiledRules(RuleBasedBreakIterator, RuleBasedBreakIterator)
     */
    public RuleBasedBreakIterator customCompiledSubrules() {
        return customSubruleIterator;
    }

    /**
     * Builds the annotator.
     *
     * @return the annotator
     */
    public SentenceBoundaryAnnotator build() {
        // Compiled rules take precedence. A null subrule iterator is passed along as is.
        if (customRuleIterator != null) {
            return new SentenceBoundaryAnnotator(customRuleIterator, customSubruleIterator);
        }
        // Rule strings are compiled on every build. Subrule strings set without rule strings are
        // ignored. Whenever either kind of custom rule is set, language and caseSensitive have no
        // effect.
        if (customRules != null) {
            RuleBasedBreakIterator subIt = null;
            if (customSubrules != null) {
                subIt = new RuleBasedBreakIterator(customSubrules);
            }
            return new SentenceBoundaryAnnotator(new RuleBasedBreakIterator(customRules), subIt);
        }
        // Without custom rules the breaker comes from language and caseSensitive, which are
        // UNKNOWN and true unless set.
        return new SentenceBoundaryAnnotator(language, caseSensitive);
    }
}
