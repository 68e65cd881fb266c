/*
 * Base for annotators that rewrite the token list of an already tokenized text one position at a
 * time. annotate walks the tokens and lets processToken emit tokens for a position and say where
 * to continue. It copies the token unchanged when processToken returns 0, then puts the rebuilt
 * list into a copy of the input text. builderForAnalysisCopy gives subclasses a builder that
 * matches an analysis's concrete type.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.dm.AnnotatedText;
import com.dorrolia.rosette.dm.Annotator;
import com.dorrolia.rosette.dm.ArabicMorphoAnalysis;
import com.dorrolia.rosette.dm.HanMorphoAnalysis;
import com.dorrolia.rosette.dm.KoreanMorphoAnalysis;
import com.dorrolia.rosette.dm.ListAttribute;
import com.dorrolia.rosette.dm.MorphoAnalysis;
import com.dorrolia.rosette.dm.Token;

import java.util.List;

/**
 * Utility for creating annotators that map tokens.
 */
abstract class AbstractTokenSplittingAnnotator implements Annotator {
    @Override
    public AnnotatedText annotate(CharSequence input) {
        // Raw text has no tokens to rewrite, so this overload always fails.
        throw new RosetteRuntimeException("Token splitting requires tokens");
    }

    @Override
    public AnnotatedText annotate(AnnotatedText input) {
        ListAttribute<Token> tokens = input.getTokens();
        if (tokens == null) {
            throw new RosetteRuntimeException("Token splitting requires tokens");
        }

        AnnotatedText.Builder atBuilder = new AnnotatedText.Builder(input);
        ListAttribute.Builder<Token> tlBuilder = new ListAttribute.Builder<>(Token.class);
        int index = 0;
        while (index < tokens.size()) {
            int nextIndex = processToken(tokens, index, tlBuilder);
            // Zero signals a plain copy; any other value is the next index to process, so a
            // subclass can consume several tokens at once. For example, processing index 3 and
            // returning 5 covers tokens 3 and 4.
            if (nextIndex == 0) {
                tlBuilder.add(tokens.get(index));
                index++;
            } else {
                index = nextIndex;
            }
        }

        atBuilder.tokens(tlBuilder.build());
        return atBuilder.build();
    }

    /**
     * Override to do something special for a given token.
     * @param originalTokens all the tokens
     * @param indexToProcess the one to process.
     * @param tlBuilder the output list of tokens.
     * @return 0 if the token should just be copied.
     */
    protected abstract int processToken(List<Token> originalTokens, int indexToProcess, ListAttribute.Builder<Token> tlBuilder);


    protected static MorphoAnalysis.Builder builderForAnalysisCopy(MorphoAnalysis analysis) {
        MorphoAnalysis.Builder builder;
        // The subclass checks run before the base fallback, so an Arabic, Han or Korean analysis
        // is copied by its own builder rather than as a plain MorphoAnalysis.
        if (analysis instanceof ArabicMorphoAnalysis) {
            builder = new ArabicMorphoAnalysis.Builder((ArabicMorphoAnalysis) analysis);
        } else if (analysis instanceof HanMorphoAnalysis) {
            builder = new HanMorphoAnalysis.Builder((HanMorphoAnalysis) analysis);
        } else if (analysis instanceof KoreanMorphoAnalysis) {
            builder = new KoreanMorphoAnalysis.Builder((KoreanMorphoAnalysis) analysis);
        } else {
            builder = new MorphoAnalysis.Builder(analysis);
        }
        return builder;
    }

}
