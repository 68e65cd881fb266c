/*
 * Parses SBN network data from a stream into state, arc and symbol arrays, caches the result by
 * file name, and builds a SplitBufferNetwork from it. The file is little-endian: a sentinel int,
 * the state count, one int per state, the arc count, one long per arc, and the symbol count. After
 * these, each symbol is stored as a short id, a short length and that many UTF-16 chars. The cache
 * has no eviction settings, so every network built for the same name receives the same arrays,
 * which the network constructor then flags and sorts in place.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.google.common.base.Throwables;
import com.dorrolia.shaded.com.google.common.cache.CacheBuilder;
import com.dorrolia.shaded.com.google.common.cache.CacheLoader;
import com.dorrolia.shaded.com.google.common.cache.LoadingCache;
import com.dorrolia.shaded.com.google.common.util.concurrent.UncheckedExecutionException;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.shorts.Short2ObjectMap;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.shorts.Short2ObjectOpenHashMap;
import com.dorrolia.shaded.org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;
import java.util.concurrent.ExecutionException;

/**
 * Reads network graphs from files or input streams.
 */
public final class SplitBufferNetworkReader {
    /**
     * Magic number at the start of an SBN file.
     */
    static final int SENTINEL = -17698565;

    /**
     * Equality and hash use only the file name, and the stream is carried along so the loader can
     * read it on a miss. On a hit the passed stream is not read at all.
     */
    private static final class CacheKey {
        String fileName;
        InputStream stream;

        private CacheKey(String fileName, InputStream stream) {
            this.fileName = fileName;
            this.stream = stream;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            return fileName.equals(((CacheKey) o).fileName);
        }

        @Override
        public int hashCode() {
            return fileName.hashCode();
        }
    }


    /**
     * Holds the parsed arrays shared by every network built from one cache entry.
     */
    private static final class CacheValue {
        int[] states;
        long[] arcs;
        Short2ObjectMap<String> sigmaMap;

        private CacheValue(int[] states, long[] arcs, Short2ObjectMap<String> sigmaMap) {
            this.states = states;
            this.arcs = arcs;
            this.sigmaMap = sigmaMap;
        }
    }

    /**
     * Cache the contents of SBN files as read to avoid parsing overhead.
     */
    private static final LoadingCache<CacheKey, CacheValue> CACHE = CacheBuilder.newBuilder().build(new CacheLoader<CacheKey, CacheValue>() {
        @Override
        public CacheValue load(CacheKey key) throws Exception {
            // Reads the whole stream into memory. The byte order is set before any view is made,
            // because each view takes its order from the buffer at the moment it is created.
            byte[] contents = IOUtils.toByteArray(key.stream);
            ByteBuffer content = ByteBuffer.wrap(contents);
            content.order(ByteOrder.LITTLE_ENDIAN);
            // This view starts at byte 0; after the sentinel and count are read it sits on the
            // first state, which is read from it at the end.
            IntBuffer intView = content.asIntBuffer();

            int sentinel = intView.get();
            if (sentinel != SENTINEL) {
                throw new RosetteRuntimeException("Invalid SBN file lacks sentinel.");
            }

            int stateCount = intView.get();
            // The offsets follow the file layout. Example: with 3 states, the arc count sits at
            // byte 8 + 12 = 20 and the arcs start at byte 24.
            content.position(8 + (4 * stateCount)); // skip the states to reach the arc count
            int totalArcCount = content.asIntBuffer().get();
            content.position(8 + (4 * stateCount) + 4); // where to start reading arcs
            LongBuffer arcBuffer = content.asLongBuffer();
            content.position(8 + (stateCount * 4) + 4 + (totalArcCount * 8)); //  Where to start reading sigma
            // getInt advances the buffer position, so the short view made next starts at the first
            // symbol entry.
            int sigmaCount = content.getInt();
            ShortBuffer sigmaView = content.asShortBuffer();
            Short2ObjectMap<String> sigmaMap = new Short2ObjectOpenHashMap<>();

            for (int x = 0; x < sigmaCount; x++) {
                short id = sigmaView.get();
                short length = sigmaView.get();
                final char[] chars = new char[length];
                for (int cx = 0; cx < length; cx++) {
                    chars[cx] = (char) sigmaView.get();
                }

                String sym = new String(chars);
                sigmaMap.put(id, sym);
            }

            int[] states = new int[stateCount];
            intView.get(states);
            long[] arcs = new long[totalArcCount];
            arcBuffer.get(arcs);

            return new CacheValue(states, arcs, sigmaMap);
        }
    });

    private SplitBufferNetworkReader() {
    }

    /**
     * Read the contents of a file and produce a Network.
     *
     * @param inputData the stream containing the network graph.
     * @param fileName filename of data stream.
     * @param flagDiacriticIntern a dictionary of flag diacritics.
     * @return a Network
     * @throws IOException if the file cannot be read.
     */
    public static SplitBufferNetwork read(InputStream inputData, String fileName,
                                          FlagDiacriticIntern flagDiacriticIntern) throws IOException {
        try {
            CacheValue value = CACHE.get(new CacheKey(fileName, inputData));
            return new SplitBufferNetwork(value.states, value.arcs, value.sigmaMap, flagDiacriticIntern);
        } catch (ExecutionException e) {
            // Checked loader failures such as IOException arrive wrapped and are rethrown as a
            // runtime exception naming the file.
            throw new RosetteRuntimeException("Failed to read file " + fileName, e.getCause());
        } catch (UncheckedExecutionException uee) {
            // Runtime failures, including the missing-sentinel error, propagate as their own type,
            // while any other cause keeps the unchecked wrapper.
            Throwables.throwIfInstanceOf(uee.getCause(), RuntimeException.class);
            throw uee;
        }
    }
}
