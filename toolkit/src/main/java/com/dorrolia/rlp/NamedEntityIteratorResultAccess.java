/*
 * Walks the named entities held in a result access object and fills a caller-supplied
 * NamedEntityData for each one in turn. The constructor fetches every per-token and per-entity
 * array once; next then advances three cursors (entity, source, sentence), which reset rewinds
 * together. Each entity's raw text is cut from the raw text by token offsets, its normalized form
 * is joined from tokens with optional Arabic prefix stripping, and its resolved form is built from
 * the entity its chain ID points to. Type consistency keeps the first type seen for each
 * normalized string across all calls, and reset does not clear it.
 */
package com.dorrolia.rlp;

import com.dorrolia.util.LanguageCode;

import java.util.HashMap;
import java.util.Map;

/**
 * An Iterator over Result Access Data. Can be used instead of the NAMED_ENTITY
 * notices to return the data.
 * 
 * Adds access to normalized names and raw data names.
 *
 * This class is not thread-safe.
 * 
 */
public class NamedEntityIteratorResultAccess {
    private boolean enforceConsistentType;
    private boolean stripAffixes;
    /**
     * Flat triples of start token, exclusive end token and type; entity i occupies slots 3i to
     * 3i+2. For example, {0,2,5, 4,5,7} holds tokens 0-1 with type 5 and token 4 with type 7.
     */
    private int[] neNotice;
    private int[] sourceNotice;
    private double[] sentenceConfidenceNotice;
    private double[] tokenConfidenceNotice;
    private int[] sentenceBoundaryNotice;
    private int[] flagsNotice;
    private int[] prefixLengthNotice;
    /**
     * Two ints per token, its start and end character offsets, so token t sits at slots 2t and
     * 2t+1.
     */
    private int[] tokenOffsetsNotice;
    private String[] tokenNotice;
    private String[] typeStringNotice;
    private char[] rawTextNotice;
    private String[] sourceStringNotice;
    private LanguageCode language;
    private Map<String, Integer> previousEntityTypes;
    private int sentenceIndex;
    private int[] chainIdNotice;

    /**
     * Offset into neNotice that moves in steps of three, not an entity ordinal.
     */
    private int neIndex;
    /**
     * Advances once per entity even when no source array exists, so it stays equal to the entity
     * ordinal.
     */
    private int sourceIndex;

    /**
     * Creates an iterator over the result access information.
     * @param resultAccess access and resultAccess object
     */
    public NamedEntityIteratorResultAccess(AbstractResultAccess resultAccess) {
        neNotice = resultAccess.getNamedEntity();
        sourceNotice = resultAccess.getNamedEntitySource();
        sentenceBoundaryNotice = resultAccess.getSentenceBoundaries();
        prefixLengthNotice = resultAccess.getTokenPrefixStemLength();
        tokenOffsetsNotice = resultAccess.getTokenOffset();
        flagsNotice = resultAccess.getFlags();
        sentenceConfidenceNotice = resultAccess.getNamedEntitySentenceConfidence();
        tokenConfidenceNotice = resultAccess.getNamedEntityTokenConfidence();
        tokenNotice = resultAccess.getNormalizedToken();
        // Plain tokens are the fallback when no normalized tokens were produced.
        if (tokenNotice == null) {
            tokenNotice = resultAccess.getTokens();
        }
        rawTextNotice = resultAccess.getRawText();
        language = resultAccess.getDetectedLanguage();
        chainIdNotice = resultAccess.getNamedEntityChainId();
        typeStringNotice = resultAccess.getNamedEntityTypeString();
        sourceStringNotice = resultAccess.getNamedEntitySourceString();
        previousEntityTypes = new HashMap<>();
        neIndex = 0;
        sourceIndex = 0;
    }

    /**
     * Deprecated; wraps the context in a {@link ResultAccess}.
     * @param context the RLP context.
     */
    @Deprecated
    public NamedEntityIteratorResultAccess(RLPContext context) {
        this(new ResultAccess(context));
    }

    /**
     * @return the number of entities.
     */
    public int size() {
        return neNotice == null ? 0 : neNotice.length / 3;
    }

    /**
     * Tells whether there is another entity.
     * 
     * @return whether there is another entity.
     */
    public boolean hasNext() {
        // Compares the triple offset with the raw array length, so after the last triple (neIndex
        // 6, length 6) iteration stops.
        return neNotice == null ? false : neIndex < neNotice.length;
    }

    /**
     * Resets to the beginning.
     */
    public void reset() {
        neIndex = sourceIndex = sentenceIndex = 0;
    }

    /**
     * Passes in the entity data to be reused.
     * 
     * @param namedEntityData the reusable data
     * @return false if there is no more.
     */
    public boolean next(NamedEntityData namedEntityData) {
        if (neNotice == null) {
            return false;
        }
        if (hasNext()) {
            fillNamedEntityData(namedEntityData);
            return true;
        }
        return false;
    }

    private void fillNamedEntityData(NamedEntityData ned) {
        // Entity ordinal used for per-entity arrays; neIndex 6 gives entity 2.
        int index = neIndex / 3; // index of above arrays relative to tokens,
        // e.g. indexes of typedTokens arrays
        int neStart = neNotice[neIndex];
        int neEnd = neNotice[neIndex + 1];
        int neType = neNotice[neIndex + 2];
        int neSource = 0;
        int x;
        String neTypeString = null;
        String neSourceString = null;

        // Moved past this triple before anything else, so the next call reads the following
        // entity.
        neIndex += 3;

        if (sourceNotice != null) {
            neSource = sourceNotice[sourceIndex];
        }
        if (typeStringNotice != null) {
            neTypeString = typeStringNotice[index];
        }
        if (sourceStringNotice != null) {
            neSourceString = sourceStringNotice[sourceIndex];
        }
        sourceIndex++;

        // When this array is absent the setter is skipped, so a reused NamedEntityData keeps
        // scores from an earlier entity.
        if (tokenConfidenceNotice != null) {
            double[] confidences = new double[neEnd - neStart];
            for (x = 0; x < (neEnd - neStart); x++) {
                confidences[x] = tokenConfidenceNotice[neStart + x];
            }
            ned.setTokenConfidenceScores(confidences);
        }

        if (sentenceConfidenceNotice != null) {
            // Boundaries act as exclusive sentence ends and the index only grows, so entities must
            // come in rising start order. With boundaries {4,9} and neStart 5, 5 >= 4 moves to
            // sentence 1 and 5 >= 9 stops there.
            int nextSentenceStart = sentenceBoundaryNotice[sentenceIndex];
            while (neStart >= nextSentenceStart) {
                sentenceIndex++;
                nextSentenceStart = sentenceBoundaryNotice[sentenceIndex];
            }
            ned.setSentenceConfidenceScore(sentenceConfidenceNotice[sentenceIndex]);
        }

        // The span runs from the first token's start to the last token's end; for tokens 2 to 3
        // (neEnd 4) that is offsets[4] to offsets[7].
        int rawStart = tokenOffsetsNotice[neStart * 2];
        int rawEnd = tokenOffsetsNotice[(neEnd - 1) * 2 + 1];
        char[] rawTextChars = new char[rawEnd - rawStart];
        System.arraycopy(rawTextNotice, rawStart, rawTextChars, 0, rawEnd - rawStart);
        ned.setRawNamedEntity(new String(rawTextChars));

        ned.setType(neType);
        ned.setTypeString(neTypeString);
        ned.setSource(neSource);
        ned.setSourceString(neSourceString);

        ned.setStartTokenIndex(neStart);
        ned.setEndTokenIndex(neEnd);
        ned.setStartCharacterOffset(tokenOffsetsNotice[neStart * 2]);
        ned.setEndCharacterOffset(tokenOffsetsNotice[(neEnd - 1) * 2 + 1]);
        // One-element out-parameter; it stays 0 unless a prefix is stripped.
        int[] prefixLengthHolder = new int[1];
        ned.setNormalizedNamedEntity(constructNormalizedEntity(index, prefixLengthHolder));
        ned.setPrefixLength(prefixLengthHolder[0]);

        // The first type seen for a normalized string wins: if a string is first typed 3 and later
        // typed 5, the later entity is reported as 3.
        if (enforceConsistentType) {
            String normForm = ned.getNormalizedNamedEntity();
            Integer prevType = previousEntityTypes.get(normForm);
            if (prevType == null) {
                previousEntityTypes.put(normForm, neType);
            } else {
                ned.setType(prevType);
            }
        }

        if (chainIdNotice != null) {
            // The chain ID is treated as an entity ordinal; the resolved form is rebuilt from that
            // entity's tokens, and a null holder means its prefix length is not recorded.
            int chainId = chainIdNotice[index];
            ned.setChainId(chainId);
            ned.setResolvedNamedEntity(constructNormalizedEntity(chainId, null));
        } else {
            // Without chain data each entity is its own chain and resolves to its own normalized
            // form.
            ned.setChainId(index);
            ned.setResolvedNamedEntity(ned.getNormalizedNamedEntity());
        }
    }

    // Constructs a normalized named entity string for a given NE index
    private String constructNormalizedEntity(int index, int[] prefixLengthHolder) {
        int start = neNotice[3 * index];
        int end = neNotice[3 * index + 1];
        StringBuilder normalizedBuffer = new StringBuilder();
        for (int tx = start; tx < end; tx++) {
            // A space is added only if raw text lies between the previous token's end and this
            // token's start: a previous end of 5 and a start of 6 gives a space, a start of 5
            // gives none.
            if (tx > start && tokenOffsetsNotice[tx * 2] > tokenOffsetsNotice[(tx - 1) * 2 + 1]) {
                normalizedBuffer.append(" ");
            }
            if (language == LanguageCode.ARABIC && stripAffixes && flagsNotice != null) {
                int tokenFlags = flagsNotice[tx];

                // IsPrefix flag is ARBL_FEATURE_STRIPPABLE_PREFIX
                if (stripAffixes && tx == start && language == LanguageCode.ARABIC && 0 != (tokenFlags & RLPConstants.ARBL_FEATURE_STRIPPABLE_PREFIX)) {
                    // The first value of the token's pair is taken as the prefix length, and the
                    // normalized token is cut from that index onward.
                    int prefixLength = prefixLengthNotice[tx * 2];

                    normalizedBuffer.append(tokenNotice[tx].substring(prefixLength));
                    // assuming no tokens with more than one prefix
                    if (prefixLengthHolder != null) {
                        prefixLengthHolder[0] = prefixLength;
                    }
                } else {
                    normalizedBuffer.append(tokenNotice[tx]);
                }
            } else {
                normalizedBuffer.append(tokenNotice[tx]);
            }

        }

        return normalizedBuffer.toString();
    }

    /**
     * @return get type consistency setting
     */
    public boolean isEnforceConsistentType() {
        return enforceConsistentType;
    }

    /**
     * @param enforceConsistentType
     *            set type consistency flag.
     */
    public void setEnforceConsistentType(boolean enforceConsistentType) {
        this.enforceConsistentType = enforceConsistentType;
    }

    /**
     * @return are we stripping affixes on Arabic.
     */
    public boolean isStripAffixes() {
        return stripAffixes;
    }

    /**
     * @param stripAffixes strip affixes on Arabic.
     */
    public void setStripAffixes(boolean stripAffixes) {
        this.stripAffixes = stripAffixes;
    }
}
