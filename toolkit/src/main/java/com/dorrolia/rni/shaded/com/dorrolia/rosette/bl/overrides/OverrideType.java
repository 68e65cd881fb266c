package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.overrides;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;

/**
 * An {@code OverrideType} associates token type information with the analysis of override tokens.
 */
public interface OverrideType {
    /**
     * Returns {@code true} if tokens with this override type must be aligned with base tokens or {@code false} if such
     * tokens need not correspond to any base tokens.
     *
     * @return {@code true} if tokens with this override type must be aligned with base tokens.
     */
    boolean mustBeAligned();

    /**
     * Analyzes the given token using the given tokenizer.
     *
     * @param tokenizer The tokenizer used to analyze the token.
     * @param token The token to analyze.
     */
    void analyze(OverridingTokenizer tokenizer, Token token);
}
