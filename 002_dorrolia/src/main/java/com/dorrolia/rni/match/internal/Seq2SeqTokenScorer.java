/*
 * Scores token pairs with a DNN operator, plugged into the caching layer of
 * AbstractCachedTokenScorer. The operator is either passed in or built from model and vocabulary
 * files by a factory found through ServiceLoader. Cache sizes, cache scope and a usage threshold
 * come from the profile's Params. The constructor builds the token cache from these and hands both
 * to initAbstractCachedTokenScorer. Both scoreUncached overloads pass the token text straight to
 * the operator.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.rosette.RosetteRuntimeException;

import java.io.File;
import java.io.IOException;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Seq2SeqTokenScorer extends AbstractCachedTokenScorer {
    private static final Logger LOG = LoggerFactory.getLogger(Seq2SeqTokenScorer.class);
    private static final String DNN_OPERATOR_NAME = "Seq2SeqOperator";

    private final Params params;
    private final DnnOperator operator;

    public static class Params extends CacheParams {
        int cacheSize;
        int pairCacheSize;
        boolean cachePerProcess;
        boolean cachePerThread;

        @Override
        protected void setUp() {
            // Both cache sizes default to 0 when unset; the model name passed to cacheSetUp with
            // the usage threshold includes the profile name.
            this.cacheSize = getInt("seq2seqCacheSize", 0);
            this.pairCacheSize = getInt("seq2seqPairCacheSize", 0);
            this.cachePerProcess = getBoolean("seq2seqCachePerProcess");
            this.cachePerThread = getBoolean("seq2seqCachePerThread");
            double usageThreshold = getDouble("seq2seqUsageThreshold", 0, 1);
            String modelName = "Seq2SeqTokenScorer " + profile.getName();
            cacheSetUp(modelName, usageThreshold);
        }
    }

    public Seq2SeqTokenScorer(DnnOperator operator) {
        this(operator, ParameterProfile.defaultProfile());
    }

    public Seq2SeqTokenScorer(File s2sModel, File vocabFile, ParameterProfile pf) {
        this(newSeq2SeqOperator(s2sModel, vocabFile), pf);
    }

    public Seq2SeqTokenScorer(DnnOperator operator, ParameterProfile pf) {
        this.params = pf.getParameterSet(Params.class);
        this.operator = operator;

        // The per-process and per-thread flags, together with the two sizes, decide which cache
        // LocalTokenCache returns.
        TokenCache cachedTokens = LocalTokenCache.getCache(params.cachePerProcess, params.cachePerThread,
                params.cacheSize, params.pairCacheSize);

        initAbstractCachedTokenScorer(params, cachedTokens, true, true);
    }

    /**
     * Wraps the checked IOException from the factory in an unchecked RuntimeException, so an
     * unreadable model or vocabulary file makes construction fail.
     */
    private static DnnOperator newSeq2SeqOperator(File s2sModel, File vocabFile) {
        LOG.debug("Loading {}", s2sModel);
        try {
            DnnOperatorFactory factory = getDnnOperatorFactory();
            return factory.create(s2sModel, vocabFile);
        } catch (IOException e) {
            throw new RuntimeException("Error initializing S2S model", e);
        }
    }

    private static DnnOperatorFactory getDnnOperatorFactory() {
        // Find the appropriate factory from the available serviceLoaders
        DnnOperatorFactory factory = null;
        // Scans every provider found by ServiceLoader and keeps the one reporting the name
        // Seq2SeqOperator; the loop has no break, so if several match, the last one found is used.
        ServiceLoader<DnnOperatorFactory> loader = ServiceLoader.load(DnnOperatorFactory.class);
        for (DnnOperatorFactory loaded: loader) {
            if (DNN_OPERATOR_NAME.equals(loaded.getOperatorName())) {
                factory = loaded;
            }
        }

        // A missing provider is a hard failure rather than a null operator.
        if (factory == null) {
            String msg = "Unable to find a suitable DNN factory to create Seq2SeqTokenScorer's operator";
            throw new RosetteRuntimeException(msg);
        }

        return factory;
    }

    @Override
    public ScoredTokenData scoreUncached(Token source, String sourceData, Token target,
            String targetData, boolean computeSuffixes, ScoredTokenData bestSoFar) {
        // The Token objects and bestSoFar are not used; only the text and the suffix flag reach
        // the operator.
        return operator.score(sourceData, targetData, computeSuffixes);
    }

    @Override
    public ScoredTokenData scoreUncached(String sourceData, String targetData,
            boolean computeSuffixes, ScoredTokenData bestSoFar) {
        return operator.score(sourceData, targetData, computeSuffixes);
    }

    /**
     * The operator is left as it is.
     */
    @Override
    public void close() {
        // Nothing to do here
    }

}
