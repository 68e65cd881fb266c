/*
 * Loads a Take5 dictionary by memory-mapping the configured file read-only; setDictionaryFile must
 * be called before initialize, and subclasses query the resulting dictionary field.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.common;

import com.dorrolia.rosette.internal.take5.Take5Dictionary;
import com.dorrolia.rosette.internal.take5.Take5Exception;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

class BasicTake5Dictionary {
    protected Take5Dictionary dictionary;
    private File dictionaryFile;

    public void initialize() throws IOException, Take5Exception {

        try (FileInputStream fis = new FileInputStream(this.dictionaryFile);
             FileChannel channel = fis.getChannel()) {
            // The mapping stays valid after the try block closes the stream and channel; native
            // order makes multi-byte reads from the buffer use the platform's byte order.
            MappedByteBuffer mappedDict = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
            mappedDict.order(ByteOrder.nativeOrder());
            this.dictionary = new Take5Dictionary(mappedDict, mappedDict.capacity());
        }
    }

    public File getDictionaryFile() {
        return dictionaryFile;
    }

    public void setDictionaryFile(File dictionaryFile) {
        this.dictionaryFile = dictionaryFile;
    }
}
