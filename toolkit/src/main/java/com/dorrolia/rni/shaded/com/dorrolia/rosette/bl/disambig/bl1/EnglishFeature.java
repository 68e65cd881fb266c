/*
 * Defines the fixed feature templates for English used by the Bl1Feature base class. Each template
 * is a list of one or two Bl1FeatureComponent values, and each component pairs a token attribute
 * with a position relative to the current token I. The unigram and bigram tables are joined into
 * MASTER_FEATURES, and a per-position map is derived from that list once, when the class loads.
 * Both are static and shared by every instance, and the two overrides hand them to the base class
 * when it asks.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.bl1;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.bl1.Bl1FeatureComponent.TokenFeature;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.bl1.Bl1FeatureComponent.TokenPosition;
import com.dorrolia.shaded.com.google.common.collect.ImmutableList;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class EnglishFeature extends Bl1Feature {

    static final List<ImmutableList<Bl1FeatureComponent>> UNIGRAM_FEATURES = ImmutableList.of(
            // lemma
            ImmutableList.of(new Bl1FeatureComponent(TokenFeature.LEMMA, TokenPosition.I_MINUS_TWO)),
            ImmutableList.of(new Bl1FeatureComponent(TokenFeature.LEMMA, TokenPosition.I_MINUS_ONE)),
            ImmutableList.of(new Bl1FeatureComponent(TokenFeature.LEMMA, TokenPosition.I)),
            ImmutableList.of(new Bl1FeatureComponent(TokenFeature.LEMMA_IF_UNAMBIGUOUS, TokenPosition.I_PLUS_ONE)),
            ImmutableList.of(new Bl1FeatureComponent(TokenFeature.LEMMA_IF_UNAMBIGUOUS, TokenPosition.I_PLUS_TWO)),

            // POS
            ImmutableList.of(new Bl1FeatureComponent(TokenFeature.PART_OF_SPEECH, TokenPosition.I_MINUS_TWO)),
            ImmutableList.of(new Bl1FeatureComponent(TokenFeature.PART_OF_SPEECH, TokenPosition.I_MINUS_ONE)),

            // Affixes
            ImmutableList.of(new Bl1FeatureComponent(TokenFeature.SUFFIX_2, TokenPosition.I)),
            ImmutableList.of(new Bl1FeatureComponent(TokenFeature.SUFFIX_3, TokenPosition.I)),
            ImmutableList.of(new Bl1FeatureComponent(TokenFeature.SUFFIX_4, TokenPosition.I)),
            ImmutableList.of(new Bl1FeatureComponent(TokenFeature.PREFIX_2, TokenPosition.I)),
            ImmutableList.of(new Bl1FeatureComponent(TokenFeature.PREFIX_3, TokenPosition.I)),

            // Ambiguity class
            ImmutableList.of(new Bl1FeatureComponent(TokenFeature.ENGLISH_HASHED_AMBIGUITY_CLASS, TokenPosition.I)),
            ImmutableList.of(new Bl1FeatureComponent(TokenFeature.ENGLISH_HASHED_AMBIGUITY_CLASS, TokenPosition.I_PLUS_ONE)),
            ImmutableList.of(new Bl1FeatureComponent(TokenFeature.ENGLISH_HASHED_AMBIGUITY_CLASS, TokenPosition.I_PLUS_TWO)),

            // Capitalization
            ImmutableList.of(new Bl1FeatureComponent(TokenFeature.IS_CAPITALIZED, TokenPosition.I)),

            // Guessed
            ImmutableList.of(new Bl1FeatureComponent(TokenFeature.WAS_GUESSED, TokenPosition.I)));

    static final List<ImmutableList<Bl1FeatureComponent>> BIGRAM_FEATURES = ImmutableList.of(
            ImmutableList.of(new Bl1FeatureComponent(TokenFeature.PART_OF_SPEECH, TokenPosition.I),
                    new Bl1FeatureComponent(TokenFeature.PART_OF_SPEECH, TokenPosition.I_MINUS_TWO)),

            ImmutableList.of(new Bl1FeatureComponent(TokenFeature.PART_OF_SPEECH, TokenPosition.I),
                    new Bl1FeatureComponent(TokenFeature.PART_OF_SPEECH, TokenPosition.I_MINUS_ONE)),

            ImmutableList.of(new Bl1FeatureComponent(TokenFeature.PART_OF_SPEECH, TokenPosition.I_MINUS_TWO),
                    new Bl1FeatureComponent(TokenFeature.PART_OF_SPEECH, TokenPosition.I_MINUS_ONE)),

            ImmutableList.of(new Bl1FeatureComponent(TokenFeature.PART_OF_SPEECH, TokenPosition.I_MINUS_ONE),
                    new Bl1FeatureComponent(TokenFeature.ENGLISH_HASHED_AMBIGUITY_CLASS, TokenPosition.I_PLUS_ONE)),

            // Guessed and next POS
            ImmutableList.of(new Bl1FeatureComponent(TokenFeature.WAS_GUESSED, TokenPosition.I),
                    new Bl1FeatureComponent(TokenFeature.PART_OF_SPEECH_IF_UNAMBIGUOUS, TokenPosition.I_PLUS_ONE)),

            // Lemma
            ImmutableList.of(new Bl1FeatureComponent(TokenFeature.LEMMA, TokenPosition.I_MINUS_ONE),
                    new Bl1FeatureComponent(TokenFeature.LEMMA_IF_UNAMBIGUOUS, TokenPosition.I_PLUS_ONE)),
            ImmutableList.of(new Bl1FeatureComponent(TokenFeature.LEMMA, TokenPosition.I_MINUS_ONE),
                    new Bl1FeatureComponent(TokenFeature.LEMMA, TokenPosition.I_MINUS_TWO)),
            ImmutableList.of(new Bl1FeatureComponent(TokenFeature.LEMMA, TokenPosition.I_MINUS_ONE),
                    new Bl1FeatureComponent(TokenFeature.LEMMA, TokenPosition.I)),
            ImmutableList.of(new Bl1FeatureComponent(TokenFeature.LEMMA, TokenPosition.I),
                    new Bl1FeatureComponent(TokenFeature.LEMMA_IF_UNAMBIGUOUS, TokenPosition.I_PLUS_ONE))
            );

    /**
     * Unigrams come first and bigrams second, so entries 0 to 16 are the unigram templates and 17
     * to 25 the bigram ones. Inserting or reordering a template in either table shifts the list
     * position of every template after it.
     */
    static final List<? extends List<Bl1FeatureComponent>> MASTER_FEATURES =
            new ImmutableList.Builder<ImmutableList<Bl1FeatureComponent>>().addAll(UNIGRAM_FEATURES).addAll(BIGRAM_FEATURES).build();

    /**
     * Being an EnumMap, it iterates in TokenPosition declaration order and rejects null keys. It
     * is private and written only by the static block below.
     */
    private static final Map<TokenPosition, List<TokenFeature>> FEATURES_USED_BY_TOKENPOSITION = new EnumMap<>(TokenPosition.class);
    static {
        // This block must stay after MASTER_FEATURES. Static initializers run in text order, so
        // placing it earlier would pass a null list.
        populateFeaturesUsedByTokenPosition(FEATURES_USED_BY_TOKENPOSITION, MASTER_FEATURES);
    }

    public EnglishFeature() {
        super("EnglishFeature");
    }

    /**
     * Returns the same immutable static list on every call, so all EnglishFeature instances share
     * one set of templates.
     */
    @Override
    protected List<? extends List<Bl1FeatureComponent>> getMasterFeatures() {
        return MASTER_FEATURES;
    }

    /**
     * Returns the same static map instance on every call, already filled when the class was
     * initialized.
     */
    @Override
    protected Map<TokenPosition, List<TokenFeature>> getFeaturesUsedByTokenPosition() {
        return FEATURES_USED_BY_TOKENPOSITION;
    }
}
