package com.dorrolia.rlp.names.classifier;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * Interface for a character n-grams model for classifying names
 */
public interface CharacterNgramLM {

    /**
     * The symbol for an unknown characters in the text.
     */
    public static final int UNK_CHAR = 0;

    /**
     * The symbol for the beginning of a name.
     */
    public static final int BEG_CHAR = 1;

    /**
     * The symbol for the end of a name.
     */
    public static final int END_CHAR = 2;

    /**
     * Add a name to the n-gram counts for training.
     */
    public void add(String name);

    /**
     * Add a name to the n-gram counts for training. Include a frequency.
     * @param name the name, or key to be added
     * @param count the frequency of names
     */
    public void add(String name, double count);

    /**
     * Produce a final probability estimate.
     */
    public void calcProb();

    /**
     * Print the language model to file.
     * @param order the order of the model.
     * @param out the stream to write the probabilities to.
     * @throws IOException if there is a problem writing out the model.
     */
    public void printLM(int order, BufferedWriter out) throws IOException;

    /**
     * Print the language model to file.
     * @param out the stream to write the probabilities to.
     * @throws IOException if there is a problem writing out the model.
     */
    public void printLM(BufferedWriter out) throws IOException;

    /**
     * Get the size of the alphabet the model was built with.
     * @return the size of the alphabet
     */
    public int getAlphSize();

    /**
     * Apply add-one smoothing to the model for a given alphabet size.
     * @param order the order of the model.
     * @param alphSize the size of the alphabet.
     */
    public void addOneTransform(int order, int alphSize);

    /**
     * Compute the probability of a name, key or token according to the language model.
     * @param s the string to be scored
     * @return the probability of the string.
     */
    public double evaluate(String s);

    /**
     * Load a model from file.
     * @param filename the file to read.
     * @param order the order of the models in the file.
     * @return the loaded language model
     * @throws IOException If there is a problem reading in the model.
     */
    public CharacterNgramLM loadFromFile(String filename, int order) throws IOException;
}
