package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.ITake5Dictionary;

import java.nio.CharBuffer;

/**
 * The PayloadParser takes a payload from a dictionary lookup and returns the offsets of lemmas and their associated
 * POS annotations in a long-encoded format that can be decoded using the "encode" and "decode" functions of this
 * PayloadParser.
 */
class CompoundDictionaryPayloadParser {

    // Masks and shifts for encoding lemma lengths, pos annotations, and lemma offsets.
    private static final long EIGHT_MASK = 0xFFL;
    private static final long SIXTEEN_MASK = 0xFFFFL;
    private static final long THIRTY_TWO_MASK = 0xFFFFFFFFL;
    /**
     * Layout: bits 48-55 hold the entry length in chars including its tag, 32-47 the tag char, and
     * 0-31 the entry's char offset in data. Lengths above 255 keep only the low byte.
     */
    private static final int LEMMA_SHIFT = 48;
    private static final int POS_SHIFT = 32;

    private final CharBuffer data;
    private int lemmaOffset;
    private int payloadEnd;

    /**
     * Constructor.
     */
    CompoundDictionaryPayloadParser(final ITake5Dictionary dictionary) {
        data = dictionary.getData().asCharBuffer();
    }

    /**
     * The 'parse' function points the PayloadParser to the payload it is to parse. Positions the data buffer on the
     * first two-byte entry in the payload.
     * @param payloadOffset The offset of the payload into the dictionary data.
     */
    public void parse(final int payloadOffset) {
        // payloadOffset counts bytes, and halving it gives the char index. The header char holds
        // the payload length in chars counted from the header itself. So offset 200 with header 7
        // places the entries in chars 101 to 106.
        data.position(payloadOffset / 2);
        payloadEnd = payloadOffset / 2 + data.get();
        lemmaOffset = payloadOffset / 2 + 1;
    }

    /**
     * Gets the next lemma/pos tag combination and encodes it as a single long.
     * @return The encoded lemma/pos, or zero when the end of the payload is reached.
     */
    public long next() {
        // End of the payload.
        if (lemmaOffset == payloadEnd) {
            return 0;
        }
        final int lemmaStart = lemmaOffset;
        char curChar = 0;
        char lastChar = 0;
        // Entries are separated by a 0 char, and the last entry may end at payloadEnd without one.
        // The last char read is the entry's tag.
        while (lemmaOffset < payloadEnd) {
            curChar = data.get();
            if (curChar == 0) {
                break;
            }
            lastChar = curChar;
            lemmaOffset++;
        }
        // The length includes the tag char but not the separator.
        final long result = encode(lemmaStart, lemmaOffset - lemmaStart, lastChar);
        if (lemmaOffset != payloadEnd) {  // Don't increment past the end so we don't try to read data that isn't ours.
            lemmaOffset++;
        }
        return result;
    }

    private static long encode(final int lemmaOffset, final int lemmaLength, final char pos) {
        return ((lemmaLength & EIGHT_MASK) << LEMMA_SHIFT)
                | ((pos & SIXTEEN_MASK) << POS_SHIFT)
                | ((long) lemmaOffset & THIRTY_TWO_MASK);
    }

    /**
     * Gets the decoded offset of a specific lemma entry.
     * @param lemmaDescriptor The lemma entry to decode the offset from as a long.
     * @return an integer representing the lemma's offset into the dictionary data
     */
    public static int decodeOffset(final long lemmaDescriptor) {
        return (int) (lemmaDescriptor & THIRTY_TWO_MASK);
    }

    /**
     * Gets the decoded length of a lemma entry.
     * @param lemmaDescriptor the lemma entry to decode the length from as a long.
     * @return an integer representing the length of the lemma entry.
     */
    public static int decodeLength(final long lemmaDescriptor) {
        return (int) ((lemmaDescriptor >> LEMMA_SHIFT) & EIGHT_MASK);
    }

    /**
     * Gets the decoded POS annotation of a lemma entry.
     * @param lemmaDescriptor the lemma entry to decode the POS annotation from as a long.
     * @return the character representing the POS annotation of the lemma entry.
     */
    public static char decodePOS(final long lemmaDescriptor) {
        return (char) ((lemmaDescriptor >> POS_SHIFT) & SIXTEEN_MASK);
    }
}
