package com.dorrolia.internal.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Content that can be opened for reading any number of times, such as a data file held in memory
 * or on the class path. Used to hand a complete set of data files, by key, to
 * {@code DataFileConfiguration} in place of a manifest on disk.
 */
@FunctionalInterface
public interface Openable {

    /**
     * @return a new stream over the content (UTF-8 for text), which the caller closes.
     * @throws IOException if the content cannot be opened.
     */
    InputStream open() throws IOException;
}
