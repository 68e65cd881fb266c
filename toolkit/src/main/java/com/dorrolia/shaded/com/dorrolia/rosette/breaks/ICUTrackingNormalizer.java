/*
 * Normalizes a char range with ICU (NFKC by default) while recording, for each output char, the
 * input position it came from, so positions in the output can be mapped back to the input.
 * normalize first runs a quick check, and a range that is already normalized is handed to the
 * superclass. Otherwise it alternates between two steps. It copies spans that pass the quick
 * check, with one offset per char. It then normalizes the segment up to findNextBoundary,
 * optionally dropping whitespace. At the end it adds a closing offset and shifts every offset by
 * the range start.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

import com.dorrolia.shaded.com.ibm.icu.text.Normalizer;
import com.dorrolia.shaded.com.ibm.icu.text.Normalizer2;

/**
 * A tracking normalizer.
 */
@Deprecated
public class ICUTrackingNormalizer extends TrivialTrackingNormalizer {
    private Normalizer2 norm;
    private String mode = "nfkc";
    /**
     * Output text for the current call, copied into outputBuffer at the end. All three builders
     * are recreated on each normalize call, so calls on one instance must not overlap.
     */
    private StringBuilder retBuf;
    private StringBuilder normalizedBuffer;
    /**
     * Holds the whole input range. writeNoSpacesQuickCheckSpan reads its length through this field
     * to know where the range ends.
     */
    private StringBuilder inputBuffer;
    /**
     * Number of chars written so far, which is also the next free slot in originalOffsets.
     */
    private int normLength;
    /**
     * Records whether the last written code point was Hanzi or whitespace. Both flags start true
     * on each call, so whitespace at the very start is dropped when removeSpaceInHanzi is set.
     */
    private boolean prevHanzi;
    private boolean prevWhiteSpace;

    /**
     * Default constructor.
     */
    public ICUTrackingNormalizer() {
        // The normalizer is built here from the current mode and rebuilt by setMode; ICU looks
        // up the named data ("nfkc" by default) with composition.
        norm = Normalizer2.getInstance(null, mode, Normalizer2.Mode.COMPOSE);
    }

    /**
     * Delegates to the superclass normalize; used when the whole range passes the quick check.
     */
    private int trivialNormalize(char[] inputBuffer, int offset, int length,
                                 char[] outputBuffer, int[] originalOffsets) {
        return super.normalize(inputBuffer, offset, length, outputBuffer, originalOffsets);
    }

    @Override
    public int normalize(char[] buffer, int offset, int length,
                         char[] outputBuffer, int[] originalOffsets) {
        retBuf = new StringBuilder();
        inputBuffer = new StringBuilder();
        normalizedBuffer = new StringBuilder();
        prevHanzi = true;
        prevWhiteSpace = true;
        inputBuffer.append(buffer, offset, length);

        // Only YES skips the segment work; NO and MAYBE both go through the span and segment loop.
        boolean alreadyNorm = norm.quickCheck(inputBuffer) == Normalizer.YES;
        if (alreadyNorm) {
            return trivialNormalize(buffer, offset, length, outputBuffer, originalOffsets);
        }

        int i = 0;
        normLength = 0;
        while (i < length) {
            // Length of the leading part of the remaining text that is already normalized. It may
            // be 0, in which case the segment step runs directly.
            int trivialLength = norm.spanQuickCheckYes(inputBuffer.subSequence(i, length));
            if (trivialLength > 0) {
                int writeLength = Math.min(trivialLength, length - i);
                if (removeSpaceInHanzi) {
                    writeNoSpacesQuickCheckSpan(inputBuffer.subSequence(i, i + writeLength), i, originalOffsets);
                } else {
                    writeSpacesQuickCheckSpan(inputBuffer.subSequence(i, i + writeLength), i, originalOffsets);
                }
                i += trivialLength;
            }
            // Stops once the clean span has reached the end; otherwise i now sits at text that
            // needs normalizing.
            if (i > length - 1) {
                break;
            }
            // End of the segment to normalize. While i is inside the range, findNextBoundary
            // returns a position past i, so the loop always advances.
            int boundary = findNextBoundary(i, inputBuffer);
            if (boundary <= length) {
                normalizeAndAttendSpaces(inputBuffer.subSequence(i, boundary), i, originalOffsets);
                i = boundary;
            }
        }
        // Closing entry: the slot after the last output char holds the end of the input range, so
        // originalOffsets needs room for normLength + 1 entries.
        originalOffsets[normLength] = length;
        // Offsets so far count from the start of the range; like the copy path, report positions
        // in the buffer.
        for (int x = 0; x <= normLength; x++) {
            originalOffsets[x] += offset;
        }
        // Checks that offsets never decrease, only when Java assertions are enabled; the closing
        // entry is not checked.
        assertIndicesRational(originalOffsets, normLength);
        retBuf.getChars(0, retBuf.length(), outputBuffer, 0);

        return normLength;
    }

    /**
     * Steps forward one code point at a time and stops at the first position where ICU reports a
     * boundary before the char there or after the char just passed. If no such position is found,
     * the segment runs to len.
     */
    private int findNextBoundary(int nextBoundary, StringBuilder inputBuffer) {
        int len = inputBuffer.length();
        boolean found = false;
        while (nextBoundary < len - 1) {
            int codePoint = inputBuffer.codePointAt(nextBoundary);
            int charLen = Character.charCount(codePoint);
            nextBoundary += charLen;
            if (nextBoundary >= len) {
                continue;
            }
            codePoint = inputBuffer.codePointAt(nextBoundary);
            if (norm.hasBoundaryBefore(codePoint) || norm.hasBoundaryAfter(inputBuffer.codePointAt(nextBoundary - 1))) {
                found = true;
                break;
            }
        }
        if (nextBoundary == len - 1) {
            if (!found) {
                if (norm.hasBoundaryAfter(inputBuffer.codePointAt(nextBoundary))) {
                    found = true;
                    nextBoundary += Character.charCount(inputBuffer.codePointAt(nextBoundary));
                }
            }
        }
        if (!found) {
            return len;
        }
        return nextBoundary;
    }

    private void normalizeAndAttendSpaces(CharSequence input, int originalOffset, int[] offsets) {
        // ICU replaces the builder's contents with the normalized segment, so one builder is
        // reused for every segment.
        normalizedBuffer = norm.normalize(input, normalizedBuffer);
        // If the length is unchanged, each output char keeps its own input position. Otherwise
        // every output char maps to the segment start.
        if (normalizedBuffer.length() == input.length()) {
            if (removeSpaceInHanzi) {
                writeNoSpacesQuickCheckSpan(normalizedBuffer, originalOffset, offsets);
            } else {
                writeSpacesQuickCheckSpan(normalizedBuffer, originalOffset, offsets);
            }
        } else {
            if (removeSpaceInHanzi) {
                writeNoSpacesNormalized(normalizedBuffer, originalOffset, offsets);
            } else {
                writeSpacesNormalized(normalizedBuffer, originalOffset, offsets);
            }
        }
    }

    private void writeNoSpacesNormalized(StringBuilder normalized,
                                         int originalOffset, int[] offsets) {
        // Drops whitespace that follows whitespace or Hanzi; both halves of a surrogate pair get
        // the segment start offset.
        int i = 0;
        while (i < normalized.length()) {
            int codePoint = normalized.codePointAt(i);
            if (Character.isWhitespace(codePoint) && (prevWhiteSpace || prevHanzi)) {
                i++;
                continue;
            } else {
                offsets[normLength] = originalOffset;
                retBuf.append(normalized.charAt(i));
                normLength++;
                if (Character.charCount(codePoint) == 2) {
                    offsets[normLength] = originalOffset;
                    retBuf.append(normalized.charAt(i + 1));
                    normLength++;
                }
                i += Character.charCount(codePoint);
                prevHanzi = hanzi(codePoint);
                prevWhiteSpace = Character.isWhitespace(codePoint);
            }
        }
    }

    private void writeSpacesNormalized(StringBuilder normalized,
                                       int originalOffset, int[] offsets) {
        // Example: a segment at input index 3 that normalizes to two chars yields offsets 3, 3.
        for (int i = 0; i < normalized.length(); i++) {
            offsets[normLength] = originalOffset;
            retBuf.append(normalized.charAt(i));
            normLength++;
        }
    }

    private void writeNoSpacesQuickCheckSpan(CharSequence inputBuffer, int originalOffset, int[] offsets) {
        // Copies a clean span char by char with offsets originalOffset + i, collapsing each
        // whitespace run to at most its first char.
        for (int i = 0; i < inputBuffer.length();) {
            int codePoint = Character.codePointAt(inputBuffer, i);
            if (Character.isWhitespace(codePoint)) {
                int spacesInARow = whiteSpaceTest(inputBuffer.subSequence(i, inputBuffer.length()));
                // Offset of the run's last whitespace; for example, span start 0 with a run of two
                // at i = 2 gives 3. The slot is filled before the keep or drop decision, so a
                // dropped space leaves it to be overwritten by the next write.
                offsets[normLength] = originalOffset + spacesInARow + i - 1;
                // Keeps one space only after a char that is neither whitespace nor Hanzi, and only
                // when the run does not reach the last char of the whole range. this.inputBuffer
                // is the full range, not this span.
                if (!prevWhiteSpace && !prevHanzi && i + originalOffset + spacesInARow < this.inputBuffer.length() - 1) {
                    retBuf.append(inputBuffer.charAt(i));
                    normLength++;
                }
                i += spacesInARow;
                prevWhiteSpace = true;
                prevHanzi = false;
            } else {
                prevHanzi = hanzi(codePoint);
                int charLen = Character.charCount(codePoint);
                offsets[normLength] = originalOffset + i;
                retBuf.append(inputBuffer.charAt(i));
                normLength++;
                if (charLen == 2) {
                    offsets[normLength] = originalOffset + i + 1;
                    retBuf.append(inputBuffer.charAt(i + 1));
                    normLength++;
                }
                prevWhiteSpace = false;
                i += charLen;
            }
        }
    }

    private void writeSpacesQuickCheckSpan(CharSequence inputBuffer, int originalOffset, int[] offsets) {
        // Each char maps to its own position; for example, a span at 5 of length 2 gives offsets 5
        // and 6.
        for (int i = 0; i < inputBuffer.length(); i++) {
            offsets[normLength] = originalOffset + i;
            retBuf.append(inputBuffer.charAt(i));
            normLength++;
        }
    }

    private static boolean assertIndicesRational(int[] originalOffsets, int outputIndex) {
        int prev = -1;
        for (int x = 0; x < outputIndex; x++) {
            assert originalOffsets[x] >= prev: "Original offsets go backwards ";
            prev = originalOffsets[x];
        }
        return true;
    }

    /**
     * Set the mode for this instance.
     * @param mode the necessary mode for the normalization.
     */
    public void setMode(String mode) {
        this.mode = mode;
        // Rebuilds the ICU instance, so the new data name (such as "nfc" or "nfkc_cf") applies
        // from the next normalize call.
        norm = Normalizer2.getInstance(null, mode, Normalizer2.Mode.COMPOSE);
    }

    // Counts the whitespace characters at the start of the sequence.
    private static int whiteSpaceTest(CharSequence substr) {
        // Example: "  x" gives 2, and a sequence starting with a non-space gives 0.
        int i;
        for (i = 0; i < substr.length() && Character.isWhitespace(substr.charAt(i)); i++) {
        }
        return i;
    }
}
