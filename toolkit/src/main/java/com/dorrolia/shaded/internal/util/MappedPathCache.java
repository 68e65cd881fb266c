package com.dorrolia.shaded.internal.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Read-only memory maps of model files, shared: each file region is mapped once per process.
 */
public final class MappedPathCache {

    /** Mappings by (absolute path, offset, length). */
    private static final Map<List<Object>, ByteBuffer> MAPPINGS = new ConcurrentHashMap<>();

    private MappedPathCache() {
    }

    /**
     * @param path a file.
     * @return the whole file, as {@link #get(Path, long, long)}.
     */
    public static ByteBuffer get(Path path) {
        try {
            return get(path, 0, Files.size(path));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot map " + path, e);
        }
    }

    /**
     * @param path a file.
     * @param offset where the region starts.
     * @param length the region's length in bytes, at most {@link Integer#MAX_VALUE}.
     * @return a new read-only view of the shared mapping, at position 0 and in big-endian order;
     *     callers set the order they need.
     */
    public static ByteBuffer get(Path path, long offset, long length) {
        Path file = path.toAbsolutePath().normalize();
        return MAPPINGS.computeIfAbsent(Arrays.asList(file, offset, length), k -> {
            try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {
                return channel.map(FileChannel.MapMode.READ_ONLY, offset, length);
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot map " + file, e);
            }
        }).duplicate();
    }
}
