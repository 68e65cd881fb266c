/*
 * Declares the Spanish feature templates for the disambiguator. Each template is a list of
 * components, and each component pairs a TokenFeature with a position relative to the current
 * token I. Twelve one-component templates and six two-component templates are joined into one
 * master list, and the static block derives from it the features needed at each position. The
 * overridden accessors hand both shared structures to Bl1Feature.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.bl1;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.bl1.Bl1FeatureComponent.TokenFeature;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.bl1.Bl1FeatureComponent.TokenPosition;
import com.dorrolia.shaded.com.google.common.collect.ImmutableList;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class SpanishFeature extends Bl1Feature {


    static final List<ImmutableList<Bl1FeatureComponent>> UNIGRAM_FEATURES =
            ImmutableList.of(
                    ImmutableList.of(new Bl1FeatureComponent(TokenFeature.PART_OF_SPEECH, TokenPosition.I)),
                    ImmutableList.of(new Bl1FeatureComponent(TokenFeature.LEMMA, TokenPosition.I_MINUS_TWO)),
                    ImmutableList.of(new Bl1FeatureComponent(TokenFeature.LEMMA, TokenPosition.I_MINUS_ONE)),
                    ImmutableList.of(new Bl1FeatureComponent(TokenFeature.LEMMA, TokenPosition.I)),
                    ImmutableList.of(new Bl1FeatureComponent(TokenFeature.PART_OF_SPEECH, TokenPosition.I_MINUS_TWO)),
                    ImmutableList.of(new Bl1FeatureComponent(TokenFeature.PART_OF_SPEECH, TokenPosition.I_MINUS_ONE)),
                    ImmutableList.of(new Bl1FeatureComponent(TokenFeature.SUFFIX_4, TokenPosition.I)),
                    ImmutableList.of(new Bl1FeatureComponent(TokenFeature.PREFIX_3, TokenPosition.I)),
                    ImmutableList.of(new Bl1FeatureComponent(TokenFeature.SPANISH_HASHED_AMBIGUITY_CLASS, TokenPosition.I)),
                    ImmutableList.of(new Bl1FeatureComponent(TokenFeature.SPANISH_HASHED_AMBIGUITY_CLASS, TokenPosition.I_PLUS_ONE)),
                    ImmutableList.of(new Bl1FeatureComponent(TokenFeature.SPANISH_HASHED_AMBIGUITY_CLASS, TokenPosition.I_PLUS_TWO)),
                    ImmutableList.of(new Bl1FeatureComponent(TokenFeature.WAS_GUESSED, TokenPosition.I))
            );

    static final List<ImmutableList<Bl1FeatureComponent>> BIGRAM_FEATURES =
            ImmutableList.of(
                    ImmutableList.of(
                            new Bl1FeatureComponent(TokenFeature.PART_OF_SPEECH, TokenPosition.I_MINUS_TWO),
                            new Bl1FeatureComponent(TokenFeature.PART_OF_SPEECH, TokenPosition.I_MINUS_ONE)),
                    ImmutableList.of(
                            new Bl1FeatureComponent(TokenFeature.LEMMA, TokenPosition.I_MINUS_ONE),
                            new Bl1FeatureComponent(TokenFeature.LEMMA_IF_UNAMBIGUOUS, TokenPosition.I_PLUS_ONE)),
                    ImmutableList.of(new Bl1FeatureComponent(TokenFeature.LEMMA, TokenPosition.I),
                            new Bl1FeatureComponent(TokenFeature.LEMMA, TokenPosition.I_MINUS_ONE)),
                    ImmutableList.of(
                            new Bl1FeatureComponent(TokenFeature.LEMMA, TokenPosition.I),
                            new Bl1FeatureComponent(TokenFeature.LEMMA, TokenPosition.I_MINUS_TWO)),
                    ImmutableList.of(new Bl1FeatureComponent(TokenFeature.LEMMA, TokenPosition.I),
                            new Bl1FeatureComponent(TokenFeature.LEMMA_IF_UNAMBIGUOUS, TokenPosition.I_PLUS_ONE)),
                    ImmutableList.of(
                            new Bl1FeatureComponent(TokenFeature.SPANISH_HASHED_AMBIGUITY_CLASS, TokenPosition.I_PLUS_ONE),
                            new Bl1FeatureComponent(TokenFeature.SPANISH_HASHED_AMBIGUITY_CLASS, TokenPosition.I_PLUS_TWO)));

    /**
     * Unigrams come first, then bigrams, giving eighteen templates with the bigrams at indexes 12
     * to 17. This field must stay above the static block, because static initializers run in text
     * order and the block would otherwise see null.
     */
    static final List<? extends List<Bl1FeatureComponent>> MASTER_FEATURES =
            new ImmutableList.Builder()
                    .addAll(UNIGRAM_FEATURES)
                    .addAll(BIGRAM_FEATURES).build();
    /**
     * Filled once during class initialization and then shared by every instance through
     * getFeaturesUsedByTokenPosition.
     */
    private static final Map<TokenPosition, List<TokenFeature>> FEATURES_USED_BY_TOKENPOSITION =
            new EnumMap<TokenPosition, List<TokenFeature>>(TokenPosition.class);

    static {
        populateFeaturesUsedByTokenPosition(FEATURES_USED_BY_TOKENPOSITION, MASTER_FEATURES);
    }

    public SpanishFeature() {
        super("SpanishFeature");
    }

    /**
     * Every instance returns the same static list, so the templates are fixed per class rather
     * than per object.
     */
    @Override
    protected List<? extends List<Bl1FeatureComponent>> getMasterFeatures() {
        return MASTER_FEATURES;
    }

    @Override
    protected Map<TokenPosition, List<TokenFeature>> getFeaturesUsedByTokenPosition() {
        return FEATURES_USED_BY_TOKENPOSITION;
    }

}
