/*
 * Builds one vector for a token sequence by averaging the embedding vectors of tokens that are not
 * stopwords and are present in the embedding. Each vector is weighted by tf-idf when document
 * frequencies were loaded. initialize must run before resolve, since it sets up the stopwords and,
 * if their file exists, the document frequencies. Stopword checks use the Locale.ROOT-lowercased
 * token, while term counts, embedding lookups and idf use the token as given.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.tvec.resolvers;

import com.dorrolia.shaded.com.dorrolia.rosette.tvec.EmbeddingDirectory;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.StandardEmbeddingDirectory;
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
 * A VectorLookupStrategy that averages the component vectors.
 */
public class SmartAveragingLookupStrategy implements VectorLookupStrategy {

  private static final Logger LOG = LoggerFactory.getLogger(SmartAveragingLookupStrategy.class);

  private DocumentFrequencies documentFrequencies;
  private Stopwords stopwords;


  @Override
  public void initialize(EmbeddingDirectory directory, LanguageCode languageCode) {
    Path docFreqPath = directory.documentFrequencyPath(languageCode);
    // If the directory reports no path, documentFrequencies keeps its previous value. A path to a
    // missing file sets it to null, so resolve falls back to unweighted sums.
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

  @Override
  public void initialize(Path path, LanguageCode languageCode) {
    initialize(new StandardEmbeddingDirectory(path), languageCode);
  }

  /**
   * Counts non-stopword tokens keyed by their original case, so ["Cat","cat","Cat"] gives {Cat=2,
   * cat=1}. Both lists are read by the same index and must have equal length.
   */
  private Map<String, Integer> computeTermFrequencies(List<String> tokens, List<String> lowercasedWords) {
    Map<String, Integer> termFrequencies = Maps.newHashMap();
    for (int i = 0; i < tokens.size(); i++) {
      String word = tokens.get(i);
      String lowercasedWord = lowercasedWords.get(i);
      if (!stopwords.isStopword(lowercasedWord)) {
        Integer tf = termFrequencies.get(word);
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
    List<String> lowercasedWords = words.stream()
       .map(s -> s.toLowerCase(Locale.ROOT))
       .collect(Collectors.toList());
    Map<String, Integer> termFrequencies = computeTermFrequencies(words, lowercasedWords);
    int dimensions = embedding.getDimensions();

    int numFound = 0;
    float[] sum = new float[dimensions];
    for (int i = 0; i < words.size(); ++i) {
      String word = words.get(i);
      String lowercasedWord = lowercasedWords.get(i);
      if (!stopwords.isStopword(lowercasedWord)) {
        if (embedding.containsWord(word)) {
          FloatBuffer v = embedding.lookupRaw(word);
          ++numFound;
          //if tfidf available, use it.
          if (documentFrequencies != null) {
            // The weight is applied on every occurrence. A word seen twice adds 2*idf*v each time,
            // so it adds 4*idf*v in total.
            int tf = termFrequencies.get(word);
            double idf = documentFrequencies.idf(word);
            double tfidf = tf * idf;
            for (int j = 0; j < dimensions; ++j) {
              sum[j] += ((float) tfidf) * v.get(j);
            }
          } else {
            for (int j = 0; j < dimensions; ++j) {
              sum[j] += v.get(j);
            }
          }
        }
      }
    }

    // Empty input, or input where every token is a stopword or missing from the embedding, yields
    // null rather than a zero vector.
    if (numFound == 0) {
      return null;
    }

    // This divides by the count of found occurrences, not by the total weight. For example,
    // unweighted vectors [2,4] and [0,2] sum to [2,6] and become [1,3].
    if (numFound > 1) {
      // normalize, now we know how many terms we found
      for (int j = 0; j < dimensions; ++j) {
        sum[j] /= numFound;
      }
    }
    return Vector.of(sum);
  }

}
