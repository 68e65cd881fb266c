package com.dorrolia.rlp;

import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.IntBuffer;

/**
 * Converts the notice data of an RLPContext into Java arrays and objects,
 * using a BufferResultAccess.
 * 
 */
public class ResultAccess extends AbstractResultAccess {
    /**
     * This array is used only to obtain the String[] class for the checked cast in
     * packageStringArray.
     */
    private static final String[] EMPTY_STRING_ARRAY =  new String[0];
    private BufferResultAccess bufferAccess;
    
    public ResultAccess(RLPContext context) {
       bufferAccess = new BufferResultAccess(context);
    }
    
    /* (non-Javadoc)
     * @see com.dorrolia.rlp.AbstractResultAccess#getTokens()
     */
    @Override
    public String[] getTokens() {
        return packageStringArray(0);
    }

    /* (non-Javadoc)
     * @see com.dorrolia.rlp.AbstractResultAccess#getPartOfSpeech()
     */
    @Override
    public String[] getPartOfSpeech() {
        return packageStringArray(1);
    }

    /* (non-Javadoc)
     * @see com.dorrolia.rlp.AbstractResultAccess#getSentenceBoundaries()
     */
    @Override
    public int[] getSentenceBoundaries() {
        return packageIntArray(2);
    }

    /* (non-Javadoc)
     * @see com.dorrolia.rlp.AbstractResultAccess#getBaseNounPhrase()
     */
    @Override
    public int[] getBaseNounPhrase() {
        return packageIntArray(3);
    }

    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getMapOffsets()
     */
    @Override
    public int[] getMapOffsets() {
        return packageIntArray(28);
    }
    
    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getDetectedEncoding()
     */
    @Override
    public String getDetectedEncoding() {
        // The cast succeeds only if the notice's metadata marks it as a string.
        return bufferAccess.getResultData(String.class, 5);
    }

    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getDetectedScript()
     */
    @Override
    public ISO15924 getDetectedScript() {
        return bufferAccess.getResultData(ISO15924.class, 29);
    }

    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getDetectedLanguage()
     */
    @Override
    public LanguageCode getDetectedLanguage() {
        return bufferAccess.getResultData(LanguageCode.class, 4);
    }

    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getNamedEntity()
     */
    @Override
    public int[] getNamedEntity() {
        // The result is the flat triple layout (start, end, type per entity), not NamedEntityData
        // objects.
        return packageIntArray(6);
    }

    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getTokenOffset()
     */
    @Override
    public int[] getTokenOffset() {
        // Offsets are two ints per token, start then end.
        return packageIntArray(7);
    }
    
    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getTokenPrefixStemLength()
     */
    @Override
    public int[] getTokenPrefixStemLength() {
        return packageIntArray(998);
    }
    
    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getLemma()
     */
    @Override
    public String[] getLemma() {
        return packageStringArray(32);
    }
    
    /* (non-Javadoc)
     * @see com.dorrolia.rlp.AbstractResultAccess#getStem()
     */
    @Override
    public String[] getStem() {
        return packageStringArray(8);
    }

    /* (non-Javadoc)
     * @see com.dorrolia.rlp.AbstractResultAccess#getNormalizedToken()
     */
    @Override
    public String[] getNormalizedToken() {
        return packageStringArray(9);
    }

    /* (non-Javadoc)
     * @see com.dorrolia.rlp.AbstractResultAccess#getCompound()
     */
    @Override
    public SparseStringArrayVector getCompound() {
        return bufferAccess.getResultData(SparseStringArrayVector.class,
            10);
    }

    /* (non-Javadoc)
     * @see com.dorrolia.rlp.AbstractResultAccess#getReading()
     */
    @Override
    public SparseStringArrayVector getReading() {
        return bufferAccess.getResultData(SparseStringArrayVector.class,
            11);
    }
    
    /* (non-Javadoc)
     * @see com.dorrolia.rlp.AbstractResultAccess#getAlternativeNormalizedToken()
     */
    @Override
    public SparseStringArrayVector getAlternativeNormalizedToken() {
        return bufferAccess.getResultData(SparseStringArrayVector.class,
            33);
    }
    
    /* (non-Javadoc)
     * @see com.dorrolia.rlp.AbstractResultAccess#getAlternativeLemmas()
     */
    @Override
    public SparseStringArrayVector getAlternativeLemmas() {
        return bufferAccess.getResultData(SparseStringArrayVector.class, 34);
    }
    
    /* (non-Javadoc)
     * @see com.dorrolia.rlp.AbstractResultAccess#getAlternativeRoots()
     */
    @Override
    public SparseStringArrayVector getAlternativeRoots() {
        return bufferAccess.getResultData(SparseStringArrayVector.class, 
            35);
    }
    
    /* (non-Javadoc)
     * @see com.dorrolia.rlp.AbstractResultAccess#getAlternativeStems()
     */
    @Override
    public SparseStringArrayVector getAlternativeStems() {
        return bufferAccess.getResultData(SparseStringArrayVector.class, 
            36);
    } 
    
    /* (non-Javadoc)
     * @see com.dorrolia.rlp.AbstractResultAccess#getAlternativePartsOfSpeech()
     */
    @Override
    public SparseStringArrayVector getAlternativePartsOfSpeech() {
        return bufferAccess.getResultData(SparseStringArrayVector.class, 
            37);
    }
    
    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getTokenVariations()
     */
    @Override
    public SparseStringArrayVector getTokenVariations() {
        return bufferAccess.getResultData(SparseStringArrayVector.class, 18);
    }


    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getManyToOneNormalizedToken()
     */
    @Override
    public String[] getManyToOneNormalizedToken() {
        return packageStringArray(38);
    }

    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getRawText()
     */
    @Override
    public char[] getRawText() {
        return packageCharArray(15);
    }

    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getRawData()
     */
    @Override
    public byte[] getRawData() {
        return packageByteArray(24);
    }

    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getStopword()
     */
    @Override
    public int[] getStopword() {
        return packageIntArray(16);
    }

    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getScriptRegion()
     */
    @Override
    public int[] getScriptRegion() {
        return packageIntArray(12);
    }

    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getLanguageRegion()
     */
    @Override
    public int[] getLanguageRegion() {
        return packageIntArray(13);
    }

    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getTextBoundaries()
     */
    @Override
    public int[] getTextBoundaries() {
        return packageIntArray(14);
    }

    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getRoots()
     */
    @Override
    public String[] getRoots() {
        return packageStringArray(20);
    }

    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getFlags()
     */
    @Override
    public int[] getFlags() {
        return packageIntArray(21);
    }
    
    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getMimeType()
     */
    @Override
    public String getMimeType() {
        return bufferAccess.getResultData(String.class, 26);
    }

    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getPathname()
     */
    @Override
    public String getPathname() {
        return bufferAccess.getResultData(String.class, 25);
    }
    
    /* (non-Javadoc)
     * @see com.dorrolia.rlp.AbstractResultAccess#getTokenSourceName()
     */
    @Override
    public String[] getTokenSourceName() {
        return packageStringArray(31);
    }
    
    /* (non-Javadoc)
     * @see com.dorrolia.rlp.AbstractResultAccess#getTokenSourceId()
     */
    @Override
    public int[] getTokenSourceId() {
        return packageIntArray(30);
    }

    /* (non-Javadoc)
     * @see com.dorrolia.rlp.AbstractResultAccess#getNamedEntitySource()
     */
    @Override
    public int[] getNamedEntitySource() {
        return packageIntArray(39);
    }
    
    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getNamedEntityFlags()
     */
    @Override
    public int[] getNamedEntityFlags() {
        return packageIntArray(41);
    }

    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getNamedEntitySentenceConfidence()
     */
    @Override
    public double[] getNamedEntitySentenceConfidence() {
        return packageDoubleArray(42);
    }
    
    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getNamedEntityTokenConfidence()
     */
    @Override
    public double[] getNamedEntityTokenConfidence() {
        return packageDoubleArray(40);
    }
    
    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getNamedEntityChainId()
     */
    @Override
    public int[] getNamedEntityChainId() {
        return packageIntArray(43);
    }
    
    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getNamedEntityTypeString()
     */
    @Override
    public String[] getNamedEntityTypeString() {
        return packageStringArray(44);
    }
    
    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getNormalizedNamedEntity()
     */
    @Override
    public String[] getNormalizedNamedEntity() {
        return packageStringArray(45);
    }
    
    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getNamedEntitySourceString()
     */
    @Override
    public String[] getNamedEntitySourceString() {
        return packageStringArray(46);
    }
    
    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getAlternativeCompounds()
     */
    @Override
    public SparseStringArrayVector getAlternativeCompounds() {
        return bufferAccess.getResultData(SparseStringArrayVector.class,
            47);
    }

    //
    // Utility for converting Buffers into java arrays
    //

    private double[] packageDoubleArray(int indicator) {
      DoubleBuffer doubles = bufferAccess.getResultData(DoubleBuffer.class, indicator);
      if (doubles == null) {
        return null;
      }
      double[] data = new double[doubles.limit()];
      doubles.get(data, 0, doubles.limit());
      return data;
    }

    /**
     * Each call copies into a fresh array, so changes to the result do not write back into the
     * notice buffer.
     */
    private int[] packageIntArray(int indicator) {
      IntBuffer ints = bufferAccess.getResultData(IntBuffer.class, indicator);
      if (ints == null) {
        return null;
      }
      int[] data = new int[ints.limit()];
      ints.get(data, 0, ints.limit());
      return data;
    }

    private char[] packageCharArray(int indicator) {
      CharBuffer chars = bufferAccess.getResultData(CharBuffer.class, indicator);
      if (chars == null) {
        return null;
      }
      char[] data = new char[chars.limit()];
      chars.get(data, 0, chars.limit());
      return data;
    }
    
    /**
     * A ByteBuffer is not produced by any case of getResultData(int), so for a present notice this
     * cast throws ClassCastException instead of returning data.
     */
    private byte[] packageByteArray(int indicator) {
        ByteBuffer bytes = bufferAccess.getResultData(ByteBuffer.class, indicator);
        if (bytes == null) {
          return null;
        }
        byte[] data = new byte[bytes.limit()];
        bytes.get(data, 0, bytes.limit());
        return data;        
    }
    
    /**
     * Returns null when the notice has no data; an empty notice yields whatever the parser returns
     * for it.
     */
    private String[] packageStringArray(int indicator) {
      return bufferAccess.getResultData(EMPTY_STRING_ARRAY.getClass(), indicator);
    }

}
