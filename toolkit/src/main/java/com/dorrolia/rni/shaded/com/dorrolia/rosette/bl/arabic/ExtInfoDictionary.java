package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.internal.util.MappedPathCache;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.file.Path;

/**
 * An extended information dictionary looks up cookies such as lemma, root, etc. and
 * returns them as strings. The dictionary file is memory mapped.
 * The header holds the generation time and a table of file offsets selected by the
 * highest two bits of a cookie.
 * Each string is stored as a 16-bit length followed by 16-bit characters. The length is
 * xored with its byte offset and the generation time; each character is xored with a
 * running roll value and its byte offset.
 */
class ExtInfoDictionary {
    /**
     * Keeps the low 24 bits as the byte offset and drops the top bits, including the two that
     * carry the dictionary type. For example, 0x40000010 gives 0x10.
     */
    private static final int DCTB_COOKIE_MASK = 0xFFFFFF;

    /**
     * Divided by 4 this is int index 74.
     */
    private static final int GENERATION_TIME_OFFSET = 0x128;
    /**
     * Divided by 4 this is int index 76; the four offset entries are ints 76 to 79.
     */
    private static final int FILE_OFFSETS_OFFSET = 0x130;

    private final CombDictHeader header;
    private final ByteBuffer data;

    /**
     * Header values read from the dictionary.
     */
    private static final class CombDictHeader {
        private int generationTime;
    }

    /**
     * Uses the native byte order.
     * @param dictionaryFile the dictionary.
     */
    ExtInfoDictionary(Path dictionaryFile) {
        this(dictionaryFile, ByteOrder.nativeOrder());
    }

    /**
     * @param dictionaryFile dictionary file
     * @param order byte order.
     */
    ExtInfoDictionary(Path dictionaryFile, ByteOrder order) {
        data = MappedPathCache.get(dictionaryFile);
        // The order must be set before asIntBuffer, since a view buffer keeps the byte order its
        // source had when the view was created.
        data.order(order);
        header = new CombDictHeader();
        final IntBuffer buf = data.asIntBuffer();
        header.generationTime = buf.get(GENERATION_TIME_OFFSET / 4);
    }

    /**
     * Returns a string corresponding to the information in a cookie (a unique byte offset into
     * the dictionary).
     * @param cookie cookie
     * @return extended info
     */
    String redeemCookie(int cookie) {
        // Apply the mask to remove internal dictionary type before indexing
        // into the global cookie
        final int cookieOffset = cookie & DCTB_COOKIE_MASK;

        if (cookieOffset == 0) {
            throw new RosetteRuntimeException("Cookie not found: " + cookie);
        }

        // The highest two bits of the cookie select the file offset entry.
        final IntBuffer buf = data.asIntBuffer();
        // The shift is arithmetic, so & 3 keeps the index in 0 to 3 even for negative cookies. For
        // example, cookie 0x40000010 uses the entry at int index 77 plus 0x10.
        final int offset = buf.get(FILE_OFFSETS_OFFSET / 4 + (cookie >> 30 & 3)) + cookieOffset;

        // The first short at the offset is the encoded string length; it also seeds the roll.
        final ShortBuffer sbuf = data.asShortBuffer();
        // offset counts bytes; halving it to a short index assumes it is even.
        int dpos = offset / 2;  // short buffer.
        int remaining = sbuf.get(dpos++);
        int roll = remaining;
        remaining ^= offset;
        remaining ^= header.generationTime;
        // After masking the length lies between 0 and 65535. roll was seeded from the raw short,
        // sign-extended, not from this decoded length.
        remaining &= 0xFFFF;
        final int len = remaining;
        int woff = offset + 2; // word offset
        final char[] chars = new char[len];
        for (int i = 0; i < len; i++) {
            int orgdigit = sbuf.get(dpos + i);
            int digit = orgdigit;
            digit ^= roll;
            digit ^= woff;
            chars[i] = (char) (digit & 0xFFFF);
            // roll advances by the raw stored short and the byte offset, not by the decoded char,
            // so characters can only be decoded in order from the first. It is kept to 28 bits.
            roll += orgdigit + woff;
            roll &= 0xFFFFFFF;
            woff += 2;
        }
        return new String(chars);
    }
}
