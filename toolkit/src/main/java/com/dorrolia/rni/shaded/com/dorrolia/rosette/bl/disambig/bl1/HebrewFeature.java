/*
 * Defines the fixed set of feature templates used for Hebrew in the Bl1 disambiguation model and
 * hands them to the Bl1Feature base class through two overridden getters. Each template is a list
 * of Bl1FeatureComponent objects, each pairing a token property with a position relative to the
 * current token I, from two before to two after. Seventeen single-component templates and fifteen
 * two-component templates are joined into one list. At class load, that list is also passed to a
 * helper together with a per-position map. Both structures are static, so every instance returns
 * the same objects.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.bl1;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.bl1.Bl1FeatureComponent.TokenFeature;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.bl1.Bl1FeatureComponent.TokenPosition;
import com.dorrolia.shaded.com.google.common.collect.ImmutableList;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class HebrewFeature extends Bl1Feature {
    static final List<ImmutableList<Bl1FeatureComponent>> UNIGRAM_FEATURES = ImmutableList.of(
        ImmutableList.of(new Bl1FeatureComponent(TokenFeature.LEMMA, TokenPosition.I_MINUS_TWO)),
        ImmutableList.of(new Bl1FeatureComponent(TokenFeature.LEMMA, TokenPosition.I_MINUS_ONE)),
        ImmutableList.of(new Bl1FeatureComponent(TokenFeature.LEMMA, TokenPosition.I)),
        ImmutableList.of(new Bl1FeatureComponent(TokenFeature.LEMMA_IF_UNAMBIGUOUS, TokenPosition.I_PLUS_ONE)),
        ImmutableList.of(new Bl1FeatureComponent(TokenFeature.LEMMA_IF_UNAMBIGUOUS, TokenPosition.I_PLUS_TWO)),
        ImmutableList.of(new Bl1FeatureComponent(TokenFeature.PART_OF_SPEECH, TokenPosition.I_MINUS_TWO)),
        ImmutableList.of(new Bl1FeatureComponent(TokenFeature.PART_OF_SPEECH, TokenPosition.I_MINUS_ONE)),
        ImmutableList.of(new Bl1FeatureComponent(TokenFeature.SUFFIX_2, TokenPosition.I)),
        ImmutableList.of(new Bl1FeatureComponent(TokenFeature.SUFFIX_3, TokenPosition.I)),
        ImmutableList.of(new Bl1FeatureComponent(TokenFeature.SUFFIX_4, TokenPosition.I)),
        ImmutableList.of(new Bl1FeatureComponent(TokenFeature.PREFIX_2, TokenPosition.I)),
        ImmutableList.of(new Bl1FeatureComponent(TokenFeature.PREFIX_3, TokenPosition.I)),
        ImmutableList.of(new Bl1FeatureComponent(TokenFeature.AMBIGUITY_CLASS, TokenPosition.I)),
        ImmutableList.of(new Bl1FeatureComponent(TokenFeature.AMBIGUITY_CLASS, TokenPosition.I_PLUS_ONE)),
        ImmutableList.of(new Bl1FeatureComponent(TokenFeature.AMBIGUITY_CLASS, TokenPosition.I_PLUS_TWO)),
        
        ImmutableList.of(new Bl1FeatureComponent(TokenFeature.STARTS_WITH_KNOWN_PREFIX, TokenPosition.I)),
        ImmutableList.of(new Bl1FeatureComponent(TokenFeature.KNOWN_PREFIX, TokenPosition.I))
    );
    
    static final List<ImmutableList<Bl1FeatureComponent>> BIGRAM_FEATURES = ImmutableList.of(
        ImmutableList.of(
            new Bl1FeatureComponent(TokenFeature.PART_OF_SPEECH, TokenPosition.I),
            new Bl1FeatureComponent(TokenFeature.PART_OF_SPEECH, TokenPosition.I_MINUS_TWO)
        ),
        ImmutableList.of(
            new Bl1FeatureComponent(TokenFeature.PART_OF_SPEECH, TokenPosition.I),
            new Bl1FeatureComponent(TokenFeature.PART_OF_SPEECH, TokenPosition.I_MINUS_ONE)
        ),
        ImmutableList.of(
            new Bl1FeatureComponent(TokenFeature.PART_OF_SPEECH, TokenPosition.I_MINUS_TWO),
            new Bl1FeatureComponent(TokenFeature.PART_OF_SPEECH, TokenPosition.I_MINUS_ONE)
        ),
        ImmutableList.of(
            new Bl1FeatureComponent(TokenFeature.PART_OF_SPEECH, TokenPosition.I_MINUS_ONE),
            new Bl1FeatureComponent(TokenFeature.AMBIGUITY_CLASS, TokenPosition.I_PLUS_ONE)
        ),
        ImmutableList.of(
            new Bl1FeatureComponent(TokenFeature.LEMMA, TokenPosition.I_MINUS_ONE),
            new Bl1FeatureComponent(TokenFeature.LEMMA_IF_UNAMBIGUOUS, TokenPosition.I_PLUS_ONE)
        ),
        ImmutableList.of(
            new Bl1FeatureComponent(TokenFeature.LEMMA, TokenPosition.I_MINUS_ONE),
            new Bl1FeatureComponent(TokenFeature.LEMMA, TokenPosition.I_MINUS_TWO)
        ),
        ImmutableList.of(
            new Bl1FeatureComponent(TokenFeature.LEMMA, TokenPosition.I_MINUS_ONE),
            new Bl1FeatureComponent(TokenFeature.LEMMA, TokenPosition.I)
        ),
        ImmutableList.of(
            new Bl1FeatureComponent(TokenFeature.LEMMA, TokenPosition.I),
            new Bl1FeatureComponent(TokenFeature.LEMMA_IF_UNAMBIGUOUS, TokenPosition.I_PLUS_ONE)
        ),
        ImmutableList.of(
            new Bl1FeatureComponent(TokenFeature.KNOWN_PREFIX, TokenPosition.I),
            new Bl1FeatureComponent(TokenFeature.PART_OF_SPEECH, TokenPosition.I)
        ),
        ImmutableList.of(
            new Bl1FeatureComponent(TokenFeature.KNOWN_PREFIX, TokenPosition.I_MINUS_ONE),
            new Bl1FeatureComponent(TokenFeature.PART_OF_SPEECH, TokenPosition.I_MINUS_ONE)
        ),
        ImmutableList.of(
            new Bl1FeatureComponent(TokenFeature.KNOWN_PREFIX, TokenPosition.I_MINUS_TWO),
            new Bl1FeatureComponent(TokenFeature.PART_OF_SPEECH, TokenPosition.I_MINUS_TWO)
        ),
        
        ImmutableList.of(
            new Bl1FeatureComponent(TokenFeature.STARTS_WITH_KNOWN_PREFIX, TokenPosition.I),
            new Bl1FeatureComponent(TokenFeature.PART_OF_SPEECH, TokenPosition.I)
        ),
        ImmutableList.of(
            new Bl1FeatureComponent(TokenFeature.STARTS_WITH_KNOWN_PREFIX, TokenPosition.I_MINUS_ONE),
            new Bl1FeatureComponent(TokenFeature.PART_OF_SPEECH, TokenPosition.I_MINUS_ONE)
        ),
        ImmutableList.of(
                new Bl1FeatureComponent(TokenFeature.STARTS_WITH_KNOWN_PREFIX, TokenPosition.I_MINUS_TWO),
                new Bl1FeatureComponent(TokenFeature.PART_OF_SPEECH, TokenPosition.I_MINUS_TWO)
            ),
        ImmutableList.of(
                new Bl1FeatureComponent(TokenFeature.LEMMA, TokenPosition.I),
                new Bl1FeatureComponent(TokenFeature.PART_OF_SPEECH, TokenPosition.I)
            )
    );
    
    /**
     * Unigrams come first and bigrams after, each group in declaration order, giving 32 templates.
     * The index of every bigram therefore depends on how many unigrams precede it.
     */
    static final List<? extends List<Bl1FeatureComponent>> MASTER_FEATURES = new ImmutableList.Builder<List<Bl1FeatureComponent>>().
            addAll(UNIGRAM_FEATURES).addAll(BIGRAM_FEATURES).build();
    
    /**
     * Keyed by the TokenPosition enum. It starts empty and is handed to the helper only by the
     * static block below.
     */
    private static final Map<Bl1FeatureComponent.TokenPosition, List<Bl1FeatureComponent.TokenFeature>> FEATURES_USED_BY_TOKENPOSITION =
            new EnumMap<Bl1FeatureComponent.TokenPosition, List<Bl1FeatureComponent.TokenFeature>>(Bl1FeatureComponent.TokenPosition.class);
    
    static {
        // Java runs static initializers in textual order, so this block must stay after
        // MASTER_FEATURES is assigned; placed earlier, it would pass null. It runs once per class
        // load with the empty map and all 32 templates.
        populateFeaturesUsedByTokenPosition(FEATURES_USED_BY_TOKENPOSITION, MASTER_FEATURES);
    }
    
    public HebrewFeature() {
        // Passes a fixed name string to the Bl1Feature constructor; no per-instance state is set
        // here.
        super("HebrewFeature");
    }

    @Override
    protected List<? extends List<Bl1FeatureComponent>> getMasterFeatures() {
        // Returns the shared immutable list itself, not a copy.
        return MASTER_FEATURES;
    }

    @Override
    protected Map<TokenPosition, List<TokenFeature>> getFeaturesUsedByTokenPosition() {
        // Returns the shared EnumMap itself, unwrapped, so every instance hands out the same
        // object.
        return FEATURES_USED_BY_TOKENPOSITION;
    }
}
