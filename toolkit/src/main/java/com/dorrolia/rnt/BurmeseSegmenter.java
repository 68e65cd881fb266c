package com.dorrolia.rnt;

import com.dorrolia.rni.match.Span;
import com.dorrolia.shaded.com.ibm.icu.text.BreakIterator;
import com.dorrolia.shaded.com.ibm.icu.util.StringTokenizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Segmenter for Burmese. Input without spaces is split at word boundaries found by a word break iterator; input that already
 * contains spaces is split on whitespace. The segments are joined with single spaces.
 */
public class BurmeseSegmenter implements Segmenter {

    @Override
    public SegmentationSpanResult segment(String input, int entityType) {
        StringBuilder sb = new StringBuilder();
        List<Span> spans = new ArrayList<>();

        // Input that already contains spaces is split on whitespace instead of by the word breaker.
        if (!input.contains(" ") && !input.contains("\u3000")) {
            // If there are no spaces, use the breaker iterator
            BreakIterator breaker = BreakIterator.getWordInstance(new Locale("my"));
            breaker.setText(input);
            int start = breaker.first();
            for (int end = breaker.next(); end != BreakIterator.DONE; end = breaker.next()) {
                // Spans refer to offsets in the input, not in the output, which gains a space
                // between segments.
                sb.append(input, start, end);
                spans.add(new Span(start, end));
                // No trailing space is added after the final segment.
                if (end < input.length()) {
                    sb.append(" "); // separate the segments with a space
                }
                start = end;
            }
        } else {
            // If there are spaces then use the StringTokenizer
            StringTokenizer st = new StringTokenizer(input, " \t\n\r\f\u3000");
            // In this branch spans count only token characters, skipping the removed whitespace:
            // for "ab  cd" the spans are 0-2 and 2-4, not input offsets.
            int start = 0;
            int end = 0;
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                end += token.length();
                sb.append(token);
                spans.add(new Span(start, end));
                start = end;
                if (st.hasMoreTokens()) {
                    sb.append(" "); // Inject a space because it does not come back from the StringTokenizer
                }
            }
        }

        return new SegmentationSpanResult(sb.toString(), spans.toArray(new Span[0]));
    }

    /**
     * Holder idiom: the instance is created on first call to getInstance, and the JVM makes that
     * creation thread-safe.
     */
    protected static final class LazyHolder {
        static final BurmeseSegmenter INSTANCE = new BurmeseSegmenter();

        private LazyHolder() {
            //empty
        }
    }

    public static BurmeseSegmenter getInstance() {
        return LazyHolder.INSTANCE;
    }
}
