/*
 * Splits a character buffer into word tokens, sentence by sentence, using one
 * GreedyNonPrimaryDecoder configured with a perceptron model, a beam width, a primary script and a
 * hard dictionary. The constructor maps the model's own feature identifiers through FeatureEnum to
 * FeatureTemplate classes and instantiates them for the decoder. getWordBreaks walks the caller's
 * sentence break offsets, trims trailing whitespace, cuts each sentence at break characters,
 * decodes each piece, and appends its tokens and then a sentence marker to the shared results. The
 * decoder and token counter are instance fields, so concurrent calls on one instance would share
 * them.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.common.Dictionary;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.common.GreedyNonPrimaryDecoder;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.FeatureEnum;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.FeatureTemplate;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.HashedRuntimePerceptron;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.dorrolia.rosette.breaks.AbstractBufferWordBreaker;
import com.dorrolia.shaded.com.dorrolia.rosette.breaks.WordBreakResults;
import com.dorrolia.shaded.com.ibm.icu.text.UnicodeSet;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

import java.util.ArrayList;
import java.util.List;

public final class APSentenceSegmenter extends AbstractBufferWordBreaker {

    // Characters that always separate words: zero width space and control characters.
    private static final UnicodeSet BREAK_CHARACTERS = new UnicodeSet("[\u200b[:Cc:]]").freeze();
    /**
     * Reused for every region: each region is decoded and then read back through getSegmentation
     * before the next decode call.
     */
    private GreedyNonPrimaryDecoder decoder;

    /**
     * Counts tokens added so far in the current getWordBreaks call and is reset there; addSentence
     * receives it as the token index that ends each sentence.
     */
    private int runningTokenIndex;

    public APSentenceSegmenter(LanguageCode language,
            HashedRuntimePerceptron perceptron,
            int beam,
            ISO15924 primaryScript,
            Dictionary hardDictionary) {
        decoder = new GreedyNonPrimaryDecoder(true);
        decoder.setBeam(beam);
        // The templates follow the identifiers stored with the model, and an identifier with no
        // FeatureEnum constant makes construction fail with RosetteRuntimeException.
        decoder.setFeatures(newFeatures(perceptron.getFeatureIds()));
        decoder.setModel(perceptron);
        decoder.setScript(primaryScript);
        decoder.setHardDictionary(hardDictionary);
    }

    @Override
    public void getWordBreaks(char[] input, final int start, final int length, int[] sentenceBreaks, int sentenceBreakCount, WordBreakResults results) {
        // Clearing first means the results hold only this buffer's tokens and sentences.
        results.clear();

        // Break offsets are absolute indexes into input, like start, and each sentence runs from
        // the previous break (or start) to the next break.
        int sentenceStart = start;
        runningTokenIndex = 0;

        boolean stopDueToEndOfBuffer = false;
        for (int sx = 0; sx < sentenceBreakCount && !stopDueToEndOfBuffer; sx++) {
            int sentenceBreak = sentenceBreaks[sx];
            // Example: start 10 and length 20 end the buffer at 30, so a break at 35 is clamped to
            // 30.
            if (sentenceBreak > start + length) {
                // The break lies beyond the buffer, so clamp it to the end of the buffer
                // and stop after this sentence.
                sentenceBreak = start + length;
                stopDueToEndOfBuffer = true;
            }

            // skip trailing space before break
            int sentenceEnd = sentenceBreak;
            // Example: a sentence "ab  " spanning 0 to 4 ends at 2, so its trailing spaces are
            // never decoded; an all-whitespace sentence shrinks to an empty region.
            while (sentenceEnd > sentenceStart && Character.isWhitespace(input[sentenceEnd - 1])) {
                sentenceEnd--;
            }
            int currentStart = sentenceStart;
            // The bound is inclusive so that charIdx reaching sentenceEnd flushes the last region.
            // Example: "ab", a zero width space, then "cd" over 0 to 5 decodes [0,2) and then
            // [3,5); two adjacent break characters pass decode an empty region.
            for (int charIdx = sentenceStart; charIdx <= sentenceEnd; charIdx++) {
                if (charIdx == sentenceEnd || BREAK_CHARACTERS.contains(input[charIdx])) {
                    // charIdx is the exclusive end of the region decoded here.
                    decoder.decode(input, currentStart, charIdx);
                    // Tokens are appended in the order reported and counted, so the sentence
                    // marker added afterwards covers all of them.
                    decoder.getSegmentation((startOffset, endOffset, analysis) -> {
                        results.addToken(startOffset, endOffset, analysis);
                        runningTokenIndex++;
                    });
                    // Breaker chars are "not part of any word". Set this here
                    // so that the following char will have new word bounds.
                    currentStart = charIdx + 1;
                }
            }
            // Tokens of a clamped, partial sentence are still added even though its marker is not.
            if (!stopDueToEndOfBuffer) {
                // Note that we don't add the last sentence break that we added
                // for the end of the buffer.
                results.addSentence(runningTokenIndex);
            }
            // Starting from the untrimmed break keeps the whitespace trimmed above out of the next
            // sentence's region too.
            sentenceStart = sentenceBreak;
        }
    }

    /**
     * Instantiates each class through its no-argument constructor, keeping the identifier order;
     * any failure is wrapped in RosetteRuntimeException.
     */
    private static FeatureTemplate[] newFeatures(String[] featureIdentifiers) {
        List<Class<? extends FeatureTemplate>> featureTemplateClasses = loadFeatureTemplateClasses(featureIdentifiers);
        FeatureTemplate[] templates =
                new FeatureTemplate[featureTemplateClasses.size()];
        for (int x = 0; x < featureTemplateClasses.size(); x++) {
            try {
                templates[x] = featureTemplateClasses.get(x).newInstance();
            } catch (Exception e) {
                throw new RosetteRuntimeException("Failed to obtain feature template object.", e);
            }
        }
        return templates;
    }

    /**
     * Identifiers must equal a FeatureEnum constant name exactly; duplicates are kept. An unknown
     * name raises "Feature not available", which the outer catch wraps again as "Failed to create
     * feature template for".
     */
    private static List<Class<? extends FeatureTemplate>> loadFeatureTemplateClasses(String[] featureIdentifiers) {
        List<Class<? extends FeatureTemplate>> featureTemplateClasses = new ArrayList<>();
        for (String identifier : featureIdentifiers) {
            try {
                FeatureEnum featureEnum;
                try {
                    featureEnum = FeatureEnum.valueOf(identifier);
                } catch (IllegalArgumentException e) {
                    throw new RosetteRuntimeException("Feature not available: " + identifier, e);
                }

                Class<? extends FeatureTemplate> ftc = featureEnum.
                        getFeatureTemplateClass();
                featureTemplateClasses.add(ftc);
            } catch (RuntimeException e) {
                throw new RosetteRuntimeException("Failed to create feature template for " + identifier, e);
            }
        }
        return featureTemplateClasses;
    }
}
