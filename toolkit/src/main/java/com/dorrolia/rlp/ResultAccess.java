/*
 * Exposes each kind of result held in an RLPContext as a plain Java value, looking it up by its
 * notice constant through a BufferResultAccess built once from the context. Integer, double, char
 * and byte notices arrive as NIO buffers and are copied into new arrays by the private package
 * helpers at the end. String arrays, sparse vectors, strings, the script and the language are
 * returned by casting whatever the buffer access yields. A missing notice gives null, and the
 * getters share no state besides bufferAccess, so they can be called in any order.
 */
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
     * Only its runtime class, String[], is used, as the cast target in packageStringArray.
     */
    private static final String[] EMPTY_STRING_ARRAY =  new String[0];
    /**
     * Every getter reads through this one object, which stays bound to the context given to the
     * constructor.
     */
    private BufferResultAccess bufferAccess;
    
    /**
     * Nothing else from the context is kept; all later lookups go through the buffer access.
     */
    public ResultAccess(RLPContext context) {
       bufferAccess = new BufferResultAccess(context);
    }
    
    /* (non-Javadoc)
     * @see com.dorrolia.rlp.AbstractResultAccess#getTokens()
     */
    @Override
    public String[] getTokens() {
        // No element copy is made for string notices; the value from the buffer access is cast to
        // String[] as is, or null when the token notice is absent.
        return packageStringArray(RLPConstants.TOKEN);
    }

    /* (non-Javadoc)
     * @see com.dorrolia.rlp.AbstractResultAccess#getPartOfSpeech()
     */
    @Override
    public String[] getPartOfSpeech() {
        // Same path as getTokens: a String[] by cast, null if the notice is missing.
        return packageStringArray(RLPConstants.PART_OF_SPEECH);
    }

    /* (non-Javadoc)
     * @see com.dorrolia.rlp.AbstractResultAccess#getSentenceBoundaries()
     */
    @Override
    public int[] getSentenceBoundaries() {
        // Copied out of an IntBuffer into a new int[] whose length is the buffer's limit; the
        // meaning of each int comes from the notice, not from this class.
        return packageIntArray(RLPConstants.SENTENCE_BOUNDARY);
    }

    /* (non-Javadoc)
     * @see com.dorrolia.rlp.AbstractResultAccess#getBaseNounPhrase()
     */
    @Override
    public int[] getBaseNounPhrase() {
        return packageIntArray(RLPConstants.BASE_NOUN_PHRASE);
    }

    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getMapOffsets()
     */
    @Override
    public int[] getMapOffsets() {
        return packageIntArray(RLPConstants.MAP_OFFSETS);
    }
    
    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getDetectedEncoding()
     */
    @Override
    public String getDetectedEncoding() {
        // Class.cast leaves a null result as null and throws ClassCastException for a value that
        // is not a String.
        return bufferAccess.getResultData(String.class, RLPConstants.DETECTED_ENCODING);
    }

    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getDetectedScript()
     */
    @Override
    public ISO15924 getDetectedScript() {
        // Cast rather than converted, so this succeeds only if the buffer access already returns
        // an ISO15924 for this notice.
        return bufferAccess.getResultData(ISO15924.class, RLPConstants.DETECTED_SCRIPT);
    }

    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getDetectedLanguage()
     */
    @Override
    public LanguageCode getDetectedLanguage() {
        // Cast rather than looked up, unlike RLPResultRandomAccess, which maps the singleton int
        // through LanguageCode.lookupByLanguageID.
        return bufferAccess.getResultData(LanguageCode.class, RLPConstants.DETECTED_LANGUAGE);
    }

    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getNamedEntity()
     */
    @Override
    public int[] getNamedEntity() {
        // Flat ints as stored; RLPResultRandomAccess reads this notice as start token, end token
        // and type triples, so a length of 6 means two entities.
        return packageIntArray(RLPConstants.NAMED_ENTITY);
    }

    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getTokenOffset()
     */
    @Override
    public int[] getTokenOffset() {
        // Two ints per token: RLPResultRandomAccess takes token i's start at index 2*i and its end
        // at 2*i+1, so three tokens give six ints.
        return packageIntArray(RLPConstants.TOKEN_OFFSET);
    }
    
    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getTokenPrefixStemLength()
     */
    @Override
    public int[] getTokenPrefixStemLength() {
        // Also two ints per token; RLPResultRandomAccess reads the prefix length at index 2*i.
        return packageIntArray(RLPConstants.TOKEN_PREFIX_STEM_LENGTHS);
    }
    
    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getLemma()
     */
    @Override
    public String[] getLemma() {
        return packageStringArray(RLPConstants.LEMMA);
    }
    
    /* (non-Javadoc)
     * @see com.dorrolia.rlp.AbstractResultAccess#getStem()
     */
    @Override
    public String[] getStem() {
        return packageStringArray(RLPConstants.STEM);
    }

    /* (non-Javadoc)
     * @see com.dorrolia.rlp.AbstractResultAccess#getNormalizedToken()
     */
    @Override
    public String[] getNormalizedToken() {
        return packageStringArray(RLPConstants.NORMALIZED_TOKEN);
    }

    /* (non-Javadoc)
     * @see com.dorrolia.rlp.AbstractResultAccess#getCompound()
     */
    @Override
    public SparseStringArrayVector getCompound() {
        // The vector is cast, not rebuilt; its lookups use binary search over sorted token indexes
        // and return null for tokens with no entry.
        return bufferAccess.getResultData(SparseStringArrayVector.class,
            RLPConstants.COMPOUND);
    }

    /* (non-Javadoc)
     * @see com.dorrolia.rlp.AbstractResultAccess#getReading()
     */
    @Override
    public SparseStringArrayVector getReading() {
        return bufferAccess.getResultData(SparseStringArrayVector.class,
            RLPConstants.READING);
    }
    
    /* (non-Javadoc)
     * @see com.dorrolia.rlp.AbstractResultAccess#getAlternativeNormalizedToken()
     */
    @Override
    public SparseStringArrayVector getAlternativeNormalizedToken() {
        return bufferAccess.getResultData(SparseStringArrayVector.class,
            RLPConstants.ALTERNATIVE_NORM);
    }
    
    /* (non-Javadoc)
     * @see com.dorrolia.rlp.AbstractResultAccess#getAlternativeLemmas()
     */
    @Override
    public SparseStringArrayVector getAlternativeLemmas() {
        return bufferAccess.getResultData(SparseStringArrayVector.class, RLPConstants.ALTERNATIVE_LEMMAS);
    }
    
    /* (non-Javadoc)
     * @see com.dorrolia.rlp.AbstractResultAccess#getAlternativeRoots()
     */
    @Override
    public SparseStringArrayVector getAlternativeRoots() {
        return bufferAccess.getResultData(SparseStringArrayVector.class, 
            RLPConstants.ALTERNATIVE_ROOTS);
    }
    
    /* (non-Javadoc)
     * @see com.dorrolia.rlp.AbstractResultAccess#getAlternativeStems()
     */
    @Override
    public SparseStringArrayVector getAlternativeStems() {
        return bufferAccess.getResultData(SparseStringArrayVector.class, 
            RLPConstants.ALTERNATIVE_STEMS);
    } 
    
    /* (non-Javadoc)
     * @see com.dorrolia.rlp.AbstractResultAccess#getAlternativePartsOfSpeech()
     */
    @Override
    public SparseStringArrayVector getAlternativePartsOfSpeech() {
        return bufferAccess.getResultData(SparseStringArrayVector.class, 
            RLPConstants.ALTERNATIVE_PARTS_OF_SPEECH);
    }
    
    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getTokenVariations()
     */
    @Override
    public SparseStringArrayVector getTokenVariations() {
        return bufferAccess.getResultData(SparseStringArrayVector.class, RLPConstants.TOKEN_VARIATIONS);
    }


    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getManyToOneNormalizedToken()
     */
    @Override
    public String[] getManyToOneNormalizedToken() {
        return packageStringArray(RLPConstants.MANY_TO_ONE_NORMALIZED_TOKEN);
    }

    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getRawText()
     */
    @Override
    public char[] getRawText() {
        // Whole buffer up to its limit, copied by packageCharArray into a new char[].
        return packageCharArray(RLPConstants.RAW_TEXT);
    }

    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getRawData()
     */
    @Override
    public byte[] getRawData() {
        // Bytes are copied the same way as chars and ints, through packageByteArray.
        return packageByteArray(RLPConstants.RAW_DATA);
    }

    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getStopword()
     */
    @Override
    public int[] getStopword() {
        return packageIntArray(RLPConstants.STOPWORD);
    }

    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getScriptRegion()
     */
    @Override
    public int[] getScriptRegion() {
        return packageIntArray(RLPConstants.SCRIPT_REGION);
    }

    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getLanguageRegion()
     */
    @Override
    public int[] getLanguageRegion() {
        return packageIntArray(RLPConstants.LANGUAGE_REGION);
    }

    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getTextBoundaries()
     */
    @Override
    public int[] getTextBoundaries() {
        return packageIntArray(RLPConstants.TEXT_BOUNDARIES);
    }

    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getRoots()
     */
    @Override
    public String[] getRoots() {
        return packageStringArray(RLPConstants.ROOTS);
    }

    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getFlags()
     */
    @Override
    public int[] getFlags() {
        // One int per token; RLPResultRandomAccess tests bits such as the strippable-prefix flag
        // on these, while here the raw values are returned unchanged.
        return packageIntArray(RLPConstants.FLAGS);
    }
    
    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getMimeType()
     */
    @Override
    public String getMimeType() {
        return bufferAccess.getResultData(String.class, RLPConstants.MIME_TYPE);
    }

    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getPathname()
     */
    @Override
    public String getPathname() {
        return bufferAccess.getResultData(String.class, RLPConstants.PATHNAME);
    }
    
    /* (non-Javadoc)
     * @see com.dorrolia.rlp.AbstractResultAccess#getTokenSourceName()
     */
    @Override
    public String[] getTokenSourceName() {
        return packageStringArray(RLPConstants.TOKEN_SOURCE_NAME);
    }
    
    /* (non-Javadoc)
     * @see com.dorrolia.rlp.AbstractResultAccess#getTokenSourceId()
     */
    @Override
    public int[] getTokenSourceId() {
        return packageIntArray(RLPConstants.TOKEN_SOURCE_ID);
    }

    /* (non-Javadoc)
     * @see com.dorrolia.rlp.AbstractResultAccess#getNamedEntitySource()
     */
    @Override
    public int[] getNamedEntitySource() {
        return packageIntArray(RLPConstants.NAMED_ENTITY_SOURCE);
    }
    
    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getNamedEntityFlags()
     */
    @Override
    public int[] getNamedEntityFlags() {
        return packageIntArray(RLPConstants.NAMED_ENTITY_FLAGS);
    }

    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getNamedEntitySentenceConfidence()
     */
    @Override
    public double[] getNamedEntitySentenceConfidence() {
        return packageDoubleArray(RLPConstants.NAMED_ENTITY_SENTENCE_CONFIDENCE);
    }
    
    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getNamedEntityTokenConfidence()
     */
    @Override
    public double[] getNamedEntityTokenConfidence() {
        // Indexed by token; RLPResultRandomAccess slices it from an entity's start token up to its
        // end token.
        return packageDoubleArray(RLPConstants.NAMED_ENTITY_TOKEN_CONFIDENCE);
    }
    
    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getNamedEntityChainId()
     */
    @Override
    public int[] getNamedEntityChainId() {
        return packageIntArray(RLPConstants.NAMED_ENTITY_CHAIN_ID);
    }
    
    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getNamedEntityTypeString()
     */
    @Override
    public String[] getNamedEntityTypeString() {
        return packageStringArray(RLPConstants.NAMED_ENTITY_TYPE_STRING);
    }
    
    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getNormalizedNamedEntity()
     */
    @Override
    public String[] getNormalizedNamedEntity() {
        return packageStringArray(RLPConstants.NORMALIZED_NAMED_ENTITY);
    }
    
    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getNamedEntitySourceString()
     */
    @Override
    public String[] getNamedEntitySourceString() {
        return packageStringArray(RLPConstants.NAMED_ENTITY_SOURCE_STRING);
    }
    
    /**
     * @see com.dorrolia.rlp.AbstractResultAccess#getAlternativeCompounds()
     */
    @Override
    public SparseStringArrayVector getAlternativeCompounds() {
        return bufferAccess.getResultData(SparseStringArrayVector.class,
            RLPConstants.ALTERNATIVE_COMPOUND);
    }

    //
    // Utility for converting Buffers into java arrays
    //

    private double[] packageDoubleArray(int indicator) {
      // A null here means the notice is absent and is passed on rather than turned into an empty
      // array.
      DoubleBuffer doubles = bufferAccess.getResultData(DoubleBuffer.class, indicator);
      if (doubles == null) {
        return null;
      }
      // The array length is the buffer's limit, so a buffer with limit 4 yields four doubles.
      double[] data = new double[doubles.limit()];
      // A relative bulk get needs limit() elements remaining, so the buffer must come back at
      // position zero; otherwise it throws BufferUnderflowException. It also leaves the buffer's
      // position at its limit.
      doubles.get(data, 0, doubles.limit());
      return data;
    }

    /**
     * Same steps as packageDoubleArray, on an IntBuffer: null passes through, and the array length
     * equals the limit.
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

    /**
     * Same copy for a CharBuffer; a raw text of 10 chars with limit 10 gives a 10-element array.
     */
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
     * Same copy for a ByteBuffer, reading limit() bytes from the current position.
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
     * String arrays need no unpacking; the value is cast to String[], and a missing notice yields
     * null through Class.cast.
     */
    private String[] packageStringArray(int indicator) {
      return bufferAccess.getResultData(EMPTY_STRING_ARRAY.getClass(), indicator);
    }

}
