/*
 * Reads the results of a native call out of the byte buffer held by a NoticeInfo. The buffer
 * starts with a header of element count, element size in bytes and a native pointer, followed by
 * numbers or by pointers to nul-terminated strings. setupStdHeader turns native pointers into byte
 * offsets from the buffer start by subtracting noticeDataPointer, and most accessors call it
 * before reading ints, doubles, ASCII or UTF-16 strings, or token-indexed string arrays. The
 * header layout depends on the native pointer size, and accessors move the position and limit of
 * the shared buffer and views, so calls on one instance must not overlap.
 */
package com.dorrolia.rlp;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Utility class for parsing an instance of {@linkplain com.dorrolia.rlp.NoticeInfo}
 */
class NoticeParserUtil {
    // pointer size in the native code, used to pick the header layout.
    private int sizeOfPointer = jni.size_of_a_pointer();

    /**
     * US-ASCII is a charset every Java platform must support, so the lookup is not expected to
     * reach the catch.
     */
    private static Charset asciiCharset;

    static {
        try {
            asciiCharset = Charset.forName("US-ASCII");
            //noinspection EmptyCatchBlock
        } catch (Exception e) { //NOPMD

        }
    }

    private ByteBuffer originalBuffer;
    private IntBuffer intView;
    private DoubleBuffer doubleView;
    private LongBuffer longView;
    private NoticeInfo noticeInfo;
    /**
     * Number of header elements, read by setupStdHeader.
     */
    private int count;
    /**
     * Size of one element in bytes.
     */
    private int elementSize;
    // the first element offset is the same as the first string offset,
    // the base of the arrays.
    private int firstElementOffset;
    // JVM pointer sized, used only for offset calculations
    private long base;

    /**
     * Constructor. Called internally only.
     *
     * @param ni notice info
     */
    public NoticeParserUtil(NoticeInfo ni) {
        this.noticeInfo = ni;
        this.originalBuffer = ni.noticeDataView;
        // The views begin at the buffer's position at this moment and take its byte order then, so
        // intView index 0 is the first header int only if the buffer is at position 0.
        intView = originalBuffer.asIntBuffer();
        doubleView = originalBuffer.asDoubleBuffer();
        count = -1; // error to use this right now.
        base = 0;
        firstElementOffset = 0;
    }

    private void setupStdHeader() {
        count = intView.get(0);     // 0
        elementSize = intView.get(1); // 1
        // With 8-byte pointers, count and elementSize fill bytes 0 to 7, so the pointer is long
        // index 1. With 4-byte pointers it is int index 2.
        if (sizeOfPointer == 8) { //NOPMD
            longView = originalBuffer.asLongBuffer();
            base = longView.get(1);  //  2
        } else {
            base = intView.get(2);
        }
        // For example, noticeDataPointer 0x1000 and a header pointer 0x1010 give
        // firstElementOffset 16.
        firstElementOffset = (int) (base - noticeInfo.noticeDataPointer);
        base -= firstElementOffset;  // now points to start of buffer.
    }

    int getArrayElementSize() {
        // Converts bytes to ints per element, for example 12 bytes gives 3.
        return elementSize / 4;
    }

    IntBuffer getDataAsIntBuffer() {
        setupStdHeader();
        // For example, offset 16, count 5 and elementSize 8 give position 4 and limit 14. The
        // slice shares content with the buffer and holds 10 ints.
        intView.position(firstElementOffset / 4);
        intView.limit(intView.position() + (count * elementSize) / 4);
        return intView.slice();
    }

    DoubleBuffer getDataAsDoubleBuffer() {
        setupStdHeader();
        // Same as the int case, but in 8-byte units.
        doubleView.position(firstElementOffset / 8);
        doubleView.limit(doubleView.position() + (count * elementSize) / 8);
        return doubleView.slice();
    }

    CharBuffer getDataAsCharBuffer() {
        // Each call makes a new view starting at the buffer's current position, so char indices
        // count from there.
        return originalBuffer.asCharBuffer();
    }

    ByteBuffer getDataAsByteBuffer() {
        return originalBuffer;
    }

    String getSingletonASCIIString() {
        // Uses firstElementOffset from the most recent header read, or 0 if there has been none.
        // Decoding runs to the buffer limit, and only one trailing nul is dropped. If nothing
        // follows the offset, r is empty and charAt(-1) throws StringIndexOutOfBoundsException.
        originalBuffer.position(firstElementOffset);
        CharBuffer unicode = asciiCharset.decode(originalBuffer);
        String r = unicode.toString();
        if (r.charAt(r.length() - 1) == 0) {
            r = r.substring(0, r.length() - 1);
        }
        return r;
    }

    private String extractUTF16(int off) {
        CharBuffer charView = getDataAsCharBuffer();
        // The byte offset is halved to a char index. For example, byte 20 is char 10, and "ab"
        // followed by a nul gives slen 2 and chars 10 to 11.
        off /= 2;
        int slen = 0;
        charView.position(off);
        while (charView.get() != 0) {
            slen++;
        }
        charView.position(off);
        charView.limit(off + slen);
        String r = charView.toString();
        charView.clear();
        return r;
    }

    String[] getUTF16DataAsStringArray() {
        int[] offsets = getUTF16Offsets();
        String[] results = new String[offsets.length];
        for (int i = 0; i < offsets.length; i++) {
            // The offsets are in chars, so they are doubled back to bytes because extractUTF16
            // halves them.
            results[i] = extractUTF16(offsets[i] * 2);
        }
        return results;
    }

    CharBuffer getUTF16CharBuffer() {
        setupStdHeader();
        // A null return signals an empty result, not an empty buffer.
        if (count == 0) {
            // there was no data.
            return null;
        }
        return originalBuffer.asCharBuffer();
    }

    int[] getUTF16Offsets() {
        setupStdHeader();
        // points to the first of the count sized pointer array.
        int[] offsets = new int[count];
        // The pointer array follows the header: long index 2 (byte 16) with 8-byte pointers, int
        // index 3 (byte 12) with 4-byte pointers. Offsets are halved to char units. A count of 0
        // yields an empty array.
        if (sizeOfPointer == 8) {
            for (int lx = 2; lx < count + 2; lx++) {
                long dp = longView.get(lx);
                int off = (int) (dp - base);  // bytes
                offsets[lx - 2] = off / 2;
            }
        } else {
            for (int ix = 3; ix < count + 3; ix++) {
                int dp = intView.get(ix);
                int off = (int) (dp - base);  // bytes
                offsets[ix - 3] = off / 2;
            }
        }
        return offsets;
    }

    String getUTF16String(CharBuffer charView, int off) {
        // off is in chars and is doubled to bytes.
        return extractUTF16(off * 2);
    }


    String[] getASCIIDataAsStringArray() {
        int[] offsets = getASCIIOffsets();
        String[] results = new String[offsets.length];
        for (int i = 0; i < offsets.length; i++) {
            results[i] = getASCIIString(offsets[i]);
        }
        return results;
    }

    int[] getASCIIOffsets() {
        setupStdHeader();
        if (count == 0) {
            return new int[0];
        }
        int[] offsets = new int[count];
        if (sizeOfPointer == 8) {
            for (int lx = 2; lx < count + 2; lx++) {
                long dp = longView.get(lx);
                int off = (int) (dp - base);  // bytes
                // Unlike the UTF-16 version, the offsets stay in bytes.
                offsets[lx - 2] = off;
            }
        } else {
            for (int ix = 3; ix < count + 3; ix++) {
                int dp = intView.get(ix);
                int off = (int) (dp - base);  // bytes
                offsets[ix - 3] = off;
            }
        }
        return offsets;
    }

    String getASCIIString(int off) {
        originalBuffer.position(off);
        int slen = 0; // without the nul.
        // Reads byte by byte until a nul, so a string without a terminator reads on until
        // BufferUnderflowException.
        while (originalBuffer.get() != 0) {
            slen++;
        }
        originalBuffer.position(off);
        originalBuffer.limit(off + slen);
        String str = asciiCharset.decode(originalBuffer).toString();
        // clear restores position 0 and the full limit. Without it, later absolute reads past off
        // + slen would throw IndexOutOfBoundsException.
        originalBuffer.clear();
        return str;
    }


    /*
     * This is encoded as:
     * 
     *   numstrings, offset1, offset2, ...
     *   string1, string2, ...
     *   
     *   where ints are 4 bytes and each string offset is relative to the
     *   start of the string data.
     */

    private String[] extractTokenStrings(int offset) {
        // Reads absolutely, in the buffer's byte order. For example, two tokens at offset 100 put
        // their offsets at bytes 104 and 108 and the string data at 112. A stored offset of 3 is
        // in chars and lands at byte 118.
        int tokenCount = originalBuffer.getInt(offset);
        offset += 4;
        int offsetsOffset = offset;
        offset += (4 * tokenCount);
        int stringDataOffset = offset;
        String[] strings = new String[tokenCount];
        for (int sx = 0; sx < tokenCount; sx++) {
            int off = originalBuffer.getInt(offsetsOffset + (sx * 4));
            strings[sx] = extractUTF16(stringDataOffset + (off * 2));
        }
        return strings;
    }

    private String[] extractTokenChar8Strings(int offset) {
        int tokenCount = originalBuffer.getInt(offset);
        offset += 4;
        int offsetsOffset = offset;
        offset += (4 * tokenCount);
        int stringDataOffset = offset;
        String[] strings = new String[tokenCount];
        for (int sx = 0; sx < tokenCount; sx++) {
            int off = originalBuffer.getInt(offsetsOffset + (sx * 4));
            // In this form the stored offsets are in bytes, not chars.
            strings[sx] = getASCIIString(stringDataOffset + off);
        }
        return strings;
    }

    void getMapFromIntToStringArray(Map<Integer, String[]> resultMap) {
        setupStdHeader();
        if (count == 0) {
            return;
        }
        if (sizeOfPointer == 8) {
            // in 64 bits the 64 bit pointers are placed on 64 bit boundaries.
            int pointerOffset = 2;
            // With 8-byte pointers, the 16-byte header is 4 ints and each pointer is 2 ints, so
            // the token numbers start at int 4 + 2*count. For example, count 3 puts the pointers
            // at longs 2 to 4 and the token numbers at ints 10 to 12.
            int tokenNumberOffset = 4 + (count * 2);
            for (int tx = 0; tx < count; tx++) {
                int token_index = intView.get(tx + tokenNumberOffset);
                long dp = longView.get(pointerOffset + tx);
                int off = (int) (dp - base);  // bytes
                String[] strings = extractTokenStrings(off);
                // A repeated token index replaces the earlier entry in resultMap.
                resultMap.put(Integer.valueOf(token_index), strings);
            }
        } else { // non 64
            int pointerOffset = 3;
            // With 4-byte pointers, the header is 3 ints and the pointers occupy ints 3 to 2 +
            // count, so the token numbers follow directly.
            int tokenNumberOffset = 3 + count;
            for (int tx = 0; tx < count; tx++) {
                int token_index = intView.get(tokenNumberOffset + tx);
                long dp = intView.get(pointerOffset + tx);
                int off = (int) (dp - base);  // bytes
                String[] strings = extractTokenStrings(off);
                resultMap.put(Integer.valueOf(token_index), strings);
            }
        }
    }

    SparseStringArrayVector getSparseStringArrayVector() {
        setupStdHeader();
        if (count == 0) {
            // A count of 0 yields an empty vector rather than null.
            return new SparseStringArrayVector(new int[0], new String[0][0]);
        }
        int[] indexes = new int[count];
        String[][] strings = new String[count][];
        if (sizeOfPointer == 8) {
            // in 64 bits the 64 bit pointers are placed on 64 bit boundaries.
            int pointerOffset = 2;
            int tokenNumberOffset = 4 + (count * 2);
            for (int tx = 0; tx < count; tx++) {
                int token_index = intView.get(tx + tokenNumberOffset);
                long dp = longView.get(pointerOffset + tx);
                int off = (int) (dp - base);  // bytes
                String[] thisStrings = extractTokenStrings(off);
                indexes[tx] = token_index;
                // indexes and strings are parallel, so entry tx pairs a token index with its
                // strings.
                strings[tx] = thisStrings;
            }
        } else { // non 64
            int pointerOffset = 3;
            int tokenNumberOffset = 3 + count;
            for (int tx = 0; tx < count; tx++) {
                int token_index = intView.get(tokenNumberOffset + tx);
                long dp = intView.get(pointerOffset + tx);
                int off = (int) (dp - base);  // bytes
                String[] thisStrings = extractTokenStrings(off);
                indexes[tx] = token_index;
                strings[tx] = thisStrings;
            }
        }
        return new SparseStringArrayVector(indexes, strings);
    }

    SparseStringArrayVector getSparseChar8ArrayVector() {
        setupStdHeader();
        if (count == 0) {
            // Same layout as getSparseStringArrayVector, but each string is single-byte and read
            // with byte offsets.
            return new SparseStringArrayVector(new int[0], new String[0][0]);
        }
        int[] indexes = new int[count];
        String[][] strings = new String[count][];
        if (sizeOfPointer == 8) {
            // in 64 bits the 64 bit pointers are placed on 64 bit boundaries.
            int pointerOffset = 2;
            int tokenNumberOffset = 4 + (count * 2);
            for (int tx = 0; tx < count; tx++) {
                int token_index = intView.get(tx + tokenNumberOffset);
                long dp = longView.get(pointerOffset + tx);
                int off = (int) (dp - base);  // bytes
                String[] thisStrings = extractTokenChar8Strings(off);
                indexes[tx] = token_index;
                strings[tx] = thisStrings;
            }
        } else { // non 64
            int pointerOffset = 3;
            int tokenNumberOffset = 3 + count;
            for (int tx = 0; tx < count; tx++) {
                int token_index = intView.get(tokenNumberOffset + tx);
                long dp = intView.get(pointerOffset + tx);
                int off = (int) (dp - base);  // bytes
                String[] thisStrings = extractTokenChar8Strings(off);
                indexes[tx] = token_index;
                strings[tx] = thisStrings;
            }
        }
        return new SparseStringArrayVector(indexes, strings);
    }

    void dumpByteBuffer() {
        char[] hexChars = {
                '0', '1', '2', '3',
                '4', '5', '6', '7',
                '8', '9', 'A', 'B',
                'C', 'D', 'E', 'F'
        };
        int limit = originalBuffer.limit();
        // Uses absolute reads up to the current limit, so the position is not disturbed, and
        // starts a new line every 32 bytes.
        for (int i = 0; i < limit; i++) {
            if (i != 0 && (i % 32) == 0) {
                System.err.println();
            }
            byte b = originalBuffer.get(i);
            // Masking after the shift undoes sign extension. For example, byte -1 shifts to -1,
            // and masking gives 15, printed as 'F'.
            System.err.print(hexChars[(b >> 4) & 0x0F]);
            System.err.print(hexChars[b & 0x0F]);
            System.err.print(" ");
        }
        System.err.println();
    }

}
