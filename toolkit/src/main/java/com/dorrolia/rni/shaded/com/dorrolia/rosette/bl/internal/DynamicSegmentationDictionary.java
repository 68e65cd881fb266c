/*
 * Lets words be added at runtime and makes tokenization treat each of them as a segment of its
 * own. Words collect in a list through add. Each Tokenizer method first checks the update flag; if
 * it is set, the method compiles all words so far into ICU break-iterator rules and wraps the
 * underlying tokenizer in an OverridingTokenizer that gives those rules the guaranteed override
 * type. withTokenizer must be called before any Tokenizer method, since the delegate starts out
 * null.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.DynamicUserDictionary;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.Configuration;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.overrides.GuaranteedOverrideType;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.overrides.OverrideType;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.overrides.OverridingTokenizer;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.overrides.RBBITokenizer;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.dm.TagSet;
import com.dorrolia.shaded.com.dorrolia.rosette.breaks.Tokenizer;
import com.dorrolia.shaded.com.ibm.icu.text.RuleBasedBreakIterator;
import com.dorrolia.util.LanguageCode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Build segmentation dictionaries at runtime, from lists of words.
 *
 */
public class DynamicSegmentationDictionary implements DynamicUserDictionary, Tokenizer {
    /**
     * The tokenizer that calls are forwarded to: the underlying one until a rule build succeeds,
     * then the overriding wrapper.
     */
    private Tokenizer delegate;
    private Tokenizer underlying;
    private final List<String> words = new ArrayList<>();
    private final TagSet tagSet;
    /**
     * Set by add and cleared only after a successful rule build.
     */
    private boolean update;

    /**
     * Construct a dynamic dictionary.
     * @param language language
     */
    public DynamicSegmentationDictionary(LanguageCode language) {
        this.tagSet = Configuration.TAG_SETS.get(language);
    }

    /**
     * Set the base/underlying tokenizer for this.
     * @param tokenizer the underlying tokenizer
     * @return this
     */
    public Tokenizer withTokenizer(Tokenizer tokenizer) {
        this.underlying = tokenizer;
        this.delegate = tokenizer;
        return this;
    }

    @Override
    public void add(String key, String... values) {
        if (values.length != 0) {
            throw new IllegalArgumentException("A dynamic segmentation dictionary's keys do not have values.");
        }
        words.add(key);
        update = true;
    }

    @Override
    public Token next() throws IOException {
        updateTokenizerIfNeeded();
        return this.delegate.next();
    }

    @Override
    public int finalOffset() {
        updateTokenizerIfNeeded();
        return this.delegate.finalOffset();
    }

    @Override
    public boolean providesAnalysis() {
        updateTokenizerIfNeeded();
        return delegate.providesAnalysis();
    }

    @Override
    public void setReader(Reader reader) {
        updateTokenizerIfNeeded();
        this.delegate.setReader(reader);
    }

    /**
     * Generate the rules for a break iterator from a list of words.
     *
     * @param words -
     * @return The rules as a string
     */
    public static String buildRules(List<String> words) {
        // Each non-empty word becomes a quoted literal rule with status 1, with any single quote
        // doubled. For example, ["don't", ""] yields the single line 'don''t' {1}; followed by a
        // newline.
        return words.stream().filter(s -> !s.isEmpty()).map(s -> "'" + s.replace("'", "''") + "' {1};\n").collect(Collectors.joining());
    }

    /*
     * After words were added, stack a tokenizer built from them on top of the underlying tokenizer.
     */
    private void updateTokenizerIfNeeded() {
        if (!update) {
            return;
        }
        OverrideType guaranteed = GuaranteedOverrideType.INSTANCE;
        OverrideType[] types = {guaranteed};
        // Rules are rebuilt from the full word list and always stacked on the underlying
        // tokenizer, not on the previous delegate, so overrides never nest.
        String rules = buildRules(words);
        // If every word is empty there are no rules, so the delegate is kept and the flag stays
        // set, and the check repeats on each later call.
        if (!rules.isEmpty()) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {
                RuleBasedBreakIterator.compileRules(rules, os);
            } catch (IOException e) {
                throw new RosetteRuntimeException(e);
            }
            InputStream is = new ByteArrayInputStream(os.toByteArray());
            delegate = new OverridingTokenizer(tagSet, underlying, new RBBITokenizer(is, types), types);
            update = false;
        }
    }
}
