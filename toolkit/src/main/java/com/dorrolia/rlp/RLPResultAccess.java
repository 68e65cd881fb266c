package com.dorrolia.rlp;

import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.IntBuffer;
import java.util.AbstractList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Instances of this class read the data from the results stored in an RLP context.
 */
@Deprecated
public class RLPResultAccess {
    private ContextImplementation contextAccess;
    private boolean enforceConsistentType;

    /**
     * Construct an instance that performs operations against a context (RLPContext).
     *
     * @param context The context against which the calls will be made.
     */
    public RLPResultAccess(RLPContext context) {
        // The cast fails with ClassCastException for any RLPContext that is not a
        // ContextImplementation.
        this.contextAccess = (ContextImplementation) context;
        this.enforceConsistentType = false;
    }

    /**
     * Wraps the data of a notice in a parser, using native byte order.
     *
     * @param noticeInfo
     * @return parsed data or <code>null</code> if the notice has no data
     */
    NoticeParserUtil dataFound(int type, NoticeInfo noticeInfo) {
        ByteBuffer noticeData = noticeInfo.noticeDataView;
        if (null == noticeData) {
            return null;
        }
        // Sets the shared view's byte order to native in place, because the data is written in the
        // platform's native order.
        noticeData.order(ByteOrder.nativeOrder());
        return new NoticeParserUtil(noticeInfo);
    }

    /**
     * Returns the results of a list operation, if any. This allows generic access to results whose type varies based on
     * parameter configuration. The type of the objects in the list depends on the array type of the result:
     * <ul>
     * <li>integer lists give an <code>Integer</code> or an <code>int[]</code> per element,
     * <li>floating point lists give a <code>Double</code> per element,
     * <li>string lists give a <code>String</code> per element.
     * </ul>
     *
     * @param type The type of data being requested
     * @return The raw result, or null if processing produced no noticeable output.
     * @throws RLPException
     */
    public List<Object> getListResult(int type) throws RLPException {
        NoticeInfo noticeInfo = contextAccess.getViewOfNotice(type);
        if (noticeInfo == null) {
            return null;
        }
        NoticeParserUtil npu = dataFound(type, noticeInfo);
        if (npu == null) {
            return null;
        }
        // Array types UINT32 through DOUBLE can be read as lists; RLPResultList.assemble makes the
        // final check, and rejects UINT_MORE_THAN_3 unless the result type is LANGUAGE_REGION.
        switch (noticeInfo.metadataArrayType) {
        case NoticeMetadataInfo.NAT.UINT32:
        case NoticeMetadataInfo.NAT.UINT32_PAIR:
        case NoticeMetadataInfo.NAT.UTF16_NT:
        case NoticeMetadataInfo.NAT.UTF8_NT:
        case NoticeMetadataInfo.NAT.UINT32_TRIPLE:
        case NoticeMetadataInfo.NAT.UINT_MORE_THAN_3:
        case NoticeMetadataInfo.NAT.DOUBLE:
            RLPResultList list = new RLPResultList();
            list.assemble(type, noticeInfo, npu);
            return list;
        default:
            throw new RLPException(new UnsupportedOperationException(), "Wrong method for "
                    + noticeInfo.metadataType);
        }
    }

    /**
     * Return the results of a map operation, if any. The map goes from <code>Integer</code> keys to
     * <code>String[]</code> values.
     *
     * @param type The type of data being requested
     * @return the result map
     * @throws RLPException
     */
    public Map<Integer, String[]> getMapResult(int type) throws RLPException {
        NoticeInfo noticeInfo = contextAccess.getViewOfNotice(type);
        if (noticeInfo == null) {
            return null;
        }
        NoticeParserUtil npu = dataFound(type, noticeInfo);
        if (npu == null) {
            return null;
        }
        // Only metadata type PACKED_SPARSE_VECTOR holds an int-to-string-array map.
        if (noticeInfo.metadataType == NoticeMetadataInfo.NMDT.PACKED_SPARSE_VECTOR) {
            Map<Integer, String[]> map = new HashMap<Integer, String[]>();
            npu.getMapFromIntToStringArray(map);
            return map;
        } else {
            throw new RLPException(new UnsupportedOperationException(), "Wrong method for " + noticeInfo.metadataType);
        }
    }

    /**
     * Returns the results of a string operation, if any. This allows generic access to results whose type varies based
     * on parameter configuration.
     *
     * @param type The type of data being requested
     * @return The string result, or <code>null</code> if processing produced no noticeable output.
     * @throws RLPException
     */
    public String getStringResult(int type) throws RLPException {
        NoticeInfo noticeInfo = contextAccess.getViewOfNotice(type);
        if (noticeInfo == null) {
            return null;
        }
        NoticeParserUtil npu = dataFound(type, noticeInfo);
        if (npu == null) {
            return null;
        }
        // Type CHAR8_POINTER holds a single ASCII string and type COUNTED_UTF16 holds UTF-16 text.
        if (noticeInfo.metadataType == NoticeMetadataInfo.NMDT.CHAR8_POINTER) {
            return npu.getSingletonASCIIString();
        } else if (noticeInfo.metadataType == NoticeMetadataInfo.NMDT.COUNTED_UTF16) {
            return npu.getDataAsCharBuffer().toString();
        } else {
            throw new RLPException(new UnsupportedOperationException(), "Wrong method for " + noticeInfo.metadataType);
        }

    }

    /**
     * Return an integer from a corresponding open context operation denoted by <code>type</code>. Only the
     * detected language (DETECTED_LANGUAGE) and the detected script (DETECTED_SCRIPT) are supported.
     *
     * @param type
     * @return the specified integer, or <code>null</code> if the request produced no observable output.
     */
    private Integer getIntegerResult(int type) throws RLPException {
        NoticeInfo noticeInfo = contextAccess.getViewOfNotice(type);
        if (noticeInfo == null) {
            return null;
        }
        switch (type) {
        case RLPConstants.DETECTED_LANGUAGE:
        case RLPConstants.DETECTED_SCRIPT:
            // For these two results the value is stored in the notice's pointer field itself, not
            // in a data buffer, so the cast simply narrows it to int.
            return new Integer((int) noticeInfo.noticeDataPointer);
        default:
            throw new RLPException(new UnsupportedOperationException(), "Wrong method for " + noticeInfo.metadataType);
        }
    }

    /**
     * Return the detected language. See {@link com.dorrolia.util.LanguageCode} for code constants.
     *
     * @return The code for the detected language.
     * @throws RLPException
     */
    public LanguageCode getDetectedLanguage() throws RLPException {
        // Auto-unboxing throws NullPointerException if no language notice exists.
        int langCode = getIntegerResult(RLPConstants.DETECTED_LANGUAGE);
        return LanguageCode.lookupByLanguageID(langCode);
    }

    /**
     * Return the detected script. See {@link com.dorrolia.util.ISO15924} for code constants.
     *
     * @return the detected script
     * @throws RLPException
     */
    public ISO15924 getDetectedScript() throws RLPException {
        int scriptCode = getIntegerResult(RLPConstants.DETECTED_SCRIPT);
        // A script code of 0 means no script was detected and yields null. A missing notice throws
        // NullPointerException on unboxing first.
        if (scriptCode == 0) {
            return null;
        }
        return ISO15924.lookupByNumeric(scriptCode);
    }

    /**
     * Set whether named entities with the same normalized text are given the type of their first occurrence.
     */
    public void setConsistentType(boolean flag) {
        this.enforceConsistentType = flag;
    }

    /**
     * Retrieve whether named entities with the same normalized text are given the type of their first occurrence.
     */
    public boolean getConsistentType() {
        return this.enforceConsistentType;
    }

    /**
     * Returns an array of {@link com.dorrolia.rlp.NamedEntityData} objects from the results stored in this object.
     *
     * @param stripAffixes strip prefixes from Arabic named entities
     * @return retrieved Named Entities
     * @throws RLPException
     */

    public NamedEntityData[] getNamedEntityData(boolean stripAffixes) throws RLPException {
        // named entity triples (start token, end token, type)
        List<Object> neList =
                getListResult(RLPConstants.NAMED_ENTITY);
        if (neList == null || neList.size() == 0) {
            return new NamedEntityData[0];
        }
        // define all the pieces we're going to pull out
        List<Object> sourceList = getListResult(RLPConstants.NAMED_ENTITY_SOURCE);
        NamedEntityData[] namedEntities = new NamedEntityData[neList.size()];
        List<Object> tokenList = getListResult(RLPConstants.NORMALIZED_TOKEN);
        // Token list NORMALIZED_TOKEN is preferred; list TOKEN is used only when NORMALIZED_TOKEN
        // is absent or empty.
        if (tokenList == null || tokenList.size() == 0) {
            // fall back to the other token list
            tokenList = getListResult(RLPConstants.TOKEN);
        }
        LanguageCode langCode = getDetectedLanguage();

        // Records the first type seen for each normalized name; it is only read when consistent
        // typing is on.
        Map<String, Integer> neMap = new HashMap<String, Integer>();
        neMap.clear();

        NoticeParserUtil npu;
        IntBuffer prefixLengthNotice = null;
        NoticeInfo noticeInfo = contextAccess.getViewOfNotice(RLPConstants.TOKEN_PREFIX_STEM_LENGTHS);
        if (noticeInfo != null) {
            npu = dataFound(RLPConstants.TOKEN_PREFIX_STEM_LENGTHS, noticeInfo);
            if (null != npu) {
                prefixLengthNotice = npu.getDataAsIntBuffer();
            }
        }
        IntBuffer flagsNotice = null;
        noticeInfo = contextAccess.getViewOfNotice(RLPConstants.FLAGS);
        if (null != noticeInfo) {
            npu = dataFound(RLPConstants.FLAGS, noticeInfo);
            if (null != npu) {
                flagsNotice = npu.getDataAsIntBuffer();
            }
        }

        CharBuffer rawTextNotice = null;
        noticeInfo = contextAccess.getViewOfNotice(RLPConstants.RAW_TEXT);
        if (noticeInfo != null) {
            npu = dataFound(RLPConstants.RAW_TEXT, noticeInfo);
            if (null != npu) {
                rawTextNotice = npu.getDataAsCharBuffer();
            }
        }
        pullNamedEntities(stripAffixes, neList, sourceList, namedEntities, tokenList, langCode, neMap,
                prefixLengthNotice, flagsNotice, rawTextNotice);

        return namedEntities;
    }

    private void pullNamedEntities(boolean stripAffixes,
            List<Object> neList,
            List<Object> sourceList,
            NamedEntityData[] namedEntities,
            List<Object> tokenList,
            LanguageCode langCode,
            Map<String, Integer> neMap,
            IntBuffer prefixLengthNotice,
            IntBuffer flagsNotice,
            CharBuffer rawTextNotice) throws RLPException {
        // (start, end) character offsets per token
        List<Object> tokenOffsetList =
                getListResult(RLPConstants.TOKEN_OFFSET);
        // Assumes rawTextNotice, tokenOffsetList and sourceList are present. A null one throws
        // NullPointerException on the first entity.
        for (int i = 0; i < neList.size(); ++i) {
            NamedEntityData ned = new NamedEntityData();
            namedEntities[i] = ned;

            // NOTE WE RELY ON RETURN ORDER HERE!!!
            int[] neTriple = (int[]) neList.get(i);
            Integer neSource = (Integer) sourceList.get(i);
            int neStart = neTriple[0];
            int neEnd = neTriple[1];
            //Extract item original text from input
            int rawStart = ((int[]) tokenOffsetList.get(neStart))[0];
            // neEnd is exclusive, so the last token is neEnd-1. Example: tokens 2..4 spanning
            // characters 10-14 and 15-20 give the raw span 10 to 20.
            int rawEnd = ((int[]) tokenOffsetList.get(neEnd - 1))[1];
            char[] rawChars = new char[rawEnd - rawStart];
            // The shared buffer's position is restored even if reading fails, so later reads are
            // not shifted.
            int savedPosition = rawTextNotice.position();
            try {
                rawTextNotice.position(rawStart);
                rawTextNotice.get(rawChars, 0, rawEnd - rawStart);
            } finally {
                rawTextNotice.position(savedPosition);
            }
            ned.setRawNamedEntity(new String(rawChars));

            // extract remaining info from existing return data and arrays
            ned.setType(neTriple[2]);
            ned.setSource(neSource);
            ned.setStartTokenIndex(neStart);
            ned.setEndTokenIndex(neEnd);
            ned.setStartCharacterOffset(rawStart);
            ned.setEndCharacterOffset(rawEnd);
            StringBuffer normalizedBuffer = new StringBuffer();
            for (int tx = neStart; tx < neEnd; ++tx) {
                if (tx > neStart) {
                    // A space is added only where a gap separates adjacent tokens, so joined
                    // tokens stay joined.
                    if (((int[]) tokenOffsetList.get(tx))[0] > ((int[]) tokenOffsetList.get(tx - 1))[1]) {
                        normalizedBuffer.append(" ");
                    }
                }
                if (langCode == LanguageCode.ARABIC && stripAffixes) {
                    // flagsNotice must be present whenever an Arabic entity is processed with
                    // stripping on.
                    int tokenFlags = flagsNotice.get(tx);
                    // strip the prefix, first token only
                    if (stripAffixes && tx == neStart && langCode == LanguageCode.ARABIC &&
                            prefixLengthNotice != null && prefixLengthNotice.hasRemaining() &&
                            0 != (tokenFlags & RLPConstants.ARBL_FEATURE_STRIPPABLE_PREFIX)) {
                        // The prefix notice holds two ints per token; the prefix length is the
                        // first of them.
                        int prefixLength = prefixLengthNotice.get(tx * 2);
                        ned.setPrefixLength(prefixLength);
                        normalizedBuffer.append(((String) tokenList.get(tx)).substring(prefixLength));
                    } else {
                        // else don't strip anything and just include the token
                        normalizedBuffer.append((String) tokenList.get(tx));
                    }
                } else {
                    // just include the token
                    normalizedBuffer.append((String) tokenList.get(tx));
                }

            }
            ned.setNormalizedNamedEntity(normalizedBuffer.toString());

            // Consistency enforcement: given two instances of the same NE in a doc, word for word, they
            // must have the same type.
            if (enforceConsistentType) {
                String normalizedName = ned.getNormalizedNamedEntity();
                // The first occurrence fixes the type; later identical normalized names are
                // changed to that type.
                if (!neMap.containsKey(normalizedName)) {
                    neMap.put(normalizedName, neTriple[2]);
                } else {
                    int existingType = neMap.get(normalizedName).intValue();
                    ned.setType(existingType);
                }
            }
        } // foreach NE
    }

    /**
     * A lazy list view; each get decodes an element from the notice buffers on request.
     */
    class RLPResultList extends AbstractList<Object> {
        static final int STRINGS = 0;
        static final int INTS = 1;
        static final int DOUBLES = 2;
        NoticeParserUtil npu;
        /** Initialise to no list type. */
        int listType = -1;
        int metaType;
        int resultType;
        int intsPerElement; // valid only if listType == INTS or DOUBLES

        IntBuffer intBuf;
        DoubleBuffer doubleBuf;
        CharBuffer charBuf; // valid only if listType == STRINGS and meta type is UTF16
        int[] offsets; // valid only if listType == STRINGS

        void assemble(int type, NoticeInfo noticeInfo, NoticeParserUtil npu) throws RLPException {
            this.npu = npu;
            this.resultType = type;
            this.metaType = noticeInfo.metadataArrayType;
            // Array types UINT32, UINT32_PAIR, UINT32_TRIPLE and UINT_MORE_THAN_3 store 1, 2, 3
            // and 6 ints per element.
            if (this.metaType == NoticeMetadataInfo.NAT.UINT32) {
                intBufferToIntArray(1);
            } else if (this.metaType == NoticeMetadataInfo.NAT.UINT32_PAIR) { // List of (start index, 1 past end index pairs)
                intBufferToIntArray(2);
            } else if (this.metaType == NoticeMetadataInfo.NAT.UINT32_TRIPLE) {// List of (start index, 1 past end index, list index) triples
                intBufferToIntArray(3);
            } else if (this.metaType == NoticeMetadataInfo.NAT.UINT_MORE_THAN_3) {
                // only valid for result type LANGUAGE_REGION
                if (this.resultType != RLPConstants.LANGUAGE_REGION) {
                    throw new RLPException(new UnsupportedOperationException(),
                                           "Wrong method for " + noticeInfo.metadataType);
                }
                intBufferToIntArray(6);
            } else if (this.metaType == NoticeMetadataInfo.NAT.UTF16_NT) {
                this.listType = STRINGS;
                this.charBuf = npu.getUTF16CharBuffer();
                this.offsets = npu.getUTF16Offsets();
            } else if (this.metaType == NoticeMetadataInfo.NAT.UTF8_NT) {
                this.listType = STRINGS;
                this.offsets = npu.getASCIIOffsets();
            } else if (this.metaType == NoticeMetadataInfo.NAT.DOUBLE) {
                this.listType = DOUBLES;
                this.intsPerElement = 1;
                this.doubleBuf = npu.getDataAsDoubleBuffer();
            } else {
                throw new RLPException(new UnsupportedOperationException(), "Cannot access data with array type "
                        + metaType);
            }
        }

        void intBufferToIntArray(int n) {
            this.listType = INTS;
            this.intsPerElement = n;
            this.intBuf = npu.getDataAsIntBuffer();
        }

        /**
         * An unassembled list, where listType is -1, reports size 0.
         */
        public int size() {
            if (this.listType == STRINGS) {
                return this.offsets.length;
            } else if (this.listType == INTS) {
                // Integer division drops a partial last element: a limit of 7 with 3 ints per
                // element gives size 2.
                return this.intBuf.limit() / this.intsPerElement;
            } else if (this.listType == DOUBLES) {
                return this.doubleBuf.limit() / this.intsPerElement;
            }
            return 0;
        }

        /**
         * Returns null for an unassembled list or an unsupported combination, not an exception.
         * The index is not range-checked here; the buffer or offsets array rejects a bad index.
         */
        public Object get(int index) {
            if (this.listType == INTS && intBuf != null && this.intsPerElement > 0) {
                return getInts(index);
            } else if (this.listType == DOUBLES && doubleBuf != null && this.intsPerElement > 0) {
                if (this.intsPerElement == 1) {
                    return new Double(doubleBuf.get(index));
                } else {
                    double[] doubles = new double[this.intsPerElement];
                    for (int i = 0; i < this.intsPerElement; i++) {
                        doubles[i] = doubleBuf.get(index * this.intsPerElement + i);
                    }
                    return doubles;
                }
            } else if (this.listType == STRINGS && charBuf != null && this.metaType == NoticeMetadataInfo.NAT.UTF16_NT) {
                return npu.getUTF16String(charBuf, offsets[index]);
            } else if (this.listType == STRINGS && this.metaType == NoticeMetadataInfo.NAT.UTF8_NT) {
                return npu.getASCIIString(offsets[index]);
            } else {
                return null;
            }
        }

        private Object getInts(int index) {
            if (this.intsPerElement == 1) {
                return new Integer(intBuf.get(index));
            } else {
                int[] ints = new int[this.intsPerElement];
                for (int i = 0; i < this.intsPerElement; i++) {
                    ints[i] = intBuf.get(index * this.intsPerElement + i);
                }
                return ints;
            }
        }
    }

}
