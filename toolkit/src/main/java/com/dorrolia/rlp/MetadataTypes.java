package com.dorrolia.rlp;

final class MetadataTypes {

    // NoticeMetadataTypes
    static final int BT_NMDT_UINT32 = 1;
    static final int BT_NMDT_CHAR8_POINTER = 2;
    static final int BT_NMDT_VOID_POINTER = 3;
    static final int BT_NMDT_COUNTED_UTF16 = 4;
    static final int BT_NMDT_COUNTED_BYTES = 5;
    static final int BT_NMDT_ARRAY_WITH_HEADER = 6;
    static final int BT_NMDT_PACKED_SPARSE_VECTOR = 7;

    /**
     * Codes for the element layout of an ARRAY_WITH_HEADER notice. The numbering matches
     * NoticeMetadataInfo.NAT.
     */
    final class ArrayTypes {
        static final int NOT_USED = 0;         /* Has no corresponding structure to return */
    static final int FLAT_STRUCTURE = 1;    /* Will be represented as an NMDT50_FLAT structure */
    static final int UINT32 = 2;    /* Will be represented as an array of uint32s */
    static final int UINT32_PAIR = 3;       /* Will be represented as an array of two uint32s */
    static final int UTF16_NT = 4;  /* Will be represented as an array of null-terminated uint16 strings */
    static final int UTF8_NT = 5;   /* Will be represented as an array of null-terminated UTF-8 strings */
    static final int UINT32_TRIPLE = 6;     /* Will be represented as an array of three uint32s */
    static final int UINT_MORE_THAN_3 = 7;  /* Reserved for variable length uint arrays with more than 3 elements */
    /**
     * Readers must not assume the doubles are aligned within the buffer.
     */
    static final int DOUBLE = 8;    /* Will be represented as an array of 64-bit doubles. No alignment is guaranteed. */

    private ArrayTypes() { }
    }

    private MetadataTypes() {  }
}
