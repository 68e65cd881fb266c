/*
 * Command-line entry point that reads a UTF-8 TSV of Japanese word info from -input and writes the
 * Take5 binary built by JapaneseWordInfoTsvParser to -output.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import com.dorrolia.rosette.internal.take5build.Take5BuildException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class JapaneseWordInfoTsvParserCli {
    @Option(name = "-input", usage = "path to TSV file containing Japanese word info", required = true)
    File inputFile;

    @Option(name = "-output", usage = "destination path of Take5 binary", required = true)
    File outputFile;

    public static void main(String[] args) throws CmdLineException, IOException, Take5BuildException {
        JapaneseWordInfoTsvParserCli parserCli = new JapaneseWordInfoTsvParserCli();
        CmdLineParser parser = new CmdLineParser(parserCli);
        // Throws CmdLineException if either required option is missing, before any file is opened.
        parser.parseArgument(args);
        // UTF-8 is used instead of the platform default, and try-with-resources closes the reader
        // even if the build fails.
        try (BufferedReader reader = new BufferedReader(new FileReader(parserCli.inputFile, StandardCharsets.UTF_8))) {
            new JapaneseWordInfoTsvParser(reader).toTake5(parserCli.outputFile);
        }
    }
}
