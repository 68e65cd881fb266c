package com.dorrolia.rlp;

/**
 * Result from {@link NamedEntityIteratorResultAccess}.
 */
public class NamedEntityData {

    /**
     * A plain holder that NamedEntityIteratorResultAccess overwrites on each call to next, so one
     * instance can be reused across entities.
     */
    private String rawNamedEntity;

    private String normalizedNamedEntity;

    private int type;

    private String typeString;

    private int source;

    /**
     * Token indices run half-open: the start is inclusive and the end is exclusive.
     */
    private int startTokenIndex;

    private int endTokenIndex;

    private int startCharacterOffset;

    /**
     * Character offsets are also half-open. The end is the end offset of the last token in the
     * entity.
     */
    private int endCharacterOffset;

    /**
     * Stays 0 unless an Arabic prefix was stripped from the first token.
     */
    private int prefixLength;

    /**
     * Stays null when no token confidences were produced; otherwise it holds one score per token
     * of the entity.
     */
    private double tokenConfidenceScores[];

    private double sentenceConfidenceScore;

    /**
     * Without chain data, the iterator sets this to the entity's own ordinal.
     */
    private int chainId;

    private String resolvedNamedEntity;

    private String sourceString;

    /**
     * @return the endCharacterOffset
     */
    public int getEndCharacterOffset() {
        return endCharacterOffset;
    }

    public int getEndTokenIndex() {
        return endTokenIndex;
    }

    /**
     * @return the namedEntity
     */
    public String getNormalizedNamedEntity() {
        return normalizedNamedEntity;
    }

    /**
     * @return the prefix length if any.
     */
    public int getPrefixLength() {
        return prefixLength;
    }

    /**
     * @return the raw entity, with its original spelling.
     */
    public String getRawNamedEntity() {
        return rawNamedEntity;
    }

    /**
     * @return the starting offset
     */
    public int getStartCharacterOffset() {
        return startCharacterOffset;
    }

    public int getStartTokenIndex() {
        return startTokenIndex;
    }

    /**
     * @return the type of the named entity.
     */
    public int getType() {
        return type;
    }

    /**
     * @return the type string
     */
    public String getTypeString() {
        return typeString;
    }

    /**
     * @return the source
     */
    public int getSource() {
        return source;
    }

    /**
     * @return source string
     */
    public String getSourceString() {
        return sourceString;
    }

    /**
     * @param endCharacterOffset
     *            the endCharacterOffset to set
     */
    public void setEndCharacterOffset(int endCharacterOffset) {
        this.endCharacterOffset = endCharacterOffset;
    }

    public void setEndTokenIndex(int endTokenIndex) {
        this.endTokenIndex = endTokenIndex;
    }

    /**
     * @param namedEntity
     *            the namedEntity to set
     */
    public void setNormalizedNamedEntity(String namedEntity) {
        this.normalizedNamedEntity = namedEntity;
    }

    /**
     * @param prefixLength
     *            the length of any prefix
     */
    public void setPrefixLength(int prefixLength) {
        this.prefixLength = prefixLength;
    }

    /**
     * @param rawNamedEntity
     *            the rawNamedEntity to set
     */
    public void setRawNamedEntity(String rawNamedEntity) {
        this.rawNamedEntity = rawNamedEntity;
    }

    /**
     * @param startCharacterOffset
     *            the startCharacterOffset to set
     */
    public void setStartCharacterOffset(int startCharacterOffset) {
        this.startCharacterOffset = startCharacterOffset;
    }

    public void setStartTokenIndex(int startTokenIndex) {
        this.startTokenIndex = startTokenIndex;
    }

    /**
     * @param type
     *            the type to set
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * @param typeAsString
     *            the type string to set
     */
    public void setTypeString(String typeAsString) {
        this.typeString = typeAsString;
    }

    /**
     * @param source
     *            the source to set
     */
    public void setSource(int source) {
        this.source = source;
    }

    /**
     * @param sourceString source string
     */
    public void setSourceString(String sourceString) {
        this.sourceString = sourceString;
    }

    @Override
    public String toString() {
        // Shows the normalized form and the mapped type only; raw text and offsets are left out.
        return "[NE " + RLPNENameMap.toString(type) + ": " + normalizedNamedEntity + "]";
    }

    public double[] getTokenConfidenceScores() {
        // Returns the stored array itself, not a copy.
        return tokenConfidenceScores;
    }

    public void setTokenConfidenceScores(double[] tokenConfidenceScores) {
        this.tokenConfidenceScores = tokenConfidenceScores;
    }

    public double getSentenceConfidenceScore() {
        return sentenceConfidenceScore;
    }

    public void setSentenceConfidenceScore(double sentenceConfidenceScore) {
        this.sentenceConfidenceScore = sentenceConfidenceScore;
    }

    public int getChainId() {
        return chainId;
    }

    public void setChainId(int chainId) {
        this.chainId = chainId;
    }

    public String getResolvedNamedEntity() {
        return resolvedNamedEntity;
    }

    public void setResolvedNamedEntity(String resolvedNamedEntity) {
        this.resolvedNamedEntity = resolvedNamedEntity;
    }
}
