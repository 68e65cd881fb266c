/*
 * Holds one decoded path through a sentence: for each real token, the chosen analysis index plus
 * that analysis's characteristic string and lemma, along with the path's terminal score.
 * Subclasses supply the rest of GenericDecodeResult, and isCorrect and isError default to false.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.DisambiguatableAnalysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.perceptron.GenericDecodeResult;

/**
 * The result of decoding.
 * 
 * Our decoder decodes a sequence of tokens, returning a 
 * <code>String[]</code> of characteristic strings for informing stem extraction, 
 * and a <code>String[]</code> of lemmas.
 * 
 *
 */
public abstract class DisambiguationDecoderResult implements GenericDecodeResult {

    private String []characteristicStrings;
    private String []lemmas;
    private int []analysisIndices;
    private double terminalSum;
    
    public DisambiguationDecoderResult() {
    }
    
    /**
     * The sentence is padded in front, so result position x reads token x + FAKE_TOKENS_IN_FRONT;
     * for example analysisIndices {2, 0} takes analysis 2 of the first real token and analysis 0
     * of the second. Each chosen analysis must be both a DisambiguatableAnalysis and an Analysis,
     * or the casts fail.
     */
    public void initialize(int []analysisIndices, Token []sentence, double terminalSum) {
        this.analysisIndices = analysisIndices;
        this.terminalSum = terminalSum;
        characteristicStrings = new String[analysisIndices.length];
        lemmas = new String[analysisIndices.length];
        DisambiguatableAnalysis analysis;
        for (int x = 0; x < characteristicStrings.length; x++) {
            analysis = (DisambiguatableAnalysis)sentence[x + DisambiguationDecoderHandler.FAKE_TOKENS_IN_FRONT].getAnalyses()[analysisIndices[x]];
            characteristicStrings[x] = analysis.characteristicString();
            lemmas[x] = ((Analysis)analysis).getLemma();
        }
    }
    
    public String[] getLemmas() {
        return lemmas;
    }

    public String[] getCharacteristicStrings() {
        return characteristicStrings;
    }

    public boolean isCorrect() {
        return false;
    }
    
    public boolean isError() {
        return false;
    }
    
    public double getTerminalSum() {
        return terminalSum;
    }
    
    public int[] getAnalysisIndices() {
        return analysisIndices;
    }

}
