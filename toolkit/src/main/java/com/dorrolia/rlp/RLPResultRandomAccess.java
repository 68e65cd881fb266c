package com.dorrolia.rlp;

import com.dorrolia.util.LanguageCode;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class does all the work of scanning the buffers and
 * making the data from the buffers available.  It supports
 * iterating through the buffers and seeking into the buffers.
 * 
 * This class does all the work with bytebuffers and integer
 * offsets internally.
 */
@Deprecated
public class RLPResultRandomAccess {
    private ContextImplementation context;
    private boolean enforceConsistentType;

    /**
     * Constructor.
     * @param context The context for which results are to be extracted.
     */
    public RLPResultRandomAccess(RLPContext context) {
        // The context must be a ContextImplementation. Any other RLPContext implementation fails
        // here with a ClassCastException, not on first use.
        this.context = (ContextImplementation) context;
        this.enforceConsistentType = false;
    }

    /**
     * Set the consistency mode for the getNamedEntities call.
     * In consistent mode, the type for all entities is the first type
     * encountered for the normalized name anywhere in text.
     * @param flag true for consistent NEs, false otherwise.
     */
    public void setConsistentType(boolean flag) {
        this.enforceConsistentType = flag;
    }

    /**
     * Return true or false, indicating whether getNamedEntities is in consistent mode.
     * @return true if consistent
     */
    public boolean getConsistentType() {
        return enforceConsistentType;
    }

    /**
     * Get the named entities data that came back
     * as a result of RLP processing.
     * @param stripAffixes whether to strip the prefix from the first token of Arabic entities.
     * @return An array of NamedEntityData objects
     * describing each discovered named entity.
     */
    public NamedEntityData[] getNamedEntities(boolean stripAffixes) {
        // Named entities come as triples of start token, end token (exclusive) and type, so the
        // entity count is remaining() / 3. For example, 9 ints give 3 entities.
        IntBuffer neNotice = (IntBuffer) getResultData(RLPConstants.NAMED_ENTITY);
        if (neNotice == null || !neNotice.hasRemaining()) {
            return new NamedEntityData[0];
        }
        // The source notice is read in step with the entity triples, one int per entity, so it
        // must hold at least as many values as there are entities.
        IntBuffer sourceNotice = (IntBuffer) getResultData(RLPConstants.NAMED_ENTITY_SOURCE);
        NamedEntityData[] r = new NamedEntityData[neNotice.remaining() / 3];

        DoubleBuffer confidenceNotice = (DoubleBuffer) getResultData(RLPConstants.NAMED_ENTITY_TOKEN_CONFIDENCE);
        IntBuffer flagsNotice = (IntBuffer) getResultData(RLPConstants.FLAGS);
        // Prefix lengths are stored two ints per token, and the prefix length of token t sits at
        // index 2t.
        IntBuffer prefixLengthNotice = (IntBuffer) getResultData(RLPConstants.TOKEN_PREFIX_STEM_LENGTHS);
        IntBuffer tokenOffsetsNotice = (IntBuffer) getResultData(RLPConstants.TOKEN_OFFSET);
        String[] tokenNotice = (String[]) getResultData(RLPConstants.NORMALIZED_TOKEN);
        // If the Normalized Tokens are absent or empty, use the original tokens.
        if (tokenNotice == null || tokenNotice.length == 0) {
            tokenNotice = (String[]) getResultData(RLPConstants.TOKEN);
        }
        // Confidences are used only when the confidence buffer has at least one value per token,
        // so that reads at any token index stay in range.
        boolean confidencesAvailable = confidenceNotice != null && confidenceNotice.limit() >= tokenNotice.length;

        CharBuffer rawTextNotice = (CharBuffer) getResultData(RLPConstants.RAW_TEXT);

        LanguageCode language = this.getDetectedLanguage();

        // The map is local to each call, so type consistency is enforced within one result set,
        // never across calls.
        Map<String, Integer> neMap = new HashMap<String, Integer>();
        neMap.clear();
        int resultIndex = 0;
        // Each pass consumes one triple from the entity buffer and one value from the source
        // buffer, which keeps the two positions aligned.
        while (neNotice.hasRemaining()) {
            int neStart = neNotice.get();
            int neEnd = neNotice.get();
            int neType = neNotice.get();
            Integer neSource = sourceNotice != null ? Integer.valueOf(sourceNotice.get()) : null;

            /*
             * Next step: Step through the tokens to reconstruct the NE's normalized form.
             * Insert spaces between non-contiguous tokens.
             * Watch out for Arabic affixes.
             * NOTE: The NE's normalized form is NOT the catenation of the tokens'
             * many-to-one-normalized forms.
             */
            NamedEntityData ned = new NamedEntityData();
            // The entity is stored before it is filled in, so r keeps the order of the entity
            // notice.
            r[resultIndex++] = ned;

            if (confidencesAvailable) {
                double[] confidences = new double[neEnd - neStart];
                confidenceNotice.position(neStart);
                confidenceNotice.get(confidences);
                ned.setTokenConfidenceScores(confidences);
            }

            /*
             * reconstruct from the char offsets. To avoid losing the original
             * buffer position, save it and restore it.
             */
            int rawStart = tokenOffsetsNotice.get(neStart * 2);
            int rawEnd = tokenOffsetsNotice.get((neEnd - 1) * 2 + 1);

            char[] rawTextChars = new char[rawEnd - rawStart];
            // Absolute reads would not need this, but the relative get below moves the shared raw
            // text buffer. Restoring the position in finally keeps later callers unaffected, even
            // if the read throws.
            int savedPosition = rawTextNotice.position();
            try {
                rawTextNotice.position(rawStart);
                rawTextNotice.get(rawTextChars, 0, rawEnd - rawStart);
            } finally {
                rawTextNotice.position(savedPosition);
            }

            ned.setRawNamedEntity(new String(rawTextChars));
            ned.setType(neType);
            if (neSource != null) {
                ned.setSource(neSource);
            }
            ned.setStartTokenIndex(neStart);
            ned.setEndTokenIndex(neEnd);

            // These are the same values as rawStart and rawEnd, so the character offsets always
            // match the raw entity text.
            ned.setStartCharacterOffset(tokenOffsetsNotice.get(neStart * 2));
            ned.setEndCharacterOffset(tokenOffsetsNotice.get((neEnd - 1) * 2 + 1));

            StringBuffer normalizedBuffer = new StringBuffer();
            for (int tx = neStart; tx < neEnd; tx++) {
                // A space is added only when there is a character gap between tokens. If the
                // previous token ends at 10 and this one starts at 11, a space is added; if it
                // starts at 10, the tokens are joined directly.
                if (tx > neStart && tokenOffsetsNotice.get(tx * 2) > tokenOffsetsNotice.get((tx - 1) * 2 + 1)) {
                    normalizedBuffer.append(" ");
                }

                // Arabic normalized tokens: trim affixes.
                if (language == LanguageCode.ARABIC && stripAffixes) {

                    // Flags are indexed one int per token.
                    int tokenFlags = flagsNotice.get(tx);
                    // Validity check; flag ARBL_FEATURE_STRIPPABLE_PREFIX marks a token with a prefix
                    if (stripAffixes && tx == neStart && language == LanguageCode.ARABIC && 0 != (tokenFlags & RLPConstants.ARBL_FEATURE_STRIPPABLE_PREFIX)) {
                        int prefixLength = prefixLengthNotice.get(tx * 2);
                        ned.setPrefixLength(prefixLength);
                        // prefixLength must not exceed the token length, or substring throws.
                        normalizedBuffer.append(tokenNotice[tx].substring(prefixLength));
                    } else {
                        normalizedBuffer.append(tokenNotice[tx]);
                    }
                } else {
                    normalizedBuffer.append(tokenNotice[tx]);
                }
            }
            ned.setNormalizedNamedEntity(normalizedBuffer.toString());
            /*
             * If we are in enforce-consistent-type, then we need to consult through the history.
             * Once we've remembered the first type for the normalized form, we can't change it.
             */
            if (enforceConsistentType) {
                String normalizedName = ned.getNormalizedNamedEntity();
                if (!neMap.containsKey(normalizedName)) {
                    neMap.put(normalizedName, neType);
                } else {
                    int neType2 = neMap.get(normalizedName);
                    ned.setType(neType2);
                }
            }
        }
        return r;
    }

    /**
     * Get the detected language.
     * @return the detected language code
     */
    public LanguageCode getDetectedLanguage() {
        // The language notice is a singleton int, mapped through LanguageCode.
        final int code = context.getSingletonIntNotice(RLPConstants.DETECTED_LANGUAGE);
        return LanguageCode.lookupByLanguageID(code);
    }

    /**
     * Get the result data cast to the given class.
     *
     * @param <T> The result type.
     * @param resultClass the class object for the result.
     * @param resultType the notice number of the indicator you want.
     * @return The result data as an instance of the type parameter or null.
     */
    public <T> T getResultData(Class<T> resultClass, int resultType) {
        // The cast is checked: a null result passes through as null, and a result of another class
        // throws ClassCastException.
        return resultClass.cast(getResultData(resultType));
    }

    /**
     * Fetch an indicator that returns a map, where the return type is a ParameterizedType.
     *
     * This is basically a hack to implement your own TypeReference for this particular case.
     *
     * @param <T> The result type.
     * @param resultReflectionType The result type from the reflection API.
     * @param resultType the notice number of the indicator you want.
     * @return The result.
     */
    public <T> T getResultData(Type resultReflectionType, int resultType) {
        // Only a ParameterizedType is accepted, so passing a plain Class here throws
        // ClassCastException. Only the raw type is checked; type arguments such as map key and
        // value types are not verified.
        ParameterizedType pt = (ParameterizedType) resultReflectionType;
        Class<T> rawType = (Class<T>) pt.getRawType();
        return rawType.cast(getResultData(resultType));
    }

    /**
     * Get the User's data in some form, given the noticeIndex.
     * @throws IndexOutOfBoundsException if the noticeIndex is invalid
     *         or the type of the notice is not supported.
     * @param resultType the notice number of the personlity data
     * @return Contains the notice data.
     */
    public Object getResultData(int resultType) {
        // Notices DETECTED_LANGUAGE and DETECTED_SCRIPT are singleton ints and are returned boxed
        // as Integer, without going through the buffer view.
        if (resultType == RLPConstants.DETECTED_LANGUAGE || resultType == RLPConstants.DETECTED_SCRIPT) {
            return new Integer(context.getSingletonIntNotice(resultType));
        }
        NoticeInfo ni = context.getViewOfNotice(resultType);
        ByteBuffer noticeData = ni.noticeDataView;
        if (null == noticeData) {
            return null;
        }
        // Notice data is produced in native byte order, so the view must be set to match before
        // any typed buffer is derived from it.
        noticeData.order(ByteOrder.nativeOrder());

        NoticeParserUtil npu = new NoticeParserUtil(ni);

        NoticeMetadataInfo nmi = context.getNoticeMetadata(resultType);
        // A notice without a metadata name falls through to the exception at the end rather than
        // being decoded.
        if (nmi.name != null) {
            switch (nmi.noticeDataType) {
            case NoticeMetadataInfo.NMDT.CHAR8_POINTER:
                // Data is a string
                return npu.getSingletonASCIIString();
            case NoticeMetadataInfo.NMDT.COUNTED_UTF16:
                // Data is a buffer of characters
                return npu.getDataAsCharBuffer();
            case NoticeMetadataInfo.NMDT.ARRAY_WITH_HEADER:
                // For array notices the element kind decides the Java form. Several int-like kinds
                // all share one IntBuffer representation.
                switch (nmi.arrayType) {
                case NoticeMetadataInfo.NAT.UINT32:
                case NoticeMetadataInfo.NAT.UINT32_PAIR:
                case NoticeMetadataInfo.NAT.UINT32_TRIPLE:
                case NoticeMetadataInfo.NAT.UINT_MORE_THAN_3:
                    // Above listed arrays are all represented as access to a primitive int buffer
                    return npu.getDataAsIntBuffer();
                case NoticeMetadataInfo.NAT.UTF16_NT:
                    // Data is a array of strings(all strings have same char set as indicated by meta data
                    return npu.getUTF16DataAsStringArray();
                case NoticeMetadataInfo.NAT.UTF8_NT:
                    // Data is a array of strings(all strings have same char set as indicated by meta data
                    return npu.getASCIIDataAsStringArray();
                case NoticeMetadataInfo.NAT.DOUBLE:
                    // Return a buffer of primitives (doubles only currently)
                    return npu.getDataAsDoubleBuffer();
                default:
                    throw new IndexOutOfBoundsException("Notice " + nmi.name + ": Unsupported notice array type "
                        + nmi.arrayType);
                }
            case NoticeMetadataInfo.NMDT.PACKED_SPARSE_VECTOR: {
                // A TreeMap keeps the keys in ascending order, whatever order the parser supplies
                // them in.
                Map<Integer, String[]> m = new TreeMap<Integer, String[]>();
                npu.getMapFromIntToStringArray(m);
                return m;
            }
            default:
                throw new IndexOutOfBoundsException("Notice " + nmi.name + ": Unsupported Notice Data Type "
                    + nmi.noticeDataType);
            }
        }
        throw new IndexOutOfBoundsException("Notice has no metadata: " + resultType);
    }
}
