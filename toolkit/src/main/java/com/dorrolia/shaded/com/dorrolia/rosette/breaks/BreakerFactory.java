package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

import com.dorrolia.rosette.RosetteUnsupportedLanguageException;
import com.dorrolia.shaded.com.google.common.base.Throwables;
import com.dorrolia.shaded.com.google.common.cache.CacheBuilder;
import com.dorrolia.shaded.com.google.common.cache.CacheLoader;
import com.dorrolia.shaded.com.google.common.cache.LoadingCache;
import com.dorrolia.shaded.com.google.common.util.concurrent.UncheckedExecutionException;
import com.dorrolia.util.LanguageCode;

import java.util.List;
import java.util.Objects;

/**
 * Builds breakers from language data cached per language and case flag. The caches are static, so
 * all factory instances share them, and with no size or expiry set, loaded entries stay loaded.
 */
public class BreakerFactory {
    
    /**
     * The runtime-only key type for the language/caseSensitive caches.
     */
    private static final class BreakerCacheKey {
        /**
         * Both fields take part in equals and hashCode, so case-sensitive and case-insensitive
         * data for one language are loaded and cached separately.
         */
        final LanguageCode language;
        final boolean caseSensitive;

        private BreakerCacheKey(final LanguageCode lang, final boolean sensitive) {
            this.language = lang;
            this.caseSensitive = sensitive;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            BreakerCacheKey that = (BreakerCacheKey) o;
            return Objects.equals(language, that.language) &&
                    caseSensitive == that.caseSensitive;
        }

        @Override
        public int hashCode() {
            // A null language throws NullPointerException here, during the cache lookup, before
            // any loader runs.
            int result = language.hashCode();
            result = 31 * result + (caseSensitive ? 1 : 0);
            return result;
        }
    }
    /**
     * Runtime-only cache.
     */
    private static final LoadingCache<BreakerCacheKey, LanguageData> SENTENCE_LANGUAGE_DATA = CacheBuilder.newBuilder()
            .build(new SentenceLanguageDataCacheLoader());

    /**
     * Runtime-only cache.
     */
    private static final LoadingCache<BreakerCacheKey, LanguageData> WORD_LANGUAGE_DATA = CacheBuilder.newBuilder()
            .build(new WordLanguageDataCacheLoader());

    private static final class SentenceLanguageDataCacheLoader extends CacheLoader<BreakerCacheKey, LanguageData> {
        @Override
        public LanguageData load(BreakerCacheKey key) throws Exception {
            // Passing true turns an unsupported language into an exception instead of a fallback
            // to the default rules. Guava does not cache a failed load, so each later request for
            // that key tries again.
            PerLanguageConfig config = Configuration.getSentenceConfiguration(key.language, true, key.caseSensitive);
            if (config == null) {
                throw new RosetteUnsupportedLanguageException(key.language, "No sentence break configuration.");
            }
            return new LanguageData(key.language,
                    config.getBreakPath(), config.getAbbrevPath(),
                    config.getSubtokenPath());
        }
    }

    private static final class WordLanguageDataCacheLoader extends CacheLoader<BreakerCacheKey, LanguageData> {
        @Override
        public LanguageData load(BreakerCacheKey key) throws Exception {
            PerLanguageConfig config = Configuration.getWordConfiguration(key.language, true, key.caseSensitive);
            if (config == null) {
                throw new RosetteUnsupportedLanguageException(key.language, "No word break configuration.");
            }
            return new LanguageData(key.language, config.getBreakPath(),
                    config.getAbbrevPath(), config.getSubtokenPath());
        }
    }

    /**
     * Returns the list of languages which are supported by the breakers.
     *
     * @return the list of languages supported
     */
    public static List<LanguageCode> getSupportedLanguages() {
        // Every listed language has an explicit case in both configuration switches, so the
        // loaders find a configuration for exactly these languages.
        return Configuration.getSupportedLanguages();
    }

    /**
     * @param lang the language to check
     * @return If there is break data for the language
     */
    public static boolean isLanguageSupported(LanguageCode lang) {
        return Configuration.isLanguageSupported(lang);
    }

    /**
     * Create a new sentence breaker for a language.
     * <p>If there is no sentence break configuration for the language, this method throws an exception.</p>
     *
     * @param language the language to use
     * @param caseSensitive whether case-sensitive breaking should be used
     * @return the resulting breaker.
     */
    public BufferSentenceBreaker createBufferSentenceBreaker(LanguageCode language, boolean caseSensitive) {
        LanguageData thisLanguageData = getSentenceLanguageData(language, caseSensitive);
        // Each call returns a new breaker built on the shared, cached language data.
        return new DefaultBufferSentenceBreaker(thisLanguageData.getBreaker(), thisLanguageData.getAbbrevBreaker());
    }

    /**
     * Create a word breaker tuned to a specific language without requiring auto-detection of language.
     * If there is no word break configuration for the language, this method throws an exception.
     *
     * @param language the language
     * @param caseSensitive whether case-sensitive breaking should be used
     * @return the new breaker
     */
    public BufferWordBreaker createBufferWordBreaker(LanguageCode language, boolean caseSensitive) {
        LanguageData thisLanguageData = getWordLanguageData(language, caseSensitive);
        return new DefaultBufferWordBreaker(thisLanguageData);
    }

    private LanguageData getSentenceLanguageData(LanguageCode language, boolean caseSensitive) {
        try {
            BreakerCacheKey key = new BreakerCacheKey(language, caseSensitive);
            // Loads on first use of a key; later calls with the same language and case flag return
            // the same LanguageData.
            return SENTENCE_LANGUAGE_DATA.getUnchecked(key);
        } catch (UncheckedExecutionException e) {
            // Guava wraps loader failures. A runtime cause, such as an unchecked loader exception,
            // is rethrown unwrapped; a checked cause stays wrapped.
            Throwables.throwIfInstanceOf(e.getCause(), RuntimeException.class);
            throw e;
        }
    }

    private LanguageData getWordLanguageData(LanguageCode language, boolean caseSensitive) {
        try {
            BreakerCacheKey key = new BreakerCacheKey(language, caseSensitive);
            return WORD_LANGUAGE_DATA.getUnchecked(key);
        } catch (UncheckedExecutionException e) {
            Throwables.throwIfInstanceOf(e.getCause(), RuntimeException.class);
            throw e;
        }
    }

    /**
     * Create a script region breaker.
     *
     * @return the script region breaker
     */
    public ScriptRegionBreaker createScriptRegionBreaker() {
        return new DefaultScriptRegionBreaker();
    }
}
