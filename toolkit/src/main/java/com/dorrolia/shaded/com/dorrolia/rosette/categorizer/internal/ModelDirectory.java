/*
 * Resolves the fixed file names of a categorizer model under one directory and reports which of
 * them exist. The constructor accepts a path that does not exist yet and rejects only an existing
 * non-directory. Most getters only resolve a name and never touch the disk. The filtered-lexicon
 * and filtered-examples getters check for a dotted name before falling back to an underscore name.
 * hasReservedFiles and hasRequiredPretrainingFiles test groups of those files.
 * getModelWeightsFiles lists the numbered weight files in numeric order.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.List;

/**
 * Packages the names of various files found in a model directory.
 * Provides functions for listing the files in the model directory and if required checking their existence
 */
class ModelDirectory {
  private final Path dir;

  /**
   * Constructs ModelDirectory with a directory that presumably contains the model, but this is
   * not required for construction to be successful.
   */
  ModelDirectory(Path dir) {
    this.dir = dir;
    // A missing directory passes here, and only a path that exists but is not a directory is
    // rejected.
    if (Files.exists(dir)) {
      if (!Files.isDirectory(dir)) {
        throw new RosetteRuntimeException("Must be a directory: " + dir);
      }
    }
  }

  Path getConfigFile() {
    return dir.resolve("config");
  }

  Path getCategoriesFile() {
    return dir.resolve("categories");
  }

  Path getLexiconFile() {
    return dir.resolve("lexicon");
  }

  Path getFrequenciesFile() {
    return dir.resolve("frequencies");
  }

  Path getFilteredLexiconFile() {
    Path path = dir.resolve("lexicon.filtered");
    // When "lexicon.filtered" is absent, this returns the "lexicon_filtered" path whether or not
    // that file exists.
    if (!Files.exists(path)) {
      path = dir.resolve("lexicon_filtered");
    }
    return path;
  }

  Path getExamplesFile() {
    return dir.resolve("examples");
  }

  Path getFilteredExamplesFile() {
    Path path = dir.resolve("examples.filtered");
    if (!Files.exists(path)) {
      path = dir.resolve("examples_filtered");
    }
    return path;
  }

  Path getDLModelPath() {
    return dir.resolve("dl-model");
  }

  Path getDLModelConfigFile() {
    return dir.resolve("dl-config");
  }

  Path getModelFile() {
    return dir.resolve("model");
  }

  Path getModelHeaderFile() {
    return dir.resolve("model.header");
  }

  Path getModelWeightsFilePrefix() {
    return dir.resolve("model.weights");
  }

  Path getConfidenceBinsFile() {
    return dir.resolve("confidence_bins");
  }

  boolean exists() {
    return Files.exists(dir);
  }

  /**
   * This returns true if any one of these five files exists. Frequencies, confidence bins, the
   * model header and weight files are not checked.
   */
  boolean hasReservedFiles() {
    return Files.exists(getConfigFile()) ||
        Files.exists(getCategoriesFile()) ||
        Files.exists(getLexiconFile()) ||
        Files.exists(getExamplesFile()) ||
        Files.exists(getModelFile());
  }

  /**
   * All four files must exist, but the model file is not required.
   */
  boolean hasRequiredPretrainingFiles() {
    return Files.exists(getConfigFile()) &&
        Files.exists(getCategoriesFile()) &&
        Files.exists(getLexiconFile()) &&
        Files.exists(getExamplesFile());
  }

  List<Path> getModelWeightsFiles() {
    List<Path> weightsFiles = Lists.newArrayList();
    // The regex must match the whole path, so "model.weights.0" and "model.weights.12" match,
    // while "model.weights" and "model.weights.1a" do not.
    final PathMatcher matcher = getModelWeightsFilePrefix().getFileSystem()
        .getPathMatcher("regex:.*model\\.weights\\.\\d+$");
    try {
      // The empty option set means links are not followed. A depth of 1 limits the walk to entries
      // directly inside dir.
      Files.walkFileTree(dir, Collections.emptySet(), 1, new FileVisitor<Path>() {
        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
          if (matcher.matches(file)) {
            weightsFiles.add(file);
          }
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
          // An entry whose attributes cannot be read is skipped, and the listing continues.
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
          return FileVisitResult.CONTINUE;
        }
      });
    } catch (IOException e) {
      // Any IOException that still escapes the walk is rethrown unchecked as
      // RosetteRuntimeException.
      throw new RosetteRuntimeException(e);
    }
    // order by the numeric suffix of each weights file
    weightsFiles.sort((o1, o2) -> {
      final String s1 = o1.toUri().getPath();
      final String s2 = o2.toUri().getPath();
      // The number after the last '.' is parsed, so ".../model.weights.10" yields 10 and sorts
      // after 2. A suffix too long for an int makes parseInt throw NumberFormatException.
      final int n1 = Integer.parseInt(s1.substring(s1.lastIndexOf('.') + 1));
      final int n2 = Integer.parseInt(s2.substring(s2.lastIndexOf('.') + 1));
      return n1 - n2;
    });
    return weightsFiles;
  }

  @Override
  public String toString() {
    return dir.toString();
  }
}
