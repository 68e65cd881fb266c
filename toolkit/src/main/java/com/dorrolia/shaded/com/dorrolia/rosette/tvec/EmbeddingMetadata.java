package com.dorrolia.shaded.com.dorrolia.rosette.tvec;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.fasterxml.jackson.core.type.TypeReference;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import com.dorrolia.shaded.com.google.common.base.Charsets;
import com.dorrolia.shaded.com.google.common.base.Joiner;
import com.dorrolia.shaded.com.google.common.collect.Maps;
import com.dorrolia.shaded.com.google.common.collect.Sets;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  This class models the metadata associated with a vector model.
 *  Each metadata key is a case-sensitive lowercase string, associated with an arbitrary string value.
 *  The metadata entries are stored in a JSON file as a flat map.
 *  Standard metadata keys are defined in the enum <b>StandardMetadataKey</b>.
 *
 *  For information on how to construct the metadata JSON file, refer to the documentation for
 *  the {@link EmbeddingDirectory EmbeddingDirectory} class.
 *
 *  @see EmbeddingDirectory
 *  @see StandardMetadataKey
 */
public final class EmbeddingMetadata {
    private static final Logger LOG = org.slf4j.LoggerFactory.getLogger(EmbeddingMetadata.class);

    private final Map<String, String> dict;

    // Construct an EmbeddingMetadata instance from map specification.
    private EmbeddingMetadata(Map<String, String> dict) {
        // The map is kept as given, not copied, so set() writes into it. fromPath always supplies
        // a mutable map, either a new HashMap or the map Jackson builds.
        this.dict = dict;
        if (!dict.isEmpty()) {
            LOG.info("Vector metadata:");
            for (Map.Entry<String, String> entry : this.dict.entrySet()) {
                LOG.info(String.format("--- %s : %s", entry.getKey(), entry.getValue()));
            }
        }
        // Non-standard keys are listed after the full dump, as a separate log line.
        StandardMetadataKey.logNonstandardKeys(this);
    }

    // Read a JSON file into a Java map
    private static Map<String, String> readJSON(Path path) {
        // Existence is checked first so that a missing file and an unreadable file or directory
        // produce different messages. fromPath already returns empty metadata for a missing file.
        if (!Files.exists(path)) {
            throw new IllegalArgumentException("Path does not exist: " + path.toString());
        }
        if (!Files.isRegularFile(path) || !Files.isReadable(path)) {
            throw new IllegalArgumentException("Cannot open file: " + path.toString());
        }
        try {
            try (BufferedReader reader = Files.newBufferedReader(path, Charsets.UTF_8)) {
                // The file must be a flat JSON object of strings. Malformed or nested content
                // raises an IOException, which is rethrown as RosetteRuntimeException.
                return new ObjectMapper().readValue(
                        reader,
                        new TypeReference<Map<String, String>>() {
                        }
                );
            }
        } catch (IOException e) {
            throw new RosetteRuntimeException(e);
        }
    }

    /**
     * Test for presence of the specified metadata key (of a StandardMetadataKey item)
     * @param key
     * @return true if key is present in metadata; false otherwise
     */
    public boolean contains(StandardMetadataKey key) {
        return dict.containsKey(key.getKey());
    }


    /**
     * Test for presence of a non-standard metadata key.
     * @param key
     * @return true if key is present in metadata; false otherwise
     */
    public boolean contains(String key) {
        return dict.containsKey(key);
    }

    /**
     * Only keys with boolean meaning are accepted. UNKNOWN_VOCAB_ENTRY falls through to the
     * IllegalArgumentException.
     */
    BooleanMetadataSetting getBooleanValue(StandardMetadataKey key) {
        switch (key) {
            case CASE_SENSITIVE:
            case CONTAINS_PHRASES: {
                if (!contains(key)) {
                    return BooleanMetadataSetting.UNSET;
                }
                final String dictValue = key.retrieve(dict);
                // The match is exact and case-sensitive: "True", "TRUE" or " true" raise an error
                // rather than being read as true.
                switch (dictValue) {
                    case "true":
                        return BooleanMetadataSetting.TRUE;
                    case "false":
                        return BooleanMetadataSetting.FALSE;
                    default:
                        throw new RosetteRuntimeException(
                            String.format(
                                "Expected boolean value for key \"%s\", but found value: \"%s\"",
                                key.getKey(), dictValue));
                }
            }
            default: throw new IllegalArgumentException("Non-boolean-valued metadata setting: " + key.getKey());
        }
    }


    /**
     * This method tests whether the metadata key "case-sensitive" is present and, if so, what its value is.
     * @return TRUE if value of "case-sensitive" key in metadata is "true", FALSE if it is "false", UNSET if absent;
     * throws a RosetteRuntimeException if "case-sensitive" is defined and its value is not one of "true" or "false".
     */
    public BooleanMetadataSetting isCaseSensitive() {
        return getBooleanValue(StandardMetadataKey.CASE_SENSITIVE);
    }

    /**
     * This method tests whether the metadata key "contains-phrases" is present and, if so, what its value is.
     * @return TRUE if value of "contains-phrases" key in metadata is "true", FALSE if it is "false", UNSET if absent;
     * throws a RosetteRuntimeException if "contains-phrases" is defined and its value is not one of "true" or "false".
     */
    BooleanMetadataSetting containsPhrases() {
        return getBooleanValue(StandardMetadataKey.CONTAINS_PHRASES);
    }

    /**
     * For a specified StandardMetadataKey, returns the value of the metadata entry with that key,
     * or null if the key is not present.
     * @param key a StandardMetadataKey
     * @return String value of entry with the specified key
     */
    public String get(StandardMetadataKey key) {
        return key.retrieve(dict);
    }

    /**
     * For a specified key, returns the String value of the metadata entry with that key,
     * or null if the key is not present.
     * @param key a String corresponding to a metadata key
     * @return String value of entry with the specified key
     */
    public String get(String key) {
        return dict.get(key);
    }

    /**
     * Any existing file at the path is truncated and replaced with the current map.
     */
    void write(Path path) throws IOException {
        try (BufferedWriter writer = Files.newBufferedWriter(path, Charsets.UTF_8)) {
            ObjectMapper mapper = new ObjectMapper();
            mapper.writeValue(writer, dict);
        }
    }

    /**
     * This mutates the same map that get() and contains() read, so the new value is visible at
     * once through this instance.
     */
    void set(String key, String value) {
        dict.put(key, value);
    }

    public enum BooleanMetadataSetting {
        TRUE, FALSE, UNSET;

        /**
         * UNSET has no boolean meaning and throws. Callers should check isSet() first or use
         * orDefault().
         */
        public boolean asBool() {
            switch (this) {
                case TRUE:
                    return true;
                case FALSE:
                    return false;
                default:
                    throw new RuntimeException("Value is not set");
            }
        }

        /**
         * For example, UNSET.orDefault(true) returns true, while FALSE.orDefault(true) returns
         * false.
         */
        public boolean orDefault(boolean defaultValue) {
            if (this == UNSET) {
                return defaultValue;
            } else {
               return asBool();
            }
        }

        public boolean isSet() {
            return this != UNSET;
        }
    }

    /**
     * An enumeration of all standard metadata keys.
     */
    public enum StandardMetadataKey {
        CONTAINS_PHRASES("contains-phrases"),
        CASE_SENSITIVE("case-sensitive"),
        UNKNOWN_VOCAB_ENTRY("unknown-word");

        private final String key;

        StandardMetadataKey(String key) {
            this.key = key;
        }

        /**
         * This is private but still reachable from EmbeddingMetadata, because the enum is nested
         * in that class.
         */
        private String getKey() {
            return key;
        }

        private String retrieve(Map<String, String> metadata) {
            return metadata.get(key);
        }


        /**
         * Reads the map directly, so it must run after dict is assigned in the constructor.
         */
        static void logNonstandardKeys(EmbeddingMetadata metadata) {
            Set<String> standardKeys = Sets.newHashSet();
            Set<String> nonstandardKeys = Sets.newHashSet();
            for (StandardMetadataKey key : StandardMetadataKey.values()) {
                standardKeys.add(key.getKey());
            }
            for (String mapKey : metadata.dict.keySet()) {
                if (!standardKeys.contains(mapKey)) {
                    nonstandardKeys.add(mapKey);
                }
            }
            if (!nonstandardKeys.isEmpty()) {
                LOG.info(String.format("Metadata contains non-standard keys: %s",
                        Joiner.on(", ").join(nonstandardKeys)));
            }
        }
    }

    /**
     * A null or missing path yields empty metadata, where every boolean setting is UNSET. A path
     * that exists but is a directory or unreadable throws IllegalArgumentException.
     */
    static EmbeddingMetadata fromPath(Path path) {
        if (path == null || !Files.exists(path)) {
            return new EmbeddingMetadata(Maps.<String, String>newHashMap());
        } else {
            return new EmbeddingMetadata(readJSON(path));
        }
    }
}
