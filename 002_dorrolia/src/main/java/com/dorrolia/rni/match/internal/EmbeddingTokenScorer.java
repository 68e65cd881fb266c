/*
 * Scores a pair of single tokens by looking each one up in a per-language word-vector table and
 * remapping their cosine similarity into a match score. The constructor loads the source-language
 * and target-language embeddings from a shared factory, but only when useEmbeddings is set;
 * otherwise both stay null and scoreStrings returns NONE. score takes each token's original text,
 * NFC-normalizing it for Korean, and passes it to scoreStrings. scoreStrings looks up the source
 * string in the first embedding and the target string in the second.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterSet;
import com.dorrolia.rni.match.NameMatchingException;
import com.dorrolia.rni.match.SpanMatch;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.Embedding;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.EmbeddingFactory;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.Vector;
import com.dorrolia.shaded.com.ibm.icu.text.Normalizer2;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.Pathnames;

import java.nio.file.Paths;

/**
 * Computes a similarity score between a pair of names using Token2Vec embeddings.
 * Nothing here considers more than one token at a time.  This is still token level matching;
 * we just lean on the embedding cosine similarity to generate a score rather than relying on rules.
 */
public class EmbeddingTokenScorer implements TokenScorer {

    /**
     * One factory, rooted under the base root directory, is built when the class loads and is
     * shared by every instance.
     */
    private static final EmbeddingFactory FACTORY =
                    new EmbeddingFactory(Paths.get(new Pathnames().getBTRootDirectory(),
                                                                     "/rlpnc/data/tvec/filtered-vectors"));
    /**
     * Set to -1 when embeddings are disabled; otherwise it is the common vector length of both
     * embeddings.
     */
    private final int dimensions;
    private final LanguageCode lang1;
    private final LanguageCode lang2;
    private final Embedding embedding1;
    private final Embedding embedding2;
    private final Params params;

    /**
     * Embedding score parameters.
     */
    public static class Params extends ParameterSet {

        /**
         * The score given to a cosine similarity of exactly 0; oneMinusZeroScore is cached for
         * remapScore.
         */
        double zeroScore;
        double oneMinusZeroScore;
        double bias;
        double biasMinusOne;
        boolean useEmbeddings;

        @Override
        protected void setUp() {
            zeroScore = getDouble("embeddingZeroScore", 0.0, 1.0);
            oneMinusZeroScore = 1.0 - zeroScore;
            // Bias is kept strictly positive, which keeps the remap denominator 1 + s(bias - 1)
            // above zero for any similarity s in (0, 1].
            bias = getDouble("embeddingBias", 1e-99, 1e99);
            biasMinusOne = bias - 1.0;
            useEmbeddings = getBoolean("useEmbeddings");
        }
    }

    /**
     * Constructor.
     *
     * @param lang1 the input language
     * @param lang2 the matching language
     * @param pf    the parameter profile to use when running
     */
    public EmbeddingTokenScorer(LanguageCode lang1, LanguageCode lang2, ParameterProfile pf) {
        this.lang1 = lang1;
        this.lang2 = lang2;
        this.params = pf.getParameterSet(Params.class);
        if (!params.useEmbeddings) {
            this.embedding1 = null;
            this.embedding2 = null;
            this.dimensions = -1;
            return;
        }

        // Any loading failure becomes an unchecked exception naming the profile, so construction
        // fails instead of producing a half-configured scorer.
        try {
            this.embedding1 = FACTORY.create(this.lang1);
            this.embedding2 = FACTORY.create(this.lang2);
        } catch (Exception ex) {
            throw new RuntimeException("Failed to load embeddings dictionaries. If they've been removed on purpose, "
                                       +   "please set 'useEmbeddings' to 'false' in the parameter profile: "
                                       +   pf.getName(), ex);
        }
        this.dimensions = embedding1.getDimensions();
        // Cosine similarity needs vectors of equal length, so both languages must report the same
        // dimensions.
        if (dimensions != embedding2.getDimensions()) {
            throw new RuntimeException(String.format("tvec embeddings have differing dimensions: %s has %d, %s has %d",
                                                     lang1,
                                                     embedding1.getDimensions(),
                                                     lang2,
                                                     embedding2.getDimensions()));
        }
    }

    @Override
    public ScoredTokenData score(Token source, Token target, boolean computeSuffixes, ScoredTokenData bestSoFar)
                    throws NameMatchingException {
        // Only Korean text is NFC-normalized, so decomposed and precomposed Hangul give the same
        // lookup key; the tokens' data field is not used here.
        String sourceData = source.getContext().getLanguage() == LanguageCode.KOREAN
                            ? Normalizer2.getNFCInstance().normalize(source.originalData)
                            : source.originalData;
        String targetData = target.getContext().getLanguage() == LanguageCode.KOREAN
                            ? Normalizer2.getNFCInstance().normalize(target.originalData)
                            : target.originalData;
        return scoreStrings(sourceData, targetData, computeSuffixes, bestSoFar);
    }

    @Override
    public ScoredTokenData scoreStrings(String source, String target, boolean computeSuffixes, ScoredTokenData bestSoFar) {
        if (embedding1 == null || embedding2 == null) {
            return ScoredTokenData.NONE;
        }

        Vector wvec1 = embedding1.lookupWord(source);
        Vector wvec2 = embedding2.lookupWord(target);

        // A word missing from either vocabulary yields NONE rather than a low score;
        // computeSuffixes and bestSoFar play no part.
        if (wvec1 != null && wvec2 != null) {
            double sim = wvec1.cosineSimilarity(wvec2);
            double score = remapScore(sim);
            return new ScoredTokenData(score, SpanMatch.Reason.EMBEDDING_MATCH);
        }

        return ScoredTokenData.NONE;
    }

    /**
     * True only when both embeddings were loaded, which requires useEmbeddings; callers can skip
     * this scorer otherwise.
     */
    public boolean mightDoSomething() {
        return embedding1 != null && embedding2 != null;
    }

    private double remapScore(double similarity) {
        // Non-positive similarities scale linearly from 0 at -1 up to zeroScore at 0; with
        // zeroScore 0.2, similarity -0.5 gives 0.1.
        if (similarity <= 0.0) {
            double rv = (similarity + 1.0) * params.zeroScore;
            if (rv <= 0.0) {
                return 0.0;
            }
            return rv;
        }
        // With bias 2 and similarity 0.5 the curve gives 1.0 / 1.5 = 0.667, then 0.667 * 0.8 + 0.2
        // = 0.733 for zeroScore 0.2; bias 1 leaves similarity unchanged, and similarity 0 yields
        // zeroScore, meeting the branch above.
        double rv = (similarity * params.bias) / (1.0 + (similarity * params.biasMinusOne));
        rv = rv * params.oneMinusZeroScore + params.zeroScore;
        // Similarity 1 maps to exactly 1.0, so this cap keeps an embedding match just below a
        // perfect score.
        if (rv >= 0.999999) {
            return 0.999999;
        }
        return rv;
    }

}
