/*
 * Turns JSON text into Name objects for matching. parseJsonNameLine expects an object whose first
 * key is a Name-typed field and passes that key's value to parse, which accepts either one name or
 * an array of names. parseName builds each name from either a plain string or an object of
 * properties. Plain strings, and the object's data value, are split into fields by
 * unmarshalFields. Every other object key goes through NameProperty, which maps each accepted key
 * and alias onto a NameBuilder setter. Caller-supplied defaults seed every builder, so any
 * property given in the JSON overrides them.
 */
package com.dorrolia.rni.index.internal;

import com.dorrolia.rni.RNICLI;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameBuilder;
import com.dorrolia.rni.match.internal.ExplicitGender;
import com.dorrolia.rni.match.internal.Matchable;
import com.dorrolia.shaded.com.fasterxml.jackson.core.JsonFactory;
import com.dorrolia.shaded.com.fasterxml.jackson.core.JsonParser;
import com.dorrolia.shaded.com.fasterxml.jackson.core.JsonToken;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.InvalidNamedEntityTypeNameException;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NameJsonParserUtils {

    /**
     * Shared by every call; parseJsonNameLine creates a new parser from it for each line.
     */
    private static final JsonFactory JSON_FACTORY = new JsonFactory();

    private NameJsonParserUtils() {
    }

    /**
     * Reads only the first key of the top-level object; later keys are never read, so a normal
     * return holds exactly one entry keyed by that field name, e.g. {"primaryName": ["Bob",
     * {...}]} maps primaryName to two names. Throws IOException unless the text opens with an
     * object that has a key, and IllegalArgumentException if RNICLI does not report that key as a
     * Name field.
     */
    public static Map<String, List<Matchable>> parseJsonNameLine(String line,
                                                          LanguageCode defaultLang,
                                                          LanguageCode defaultLoo,
                                                          String defaultRoo,
                                                          int defaultEntity,
                                                          boolean uidIsLineNum,
                                                          long lineNum) throws IOException {

        Map<String, List<Matchable>> rv = new LinkedHashMap<>();

        try (JsonParser parser = JSON_FACTORY.createParser(line)) {
            // A fresh parser has no current token yet, so the first nextToken call moves it onto
            // the opening brace.
            JsonToken token = parser.currentToken();

            if (null == token) {
                token = parser.nextToken();
            }
            // Anything but an object fails here, including empty text, where the token is still
            // null.
            if (token != JsonToken.START_OBJECT) {
                throw new IOException("Failed to parse name(s) due to unexpected: " + token);
            }

            token = parser.nextToken();
            if (token != JsonToken.FIELD_NAME) {
                throw new IOException("Failed to parse name(s) due to unexpected: " + token);
            }

            String currentField = parser.currentName();
            if (RNICLI.getFieldType(currentField) != Name.class) {
                throw new IllegalArgumentException("Field is not of Name type: " + currentField);
            }

            // Moves from the key onto its value so that parse finds the value's first token as
            // current.
            parser.nextToken();
            rv.put(currentField, parse(parser, defaultLang, defaultLoo, defaultRoo, defaultEntity, uidIsLineNum, lineNum));

        } catch (IOException e) {
            throw e;
        }

        return rv;

    }

    /**
     * Expects the parser on the value's first token, or just before it, in which case it is
     * advanced. An array yields one Name per element in order, and an empty array yields an empty
     * list; any other token is handed to parseName as a single name. On return the parser sits on
     * the last token of the value it consumed.
     */
    public static List<Matchable> parse(JsonParser parser,
                                        LanguageCode defaultLang,
                                        LanguageCode defaultLoo,
                                        String defaultRoo,
                                        int defaultEntity,
                                        boolean uidIsLineNum,
                                        long lineNum) throws IOException {

        List<Matchable> names = new ArrayList<>();
        JsonToken token = parser.currentToken();
        if (null == token) {
            token = parser.nextToken();
        }
        if (token == JsonToken.START_ARRAY) {
            // get the array of names
            token = parser.nextToken();
            // After each parseName the parser rests on the element's last token (the string
            // itself, or an object's closing brace), so one nextToken reaches the next element or
            // the closing bracket.
            while (token != JsonToken.END_ARRAY) {
                names.add(parseName(parser, defaultLang, defaultLoo, defaultRoo, defaultEntity, uidIsLineNum, lineNum));
                token = parser.nextToken();
            }
        } else {
            // This must be one name
            names.add(parseName(parser, defaultLang, defaultLoo, defaultRoo, defaultEntity, uidIsLineNum, lineNum));
        }
        return names;
    }

    private static Name parseName(JsonParser parser,
                                  LanguageCode defaultLang,
                                  LanguageCode defaultLoo,
                                  String defaultRoo,
                                  int defaultEntity,
                                  boolean uidIsLineNum,
                                  long lineNum) throws IOException {

        JsonToken token = parser.currentToken();
        String nameString;
        List<String> fields = null;
        // The uid defaults to the line number as text, so a name without a uid key is identified
        // by its source line; a uid key in the object replaces it.
        String uid = Long.toString(lineNum);

        // Defaults are applied first so that properties read from a JSON object, applied later in
        // key order, override them; data starts as null and is set only after parsing.
        NameBuilder builder = NameBuilder.data(null)
                .language(defaultLang)
                .languageOfOrigin(defaultLoo)
                .regionOfOrigin(defaultRoo)
                .entityType(defaultEntity)
                .uid(uid);

        // A bare string is the whole name and is split into fields by the same escaping rules as
        // an object's data value.
        if (token == JsonToken.VALUE_STRING) {

            nameString = parser.getText();
            if (nameString == null) {
                throw new IOException("No name value is provided.");
            }
            fields = unmarshalFields(nameString);

        } else if (token == JsonToken.START_OBJECT) {

            NameProperty currentProp = null;
            String currentField = "";
            // Walks key/value pairs until this object's closing brace; a repeated key is applied
            // again so its last value wins, and aliases such as lang and language overwrite each
            // other in order of appearance.
            while ((token = parser.nextToken()) != JsonToken.END_OBJECT) {
                if (token == JsonToken.FIELD_NAME) {   // Change the current field name
                    currentField = parser.currentName();
                } else {
                    // Numbers and booleans also count as scalars and reach the builder as their
                    // JSON text; an unknown key makes lookupByName throw IllegalArgumentException.
                    if (token.isScalarValue() && token != JsonToken.VALUE_NULL) {
                        if ("data".equals(currentField)) {
                            nameString = parser.getText();
                            fields = unmarshalFields(nameString);
                        } else {
                            currentProp = NameProperty.lookupByName(currentField);
                            builder = currentProp.updateBuilder(builder, parser.getText());
                        }
                    } else if (token == JsonToken.VALUE_NULL) {
                        // A null value leaves the default, or any earlier value for that key,
                        // unchanged.
                        continue;
                    } else {
                        // Nested arrays or objects as values are rejected rather than skipped.
                        throw new IOException("Illegal content included in name object: " + token.toString());
                    }
                }
            }
        } else {
            throw new IOException("Failed to parse name(s) due to unexpected: " + token.toString());
        }

        // An object without a data key leaves fields null and is rejected here.
        if (fields == null || fields.isEmpty()) {
            throw new IOException("Name failed to contain a data field.");
        }

        // Text without an unescaped | is stored as plain data; with separators the pieces become
        // fielded data, e.g. Smith|John gives the two fields Smith and John.
        if (fields.size() == 1) {
            builder.setData(fields.get(0));
        } else {
            builder.setFieldedData(fields.toArray(new String[]{}));
        }

        return builder.build();
    }

    /**
     * Splits on every unescaped | and removes escapes: for the text a\|b|c the escaped bar stays
     * and the plain one splits, giving the fields a|b and c. A trailing | gives a trailing empty
     * field, and empty text gives one empty field, so the list always has at least one entry.
     */
    private static List<String> unmarshalFields(String nameString) {
        List<String> fields = new ArrayList<>();
        final int len = nameString.length();
        StringBuilder unescapedName = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            char c = nameString.charAt(i);
            switch (c) {
                case '\\':
                    // Skips to the escaped character; only a backslash, | or { may follow a
                    // backslash, and a backslash as the last character is an error.
                    i++;

                    if (i >= len) {
                        throw new IllegalArgumentException("Badly formatted name string.  Ends with a \\.");
                    }

                    c = nameString.charAt(i);
                    switch (c) {
                        case '\\':
                        case '|':
                        case '{':
                            unescapedName.append(c);
                            break;
                        default:
                            throw new IllegalArgumentException("Badly formatted name string.  Illegal \\ sequence.");
                    }
                    break;
                case '|':
                    fields.add(unescapedName.toString());
                    unescapedName.setLength(0);
                    break;
                // An unescaped { is rejected; the message suggests a JSON object was quoted as a
                // string by mistake.
                case '{':
                    throw new IllegalArgumentException("To include '{' in a string, you must escape it. " +
                            "Are you sure you did not want a JSON object?");
                default:
                    unescapedName.append(c);
            }
        }
        // The text after the last separator, possibly empty, is always added as the final field.
        fields.add(unescapedName.toString());
        return fields;
    }

    /**
     * Each constant links the JSON keys it accepts to one NameBuilder setter for reading a value
     * and one Name getter for writing it back as text; the first key listed is the one toString
     * reports.
     */
    public enum NameProperty {
        LANGUAGE("language", "lang") {
            @Override
            public NameBuilder updateBuilder(NameBuilder nb, String val) {
                // Parsed with lookupByISO639 but read back in ISO639_3 form.
                return nb.language(LanguageCode.lookupByISO639(val));
            }

            @Override
            public String getPropFromName(Name name) {
                return name.getLanguage().ISO639_3();
            }
        },
        SCRIPT("script") {
            @Override
            public NameBuilder updateBuilder(NameBuilder nb, String val) {
                return nb.script(ISO15924.lookupByCode4(val));
            }

            @Override
            public String getPropFromName(Name name) {
                return name.getScript().code4();
            }
        },
        ENTITY_TYPE("entityType") {
            @Override
            public NameBuilder updateBuilder(NameBuilder nb, String val) {
                try {
                    // The checked exception is wrapped as unchecked because updateBuilder declares
                    // no checked exceptions.
                    return nb.entityType(NEConstants.parse(val));
                } catch (InvalidNamedEntityTypeNameException e) {
                    throw new IllegalArgumentException(e);
                }
            }

            @Override
            public String getPropFromName(Name name) {
                return NEConstants.toString(name.getEntityType());
            }
        },
        LANG_OF_ORIGIN("languageOfOrigin", "langOfOrigin") {
            @Override
            public NameBuilder updateBuilder(NameBuilder nb, String val) {
                return nb.languageOfOrigin(LanguageCode.lookupByISO639(val));
            }

            @Override
            public String getPropFromName(Name name) {
                return name.getLanguageOfOrigin().ISO639_3();
            }
        },
        REGION_OF_ORIGIN("regionOfOrigin") {
            @Override
            public NameBuilder updateBuilder(NameBuilder nb, String val) {
                return nb.regionOfOrigin(val);
            }

            @Override
            public String getPropFromName(Name name) {
                return name.getRegionOfOrigin();
            }
        },
        HINT_LANGUAGE("hintLanguage", "hintLang") {
            @Override
            public NameBuilder updateBuilder(NameBuilder nb, String val) {
                return nb.hintLanguage(LanguageCode.lookupByISO639(val));
            }

            @Override
            public String getPropFromName(Name name) {
                return null;
            }
        },
        UID("uid") {
            @Override
            public NameBuilder updateBuilder(NameBuilder nb, String val) {
                return nb.uid(val);
            }

            @Override
            public String getPropFromName(Name name) {
                return name.getUID();
            }
        },
        GENDER("gender") {
            @Override
            public NameBuilder updateBuilder(NameBuilder nb, String val) {
                return nb.gender(ExplicitGender.parse(val));
            }

            @Override
            public String getPropFromName(Name name) {
                // A name without a gender reads back as null; otherwise the enum constant's name
                // is returned.
                return name.getGender() != null ? name.getGender().name() : null;
            }
        };
        /**
         * Maps every accepted key, aliases included, to its constant; filled once by the static
         * block below, which runs after the constants are created, so values() is complete there.
         */
        private static final Map<String, NameProperty> NAME_PROP_MAP = new HashMap<>();

        static {
            for (NameProperty nameProp : values()) {
                for (String prop : nameProp.propNames) {
                    NAME_PROP_MAP.put(prop, nameProp);
                }
            }
        }

        private String[] propNames;

        NameProperty(String... propNames) {
            this.propNames = propNames;
        }

        public abstract NameBuilder updateBuilder(NameBuilder nb, String val);

        public abstract String getPropFromName(Name name);

        @Override
        public String toString() {
            return propNames[0];
        }

        /**
         * Exact, case-sensitive lookup; an unknown or differently cased key throws instead of
         * being ignored, which is how parseName rejects unsupported properties.
         */
        public static NameProperty lookupByName(String propName) {
            NameProperty prop = NAME_PROP_MAP.get(propName);
            if (prop != null) {
                return prop;
            }
            throw new IllegalArgumentException("Invalid property name: " + propName);
        }

    }

}
