package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.rni.index.internal.AddressOverrideTable;
import com.dorrolia.rni.index.internal.OverrideTableEntry;
import com.dorrolia.rni.match.SpanMatch;
import com.dorrolia.rni.match.address.AddressField;

public class AddressTokenOverrideScorer implements TokenScorer {
    /**
     * Default constructor Use the default ParameterProfile.
     */
    public AddressTokenOverrideScorer() {
        this(ParameterProfile.defaultProfile());
    }

    /**
     * @param pf Parameter profile
     */
    public AddressTokenOverrideScorer(ParameterProfile pf) {
        // The parameter profile is not used.
    }


    /**
     * @param source  The source token.
     * @param target  The target token.
     * @param computeSuffixes Unused for RNI token scoring.
     * @param bestSoFar Is used for short circuiting scoring. In Address Token scoring we either find a VALID_OVERRIDE
     *                  or find no possible matches. In short, we either find the best or find none, so this should
     *                  never be provided.
     * @return  {@link ScoredTokenData} with reason {@link SpanMatch.Reason#OVERRIDE}
     * Note: This method looks up the override table associated with the {@link AddressField#getGroup()} of the 
     * source and target
     */
    @Override
    public ScoredTokenData score(Token source, Token target, boolean computeSuffixes, ScoredTokenData bestSoFar) {
        // Both tokens are cast to AddressToken, so this scorer accepts only address tokens. Tokens
        // from different field groups never match.
        AddressField.Group group = ((AddressToken)source).getField().getGroup();
        // If both source token and target token are from the same field group then do
        /// override search
        if (group != ((AddressToken)target).getField().getGroup()) {
            return ScoredTokenData.NONE;
        }
        // Picks the override table for the shared group, so matches only come from explicit table
        // entries.
        AddressOverrideTable overrides = AddressOverrideTable.get(group);
        OverrideTableEntry entry = overrides.lookup(source.getData(), target.getData());
        if (entry == null) {
            return ScoredTokenData.NONE;
        }
        return new ScoredTokenData(entry, SpanMatch.Reason.OVERRIDE);
    }

    /**
     * @param collector     where to put matches.
     * @param sourceTokens source tokens
     * @param targetTokens target tokens
     * @param <T>          subtype of Token
     */
    @Override
    public <T extends Token> void generate(TokenScorer.Collector collector, T[] sourceTokens, T[] targetTokens) {
        // Only the first token of each array decides the group, so the arrays are assumed
        // non-empty and all from one group.
        AddressField.Group group = ((AddressToken)sourceTokens[0]).getField().getGroup();
        // If both source token and target token are from the same field group then do
        /// override search
        if (group != ((AddressToken)targetTokens[0]).getField().getGroup()) {
            return;
        }
        AddressOverrideTable overrides = AddressOverrideTable.get(group);
        // Works on token strings only; per-token data beyond the text does not affect the
        // generated matches.
        String[] sourceData = Token.tokensToStringArray(sourceTokens);
        String[] targetData = Token.tokensToStringArray(targetTokens);
        overrides.generate(collector, sourceData, targetData);
    }
}
