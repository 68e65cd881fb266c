package com.dorrolia.rni.index.internal;

import com.dorrolia.rni.RNICLI;
import com.dorrolia.rni.match.date.DateSpec;
import com.dorrolia.rni.match.date.DateSpecBuilder;
import com.dorrolia.rni.match.internal.Matchable;
import com.dorrolia.shaded.com.fasterxml.jackson.core.JsonFactory;
import com.dorrolia.shaded.com.fasterxml.jackson.core.JsonParser;
import com.dorrolia.shaded.com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses one JSON line whose first field names a DateSpec-typed field and maps it to one date or
 * an array of dates. The date sibling of {@link NameJsonParserUtils}: the returned map keeps
 * insertion order and holds exactly one entry.
 */
public final class DateSpecJsonParserUtils {

    private static final JsonFactory JSON_FACTORY = new JsonFactory();

    private DateSpecJsonParserUtils() {
    }

    public static Map<String, List<Matchable>> parseJsonDateLine(String line,
                                                                 boolean uidIsLineNum,
                                                                 long lineNum) throws IOException {
        Map<String, List<Matchable>> rv = new LinkedHashMap<>();

        // Only the first field of the top-level object is read.
        try (JsonParser parser = JSON_FACTORY.createParser(line)) {
            JsonToken token = parser.nextToken();
            if (token != JsonToken.START_OBJECT) {
                throw new IOException("Failed to parse date(s) due to unexpected: " + token);
            }
            token = parser.nextToken();
            if (token != JsonToken.FIELD_NAME) {
                throw new IOException("Failed to parse date(s) due to unexpected: " + token);
            }
            String currentField = parser.currentName();
            if (RNICLI.getFieldType(currentField) != DateSpec.class) {
                throw new IllegalArgumentException("Field is not of DateSpec type: " + currentField);
            }
            parser.nextToken();
            rv.put(currentField, parse(parser, lineNum));
        }
        return rv;
    }

    /**
     * Expects the parser to be on the value. Leaves the parser on the last token of the value. An
     * empty array yields an empty list.
     */
    public static List<Matchable> parse(JsonParser parser, long lineNum) throws IOException {
        List<Matchable> dates = new ArrayList<>();
        if (parser.currentToken() == JsonToken.START_ARRAY) {
            while (parser.nextToken() != JsonToken.END_ARRAY) {
                dates.add(parseDate(parser, lineNum));
            }
        } else {
            dates.add(parseDate(parser, lineNum));
        }
        return dates;
    }

    /**
     * A date is either a plain string, such as "20 October 1974", or an object with a "data" value
     * and an optional "uid". The uid defaults to lineNum in decimal.
     */
    private static DateSpec parseDate(JsonParser parser, long lineNum) throws IOException {
        JsonToken token = parser.currentToken();
        String dateString = null;
        String uid = Long.toString(lineNum);

        if (token == JsonToken.VALUE_STRING) {
            dateString = parser.getText();
        } else if (token == JsonToken.START_OBJECT) {
            String currentField = "";
            while ((token = parser.nextToken()) != JsonToken.END_OBJECT) {
                if (token == JsonToken.FIELD_NAME) {
                    currentField = parser.currentName();
                } else if (token == JsonToken.VALUE_NULL) {
                    continue;
                } else if (!token.isScalarValue()) {
                    throw new IOException("Illegal content included in date object: " + token);
                } else if ("data".equals(currentField)) {
                    dateString = parser.getText();
                } else if ("uid".equals(currentField)) {
                    uid = parser.getText();
                } else {
                    throw new IllegalArgumentException("Invalid property name: " + currentField);
                }
            }
        } else {
            throw new IOException("Failed to parse date(s) due to unexpected: " + token);
        }

        if (dateString == null) {
            throw new IOException("Date failed to contain a data field.");
        }
        return new DateSpecBuilder().fromString(dateString).uid(uid).build();
    }
}
