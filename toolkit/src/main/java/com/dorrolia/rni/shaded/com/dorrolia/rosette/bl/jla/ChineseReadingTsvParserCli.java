/*
 * Command-line entry that converts a Chinese reading TSV file into a Take5 binary. args4j fills
 * the two required file options, the input is read as UTF-8, and ChineseReadingTsvParser writes
 * the output.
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

public class ChineseReadingTsvParserCli {

    @Option(name = "-input", usage = "path to TSV file containing Chinese readings", required = true)
    File inputFile;

    @Option(name = "-output", usage = "destination path of Take5 binary", required = true)
    File outputFile;

    public static void main(String[] args) throws CmdLineException, IOException, Take5BuildException {
        ChineseReadingTsvParserCli cli = new ChineseReadingTsvParserCli();
        CmdLineParser parser = new CmdLineParser(cli);
        // A missing required option makes this throw CmdLineException, which leaves main before
        // any file is opened.
        parser.parseArgument(args);

        // The reader is closed even when the Take5 build fails.
        try (BufferedReader reader = new BufferedReader(new FileReader(cli.inputFile, StandardCharsets.UTF_8))) {
            new ChineseReadingTsvParser(reader).toTake5(cli.outputFile);
        }
    }
}
