/*
 * Loads segmentation models from disk and keeps loaded ones in a static cache keyed by model file
 * and language. getModel builds the file path from the language's three-letter code and reads
 * through the cache, while readInModel reads the file directly with no caching. Cached values are
 * softly referenced, so the garbage collector may drop them under memory pressure and a later
 * getModel reloads the file.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.HashPlusBloomRuntime;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.google.common.base.Throwables;
import com.dorrolia.shaded.com.google.common.cache.CacheBuilder;
import com.dorrolia.shaded.com.google.common.cache.CacheLoader;
import com.dorrolia.shaded.com.google.common.cache.LoadingCache;
import com.dorrolia.shaded.com.google.common.util.concurrent.UncheckedExecutionException;
import com.dorrolia.util.LanguageCode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

final class ModelManager {
    private static final LoadingCache<ModelKey, HashPlusBloomRuntime> MODEL_CACHE = CacheBuilder.newBuilder()
            .softValues()
            .build(new ModelCacheLoader());

    private static final class ModelCacheLoader extends CacheLoader<ModelKey, HashPlusBloomRuntime> {
        @Override
        public HashPlusBloomRuntime load(ModelKey key) {
            return readInModel(key);
        }
    }

    private ModelManager() {
        super();
    }

    static HashPlusBloomRuntime readInModel(ModelKey key) {
        HashPlusBloomRuntime runtimeModel = new HashPlusBloomRuntime();
        try (InputStream modelStream = Files.newInputStream(key.getModelPath())) {
            runtimeModel.read(modelStream);
        } catch (IOException e) {
            throw new RosetteRuntimeException(e);
        }
        return runtimeModel;
    }

    /**
     * Example: a language whose ISO639_3 code is "jpn" resolves to jpn.model inside
     * modelDirectory.
     */
    static HashPlusBloomRuntime getModel(Path modelDirectory, LanguageCode language) {
        String modelFileName = language.ISO639_3();
        modelFileName += ".model";
        Path modelFile = modelDirectory.resolve(modelFileName);
        ModelKey key = new ModelKey(modelFile, language);
        // getUnchecked wraps loader failures in UncheckedExecutionException; unwrapping rethrows
        // the original RuntimeException, such as the RosetteRuntimeException made from an
        // IOException, and only other causes keep the wrapper.
        try {
            return MODEL_CACHE.getUnchecked(key);
        } catch (UncheckedExecutionException uee) {
            Throwables.throwIfInstanceOf(uee.getCause(), RuntimeException.class);
            throw uee;
        }
    }
}
