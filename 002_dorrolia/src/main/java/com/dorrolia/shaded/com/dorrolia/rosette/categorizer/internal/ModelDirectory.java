/*
 * Names the fixed files inside a model directory and reports which of them exist. Each getter only
 * resolves a name against the directory, so a returned path may not exist; the two filtered-file
 * getters prefer a dotted name and fall back to an underscored one. getModelWeightsFiles lists the
 * numbered weight chunk files directly inside the directory, ordered by numeric suffix. The
 * constructor rejects only an existing non-directory, so a directory can be described before it is
 * created.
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
import java.util.Comparator;
import java.util.List;

class ModelDirectory {
    private final Path dir;

    ModelDirectory(Path dir) {
        this.dir = dir;
        // A missing path is accepted; only an existing path that is not a directory is rejected.
        if (Files.exists(dir) && !Files.isDirectory(dir)) {
            throw new RosetteRuntimeException("Must be a directory: " + dir);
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
        // Prefers lexicon.filtered; if that is absent, returns lexicon_filtered whether or not it
        // exists.
        Path path = dir.resolve("lexicon.filtered");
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

    /**
     * Base name of the weight chunk files, which carry a numeric suffix such as model.weights.0.
     */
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
     * True if any one of config, categories, lexicon, examples or model already exists.
     */
    boolean hasReservedFiles() {
        return Files.exists(getConfigFile()) || Files.exists(getCategoriesFile()) || Files.exists(getLexiconFile()) ||
           Files.exists(getExamplesFile()) || Files.exists(getModelFile());
    }

    /**
     * Requires all four training inputs; the model file itself is not needed.
     */
    boolean hasRequiredPretrainingFiles() {
        return Files.exists(getConfigFile()) && Files.exists(getCategoriesFile()) && Files.exists(getLexiconFile()) &&
           Files.exists(getExamplesFile());
    }

    /**
     * Returns the numbered weight files in the directory sorted by number, or an empty list when
     * none match.
     */
    List<Path> getModelWeightsFiles() {
        final List<Path> weightsFiles = Lists.newArrayList();

        final Path weightsFilePrefix = getModelWeightsFilePrefix();
        // The prefix path only supplies the file system for the matcher; the regex is tested
        // against the whole path, hence the leading .* and the anchored trailing digits.
        final PathMatcher matcher = weightsFilePrefix.getFileSystem()
           .getPathMatcher("regex:.*model\\.weights\\.\\d+$");

        try {
            // A depth of 1 visits only the directory's direct entries, and no link-following
            // options are passed.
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
                    // Entries that cannot be read are skipped instead of aborting the listing.
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            // An IOException from the walk itself is rethrown unchecked.
            throw new RosetteRuntimeException(e);
        }

        // Sorts numerically on the digits after the last dot, so model.weights.2 precedes
        // model.weights.10, an order a plain string sort would reverse.
        Collections.sort(weightsFiles, new Comparator<Path>() {
          @Override public int compare(Path o1, Path o2) {
            String s1 = o1.toUri().getPath();
            String s2 = o2.toUri().getPath();
            int n1 = Integer.parseInt(s1.substring(s1.lastIndexOf('.') + 1));
            int n2 = Integer.parseInt(s2.substring(s2.lastIndexOf('.') + 1));
            return n1 - n2;
          }
        });

        return weightsFiles;
    }

    @Override public String toString() {
        return dir.toString();
    }
}
