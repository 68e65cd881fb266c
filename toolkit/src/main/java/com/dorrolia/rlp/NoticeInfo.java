package com.dorrolia.rlp;

import java.nio.ByteBuffer;

/**
 * This is what needs to get passed across the JNI.
 */
class NoticeInfo {
   /**
    * These fields are filled and read across the native boundary, so renaming or retyping them
    * breaks that link.
    */
   String metadataName;
   int metadataType;
   int metadataArrayType;

   /**
    * Raw native address; noticeDataView is the buffer view over the same data.
    */
   long noticeDataPointer;
   ByteBuffer noticeDataView;
}
