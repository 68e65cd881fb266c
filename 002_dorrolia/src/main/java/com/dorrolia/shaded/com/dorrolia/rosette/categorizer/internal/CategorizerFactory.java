package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.google.common.collect.Maps;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.concurrent.ConcurrentMap;

/**
 * Factory for getting a Categorizer.
 */
public final class CategorizerFactory {
    private CategorizerFactory() {
    }
    
    /**
     * A loaded model plus the file size used to detect that it was replaced on disk.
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
			// Only the length is shown, keeping model contents out of log output.
			return Long.toString(length);
		}
    }
    
    // Models keyed by directory; an entry is replaced when the model file size changes.
	private static volatile ConcurrentMap<Path, CacheEntry> modelCache = Maps.newConcurrentMap();
    
    /**
     * Create a new {@link Categorizer} for the given {@link Path} directory.
     * @param dir a {@link Path} referencing a directory containing legacy categorizer or DL model files
     * @return a new {@link Categorizer}
     */
    public static Categorizer newInstance(Path dir) throws IOException {
        // Confidence output is on by default.
        return newInstance(dir, EnumSet.of(CategorizerOption.CONFIDENCE));
    }

    /**
     * Create a new Categorizer for the given directory with the given options.
     * @param dir a {@link Path} referencing a directory containing legacy categorizer or DL model files
     * @param options options to specify behavior of the {@link Categorizer}; see {@link CategorizerOption}
     * @return a new {@link Categorizer}
     */
    public static Categorizer newInstance(Path dir, EnumSet<CategorizerOption> options) throws IOException {

        if (Files.isDirectory(dir)) {
            // DL models take precedence over the other formats when a directory holds several
            // marker files.
            if (Files.exists(dir.resolve("dl-config"))) {

            	// File size is the only change check; a rewrite with the same size keeps the stale
            	// model.
            	long length = Files.size(dir.resolve("dl-model"));
            	
            	CacheEntry result = modelCache.get(dir);
            	// Double-checked: the unlocked read skips the lock on a hit, and the re-read under
            	// the lock stops two threads building the same model.
            	if (result == null || result.length != length) {
            		synchronized (CategorizerFactory.class) {
                    result = modelCache.get(dir);
					if (result == null) {
						final DLModel model = new DLModel(dir);
						final CacheEntry entry = new CacheEntry(model, length);
						result = modelCache.putIfAbsent(dir, entry);
						if (result == null) {
							result = entry;
						}
					} else if (result.length != length) {
						final DLModel model = new DLModel(dir);
						result = new CacheEntry(model, length);
						modelCache.put(dir, result);
					}
                	}
                }
                // will retain a reference to the model until it's replaced in the cache
                return new DLCategorizer((DLModel) result.model, options);
            }
            
            if (Files.exists(dir.resolve("config"))) {
            	long length = 0L;
            	// A missing lexicon counts as length 0, so adding one later triggers a reload.
            	if (Files.exists(dir.resolve("lexicon"))) {
            		length = Files.size(dir.resolve("lexicon"));
            	}
            	
            	CacheEntry result = modelCache.get(dir);
            	if (result == null || result.length != length) {
            		synchronized (CategorizerFactory.class) {
            			result = modelCache.get(dir);
            			if (result == null) {
            				final CategorizerModel model = new CategorizerModel(dir);
            				final CacheEntry entry = new CacheEntry(model, length);
            				result = modelCache.putIfAbsent(dir, entry);
            				if (result == null) {
            					result = entry;
            				}
            			} else if (result.length != length) {
            				final CategorizerModel model = new CategorizerModel(dir);
            				result = new CacheEntry(model, length);
            				modelCache.put(dir, result);
            			}
            		}
            	}
                // Each call builds a new categorizer around a shared cached model.
                return new LiblinearCategorizer((CategorizerModel) result.model, options);
            }
            
            // Unlike the other branches, the cached object is returned itself, so callers with the
            // same options share one categorizer instance per directory.
            if (Files.exists(dir.resolve("concepts"))) {
            	long length = Files.size(dir.resolve("concepts"));

                CacheEntry result = modelCache.get(dir);

                if (result == null || result.length != length || !options.equals(result.options)) {
                    synchronized (CategorizerFactory.class) {
                        result = modelCache.get(dir);
                        if (result == null) {
                            final Object model = getESACategorizer(dir, options);
                            final CacheEntry entry = new CacheEntry(model, length);
                            entry.options = options.clone();
                            result = modelCache.putIfAbsent(dir, entry);
                            if (result == null) {
                                result = entry;
                            }
                        } else if (result.length != length || !options.equals(result.options)) {
                            final Object model = getESACategorizer(dir, options);
                            result = new CacheEntry(model, length);
                            result.options = options.clone();
                            modelCache.put(dir, result);
                        }
                    }
                }
                return (Categorizer) result.model;
            }
        }

        throw new RosetteRuntimeException(String
                .format("model cannot be read from '%s'; must be a directory with correct permissions and "
                        + "must contain either 'config' or 'concepts'", dir));
    }

    /**
     * Loaded by reflection so the class is needed only when a concepts model is used; any
     * reflection failure becomes a RosetteRuntimeException.
     */
    private static Object getESACategorizer(Path dir, EnumSet<CategorizerOption> options) {
        try {

            Class<?> clazz = Class.forName("com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal.ESACategorizer");
            Constructor<?> constructor = clazz.getDeclaredConstructor(Path.class, EnumSet.class);
            Object object = constructor.newInstance(dir, options);
            return object;

        } catch (NoSuchMethodException | ClassNotFoundException | InvocationTargetException | InstantiationException
                | IllegalAccessException e) {
            throw new RosetteRuntimeException(e);
        }
    }
}
