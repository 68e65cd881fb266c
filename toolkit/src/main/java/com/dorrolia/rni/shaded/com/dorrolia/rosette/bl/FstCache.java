/*
 * Keeps one lookup set for each pair of language and lookup script name for the whole process.
 * Each set is built lazily by a shared factory on its first request and then reused. The Guava
 * LoadingCache has no size limit or expiry, so an entry stays once it is built. Load failures come
 * out as RosetteRuntimeException, and one that is already of that type is kept as is.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.PerLanguageConfig;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.LookupSet;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.LookupSetFactory;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.google.common.base.Throwables;
import com.dorrolia.shaded.com.google.common.cache.CacheBuilder;
import com.dorrolia.shaded.com.google.common.cache.CacheLoader;
import com.dorrolia.shaded.com.google.common.cache.LoadingCache;
import com.dorrolia.shaded.com.google.common.util.concurrent.UncheckedExecutionException;
import com.dorrolia.util.LanguageCode;

import java.util.concurrent.ExecutionException;

/**
 * One per language/configuration pair.
 */
final class FstCache {

    /**
     * This is more than a tuple - it can really usefully implement equals and hashCode.
     */
    static class Key {
        final String lookupScriptName;
        final String iso;

        Key(LanguageCode language, String lookupScriptName) {
            // Stores the ISO 639-3 code rather than the LanguageCode, so any two language values
            // with the same code share one cache entry.
            this.iso = language.ISO639_3();
            this.lookupScriptName = lookupScriptName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Key key = (Key) o;

            return iso.equals(key.iso) && lookupScriptName.equals(key.lookupScriptName);
        }

        @Override
        public int hashCode() {
            // Combines the same two fields that equals compares, so equal keys always hash alike.
            return 31 * lookupScriptName.hashCode() + iso.hashCode();
        }
    }

    private static final LookupSetFactory LOOKUP_SET_FACTORY = new LookupSetFactory(PerLanguageConfig.class);
    private static final LoadingCache<Key, LookupSet> CACHE = CacheBuilder.newBuilder()
            .build(new CacheLoader<Key, LookupSet>() {
                @Override
                public LookupSet load(Key key) {
                    // The resource name joins code and script name with a slash, for example code
                    // deu and script name std give deu/std; the code is also passed separately as
                    // the language.
                    return LOOKUP_SET_FACTORY.newLookupSet(key.iso + "/" + key.lookupScriptName, key.iso);
                }
            });

    private FstCache() { /* this space intentionally left blank */ }

    static LookupSet getLookupSet(LanguageCode language, String lookupScriptName) {
        try {
            return CACHE.get(new Key(language, lookupScriptName));
        } catch (ExecutionException e) {
            throw new RosetteRuntimeException(e);
        } catch (UncheckedExecutionException uee) {
            // An unchecked load failure is unwrapped. A RosetteRuntimeException cause is rethrown
            // unchanged, and any other cause is wrapped in a new RosetteRuntimeException.
            Throwables.throwIfInstanceOf(uee.getCause(), RosetteRuntimeException.class);
            throw new RosetteRuntimeException(uee.getCause());
        }
    }
}
