package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.overrides;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;

/**
 * An override type that need not be aligned with base tokens and adds no analyses of its own.
 */
public final class GuaranteedOverrideType implements OverrideType {
    /**
     * Stateless singleton; the private constructor prevents other instances.
     */
    public static final GuaranteedOverrideType INSTANCE = new GuaranteedOverrideType();

    private GuaranteedOverrideType() {
    }

    @Override
    public boolean mustBeAligned() {
        return false;
    }

    /**
     * Intentionally does nothing, so the token keeps whatever analyses it already has.
     */
    @Override
    public void analyze(final OverridingTokenizer tokenizer, final Token token) {
    }
}
