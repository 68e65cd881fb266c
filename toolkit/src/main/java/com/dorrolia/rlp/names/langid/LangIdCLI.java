package com.dorrolia.rlp.names.langid;

import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.rlp.names.langid.loo.LanguageOfOriginIdentifier;
import com.dorrolia.rlp.names.langid.lou.LanguageOfUseIdentifier;
import com.dorrolia.util.InvalidNamedEntityTypeNameException;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * Command line interface to the analyze a list of names and write the resulting
 * language codes to a tab-delimited UTF-8 file.
 */
public final class LangIdCLI {

    /**
     * Sets the root directory, if one is given.
     */
    private LangIdCLI(final String btRoot) {
        // A null root leaves the currently configured root directory unchanged.
        if (btRoot != null) {
            Pathnames.setBTRootDirectory(btRoot);
        }
    }

    /**
     * Run the analysis and write the resulting language codes to the output.
     * @param input input file with one name per line
     * @param output tab-delimited output file
     * @param originModel model to use
     * @throws IOException if the files cannot be read or written
     */
    private void analyze(final String input,
                         final String output,
                         final Boolean originModel) throws IOException, InvalidNamedEntityTypeNameException {

        // Both files are UTF-8. The output file is created or truncated before the identifier is
        // loaded or any line is read.
        try (FileInputStream fis = new FileInputStream(input);
             InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
             BufferedReader reader = new BufferedReader(isr);
             FileOutputStream fos = new FileOutputStream(output);
             OutputStreamWriter osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
             BufferedWriter writer = new BufferedWriter(osw)) {

            ILanguageIdentifier identifier;
            if (originModel){
                identifier = LanguageOfOriginIdentifier.getInstance();
            }
            else {
                identifier = LanguageOfUseIdentifier.getInstance();
            }
            String line;
            while (null != (line = reader.readLine())) {
                // Column 0 is the name, column 2 is an optional entity type, and column 1 is
                // ignored. An empty line yields an empty name.
                String[] tokens = line.split("\t");
                String name = tokens[0];
                int entityType = 0;
                if(tokens.length > 2) {
                  // An unknown entity type name throws InvalidNamedEntityTypeNameException, which
                  // ends the whole run partway through the file.
                  entityType = NEConstants.parse(tokens[2]);
                }
                LanguageCode lang = identifier.identifyLanguage(name, entityType);
                // Each line is written as name, tab, ISO 639-3 code, always ending in "\n"
                // whatever the platform.
                writer.write(name + "\t" + lang.ISO639_3() + "\n");
            }
        }

    }

    /**
     * Command line interface to the analyze a list of names and write the resulting
     * language codes to a tab-delimited UTF-8 file.
     * <pre>
     *     LangIdCLI -input input_file -output output_file -origin
     * </pre>
     * where:
     * <ul>
     *     <li>{@code input_file} is a file containing names to identify languages for.  It contains one name per line
     *     and can also contain entity types.</li>
     *     <li>{@code output_file} is the file to output the tab-delimited results.</li>
     *     <li>{@code origin} optional argument specifying model type to use. if not present, default is use-based</li>
     * </ul>
     *
     * @param args  command line arguments
     * @throws IOException when thrown from the analyze function
     */
    public static void main(final String[] args) throws IOException, InvalidNamedEntityTypeNameException {
        // usage() exits the JVM with status 1, so nothing after it runs.
        if (args.length < 2) {
            usage();
        }
        String btRoot = null;
        String input = null;
        String output = null;
        Boolean origin = false;

        // harvest the command-line args
        for (int i = 0; i < args.length; i++) {
            // Option names are case-insensitive. An option with a value that appears last, with no
            // value after it, is ignored. A repeated option keeps its last value.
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

        // validate the input arguments
        if (input == null || output == null) {
            usage();
        }

        // process the names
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
