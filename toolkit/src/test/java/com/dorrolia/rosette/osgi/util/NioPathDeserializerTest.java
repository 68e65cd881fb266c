/*
 * Registers the path deserializer on a Jackson mapper and feeds it one JSON value at a time. File
 * URIs, plain relative paths and relative paths with spaces become paths. An http URI is refused
 * with a message naming the scheme, and a JSON number is refused as well.
 */
package com.dorrolia.rosette.osgi.util;

import com.dorrolia.shaded.com.fasterxml.jackson.databind.JsonMappingException;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.module.SimpleModule;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.nio.file.Paths;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Configuration paths: file URIs and plain paths are read, other schemes and non-strings refused.
 */
class NioPathDeserializerTest {

    @Test
    void readsFileUrisAndRefusesOtherSchemes() throws Exception {
        ObjectMapper mapper = new ObjectMapper().registerModule(
                new SimpleModule().addDeserializer(Path.class, new NioPathDeserializer()));
        // The file URI is parsed as a URI and turned into the local path /tmp/x.
        assertEquals(Paths.get("/tmp/x"), mapper.readValue("\"file:/tmp/x\"", Path.class));
        assertEquals(Paths.get("rel/dir"), mapper.readValue("\"rel/dir\"", Path.class));
        // Not URI syntax, but a valid relative path.
        assertEquals(Paths.get("my dir/x"), mapper.readValue("\"my dir/x\"", Path.class));
        // The message names the scheme with its trailing colon, here http:.
        assertTrue(assertThrows(JsonMappingException.class, () -> mapper.readValue("\"http://h/x\"", Path.class))
                .getMessage().contains("http: is not among the support schemes"));
        // A JSON number is not a string, so no path is built and the mapping fails.
        assertThrows(JsonMappingException.class, () -> mapper.readValue("7", Path.class));
    }
}
