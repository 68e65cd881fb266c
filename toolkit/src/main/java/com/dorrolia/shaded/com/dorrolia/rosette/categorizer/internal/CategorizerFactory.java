package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

import com.dorrolia.rosette.RosetteRuntimeException;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Factory class for categorizers. Takes the dir where you expect to find the model files and selects an implementation accordingly.
 * Loaded models are cached per directory and reloaded when the size of the model data file changes.
 */
public final class CategorizerFactory {

    /**
     * length holds the byte size of the marker file at load time and serves only as a change
     * signal. A rewrite that keeps the same size reuses the cached model.
     */
    private static class CacheEntry {
        Object model;
        long length;
        EnumSet<CategorizerOption> options;
        CacheEntry(Object model, long length) {
            this.model = model;
            this.length = length;
        }
        @Override
        public String toString() {
            return Long.toString(length);
        }
    }

    /**
     * Keyed by the Path as given, so two spellings of the same directory, such as relative and
     * absolute, get separate entries.
     */
    private static ConcurrentMap<Path, CacheEntry> modelCache = new ConcurrentHashMap<Path, CacheEntry>();


    private CategorizerFactory() {
    }

    /** Constructs a Categorizer instance with the CONFIDENCE option.
     * @param dir location of model files.
     * @return a categorizer
     * @throws IOException if problems reading files.
     * @throws RosetteRuntimeException if the location is not valid.
     */
    public static Categorizer newInstance(final Path dir) throws IOException {
        // Defaults to the CONFIDENCE option only.
        return newInstance(dir, EnumSet.of(CategorizerOption.CONFIDENCE));
    }

    /** Constructs a Categorizer instance, choosing the implementation from the files in the directory.
     * @param dir location of model files.
     * @param options categorizer options.
     * @return a categorizer
     * @throws IOException if problems reading files.
     * @throws RosetteRuntimeException if the location is not valid.
     */
    public static Categorizer newInstance(final Path dir, final EnumSet<CategorizerOption> options) throws IOException {
        if (Files.isDirectory(dir)) {

            // Marker files are checked in this order, so a directory holding several of them is
            // loaded by the first match.
            if (Files.exists(dir.resolve("dl-config"))) {
                // dl-model must exist next to dl-config, or Files.size throws NoSuchFileException.
                long length = Files.size(dir.resolve("dl-model"));
                CacheEntry result = modelCache.get(dir);
                // An unsynchronized read serves the common hit. The map is read again under the
                // class lock so that only one thread loads a missing or changed model.
                if (result == null || result.length != length) {
                    synchronized (CategorizerFactory.class) {
                        result = modelCache.get(dir);
                        if (result == null) {
                            DLModel model = new DLModel(dir);
                            CacheEntry entry = new CacheEntry(model, length);
                            result = modelCache.putIfAbsent(dir, entry);
                            if (result == null) {
                                result = entry;
                            }
                        }
                        else if (result.length != length) {
                            // the data file size has changed, load a new model
                            DLModel model = new DLModel(dir);
                            result = new CacheEntry(model, length);
                            // Replaces the entry. Categorizers built earlier keep the model they
                            // were given.
                            modelCache.put(dir, result);
                        }
                    }
                }
                // A new wrapper is built on each call with the caller's options, while the loaded
                // model is shared.
                return new DLCategorizer((DLModel) result.model, options);
            }
            else if (Files.exists(dir.resolve("config"))) {

                // With no lexicon the size stays 0. Adding a lexicon later changes the size and
                // triggers a reload.
                long length = 0;
                // lexicon is optional; only resolve it when it exists
                if (Files.exists(dir.resolve("lexicon"))) {
                    length = Files.size(dir.resolve("lexicon"));
                }
                CacheEntry result = modelCache.get(dir);
                if (result == null || result.length != length) {
                    synchronized (CategorizerFactory.class) {
                        result = modelCache.get(dir);
                        if (result == null) {
                            CategorizerModel model =  new CategorizerModel(dir);
                            CacheEntry entry = new CacheEntry(model, length);
                            result = modelCache.putIfAbsent(dir, entry);
                            if (result == null) {
                                result = entry;
                            }
                        }
                        else if (result.length != length) {
                            // the lexicon file size has changed, load a new model
                            CategorizerModel model =  new CategorizerModel(dir);
                            result = new CacheEntry(model, length);
                            modelCache.put(dir, result);
                        }
                    }
                }
                return new LiblinearCategorizer((CategorizerModel) result.model, options);
            }
            else if (Files.exists(dir.resolve("concepts"))) {

                long length = Files.size(dir.resolve("concepts"));
                CacheEntry result = modelCache.get(dir);
                if (result == null || result.length != length || !options.equals(result.options)) {
                    synchronized (CategorizerFactory.class) {
                        result = modelCache.get(dir);
                        if (result == null) {
                            Object model = getESACategorizer(dir, options);
                            CacheEntry entry = new CacheEntry(model, length);
                            entry.options = options.clone();
                            result = modelCache.putIfAbsent(dir, entry);
                            if (result == null) {
                                result = entry;
                            }
                        }
                        else if (result.length != length || !options.equals(result.options)) {
                            // the concepts file size or the options have changed, load a new model
                            Object model = getESACategorizer(dir, options);
                            result = new CacheEntry(model, length);
                            result.options = options.clone();
                            modelCache.put(dir, result);
                        }
                    }
                }
                // The cached object is itself the categorizer, so callers with the same options
                // share one instance.
                return (Categorizer) result.model;
            }
        }

        // Reached when dir is not a directory or holds none of the marker files.
        throw new RosetteRuntimeException(String.format("" +
                        "model cannot be read from '%s'; must be a directory with correct permissions and " +
                        "must contain either 'config' or 'concepts'",
                dir));
    }

    /**
     * Every reflection failure is wrapped in RosetteRuntimeException. An exception thrown by the
     * constructor itself arrives as InvocationTargetException.
     */
    private static Object getESACategorizer(final Path dir, final EnumSet<CategorizerOption> options) {
        // ESACategorizer is loaded reflectively
        try {
            Class<?> clazz = Class.forName("com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal.ESACategorizer");
            Constructor<?> constructor = clazz.getDeclaredConstructor(Path.class, EnumSet.class);
            return constructor.newInstance(dir, options);
        } catch (NoSuchMethodException | ClassNotFoundException | InvocationTargetException
                | InstantiationException | IllegalAccessException e) {
            throw new RosetteRuntimeException(e);
        }
    }
}
