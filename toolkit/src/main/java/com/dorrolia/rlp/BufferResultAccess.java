/*
 * Turns a notice posted to an RLP context into a Java object of the class the caller asks for.
 * getResultData first handles the two singleton int notices, detected language and detected
 * script, by looking their int value up. Every other notice is fetched from the context as a
 * native byte view plus metadata. The metadata's data type, and for arrays its element type, picks
 * which NoticeParserUtil reader builds the result. Each result goes through Class.cast, so asking
 * for the wrong class throws ClassCastException.
 */
package com.dorrolia.rlp;

import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Provides access to notices posted to context.
 *
 */
@Deprecated
public class BufferResultAccess extends AbstractBufferResultAccess 
{
  private ContextImplementation ctx;

  public BufferResultAccess(RLPContext c)
  {
    // Only ContextImplementation contexts are accepted; any other RLPContext subclass throws
    // ClassCastException here, at construction rather than at first use.
    ctx = (ContextImplementation)c;
  }

  @Override
  public <T> T getResultData( Class<T> clazz, final int noticeID)
  {
    // check for the special singleton int notices: DETECTED_LANGUAGE and DETECTED_SCRIPT
    if (noticeID == RLPConstants.DETECTED_LANGUAGE)
      {
        int lcon = ctx.getSingletonIntNotice(noticeID);
        return clazz.cast(LanguageCode.lookupByLanguageID(lcon));
      }
    if (noticeID == RLPConstants.DETECTED_SCRIPT)
      {
        int sc = ctx.getSingletonIntNotice(noticeID);
        // A script value of zero returns null instead of being looked up.
        if (sc == 0)
          {
            return null;
          }
        return clazz.cast(ISO15924.lookupByNumeric(sc));
      }

    NoticeInfo ni = ctx.getViewOfNotice(noticeID);
    ByteBuffer nv = ni.noticeDataView;
    
    // A notice without a data view returns null before its metadata is checked, so no type error
    // is raised for it.
    if (null == nv)
      return null;
    
    // The numeric readers decode the buffer in the platform's native byte order. nv is the same
    // object held in ni, so setting the order here also affects the parser built from ni on the
    // next line.
    nv.order(ByteOrder.nativeOrder());
    NoticeParserUtil npu = new NoticeParserUtil(ni);
    
    NoticeMetadataInfo nmi = ctx.getNoticeMetadata(noticeID);
    // A missing metadata name is reported as IndexOutOfBoundsException, so an unknown notice ID
    // fails here rather than in the switch.
    if (nmi.name == null)
      throw new IndexOutOfBoundsException("Notice has no metadata: " + noticeID);
    switch(nmi.noticeDataType)
      {
      case NoticeMetadataInfo.NMDT.CHAR8_POINTER:
        // String
          return clazz.cast(npu.getSingletonASCIIString());
          
      case NoticeMetadataInfo.NMDT.COUNTED_UTF16:
          return clazz.cast(npu.getDataAsCharBuffer());
        
      case NoticeMetadataInfo.NMDT.COUNTED_BYTES:
          return clazz.cast(npu.getDataAsByteBuffer());
        
      case NoticeMetadataInfo.NMDT.ARRAY_WITH_HEADER:
        {
          // array notice
          switch(nmi.arrayType)
            {
            case NoticeMetadataInfo.NAT.UTF16_NT:
                return clazz.cast(npu.getUTF16DataAsStringArray());
              
            case NoticeMetadataInfo.NAT.UTF8_NT:
                return clazz.cast(npu.getASCIIDataAsStringArray());
              
            // All four unsigned 32-bit array shapes use the same IntBuffer reader.
            case NoticeMetadataInfo.NAT.UINT32:
            case NoticeMetadataInfo.NAT.UINT32_PAIR:
            case NoticeMetadataInfo.NAT.UINT32_TRIPLE:
            case NoticeMetadataInfo.NAT.UINT_MORE_THAN_3:
                return clazz.cast(npu.getDataAsIntBuffer());
              
            case NoticeMetadataInfo.NAT.DOUBLE:
                return clazz.cast(npu.getDataAsDoubleBuffer());

            default:
              throw new IndexOutOfBoundsException
                  ("Notice " + nmi.name + ": Unsupported notice array type " +
                      nmi.arrayType);
            }
        }
        
      case NoticeMetadataInfo.NMDT.PACKED_SPARSE_VECTOR:
          return clazz.cast(npu.getSparseStringArrayVector());
          
      case NoticeMetadataInfo.NMDT.PACKED_SPARSE_CHAR8_VECTOR:
          return clazz.cast(npu.getSparseChar8ArrayVector());
      // Any data type not listed, like any array type not listed above, throws
      // IndexOutOfBoundsException naming the notice.
      default:
          throw new IndexOutOfBoundsException
              ("Notice " + nmi.name + ": Unsupported Notice Data Type " + 
                  nmi.noticeDataType);
      }
  }
}
