package com.dorrolia.names.internal;

import com.dorrolia.rni.match.FieldType;
import com.dorrolia.rni.match.InvalidNameException;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameBuilder;
import com.dorrolia.rni.match.date.DateSpec;
import com.dorrolia.rni.match.date.DateSpecBuilder;
import com.dorrolia.rni.match.internal.ExplicitGender;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.InvalidNamedEntityTypeNameException;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for command-line tools: reading UTF-8 input of TAB-separated name, date or JSON
 * lines, building Names from those lines, and parsing leading options.
 */
public final class CLIUtils {

    /**
     * Column indexes of a TAB-separated name line. Column 0 holds the name data, which becomes
     * fielded when it contains '|'.
     */
    public static final int DATA_COLUMN = 0;

    public static final int LANGUAGE_COLUMN = 1;
    public static final int TYPE_COLUMN = 2;
    public static final int LANGUAGE_OF_ORIGIN_COLUMN = 3;
    public static final int SCRIPT_COLUMN = 4;

    public static final int EXTRA_COLUMN = 5;

    public static final int UID_COLUMN = 6;
    public static final int ENTITY_UID_COLUMN = 7;
    public static final int GENDER_COLUMN = 8;
    public static final int REGION_OF_ORIGIN_COLUMN = 9;

    /**
     * A line whose first column equals this ends the current match set. Other lines starting with
     * '#' are dropped as comments.
     */
    public static final String MATCH_SET_DELIMITER = "#Start match set";

    private static final Logger LOG = LoggerFactory.getLogger(CLIUtils.class);

    private CLIUtils() {
    }

    /**
     * Opens the named file for reading to the end of file.
     */
    public static BufferedReader
    openFile(String dataFile) throws IOException {
        return CLIUtils.openFile(new FileInputStream(dataFile));
    }

    /**
     * Arranges to read from the input stream until the end, treating it as UTF-8.
     * @param stream to read
     * @return reader
     * @throws IOException if something goes wrong
     */
    public static BufferedReader
    openFile(InputStream stream) throws IOException {
        // mark(1) lets the first character be read and then put back. A UTF-8 byte order mark
        // decodes to U+FEFF and is consumed. Any other first character, or -1 on an empty stream,
        // is restored by reset.
        BufferedReader bufreader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        bufreader.mark(1);
        if (bufreader.read() != 0xFEFF) {
            bufreader.reset();  // not utf8 byte marker.
        }
        return bufreader;
    }

    /**
     * Fetch the next TAB-separated line from input.
     */
    public static String[] nextNameLine(BufferedReader input)
        throws IOException {

        String[] toks;

        do {
            String line = input.readLine();

            if (line == null) {
                return null;
            }

            // split drops trailing empty strings, so callers may get fewer columns than the line
            // has TABs. A line of TABs only has no token at all, and a blank line, or one starting
            // with a TAB, has an empty first token; either is skipped whole, even if later columns
            // hold data.
            toks = line.split("\t");
        } while (toks.length == 0 || toks[0].length() == 0);

        return toks;

    }

    /**
     * Get the rest of the lines, ignoring empty lines.
     * @param input reader
     * @return non-empty lines.
     */
    public static List<String[]> allLines(BufferedReader input)
            throws IOException {
        List<String[]> names = new ArrayList<>();
        String line;
        while ((line = input.readLine()) != null) {
            String[] toks = line.split("\t");
            // Same rule as nextNameLine: a line with an empty first column is dropped.
            if (toks.length != 0 && toks[0].length() != 0) {
                names.add(toks);
            }
        }
        return names;
    }

    /**
     * Fetch the next JSON line from input.
     */
    public static String[] nextJsonLine(BufferedReader input) throws IOException {
        // Only zero-length lines are skipped; whitespace-only lines are returned. The one-element
        // array lets callers treat the result like a token array.
        String line;
        do {
            line = input.readLine();
            if (line == null) {
                return null;
            }
        } while (line.length() == 0);

        String[] lines = new String[1];
        lines[0] = line;
        return lines;
    }

    /**
     *
     * @param input reader
     * @return next match set
     * @throws IOException if IO goes wrong
     */
    public static List<String[]> nextMatchSet(BufferedReader input) throws IOException {
        // Returns null only at end of input with nothing collected. Leading or repeated delimiters
        // are skipped, so an empty set is never returned. A delimiter that ends a set is consumed.
        List<String[]> rv = new ArrayList<>();
        for (;;) {
            String[] toks = CLIUtils.nextNameLine(input);
            if (toks == null) {
                // EOF
                if (rv.size() != 0) {
                    break;
                } else {
                    return null;
                }
            }
            if (MATCH_SET_DELIMITER.equals(toks[0])) {
                if (rv.size() != 0) {
                    break;
                } else {
                    continue;  // saw it at the start of the set.
                }
            }
            // Comment lines are dropped inside a set and never count toward it.
            if (!toks[0].startsWith("#")) {
                rv.add(toks);
            }
        }
        return rv;
    }

    /**
     * Extracts a UID from the name line if present, else a default UID.
     */
    public static String parseUID(String[] tokens, boolean uidIsLineNum, long lineNum) {
        String uid = null;
        // In line-number mode a UID in the file is ignored with a warning. A blank or missing UID
        // column also falls back to lineNum.
        if (UID_COLUMN < tokens.length) {
            String tok = tokens[UID_COLUMN].trim();

            if (tok.length() > 0) {
                if (uidIsLineNum) {
                    LOG.warn("WARNING: UID in file will be ignored in oracle mode.");
                } else {
                    uid = tok;
                }
            }
        }

        if (uid == null) {
            uid = Long.toString(lineNum);
        }
        return uid;
    }

    /**
     * Parses a date only line.
     * @param tokens input line
     * @param uidIsLineNum uid is line number
     * @param lineNum current line number
     * @return a DateSpec parsed/built from tokens
     */
    public static DateSpec parseDateLine(String[] tokens, boolean uidIsLineNum, long lineNum) {
        DateSpecBuilder db = new DateSpecBuilder().fromString(tokens[0]);
        String uid = CLIUtils.parseUID(tokens, uidIsLineNum, lineNum);
        return db.uid(uid).build();
    }

    /**
     * Load a DateSpec.
     * @param data input string
     * @param lineNum line number
     * @return a DateSpec
     */
    public static DateSpec setupDate(String data, long lineNum) {
        return DateSpecBuilder.dateFromString(data);
    }

    /**
     * Construct a name from tokens.
     * @param tokens name line
     * @param defaultLang default name language.
     * @param defaultLoo default language of origin
     * @param defaultRoo default origin region
     * @param defaultEntity default    NE type constant
     * @param defaultGender default gender
     * @param uidIsLineNum uid string is a line number string.
     * @param lineNum line number
     * @param useSegmentationOracle the segmentation oracle was used
     * @param wikiDataOff re-link off
     * @return built name.
     * @throws InvalidNamedEntityTypeNameException for invalid NE Type
     */
    public static Name parseNameLine(String[] tokens,
                                     LanguageCode defaultLang,
                                     LanguageCode defaultLoo,
                                     String defaultRoo,
                                     int defaultEntity,
                                     ExplicitGender defaultGender,
                                     boolean uidIsLineNum,
                                     long lineNum,
                                     boolean useSegmentationOracle,
                                     boolean wikiDataOff) throws InvalidNamedEntityTypeNameException {

        String extra = "";
        LanguageCode langCode = defaultLang;
        LanguageCode langOfOrigin = defaultLoo;
        String regionOfOrigin = defaultRoo;
        int neType = defaultEntity;
        ExplicitGender gender = defaultGender;

        // Zyyy stands for "no script given": setupNameBuilder then leaves the builder's script
        // unset.
        ISO15924 script = ISO15924.Zyyy;

        String uid = null;
        String entityUid = null;

        String nameString = tokens[DATA_COLUMN];
        // Columns are handled by position, and columns past REGION_OF_ORIGIN_COLUMN are ignored. A
        // blank column keeps the default, except the region column.
        for (int currentToken = LANGUAGE_COLUMN; currentToken < tokens.length; currentToken++) {
            switch (currentToken) {
                case LANGUAGE_COLUMN:
                    // The trimmed code must be at least two characters, so a one-character entry
                    // keeps the default. An unknown code is logged and the default is kept.
                    if (tokens[currentToken].trim().length() > 1) {
                        String lang = tokens[currentToken].trim();
                        try {
                            langCode = LanguageCode.lookupByISO639(lang);
                        } catch (IllegalArgumentException ie) {
                            LOG.warn("WARNING: language is using the command line input value or default value, because of: " + ie.getMessage());
                        }
                    }
                    break;
                case TYPE_COLUMN:
                    if (tokens[currentToken].trim().length() > 0) {
                        // An invalid type is not caught here and ends the parse with
                        // InvalidNamedEntityTypeNameException.
                        neType = NEConstants.parse(tokens[currentToken].trim());
                    }
                    break;
                case LANGUAGE_OF_ORIGIN_COLUMN:
                    if (tokens[currentToken].trim().length() > 0) {
                        // is this ISO 639?
                        String lang = tokens[currentToken].trim();
                        try {
                            langOfOrigin = LanguageCode.lookupByISO639(lang);
                        } catch (IllegalArgumentException ie) {
                            LOG.warn("WARNING: language of origin is using the command line input value or default value, because of: " + ie.getMessage());
                        }
                    }
                    break;
                case SCRIPT_COLUMN:
                    if (tokens[currentToken].trim().length() > 0) {
                        script = ISO15924.lookupByCode4(tokens[currentToken].trim());
                    }
                    break;
                case EXTRA_COLUMN:
                    if (tokens[currentToken].trim().length() > 0) {
                        extra = tokens[currentToken].trim();
                    }
                    break;
                case UID_COLUMN:
                    if (tokens[currentToken].trim().length() > 0) {
                        if (uidIsLineNum) {
                            LOG.warn("WARNING: UID in file will be ignored in oracle mode.");
                        } else {
                            uid = tokens[currentToken].trim();
                        }
                    }
                    break;
                case ENTITY_UID_COLUMN:
                    if (tokens[currentToken].trim().length() > 0) {
                        entityUid = tokens[currentToken].trim();
                    }
                    break;
                case GENDER_COLUMN:
                    if (tokens[currentToken].trim().length() > 0) {
                        try {
                            gender = ExplicitGender.parse(tokens[currentToken].trim());
                        } catch (IllegalArgumentException e) {
                            LOG.warn("WARNING: gender is using the command line input value or default value, because of: " + e.getMessage());
                        }
                    }
                    break;
                case REGION_OF_ORIGIN_COLUMN:
                    // A present but blank region column replaces defaultRoo with an empty string.
                    regionOfOrigin = tokens[currentToken].trim();
                    break;
                default:
                    break;
            }
        }
        if (uid == null) {
            uid = Long.toString(lineNum);
        }

        Name builtName = setupNameBuilder(langCode, script, nameString)
                .regionOfOrigin(regionOfOrigin)
                .languageOfOrigin(langOfOrigin)
                .entityType(neType)
                .gender(gender)
                .extra(extra)
                .uid(uid)
                .entityUid(entityUid)
                .build();

        // Real-world ids are cleared after build, so no id set by the builder survives.
        if (wikiDataOff) {
            // Turn the relink feature off by
            // removing all real world ids
            builtName.setRealWorldIds(new String[0]);
        }
        return builtName;
    }

    /**
     * Builds and returns an un-attributed name from the given parameters.
     *
     * @param language the language
     * @param script   the script
     * @param data     the name data
     * @return a built name
     * @throws InvalidNameException in case of invalid name data
     */
    public static Name setupName(LanguageCode language, ISO15924 script, String data) throws InvalidNameException {
        return CLIUtils.setupNameBuilder(language, script, data).build();
    }

    private static NameBuilder setupNameBuilder(LanguageCode language, ISO15924 script, String data) throws InvalidNameException {

        // Any '|' in the data switches to fielded parsing.
        if (data.contains("|")) {
            return CLIUtils.setupFieldedNameBuilder(language, script, data);

        } else {
            NameBuilder nb = NameBuilder.data(data);
            if (script != ISO15924.Zyyy) {
                nb.script(script);
            }
            nb.language(language);
            return nb;
        }
    }

    private static NameBuilder setupFieldedNameBuilder(LanguageCode language, ISO15924 script, String data) throws InvalidNameException {
        // Strips at most one '|' from each end. For example, "|{X}a|b|" becomes "{X}a|b".
        data = data.substring(data.startsWith("|") ? 1 : 0, data.length() - (data.endsWith("|") ? 1 : 0));

        // Limit -1 keeps empty fields, so "a||b" yields three fields with an empty middle one.
        String[] rawFields = data.split("\\|", -1);

        FieldType[] fieldTypes = new FieldType[rawFields.length];
        String[] fields = new String[rawFields.length];

        for (int x = 0; x < rawFields.length; x++) {
            String raw = rawFields[x];
            fieldTypes[x] = FieldType.UNKNOWN;

            // A field starting with '{' must contain '}'. The text after '}' is the value, and the
            // tag is matched first against the enum name, then against the short name. For
            // example, "{X}Smith" gives the value "Smith". An unrecognized tag is still stripped
            // and leaves the type UNKNOWN.
            if (!raw.isEmpty() && raw.charAt(0) == '{') {
                int close = raw.indexOf('}');
                if (close < 0) {
                    throw new InvalidNameException("Invalid name syntax; unbalanced field type in " + data);
                }
                fields[x] = raw.substring(close + 1);
                String typeString = raw.substring(1, close);
                for (FieldType ft: FieldType.values()) {
                    if (typeString.equals(ft.name())) {
                        fieldTypes[x] = ft;
                        break;
                    } else if (typeString.equals(ft.getShortName())) {
                        fieldTypes[x] = ft;
                        break;
                    }
                }
            } else {
                fields[x] = raw;
            }
        }

        // fields and fieldTypes are parallel arrays of the same length.
        NameBuilder nb = NameBuilder.fieldedData(fields);
        nb.fieldTypes(fieldTypes);
        if (script != ISO15924.Zyyy) {
            nb.script(script);
        }
        nb.language(language);
        return nb;
    }

    /**
     * Describes one possible command line option.
     * @param <VALS> the option target class
     */
    public static final class Option<VALS> {
        String name;
        int count;
        Parser<VALS> parser;

        /**
         * Construct an option instance.
         * @param name name of option
         * @param count number of value args to option.
         * @param parser parser to fill in the VALS.
         */
        public Option(String name, int count, Parser<VALS> parser) {
            this.name = name;
            this.count = count;
            this.parser = parser;
        }
    }

    /**
     * @param <VALS> target.
     */
    @FunctionalInterface
    public interface Parser<VALS> {
        /**
         * @param vals values to place and return
         * @param args option values.
         * @param option pointer to the definition
         */
        void parse(VALS vals, String[] args, Option<VALS> option);
    }

    /**
     * Parse a set of options.
     * @param vals modifiable values to return
     * @param args command line arguments
     * @param options a sequence of option definitions
     * @param <VALS> concrete type of option values.
     * @return trailing args
     */
    public static <VALS> String[] parseOptions(VALS vals, String[] args, Iterable<Option<VALS>> options) {
        // Option names are matched case-insensitively. A later option whose lowercased name
        // repeats an earlier one replaces it.
        Map<String, Option<VALS>> table = new HashMap<>();
        for (Option<VALS> op : options) {
            table.put(op.name.toLowerCase(Locale.US), op);
        }

        int i = 0;
        while (i < args.length) {
            String arg = args[i];
            // Options end at the first argument that is empty or lacks a leading '-'. "--" is
            // consumed and also ends them.
            if (arg.isEmpty() || arg.charAt(0) != '-') {
                break;
            }
            i++;
            if ("--".equals(arg)) {
                break;
            }
            Option<VALS> op = table.get(arg.substring(1).toLowerCase(Locale.US));
            if (op == null) {
                throw new IllegalArgumentException(String.format("Unknown option: '%s'", arg));
            }
            // The option needs count values after it. The parser receives a copy of exactly those
            // values, and parsing resumes after them.
            if (i + op.count > args.length) {
                throw new IllegalArgumentException(String.format("Too few arguments to %s option.", arg));
            }
            op.parser.parse(vals, Arrays.copyOfRange(args, i, i + op.count), op);
            i += op.count;
        }
        // The remaining operands are returned, which may be an empty array.
        return Arrays.copyOfRange(args, i, args.length);
    }
}
