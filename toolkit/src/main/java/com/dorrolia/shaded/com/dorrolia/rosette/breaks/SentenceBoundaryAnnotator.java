/*
 * Marks sentence spans by turning the end offsets from a BufferSentenceBreaker into consecutive
 * Sentence ranges, with the first range starting at 0. Any range longer than MAX_SENTENCE_LENGTH
 * is split into chunks. The breaker is built either by BreakerFactory from a language and case
 * setting, or from caller-supplied compiled rules. An AnnotatedText that already has sentences is
 * returned unchanged.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

import com.dorrolia.rosette.dm.AnnotatedText;
import com.dorrolia.rosette.dm.Annotator;
import com.dorrolia.rosette.dm.ListAttribute;
import com.dorrolia.rosette.dm.Sentence;
import com.dorrolia.shaded.com.ibm.icu.text.RuleBasedBreakIterator;
import com.dorrolia.util.LanguageCode;

/**
 * Annotates sentence spans within text.
 */
public class SentenceBoundaryAnnotator implements Annotator {

    private static final int MAX_SENTENCE_LENGTH = 10000;
    private BufferSentenceBreaker breaker;

    SentenceBoundaryAnnotator(LanguageCode language, boolean caseSensitive) {
        BreakerFactory breakerFactory = new BreakerFactory();
        breaker = breakerFactory.createBufferSentenceBreaker(language, caseSensitive);
    }

    SentenceBoundaryAnnotator(RuleBasedBreakIterator rules, RuleBasedBreakIterator subrules) {
        breaker = new DefaultBufferSentenceBreaker(rules, subrules);
    }

    @Override
    public AnnotatedText annotate(CharSequence input) {
        // Each break ends a sentence, and the next sentence starts there. A repeated break yields
        // an empty sentence, and any text after the last break gets no sentence.
        int[] breaks = breaker.getSentenceBreaks(input);
        int cur = 0;
        ListAttribute.Builder<Sentence> listBuilder = new ListAttribute.Builder<Sentence>(
                Sentence.class);
        for (int endOffset : breaks) {
            // Split overlong sentences into chunks of at most MAX_SENTENCE_LENGTH chars,
            // without cutting a surrogate pair.
            int maxEndOffset = endOffset;
            // Worked example with a single break at 25000: the chunks are 0–10000, then
            // 10000–20000, then 20000–25000. After that, cur equals endOffset and the loop ends.
            do {
                if ((endOffset - cur) > MAX_SENTENCE_LENGTH) {
                    endOffset = cur + MAX_SENTENCE_LENGTH;
                    // If the chunk would end on a high surrogate, it ends one char earlier, so the
                    // pair begins the next chunk.
                    if (Character.isHighSurrogate(input.charAt(endOffset - 1))) {
                        endOffset--;
                    }
                }
                listBuilder.add(new Sentence.Builder(cur, endOffset).build());
                cur = endOffset;
                endOffset = Math.min(endOffset + MAX_SENTENCE_LENGTH, maxEndOffset);
            } while (cur < endOffset);
        }
        AnnotatedText.Builder textBuilder = new AnnotatedText.Builder();
        textBuilder.data(input);
        textBuilder.sentences(listBuilder.build());
        return textBuilder.build();
    }

    @Override
    public AnnotatedText annotate(AnnotatedText input) {
        if (input.getSentences() != null) {
            return input;
        }
        return annotate(input.getData());
    }
}
