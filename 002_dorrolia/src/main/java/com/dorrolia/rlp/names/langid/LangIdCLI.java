/*
 * Runs language identification over a UTF-8 file of names, one per line, and writes a
 * tab-separated line per input with the name, its ISO 639-3 code and the fixed score 1.0. main
 * parses flags, optionally sets the data root, and then calls analyze. analyze picks either the
 * language-of-origin or the language-of-use identifier and streams the input through it.
 */
package com.dorrolia.rlp.names.langid;

import com.dorrolia.util.InvalidNamedEntityTypeNameException;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;
import com.dorrolia.util.Pathnames;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * Run language ID on a names data file, and emit predicted language (and score) for each line.
 */
public final class LangIdCLI {
    /**
     * 
     * @param btRoot root directory to use, or null to keep the default
     */
    private LangIdCLI(String btRoot) {
        // The root is set here, before analyze obtains any identifier instance.
        if (btRoot != null) {
            Pathnames.setBTRootDirectory(btRoot);
        }
    }

    /**
     * @param input file of names to analyze
     * @param output file to write the results to
     * @param origin whether to identify the language of origin instead of the language of use
     */
    private void analyze(String input, String output, Boolean origin) throws IOException,
            InvalidNamedEntityTypeNameException {
        // All six streams close in reverse order, even on an exception. The output file is opened,
        // and so created or truncated, before any line is read.
        try (FileInputStream fis = new FileInputStream(input);
             InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
             BufferedReader reader = new BufferedReader(isr);
             FileOutputStream fos = new FileOutputStream(output);
             OutputStreamWriter osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
             BufferedWriter writer = new BufferedWriter(osw)) {
            ILanguageIdentifier identifier;
            if (origin) {
                identifier = LanguageOfOriginIdentifier.getInstance();
            } else {
                identifier = LanguageOfUseIdentifier.getInstance();
            }
            String line;
            while (null != ((line = reader.readLine()))) {
                // The name is the first tab field and the entity type the third, parsed by
                // NEConstants.parse; the second field is ignored. With fewer than three fields the
                // type is 0.
                String[] tokens = line.split("\t");
                String name = tokens[0];
                int entityType = 0;
                if (tokens.length > 2) {
                    entityType = NEConstants.parse(tokens[2]);
                }
                LanguageCode lang = identifier.identifyLanguage(name, entityType);
                // The identifier returns only a code, so the score column is always 1.0. An empty
                // line is still processed, with an empty name.
                writer.write(name + "\t" + lang.ISO639_3() + "\t" + 1.0 + "\n");
            }
        }
    }

    public static void main(String[] args) throws IOException, InvalidNamedEntityTypeNameException {
        // usage ends the process with System.exit(1), so main does not go on without arguments.
        if (args.length < 2) {
            usage();
        }
        String btRoot = null;
        String input = null;
        String output = null;
        Boolean origin = false;

        // Flags are matched case-insensitively. A value flag takes the next argument only if one
        // exists, unknown arguments are skipped, and a repeated flag keeps its last value.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("-root") && i < args.length - 1) {
                btRoot = args[++i];
            } else if (args[i].equalsIgnoreCase("-input") && i < args.length - 1) {
                input = args[++i];
            } else if (args[i].equalsIgnoreCase("-output") && i < args.length - 1) {
                output = args[++i];
            } else if (args[i].equalsIgnoreCase("-origin")) {
                origin = true;
            }
        }

        if (input == null || output == null) {
            usage();
        }

        LangIdCLI langIdCLI = new LangIdCLI(btRoot);

        langIdCLI.analyze(input, output, origin);
    }

    private static void usage() {
        System.err.println("LangIdCLI -input input_file -output output_file");
        System.err.println();
        System.err.println("where  ");
        System.err.println("  input_file is a file containing names to run through the analyzer.");
        System.err.println("      One name per line; any other information on the line will be ignored.");
        System.err.println("  output_file is the file to output the results to.");
        System.exit(1);
    }
}
