/*
 * Sets up the Arabic disambiguation pieces and passes token work to them. initialize builds an
 * ArabicAnalysisProvider from the dictionary and license paths, loads the model runtime from the
 * model path, and wires a Viterbi decoder with a single OriginalArabicFeature and a null token.
 * The path setters must be called before initialize, which reads each path once. provideAnalyses
 * hands whole sentences to the provider, and close logs the provider's counters.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.ara;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic.ArabicAnalysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.AnalysisProvider;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambigMappedHashPlusBloomRuntime;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambiguationDecoderHandler;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambiguationFeature;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambiguationFeatureSet;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambiguatorToken;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.GenericLanguageRuntime;
import com.dorrolia.shaded.com.google.common.collect.Lists;

import jakarta.annotation.PostConstruct;

import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An Arabic-specific implementation of {@code GenericLanguageRuntime}.
 */
public class ArabicRuntime implements GenericLanguageRuntime {
    private static final Logger LOG = LoggerFactory.getLogger(ArabicRuntime.class.getName());

    private Path modelPath;
    private Path licensePath;
    private Path dictionaryPath;
    private AnalysisProvider analysisProvider;
    private DisambiguationDecoderHandler decoder;

    @Override
    @PostConstruct
    public void initialize() {

        final ArabicAnalysisProvider aap = new ArabicAnalysisProvider();
        aap.setDictionaryDirectory(dictionaryPath);
        aap.setLicenseFile(licensePath);
        // With this flag set, a token whose selected analysis is missing never marks its sentence
        // bad, so the provider's provideAnalyses returns true for every sentence it completes.
        aap.setDontSeekCorrectSolution(true);
        // If dictionaryPath is null, the provider's analyzer stays null, so tokens keep only the
        // analyses they already carry and are deduplicated and pruned but not reanalyzed.
        aap.initialize(); //explicit call since we are not in a injection component.
        analysisProvider = aap;

        // Zeroes every counter so that close reports only sentences seen since this initialize.
        analysisProvider.clearMeters();

        final DisambigMappedHashPlusBloomRuntime bloomRuntime = new DisambigMappedHashPlusBloomRuntime();
        bloomRuntime.setModel(modelPath);
        bloomRuntime.initialize();

        LOG.info("Initializing Arabic Perceptron runtime from {}", modelPath);

        final DisambiguationFeature feature =
                new OriginalArabicFeature();
        final DisambiguationFeatureSet featureSets = new DisambiguationFeatureSet();
        featureSets.setModelAdapter(bloomRuntime);
        // The feature set holds exactly one feature, and bloomRuntime serves as its model adapter.
        featureSets.setFeatures(Lists.newArrayList(feature));

        final Analysis nullAnalysis = ArabicAnalysis.newNullAnalysis();
        decoder = new DisambiguationDecoderHandler(DisambiguationDecoderHandler.Decoder.VITERBI);
        decoder.setNullToken(DisambiguatorToken.newNullToken(nullAnalysis));
        decoder.setFeatures(featureSets);
    }

    @Override
    public boolean provideAnalyses(List<Token> tokens) {
        return analysisProvider.provideAnalyses(tokens);
    }

    public void close() {
        // Only logs the counters; nothing held by the provider or the decoder is released here.
        analysisProvider.reportMeters();
    }

    @Override
    public void setLicensePath(Path path) {
        licensePath = path;
    }

    @Override
    public void setModelPath(Path path) {
        modelPath = path;
    }

    @Override
    public DisambiguationDecoderHandler getDecoder() {
        return decoder;
    }

    @Override
    public String getWordAnalyzerName() {
        return "Buckwalter";
    }

    @Override
    public AnalysisProvider getAnalysisProvider() {
        return analysisProvider;
    }

    @Override
    public void setDictionaryPath(Path path) {
        this.dictionaryPath = path;
    }
}
