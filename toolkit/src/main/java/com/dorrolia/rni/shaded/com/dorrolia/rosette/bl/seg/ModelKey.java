/*
 * Keys cached segmentation models by model file path and language. Two keys are equal when their
 * paths are equal and their languages are the same value, and the hash combines the same two
 * fields, so equal keys hash alike.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg;

import com.dorrolia.util.LanguageCode;

import java.nio.file.Path;
import java.util.Objects;

/**
 * Key of the segmentation model cache: a model file and its language.
 */
final class ModelKey {
    private final Path modelPath;
    private final LanguageCode language;

    /**
     * The path must not be null, or equals throws on it.
     */
    ModelKey(Path modelPath, LanguageCode language) {
        this.modelPath = modelPath;
        this.language = language;
    }

    Path getModelPath() {
        return modelPath;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ModelKey)) {
            return false;
        }
        ModelKey other = (ModelKey) o;
        // The languages are compared with ==, so only the same instance counts as a match.
        return modelPath.equals(other.modelPath) && language == other.language;
    }

    @Override
    public int hashCode() {
        return Objects.hash(modelPath, language);
    }
}
