package com.dorrolia.rlp;

final class NoticeMetadataInfo {
    /**
     * These correspond to the native BT_NMDT_* constants.
     */
    final class NMDT {
        private NMDT() { }
        static final int NOT_USED = 0;
        static final int UNIT32 = 1;
        static final int CHAR8_POINTER = 2;
        static final int POINTER = 3;
        static final int COUNTED_UTF16 = 4;
        static final int COUNTED_BYTES = 5;
        static final int ARRAY_WITH_HEADER = 6;
        static final int PACKED_SPARSE_VECTOR = 7;
        static final int PACKED_SPARSE_CHAR8_VECTOR = 8;
    }

    /**
     * These correspond to the native BT_NAT_* constants.
     */
    final class NAT {
        private NAT() { }
        static final int NOT_USED = 0;
        static final int FLAT_STRUCTURE = 1;
        static final int UINT32 = 2;
        static final int UINT32_PAIR = 3;
        static final int UTF16_NT = 4;
        static final int UTF8_NT = 5;
        static final int UINT32_TRIPLE = 6;
        static final int UINT_MORE_THAN_3 = 7;
        static final int DOUBLE = 8;
    }
    
    // name of data element
    String name = null;
    // metadata-notice object type
    int noticeDataType = 0;
    // type of array contents
    int arrayType = 0;
}
