/*
 * Turns a categorizer input's tokens into fixed-width float vectors for a neural network. Each
 * constant keeps its own configuration fields, and these are shared by every caller of that
 * constant. configure must run before apply or getDimension, because configure fills those fields
 * and then calls setDimension. SENTIMENT_LEXICON returns a three-slot one-hot sentiment guess from
 * lexicon counts. AVERAGE_VECTOR returns the mean embedding of the non-stopword tokens.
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
        void setDimension() {
            this.dimension = 3;
        }

        @Override
        float[] apply(CategorizerInput input) {
            Set<String> negLexicon = config.getNegativeLexicon();
            Set<String> posLexicon = config.getPositiveLexicon();

            int posSentTokens = 0;
            int negSentTokens = 0;
            for (String t : input.getTexts()) {
                if (!stopwords.isStopword(t)) {
                    // A token found in both lexicons counts only as positive, because the negative
                    // check is an else branch.
                    if (posLexicon.contains(t)) {
                        posSentTokens++;
                    } else if (negLexicon.contains(t)) {
                        negSentTokens++;
                    }
                }
            }

            // one-hot: negative, neutral, positive
            float[] sentAddition;
            // Ties go to negative when at least one negative token exists. For example, 2 positive
            // and 2 negative gives negative, 3 positive and 2 negative gives positive, and 0 of
            // each gives neutral.
            if (negSentTokens > 0 && posSentTokens <= negSentTokens) {
                sentAddition = new float[]{1.0f, 0.0f, 0.0f};
            } else if (posSentTokens > 0) {
                sentAddition = new float[]{0.0f, 0.0f, 1.0f};
            } else {
                sentAddition = new float[]{0.0f, 1.0f, 0.0f};
            }
            return sentAddition;
        }
    },
    AVERAGE_VECTOR {
        @Override
        void setDimension() {
            this.dimension = embedding.getDimensions();
        }

        @Override
        float[] apply(CategorizerInput input) {
            List<Vector> vectors = Lists.newArrayList();
            for (String t : input.getTexts()) {
                if (!stopwords.isStopword(t)) {
                    // The lookup result may be null; it is kept in the list, so it still counts
                    // toward the divisor below.
                    vectors.add(embedding.lookupWord(t));
                }
            }

            Vector sum = null;
            // The first element seeds the sum even if it is null, so a null first lookup leaves
            // the sum null until a later vector replaces it.
            for (Vector v : vectors) {
                if (sum == null) {
                    sum = v;
                } else if (v != null) {
                    sum = sum.add(v);
                }
            }

            // The divisor counts every non-stopword token, including lookups that returned null.
            // So three tokens with one null lookup give the sum of two vectors divided by 3. With
            // no tokens left, or only null lookups, the out-of-vocabulary vector is returned.
            Vector v = sum == null ? embedding.getOutOfVocabVector() : sum.divide(vectors.size());
            return v.toArray();
        }

    };

    /**
     * These fields are mutable state on a singleton constant, overwritten by each configure call.
     */
    int dimension;
    ModelConfiguration config;
    Stopwords stopwords;
    Embedding embedding;

    /**
     * The fields are assigned before setDimension because AVERAGE_VECTOR reads its width from the
     * embedding.
     */
    void configure(ModelConfiguration config, Stopwords stopwords, Embedding embedding) {
        this.config = config;
        this.stopwords = stopwords;
        this.embedding = embedding;
        setDimension();
    }

    int getDimension() {
        return dimension;
    }
    abstract void setDimension();
    abstract float[] apply(CategorizerInput input);
}
