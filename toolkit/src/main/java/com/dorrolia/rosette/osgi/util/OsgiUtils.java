/*
 * Turns configuration given as YAML or JSON text, or as a map keyed by configuration enums, into a
 * typed RosetteConfiguration object. Both paths build a fresh Jackson mapper on a YAML factory,
 * set up by EnumModule and given a Path deserializer. Jackson failures are rethrown as the
 * unchecked RosetteRuntimeException.
 */
package com.dorrolia.rosette.osgi.util;

import com.dorrolia.rosette.RosetteConfiguration;
import com.dorrolia.rosette.RosetteConfigurationKey;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.dorrolia.util.jackson.EnumModule;
import com.dorrolia.shaded.com.fasterxml.jackson.core.Version;
import com.dorrolia.shaded.com.fasterxml.jackson.core.type.TypeReference;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.module.SimpleModule;
import com.dorrolia.shaded.com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

public final class OsgiUtils {

    private OsgiUtils() { }

    /**
     * @param yamlConfiguration the configuration, JSON or YAML.
     * @param configurationType the schema of the configuration.
     * @param <T> the type of the configuration object.
     * @return an instance of the configuration object, or null if the configuration is null.
     */
    @SuppressWarnings("unchecked")
    static <T extends RosetteConfiguration> T deserializeYamlConfiguration(String yamlConfiguration, TypeReference<T> configurationType) {
        // A null string yields null, which callers treat as the request for defaults; an empty
        // string is not caught here and goes on to Jackson.
        if (yamlConfiguration == null) {
            return (T) null;
        }
        // A new mapper is built on every call, so no mapper state is shared between calls or
        // threads.
        ObjectMapper mapper = newObjectMapper();
        try {
            return mapper.readValue(yamlConfiguration, configurationType);
        } catch (IOException e) {
            // Wrapping the checked IOException lets the interface methods above go without a
            // throws clause.
            throw new RosetteRuntimeException("Failed to map configuration to " + configurationType.toString(), e);
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Enum<T> & RosetteConfigurationKey, V extends RosetteConfiguration> V transcodeFromMap(
            Map<T, Object> configuration, TypeReference<V> configurationType) {
        // convertValue writes the map out through the mapper and reads it back as the target type,
        // so the enum keys pass through the mapper's serialization before being matched to
        // configuration fields.
        ObjectMapper mapper = newObjectMapper();
        try {
            return mapper.convertValue(configuration, configurationType);
        } catch (IllegalArgumentException e) {
            throw new RosetteRuntimeException("Failed to map configuration map to object of type "
                    + configurationType.toString(), e);
        }

    }

    private static ObjectMapper newObjectMapper() {
        // A YAML-based mapper reads JSON text as well, because JSON is essentially a subset of
        // YAML.
        ObjectMapper mapper = EnumModule.setupObjectMapper(new ObjectMapper(new YAMLFactory()));
        // With this deserializer, configuration fields of type java.nio.file.Path can be given as
        // file or jimfs URIs or as plain path strings.
        SimpleModule m = new SimpleModule("RosetteOsgi",
                new Version(1, 0, 0, "", "com.dorrolia", "rosette-osgi"))
                .addDeserializer(Path.class, new NioPathDeserializer());
        mapper.registerModule(m);
        return mapper;
    }
}
