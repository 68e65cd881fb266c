package com.dorrolia.shaded.com.dorrolia.rosette.tvec.resolvers;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.internal.take5.Take5Dictionary;
import com.dorrolia.rosette.internal.take5.Take5DictionaryBuilder;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.rosette.internal.take5.Take5Match;
import com.dorrolia.shaded.internal.util.MappedPathCache;

import java.nio.ByteBuffer;
import java.nio.file.Path;

/**
 * Class that provides information about number of documents in which a word occurs (such as to compute IDF).
 */
class DocumentFrequencies {

  private final Take5Dictionary dict;
  private final int docCount;

  DocumentFrequencies(Path path) {

    ByteBuffer buffer = MappedPathCache.get(path);

    try {
      dict = new Take5DictionaryBuilder(buffer).build();
    } catch (Take5Exception e) {
      throw new RosetteRuntimeException(e);
    }

    // The dictionary metadata must hold DOC_COUNT as an integer string, or construction fails.
    this.docCount = Integer.parseInt(dict.getMetadata().get("DOC_COUNT"));
  }

  /**
   * Get the document frequency, or 0 if it is unknown.
   * @param term term to look up.
   * @return document frequency.
   */
  int df(String term) {
    int result = 0;
    Take5Match match = dict.matchExact(term);
    if (match != null) {
      try {
        // Each entry's complex data is read as an int at offset 0, the document count for that
        // term.
        result = match.getComplexData(4).getInt(0);
      } catch (Take5Exception e) {
        throw new RosetteRuntimeException(e);
      }
    }
    return result;
  }

  double idf(String term) {
    // Base-2 log of docCount/(1+df). Example: docCount 1024, df 63 gives log2(16) = 4. The +1
    // keeps unknown terms (df 0) finite; a term in at least docCount documents gets idf zero or
    // below.
    return Math.log((double)docCount / ((double)1 + df(term))) / Math.log(2);
  }
}
