/*
 * Memory-maps a whole dictionary file read-only and wraps it in a Take5Dictionary that subclasses
 * query.
 */
package com.dorrolia.rlp.names.hmm.probability;

import com.dorrolia.rosette.internal.take5.Take5Dictionary;
import com.dorrolia.rosette.internal.take5.Take5Exception;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Base class for DictCloudTransLookup and DictForwardPredictionLookup.
 */

public class Take5Lookup {

    protected Take5Dictionary t5dict;

    public Take5Lookup(String file) throws IOException, Take5Exception {
        // The mapping stays valid after try-with-resources closes the stream and its channel, so
        // t5dict keeps working.
        try (FileInputStream fis = new FileInputStream(file)) {
            FileChannel fc = fis.getChannel();
            MappedByteBuffer mbb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
            t5dict = new Take5Dictionary(mbb, fc.size());
        }
    }
}
