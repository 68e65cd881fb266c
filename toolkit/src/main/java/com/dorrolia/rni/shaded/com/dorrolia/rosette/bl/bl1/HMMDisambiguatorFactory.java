/*
 * Builds HMM disambiguators and keeps one loaded parameter set per pairing of language and tag
 * mapping. The first request for a pairing reads the language's tagger.hmm resource through the
 * cache loader. Later requests reuse those parameters and wrap them in a new HMM and
 * disambiguator. Languages with compound disambiguation also get a CompoundDisambiguator built
 * from the model directory.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.ImmutableStringToTag;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.hmm.HMM;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.hmm.HMMParameterFactory;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.hmm.HMMParameters;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.google.common.cache.CacheBuilder;
import com.dorrolia.shaded.com.google.common.cache.CacheLoader;
import com.dorrolia.shaded.com.google.common.cache.LoadingCache;
import com.dorrolia.util.LanguageCode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Objects;

/**
 * Creates HMM disambiguators, caching the HMM parameters per language and tag mapping.
 */
public class HMMDisambiguatorFactory {

    /**
     * Cache key for one loaded parameter set. Two keys match when the languages are the same enum
     * constant and the mappings are equal by their own equals. Whether two mappings share
     * parameters therefore depends on ImmutableStringToTag's equality.
     */
    private static final class ParamKey {
        final LanguageCode language;
        final ImmutableStringToTag stringToTag;

        private ParamKey(LanguageCode language, ImmutableStringToTag stringToTag) {
            this.language = language;
            this.stringToTag = stringToTag;
        }

        public LanguageCode getLanguage() {
            return language;
        }

        public ImmutableStringToTag getStringToTag() {
            return stringToTag;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ParamKey paramKey = (ParamKey) o;
            return this.language == paramKey.language && Objects.equals(this.stringToTag, paramKey.stringToTag);
        }

        @Override
        public int hashCode() {
            return 31 * this.language.hashCode() + this.stringToTag.hashCode();
        }
    }

    private static final class HMMCacheLoader extends CacheLoader<ParamKey, HMMParameters> {
        @Override
        public HMMParameters load(ParamKey key) throws Exception {
            // The relative path resolves against this class's package, giving a resource such as
            // "<iso639-3>/tagger.hmm". Try-with-resources closes the stream after loading, on both
            // success and failure.
            try (InputStream hmmData = HMMDisambiguatorFactory.class
                    .getResourceAsStream(String.format("%s/tagger.hmm", key.getLanguage().ISO639_3()))) {
                // getResourceAsStream returns null for an absent resource, so a language with no
                // HMM data fails here instead of during parsing.
                if (hmmData == null) {
                    throw new RosetteRuntimeException(
                            String.format("Attempt to create HMM disambiguator for language '%s' with no HMM data.", key.getLanguage().ISO639_3()));
                }
                // The tag mapping goes into the parameter factory, which is why it forms part of
                // the cache key alongside the language.
                HMMParameterFactory factory = new HMMParameterFactory(key.getStringToTag());
                HMMParameters parameters;
                try {
                    parameters = factory.load(hmmData);
                } catch (IOException e) {
                    throw new RosetteRuntimeException("Exception reading HMM data", e);
                }
                return parameters;
            }
        }
    }

    /**
     * The builder sets no size limit or expiry, so each loaded parameter set stays cached for the
     * life of this factory.
     */
    private LoadingCache<ParamKey, HMMParameters> parameters = CacheBuilder.newBuilder().
            build(new HMMCacheLoader());

    /**
     * Create a new HMM disambiguator for a language, adding compound disambiguation where the language has it.
     *
     * @param language The language whose HMM should be used.
     * @param stringToTag The tag mapping.
     * @param modelDirectory The directory of the compound disambiguation models.
     * @return The newly constructed disambiguator.
     */
    public synchronized Bl1HMMDisambiguator newDisambiguator(LanguageCode language, ImmutableStringToTag stringToTag, Path modelDirectory) {
        // getUnchecked loads on the first miss. A failure in the loader surfaces as Guava's
        // UncheckedExecutionException wrapping the cause, rather than as the original exception.
        HMMParameters perLanguageParameters = parameters.getUnchecked(new ParamKey(language, stringToTag));


        CompoundDisambiguator cd = null;

        if (CompoundDisambiguator.hasCompoundDisambiguation(language)) {
            cd = new CompoundDisambiguator(language, modelDirectory);
        }

        // Each call returns a new HMM and disambiguator, but all of them share the cached
        // parameters object for the key. cd stays null for languages without compound
        // disambiguation.
        return new Bl1HMMDisambiguator(new HMM(perLanguageParameters), cd, stringToTag);
    }
}
