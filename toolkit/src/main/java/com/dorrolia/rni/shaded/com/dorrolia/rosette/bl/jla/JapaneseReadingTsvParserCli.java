/*
 * Command-line entry point that reads a UTF-8 TSV of readings from -input and writes the Take5
 * binary built by JapaneseReadingTsvParser to -output. Both options are required, and
 * parseArgument throws CmdLineException when either is missing.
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

public class JapaneseReadingTsvParserCli {
    @Option(name = "-input", usage = "path to TSV file containing Japanese readings", required = true)
    File inputFile;

    @Option(name = "-output", usage = "destination path of Take5 binary", required = true)
    File outputFile;

    public static void main(String[] args) throws CmdLineException, IOException, Take5BuildException {
        JapaneseReadingTsvParserCli cli = new JapaneseReadingTsvParserCli();
        CmdLineParser cmdLineParser = new CmdLineParser(cli);
        cmdLineParser.parseArgument(args);
        // Try-with-resources closes the reader once toTake5 returns or throws.
        try (BufferedReader reader = new BufferedReader(new FileReader(cli.inputFile, StandardCharsets.UTF_8))) {
            new JapaneseReadingTsvParser(reader).toTake5(cli.outputFile);
        }
    }
}
