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
    ctx = (ContextImplementation)c;
  }

  @Override
  public <T> T getResultData( Class<T> clazz, final int noticeID)
  {
    // check for the special singleton int notices: language (4) and script (29)
    if (noticeID == 4)
      {
        int lcon = ctx.getSingletonIntNotice(noticeID);
        return clazz.cast(LanguageCode.lookupByLanguageID(lcon));
      }
    if (noticeID == 29)
      {
        int sc = ctx.getSingletonIntNotice(noticeID);
        // A zero script value returns null instead of going through a lookup.
        if (sc == 0)
          {
            return null;
          }
        return clazz.cast(ISO15924.lookupByNumeric(sc));
      }

    // If the notice has no data view, the result is null rather than a buffer.
    NoticeInfo ni = ctx.getViewOfNotice(noticeID);
    ByteBuffer nv = ni.noticeDataView;
    
    if (null == nv)
      return null;
    
    // Native byte order must be set before parsing, so that multi-byte values are read as the
    // native side laid them out.
    nv.order(ByteOrder.nativeOrder());
    NoticeParserUtil npu = new NoticeParserUtil(ni);
    
    NoticeMetadataInfo nmi = ctx.getNoticeMetadata(noticeID);
    // A notice with no metadata name is rejected with IndexOutOfBoundsException, as the
    // getResultData contract states.
    if (nmi.name == null)
      throw new IndexOutOfBoundsException("Notice has no metadata: " + noticeID);
    switch(nmi.noticeDataType)
      {
      case 2:
        // String
          return clazz.cast(npu.getSingletonASCIIString());
          
      case 4:
          return clazz.cast(npu.getDataAsCharBuffer());
        
      case 5:
          return clazz.cast(npu.getDataAsByteBuffer());
        
      // Array notices are dispatched again on their element type. Any element type not listed
      // below throws.
      case 6:
        {
          // array notice
          switch(nmi.arrayType)
            {
            case 4:
                return clazz.cast(npu.getUTF16DataAsStringArray());
              
            case 5:
                return clazz.cast(npu.getASCIIDataAsStringArray());
              
            // All of these array element types are returned as an IntBuffer.
            case 2:
            case 3:
            case 6:
            case 7:
                return clazz.cast(npu.getDataAsIntBuffer());
              
            case 8:
                return clazz.cast(npu.getDataAsDoubleBuffer());

            default:
              throw new IndexOutOfBoundsException
                  ("Notice " + nmi.name + ": Unsupported notice array type " +
                      nmi.arrayType);
            }
        }
        
      case 7:
          return clazz.cast(npu.getSparseStringArrayVector());
          
      case 8:
          return clazz.cast(npu.getSparseChar8ArrayVector());
      default:
          throw new IndexOutOfBoundsException
              ("Notice " + nmi.name + ": Unsupported Notice Data Type " + 
                  nmi.noticeDataType);
      }
  }
}
