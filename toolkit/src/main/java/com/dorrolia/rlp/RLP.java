/*
 * Runs the RLP API from the command line. It reads options and up to three positional paths
 * (environment definition, context definition, input file), builds and initializes an
 * RLPEnvironment, and opens one RLPContext from the context definition. It then processes either
 * the single input file or each line of a script file. go() stores all settings in fields before
 * any native work starts. Script lines are split by tokenizeLine and read by RlpCmdSemant, whose
 * language, encoding and properties are layered over the command-line ones. Usage errors throw
 * CommandError, which main turns into the usage text and exit status 1.
 */
package com.dorrolia.rlp;

import com.dorrolia.util.LanguageCode;
import com.dorrolia.names.internal.Pathnames;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/** A command line driver for the RLP API.
 * The command line takes an environment definition, a context definition,
 * optional properties, language and encoding, and either one input file
 * or a script listing input files with per-line options.
 */

public class RLP {
    private String basisRoot = null;
    /**
     * Used when --lang is absent; go looks this value up, so processing always gets a LanguageCode
     * derived from it.
     */
    private String language = "xx";
    /**
     * Stays null unless --enc is given, and is then passed to context.process unchanged.
     */
    private String encoding;
    private String environmentPath;
    private String contextPath;
    private String inputPath;
    private String scriptPath;
    /**
     * Holds the command-line --prop settings. They are applied again before every script line,
     * ahead of that line's own properties.
     */
    private PropSet props = new PropSet();

    /**
     * Carries no message: usageError prints the text before throwing, and main catches this type
     * to print the usage lines.
     */
    private class CommandError extends Exception {
        private static final long serialVersionUID = 2270784399254922037L;
    }

    private class PropPair {
        private String name;
        private String value;

        public PropPair(String n, String v) {
            name = n;
            value = v;
        }

        public String getName() {
            return name;
        }
        public void setValue(String value) {
            this.value = value;
        }
        public void applyToContext(RLPContext context) throws RLPException {
            context.setProperty(name, value);
        }
    }

    /**
     * Keeps at most one pair per name, in first-insertion order; a repeated name replaces the
     * value in place. Lookup is a linear scan.
     */
    private class PropSet {
        private List<PropPair> v; //PropPair
        public PropSet() {
            v = new ArrayList<PropPair>();
        }
        private PropPair maybeGetProp(String name) {
            for (PropPair p : v) {
                if (name.equals(p.getName())) {
                    return p;
                }
            }
            return null;
        }

        /**
         * A new pair starts with an empty value; putProp overwrites it immediately.
         */
        private PropPair getProp(String name) {
            PropPair pp = maybeGetProp(name);
            if (pp != null) return pp;

            PropPair npp = new PropPair(name, "");
            v.add(npp);
            return npp;
        }

        public void putProp(String name, String value) {
            PropPair p = getProp(name);
            p.setValue(value);
        }

        /**
         * Pairs are applied in insertion order; the first RLPException stops the loop, so later
         * pairs are not set.
         */
        public void applyToContext(RLPContext context) throws RLPException {
            for (PropPair p: v) {
                p.applyToContext(context);
            }
        }
    }
    /**
     * Holds the outcome of one script line. handleScript creates a fresh instance per line, so its
     * properties never carry over between lines.
     */
    private class RlpCmdSemant {
        private String path = null;
        private PropSet properties;
        private String language, encoding;
        public RlpCmdSemant() {
            properties = new PropSet();
            language = null;
            encoding = null;
        }
        public String getPath() {
            return path;
        }
        /**
         * The first token must be the input path. For example, "doc.txt -lang en -prop a b" gives
         * path doc.txt, language en and property a=b. Any error prints the whole line and returns
         * false at once.
         */
        public boolean processLine(String input, List<String> tokens) {
            String t = tokens.get(0);

            if (t.charAt(0) == '-') {
                System.err.println("First item on script line must be input file pathname, not a control argument: " + input);
                return false;
            }
            path = t;
            for (int i = 1; i < tokens.size(); i++) {
                t = tokens.get(i);
                if (t.equalsIgnoreCase("-property") || t.equalsIgnoreCase("-prop")) {
                    // Fails when fewer than two tokens follow: with four tokens and i=2, 2 > 1, so
                    // only one value is left.
                    if (i > tokens.size() - 3) {
                        System.err.println("Required argument (2 needed) after -prop(erty) missing in script line: " + input);
                        return false;
                    }
                    properties.putProp(tokens.get(i+1), tokens.get(i+2));
                    i += 2;
                } else if (t.equalsIgnoreCase("-language") || t.equalsIgnoreCase("-lang") || t.equalsIgnoreCase("-l")) {
                    // The flag is the last token, so no value follows it.
                    if (i == tokens.size() - 1) {
                        System.err.println("Required argument after -lang(uage) missing in script line: " + input);
                        return false;
                    }
                    language = tokens.get(i+1);
                    i += 1;
                } else if (t.equalsIgnoreCase("-encoding") || t.equalsIgnoreCase("-enc")) {
                    if (i == tokens.size() - 1) {
                        System.err.println("Required argument after -enc(oding) missing in script line: " + input);
                        return false;
                    }
                    encoding = tokens.get(i+1);
                    i += 1;
                } else {
                    System.err.println("Unknown control argument \"" + t + "\" in script line: " + input);
                    return false;
                }
            }
            return true;
        }

        public String getEncoding() {
            return encoding;
        }

        public String getLanguage() {
            return language;
        }

        public PropSet getProperties() {
            return properties;
        }
    }

    protected RLP() {
        environmentPath = null;
        contextPath = null;
        inputPath = null;
        scriptPath = null;
    }

    //  Purpose: Driver for RLP Java API
    //  Intent:  public
    //  @param    args  options, then the RLP environment file, the RLP context file
    //                  and the name of the file to process

    public static void main(String[] args) throws Exception {
        try {
            // False means a file or script line failed; exit status 1 reports that just as a usage
            // error does.
            if (!(new RLP().go(args))) {
                System.exit(1);
            }
        } catch (CommandError ce) {
            usage();
            System.exit(1);
        }
    }

    private static void usage() {
        System.err.println("Usage: com.dorrolia.rlp.RLP {options} ENV_CONF.xml CONTEXT_CONF.xml INPUT");
        System.err.println(" options");
        System.err.println(" [--root BT_ROOT] specify the Basis root directory.");
        System.err.println(" [--prop NAME VALUE] specify a context property.");
        System.err.println(" [--lang LANG] specify the language. Required unless a processor detects language.");
        System.err.println(" [--enc MIME_CHARSET] specify the character encoding of the data. Required unless a processor detects encoding.");
    }

    /**
     * Options may appear before, between or after the positional arguments. Positional arguments
     * fill the environment path, then the context path, then the input path. Options here need the
     * exact double-dash spelling, unlike script lines, which accept case-insensitive single-dash
     * forms.
     */
    boolean go(String[] args) throws Exception {
        for (int ax = 0; ax < args.length; ax++) {
            // Counts the arguments after the current one. With five arguments and ax=2, left is 2,
            // which is enough for --prop NAME VALUE.
            int left = args.length - ax - 1;
            if (args[ax].startsWith("-")) {
                if (args[ax].equals("--root")) {
                    if (left < 1) {
                        // usageError always throws, so the args[ax + 1] read below runs only when
                        // a value exists.
                        usageError("--root requires pathname to RLP root directory.");
                    }
                    basisRoot = args[ax + 1];
                    ax ++;                    
                } else if (args[ax].equals("--prop")) {
                    if (left < 2) {
                        usageError("--prop requires NAME and VALUE.");
                    }
                    props.putProp(args[ax+1], args[ax+2]);
                    ax += 2;
                } else if (args[ax].equals("--lang")) {
                    if (left < 1) {
                        usageError("--lang requires a language.");
                    }
                    language = args[ax+1];
                    ax++;
                } else if (args[ax].equals("--enc")) {
                    if (left < 1) {
                        usageError("--enc requires a language.");
                    }
                    encoding = args[ax+1];
                    ax++;
                } else if (args[ax].equals("--script")) {
                    if (left < 1) {
                        usageError("--script requires a script pathname.");
                    }
                    scriptPath = args[ax+1];
                    ax++;
                } else {
                    usageError("Undefined option " + args[ax]);
                }
            } else {
                if (environmentPath == null) {
                    environmentPath = args[ax];
                } else if (contextPath == null) {
                    contextPath = args[ax];
                } else if (inputPath == null) {
                    inputPath = args[ax];
                } else {
                    usageError("Extra parameter " + args[ax]);
                }
            }
        }
        // When both a script and an input path are given, the script branch in the try block below
        // is taken and the input path is ignored.
        if (inputPath == null && scriptPath == null) {
            usageError("Not enough parameters! Script or explicit input path needed!");
        }
        // The lookup uses the command-line language, or the default when --lang is absent.
        LanguageCode langCode = LanguageCode.lookupByISO639(language);

        EnvironmentParameters envParams = new EnvironmentParameters();
        envParams.setLogLevel("error");
        if (basisRoot != null) {
            // This must run before env.initialize, which reads the root directory through
            // Pathnames when it starts.
            Pathnames.setBTRootDirectory(basisRoot);
        }
        envParams.setEnvironmentDefinition(new File(environmentPath));
        RLPEnvironment env = new RLPEnvironment(envParams);
        // getContext rejects an environment that has not been initialized, so this call must come
        // first.
        env.initialize();

        RLPContext context = null;
        boolean result = false;

        try {
            ContextParameters contextParam = new ContextParameters();
            contextParam.setContextDefinition(new File(contextPath));
            context = env.getContext(contextParam);
            
            if (scriptPath != null) {
                result = handleScript(context, scriptPath, langCode, encoding);
            } else {
                // The command-line properties must be on the context before process runs.
                props.applyToContext(context);
                result = processOneFile(context, inputPath, langCode, encoding);
                context.close();
            }

        } finally {
            // Runs on normal return and on exceptions, so the context is released in every case
            // once it has been created.
            if (context != null) {
                context.close();
            }
        }

        // Runs only after the context has been closed in the finally block.
        env.close();
        
        return result;
    }

    private void usageError(String msg) throws CommandError {
        System.err.println(msg);
        throw new CommandError();
    }

    /**
     * Returns false if any line failed to parse. Parse failures are reported and the loop
     * continues. The first failed processOneFile returns false immediately and leaves the rest of
     * the script unprocessed. An RLPException from setting properties ends the loop.
     */
    private boolean handleScript(RLPContext context, String scriptPath, LanguageCode langCode, String encoding) throws UnsupportedEncodingException, IOException {
        boolean rslt;
        rslt = true;
        File inFile = new File(scriptPath);

        FileInputStream fileIn = null;
        try {
            fileIn = new FileInputStream(inFile);
        } catch (FileNotFoundException e) {
            System.err.println("Can't open your script file:\n " + e);
            return false;
        }
        InputStreamReader reader;
        BufferedReader br = null;
        String line = null;
        try {
            // The script is always decoded as UTF-8, whatever the --enc option says; --enc applies
            // only to the input files.
            reader = new InputStreamReader(fileIn, "UTF-8");
            br = new BufferedReader(reader);
            // skip a leading byte order mark
            br.mark(1);
            int maybeBomChar = br.read();
            if (maybeBomChar != 0xFEFF) {
                br.reset();
            }
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0) {
                    continue; 
                }
                // lines starting with ';' are comments
                if (! line.startsWith(";")) {
                    List<String> tokens = tokenizeLine(line);
                    RlpCmdSemant semant = new RlpCmdSemant();
                    // On a parse failure nothing is processed for that line, but later lines still
                    // run.
                    if (semant.processLine(line, tokens)) {
                        // Command-line properties go first and the line's own properties after, so
                        // a line's value is the last one set for a shared name.
                        props.applyToContext(context);
                        if (semant.getLanguage() != null) {
                            // langCode and encoding are method variables, so a line's -lang or
                            // -enc stays in effect for all later lines that do not set their own.
                            langCode = LanguageCode.lookupByISO639(semant.getLanguage());
                        }
                        if (semant.getEncoding() != null) {
                            encoding = semant.getEncoding();
                        }
                        semant.getProperties().applyToContext(context);
                        if (! processOneFile(context, semant.getPath(), langCode, encoding)) {
                            return false;
                        }
                    } else {
                        rslt = false;
                    }
                }
            }
        } catch (RLPException e) {
            // line still holds the script line whose handling threw, which identifies it in the
            // message.
            System.err.println("RLP exception while processing \"" + line + "\": " + e);
            rslt = false;
        } finally {
            if (br != null) {
                // Closing the BufferedReader also closes the underlying stream, including after
                // the early return inside the loop.
                br.close();
            }
        }

        return rslt;
    }

    /**
     * Result storage is released straight after each document, so this driver reads no results. On
     * an exception, destroyResultStorage is skipped and false is returned.
     */
    private boolean processOneFile(RLPContext context, String path, LanguageCode langCode, String encoding) {
        try {
            context.process(path, encoding, langCode);
            context.destroyResultStorage();
        } catch (RLPException e) {
            System.err.println("RLP Exception during processing: " + e);
            return false;
        }
        return true;
    }

    /**
     * Splits on whitespace. Double quotes group text containing spaces and are removed; backslash
     * escapes only a backslash or a double quote, and any other backslash is copied. For example,
     * a "b c" d\"e gives [a, b c, d"e].
     */
    private List<String> tokenizeLine(String s) {
        List<String> v = new ArrayList<String>();

        int linel = s.length();
        for (int x = 0; x < linel;) {
            String token = "";
            // eat whitespace separating tokens
            for (; x < linel; x++) {
                char ch = s.charAt(x);
                if (!Character.isWhitespace(ch)) break;
            }
            // Only trailing whitespace remained, so no empty token is added.
            if (x >= linel) break; // there was only whitespace

            boolean inquotes = false;
            // collect the token
            while (x < linel) {
                if (!inquotes && Character.isWhitespace(s.charAt(x))) break;
                char c = s.charAt(x);
                if (c == '\\') {
                    // process a backslash escape
                    if (x >= linel - 1) {
                        // A backslash at the end of the line has nothing to escape, so it is kept
                        // literally.
                        token += '\\';
                        x += 1; // a trailing backslash is copied
                        continue;
                    }
                    char next = s.charAt(x + 1);
                    if (next == '\\') {
                        token += next;
                        x += 2;
                    } else if (next == '"') {
                        token += next;
                        x += 2;
                    } else {
                        token += '\\';
                        x += 1; // just copy the backslash
                    }
                } else if (c == '"') {
                    // A quote can open or close mid-token: x"y z"w yields xy zw.
                    inquotes = !inquotes;
                    x += 1;
                } else {
                    token += c;
                    x += 1;
                }
            }
            for (; x < linel; x++) {
                char ch = s.charAt(x);
                if (!Character.isWhitespace(ch)) break;
            }
            // A token can be empty, for example from "" alone.
            v.add(token);
        }

        return v;
    }
}
