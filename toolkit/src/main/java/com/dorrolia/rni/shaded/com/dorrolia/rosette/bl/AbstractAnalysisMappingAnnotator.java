/*
 * Rebuilds every token with its offsets, text, normalized forms, source and extended properties
 * unchanged, while each morphological analysis is replaced by what the subclass's mapAnalysis
 * returns for it.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.rosette.dm.ListAttribute;
import com.dorrolia.rosette.dm.MorphoAnalysis;
import com.dorrolia.rosette.dm.Token;

import java.util.List;
import java.util.Map;

/**
 * Utility for creating annotators that map analyses.
 */
abstract class AbstractAnalysisMappingAnnotator extends AbstractTokenSplittingAnnotator {
    @Override
    protected int processToken(List<Token> originalTokens, int indexToProcess, ListAttribute.Builder<Token> tlBuilder) {
        Token token = originalTokens.get(indexToProcess);
        Token.Builder tokenBuilder = new Token.Builder(token.getStartOffset(), token.getEndOffset(), token.getText());
        if (token.getNormalized() != null) {
            for (String norm: token.getNormalized()) {
                tokenBuilder.addNormalized(norm);
            }
        }
        if (token.getSource() != null) {
            tokenBuilder.source(token.getSource());
        }
        for (Map.Entry<String, Object> me: token.getExtendedProperties().entrySet()) {
            tokenBuilder.extendedProperty(me.getKey(), me.getValue());
        }
        if (token.getAnalyses() != null) {
            for (MorphoAnalysis ma: token.getAnalyses()) {
                tokenBuilder.addAnalysis(mapAnalysis(token, ma));
            }
        }
        tlBuilder.add(tokenBuilder.build());
        // Because the method never returns 0, the base loop uses this rebuilt token instead of
        // copying the original, and each token is handled on its own.
        return indexToProcess + 1;
    }

    protected abstract MorphoAnalysis mapAnalysis(Token token, MorphoAnalysis analysis);

}
