package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

/**
 * A ComponentDescriptor is a 64-bit long that encodes the fields necessary to build a compound analysis.
 */
final class ComponentDescriptor {
    /**
     * Static helpers only: a descriptor is a bare long and is never an instance.
     */
    private ComponentDescriptor() {}

    // Value used for applying masks to the low 8 bits of a long value
    private static final long EIGHT_MASK = 0xFFL;

    // The value used for applying masks to the lower 32 bits of a long value
    private static final long THIRTY_TWO_MASK = 0xFFFFFFFFL;

    // The shift for the Surface Length field
    private static final int SURFACE_SHIFT = 48;

    // The shift for the Lemma Length field
    private static final int LEMMA_SHIFT = 40;

    // The shift for the Previous State field
    private static final int STATE_SHIFT = 32;

    // No shift for the Lemma Offset field (although the mask is also 32 bits since we are using an int, and it would be
    // bad to shift a 32-bit int by 32 bits).

    /**
     * Encodes a ComponentDescriptor.
     * @param surfaceLength Length of the current portion of the sentence.
     * @param lemmaOffset Index into the Char Buffer of the lemma, prefix, suffix, or stem for this surface sequence.
     * @param lemmaLength Length of the lemma, prefix, suffix, or stem for this surface sequence.
     * @param previousState State of the preceding ComponentDescriptor.
     * @return the CompoundDescriptor encoded as a primitive long.
     */
    public static long encode(final int surfaceLength, final int lemmaOffset, final int lemmaLength,
                              final int previousState) {
        // Layout: bits 48-55 hold the surface length, 40-47 the lemma length, 32-39 the previous
        // state, and 0-31 the lemma offset. Bits 56-63 are always zero. Each 8-bit field keeps
        // only its low byte, so 300 is stored as 44. Example: encode(5, 1000, 3, 2) = (5 << 48) |
        // (3 << 40) | (2 << 32) | 1000.
        return ((surfaceLength & EIGHT_MASK) << SURFACE_SHIFT)
                | ((lemmaLength & EIGHT_MASK) << LEMMA_SHIFT)
                | ((previousState & EIGHT_MASK) << STATE_SHIFT)
                | ((long) lemmaOffset & THIRTY_TWO_MASK);
    }

    /**
     * Gets the length of a decoded surface sequence.
     * @param descriptorID the encoded ID.
     * @return the length of the surface sentence.
     */
    public static int decodeSurfaceLength(final long descriptorID) {
        return (int) ((descriptorID >> SURFACE_SHIFT) & EIGHT_MASK);
    }

    /**
     * Gets the length of a decoded lemma.
     * @param descriptorID the encoded ID.
     * @return the length of the lemma.
     */
    public static int decodeLemmaLength(final long descriptorID) {
        return (int) ((descriptorID >> LEMMA_SHIFT) & EIGHT_MASK);
    }

    /**
     * Gets the state of the ID that this ID follows in the linear parse.
     * @param descriptorID the encoded ID.
     * @return the previous state.
     */
    public static int decodePreviousState(final long descriptorID) {
        return (int) ((descriptorID >> STATE_SHIFT) & EIGHT_MASK);
    }

    /**
     * Gets the offset of the Lemma Offset in the Char Buffer.
     * @param descriptorID the encoded ID.
     * @return the lemma offset.
     */
    public static int decodeLemmaOffset(final long descriptorID) {
        // Casting the low 32 bits back to int restores the offset exactly, a negative one
        // included.
        return (int) (descriptorID & THIRTY_TWO_MASK);
    }
}
