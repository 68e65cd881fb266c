/*
 * Contract for turning a list of words into one Vector using a RawEmbedding, after it has been
 * initialized from a vocabulary path or an embedding directory with a language.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.tvec.internal;

import com.dorrolia.shaded.com.dorrolia.rosette.tvec.EmbeddingDirectory;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.Vector;
import com.dorrolia.util.LanguageCode;

import java.nio.file.Path;
import java.util.List;

public interface VectorLookupStrategy {

    void initialize(Path vocabPath, LanguageCode languageCode);

    void initialize(EmbeddingDirectory directory, LanguageCode languageCode);

    Vector resolve(List<String> words, RawEmbedding embedding);

}
