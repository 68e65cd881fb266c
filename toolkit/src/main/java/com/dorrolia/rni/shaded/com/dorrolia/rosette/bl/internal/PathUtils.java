package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal;

import com.dorrolia.rosette.RosetteIllegalArgumentException;
import com.dorrolia.rosette.RosetteRuntimeException;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;

/**
 * Path utilities for translating between strings and Paths.
 */
public final class PathUtils {
    private PathUtils() {

    }

    /**
     * A Path is returned as it is and a String is converted. A missing key or a null value gives
     * null, and any other type throws.
     */
    public static <K> Path pathFromMapEntry(Map<K, ?> map, K key) {
        Object value = map.get(key);
        if (value instanceof Path) {
            return (Path) value;
        } else if (value instanceof String) {
            return pathFromFileString((String) value);
        } else if (value == null) {
            return null;
        } else {
            throw new RosetteRuntimeException(String.format("Invalid value %s for %s", value, key));
        }
    }

    /**
     * Convert a path string to a Path using the default filesystem.
     * @param pathString A path string.
     * @return An NIO Path.
     */
    public static Path pathFromFileString(String pathString) throws RosetteIllegalArgumentException {

        // A relative string stays relative, and the file's existence is not checked.
        return new File(pathString).toPath();
    }

    /**
     * Use Path.resolve repeatedly to build a path.
     * @param start The initial path.
     * @param components components to add.
     * @return the cumulative path. Just an alias for the repeated resolve.
     */
    public static Path resolvePath(Path start, String... components) {
        // Path.resolve lets an absolute component replace everything before it. With no
        // components, start is returned unchanged.
        for (String component : components) {
            start = start.resolve(component);
        }

        return start;
    }

    /**
     * @param path the path to convert; paths outside the default filesystem are given as URIs.
     * @return a string that matches whatever convention might be used.
     */
    public static String stringFromPath(Path path) {

        try {
            // toFile throws UnsupportedOperationException for paths outside the default
            // filesystem, which then fall back to their URI form.
            return path.toFile().toString();
        } catch (UnsupportedOperationException notDefaultPath) {
            return path.toUri().toString();
        }
    }

}
