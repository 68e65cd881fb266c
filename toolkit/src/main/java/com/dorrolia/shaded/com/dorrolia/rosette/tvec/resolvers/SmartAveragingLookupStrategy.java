/*
 * Builds one vector for a token list by summing the embeddings of known tokens that are not
 * stopwords, dividing by how many were summed, and returning null if there were none. initialize
 * must run first. It creates the stopword list and, when a document-frequency file exists, the
 * table that switches the sum to tf-idf weights. Stopword tests use root-locale lowercase forms,
 * while embedding lookups, term counts and idf use the tokens as given.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.tvec.resolvers;

import com.dorrolia.shaded.com.dorrolia.rosette.tvec.EmbeddingDirectory;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.Vector;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.internal.RawEmbedding;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.internal.VectorLookupStrategy;
import com.dorrolia.shaded.com.google.common.collect.Maps;
import com.dorrolia.util.LanguageCode;

import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Average the terms.
 * Skip the stopwords.
 * If there is document frequency available, weight each term by tf-idf.
 */
public class SmartAveragingLookupStrategy implements VectorLookupStrategy {
    private static final Logger LOG = LoggerFactory.getLogger(SmartAveragingLookupStrategy.class);
    private DocumentFrequencies documentFrequencies;
    private Stopwords stopwords;

    @Override
    public void initialize(EmbeddingDirectory directory, LanguageCode languageCode) {
        final Path docFreqPath = directory.documentFrequencyPath(languageCode);
        // A null path leaves documentFrequencies as it was. A path to a file that does not exist
        // clears it, which turns weighting off.
        if (docFreqPath != null) {
            if (Files.exists(docFreqPath)) {
                documentFrequencies = new DocumentFrequencies(docFreqPath);
            } else {
                documentFrequencies = null;
                if (languageCode == LanguageCode.ENGLISH) {
                    LOG.warn("not using doc freq for English");
                }
            }
        }
        stopwords = new Stopwords(directory, languageCode);
    }

    /**
     * Counts each non-stopword token by its original spelling, so case variants are counted
     * separately. lowercasedWords must be parallel to tokens.
     */
    private Map<String, Integer> computeTermFrequencies(List<String> tokens, List<String> lowercasedWords) {
        final Map<String, Integer> termFrequencies = Maps.newHashMap();
        for (int i = 0; i < tokens.size(); i++) {
            final String word = tokens.get(i);
            final String lowercasedWord = lowercasedWords.get(i);
            if (!stopwords.isStopword(lowercasedWord)) {
                final Integer tf = termFrequencies.get(word);
                if (tf == null) {
                    termFrequencies.put(word, 1);
                } else {
                    termFrequencies.put(word, tf + 1);
                }
            }
        }
        return termFrequencies;
    }

    @Override
    public Vector resolve(List<String> words, RawEmbedding embedding) {
        final List<String> lowercasedWords = words.stream().map(s -> s.toLowerCase(Locale.ROOT)).collect(Collectors.toList());
        final Map<String, Integer> termFrequencies = computeTermFrequencies(words, lowercasedWords);

        final int dimensions = embedding.getDimensions();
        int numFound = 0;
        final float[] sum = new float[dimensions];

        for (int i = 0; i < words.size(); i++) {
            final String word = words.get(i);
            final String lowercasedWord = lowercasedWords.get(i);
            if (stopwords.isStopword(lowercasedWord)) {
                continue;
            }
            if (embedding.containsWord(word)) {
                final FloatBuffer v = embedding.lookupRaw(word);
                numFound++;
                if (documentFrequencies != null) {
                    // The map has an entry here because this word passed the same stopword test
                    // when the counts were made. Each occurrence is added with the full count as
                    // its weight. Example: a token seen twice with idf 1.5 adds its vector twice,
                    // each time at weight 3.0.
                    final int tf = termFrequencies.get(word);
                    final double idf = documentFrequencies.idf(word);
                    final double tfidf = tf * idf;

                    for (int j = 0; j < dimensions; j++) {
                        // The absolute get reads index j whatever the buffer's position is.
                        sum[j] += (float) tfidf * v.get(j);
                    }
                } else {
                    for (int j = 0; j < dimensions; j++) {
                        sum[j] += v.get(j);
                    }
                }
            }
        }

        if (numFound == 0) {
            return null;
        } else if (numFound > 1) {
            for (int j = 0; j < dimensions; j++) {
                sum[j] /= numFound;
            }
        }

        return Vector.of(sum);
    }
}
