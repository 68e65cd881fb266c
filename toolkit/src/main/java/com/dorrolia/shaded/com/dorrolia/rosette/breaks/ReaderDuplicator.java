/*
 * Lets several consumers each read the full contents of one Reader. newInstance hands out lazy
 * readers, and the first read or close on any of them drains the source into a String. Every
 * reader created up to then gets its own StringReader over that String, so all readers should be
 * created before any is used.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

import com.dorrolia.shaded.org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;

/**
 * This class turns a single {@link Reader} into multiple readers,
 * (also called "forking a reader"), by reading the entire stream into memory.
 */
public class ReaderDuplicator {

    private Reader originalReader;
    /**
     * Checked once outside the lock and again inside it, so the source is drained at most once.
     */
    private volatile boolean originalReaderExists;

    private Collection<LazyReader> readers = new ArrayList<>();

    public ReaderDuplicator(Reader originalReader) {
        this.originalReader = originalReader;
        originalReaderExists = true;
    }

    /**
     * Create a new {@link Reader} instance that duplicates the initial one.
     *
     * @return LazyReader
     */
    public Reader newInstance() {
        LazyReader lazyReader = new LazyReader();
        readers.add(lazyReader);
        return lazyReader;
    }

    private final class LazyReader extends Reader {

        private Reader reader;

        @Override
        public int read(char[] cbuf, int off, int len) throws IOException {
            ensureReader();
            return reader.read(cbuf, off, len);
        }

        @Override
        public void close() throws IOException {
            // Closing also triggers the drain, so closing one reader first still leaves the others
            // with the full text.
            ensureReader();
            reader.close();
        }

        private void ensureReader() throws IOException {
            if (originalReaderExists) {
                synchronized (ReaderDuplicator.this) {
                    if (originalReaderExists) {
                        String s = IOUtils.toString(originalReader);
                        for (LazyReader lazyReader : readers) {
                            lazyReader.reader = new StringReader(s);
                        }
                        originalReader = null;
                        // Because the flag is volatile and written last, a thread that sees false
                        // and skips the lock also sees the StringReader assignments.
                        originalReaderExists = false;
                    }
                }
            }
        }
    }

}
