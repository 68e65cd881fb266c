package com.dorrolia.rni.match.internal;

import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.util.DataFileConfiguration;
import com.dorrolia.names.util.TSVFile;
import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.rni.match.InitializationException;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Using data files with first names and probabilities of their gender, this class
 * provides a similarity metric between two person names.
 * The data file configuration is resolved against the overlay root directory; its path
 * defaults to GIVEN_NAMES_PATH and can be changed with the 'bt.given_names.path' property.
 * The format is {@code <given-name> <TAB> <probability>}.
 */
public final class GenderIdentifier {
    /**
     * Read once at class load; setting the property later has no effect.
     */
    static final String GIVEN_NAMES_PATH = System.getProperty("bt.given_names.path",
            "rlpnc/data/analysis/gender/ref/gender.datafiles");
    static final double DEFAULT_HUNGARIAN_SUFFIX_SCORE = 0.95d;
    /**
     * Keyed by names path, then by language. Entries are never evicted, so every loaded table
     * stays for the life of the class.
     */
    private static Map<String, Map<LanguageCode, Map<String, Double>>> caches = new ConcurrentHashMap<>();

    private GenderIdentifierParameters params;

    GenderIdentifier(ParameterProfile pf) {
        this.params = pf.getParameterSet(GenderIdentifierParameters.class);
    }

    /* Cache key used when no alternative names path is given */
    private static final String DEFAULT_PATH = "\\//kilroy was here";

    /* Suffixes that indicate the gender of a given name when it is not in the lookup table */
    private static final Map<LanguageCode, Map<String, Double>> SUFFIXES_PER_LANG
            = new HashMap<>();
    static {
        // All suffixes share one score, so the iteration order of this HashMap never changes the
        // value returned.
        Map<String, Double> hunSuffixes = new HashMap<>();
        hunSuffixes.put("ia", DEFAULT_HUNGARIAN_SUFFIX_SCORE);
        hunSuffixes.put("ina", DEFAULT_HUNGARIAN_SUFFIX_SCORE);
        hunSuffixes.put("ika", DEFAULT_HUNGARIAN_SUFFIX_SCORE);
        hunSuffixes.put("nna", DEFAULT_HUNGARIAN_SUFFIX_SCORE);
        hunSuffixes.put("lla", DEFAULT_HUNGARIAN_SUFFIX_SCORE);
        hunSuffixes.put("né", DEFAULT_HUNGARIAN_SUFFIX_SCORE);
        hunSuffixes.put("ne", DEFAULT_HUNGARIAN_SUFFIX_SCORE);

        SUFFIXES_PER_LANG.put(LanguageCode.HUNGARIAN, hunSuffixes);
    }

    private static Iterable<TSVFile.Line> pathByLanguage(LanguageCode lang, String altPath)
            throws IOException {
        // A null altPath means the default data file configuration.
        String path = GIVEN_NAMES_PATH;
        if (altPath != null) {
            path = altPath;
        }

        DataFileConfiguration cfg = DataFileConfiguration.getConfiguration(Pathnames.getOverlayRootDirectory(), path);
        return cfg.iterate(lang.ISO639_3(), 2, "#");
    }

    /**
     * Read gender by name data for a language.
     * Probabilities outside [0,1] cause an InitializationException to be thrown.
     *
     * @param src  gender-by-name file data
     * @param lang language of the file
     * @return a map from char-normalized names to probabilities of being of a
     * female gender
     * @throws InitializationException
     * @throws IOException
     * @throws TSVFile.ReadException
     */
    private static Map<String, Double> readGivenNames(Iterable<TSVFile.Line> src, LanguageCode lang)
            throws InitializationException, IOException, TSVFile.ReadException {
        Map<String, Double> probs = new HashMap<>();
        /* Names are stored already char-normalized */
        for (TSVFile.Line line : src) {
            String name = NameStringNormalizer.charNormalize(line.getData()[0], lang,
                    ISO15924.Zyyy, NEConstants.NE_TYPE_PERSON);
            // A non-numeric value throws NumberFormatException, which is not one of the exceptions
            // wrapped below.
            Double prob = Double.parseDouble(line.getData()[1]);
            // Both bounds are inclusive, so 0.0 and 1.0 are accepted.
            if (0.0d > prob || prob > 1.0d)
                throw new InitializationException("Probability out of range [0,1]: " + prob);
            // When two lines normalize to the same name, the later line's probability wins.
            probs.put(name, prob);
        }
        return probs;
    }

    static Map<String, Double> readLookupTable(LanguageCode lang, String altNamesPath) throws InitializationException {
        try {
            Iterable<TSVFile.Line> inFile = pathByLanguage(lang, altNamesPath);
            // No file for the language gives an empty table. That table is cached, so the file is
            // not looked for again.
            if (inFile == null) {
                return Collections.emptyMap();
            }

            return readGivenNames(inFile, lang);

        } catch (IOException e) {
            // Each failure is rethrown with the language code added to its message and the
            // original exception kept as the cause.
            String msgF = "Error in loading gender-by-first-names file for %s: %s";
            throw new InitializationException(String.format(msgF, lang.ISO639_3(), e.getMessage()), e);

        } catch (TSVFile.ReadException re) {
            String msgF = "Error in loading gender-by-first-names file for %s: %s";
            throw new InitializationException(String.format(msgF, lang.ISO639_3(), re.getMessage()), re);

        } catch (InitializationException ie) {
            String msgF = "Error in loading gender-by-first-names file for %s: %s";
            throw new InitializationException(String.format(msgF, lang.ISO639_3(), ie.getMessage()), ie);
        }
    }

    /**
     * Look up the probability of a person name being one of a female gender, given
     * a language. The probability is retrieved from a lazily loaded and cached
     * gender-by-first-name file, falling back to known suffixes.
     */
    Double identify(String givenName, LanguageCode lang, String altNamesPath) {
        String key = altNamesPath;
        if (key == null) {
            key = DEFAULT_PATH;
        }

        // Unlocked read first. The lock is taken only to create a missing per-path map, and the
        // second get stops two threads from installing different maps.
        Map<LanguageCode, Map<String, Double>> cacheForPath = caches.get(key);
        if (cacheForPath == null) {
            synchronized(caches) {
                cacheForPath = caches.get(key);
                if (cacheForPath == null) {
                    cacheForPath = new ConcurrentHashMap<>();
                    caches.put(key, cacheForPath);
                }
            }
        }

        Map<String, Double> lookup = cacheForPath.get(lang);
        if (lookup == null) {
            synchronized (cacheForPath) {
                lookup = cacheForPath.get(lang);
                if (lookup == null) {
                    // Loading happens under the per-path lock, so each language file is read at
                    // most once per path. A failure throws out of identify and caches nothing, so
                    // the next call tries again.
                    lookup = readLookupTable(lang, altNamesPath);
                    cacheForPath.put(lang, lookup);
                }
            }
        }

        /* Arabic and Hebrew given names are normalized before the lookup */
        if (lookup != null) {
            if (lang == LanguageCode.ARABIC) {
                // For Arabic, only the first token is looked up. If tokenizing yields nothing, the
                // name is looked up unchanged.
                String[] givenNamePieces = NameStringNormalizer.tokenize(givenName);
                if (givenNamePieces.length != 0) {
                    /* Only the first piece is used. Alef variants are normalized to plain Alef,
                     * Waw and Ya with Hamza to plain Waw and Ya, and diacritics are removed. */
                    givenName = givenNamePieces[0].replaceAll("[آأإٱ]", "ا")  // 622-625+671
                                                 .replace('ؤ', 'و')           // 624
                                                 .replace('ئ', 'ي')           // 626
                                                 .replaceAll("[\u064b-\u0655]", ""); // 64b-655
                }
            } else if (lang == LanguageCode.HEBREW) {
                givenName = givenName.replaceAll("[\u0591-\u05c7]", ""); // 1425-1479
            }

            // This is an exact, case-sensitive match; a miss falls through to the suffix rules.
            Double prob = lookup.get(givenName);
            if (prob != null)
                return prob;

        }

        // Suffixes are also tried when the table is empty; for example, a Hungarian "Anna" ends in
        // "nna" and gets 0.95.
        if (SUFFIXES_PER_LANG.containsKey(lang)) {
            Map<String, Double> suffixes = SUFFIXES_PER_LANG.get(lang);
            for (Map.Entry<String, Double> suffix : suffixes.entrySet()) {
                if (givenName.endsWith(suffix.getKey())) {
                    return suffix.getValue();
                }
            }
        }

        // Null means no information. getProbsOfGender drops such tokens instead of counting them
        // as 0.5.
        return null;
    }

    /**
     * Get the gender-similarity between two arrays of NameToken tokens, together
     * with the given-name tokens that were considered.
     *
     * @param ts1 the name tokens of the first person name
     * @param ts2 the name tokens of the second person name
     * @param ignoreFallback set to true to consider only NameTokens whose type is GIVEN;
     *            otherwise, in the absence of tokens with type GIVEN, the first token
     *            is chosen, or the last token if its language is Hungarian
     * @param altNamesPath an alternative path to the gender data, or null
     * @return the considered tokens and a score between 0.0 (completely different gender)
     *            and 1.0 (same gender)
     */
    public Similarity getSimilarityInfo(NameToken[] ts1, NameToken[] ts2, boolean ignoreFallback, String altNamesPath) {
        // Mutable copies, since the considered tokens are returned
        List<NameToken> ts1List = new ArrayList<>(getPossibleGivenNameTokens(ts1, ignoreFallback));
        List<NameToken> ts2List = new ArrayList<>(getPossibleGivenNameTokens(ts2, ignoreFallback));

        double similarityScore = similarity(ts1List, ts2List, altNamesPath);

        // Merged only after the score is computed, because similarity needs the two lists
        // separately. The set collapses a token that appears in both.
        ts1List.addAll(ts2List);
        Set<NameToken> nameTokens = new HashSet<>(ts1List);

        return new Similarity(nameTokens, similarityScore);
    }

    /**
     * Get the gender-similarity between two arrays of NameToken tokens.
     *
     * @param ts1 a list of name tokens from a person name (such as the first element
     *            of the pair of names being compared).
     * @param ts2 a list of name tokens from a person name (such as the second element
     *            of the pair of names being compared).
     * @return a score between 0.0 (completely different gender) and 1.0 (same gender)
     */
    public double similarity(NameToken[] ts1, NameToken[] ts2) {
        // Uses the fallback token choice and the default names path.
        return similarity(ts1, ts2, false, null);
    }

    public double similarity(NameToken[] ts1, NameToken[] ts2, boolean ignoreFallback, String altNamesPath) {
        List<NameToken> givenNameTokens1 = getPossibleGivenNameTokens(ts1, ignoreFallback);
        List<NameToken> givenNameTokens2 = getPossibleGivenNameTokens(ts2, ignoreFallback);

        return similarity(givenNameTokens1, givenNameTokens2, altNamesPath);

    }

    /**
     * Identifies the gender similarity between two names.
     *
     * @param ts1List given-name tokens of the first name
     * @param ts2List given-name tokens of the second name
     * @param altNamesPath an alternative path to the gender data, or null
     * @return Returns 1 if they have the same gender, else returns (1-|difference|)
     */
    public double similarity(List<NameToken> ts1List, List<NameToken> ts2List, String altNamesPath) {
        /* if either name has no given-name tokens, it might match any gender */
        if (ts1List.isEmpty() || ts2List.isEmpty())
            return 1.0;

        /* if there is no information about the gender of a given name, no penalty is assessed */
        List<Double> ps1 = getProbsOfGender(ts1List, altNamesPath);
        List<Double> ps2 = getProbsOfGender(ts2List, altNamesPath);

        // Also reached when every token was skipped or unknown: no gender evidence, no penalty.
        if (ps1.isEmpty() || ps2.isEmpty()) {
            return 1.0;
        }

        /* p1 and p2 are the mean probabilities of each name being of female gender */
        double p1 = arithmeticMean(ps1);
        double p2 = arithmeticMean(ps2);

        // Probabilities on the same side of 0.5 score 1.0, and 0.5 counts as both sides. For
        // example, 0.6 and 0.9 give 1.0, while 0.9 and 0.2 give 1.0 - 0.7 = 0.3.
        return ((p1 >= 0.5 && p2 >= 0.5) || (p1 <= 0.5 && p2 <= 0.5)) ? 1.0 : 1.0 - Math.abs(p1 - p2);
    }

    /**
     * Only called with non-empty lists; an empty list would give 0.0 / 0 = NaN.
     */
    private static double arithmeticMean(List<Double> values) {
        double numerator = 0.0;
        int denominator = values.size();
        for (int i = 0; i < denominator; i++) {
            numerator += values.get(i);
        }
        return numerator/denominator;
    }

    /**
     * Gets probabilities of the given names being of female gender.
     * @param ts1 given names
     * @param altPath an alternative path to the gender data, or null
     * @return a list of probabilities
     */
    private List<Double> getProbsOfGender(List<NameToken> ts1, String altPath) {
        List<Double> probs = new ArrayList<>();
        // Only the first token's name is checked, so the list must be non-empty and all tokens are
        // assumed to share that name's entity type.
        int entityType = ts1.get(0).name.getEntityType();
        // only person names are considered
        if (entityType != NEConstants.NE_TYPE_PERSON) {
            return probs;
        }

        for (NameToken t: ts1) {
            /* Tokens already marked to skip the gender penalty are ignored */
            if (t.skipGenderPenalty) {
                continue;
            }
            /* Tokens shorter than the minimum length are ignored and marked,
             * unless the name carries an explicit gender */
            if (t.originalData.length() < params.genderPenaltyMinimumLength &&
                    !t.name.hasGender()) {
                // This mutates the token. Later calls skip it at the check above even if the
                // minimum length changes.
                t.skipGenderPenalty = true;
                continue;
            }

            /* An explicit gender on the name takes precedence over the lookup */
            Double prob = (t.name.hasGender()) ? t.name.getGenderValue()
                    : identify(t.originalData, t.name.getLanguage(), altPath);

            if (prob != null)
                probs.add(prob);

        }
        return probs;
    }

    /**
     * Tokens typed as given names win. Otherwise, unless ignoreFallback is set, the fallback below
     * picks tokens.
     */
    private static List<NameToken> getPossibleGivenNameTokens(NameToken[] ts1, boolean ignoreFallback) {
        List<NameToken> givenNameTokens = new ArrayList<>();
        for (NameToken ts : ts1) {
            /* A NameToken can be null when it is a placeholder. */
            if (ts == null)
                continue;
            if (ts.type.isGiven()) {
                givenNameTokens.add(ts);
            }
        }
        if (!givenNameTokens.isEmpty()) {
            return givenNameTokens;
        }

        if (ignoreFallback) {
            return givenNameTokens;
        }

        /* Fallback: no token is typed as a given name. */
        int field0Count = 0;
        // Nulls count toward field0Count but are never added to the list.
        for (NameToken ts : ts1) {
            if (ts == null) {
                field0Count++;
            } else if (ts.field0 == 0) {
                field0Count++;
                givenNameTokens.add(ts);
            }
        }

        // When every token is null or has field0 0, the list is replaced by one token. For
        // example, three such tokens keep only the first, or only the last for Hungarian. An empty
        // ts1 keeps the empty list.
        if (field0Count == ts1.length && ts1.length > 0) {
            /* None of the tokens has type information available. */
            NameToken first = ts1[0];
            NameToken last = ts1[ts1.length - 1];

            // Hungarian names put the surname first, so the given name is last.
            if (last != null && last.name.getLanguage() == LanguageCode.HUNGARIAN) {
                givenNameTokens = Collections.singletonList(last);
            } else if (first != null) {
                givenNameTokens = Collections.singletonList(first);

            } else {
                givenNameTokens = Collections.emptyList();
            }
        }

        return givenNameTokens;
    }

    /**
     * Lombok generates the all-fields constructor and the getters.
     */
    @AllArgsConstructor
    @Getter
    public static class Similarity {
        private final Set<NameToken> nameTokens;
        private final double similarityScore;
    }
}
