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
 * A class for handling metadata for terms embedding.
 * <p>
 * This involves reading and writing JSON metadata files and querying their values.
 */
public final class EmbeddingMetadata {
    private static final Logger LOG = LoggerFactory.getLogger(EmbeddingMetadata.class);
    private final Map<String, String> dict;

    /**
     * Every instance logs all entries and any non-standard keys at info level when constructed.
     */
    private EmbeddingMetadata(Map<String, String> dict) {
        this.dict = dict;
        if (!dict.isEmpty()) {
            LOG.info("Vector metadata:");
            for (Map.Entry<String, String> entry : this.dict.entrySet()) {
                LOG.info(String.format("--- %s : %s", entry.getKey(), entry.getValue()));
            }
        }
        StandardMetadataKey.logNonstandardKeys(this);
    }

    /**
     * Every value must be a JSON string; numbers or booleans in the file make Jackson fail and
     * surface as RosetteRuntimeException.
     */
    private static Map<String, String> readJSON(Path path) {
        if (!Files.exists(path)) {
            throw new IllegalArgumentException("Path does not exist: " + path.toString());
        }
        // An existing directory or unreadable file is rejected here rather than failing inside the
        // reader.
        if (Files.isRegularFile(path) && Files.isReadable(path)) {
            try (
                BufferedReader reader = Files.newBufferedReader(path, Charsets.UTF_8)
            ) {
                return new ObjectMapper().readValue(reader, new TypeReference<Map<String, String>>(){});
            } catch (IOException e) {
                throw new RosetteRuntimeException(e);
            }
        } else {
            throw new IllegalArgumentException("Cannot open file: " + path.toString());
        }
    }

    /**
     * Returns {@code true} if this metadata dictionary contains the given metadata key; {@code false}, otherwise.
     *
     * @param key Key for metadata query
     * @return A boolean value indicating the presence of the given metadata key.
     */
    public boolean contains(StandardMetadataKey key) {
        return dict.containsKey(key.getKey());
    }

    /**
     * Returns {@code true} if this metadata dictionary contains the given metadata key; {@code false}, otherwise.
     *
     * @param key Key for metadata query
     * @return A boolean value indicating the presence of the given metadata key.
     */
    public boolean contains(String key) {
        return dict.containsKey(key);
    }

    /**
     * Returns the value associated with the given key, converted into a {@link BooleanMetadataSetting}.
     *
     * @param key The key to be associated with a vector file value
     * @return A boolean-converted value of the metadata key's value
     */
    BooleanMetadataSetting getBooleanValue(StandardMetadataKey key) {
        // Only the two flag keys are boolean; asking for UNKNOWN_VOCAB_ENTRY throws
        // IllegalArgumentException.
        switch (key) {
            case CASE_SENSITIVE:
            case CONTAINS_PHRASES:
                if (!this.contains(key)) {
                    return BooleanMetadataSetting.UNSET;
                }
                String dictValue = key.retrieve(dict);
                // Matching is exact and case-sensitive: "True" or "1" throws rather than being
                // read as a flag.
                switch (dictValue) {
                    case "true":
                        return BooleanMetadataSetting.TRUE;
                    case "false":
                        return BooleanMetadataSetting.FALSE;
                    default:
                        // The key string is deliberately included so a bad metadata file can be
                        // located from the message.
                        throw new RosetteRuntimeException(String.format(
                                "Expected boolean value for key \"%s\", but found value: \"%s\"", key.getKey(),
                                dictValue));
                }
            default:
                throw new IllegalArgumentException("Non-boolean-valued metadata setting: " + key.getKey());
        }
    }

    /**
     * Returns {@code TRUE} if this embedding is case sensitive, {@code FALSE} if it is not,
     * and {@code UNSET} if the embedding does not specify whether it is case sensitive.
     *
     * @return A boolean-converted value of the metadata key's value
     */
    public BooleanMetadataSetting isCaseSensitive() {
        return getBooleanValue(StandardMetadataKey.CASE_SENSITIVE);
    }

    /**
     * Returns {@code TRUE} if this embedding contains multi-word terms, {@code FALSE} if it does not,
     * and {@code UNSET} if the embedding does not specify whether it contains phrases.
     *
     * @return A boolean-converted value of the metadata key's value
     */
    BooleanMetadataSetting containsPhrases() {
        return getBooleanValue(StandardMetadataKey.CONTAINS_PHRASES);
    }

    /**
     * Returns the value associated with the given metadata key.
     *  @param key The key to be associated with a vector file value
     * @return A (string) value of the metadata key's value
     */
    public String get(StandardMetadataKey key) {
        return key.retrieve(dict);
    }

    /**
     * Returns the value associated with the given metadata key.
     *
     * @param key The key to be associated with a vector file value
     * @return A (string) value of the metadata key's value
     */
    public String get(String key) {
        return dict.get(key);
    }

    /**
     * Writes the current metadata dictionary into the given path.
     *
     * @param path A path to a file to write the metadata mapping
     * @throws IOException writing the metadata mapping
     */
    void write(Path path) throws IOException {
        // This overwrites the whole file with the current map, dropping any entry not in dict.
        try (BufferedWriter writer = Files.newBufferedWriter(path, Charsets.UTF_8)) {
            ObjectMapper mapper = new ObjectMapper();
            mapper.writeValue(writer, dict);
        }
    }

    /**
     * Sets a metadata value. Should be used paired with a write call.
     *
     * @param key The key to be associated with a vector file value
     * @param value The value to be associated with the given key
     */
    void set(String key, String value) {
        // The map from fromPath or readJSON must be mutable for this to work.
        dict.put(key, value);
    }

    /**
     * Used to read a file (or lack of file) to initialize the metadata.
     *
     * @param path A path to a JSON file with metadata
     * @return An initialized EmbeddingMetadata class
     */
    static EmbeddingMetadata fromPath(Path path) {
        // A missing or null path is not an error; it yields empty metadata, so every flag reads as
        // UNSET.
        if (path == null || !Files.exists(path)) {
            return new EmbeddingMetadata(Maps.<String, String>newHashMap());
        } else {
            return new EmbeddingMetadata(readJSON(path));
        }
    }

    /**
     * An enum for handling vector file metadata: contains-phrases, case-sensitive, and unknown-word.
     */
    public enum StandardMetadataKey {
        CONTAINS_PHRASES ("contains-phrases"),
        CASE_SENSITIVE ("case-sensitive"),
        UNKNOWN_VOCAB_ENTRY ("unknown-word");

        private final String key;

        StandardMetadataKey(String key) {
            this.key = key;
        }

        private String getKey() {
            return key;
        }

        /**
         * Returns true if this enum is contained in the given metadata map.
         *
         * @param metadata A mapping of metadata values
         * @return a boolean value indicating the presence of this value
         */
        private boolean containedIn(Map<String, String> metadata) {
            return metadata.containsKey(key);
        }

        /**
         * Returns the value associated with the key this enum represents in the given metadata map.
         *
         * @param metadata A mapping of metadata values
         * @return the value associated with this enum's metadata key
         */
        private String retrieve(Map<String, String> metadata) {
            return metadata.get(key);
        }

        /**
         * Creates a log message for any non-standard keys present in the {@code metadata} object.
         *
         * @param metadata the metadata object being checked
         */
        static void logNonstandardKeys(EmbeddingMetadata metadata) {
            Set<String> standardKeys = Sets.newHashSet();
            Set<String> nonstandardKeys = Sets.newHashSet();
            for (StandardMetadataKey key: StandardMetadataKey.values()) {
                standardKeys.add(key.getKey());
            }
            // Keys are compared against the string forms, such as "case-sensitive", not the enum
            // names.
            for (String mapKey: metadata.dict.keySet()) {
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
     * An enum to store the Java {@code boolean} with an {@code unset} option
     */
    public enum BooleanMetadataSetting {
        TRUE, FALSE, UNSET;

        /**
         * Return the enum's equivalent Java {@code boolean}.
         *
         * @return an equivalent Java {@code boolean}
         */
        public boolean asBool() {
            switch (this) {
                case TRUE:
                    return true;
                case FALSE:
                    return false;
                default:
                    // UNSET has no boolean form; callers should check isSet or use orDefault
                    // first.
                    throw new RuntimeException("Value is not set");
            }
        }

        /**
         * Return the enum's equivalent Java {@code boolean} where default
         * represents the {@code unset} case.
         *
         * @param defaultValue the value to return if the enum has no equivalent
         *          Java {@code boolean}
         * @return an equivalent Java {@code boolean} or {@code defaultValue}
         */
        public boolean orDefault(boolean defaultValue) {
            if (this == UNSET) {
                return defaultValue;
            }
            return this.asBool();
        }

        /**
         * Returns {@code true} if the enum is {@code TRUE} or {@code FALSE};
         * {@code false} if the enum is {@code unset}
         *
         * @return a Java {@code boolean} indicating if the enum represents an equivalent value.
         */
        public boolean isSet() {
            return this != UNSET;
        }

        private static BooleanMetadataSetting valueOf(boolean b) {
            return b ? TRUE : FALSE;
        }
    }
}
