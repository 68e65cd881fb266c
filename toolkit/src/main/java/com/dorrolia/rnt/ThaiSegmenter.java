/*
 * Splits a Thai name string into space-separated segments and reports each segment's character
 * span. Input that already holds spaces is re-tokenised on whitespace. Person names without spaces
 * are split once at the longest given-name prefix or surname suffix found in two dictionaries.
 * Everything else falls back to ICU Thai word boundaries. A single lazily created instance holds
 * both dictionaries, which are loaded once from under the BT root directory.
 */
package com.dorrolia.rnt;

import com.dorrolia.internal.util.Endian;
import com.dorrolia.rni.match.Span;
import com.dorrolia.rnt.internal.Take5Utils;
import com.dorrolia.rosette.internal.take5.Take5Dictionary;
import com.dorrolia.rosette.internal.take5.Take5Match;
import com.dorrolia.shaded.com.ibm.icu.text.BreakIterator;
import com.dorrolia.shaded.com.ibm.icu.util.StringTokenizer;
import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.util.NEConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Segmenter for Thai.
 */
public final class ThaiSegmenter implements Segmenter {
    /**
     * Match lengths from this dictionary are used as split offsets counted from the start of the
     * name.
     */
    private final Take5Dictionary givenT5;
    /**
     * Queried with the reversed name, so its match lengths count back from the end of the name.
     */
    private final Take5Dictionary surnameT5;

    /**
     * Loads both dictionaries eagerly. The file names carry the platform's endianness string, so
     * the byte-order variant of each dictionary is read.
     */
    ThaiSegmenter() {
        String endian = Endian.getEndianString();
        String btRoot = new Pathnames().getBTRootDirectory();

        String givenDictPath = btRoot + "/rlpnc/data/rnt/ref/segmentation/tha/tha_PER_given_"
                + endian
                + ".bin";
        String surnameDictPath = btRoot + "/rlpnc/data/rnt/ref/segmentation/tha/tha_PER_surname_"
                + endian
                + ".bin";

        this.givenT5 = Take5Utils.loadT5dict(givenDictPath);
        this.surnameT5 = Take5Utils.loadT5dict(surnameDictPath);
    }

    @Override
    public SegmentationSpanResult segment(String input, int entityType) {
        StringBuilder sb = new StringBuilder();
        List<Span> spans = new ArrayList<Span>();

        // Only a space or U+3000 selects this branch. Other whitespace, such as a lone tab, goes
        // to the dictionary and ICU path, although the tokenizer below also splits on tabs.
        if (input.contains(" ")
                || input.contains("\u3000")) {
            StringTokenizer st = new StringTokenizer(input, " \t\n\r\f\u3000");

            int start = 0;
            int end = 0;

            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                end += token.length();
                sb.append(token);
                // Spans count only token characters, not separators, so "ab  cd" yields spans
                // (0,2) and (2,4) and the output "ab cd".
                spans.add(new Span(start, end));
                start = end;
                if (st.hasMoreTokens()) {
                    sb.append(" ");
                }
            }
        } else {
            // Dictionary lookup runs only for person names. Other types, and person names with no
            // dictionary match, fall through to ICU word breaks.
            if (entityType == NEConstants.NE_TYPE_PERSON) {
                Take5Match[] givenMatches = new Take5Match[input.length()];
                Take5Match[] surnameMatches = new Take5Match[input.length()];
                int givenMatchNum = givenT5.matchMultiple(input, givenMatches);
                int surnameMatchNum = surnameT5.matchMultiple(new StringBuilder(input).reverse().toString(), surnameMatches);

                // The last filled match is taken as the longest, and zero matches give a length of
                // 0.
                int longestGiven = givenMatchNum > 0 ? givenMatches[givenMatchNum - 1].getLength() : 0;
                int longestSurname = surnameMatchNum > 0 ? surnameMatches[surnameMatchNum - 1].getLength() : 0;
                if (givenMatchNum > 0 && surnameMatchNum > 0) {
                    // Ties go to the given name. Example: a 10-character name with longest given 4
                    // and longest surname 5 splits at 10 - 5 = 5.
                    if (longestSurname > longestGiven) {
                        return getDictionaryLookupSegmentation(input, input.length() - longestSurname);
                    } else {
                        return getDictionaryLookupSegmentation(input, longestGiven);
                    }
                } else if (surnameMatchNum > 0) {
                    return getDictionaryLookupSegmentation(input, input.length() - longestSurname);
                } else if (givenMatchNum > 0) {
                    return getDictionaryLookupSegmentation(input, longestGiven);
                }
            }

            // Default IBM ICU segmentation
            BreakIterator breaker = BreakIterator.getWordInstance(new Locale("th"));
            // ICU word boundaries. A space follows every segment except one that ends at the
            // input's end, and spans index the input directly.
            breaker.setText(input);
            int start = breaker.first();
            int end = breaker.next();
            while (end != BreakIterator.DONE) {
                sb.append(input, start, end);
                spans.add(new Span(start, end));
                if (end < (input.length())) {
                    sb.append(" ");
                }
                start = end;
                end = breaker.next();
            }
        }
        return new SegmentationSpanResult(sb.toString(), spans.toArray(new Span[0]));
    }

    private SegmentationSpanResult getDictionaryLookupSegmentation(String input, int segmentPoint) {
        // A split point of 0 or the full length means the whole input is one dictionary name, so
        // it stays one segment.
        if (segmentPoint == 0 || segmentPoint == input.length()) {
            return new SegmentationSpanResult(input, new Span[] {new Span(0, input.length())});
        }
        // Example: "abcdef" with point 2 gives "ab cdef" and spans (0,2), (2,6), which index the
        // input, not the spaced output.
        String segmented = input.substring(0, segmentPoint) + " " + input.substring(segmentPoint);
        Span[] twoSpans = new Span[2];
        twoSpans[0] = new Span(0, segmentPoint);
        twoSpans[1] = new Span(segmentPoint, input.length());
        return new SegmentationSpanResult(segmented, twoSpans);
    }

    // Lazy holder: Java magic to lazily create the holder.
    protected static final class LazyHolder {
        private LazyHolder() { }

        static final ThaiSegmenter INSTANCE = new ThaiSegmenter();
    }

    /**
     * The first call loads both dictionaries through the holder's class initialisation, which the
     * JVM runs once. An exception thrown there fails that call and every later call.
     */
    public static ThaiSegmenter getInstance() {
        return LazyHolder.INSTANCE;
    }
}
