/*
 * Chooses among the compound analyses of a token for German, Hungarian and Dutch, and refuses to
 * be built for any other language. chooseBestCompound first keeps the analyses with the fewest
 * compound components. If several remain and there are weights or an embedding, it scores each
 * one: either by summing per-component unigram weights, or, when a Dutch embedding is present, by
 * summing the cosine similarity of each pair of component vectors, and it keeps the highest score.
 * Weight maps and embedding factories are loaded once per language or model directory, and static
 * caches share them across all instances.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.RosetteUnsupportedLanguageException;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.Embedding;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.EmbeddingFactory;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.EmbeddingOptions;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.Vector;
import com.dorrolia.shaded.com.google.common.cache.CacheBuilder;
import com.dorrolia.shaded.com.google.common.cache.CacheLoader;
import com.dorrolia.shaded.com.google.common.cache.LoadingCache;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.objects.Object2DoubleMap;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap;
import com.dorrolia.util.LanguageCode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class CompoundDisambiguator {
    // Token in the weights file whose weight is the default for components absent from the file.
    private static final String BT_DEFAULT_WEIGHT = "BT_DEFAULT_WEIGHT";

    /**
     * Keyed by language; each WeightMap is read once from its resource and then shared by every
     * instance for that language.
     */
    @SuppressWarnings("PMD.NonThreadSafeSingleton")
    private static final LoadingCache<LanguageCode, WeightMap> WEIGHTS_CACHE = CacheBuilder.newBuilder()
            .build(new WeightMapCacheLoader());

    /**
     * Keyed by model directory, so instances built with the same directory reuse one
     * EmbeddingFactory.
     */
    @SuppressWarnings("PMD.NonThreadSafeSingleton")
    private static final LoadingCache<Path, EmbeddingFactory> EMBEDDING_FACTORY_CACHE = CacheBuilder.newBuilder()
            .build(new EmbeddingFactoryCacheLoader());

    private final WeightMap weights;
    private final Embedding embedding;

    /**
     * Loader failures reach the caller as RosetteRuntimeException carrying the loader's own cause;
     * unsupported languages get RosetteUnsupportedLanguageException instead.
     */
    public CompoundDisambiguator(LanguageCode lang, Path modelDirectory) {
        if (hasCompoundDisambiguation(lang)) {
            try {
                this.weights = WEIGHTS_CACHE.get(lang);
                // embedding is null for German and Hungarian, and also for Dutch when the factory
                // rejects the language.
                this.embedding = hasWordVectorDisambiguation(lang) ? getEmbedding(lang, modelDirectory) : null;
            } catch (ExecutionException e) {
                throw new RosetteRuntimeException("Failed to create compound disambiguator for " + lang, e.getCause());
            }
        } else {
            throw new RosetteUnsupportedLanguageException(lang, "Language is not supported for compound disambiguation.");
        }

    }

    @Override
    protected final void finalize() {
    }

    public static boolean hasCompoundDisambiguation(LanguageCode lang) {
        return lang == LanguageCode.GERMAN
                || lang == LanguageCode.HUNGARIAN
                || lang == LanguageCode.DUTCH;
    }

    private static boolean hasWordVectorDisambiguation(LanguageCode lang) {
        return lang == LanguageCode.DUTCH;
    }

    /**
     * Expects a non-empty list, since both this method and chooseLeastCompoundElements read
     * element 0.
     */
    public Analysis chooseBestCompound(Token token, List<Analysis> analyses) {
        List<Analysis> compounds = chooseLeastCompoundElements(analyses);
        if (compounds.size() > 1) { //if table is empty and embedding is null, we can just return compounds.get(0)
            if (!weights.map.isEmpty() || embedding != null) {
                return chooseMostProbableCompounds(token, compounds);
            }
        }
        return compounds.get(0);
    }

    /**
     * Keeps the analyses tied for the smallest component count, in input order. For example,
     * counts 2, 0, 3, 0 first keep the analysis with 2, then reset on the first 0, skip the 3, and
     * end with both analyses that have 0 components.
     */
    private static List<Analysis> chooseLeastCompoundElements(List<Analysis> analyses) {
        List<Analysis> compounds = new ArrayList<>();
        int minNumberOfCompounds = analyses.get(0).getCompoundComponents().length;

        for (Analysis analysis : analyses) {
            if (analysis.getCompoundComponents().length == minNumberOfCompounds) {
                compounds.add(analysis);
            } else if (analysis.getCompoundComponents().length < minNumberOfCompounds) {
                compounds = new ArrayList<>();
                minNumberOfCompounds = analysis.getCompoundComponents().length;
                compounds.add(analysis);
            }
        }
        return compounds;
    }

    private Analysis chooseMostProbableCompounds(Token token, List<Analysis> analyses) {
        // Starting at negative infinity lets the first real score win; the strict comparison below
        // keeps the earlier analysis on a tie.
        double prob = java.lang.Double.NEGATIVE_INFINITY;
        double newProb;
        Analysis bestAnalysis = null;

        for (Analysis analysis : analyses) {
            if (analysis.getCompoundComponents().length == 0) {
                /* if the lemma matches the surface of the token and the token is
                 * uppercase or there isn't an embedding, this is likely not truly part of
                 * a compound and should always be chosen.  If there is a word embedding present
                 * and the token is lowercase (e.g., bloem, schloss) then we let it continue on
                 * in case the token appears as part of a compound. */
                if (analysis.getLemma().contentEquals(token)
                        && (Character.isUpperCase(token.getSurfaceChars()[0]) || embedding == null)) {
                    return analysis;
                }
                // A single lemma has no pairs to compare, so it is scored by unigram weight even
                // when an embedding exists.
                newProb = getUnigramProbabilityScore(new String[]{analysis.getLemma()});
            } else {
                newProb = getCompoundProbability(analysis.getCompoundComponents());
            }
            if (newProb > prob) {
                prob = newProb;
                bestAnalysis = analysis;
            }
        }
        return bestAnalysis;
    }

    private double getCompoundProbability(String[] compoundComponents) {
        if (embedding != null) {
            return getWordVectorScore(compoundComponents);
        } else {
            return getUnigramProbabilityScore(compoundComponents);
        }
    }

    /**
     * Components missing from the file count as the file's default weight d, so components
     * weighing 0.5 and one unlisted component score 0.5 + d.
     */
    private double getUnigramProbabilityScore(String[] compoundComponents) {
        double score = 0.0;

        //lookup probabilities of each component and sum them
        for (String compoundComponent : compoundComponents) {
            Double weight = this.weights.map.get(compoundComponent);
            score += (weight != null ? weight : weights.defaultWeight);
        }
        return score;
    }

    /**
     * Holds the per-component weights plus the fallback weight for components not in the map.
     */
    private static class WeightMap {
        private final Map<String, Double> map;
        private final double defaultWeight;

        WeightMap(Map<String, Double> map, double defaultWeight) {
            this.map = map;
            this.defaultWeight = defaultWeight;
        }
    }

    /*
     * Sums the cosine similarity of every pair of components that have a vector.
     */
    private double getWordVectorScore(String[] compoundComponents) {
        double similarity = 0.0;
        //gets the vector beforehand, rather than looking it up in every loop
        Vector[] vectors = new Vector[compoundComponents.length];
        for (int i = 0; i < compoundComponents.length; i++) {
            vectors[i] = this.embedding.lookupWord(compoundComponents[i]);
        }
        // Only the first getDimensions entries of each vector are used by the similarity helpers.
        int bufferLength = this.embedding.getDimensions();

        // Only pairs i < j where both components have vectors count, so three components with
        // vectors give three pairs, a component without a vector adds nothing, and one component
        // scores 0.
        for (int i = 0; i < compoundComponents.length; i++) {
            if (vectors[i] != null) {
                for (int j = i + 1; j < compoundComponents.length; j++) {
                    if (vectors[j] != null) {
                        similarity += similarity(vectors[i], vectors[j], bufferLength);
                    }
                }
            }
        }
        return similarity;
    }

    private static final class WeightMapCacheLoader extends CacheLoader<LanguageCode, WeightMap> {

        /**
         * Loads the weight map for the given {@link LanguageCode} from its weights resource.
         *
         * @param key The LanguageCode to load a WeightMap for.
         * @return A new WeightMap; empty with a NaN default weight if there is no weights resource.
         * @throws Exception If a I/O problem occurs.
         */
        @Override
        public WeightMap load(LanguageCode key) throws Exception {
            final Object2DoubleOpenHashMap<String> map = new Object2DoubleOpenHashMap<>();
            final double defaultWeight;
            // The resource path is relative to this class's package: the language's ISO 639-3 code
            // followed by /weights.txt.
            try (InputStream is = CompoundDisambiguator.class.getResourceAsStream(key.ISO639_3() + "/weights.txt")) {
                if (is != null) {
                    defaultWeight = fillWeightMap(is, map);
                } else {
                    defaultWeight = Double.NaN;
                }
            }
            return new WeightMap(map, defaultWeight);
        }

        /**
         * Each line is a token, a tab, then a number. The parsed text starts at the tab, which
         * Double.parseDouble skips as leading whitespace, and a line with no tab makes substring
         * throw. The default weight is 1.0 unless a BT_DEFAULT_WEIGHT line sets it.
         */
        private static double fillWeightMap(InputStream weights, Object2DoubleMap<String> map) throws IOException {
            double defaultWeight = 1.0;
            try (BufferedReader f = new BufferedReader(new InputStreamReader(weights, StandardCharsets.UTF_8))) {
                String line;
                while ((line = f.readLine()) != null) {
                    int tabIndex = line.indexOf('\t');
                    String token = line.substring(0, tabIndex);
                    double weight = Double.parseDouble(line.substring(tabIndex));

                    if (BT_DEFAULT_WEIGHT.equals(token)) {
                        defaultWeight = weight;
                    } else {
                        // A token that appears twice keeps the weight from its later line.
                        map.put(token, weight);
                    }
                }
            }
            return defaultWeight;
        }
    }

    private static final class EmbeddingFactoryCacheLoader extends CacheLoader<Path, EmbeddingFactory> {
        @Override
        public EmbeddingFactory load(Path key) {
            return new EmbeddingFactory(key);
        }
    }

    private static Embedding getEmbedding(LanguageCode languageCode, Path modelDirectory) {
        // getUnchecked reports a loader failure as an unchecked exception rather than
        // ExecutionException.
        final EmbeddingFactory embeddingFactory = EMBEDDING_FACTORY_CACHE.getUnchecked(modelDirectory);
        try {
            return embeddingFactory
                    .create(languageCode, EmbeddingOptions
                            .builder()
                            .forceReadOOV(true)
                            .build());
        } catch (RosetteUnsupportedLanguageException e) {
            // A language the factory does not support leaves embedding null, so compound scoring
            // uses unigram weights.
            return null;
        }
    }

    private static double dot(Vector v1, Vector v2, int dimensions) {
        double sum = 0.0;
        for (int i = 0; i < dimensions; i++) {
            sum += v1.get(i) * v2.get(i);
        }
        return sum;
    }

    /**
     * Cosine similarity: the dot product divided by the product of the two vector lengths.
     */
    private static double similarity(Vector wvec1, Vector wvec2, int dimensions) {
        return dot(wvec1, wvec2, dimensions) / (magnitude(wvec1, dimensions) * magnitude(wvec2, dimensions));
    }

    private static double magnitude(Vector v, int dimensions) {
        double sum = 0.0;
        for (int i = 0; i < dimensions; i++) {
            sum += v.get(i) * v.get(i);
        }
        return Math.sqrt(sum);
    }
}
