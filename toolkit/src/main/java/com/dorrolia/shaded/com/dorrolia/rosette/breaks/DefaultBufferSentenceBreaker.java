/*
 * Finds sentence end offsets in a char buffer. A cloned ICU sentence break iterator proposes
 * boundaries, and a boundary is dropped when the text before it ends in an abbreviation. That
 * check uses an optional second break iterator and the character sets built in the static block.
 * If non-whitespace text follows the last kept boundary, the buffer end is added as one more
 * boundary.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

import com.dorrolia.shaded.com.ibm.icu.text.BreakIterator;
import com.dorrolia.shaded.com.ibm.icu.text.UnicodeSet;

import java.text.CharacterIterator;

import javax.swing.text.Segment;

public class DefaultBufferSentenceBreaker implements BufferSentenceBreaker {
    private static final UnicodeSet POST_ABBREV_SET = new UnicodeSet();
    private static final UnicodeSet TERM_SET;
    private static final UnicodeSet ABBREV_SET;
    private static final UnicodeSet NUMERIC_SET;
    /**
     * Each call works on clones of these prototypes, because a break iterator keeps the text it
     * was last given. A null abbreviation prototype turns the abbreviation check off.
     */
    private final BreakIterator protoBreaker;
    private final BreakIterator protoAbbrevBreaker;

    public DefaultBufferSentenceBreaker(BreakIterator protoBreaker, BreakIterator protoAbbrevBreaker) {
        this.protoBreaker = protoBreaker;
        this.protoAbbrevBreaker = protoAbbrevBreaker;
    }

    public int[] getSentenceBreaks(char[] data, int startOffset, int length) {
        // The initial capacity assumes one sentence per ten chars, so a length of 35 gives 3. Any
        // length under 10 gives 0 and falls back to 10, and the array doubles whenever it fills.
        int guessMaxResults = length / 10;
        if (guessMaxResults == 0) {
            guessMaxResults = 10;
        }

        int[] results = new int[guessMaxResults];
        int resultIndex = 0;
        BreakIterator breaker = (BreakIterator)this.protoBreaker.clone();
        BreakIterator abbrevBreaker = null;
        if (this.protoAbbrevBreaker != null) {
            abbrevBreaker = (BreakIterator)this.protoAbbrevBreaker.clone();
        }

        // A Segment's begin index is startOffset, so every boundary the breaker returns is an
        // absolute index into data.
        Segment breakInput = new Segment(data, startOffset, length);
        breaker.setText((CharacterIterator)breakInput);
        int start = breaker.first();

        for (int end = breaker.next(); end != -1; end = breaker.next()) {
            // A dropped boundary still becomes start, so the next piece is checked on its own and
            // the two pieces end up in one sentence.
            if (!endsWithAbbrev(abbrevBreaker, data, start, end)) {
                if (resultIndex >= results.length) {
                    int[] newResults = new int[results.length * 2];
                    System.arraycopy(results, 0, newResults, 0, results.length);
                    results = newResults;
                }

                results[resultIndex++] = end;
            }

            start = end;
        }

        if (resultIndex == 0) {
            // No boundary was kept, so the whole range is one sentence. An empty range returns
            // just startOffset.
            return new int[]{length + startOffset};
        } else {
            int lastBoundary = results[resultIndex - 1];
            boolean allResidueWhite = true;

            int totalBreaks;
            for(totalBreaks = lastBoundary; totalBreaks < startOffset + length; ++totalBreaks) {
                if (!Character.isWhitespace(data[totalBreaks])) {
                    allResidueWhite = false;
                    break;
                }
            }

            totalBreaks = resultIndex;
            // Trailing text that is not only whitespace, such as a last piece ending in an
            // abbreviation, becomes a final sentence. Trailing whitespace alone is left out of
            // every sentence.
            if (!allResidueWhite) {
                ++totalBreaks;
            }

            int[] finalResult = new int[totalBreaks];
            System.arraycopy(results, 0, finalResult, 0, resultIndex);
            if (!allResidueWhite) {
                finalResult[totalBreaks - 1] = length + startOffset;
            }

            return finalResult;
        }
    }

    public int[] getSentenceBreaks(CharSequence data) {
        char[] dataInArray = data.toString().toCharArray();
        return getSentenceBreaks(dataInArray, 0, data.length());
    }

    /**
     * The run counts as an abbreviation only when the abbreviation breaker's first boundary is
     * exactly start + length, meaning it sees no break inside the run.
     */
    private static boolean isAbbrev(BreakIterator abbrevBreaker, char[] text, int start, int length) {
        abbrevBreaker.setText((CharacterIterator)(new Segment(text, start, length)));
        int abbrevEnd = abbrevBreaker.next();
        return abbrevEnd != -1 && abbrevEnd == start + length;
    }

    /**
     * Steps back from end over trailing whitespace and closing punctuation, and stops unless a
     * terminator sits there. It then steps back over letters, digits and terminators to the run's
     * first char. For the piece "Dr. ", e stops after the period and s reaches the D, so "Dr." is
     * tested. If that test fails, isNumberPlusAbbrev gets a second try.
     */
    private static boolean endsWithAbbrev(BreakIterator abbrevBreaker, char[] text, int start, int end) {
        if (abbrevBreaker == null) {
            return false;
        } else {
            int e;
            for(e = end; e > start && POST_ABBREV_SET.contains(text[e - 1]); --e) {
                ;
            }

            if (e > start && TERM_SET.contains(text[e - 1])) {
                int s;
                for(s = e - 1; s >= start && ABBREV_SET.contains(text[s]); --s) {
                    ;
                }

                if (s < start || !ABBREV_SET.contains(text[s])) {
                    ++s;
                }

                int len = e - s;
                return len > 1 && isAbbrev(abbrevBreaker, text, s, len) || isNumberPlusAbbrev(abbrevBreaker, text, e, s);
            } else {
                return false;
            }
        }
    }

    /**
     * Strips leading digits and then terminators, so "5.Aug." is tested as "Aug.". A remainder of
     * one char or none never counts as an abbreviation.
     */
    private static boolean isNumberPlusAbbrev(BreakIterator abbrevBreaker, char[] text, int e, int s) {
        while(s < e && NUMERIC_SET.contains(text[s])) {
            ++s;
        }

        while(s < e && TERM_SET.contains(text[s])) {
            ++s;
        }

        int len = e - s;
        return len > 1 && isAbbrev(abbrevBreaker, text, s, len);
    }

    static {
        // Each set is frozen, which makes it immutable so that all instances can share it.
        POST_ABBREV_SET.applyPattern("[[\\p{Whitespace}][\\p{Sentence_Break = Close}]]");
        POST_ABBREV_SET.freeze();
        TERM_SET = new UnicodeSet();
        TERM_SET.applyPattern("[[\\p{Sentence_Break = ATerm}] [\\p{Sentence_Break = STerm}]]");
        TERM_SET.freeze();
        ABBREV_SET = new UnicodeSet();
        ABBREV_SET.applyPattern("[[\\p{Word_Break = ALetter}][\\p{Sentence_Break = ATerm}][\\p{Sentence_Break = STerm}][\\p{Word_Break = Numeric}]]");
        ABBREV_SET.freeze();
        NUMERIC_SET = new UnicodeSet();
        NUMERIC_SET.applyPattern("[[\\p{Word_Break = Numeric}]]");
        NUMERIC_SET.freeze();
    }
}
