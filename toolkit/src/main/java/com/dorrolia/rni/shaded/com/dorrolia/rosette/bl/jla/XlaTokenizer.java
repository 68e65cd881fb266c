/*
 * Adapts a streaming annotator to the Tokenizer interface. Each next() pulls one token from the
 * wrapped annotator and copies its text, original offsets, end-of-sentence flag, analyses and any
 * original characters into a single reused Token. convertAnalyses turns each morphological
 * analysis into an Analysis, and the first one becomes the selected analysis. setReader and
 * finalOffset pass straight through to the wrapped annotator.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.AnalysisX;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.InternalAPIShim;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rosette.RosetteException;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.dm.HanMorphoAnalysis;
import com.dorrolia.rosette.dm.MorphoAnalysis;
import com.dorrolia.shaded.com.dorrolia.rosette.breaks.TokenStreamingAnnotator;
import com.dorrolia.shaded.com.dorrolia.rosette.breaks.Tokenizer;

import java.io.Reader;
import java.util.List;

/**
 * Implement the {@code Tokenizer} interface by wrapping an XLA {@code TokenStreamingAnnotator}.
 */
class XlaTokenizer implements Tokenizer {

    private final TokenStreamingAnnotator wrapped;
    /**
     * Every call to next() returns this same instance, so a caller that keeps a token must copy
     * its data before calling next() again.
     */
    private final Token theToken = new Token();

    XlaTokenizer(TokenStreamingAnnotator toWrap) {
        this.wrapped = toWrap;
    }

    @Override
    public Token next() {
        com.dorrolia.rosette.dm.Token nextTokenUp;
        try {
            nextTokenUp = wrapped.next();
        } catch (RosetteException e) {
            // The annotator's checked exception is rethrown unchecked so that next() can report it
            // to its callers.
            throw new RosetteRuntimeException(e);
        }
        // A null from the annotator marks the end of input and is passed on unchanged.
        if (nextTokenUp == null) {
            return null;
        }
        final String nextTxt = nextTokenUp.getText();
        // The surface array is a fresh copy of the token text, so the surface range always covers
        // the whole array. For example, the text "cat" gives start 0 and end 3, while the original
        // offsets keep the token's position in the input.
        theToken.setSurfaceStart(0);
        theToken.setSurfaceEnd(nextTxt.length());
        theToken.setSurfaceChars(nextTxt.toCharArray());
        theToken.setOriginalStart(nextTokenUp.getStartOffset());
        theToken.setOriginalEnd(nextTokenUp.getEndOffset());
        theToken.setType("<ALNUM>");
        Analysis[] analyses = convertAnalyses(nextTokenUp.getAnalyses(), nextTokenUp.getNormalized());
        theToken.setEndOfSentence(wrapped.isEOS());
        // An empty result clears both fields, since the reused token would otherwise keep the
        // previous token's analyses.
        if (analyses.length != 0) {
            theToken.setAnalyses(analyses);
            theToken.setSelectedAnalysis(analyses[0]);
        } else {
            theToken.setAnalyses(null);
            theToken.setSelectedAnalysis(null);
        }

        final String originalChars = (String)nextTokenUp.getExtendedProperties().get("com.dorrolia.shaded.com.dorrolia.rosette.breaks.originalChars");
        if (originalChars != null) {
            InternalAPIShim.setOriginalChars(theToken, originalChars.toCharArray());
        }
        return theToken;
    }

    /**
     * Returns an empty array rather than null when there are no analyses, so next() can test its
     * length. Each analysis takes only the first normalized form, the texts of any compound
     * components, and readings only from Han analyses.
     */
    private static Analysis[] convertAnalyses(List<MorphoAnalysis> morphoAnalyses, List<String> normalized) {
        if (morphoAnalyses == null) {
            return new Analysis[0];
        }
        Analysis[] analyses = new Analysis[morphoAnalyses.size()];
        for (int x = 0; x < analyses.length; x++) {
            final MorphoAnalysis ma = morphoAnalyses.get(x);
            final Analysis analysis = new AnalysisX();
            analysis.setLemma(ma.getLemma());
            analysis.setPartOfSpeech(ma.getPartOfSpeech());
            InternalAPIShim.setTagSet(analysis, ma.getTagSet());
            if (normalized != null && !normalized.isEmpty()) {
                analysis.setNormalizedToken(normalized.get(0));
            }
            if (ma.getComponents() != null) {
                String[] comps = new String[ma.getComponents().size()];
                for (int cx = 0; cx < comps.length; cx++) {
                    comps[cx] = ma.getComponents().get(cx).getText();
                }
                analysis.setCompoundComponents(comps);
            }
            if (ma instanceof HanMorphoAnalysis && ((HanMorphoAnalysis) ma).getReadings() != null) {
                analysis.setReadings(((HanMorphoAnalysis) ma).getReadings().toArray(new String[0]));
            }
            analyses[x] = analysis;
        }
        return analyses;
    }

    @Override
    public int finalOffset() {
        return wrapped.finalOffset();
    }

    @Override
    public boolean providesAnalysis() {
        return true;
    }

    @Override
    public void setReader(Reader reader) {
        wrapped.setReader(reader);
    }
}
