package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.google.common.collect.Lists;
import com.dorrolia.shaded.com.ibm.icu.lang.UCharacter;
import com.dorrolia.shaded.com.ibm.icu.text.FilteredNormalizer2;
import com.dorrolia.shaded.com.ibm.icu.text.Normalizer2;
import com.dorrolia.shaded.com.ibm.icu.text.RuleBasedBreakIterator;
import com.dorrolia.shaded.com.ibm.icu.text.UnicodeSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Tokenizes a short string into a list of tokens, returned as strings.
 */
public class ShortStringTokenizer {
    /**
     * Rule status assigned by the compiled break rules to tokens that are dropped.
     */
    private static final int SKIP_TOKEN_STATUS = 999;
    private static final RuleBasedBreakIterator BREAK_ITERATOR_TEMPLATE_INSTANCE;
    // NFKC normalization is applied only to characters in this set
    private static final UnicodeSet NORMALIZER_FILTER_SET;

    private Normalizer2 normalizer = new FilteredNormalizer2(Normalizer2.getNFKCInstance(), NORMALIZER_FILTER_SET);

    static {
        // Load a quickie break iterator for use in categorization
        String path = "/com/dorrolia/shaded/com/dorrolia/rosette/categorizer/internal/rli-s-word-tr29-BE.brk";
        try (InputStream rules = ShortStringTokenizer.class.getResourceAsStream(path)) {
            BREAK_ITERATOR_TEMPLATE_INSTANCE = RuleBasedBreakIterator.getInstanceFromCompiledRules(rules);
        } catch (IOException ioe) {
            throw new RosetteRuntimeException(ioe);
        }
        // Only fullwidth ASCII forms are normalized by NFKC, so other text passes through
        // unchanged.
        NORMALIZER_FILTER_SET = new UnicodeSet("[\uFF01-\uFF5E]");
        NORMALIZER_FILTER_SET.freeze();
    }

    /**
     * Tokenizes a short string into a list of tokens, returned as strings.
     * @param inList input text
     * @return list of tokens
     */
    List<String> tokenize(String inList) {
        RuleBasedBreakIterator breaker;
        String input = normalizer.normalize(inList);
        List<String> tokens = Lists.newArrayList();

        // each call works on its own copy of the template iterator
        breaker = (RuleBasedBreakIterator) BREAK_ITERATOR_TEMPLATE_INSTANCE.clone();
        breaker.setText(input);
        int tokenStart = breaker.first();
        for (int tokenEnd = breaker.next(); tokenEnd != RuleBasedBreakIterator.DONE; tokenEnd = breaker.next()) {
            // skip tokens the break rules mark with the skip status
            if (breaker.getRuleStatus() != SKIP_TOKEN_STATUS) {

                // trim leading and trailing whitespace
                int s = tokenStart;
                int e = tokenEnd;
                while (s < e && UCharacter.isUWhiteSpace(input.charAt(s))) {
                    ++s;
                }
                while (s < e && UCharacter.isUWhiteSpace(input.charAt(e - 1))) {
                    --e;
                }
                // Tokens made only of whitespace are dropped.
                if (s < e) {
                    tokens.add(input.substring(s, e));
                }
            }
            // The next token begins where this one ended, including skipped tokens.
            tokenStart = tokenEnd;
        }
        return tokens;
    }
}
