/*
 * Runs two tracking normalizers on a range of a char array and checks both the output text and the
 * offsets. The offsets map each output char, plus the end, to a position in the input buffer. The
 * run helper supplies fixed 64-char output and 65-entry offset buffers. It copies back as many
 * offsets as the caller's array holds, up to the output length plus one.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class TrackingNormalizerTest {

    private static String run(TrackingNormalizer normalizer, String text, int offset, int[] offsets) {
        char[] out = new char[64];
        int[] all = new int[65];
        int length = normalizer.normalize(text.toCharArray(), offset, text.length() - offset, out, all);
        // The normalizer returns the output length; the entry after the last output char holds the
        // end position.
        System.arraycopy(all, 0, offsets, 0, Math.min(offsets.length, length + 1));
        return new String(out, 0, length);
    }

    @Test
    void icuNormalizesTheGivenRangeInTheModeSet() {
        // Half-width katakana KA becomes full-width; offsets are positions in the buffer.
        int[] offsets = new int[4];
        // From index 1 the input is b, the half-width KA and d. The offsets 1, 2 and 3 and the end
        // 4 count from the start of the whole buffer, not from the range.
        assertEquals("b\u30abd", run(new ICUTrackingNormalizer(), "ab\uff76d", 1, offsets));
        assertArrayEquals(new int[] {1, 2, 3, 4}, offsets);

        ICUTrackingNormalizer nfc = new ICUTrackingNormalizer();
        nfc.setMode("nfc");
        // The fi ligature has only a compatibility decomposition, so NFC leaves it as one char.
        assertEquals("\ufb01", run(nfc, "\ufb01", 0, new int[2]));
    }

    @Test
    void spacesBesideHanAreDroppedWithBufferOffsets() {
        TrivialTrackingNormalizer normalizer = new TrivialTrackingNormalizer();
        normalizer.setRemoveSpaceInHanzi(true);
        // U+20000 is a Han character outside the basic plane.
        int[] offsets = new int[5];
        // From index 1 the input is 中, a space, the surrogate pair, a space and 一, and both spaces
        // sit next to Han characters. The offsets come out as 中 at 1, the pair at 3 and 4
        // (skipping 2), 一 at 6 (skipping 5), and the end at 7.
        assertEquals("\u4e2d\ud840\udc00\u4e00", run(normalizer, "x\u4e2d \ud840\udc00 \u4e00", 1, offsets));
        assertEquals("[1, 3, 4, 6, 7]", Arrays.toString(offsets));
    }
}
