package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.google.common.base.Charsets;
import com.dorrolia.shaded.com.google.common.collect.Maps;
import com.dorrolia.shaded.com.google.common.collect.Sets;
import com.dorrolia.shaded.com.google.common.io.Resources;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This object provides access to sentiment lexicons for multiple languages.
 * Will auto-load the English lexicon when the class is initialized.
 * Accepts the ISO 639-3 language codes for the languages which are supported.
 */
public final class SentimentLexicon {
    private static final Logger LOG = LoggerFactory.getLogger(SentimentLexicon.class);

    /**
     * Shared across all instances and keyed by language code; only loadLanguageSentimentLexicon is
     * synchronized, so other writers here are not serialized with it.
     */
    private static Map<String, Set<String>> positiveLexicons = Maps.newConcurrentMap();
    private static Map<String, Set<String>> negativeLexicons = Maps.newConcurrentMap();

    Set<String> customPositiveLexicon;
    Set<String> customNegativeLexicon;
    String language;

    static {
        // English is loaded at class initialization, so the "eng" fallback in isPositive and
        // isNegative is present unless that load failed.
        loadDefaultSentimentLexicon();
    }

    public SentimentLexicon(String lang) {
        loadLanguageSentimentLexicon(lang);
        language = lang;
        customNegativeLexicon = null;
        customPositiveLexicon = null;
    }

    /**
     * Loads user-specified lexicons.
     * @param positive positive lexicon
     * @param negative negative lexicon
     */
    public SentimentLexicon(Set<String> positive, Set<String> negative) {
        customPositiveLexicon = positive;
        customNegativeLexicon = negative;
    }

    public static void loadDefaultSentimentLexicon() {
        loadSentimentLexicon("eng",
                SentimentLexicon.class.getResource("positive-lexicon.txt"),
                SentimentLexicon.class.getResource("negative-lexicon.txt"));
    }

    private static void loadSentimentLexicon(String lang, URL positiveLexiconUrl, URL negativeLexiconUrl) {
        Set<String> positiveLexicon = Sets.newHashSet();
        Set<String> negativeLexicon = Sets.newHashSet();
        try {
            // Negative terms are read first so each positive term can be checked against them as
            // it is added.
            List<String> lines = Resources.readLines(negativeLexiconUrl, Charsets.UTF_8);
            for (String line : lines) {
                negativeLexicon.add(line.toLowerCase(Locale.ROOT));
            }
            lines = Resources.readLines(positiveLexiconUrl, Charsets.UTF_8);
            for (String line : lines) {
                // a term may not be in both the positive and the negative lexicon
                String term = line.toLowerCase(Locale.ROOT);
                if (negativeLexicon.contains(term)) {
                    LOG.debug(String.format("The term %s exists in the positive lexicon and negative lexicon!", term));
                    throw new RosetteRuntimeException("A term exists in the positive lexicon and negative lexicon!");
                }
                positiveLexicon.add(term);
            }

        } catch (IOException e) {
            throw new RosetteRuntimeException(e);
        }
        // Maps are updated only after both files read cleanly, so a failure leaves no half-loaded
        // language.
        positiveLexicons.put(lang, positiveLexicon);
        negativeLexicons.put(lang, negativeLexicon);
    }

    public static synchronized void loadLanguageSentimentLexicon(String lang) {
        // A language already loaded is not read again.
        if (positiveLexicons.containsKey(lang)) {
            return;
        }
        String positiveLexiconFileName = "positive-lexicon-" + lang + ".txt";
        String negativeLexiconFileName = "negative-lexicon-" + lang + ".txt";
        URL positiveLexiconURL = SentimentLexicon.class.getResource(positiveLexiconFileName);
        URL negativeLexiconURL = SentimentLexicon.class.getResource(negativeLexiconFileName);
        // When either file is missing, nothing is loaded and lookups fall back to English.
        if (positiveLexiconURL != null && negativeLexiconURL != null) {
            loadSentimentLexicon(lang, positiveLexiconURL, negativeLexiconURL);
        }
    }

    /**
     * Checks if a word from the input text is classified as positive in the model's sentiment lexicon.
     * @param term word to check
     * @return if word is positive
     */
    public boolean isPositive(String term) {
        if (customPositiveLexicon != null) {
            return customPositiveLexicon.contains(term.toLowerCase(Locale.ROOT));
        } else{
            // Uses the language lexicon if loaded, otherwise English.
            if (positiveLexicons.containsKey(language)) {
                return positiveLexicons.get(language).contains(term.toLowerCase(Locale.ROOT));
            } else {
                return positiveLexicons.get("eng").contains(term.toLowerCase(Locale.ROOT));
            }
        }
    }

    /**
     * Checks if a word from the input text is classified as negative in the model's sentiment lexicon.
     * @param term word to check
     * @return if word is negative
     */
    public boolean isNegative(String term) {
        if (customNegativeLexicon != null) {
            return customNegativeLexicon.contains(term.toLowerCase(Locale.ROOT));
        } else{
            if (negativeLexicons.containsKey(language)) {
                return negativeLexicons.get(language).contains(term.toLowerCase(Locale.ROOT));
            } else {
                return negativeLexicons.get("eng").contains(term.toLowerCase(Locale.ROOT));
            }
        }
    }
}
