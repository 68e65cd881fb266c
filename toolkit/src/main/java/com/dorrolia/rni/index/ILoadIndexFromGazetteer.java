package com.dorrolia.rni.index;

import java.io.File;
import java.io.IOException;

/**
 * The interface implemented by pieces which insert data from a gazetteer
 * into an index.
 * 
 *
 */
public interface ILoadIndexFromGazetteer {
    /**
     * Inserts the gazetteer's entries into the given index. Read failures surface as IOException
     * and index failures as NameIndexException.
     */
    void process(File gazetteer, INameIndex index) throws NameIndexException, IOException;
}
