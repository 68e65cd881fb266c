/*
 * Each constant is a filter step that builds a new CategorizerInput from the kept tokens. Kept
 * tokens stay in their original order, and the original text is carried over unchanged. The
 * input's own token list is not modified, so filters can be applied one after another.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

import com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal.analysis.NumericNormalizer;
import com.dorrolia.shaded.com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;

/**
 * Token filters.
 */
public enum TokenFilter {
    /**
     * Removes stop words via labels from {@link Stopwords#isStopword(String)}.
     */
    STOP_WORD {
        // Needs the generator only for its stopword set.
        @Override
        CategorizerInput apply(CategorizerInput input, Features.FeatureGenerator generator) {
            List<Token> newTokens = Lists.newArrayList();
            Stopwords stopwords = generator.getStopwords();
            for (int i = 0; i < input.size(); i++) {
                Token token = input.getTokens().get(i);
                // isStopword expects lowercase text, so the token text is lowercased first.
                if (!stopwords.isStopword(token.getText().toLowerCase(Locale.ROOT))) {
                    // The kept token is the original, not the lowercased text, so later steps
                    // still see its case, for example "The" is checked as "the" but kept as "The".
                    newTokens.add(token);
                }
            }
            return new CategorizerInput(newTokens, input.getOriginalText());
        }
    },

    /**
     * Removes tokens representable as ASCII numeric normal forms.
     * @see NumericNormalizer#isAsciiNumeric(String)
     */
    ASCII_NUMERIC {
        // The generator is not used here; whether a token is removed depends only on its text.
        @Override
        CategorizerInput apply(CategorizerInput input, Features.FeatureGenerator generator) {
            List<Token> newTokens = Lists.newArrayList();
            List<Token> tokens = input.getTokens();
            for (int i = 0; i < input.size(); i++) {
                if (!NumericNormalizer.isAsciiNumeric(tokens.get(i).getText())) {
                    newTokens.add(tokens.get(i));
                }
            }
            return new CategorizerInput(newTokens, input.getOriginalText());
        }
    };

    /**
     * Implementations return a new input and leave the given one as it was.
     */
    abstract CategorizerInput apply(CategorizerInput input, Features.FeatureGenerator generator);
}
