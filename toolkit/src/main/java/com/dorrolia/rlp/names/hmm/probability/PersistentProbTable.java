package com.dorrolia.rlp.names.hmm.probability;

import com.dorrolia.rosette.internal.take5.Take5Exception;

import java.io.IOException;

/**
 * PersistentProbTable interface
 */
public interface PersistentProbTable {
    /**
     * Loads table contents from flat (Java persistence) file
     *
     * @param flatModelFile file containing the table
     * @throws IOException
     */
    void loadFromFlatFile(String flatModelFile) throws IOException;

    /**
     * Loads table contents from a dictionary file.
     *
     * @param dictionaryFile the dictionary filename
     * @throws IOException
     */
    void loadFromDictionary(String dictionaryFile) throws IOException, Take5Exception;

    /**
     * Saves table to a flat file for persistence.
     *
     * @param modelFile the filename to save to
     * @throws IOException
     */
    void saveToFlatFile(String modelFile) throws IOException;
}
