/*
 * STAND-IN for part of RoseNet, the maker's neural-network runtime, which cannot be had here:
 * the directory of a RoseNet model. See RoseNetAnnotatorFactory.
 */
package com.dorrolia.rosenet.config;

import java.nio.file.Path;

/**
 * Where a RoseNet model lives.
 */
public interface ModelDirectory {

    /**
     * @return the directory.
     */
    Path getPath();

    /**
     * A model directory on the file system.
     */
    final class Basic implements ModelDirectory {
        private final Path path;

        private Basic(Path path) {
            this.path = path;
        }

        public static Basic open(Path path) {
            return new Basic(path);
        }

        @Override
        public Path getPath() {
            return path;
        }
    }
}
