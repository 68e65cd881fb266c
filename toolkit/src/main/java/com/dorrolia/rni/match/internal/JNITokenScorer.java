/*
 * Scores a token pair through the native scorer. Each token becomes a native name handle built
 * from its context's script, language and entity type plus its original text, and the two handles
 * are compared by scorerCompare. The raw score is then reshaped by applyJNIBias and capped at 1.
 * With requireClose set, source handles are cached in qnameHandleMap by original text and are not
 * destroyed here; otherwise both handles are destroyed after each comparison.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterSet;
import com.dorrolia.rni.match.NameMatchingException;
import com.dorrolia.rni.match.SpanMatch;
import com.dorrolia.rnt.ITranslatable;
import com.dorrolia.util.LanguageCode;

import java.util.Map;

public class JNITokenScorer implements TokenScorer {
    /**
     * Native scorer handle, used both to create name handles and to compare them.
     */
    private long handle;
    private Map<String, Long> qnameHandleMap;
    private boolean requireClose;
    private final Params params;

    public static class Params extends ParameterSet {
        double jniBias;

        @Override
        protected void setUp() {
            this.jniBias = getDouble("jniBias", 1e-99, 1e99, 0.1, 10.0);
        }


    }

    public JNITokenScorer(long handle, Map<String, Long> qnameHandleMap, boolean requireClose, ParameterProfile pf) {
        this.handle = handle;
        this.qnameHandleMap = qnameHandleMap;
        this.requireClose = requireClose;
        this.params = pf.getParameterSet(Params.class);
    }

    private long createNameHandle(Token t) throws NameMatchingException {
        ITranslatable context = t.getContext();
        return JNI.nameCreate(handle, context.getScript().numeric(), context.getLanguage().languageID(),
                context.getEntityType(), t.originalData);
    }

    @Override
    public ScoredTokenData score(Token source, Token target,
                                 boolean computeSuffixes, ScoredTokenData bestSoFar) throws NameMatchingException {
        // If both are Arabic, force lexicographical ordering of the token pair according to the data,
        // so that scoring (a, b) gives the same result as scoring (b, a).
        if (source.getContext().getLanguage() == LanguageCode.ARABIC &&
                target.getContext().getLanguage() == LanguageCode.ARABIC &&
                source.data.compareTo(target.data) > 0) {
            return scoreHelp(target, source);
        } else {
            return scoreHelp(source, target);
        }
    }

    private ScoredTokenData scoreHelp(Token source, Token target) throws NameMatchingException {
        // Identical original text gives an exact match without any native call.
        if (source.originalData.equals(target.originalData)) {
            return ScoredTokenData.EXACT_MATCH;
        }
        long rnameHandle = 0;
        long qnameHandle = 0;
        try {
            if (requireClose) {
                if (qnameHandleMap.containsKey(source.originalData)) {
                    qnameHandle = qnameHandleMap.get(source.originalData);
                } else {
                    qnameHandle = createNameHandle(source);
                    qnameHandleMap.put(source.originalData, qnameHandle);
                }
            } else {
                qnameHandle = createNameHandle(source);
            }
            rnameHandle = createNameHandle(target);
            double tscore = JNI.scorerCompare(handle, qnameHandle, rnameHandle);
            // but JNI scores are allowed to go over 1.0, so disallow!
            tscore = applyJNIBias(tscore);
            tscore = Math.min(tscore, 1.0);
            return new ScoredTokenData(tscore, SpanMatch.Reason.LANGUAGE_SPECIFIC_MATCH);
        } finally {
            if (rnameHandle != 0) {
                JNI.nameDestroy(rnameHandle);
            }
            if (!requireClose && qnameHandle != 0) {
                JNI.nameDestroy(qnameHandle);
            }
        }
    }

    // Adjust tokenPairScore for a better distributed scoring range between 0 and 1.
    // Map score st {0, 1} to f(score) st {0, 1}.
    public double applyJNIBias(double score) {
        // f(x) = b*x / (1 + x*(b-1)) keeps f(0) = 0 and f(1) = 1; b above 1 lifts middle scores
        // and b below 1 lowers them, e.g. b = 2 turns 0.5 into 1/1.5 = 0.667. Raw scores above 1
        // can map above 1 too (b = 2, x = 2 gives 4/3), hence the cap afterwards.
        return params.jniBias * score / (1 + score * (params.jniBias - 1));
    }
}
