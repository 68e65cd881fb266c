/*
 * Turns a token list into one vector by averaging the raw embeddings of the tokens the embedding
 * knows and skipping the rest. A repeated token counts once per occurrence. It needs no setup, so
 * initialize is empty, and it returns null when no token is known.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.tvec.resolvers;

import com.dorrolia.shaded.com.dorrolia.rosette.tvec.EmbeddingDirectory;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.Vector;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.internal.RawEmbedding;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.internal.VectorLookupStrategy;
import com.dorrolia.util.LanguageCode;

import java.nio.FloatBuffer;
import java.util.List;

/**
 * Average the words.
 */
public class SimpleAveragingLookupStrategy implements VectorLookupStrategy {
    @Override
    public void initialize(EmbeddingDirectory directory, LanguageCode languageCode) {

    }

    @Override
    public Vector resolve(List<String> tokens, RawEmbedding embedding) {
        int count = 0;
        float[] acc = null;
        for (String token : tokens) {
            if (embedding.containsWord(token)) {
                count++;
                final FloatBuffer buf = embedding.lookupRaw(token);
                // the buffer's position may not be at the start
                buf.position(0);
                if (acc == null) {
                    // The output width comes from the first token that is found, and later buffers
                    // are read for that many values. Example: [1,2] and [3,5] sum to [4,7], which
                    // averages to [2,3.5].
                    acc = new float[buf.remaining()];
                }
                for (int i = 0; i < acc.length; i++) {
                    acc[i] += buf.get();
                }
            }
        }

        if (count == 0) {
            return null;
        }

        for (int i = 0; i < acc.length; i++) {
            acc[i] /= count;
        }
        return Vector.of(acc);
    }
}
