package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features;

/**
 * Generator of unigram or bigram features.
 *
 */
public abstract class FeatureTemplate {

    public enum Type {
        UNIGRAM, BIGRAM
    }

    private int baseHashSeed;
    private FeatureEnum identifier;

    /**
     * construct with enum (which provides name and id)
     *
     * @param identifier featureId
     */
    protected FeatureTemplate(FeatureEnum identifier) {
        this.identifier = identifier;
        // String.hashCode of the short code, so each feature's hashes start from a different
        // offset.
        baseHashSeed = identifier.identifier().hashCode();
    }

    public abstract Type type();

    // given a hypothesis, how many top level features does it throw?
    public abstract int getActivationCount();

    /**
     * Called for activation indices below getActivationCount. int arithmetic wraps on overflow,
     * which every hash here allows.
     */
    public abstract int hash(int activationIndex, int hashSeed, Hyp hyp);

    /**
     * Default scoring for a feature with a single activation.
     *
     * @param perceptron the perceptron holding the parameters
     * @param hypothesis the hypothesis to score
     * @return score
     */
    public double score(HashedRuntimePerceptron perceptron, Hyp hypothesis) {
        // Templates whose activation count can exceed one override this.
        return perceptron.getSingleActivationParameter(this, hypothesis);
    }

    /**
     * Returns the activation count. Overriders refill their per-hyp buffers here before updates.
     */
    public int prepareToUpdate(Hyp hyp) {
        return 1;
    }

    /**
     * Feature name.
     *
     * @return the name.
     */
    public String getName() {
        return identifier.name();
    }

    // base hash is a hash of the feature's short identifier, this is used to
    // introduce an offset.
    protected int baseHashSeed() {
        return baseHashSeed;
    }

    // Helper functions (essentially macros) that are simpler manipulations on various things.

    /**
     * Get last character of the word
     * 
     * @param hyp hyp
     * @return character
     */
    protected static char hypLastChar(Hyp hyp) {
        // Requires a non-null, non-empty hyp.
        return hyp.getData()[hyp.getEndOffset() - 1];
    }

    protected static char hypFirstChar(Hyp hyp) {
        return hyp.getData()[hyp.getStartOffset()];
    }

    /**
     * Get length (in characters) of the word itself
     * 
     * @param hyp hyp
     * @return length in characters
     */
    protected static int hypLength(Hyp hyp) {
        return hyp.getEndOffset() - hyp.getStartOffset();
    }

    protected static int hashChars(int hashSeed, char[] data, int startOffset, int endOffset) {
        int hash = 0;
        for (int x = startOffset; x < endOffset; x++) {
            // Starts at 0, not baseHashSeed. With hashSeed 31 it matches String.hashCode, e.g.
            // "ab" gives 97*31+98 = 3105.
            hash = hashSeed * hash + (int)data[x];
        }
        return hash;
    }

    protected static int hashChars(int hashSeed, String data) {
        int hash = 0;
        for (int x = 0; x < data.length(); x++) {
            hash = hashSeed * hash + (int)data.charAt(x);
        }
        return hash;
    }
}
