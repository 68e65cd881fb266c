/*
 * Splits a Korean word into compound components with the Korean word segmenter. The constructor
 * builds the segmenter from a model directory under a license checker, and process records the
 * pieces on the analysis it is given.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.InternalKoreanAnalysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.LicenseChecker;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.APSentenceSegmenter;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.SegmentationTokenizerFactory;
import com.dorrolia.shaded.com.dorrolia.rosette.breaks.WordBreakResults;
import com.dorrolia.util.LanguageCode;

import java.nio.file.Path;

/**
 * Splits Korean words into compound components using the Korean word segmenter.
 */
class KoreanDecompounder {
    final APSentenceSegmenter segmenter;

    KoreanDecompounder(LicenseChecker licenseChecker, Path modelDirectory) {
        SegmentationTokenizerFactory segmentationTokenizerFactory = new SegmentationTokenizerFactory(licenseChecker);
        segmentationTokenizerFactory.setDictionaryDirectory(modelDirectory);

        this.segmenter = segmentationTokenizerFactory.createSegmenter(LanguageCode.KOREAN, null);
    }

    void process(String surfaceForm, InternalKoreanAnalysis analysis) {
        // The whole word is passed as one segment ending at its length, so breaks can only fall
        // inside it.
        WordBreakResults breaks = new WordBreakResults(surfaceForm.length());
        segmenter.getWordBreaks(surfaceForm.toCharArray(), 0, surfaceForm.length(),
                new int[] {surfaceForm.length()}, 1, breaks);
        // A single piece leaves the analysis's components untouched. With two or more, each piece
        // is the substring between its start and end offsets; for example, offsets 0–2 and 2–4 on
        // a four-character word give two components.
        if (breaks.getWordCount() > 1) {
            String[] components = new String[breaks.getWordCount()];
            for (int wx = 0; wx < breaks.getWordCount(); wx++) {
                components[wx] = surfaceForm.substring(breaks.getStartOffsets()[wx], breaks.getEndOffsets()[wx]);
            }
            analysis.setCompoundComponents(components);
        }
    }
}
