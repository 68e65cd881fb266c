package com.dorrolia.rlp;

/**
 * Utility class for holding data on Tokens, to avoid having to deal with parallel arrays
 * of primitive types from the Token notices.
 */
public class TokenData {
    private String text;
    private String normalizedText;
    private String stem;
    private String lemma;
    private String root;
    private String manyToOneNormalizedForm;
    private String partOfSpeech;
    /**
     * These lengths default to 0, which cannot be told apart from a real length of zero.
     */
    private int normalizedPrefixLength;
    private int normalizedStemLength;
    /**
     * Offsets are zero-based character positions into the raw text.
     */
    private int startCharacterOffset;
    private int endCharacterOffset;
    /**
     * The flags are the raw per-token bits, not decoded here.
     */
    private int flags;
    private boolean lastTokenInSentence;
    private boolean stopword;
    private String[] compoundComponents;
    private String[] readings;
    private String[] alternativeNormalizedForms;
    private String[] alternativeLemmas;
    private String[] alternativeRoots;
    private String[] alternativeStems;
    private String[] alternativePartsOfSpeech;
    private String[] alternativeCompounds;

    /**
     * Get the text.
     * @return the text
     */
    public String getText() {
        return text;
    }

    /**
     * Get the normalized text.
     * @return the normalized text.
     */
    public String getNormalizedText() {
        return normalizedText;
    }

    /**
     * Get the stem.
     * @return the stem.
     */
    public String getStem() {
        return stem;
    }

    /**
     * Get the lemma.
     * @return the lemma
     */
    public String getLemma() {
        return lemma;
    }

    /**
     * Get the root.
     * @return the root.
     */
    public String getRoot() {
        return root;
    }

    /**
     * Get the many-to-one normalized form.
     * @return The form.
     */
    public String getManyToOneNormalizedForm() {
        return manyToOneNormalizedForm;
    }

    /**
     * Get the part of speech.
     * @return the part of speech
     */
    public String getPartOfSpeech() {
        return partOfSpeech;
    }

    /**
     * Get the length of the normalized prefix.
     * @return the length in characters.
     */
    public int getNormalizedPrefixLength() {
        return normalizedPrefixLength;
    }

    /**
     * Get the length of the normalized stem.
     * @return the length in characters.
     */
    public int getNormalizedStemLength() {
        return normalizedStemLength;
    }

    /**
     * Get the start character offset.
     * @return the character offset, zero-based, starting from the raw text.
     */
    public int getStartCharacterOffset() {
        return startCharacterOffset;
    }

    /**
     * Get the end character offset.
     * @return the character offset, zero-based, starting from the raw text.
     */
    public int getEndCharacterOffset() {
        return endCharacterOffset;
    }

    /**
     * Get the raw flags.
     * @return the flags.
     */
    public int getFlags() {
        return flags;
    }

    /**
     * Determine if this token is the last token in a sentence.
     * @return true or false
     */
    public boolean isLastTokenInSentence() {
        return lastTokenInSentence;
    }

    /**
     * Determine if this token is a stopword.
     * @return stopword status.
     */
    public boolean isStopword() {
        return stopword;
    }

    /**
     * Get the compound components of this token. 
     * @return The array of component text values.
     */
    public String[] getCompoundComponents() {
        // This returns the stored array itself, so changes by the caller are visible through this
        // object.
        return compoundComponents;
    }

    /**
     * Get the readings of this token.
     * @return the readings.
     */
    public String[] getReadings() {
        return readings;
    }

    /**
     * Get the alternative normalized forms for this token.
     * @return the alternatives.
     */
    public String[] getAlternativeNormalizedForms() {
        return alternativeNormalizedForms;
    }

    /**
     * Get the alternative lemmas for this token.
     * @return the alternatives.
     */
    public String[] getAlternativeLemmas() {
        return alternativeLemmas;
    }

    /**
     * Get the alternative roots for this token.
     * @return the alternatives.
     */
    public String[] getAlternativeRoots() {
        return alternativeRoots;
    }

    /**
     * Get the alternative stems for this token.
     * @return the alternatives.
     */
    public String[] getAlternativeStems() {
        return alternativeStems;
    }

    /**
     * Get the alternative parts of speech for this token.
     * @return the alternatives.
     */
    public String[] getAlternativePartsOfSpeech() {
        return alternativePartsOfSpeech;
    }

    /**
     * Get the alternative compounds for this token.
     * @return the alternatives.
     */
    public String[] getAlternativeCompounds() {
        return alternativeCompounds;
    }

    /**
     * Set the token's text.
     * @param text the text.
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * Set the token's normalized text.
     * @param normalizedText the normalized text.
     */
    public void setNormalizedText(String normalizedText) {
        this.normalizedText = normalizedText;
    }

    /**
     * Set the token's stem.
     * @param stem the stem.
     */
    public void setStem(String stem) {
        this.stem = stem;
    }

    /**
     * Set the token's lemma.
     * @param lemma the lemma
     */
    public void setLemma(String lemma) {
        this.lemma = lemma;
    }

    /**
     * Set the token's root.
     * @param root the root.
     */
    public void setRoot(String root) {
        this.root = root;
    }

    /**
     * Set the token's many-to-one normalized form.
     * @param manyToOneNormalizedForm The form.
     */
    public void setManyToOneNormalizedForm(String manyToOneNormalizedForm) {
        this.manyToOneNormalizedForm = manyToOneNormalizedForm;
    }

    /**
     * Set the token's part of speech.
     * @param partOfSpeech the part of speech.
     */
    public void setPartOfSpeech(String partOfSpeech) {
        this.partOfSpeech = partOfSpeech;
    }

    /**
     * Set the length of the normalized prefix.
     * @param normalizedPrefixLength the length.
     */
    public void setNormalizedPrefixLength(int normalizedPrefixLength) {
        this.normalizedPrefixLength = normalizedPrefixLength;
    }

    /**
     * Set the length of the normalized stem.
     * @param normalizedStemLength the length.
     */
    public void setNormalizedStemLength(int normalizedStemLength) {
        this.normalizedStemLength = normalizedStemLength;
    }

    /**
     * Set the start character offset. Zero-based, counting from the start of the raw text.
     * @param startCharacterOffset the offset.
     */
    public void setStartCharacterOffset(int startCharacterOffset) {
        this.startCharacterOffset = startCharacterOffset;
    }

    /**
     * Set the end character offset. Zero-based, counting from the start of the raw text.
     * @param endCharacterOffset the offset.
     */
    public void setEndCharacterOffset(int endCharacterOffset) {
        this.endCharacterOffset = endCharacterOffset;
    }

    /**
     * Set the flags.
     * @param flags the flags.
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Set whether this token is the last in its sentence.
     * @param lastTokenInSentence true or false.
     */
    public void setLastTokenInSentence(boolean lastTokenInSentence) {
        this.lastTokenInSentence = lastTokenInSentence;
    }

    /**
     * Set whether this token is a stopword.
     * @param stopword status.
     */
    public void setStopword(boolean stopword) {
        this.stopword = stopword;
    }

    /**
     * Set the compound components for this token.
     * @param compoundComponents the components.
     */
    public void setCompoundComponents(String[] compoundComponents) {
        // The array is kept without copying, and null is accepted.
        this.compoundComponents = compoundComponents;
    }

    /**
     * Set the readings for this token.
     * @param readings the readings.
     */
    public void setReadings(String[] readings) {
        this.readings = readings;
    }

    /**
     * Set the alternative normalized forms for this token.
     * @param alternativeNormalizedForms The forms.
     */
    public void setAlternativeNormalizedForms(String[] alternativeNormalizedForms) {
        this.alternativeNormalizedForms = alternativeNormalizedForms;
    }

    /**
     * Set the alternative lemmas for this token.
     * @param alternativeLemmas The forms.
     */
    public void setAlternativeLemmas(String[] alternativeLemmas) {
        this.alternativeLemmas = alternativeLemmas;
    }

    /**
     * Set the alternative roots for this token.
     * @param alternativeRoots The roots.
     */
    public void setAlternativeRoots(String[] alternativeRoots) {
        this.alternativeRoots = alternativeRoots;
    }

    /**
     * Set the alternative stems for this token.
     * @param alternativeStems The stems.
     */
    public void setAlternativeStems(String[] alternativeStems) {
        this.alternativeStems = alternativeStems;
    }

    /**
     * Set the alternative parts of speech for this token.
     * @param alternativePartsOfSpeech The parts of speech.
     */
    public void setAlternativePartsOfSpeech(String[] alternativePartsOfSpeech) {
        this.alternativePartsOfSpeech = alternativePartsOfSpeech;
    }

    /**
     * Set the alternative compound divisions for this token.
     * @param alternativeCompounds the compound divisions
     */
    public void setAlternativeCompounds(String[] alternativeCompounds) {
        this.alternativeCompounds = alternativeCompounds;
    }

    /**
     * Reset the token to an initial state.
     */
    public void reset() {
        this.text = null;
        this.normalizedText = null;
        this.stem = null;
        this.lemma = null;
        this.root = null;
        this.manyToOneNormalizedForm = null;
        this.partOfSpeech = null;
        this.compoundComponents = null;
        this.readings = null;
        this.alternativeNormalizedForms = null;
        this.alternativeLemmas = null;
        this.alternativeRoots = null;
        this.alternativeStems = null;
        this.alternativePartsOfSpeech = null;
        this.alternativeCompounds = null;
        // The primitive fields go back to their Java defaults, the same state as a freshly
        // constructed instance.
        this.lastTokenInSentence = false;
        this.stopword = false;
        this.normalizedPrefixLength = 0;
        this.normalizedStemLength = 0;
        this.startCharacterOffset = 0;
        this.endCharacterOffset = 0;
        this.flags = 0;
    }
}
