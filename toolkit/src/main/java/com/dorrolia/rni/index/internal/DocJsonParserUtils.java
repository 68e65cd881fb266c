package com.dorrolia.rni.index.internal;

import com.dorrolia.rni.RNICLI;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.date.DateSpec;
import com.dorrolia.rni.match.internal.Matchable;
import com.dorrolia.shaded.com.fasterxml.jackson.core.JsonFactory;
import com.dorrolia.shaded.com.fasterxml.jackson.core.JsonParser;
import com.dorrolia.shaded.com.fasterxml.jackson.core.JsonToken;
import com.dorrolia.util.LanguageCode;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses one JSON line holding a doc: an object whose fields each name a Name-typed or
 * DateSpec-typed field (see RNICLI.getFieldType) and map to one value or an array of values, e.g.
 * {"primaryName": "John Smith", "aka": ["J. Smith"], "dateOfBirth": "1974-10-20"}. Names are read
 * as by {@link NameJsonParserUtils} and dates as by {@link DateSpecJsonParserUtils}. The returned
 * map keeps the order of the fields.
 */
public final class DocJsonParserUtils {

    private static final JsonFactory JSON_FACTORY = new JsonFactory();

    private DocJsonParserUtils() {
    }

    public static Map<String, List<Matchable>> parseJsonDocLine(String line,
                                                                LanguageCode defaultLang,
                                                                LanguageCode defaultLoo,
                                                                String defaultRoo,
                                                                int defaultEntity,
                                                                boolean uidIsLineNum,
                                                                long lineNum) throws IOException {
        Map<String, List<Matchable>> rv = new LinkedHashMap<>();

        try (JsonParser parser = JSON_FACTORY.createParser(line)) {
            JsonToken token = parser.nextToken();
            if (token != JsonToken.START_OBJECT) {
                throw new IOException("Failed to parse doc due to unexpected: " + token);
            }
            // Each value parser leaves the parser on the last token of its value, so one step
            // reaches the next field name or the end of the doc.
            while ((token = parser.nextToken()) != JsonToken.END_OBJECT) {
                if (token != JsonToken.FIELD_NAME) {
                    throw new IOException("Failed to parse doc due to unexpected: " + token);
                }
                String field = parser.currentName();
                // An unknown field throws RuntimeException from getFieldType.
                Class<? extends Matchable> type = RNICLI.getFieldType(field);
                parser.nextToken();
                if (type == Name.class) {
                    rv.put(field, NameJsonParserUtils.parse(parser, defaultLang, defaultLoo, defaultRoo,
                            defaultEntity, uidIsLineNum, lineNum));
                } else if (type == DateSpec.class) {
                    rv.put(field, DateSpecJsonParserUtils.parse(parser, lineNum));
                } else {
                    throw new IllegalArgumentException("Field type not supported in a doc: " + field);
                }
            }
        }
        return rv;
    }
}
