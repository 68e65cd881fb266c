/*
 * Copies a slice of text into outBuffer and, when offsets is given, records for each output char
 * the input index it came from. One closing entry marks the input end, so offsets needs room for
 * the output length plus one. With removeSpaceInHanzi set, it walks code points instead and drops
 * whitespace around hanzi.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

import com.dorrolia.internal.util.ISO15924Utils;
import com.dorrolia.shaded.com.ibm.icu.text.UCharacterIterator;
import com.dorrolia.util.ISO15924;

/**
 * Trivial tracking normalization, e.g. copy, optional deletion of space in hanzi.
 * @deprecated
 */
@Deprecated
public class TrivialTrackingNormalizer implements TrackingNormalizer {
    protected boolean removeSpaceInHanzi;

    @Override
    public int normalize(char[] input, int iOffset, int inLen, char[] outBuffer, int[] offsets) {
        int outIndex;
        if (!removeSpaceInHanzi) {
            System.arraycopy(input, iOffset, outBuffer, 0, inLen);
            outIndex = inLen;
            if (offsets != null) {
                // Plain copy: iOffset 4 and inLen 3 give offsets 4, 5, 6, 7.
                for (int x = 0; x <= inLen; x++) {
                    offsets[x] = x + iOffset;
                }
            }
        } else {
            UCharacterIterator charIterator = UCharacterIterator.getInstance(input, iOffset, iOffset + inLen);
            int ci;
            outIndex = 0;
            // Starting as true drops any leading whitespace; it changes only for kept code points,
            // so it tracks the last char written.
            boolean prevHanzi = true;
            do {
                int origIndex = charIterator.getIndex() + iOffset;
                ci = charIterator.nextCodePoint();
                // drop whitespace if the previous character is hanzi, or the next one is
                // hanzi, whitespace or the end of the input
                if (ci != -1) {
                    // Example: hanzi, space, hanzi yields the two hanzi alone, since the space
                    // follows a hanzi.
                    if (Character.isWhitespace(ci) && removeSpaceInHanzi) {
                        boolean remove = prevHanzi;
                        if (!remove) {
                            int nextcp = charIterator.currentCodePoint();
                            // if nextcp terminates the string, no point in outputting the space, so just
                            // continue on for another character, which will terminate the loop.
                            if (nextcp == -1) {
                                // Since ci is not -1, the loop runs again, and the next read
                                // returns -1 and ends it.
                                continue;
                            }
                            remove = Character.isWhitespace(nextcp) || hanzi(nextcp);
                        }
                        if (remove) {
                            continue;
                        }
                    }
                    prevHanzi = hanzi(ci);
                    // A supplementary code point fills two output chars, mapped to origIndex and
                    // origIndex + 1.
                    if (Character.charCount(ci) == 2) {
                        Character.toChars(ci, outBuffer, outIndex);
                        if (offsets != null) {
                            offsets[outIndex] = origIndex;
                            offsets[outIndex + 1] = origIndex + 1;
                        }
                        outIndex += 2;
                    } else {
                        outBuffer[outIndex] = (char) ci;
                        if (offsets != null) {
                            offsets[outIndex] = origIndex;
                        }
                        ++outIndex;
                    }
                }
            } while (ci != -1);
            if (offsets != null) {
                // Closing entry one past the last consumed input char.
                offsets[outIndex] = charIterator.getIndex() + iOffset;
            }
        }
        return outIndex;
    }

    protected static boolean hanzi(int codePoint) {
        ISO15924 script = ISO15924Utils.scriptForCodePoint(codePoint);
        // exclude U+FF01 to U+FF60
        return (script == ISO15924.Hani && (codePoint < 0xFF01 || codePoint > 0xFF60));
    }

    @Override
    public boolean isRemoveSpaceInHanzi() {
        return removeSpaceInHanzi;
    }

    @Override
    public void setRemoveSpaceInHanzi(boolean removeSpaceInHanzi) {
        this.removeSpaceInHanzi = removeSpaceInHanzi;
    }
}
