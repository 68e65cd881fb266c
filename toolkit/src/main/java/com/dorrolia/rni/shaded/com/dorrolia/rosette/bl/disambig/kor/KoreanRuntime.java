/*
 * Wires the Korean analysis provider and a disambiguation model into a Viterbi decoder, exposing
 * them through GenericLanguageRuntime. The model path must be set before initialize runs, since
 * initialize reads it to load the model. getDecoder and getAnalysisProvider return null until
 * initialize has run. provideAnalyses and close hand their work to the provider created during
 * initialization.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.kor;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.KoreanAnalysisProvider;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.AnalysisProvider;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambigMappedHashPlusBloomRuntime;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambiguationDecoderHandler;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambiguationFeature;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambiguationFeatureSet;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambiguatorToken;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.GenericLanguageRuntime;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.InternalKoreanAnalysis;
import com.dorrolia.shaded.com.google.common.collect.Lists;

import jakarta.annotation.PostConstruct;

import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Korean runtime.
 */
public class KoreanRuntime implements GenericLanguageRuntime {
    private static final Logger LOG = LoggerFactory.getLogger(KoreanRuntime.class.getName());

    private Path modelPath;
    private AnalysisProvider analysisProvider;
    private DisambiguationDecoderHandler decoder;

    @Override
    @PostConstruct
    public void initialize() {
        // The provider is initialized and run before it is stored, and its meters are then cleared
        // so that the counts reported by close start from this point.
        KoreanAnalysisProvider tap = new KoreanAnalysisProvider();
        tap.initialize();
        tap.run();
        analysisProvider = tap;
        analysisProvider.clearMeters();

        DisambigMappedHashPlusBloomRuntime modelRuntime = new DisambigMappedHashPlusBloomRuntime();
        // modelPath must already be set here; setModelPath only stores it.
        modelRuntime.setModel(modelPath);
        modelRuntime.initialize();
        LOG.info("Initializing Korean Perceptron runtime from {}", modelPath);

        // The decoder uses the training feature variant, which builds KoreanActivation objects
        // rather than raw hashes.
        DisambiguationFeature feature = new TrainingKoreanFeature();

        DisambiguationFeatureSet features = new DisambiguationFeatureSet();
        features.setModelAdapter(modelRuntime);
        features.setFeatures(Lists.newArrayList(feature));

        // This null analysis backs the decoder's null token set below.
        Analysis nullAnalysis = InternalKoreanAnalysis.newNullAnalysis();

        decoder = new DisambiguationDecoderHandler(DisambiguationDecoderHandler.Decoder.VITERBI);
        decoder.setNullToken(DisambiguatorToken.newNullToken(nullAnalysis));
        decoder.setFeatures(features);
    }

    @Override
    public boolean provideAnalyses(List<Token> tokens) {
        return analysisProvider.provideAnalyses(tokens);
    }

    /**
     * Only reports the provider's meters; the model runtime and decoder are left as they are.
     */
    public void close() {
        analysisProvider.reportMeters();
    }

    @Override
    public void setModelPath(Path newValue) {
        modelPath = newValue;
    }

    /**
     * Korean needs no license file, so the path is ignored.
     */
    @Override
    public void setLicensePath(Path path) {
        // no license file.
    }

    @Override
    public DisambiguationDecoderHandler getDecoder() {
        return decoder;
    }

    @Override
    public String getWordAnalyzerName() {
        return "KLEX";
    }

    @Override
    public AnalysisProvider getAnalysisProvider() {
        return analysisProvider;
    }

    @Override
    public void setDictionaryPath(Path dictionaryPath) {
        //dictionary currently unused for korean
    }
}
