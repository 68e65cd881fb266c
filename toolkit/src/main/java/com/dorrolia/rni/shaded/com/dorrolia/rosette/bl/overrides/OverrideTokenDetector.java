package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.overrides;

import com.dorrolia.shaded.com.dorrolia.rosette.breaks.Tokenizer;

/**
 * An {@code OverrideTokenDetector} detects tokens of some distinguished type for the {@code OverridingTokenizer}.
 *
 * @see OverridingTokenizer
 */
public interface OverrideTokenDetector extends Tokenizer {
    /**
     * Returns the override type to be associated with every token produced by this detector.
     *
     * @return The override type of the tokens produced by this detector.
     */
    OverrideType getOverrideType();
}
