/*
 * Reads UTF-8, tab-separated record files for command-line tools and turns each line's tokens into
 * a Name, AddressSpec or DateSpec. openFile skips a leading byte-order mark, nextNameLine skips
 * lines with an empty first token, and nextMatchSet groups the remaining lines into sets bounded
 * by a delimiter line while dropping other '#' lines. The parse*Line methods read fixed column
 * positions and fall back to the caller's line number when no UID is given or when the caller asks
 * for line-number UIDs. parseOptions is a separate helper that hands leading dash options to
 * per-option callbacks that fill a caller-supplied container.
 */
package com.dorrolia.names.internal;

import com.dorrolia.rni.match.FieldType;
import com.dorrolia.rni.match.InvalidNameException;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameBuilder;
import com.dorrolia.rni.match.address.AddressSpec;
import com.dorrolia.rni.match.address.AddressSpecBuilder;
import com.dorrolia.rni.match.date.DateSpec;
import com.dorrolia.rni.match.date.DateSpecBuilder;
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
 * Basic utilities for command-line tools.
 */
public final class CLIUtils {

    /**
     * Definition of oracle file tabs.
     */
    public static final int DATA_COLUMN = 0;
    /**
     * Column 0 holds the name, address or date text. Because String.split drops trailing empty
     * strings, a line can produce fewer than eight tokens, so readers must bounds-check every
     * column above 0.
     */
    public static final int LANGUAGE_COLUMN = 1;
    public static final int TYPE_COLUMN = 2;
    public static final int LANGUAGE_OF_ORIGIN_COLUMN = 3;
    public static final int SCRIPT_COLUMN = 4;
    public static final int EXTRA_COLUMN = 5;
    public static final int UID_COLUMN = 6;
    public static final int ENTITY_UID_COLUMN = 7;

    /**
     * A line whose first token equals this text ends the current match set. Any other line whose
     * first token starts with '#' is skipped as a comment.
     */
    public static final String MATCH_SET_DELIMITER = "#Start match set";

    private static final Logger LOG = LoggerFactory.getLogger(CLIUtils.class);

    private CLIUtils() {
        // Do not instantiate
    }

    /**
     * The FileInputStream is wrapped by the returned reader, so closing that reader also closes
     * the file.
     */
    public static BufferedReader openFile(String filename) throws IOException {
        return openFile(new FileInputStream(filename));
    }

    public static BufferedReader openFile(InputStream is) throws IOException {
        BufferedReader bufreader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        // A mark limit of 1 is enough because at most one character is read before reset.
        bufreader.mark(1);

        // a UTF-8 byte-order mark looks like the character u+FEFF
        int ch = bufreader.read();
        // The UTF-8 decoder turns a byte-order mark into the single character U+FEFF, so only that
        // one character needs to be tested. On an empty file read returns -1 and the reader is
        // reset to the start.
        if (ch != 0xFEFF) {
            // Not a byte-order mark - return to the start of the file
            bufreader.reset();
        }
        return bufreader;
    }

    /**
     * Read the next tab-separated line from the file
     *
     *
     * @param input the file.
     * @return the tokens
     * @throws IOException on IO error
     */
    public static String[] nextNameLine(BufferedReader input) throws IOException {
        // A blank line splits to a single empty token, so it is skipped together with any line
        // that begins with a tab. Callers therefore never see an empty column 0.
        String[] toks;
        do {
            String line = input.readLine();
            if (line == null) {
                // Null signals end of input to nextMatchSet and to the other callers.
                return null;
            }
            toks = line.split("\t");
        } while (toks[0].length() == 0);
        return toks;
    }

    /**
     * Return the next match-set (sequence of records matching 1:1) in an oracle file or a null if at end of file.
     */
    public static List<String[]> nextMatchSet(BufferedReader input) throws IOException {
        // Lines are gathered until a delimiter or end of file. The delimiter line is consumed, so
        // the next call starts with the line after it.
        final List<String[]> rv = new ArrayList<>();
        for (;;) {
            String[] toks = nextNameLine(input);
            if (toks == null) {
                // A final set that has no closing delimiter is still returned. Null is returned
                // only once no records remain.
                if (rv.size() != 0) {
                    return rv;
                } else {
                    return null;
                }
            }
            // A delimiter that arrives while the set is still empty is ignored. This happens when
            // the file starts with a delimiter or when two delimiters are adjacent, and it
            // prevents empty sets from being returned.
            if (MATCH_SET_DELIMITER.equals(toks[0])) {
                if (rv.size() != 0) {
                    return rv;
                }
            } else if (toks[0].startsWith("#")) {
                continue;
            } else {
                rv.add(toks);
            }
        }
    }

    /**
     * For example, tokens of length 6 with lineNum 42 give "42". A non-blank UID "A7" gives "A7"
     * unless uidIsLineNum is set, in which case the result is "42" and a warning is logged.
     */
    public static String parseUID(String[] tokens,
                                  boolean uidIsLineNum,
                                  long lineNum) {
        String uid = null;
        String tok;
        if (UID_COLUMN < tokens.length
                && (tok = tokens[UID_COLUMN].trim()).length() > 0) {
            // In oracle mode UIDs are line numbers, so a UID present in the file is dropped. The
            // warning is logged once for every such line.
            if (uidIsLineNum) {
                LOG.warn("WARNING: UID in file will be ignored in oracle mode.");
            } else {
                uid = tok;
            }
        }
        if (uid == null) {
            uid = Long.toString(lineNum);
        }
        return uid;
    }

    /**
     * Turn the tokens of a tab-separated line into an address.
     *
     * @param tokens file tokens
     * @param uidIsLineNum true if overriding the UID
     * @param lineNum the line number
     * @param unfieldedAddress if true, parse the address from unfielded text
     * @return a new address
     */
    public static AddressSpec parseAddressLine(String[] tokens,
                                               boolean uidIsLineNum,
                                               long lineNum, boolean unfieldedAddress) {

        // Only column 0 and the UID column are used. The unfielded flag decides between free-text
        // parsing and the builder's fromString format.
        AddressSpecBuilder ab = unfieldedAddress ? AddressSpecBuilder.parse(tokens[0])
                : new AddressSpecBuilder().fromString(tokens[0]);
        String uid = parseUID(tokens, uidIsLineNum, lineNum);
        return ab.uid(uid).build();

    }

    public static DateSpec parseDateLine(String[] tokens,
                                         boolean uidIsLineNum,
                                         long lineNum) {

        // Apart from the UID column, all columns after the date text are ignored.
        DateSpecBuilder db = new DateSpecBuilder().fromString(tokens[0]);
        String uid = parseUID(tokens, uidIsLineNum, lineNum);
        return db.uid(uid).build();

    }


    public static AddressSpec setupAddress(String data, long lineNum) {
        return new AddressSpecBuilder().fromString(data).uid(Long.toString(lineNum)).build();
    }

    public static DateSpec setupDate(String data, long lineNum) {
        return DateSpecBuilder.dateFromString(data);
    }

    /**
     * The callback receives exactly count arguments, already sliced out of the command line. It
     * also receives its own Option, so one parser can serve several option names.
     */
    @FunctionalInterface
    public interface Parser<VALS> {
        void parse(VALS vals, String[] args, Option<VALS> self);
    }

    /**
     * Matched case-insensitively: a name of "Out" is found for "-out", "-OUT" and similar
     * spellings.
     */
    public static final class Option<VALS> {
        /**
         * Name of the option without the leading dash.
         */
        String name;
        /**
         * Number of arguments (beyond the option itself).
         */
        int count;
        Parser<VALS> parser;


        public Option(String name, int count, Parser<VALS> parser) {
            this.name = name;
            this.count = count;
            this.parser = parser;
        }
    }

    /**
     * Replacement for option parsing nightmare. Use this to parse options into some container for options.
     *
     * @param vals      thing to be passed to parser. These get set by parsers based on flags.
     * @param args      elements of the command line.
     * @param options   option prototypes.
     * @param <VALS>    the type of the thing to be set by the parsers.
     * @return the arguments left after the options
     */
    public static <VALS> String[] parseOptions(VALS vals,
                                               String[] args,
                                               Iterable<Option<VALS>> options) {

        // Keys are lower-cased with Locale.US so the match does not depend on the default locale.
        // If two options share a name, the later one replaces the earlier in the table.
        Map<String, Option<VALS>> table = new HashMap<>();
        for (Option<VALS> op : options) {
            table.put(op.name.toLowerCase(Locale.US), op);
        }
        int i;
        // For example, options v (count 0) and out (count 1) applied to ["-v", "-out", "f.txt",
        // "in.txt"] call v's parser with [] and out's parser with ["f.txt"], then return
        // ["in.txt"].
        for (i = 0; i < args.length; ) {
            String arg = args[i];
            if (arg.isEmpty() || arg.charAt(0) != '-') {
                // Stop recognizing options at the first empty arg or one not starting with a dash.
                break;
            }
            i++;
            // "--" is consumed and ends option parsing, so it is not in the returned array. An
            // argument after it that starts with '-' is returned as ordinary input.
            if ("--".equals(arg)) {
                break;
            }
            Option<VALS> op = table.get(arg.substring(1).toLowerCase(Locale.US));
            if (op == null) {
                throw new IllegalArgumentException(String.format("Unknown option: '%s'", arg));
            }
            // The check runs before the slice is taken. Without it copyOfRange would pad the
            // missing arguments with nulls instead of reporting the shortage.
            if (i + op.count > args.length) {
                throw new IllegalArgumentException(String.format("Too few arguments to %s option.", arg));
            }
            op.parser.parse(vals, Arrays.copyOfRange(args, i, i + op.count), op);
            i += op.count;
        }
        return Arrays.copyOfRange(args, i, args.length);
    }

    /**
     * Each column that is present and non-blank overrides the matching default. The loop runs only
     * over the tokens that exist, so short lines simply keep their defaults.
     */
    public static Name parseNameLine(String[] tokens,
                                     LanguageCode defaultLang,
                                     LanguageCode defaultLoo,
                                     int defaultEntity,
                                     boolean uidIsLineNum,
                                     long lineNum,
                                     boolean useSegmentationOracle)
            throws InvalidNamedEntityTypeNameException {

        String extra = "";
        LanguageCode langCode = defaultLang;
        LanguageCode langOfOrigin = defaultLoo;
        int neType = defaultEntity;
        ISO15924 script = ISO15924.Zyyy;
        String uid = null;
        String entityUid = null;
        String tok;
        String nameString = tokens[DATA_COLUMN];
        for (int currentToken = LANGUAGE_COLUMN; currentToken < tokens.length; ++currentToken) {
            switch (currentToken) {
                case LANGUAGE_COLUMN:
                    // Here a code must be longer than one character, whereas the other columns
                    // accept any non-blank text. An unrecognised code is logged and the default is
                    // kept, so the line is still used.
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
                        // An unrecognised type is not caught here;
                        // InvalidNamedEntityTypeNameException propagates to the caller.
                        neType = NEConstants.parse(tokens[currentToken].trim());
                    }
                    break;
                case LANGUAGE_OF_ORIGIN_COLUMN:
                    if (tokens[currentToken].trim().length() > 0) {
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
                        // Zyyy stays the sentinel for "no script", which setupNameBuilder does not
                        // pass to the builder.
                        script = ISO15924.lookupByCode4(tokens[currentToken].trim());
                    }
                    break;
                case EXTRA_COLUMN:
                    // misc information
                    if (tokens[currentToken].trim().length() > 0) {
                        extra = tokens[currentToken].trim();
                    }
                    break;
                // This applies the same rule as parseUID; the line-number fallback comes after the
                // loop.
                case UID_COLUMN:
                    if ((tok = tokens[currentToken].trim()).length() > 0) {
                        if (uidIsLineNum) {
                            LOG.warn("WARNING: UID in file will be ignored in oracle mode.");
                        } else {
                            uid = tok;
                        }
                    }
                    break;
                case ENTITY_UID_COLUMN:
                    if ((tok = tokens[currentToken].trim()).length() > 0) {
                        entityUid = tok;
                    }
                    break;
                default:
                    break;
            }
        }
        if (uid == null) {
          uid = Long.toString(lineNum);
        }
        return setupNameBuilder(langCode, script, nameString)
                .languageOfOrigin(langOfOrigin)
                .entityType(neType)
                .extra(extra)
                .uid(uid)
                .entityUid(entityUid)
                .build();
    }

    public static Name setupName(LanguageCode language, ISO15924 script, String data) throws InvalidNameException {
        return setupNameBuilder(language, script, data).build();
    }

    private static NameBuilder setupNameBuilder(LanguageCode language, ISO15924 script, String data) throws InvalidNameException {
        // A '|' anywhere in the text switches to fielded parsing, so such a name cannot be kept as
        // a single unfielded string.
        if (data.contains("|")) {
            return setupFieldedNameBuilder(language, script, data);
        } else {
            NameBuilder nb = NameBuilder.data(data);
            // When no script is set, the builder's own handling is used instead of forcing Zyyy.
            if (script != ISO15924.Zyyy) {
                nb.script(script);
            }
            nb.language(language);
            return nb;
        }
    }

    private static NameBuilder setupFieldedNameBuilder(LanguageCode language, ISO15924 script, String data) throws InvalidNameException {
        // At most one pipe is removed from each end: "|{G}John|Smith|" becomes "{G}John|Smith".
        data = data.substring(data.startsWith("|") ? 1 : 0, data.length() - (data.endsWith("|") ? 1 : 0));
        // A limit of -1 keeps empty fields, so "a||b" yields three fields with an empty middle one
        // instead of dropping it.
        final String[] rawFields = data.split("\\|", -1);
        final FieldType[] fieldTypes = new FieldType[rawFields.length];
        final String[] fields = new String[rawFields.length];
        for (int x = 0; x < rawFields.length; x++) {
            final String raw = rawFields[x];
            // FieldType.UNKNOWN is the default
            fieldTypes[x] = FieldType.UNKNOWN;
            // A field that starts with '{' carries a type tag up to the first '}'. The tag is
            // compared with each enum constant's name and short name. An unmatched tag leaves the
            // type UNKNOWN, but the text after '}' is still kept as the field value.
            if (!raw.isEmpty() && raw.charAt(0) == '{') {
                final int close = raw.indexOf('}');
                // A tag with no closing brace, such as "{GSmith", rejects the whole name.
                if (close < 0) {
                    throw new InvalidNameException("Invalid name syntax; unbalanced field type in " + data);
                }
                fields[x] = raw.substring(close + 1);
                final String typeString = raw.substring(1, close);
                for (FieldType ft : FieldType.values()) {
                    if (typeString.equals(ft.name())) {
                        fieldTypes[x] = ft;
                        break;
                    } else if (typeString.equals(ft.getShortName())) {
                        fieldTypes[x] = ft;
                        break;
                    }
                }
                // leave unknown as unknown.
            } else {
                fields[x] = raw;
            }
        }
        NameBuilder nb = NameBuilder.fieldedData(fields);
        nb.fieldTypes(fieldTypes);
        if (script != ISO15924.Zyyy) {
            nb.script(script);
        }
        nb.language(language);
        return nb;
    }
}
