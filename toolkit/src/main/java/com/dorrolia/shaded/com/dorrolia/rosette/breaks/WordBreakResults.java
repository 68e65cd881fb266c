/*
 * Collects word-break output in parallel growable arrays. It holds token start and end offsets
 * with their analyses, used up to wordCount, and sentence start indices into those arrays, used up
 * to sentenceCount. Getters return the backing arrays themselves, so entries past the counts are
 * leftovers or unused capacity. equals compares only the used prefixes, and clone gives separate
 * arrays.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;

import java.util.Arrays;
import java.util.Objects;

/**
 * Return Wrapper for word breaking results.
 * @deprecated
 */
@Deprecated
public class WordBreakResults {
    int[] startOffsets;
    int[] endOffsets;
    int[] sentenceOffsets;
    Analysis[] analyses;
    int wordCount;
    int sentenceCount;

    public WordBreakResults(int textLength) {
        // This is just a guess for initial allocation. Actuals are what we find.
        int guessedTokenCount = textLength / 5;
        if (guessedTokenCount == 0) {
            guessedTokenCount = 10;
        }
        startOffsets = new int[guessedTokenCount];
        endOffsets = new int[guessedTokenCount];
        sentenceOffsets = new int[guessedTokenCount];
        analyses = new Analysis[guessedTokenCount];
    }

    protected int currentAllocatedSize() {
        return startOffsets.length;
    }

    /**
     * Clear, without deleting the arrays.
     */
    public void clear() {
        // Later adds overwrite old entries, which the getters still expose until then.
        wordCount = 0;
        sentenceCount = 0;
    }

    /**
     * Add a token with whatever POS we have.
     * @param start token start
     * @param end token end
     * @param analysis analysis.
     */
    public void addToken(int start, int end, Analysis analysis) {
        reallocate();
        startOffsets[wordCount] = start;
        endOffsets[wordCount] = end;
        analyses[wordCount] = analysis;
        wordCount++;
    }

    protected void reallocate() {
        // Grows the three token arrays together by doubling once wordCount reaches capacity; the
        // fifth add to 4 slots moves them to 8. sentenceOffsets grows on its own in addSentence.
        if (wordCount >= startOffsets.length) {
            int[] newStart = new int[startOffsets.length * 2];
            System.arraycopy(startOffsets, 0, newStart, 0, startOffsets.length);
            startOffsets = newStart;

            int[] newEnd = new int[endOffsets.length * 2];
            System.arraycopy(endOffsets, 0, newEnd, 0, endOffsets.length);
            endOffsets = newEnd;

            Analysis[] newPos = new Analysis[analyses.length * 2];
            System.arraycopy(analyses, 0, newPos, 0, analyses.length);
            analyses = newPos;
        }
    }

    /**
     * Record the index in startOffsets where a sentence begins.
     * @param tokenIndex the index in the token arrays.
     */
    public void addSentence(int tokenIndex) {
        if (sentenceCount >= sentenceOffsets.length) {
            int[] newSentences = new int[sentenceOffsets.length * 2];
            System.arraycopy(sentenceOffsets, 0, newSentences, 0, sentenceOffsets.length);
            sentenceOffsets = newSentences;
        }
        // tokenIndex is stored as given, with no check against wordCount.
        sentenceOffsets[sentenceCount++] = tokenIndex;
    }

    public int[] getStartOffsets() {
        return startOffsets;
    }

    public int[] getEndOffsets() {
        return endOffsets;
    }

    public int[] getSentenceOffsets() {
        return sentenceOffsets;
    }

    public Analysis[] getAnalyses() {
        return analyses;
    }

    public int getWordCount() {
        return wordCount;
    }

    public int getSentenceCount() {
        return sentenceCount;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        WordBreakResults other = (WordBreakResults) obj;

        // Capacities and entries past the counts are ignored, so results with different array
        // lengths can be equal; Objects.equals lets null analyses match.
        if (other.sentenceCount != sentenceCount) {
            return false;
        }
        if (other.wordCount != wordCount) {
            return false;
        }
        for (int x = 0; x < wordCount; x++) {
            if (other.startOffsets[x] != startOffsets[x]) {
                return false;
            }
            if (other.endOffsets[x] != endOffsets[x]) {
                return false;
            }
            if (!Objects.equals(other.analyses[x], analyses[x])) {
                return false;
            }
        }
        for (int x = 0; x < sentenceCount; x++) {
            if (other.sentenceOffsets[x] != sentenceOffsets[x]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // A constant stays consistent with equals, since equal objects then always share a hash.
        return 1;
    }

    @Override
    public String toString() {
        // Prints whole arrays, including slots past the counts.
        return "Word count: " + wordCount + ", Starts: "
                + Arrays.toString(startOffsets) + ", Ends: "
                + Arrays.toString(endOffsets) + ", Pos: "
                + Arrays.toString(analyses) + ", SentenceCount: "
                + sentenceCount + ", Sentences: "
                + Arrays.toString(sentenceOffsets);
    }

    /**
     * Create a clone of this object. Note that the copies do not share arrays.
     * @return the clone.
     * @deprecated
     */
    @Override
    @Deprecated
    public Object clone() {
        try {
            WordBreakResults clone = (WordBreakResults) super.clone();
            clone.startOffsets = startOffsets.clone();
            clone.endOffsets = endOffsets.clone();
            clone.sentenceOffsets = sentenceOffsets.clone();
            // Array clones are shallow, so both copies share the same Analysis objects.
            clone.analyses = analyses.clone();
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
