/*
 * Turns the input's tokens into fixed-length float vectors that DLModel joins into one network
 * input. Each constant pairs apply, which builds the vector, with getDimension, which reports its
 * length. The two must agree, because the model sizes its input from getDimension. Both features
 * skip stopwords before counting or looking anything up.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

import com.dorrolia.shaded.com.dorrolia.rosette.tvec.Embedding;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.Vector;
import com.dorrolia.shaded.com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

public enum DLFeature {
    SENTIMENT_LEXICON {
        @Override
        float[] apply(CategorizerInput input, ModelConfiguration config, Stopwords stopwords, Embedding embedding) {
            Set<String> negLexicon = config.getNegativeLexicon();
            Set<String> posLexicon = config.getPositiveLexicon();
            int posSentTokens = 0;
            int negSentTokens = 0;
            for (String t : input.getTexts()) {
                if (stopwords.isStopword(t)) {
                    continue;
                }
                // A token found in both lexicons counts as positive only, because the positive
                // check runs first.
                if (posLexicon.contains(t)) {
                    posSentTokens++;
                } else if (negLexicon.contains(t)) {
                    negSentTokens++;
                }

            }
            float[] sentAddition;
            // Builds a one-hot vector ordered negative, neutral, positive, and ties with at least
            // one negative go negative. For example, 2 positive and 2 negative gives {1,0,0}, 3
            // positive and 1 negative gives {0,0,1}, and no lexicon hits gives {0,1,0}.
            if (negSentTokens > 0 && posSentTokens <= negSentTokens) {
                sentAddition = new float[] {1.0f, 0.0f, 0.0f};
            } else  if (posSentTokens > 0) {
                sentAddition = new float[] {0.0f, 0.0f, 1.0f};
            } else {
                sentAddition = new float[] {0.0f, 1.0f, 0.0f};
            }
            return sentAddition;
        }

        @Override
        int getDimension(Embedding embedding) {
            return 3;
        }
    },
    AVERAGE_VECTOR {
        @Override
        float[] apply(CategorizerInput input, ModelConfiguration config, Stopwords stopwords, Embedding embedding) {
            // Holds one looked-up vector per non-stopword token, in input order.
            List<Vector> vectors = Lists.newArrayList();
            for (String t : input.getTexts()) {
                if (!stopwords.isStopword(t)) {
                    vectors.add(embedding.lookupWord(t));
                }
            }
            Vector sum = null;
            for (Vector v : vectors) {
                // The first entry seeds the running sum instead of starting from a zero vector.
                if (sum == null) {
                    sum = v;
                    continue;
                }
                if (v != null) {
                    sum = sum.add(v);
                }
            }

            Vector v;
            // Sum is still null when no token produced a vector, for example on empty input or
            // input made only of stopwords.
            if (sum == null) {
                v = embedding.getOutOfVocabVector();
            } else {
                // Divides by the number of looked-up tokens, so three vectors summing to (3,6)
                // average to (1,2).
                v = sum.divide(vectors.size());
            }

            return v.toArray();
        }

        @Override
        int getDimension(Embedding embedding) {
            return embedding.getDimensions();
        }
    };

    /**
     * Must equal the length of the array that apply returns for the same embedding.
     */
    abstract int getDimension(Embedding embedding);
    abstract float[] apply(CategorizerInput input, ModelConfiguration config, Stopwords stopwords, Embedding embedding);
}
