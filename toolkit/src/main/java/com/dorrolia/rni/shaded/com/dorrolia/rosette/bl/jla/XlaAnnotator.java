/*
 * Runs a streaming tokenizer over the input text and adds tokens, sentences and layout regions to
 * a copy of the input, plus a processed-by metadata entry. A sentence ends at the start of the
 * token after an end-of-sentence signal, and a layout region closes when consecutive sentence
 * layouts differ.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import com.dorrolia.rosette.RosetteException;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.dm.AbstractAnnotator;
import com.dorrolia.rosette.dm.AnnotatedText;
import com.dorrolia.rosette.dm.LayoutRegion;
import com.dorrolia.rosette.dm.ListAttribute;
import com.dorrolia.rosette.dm.Sentence;
import com.dorrolia.rosette.dm.Token;
import com.dorrolia.shaded.com.dorrolia.rosette.breaks.StructuredRegionAnnotator;
import com.dorrolia.shaded.com.dorrolia.rosette.breaks.TokenStreamingAnnotator;

import java.io.StringReader;

/**
 * Annotator that adds tokens, sentences and layout regions to an ADM.
 *
 * Part speech tags are not provided.
 *
 */
class XlaAnnotator extends AbstractAnnotator {
    private final TokenStreamingAnnotator tokenizer;


    XlaAnnotator(TokenStreamingAnnotator tokenizer) {
        this.tokenizer = tokenizer;
    }

    @Override
    public AnnotatedText annotate(AnnotatedText input) {
        AnnotatedText.Builder admBuilder = new AnnotatedText.Builder(input);
        ListAttribute.Builder<Sentence> sentenceBuilder = new ListAttribute.Builder<Sentence>(Sentence.class);
        ListAttribute.Builder<Token> tokenBuilder = new ListAttribute.Builder<Token>(Token.class);
        ListAttribute.Builder<LayoutRegion> layoutRegionBuilder = new ListAttribute.Builder<LayoutRegion>(LayoutRegion.class);

        // The tokenizer keeps the reading position between calls, so it is pointed at this text
        // before the first next().
        tokenizer.setReader(new StringReader(input.getData().toString()));
        try {
            int sentenceStart = 0;
            boolean eos = false;
            int layoutRegionStartOffset = 0;
            LayoutRegion.Layout prevLayout = null;
            LayoutRegion.Layout layout = null;
            Token last = null;
            for (Token next = tokenizer.next(); next != null; next = tokenizer.next()) {
                // The stored token has its original characters removed; the unchanged token still
                // drives the offsets below.
                tokenBuilder.add(StructuredRegionAnnotator.removeOriginalChars(next));

                // The previous token ended a sentence, so it closes here and any whitespace before
                // this token stays with it.
                if (eos) {
                    int endOffset = next.getStartOffset();
                    sentenceBuilder.add(new Sentence.Builder(sentenceStart, endOffset).build());
                    // A region is emitted only when the closed sentence's layout differs from the
                    // one before it. For example, with A structured at [0,10) and B unstructured,
                    // the region [0,10) STRUCTURED is written once B's layout is known.
                    if (prevLayout != null && prevLayout != layout) {
                        layoutRegionBuilder.add(new LayoutRegion.Builder(
                                layoutRegionStartOffset, sentenceStart, prevLayout).build());
                        layoutRegionStartOffset = sentenceStart;
                    }
                    prevLayout = layout;
                    sentenceStart = endOffset;
                }

                // The end-of-sentence state describes the token just returned, and a fragment end
                // marks that sentence as structured.
                eos = tokenizer.isEOS();
                if (eos) {
                    layout = tokenizer.isEndOfFragment() ? LayoutRegion.Layout.STRUCTURED : LayoutRegion.Layout.UNSTRUCTURED;
                }
                last = next;
            }
            // With no tokens, no sentences or regions are added and the lists stay empty.
            if (last != null) {
                // The last sentence runs to the end of the text, whether or not the tokenizer
                // signaled its end.
                int endOffset = input.getData().length();
                sentenceBuilder.add(new Sentence.Builder(sentenceStart, endOffset).build());
                if (prevLayout != null && prevLayout != layout) {
                    layoutRegionBuilder.add(new LayoutRegion.Builder(
                            layoutRegionStartOffset, sentenceStart, prevLayout).build());
                    layoutRegionStartOffset = sentenceStart;
                }
                // This skips an empty region when the previous one already reaches the end.
                if (layoutRegionStartOffset < endOffset) {
                    // Null layout means no token ever signaled a sentence end, so the whole text
                    // defaults to unstructured.
                    layout = (layout == null) ? LayoutRegion.Layout.UNSTRUCTURED : layout;
                    layoutRegionBuilder.add(new LayoutRegion.Builder(layoutRegionStartOffset, endOffset, layout).build());
                }
            }
        } catch (RosetteException e) {
            // Tokenizer failures are rethrown unchecked.
            throw new RosetteRuntimeException(e);
        }
        admBuilder.sentences(sentenceBuilder.build());
        admBuilder.layoutRegions(layoutRegionBuilder.build());
        admBuilder.tokens(tokenBuilder.build());
        admBuilder.documentMetadata("com.dorrolia.processed-by", "xla");
        return admBuilder.build();
    }
}
