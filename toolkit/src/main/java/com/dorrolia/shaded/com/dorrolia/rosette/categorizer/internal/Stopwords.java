package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.google.common.collect.ImmutableSet;

import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A set of stopwords.
 *
 * All stopwords must be lowercase.
 *
 */
public final class Stopwords {
    private static final Logger LOG = LoggerFactory.getLogger(Stopwords.class);

    private final ImmutableSet<String> stopwords;

    /**
     * @param stopwordsWords collection of words to treat as stop words; all words must have lowercase
     *                  form, or null for no stopwords
     */
    Stopwords(Set<String> stopwordsWords) {
        if (stopwordsWords != null) {
            // A defensive copy, so later changes to the caller's set have no effect.
            stopwords = ImmutableSet.copyOf(stopwordsWords);
        } else {
            stopwords = ImmutableSet.of();
        }
        for (String stopword : stopwords) {
            // Any non-lowercase entry fails construction, since lookups compare the exact text
            // without lowercasing it.
            if (!stopword.equals(stopword.toLowerCase(Locale.ROOT))) {
                LOG.debug("stopwords must be all lowercase, got: " + stopword);
                throw new RosetteRuntimeException("stopwords must be all lowercase.");
            }
        }
        LOG.info("Loaded {} stop words", stopwords.size());
    }

    int size() {
        return stopwords.size();
    }

    boolean isStopword(String word) {
        // dev check of case, uses locale, not fast for runtimes
        assert(word.equals(word.toLowerCase(Locale.ROOT)));
        return stopwords.contains(word);
    }
}
