package com.dorrolia.rosette.osgi.util;

import com.dorrolia.shaded.com.fasterxml.jackson.core.JsonParser;
import com.dorrolia.shaded.com.fasterxml.jackson.core.JsonToken;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.DeserializationContext;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.JsonDeserializer;
import com.dorrolia.shaded.org.apache.commons.lang.SystemUtils;

import java.io.IOException;
import java.net.URI;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/**
 * A Jackson deserializer for {@link Path java.nio.Path} objects.
 * The structure of the value for a path can take one of the following forms:
 * <ul>
 *     <li>A valid URI string ("file:/path/to/directory/", "jimfs:///path/to/directory/", etc.)</li>
 *     <li>On windows, an absolute reference starting with a drive letter-colon (C:/path/to/directory/, D:\\path\\to\\directory, etc.)</li>
 *     <li>A relative path ("relative/path/to/directory", for example.)</li>
 * </ul>
 * On Windows, a value starting with a drive letter and colon is passed straight to {@link Paths#get(String)}.
 * Otherwise the value is parsed as a URI; a URI with a scheme must use one of the supported schemes, and a
 * value without a scheme falls back to {@link Paths#get(String)}.
 */
public class NioPathDeserializer extends JsonDeserializer<Path> {

    /**
     * Only these URI schemes are accepted; any other scheme in a value is rejected rather than
     * passed to Paths.
     */
    public static final List<String> SUPPORTED_URI_SCHEMES = Arrays.asList("file", "jimfs");

    @Override
    public Path deserialize(JsonParser p, DeserializationContext ctxt)
            throws IOException {

        // A JSON null maps to a null Path rather than an error.
        if (p.getCurrentToken() == JsonToken.VALUE_NULL) {
            return null;
        }

        if (p.getCurrentToken() != JsonToken.VALUE_STRING) {
            throw ctxt.wrongTokenException(p, Path.class, JsonToken.VALUE_STRING,
                    "The value of a java.nio.file.Path must be a string");
        }

        try {
            Path path;
            String val = p.readValueAs(String.class);

            // On Windows, a drive-letter value such as C:/x would otherwise parse as a URI with
            // scheme "c" and be rejected, so it goes straight to Paths.get.
            if (SystemUtils.IS_OS_WINDOWS && val.toLowerCase().matches("^[A-Za-z]:.*")) {
                path = Paths.get(val);
            } else {
                URI uri;
                try {
                    uri = URI.create(val);
                } catch (IllegalArgumentException e) {
                    // A value that is not valid URI syntax, such as a relative path with a space or
                    // backslashes, is treated as a plain path.
                    path = Paths.get(val);
                    return path;
                } catch (Exception e) {
                    // Any other failure while parsing as a URI falls back to treating the value as
                    // a plain path.
                    path = Paths.get(val);
                    return path;
                }
                if (uri.getScheme() != null) {
                    // The scheme match ignores case, so FILE:/x is accepted like file:/x.
                    if (SUPPORTED_URI_SCHEMES.contains(uri.getScheme().toLowerCase())) {
                        path = Paths.get(uri);
                    } else {
                        throw ctxt.wrongTokenException(p, Path.class, JsonToken.VALUE_STRING,
                                String.format("%s: is not among the support schemes %s", uri.getScheme(), SUPPORTED_URI_SCHEMES.toString()));
                    }
                } else {
                    // Values without a scheme, such as relative/dir, are resolved as plain file
                    // system paths.
                    path = Paths.get(val);
                }
            }
            return path;
        } catch (InvalidPathException e) {
            throw ctxt.instantiationException(Path.class, e);
        }
    }
}
