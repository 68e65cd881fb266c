/*
 * Estimates a probability for a given-name token from per-language name tables and uses it to
 * compare two names. similarity picks candidate given-name tokens from each name, getProbsOfGender
 * looks each candidate up through identify, and the two averages are compared. Averages on the
 * same side of 0.5 score 1; otherwise the score falls by their distance. identify loads each table
 * lazily through readLookupTable and keeps it in a static cache keyed by data path and language,
 * shared by all instances, with a Hungarian suffix list as fallback. Lookups also flag tokens that
 * are too short so they are skipped from then on.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.util.DataFileConfiguration;
import com.dorrolia.names.util.TSVFile;
import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.rni.match.InitializationException;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.Pathnames;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A facility for classifying first names by gender.
 */
public final class GenderIdentifier {

    /**
     * Default data-file configuration, relative to the base root directory; a non-null alternate
     * path replaces it.
     */
    static final String GIVEN_NAMES_PATH = "rlpnc/data/analysis/gender/ref/gender.datafiles";
    static final double DEFAULT_HUNGARIAN_SUFFIX_SCORE = 0.95;

    /**
     * Holds the same text that identify uses as its cache key when no alternate path is given.
     */
    private static final String DEFAULT_PATH = "\\//kilroy was here";

    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final Map<LanguageCode, Map<String, Double>> SUFFIXES_PER_LANG =
            new HashMap<LanguageCode, Map<String, Double>>();

    /**
     * The outer key is the data path or the default key, and the inner key is the language; each
     * inner map holds name-to-probability entries.
     */
    private static Map<String, Map<LanguageCode, Map<String, Double>>> caches =
            new ConcurrentHashMap<>();

    static {
        // Every Hungarian suffix carries the same score, so the iteration order of this map never
        // changes what identify returns.
        Map<String, Double> hunSuffixes = new HashMap<String, Double>();
        hunSuffixes.put("ia", GenderIdentifier.DEFAULT_HUNGARIAN_SUFFIX_SCORE);
        hunSuffixes.put("ina", GenderIdentifier.DEFAULT_HUNGARIAN_SUFFIX_SCORE);
        hunSuffixes.put("ika", GenderIdentifier.DEFAULT_HUNGARIAN_SUFFIX_SCORE);
        hunSuffixes.put("nna", GenderIdentifier.DEFAULT_HUNGARIAN_SUFFIX_SCORE);
        hunSuffixes.put("lla", GenderIdentifier.DEFAULT_HUNGARIAN_SUFFIX_SCORE);
        hunSuffixes.put("n\u00e9", GenderIdentifier.DEFAULT_HUNGARIAN_SUFFIX_SCORE);
        hunSuffixes.put("ne", GenderIdentifier.DEFAULT_HUNGARIAN_SUFFIX_SCORE);

        SUFFIXES_PER_LANG.put(LanguageCode.HUNGARIAN, hunSuffixes);
    }

    private GenderIdentifierParameters params;

    GenderIdentifier(ParameterProfile pf) {
        params = pf.getParameterSet(GenderIdentifierParameters.class);
    }

    private static Iterable<TSVFile.Line> pathByLanguage(LanguageCode lang, String altPath)
            throws IOException {
        String path = GIVEN_NAMES_PATH;
        if (altPath != null) {
            path = altPath;
        }
        DataFileConfiguration cfg = DataFileConfiguration
                .getConfiguration(new Pathnames().getBTRootDirectory(), path);
        // Lines are requested under the language's ISO 639-3 code; a null result means there is no
        // data for that language.
        return cfg.iterate(lang.ISO639_3(), 2, "#");
    }

    private static Map<String, Double> readGivenNames(Iterable<TSVFile.Line> src, LanguageCode lang)
            throws InitializationException, IOException, TSVFile.ReadException {
        Map<String, Double> probs = new HashMap<String, Double>();
        for (TSVFile.Line line : src) {
            // Column 0 is the name, character-normalized before it becomes a key, and column 1 is
            // its probability; a repeated name keeps the value from its last line.
            String name =
                    NameStringNormalizer.charNormalize(line.getData()[0], lang, ISO15924.Zyyy,
                            65536);

            Double prob = Double.parseDouble(line.getData()[1]);
            // The negated comparisons accept 0 and 1 themselves, and a value below 0 or above 1
            // stops the whole load.
            if (!(0 > prob) && !(prob > 1)) {
                probs.put(name, prob);
            } else {
                throw new InitializationException("Probability out of range [0,1]: " + prob);
            }
        }
        return probs;
    }


    static Map<String, Double> readLookupTable(LanguageCode lang, String altNamesPath)
            throws InitializationException {
        try {
            Iterable<TSVFile.Line> inFile = pathByLanguage(lang, altNamesPath);
            // The empty map is cached like a real table, so later calls for this language do not
            // try to load it again.
            if (inFile == null) {
                return Collections.emptyMap();
            } else {
                return readGivenNames(inFile, lang);
            }
        } catch (IOException e) {
            // Each failure type is rewrapped with the language code, and the cause is kept.
            String msgF = "Error in loading gender-by-first-names file for %s: %s";
            throw new InitializationException(String.format(msgF, lang.ISO639_3(),
                    e.getMessage()), e);
        } catch (TSVFile.ReadException re) {
            String msgF = "Error in loading gender-by-first-names file for %s: %s";
            throw new InitializationException(String.format(msgF, lang.ISO639_3(),
                    re.getMessage()), re);
        } catch (InitializationException ie) {
            String msgF = "Error in loading gender-by-first-names file for %s: %s";
            throw new InitializationException(String.format(msgF, lang.ISO639_3(),
                    ie.getMessage()), ie);
        }
    }


    /**
     * Test for gender.
     *
     * @param givenName first name in a name full name.
     * @param lang      the language assumed for the given name
     * @param altNamesPath alternate path for the names
     * @return the gender probability for this name, a real number between 0 and 1 inclusive,
     *         or null if the name is unknown.
     */
    Double identify(String givenName, LanguageCode lang, String altNamesPath) {
        // A null alternate path maps to a fixed key because ConcurrentHashMap does not accept null
        // keys.
        String key = altNamesPath;
        if (key == null) {
            key = "\\//kilroy was here";
        }


        Map<LanguageCode, Map<String, Double>> cacheForPath = caches.get(key);
        if (cacheForPath == null) {
            // Re-reading under the lock means two threads racing on a new path end up sharing one
            // inner map.
            synchronized (caches) {
                cacheForPath = caches.get(key);
                if (cacheForPath == null) {
                    cacheForPath = new ConcurrentHashMap<>();
                    caches.put(key, cacheForPath);
                }
            }
        }

        Map<String, Double> lookup = cacheForPath.get(lang);
        if (lookup == null) {
            // Locking on the per-path map means each table is read at most once per path and
            // language; if readLookupTable throws, nothing is stored and a later call tries again.
            synchronized (cacheForPath) {
                lookup = cacheForPath.get(lang);
                if (lookup == null) {
                    lookup = readLookupTable(lang, altNamesPath);
                    cacheForPath.put(lang, lookup);
                }
            }
        }


        if (lookup != null) {
            if (lang == LanguageCode.ARABIC) {
                // For Arabic, only the first piece from tokenizeNoEmpties is looked up, after
                // hamza and madda letter forms are folded onto their base letters and the
                // combining marks U+064B to U+0655 are removed.
                String[] givenNamePieces = NameStringNormalizer.tokenizeNoEmpties(givenName);
                if (givenNamePieces.length != 0) {
                    givenName =
                            givenNamePieces[0].replaceAll("[\u0622\u0623\u0625\u0671]", "\u0627")
                                    .replace('\u0624', '\u0648').replace('\u0626', '\u064a')
                                    .replaceAll("[\u064b-\u0655]", "");
                }
            } else if (lang == LanguageCode.HEBREW) {
                // Hebrew drops the cantillation marks and vowel points U+0591 to U+05C7 before the
                // lookup.
                givenName = givenName.replaceAll("[\u0591-\u05C7]", "");
            }
            Double prob = lookup.get(givenName);
            if (prob != null) {
                return prob;
            }
        }

        // Only languages with a suffix list get this fallback; an unlisted Hungarian name such as
        // "Krisztina" ends in "ina" and gets 0.95.
        if (SUFFIXES_PER_LANG.containsKey(lang)) {
            Map<String, Double> suffixes = SUFFIXES_PER_LANG.get(lang);
            for (Map.Entry<String, Double> suffix : suffixes.entrySet()) {
                if (givenName.endsWith(suffix.getKey())) {
                    return suffix.getValue();
                }
            }
        }

        // Null means unknown, and getProbsOfGender leaves such names out of the average.
        return null;
    }

    /**
     * @param ts1 a list of {@link NameToken}.
     * @param ts2 a list of {@link NameToken}.
     * @return a real number between 0 and 1 inclusive; 0 if name 1 and name 2 has a different
     *         gender; 1 if name 1 has the same gender as that of name 2.
     */
    public double similarity(NameToken[] ts1, NameToken[] ts2) {
        return similarity(ts1, ts2, null);
    }

    /**
     * @param ts1 a list of {@link NameToken}.
     * @param ts2 a list of {@link NameToken}.
     * @param altPath an alternative path for the data.
     * @return a real number between 0 and 1 inclusive; 0 if name 1 and name 2 has a different
     *         gender; 1 if name 1 has the same gender as that of name 2.
     */
    public double similarity(NameToken[] ts1, NameToken[] ts2, String altPath) {
        List<NameToken> ts1List = getPossibleGivenNameTokens(ts1);
        List<NameToken> ts2List = getPossibleGivenNameTokens(ts2);

        // Returning 1 means no difference is found when either name has no candidate given name or
        // no known probability.
        if (ts1List.isEmpty() || ts2List.isEmpty()) {
            return 1;
        }

        List<Double> ps1 = getProbsOfGender(ts1List, altPath);
        List<Double> ps2 = getProbsOfGender(ts2List, altPath);
        if (ps1.isEmpty() || ps2.isEmpty()) {
            return 1;
        }

        double p1 = arithmeticMean(ps1);
        double p2 = arithmeticMean(ps2);
        // With p1 0.9 and p2 0.8 the result is 1; with p1 0.9 and p2 0.2 it is 1 - 0.7 = 0.3; a
        // mean of exactly 0.5 always takes the distance branch.
        if ((p1 > 0.5 && p2 > 0.5) || (p1 < 0.5 && p2 < 0.5)) {
            return 1;
        } else {
            return 1 - Math.abs(p1 - p2);
        }
    }

    /**
     * Callers pass only non-empty lists, because an empty one would divide 0 by 0.
     */
    private static double arithmeticMean(List<Double> values) {
        double numerator = 0;
        int denominator = values.size();
        for (int i = 0; i < denominator; i++) {
            numerator += values.get(i);
        }
        return numerator / denominator;
    }

    private List<Double> getProbsOfGender(List<NameToken> ts1, String altPath) {
        List<Double> probs = new ArrayList<Double>();
        // The entity type of the first token's name decides for the whole list, so the list must
        // not be empty; any type other than 65536 yields no probabilities, and similarity then
        // returns 1.
        int entityType = ts1.get(0).name.getEntityType();
        if (entityType != 65536) {
            return probs;
        }

        for (NameToken t : ts1) {
            if (t.skipGenderPenalty) {
                continue;
            }

            // The flag is written back to the token, so a short token is also skipped in every
            // later comparison.
            if (t.originalData.length() < params.genderPenaltyMinimumLength) {
                t.skipGenderPenalty = true;
                continue;
            }

            Double p1 = identify(t.originalData, t.name.getLanguage(),
                    altPath);

            if (p1 != null) {
                probs.add(p1);
            }
        }

        return probs;
    }

    private static List<NameToken> getPossibleGivenNameTokens(NameToken[] ts1) {
        List<NameToken> ts1Field0Is0 = new ArrayList<NameToken>();
        // An empty array gives an empty list; otherwise the first token's language applies to all.
        if (ts1.length == 0) {
            return ts1Field0Is0;
        }
        LanguageCode lang = ts1[0].name.getLanguage();
        for (NameToken ts : ts1) {
            if (ts.field0 == 0) {
                ts1Field0Is0.add(ts);
            }
        }
        // When every token qualifies, only one is kept: the last for Hungarian and the first
        // otherwise. For example, three Hungarian tokens that all have field0 0 leave only the
        // third, held as a subList view of the working list.
        if (ts1Field0Is0.size() == ts1.length) {
            if (lang == LanguageCode.HUNGARIAN) {
                ts1Field0Is0 = ts1Field0Is0.subList(ts1.length - 1, ts1.length);
            } else {
                ts1Field0Is0 = ts1Field0Is0.subList(0, 1);
            }
        }
        return ts1Field0Is0;
    }
}
