/*
 * Turns one CategorizerInput into a bag of named features and converts it to liblinear's sparse
 * vector form. The nested FeatureGenerator holds the feature functions, token filters, stopwords
 * and model configuration, and checks them once when constructed. The Features constructor runs
 * the input through normalizeAndFilter: lowercasing, then the token filters in enum order, then
 * emoji and numeric normalization. It then applies every feature function and merges features with
 * equal IDs into one map entry. toLibLinear and serialize read that map, mapping each feature name
 * to an ordinal through a Lexicon.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal.analysis.EmojiNormalizer;
import com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal.analysis.LowerCaseNormalizer;
import com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal.analysis.Normalizer;
import com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal.analysis.NumericNormalizer;
import com.dorrolia.shaded.com.google.common.collect.Lists;
import com.dorrolia.shaded.com.google.common.collect.Maps;
import com.dorrolia.shaded.com.google.common.collect.Sets;
import com.dorrolia.shaded.de.bwaldvogel.liblinear.Feature;
import com.dorrolia.shaded.de.bwaldvogel.liblinear.FeatureNode;

import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Features {
    static class FeatureGenerator {
        private final EnumSet<FeatureFunction> featureFunctions;
        private final EnumSet<TokenFilter> tokenFilters;
        private final Stopwords stopwords;
        private final ModelConfiguration config;

        FeatureGenerator(EnumSet<FeatureFunction> featureFunctions,
                EnumSet<TokenFilter> tokenFilters,
                ModelConfiguration config,
                Stopwords stopwords) {
            this.featureFunctions = featureFunctions;
            this.tokenFilters = tokenFilters;
            this.stopwords = stopwords;
            this.config = config;

            // config is the only argument allowed to be null.
            if (featureFunctions == null || tokenFilters == null || stopwords == null) {
                throw new NullPointerException();
            }

            // Stopwords and the STOP_WORD filter must come together, so an empty list with the
            // filter, or a non-empty list without it, is rejected.
            if (tokenFilters.contains(TokenFilter.STOP_WORD) && this.stopwords.size() == 0) {
                throw new RosetteRuntimeException(
                        "STOP_WORD filter used without a stopwords file");
            }
            if (!tokenFilters.contains(TokenFilter.STOP_WORD) && this.stopwords.size() > 0) {
                throw new RosetteRuntimeException("stopwords file configured without STOP_WORD filter");
            }

            if (featureFunctions.isEmpty()) {
                throw new RosetteRuntimeException("At least one feature function must be configured");
            }
        }

        /**
         * Creates no configuration and an empty stopword list, which passes the checks only when
         * tokenFilters lacks STOP_WORD.
         */
        FeatureGenerator(EnumSet<FeatureFunction> featureFunctions,
                EnumSet<TokenFilter> tokenFilters) {
            this(featureFunctions, tokenFilters, null, new Stopwords(Sets.<String>newHashSet()));
        }
        
        Stopwords getStopwords() {
            return stopwords;
        }

        Collection<FeatureFunction> getFeatureFunctions() {
            return featureFunctions;
        }
    }

    private static final Normalizer LOWERCASE_NORMALIZER = new LowerCaseNormalizer();
    private static final Normalizer NUMERIC_NORMALIZER = new NumericNormalizer();
    private static final Normalizer EMOJI_NORMALIZER = new EmojiNormalizer();

    /**
     * Maps a feature ID to the first TcatFeature seen with that ID; later duplicates are passed to
     * incrCount on it and then dropped.
     */
    private final Map<String, TcatFeature> counts = Maps.newHashMap();

    public Features(FeatureGenerator generator, CategorizerInput input) {
        // The parameter is replaced by the processed input, so the feature functions never see the
        // raw tokens; they run in enum order.
        input = normalizeAndFilter(generator, input);
        EnumSet<FeatureFunction> featureFunctions = generator.featureFunctions;
        for (FeatureFunction ff : featureFunctions) {
            for (TcatFeature featureKey : ff.apply(input, generator.config)) {
                intern(featureKey);
            }
        }
    }

    // Normalization and token filtering happen here so that other classes
    // can access the results
    static CategorizerInput normalizeAndFilter(FeatureGenerator generator,
            CategorizerInput input) {
        // the case classifier needs the original casing, so all normalizers
        // are skipped when it is configured
        boolean noNormalizers = generator.featureFunctions.contains(FeatureFunction.CASE_CLASSIFIER) ? true
                : false;

        // Lowercasing runs before the token filters, so the filters see lowercased tokens unless
        // CASE_CLASSIFIER turned normalization off.
        input = normalize(input, LOWERCASE_NORMALIZER, noNormalizers);

        for (TokenFilter tf : generator.tokenFilters) {
            input = tf.apply(input, generator);
        }

        input = normalize(input, EMOJI_NORMALIZER, noNormalizers);
        input = normalize(input, NUMERIC_NORMALIZER, noNormalizers);

        return input;
    }

    private static CategorizerInput normalize(CategorizerInput input,
            Normalizer normalizer, boolean noNormalizers) {

        if (noNormalizers) {
            return input;
        }

        // Builds new Token objects instead of changing the originals and keeps the offsets and the
        // original text. A null lemma stays null rather than going to the normalizer.
        List<Token> tokens = Lists.newArrayListWithCapacity(input.getTokens().size());

        for (Token t : input.getTokens()) {
            tokens.add(new Token(
                    normalizer.normalize(t.getText()),
                    t.getLemma() == null ? null : normalizer.normalize(t.getLemma()),
                    t.getStartOffset(),
                    t.getEndOffset()));
        }

        return new CategorizerInput(tokens, input.getOriginalText());
    }

    /**
     * Example: tokens [a, a] under TOKEN_UNIGRAM produce two features with ID "a"; the first is
     * stored, and the second's count is added to it.
     */
    private void intern(TcatFeature key) {
        TcatFeature feature = counts.get(key.getID());
        if (feature == null) {
            counts.put(key.getID(), key);
        } else {
            feature.incrCount(key.getCount());
        }
    }

    public Set<String> getKeys() {
        return counts.keySet();
    }

    /**
     * Returns 0 for an absent feature instead of failing.
     */
    public int getTermFrequency(String word) {
        return (counts.containsKey(word) ? counts.get(word).getCount() : 0);
    }

    public double getValue(String word) {
        return (counts.containsKey(word) ? counts.get(word).getWeight() : 0.0);
    }

    // convert to libLinear representation; features missing from the lexicon are dropped
    public List<Feature> toLibLinear(Lexicon lexicon, boolean sortOrdinals) {
        List<Feature> libLinearFeatures = Lists.newArrayList();
        for (String word : getKeys()) {
            // liblinear feature indices start at 1, so an ordinal of 0 marks a word that is not in
            // the lexicon.
            int ordinal = lexicon.lookup(word);
            if (ordinal != 0) {
                libLinearFeatures.add(new FeatureNode(ordinal, getValue(counts.get(word).getID())));
            }
        }

        // Without sorting, the order follows HashMap key iteration and is unspecified, while
        // liblinear expects feature indices in ascending order.
        if (sortOrdinals) {
            libLinearFeatures.sort(Comparator.comparingInt(Feature::getIndex));
        }
        return libLinearFeatures;
    }

    // a dump of the features for a particular doc as "index:value " pairs
    public String serialize(Lexicon lexicon, boolean sortOrdinals) {
        // Example: ordinals 3 and 7 with values 1.0 and 2.0 produce "3:1.0 7:2.0 ", including the
        // trailing space.
        StringBuilder sb = new StringBuilder();
        for (Feature feature : toLibLinear(lexicon, sortOrdinals)) {
            sb.append(feature.getIndex());
            sb.append(':');
            sb.append(feature.getValue());
            sb.append(' ');
        }
        return sb.toString();
    }
}
