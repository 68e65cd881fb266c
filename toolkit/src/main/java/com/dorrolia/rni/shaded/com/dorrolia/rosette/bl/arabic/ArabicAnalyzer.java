/*
 * Analyzes each token's surface text with the inherited analyzer, optionally prunes the resulting
 * list, and attaches it to the token. Once every token has analyses, it optionally runs a
 * perceptron disambiguator over the whole list. Turning disambiguation on forces pruning on and
 * needs the model that only the four-argument constructor loads. setPrune creates or drops the
 * pruner to match its flag.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.PerceptronDisambiguator;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.ara.OriginalArabicFeature;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.Analyzers;
import com.dorrolia.rosette.RosetteException;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.util.LanguageCode;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

public class ArabicAnalyzer extends ArabicAnalyzerInner {
    private ArabicPruneAnalyses arabicPruneAnalyses;
    private PerceptronDisambiguator disambiguator;
    private boolean prune;
    private boolean disambiguating;

    /**
     * Leaves pruning and disambiguation off, with neither a pruner nor a disambiguator built.
     */
    public ArabicAnalyzer(Path dictsDir) throws IOException, Take5Exception, RosetteException {
        super(dictsDir, false);
    }

    public ArabicAnalyzer(Path dictsDir, boolean disambiguating, boolean pruning, Path modelPath) throws IOException, Take5Exception, RosetteException {
        super(dictsDir, false);
        this.disambiguating = disambiguating;
        if (this.disambiguating) {
            // Disambiguation always turns pruning on.
            pruning = true;
            // Every setter runs before initialize; the model file is ara-model.bin under
            // modelPath, which must be non-null when disambiguating.
            this.disambiguator = new PerceptronDisambiguator(null);
            this.disambiguator.setLanguageCode(LanguageCode.ARABIC);
            this.disambiguator.setNullAnalysis(ArabicAnalysis.newNullAnalysis());
            this.disambiguator.setFeature(new OriginalArabicFeature());
            this.disambiguator.setModelPath(modelPath.resolve("ara-model.bin"));
            this.disambiguator.initialize();
            // setPrune(true) below sees this pruner is already set and keeps it.
            this.arabicPruneAnalyses = new ArabicPruneAnalyses();
        }
        setPrune(pruning);
    }

    @Override
    public void analyze(List<Token> tokens) {
        for (Token token : tokens) {
            // The token's text is a slice of a shared char array, given by its start offset and
            // length.
            String inputWord = new String(token.getSurfaceChars(), token.getSurfaceStart(), token.getLength());
            List<ArabicAnalysis> results;
            try {
                results = analyze(inputWord);
                if (prune) {
                    results = arabicPruneAnalyses.pruneAnalyses(results);
                }
            } catch (Take5Exception e) {
                // The checked Take5Exception is wrapped because this override cannot declare it.
                throw new RosetteRuntimeException(e);
            }
            Analyzers.addAnalyses(token, results);
        }
        // Runs once, after all tokens have analyses, because it works across the whole token list.
        if (disambiguating) {
            disambiguator.disambiguate(tokens);
        }
    }

    @Override
    public boolean supportsDisambiguation() {
        return disambiguating;
    }

    @Override
    public void disambiguate(List<Token> tokens) {
        // Needs the disambiguator built by the four-argument constructor; otherwise the field is
        // null.
        disambiguator.disambiguate(tokens);
    }

    /**
     * Turning this on forces pruning on, and needs the disambiguator that only the four-argument
     * constructor with disambiguating true creates. Turning it off leaves pruning unchanged.
     */
    public void setDisambiguating(boolean disambiguating) {
        if (disambiguating && disambiguator == null) {
            throw new IllegalStateException("No disambiguation model was loaded for this analyzer");
        }
        this.disambiguating = disambiguating;
        if (disambiguating) {
            setPrune(true);
        }
    }

    /**
     * Turning pruning off drops the pruner, so turning it back on builds a fresh one.
     */
    public void setPrune(boolean prune) {
        if (prune) {
            if (arabicPruneAnalyses == null) {
                arabicPruneAnalyses = new ArabicPruneAnalyses();
            }
        } else {
            arabicPruneAnalyses = null;
        }
        this.prune = prune;
    }
}
