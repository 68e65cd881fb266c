/*
 * Per-language runtime: it takes model, license and dictionary paths, is initialized, then
 * supplies a decoder, an analysis provider and analyses for token lists.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;

import java.nio.file.Path;
import java.util.List;

public interface GenericLanguageRuntime {
    void setModelPath(Path modelPath);

    void setLicensePath(Path path);
    void setDictionaryPath(Path path);

    String getWordAnalyzerName();

    void initialize();

    DisambiguationDecoderHandler getDecoder();

    AnalysisProvider getAnalysisProvider();

    boolean provideAnalyses(List<Token> tokens);

}
