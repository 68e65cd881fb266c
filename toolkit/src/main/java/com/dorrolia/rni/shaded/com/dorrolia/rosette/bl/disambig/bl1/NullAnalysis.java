/*
 * Computes the per-feature disambiguation hashes for a null token and analysis once, at class
 * initialization, and hands out fresh null analyses. The static block fills a buffer with one int
 * per TokenFeature. newNullAnalysis attaches that same read-only buffer to each analysis it
 * creates.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.bl1;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.AnalysisDictionaryTunnel;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Bl1Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Bl1AnalysisX;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambiguatorToken;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.bl1.Bl1FeatureComponent.TokenFeature;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Factory for the null analysis, whose lemma and part of speech are "NULL".
 */
public final class NullAnalysis {
    private static final ByteBuffer DISAMBIGUATION_DATA;
    static {
        ByteBuffer buffer = ByteBuffer.wrap(new byte[TokenFeature.values().length * 4]).order(ByteOrder.nativeOrder());
        Analysis nullAnalysis = newNullAnalysis();
        Token nullToken = DisambiguatorToken.newNullToken(nullAnalysis);
        for (TokenFeature feature : TokenFeature.values()) {
            // Absolute puts leave the position at zero, so the later read-only view still covers
            // every byte; for example, the feature with ordinal 2 lands at bytes 8 to 11.
            int offset = feature.ordinal() * 4;
            int hash = feature.partialKey(nullToken, nullAnalysis);
            buffer.putInt(offset, hash);
        }
        // The read-only view is set to native order again because the view does not take on the
        // byte order of the buffer it wraps.
        DISAMBIGUATION_DATA = buffer.asReadOnlyBuffer().order(ByteOrder.nativeOrder());
    }

    private NullAnalysis() {
    }

    /**
     * New null analysis.
     * @return MUTABLE analysis.
     */
    public static Analysis newNullAnalysis() {
        Bl1Analysis result = new Bl1AnalysisX();
        result.setNormalizedToken("");
        result.setLemma("NULL");
        result.setPartOfSpeech("NULL");
        AnalysisDictionaryTunnel.setDisambiguationData(result, DISAMBIGUATION_DATA);
        return result;
    }
}
