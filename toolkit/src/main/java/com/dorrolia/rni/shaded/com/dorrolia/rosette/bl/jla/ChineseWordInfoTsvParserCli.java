/*
 * Command-line entry that takes required -input and -output paths, reads the input TSV as UTF-8
 * and has ChineseWordInfoTsvParser compile it into a Take5 binary at the output path.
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

public class ChineseWordInfoTsvParserCli {
  @Option(name = "-input", usage = "path to TSV file containing Chinese word info", required = true)
  File inputFile;

  @Option(name = "-output", usage = "destination path of Take5 binary", required = true)
  File outputFile;

  public static void main(String[] args) throws CmdLineException, IOException, Take5BuildException {
    ChineseWordInfoTsvParserCli cli = new ChineseWordInfoTsvParserCli();
    // Missing or unknown options throw CmdLineException before any file is opened.
    new CmdLineParser(cli).parseArgument(args);
    // try-with-resources closes the reader even when the build fails.
    try (BufferedReader reader = new BufferedReader(new FileReader(cli.inputFile, StandardCharsets.UTF_8))) {
      new ChineseWordInfoTsvParser(reader).toTake5(cli.outputFile);
    }
  }
}
