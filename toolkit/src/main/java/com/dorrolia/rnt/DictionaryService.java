package com.dorrolia.rnt;

import com.dorrolia.internal.util.Openable;
import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.names.util.DataFileConfiguration;
import com.dorrolia.names.util.TSVFile;
import com.dorrolia.rni.match.InitializationException;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;
import com.dorrolia.util.TextDomain;
import com.dorrolia.util.TransliterationScheme;

import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This service can be queried for static entity transliteration based on dictionary lookup.
 *
 */
public final class DictionaryService {
    /**
     * Shared immutable empties: NO_RESULTS is returned for unknown names, and EMPTY_DICTIONARY
     * stands in for a missing data file and is only ever read.
     */
    private static final List<Entry> NO_RESULTS = Collections.emptyList();
    private static final Map<String, List<Entry>> EMPTY_LOOKUP = Collections.emptyMap();
    private static final Dictionary EMPTY_DICTIONARY = new Dictionary(EMPTY_LOOKUP);

    public static class Params extends StaticParameterSet {
        String rntFullnameOverridesPath;
        String rntTokenOverridesPath;

        @Override
        protected void setUp() {
            rntFullnameOverridesPath = getString("rntFullnameOverridesPath");
            rntTokenOverridesPath = getString("rntTokenOverridesPath");
        }
    }

    private static final Params PARAM = ParameterProfile.getStaticParameterSet(Params.class);

    /**
     * Keyed by relative directory path. ConcurrentHashMap rejects null keys, so a null path is
     * first mapped to the full name overrides path.
     */
    private static final Map<String, DictionaryService> INSTANCES = new ConcurrentHashMap<>();

    private final DataFileConfiguration cfg;
    private final Map<Domain, Dictionary> library = new ConcurrentHashMap<>();

    /**
     * Volatile so the unlocked test in setUp sees multiscriptTargets fully built: it is assigned
     * before isReady becomes true.
     */
    private static volatile boolean isReady;
    private static Set<LanguageCode> multiscriptTargets;

    private DictionaryService(DataFileConfiguration cfg) {
        this.cfg = cfg;
    }

    /**
     * Put target languages that occur with more than one script in multiscriptTargets.
     */
    private static void discoverAmbiguousLanguages() {
        // Both supported and deprecated translation pairs are considered.
        Map<LanguageCode, Set<ISO15924>> targets = new HashMap<>();
        List<TranslationPair> pairs = new ArrayList<TranslationPair>();
        pairs.addAll(BasicTranslatorFactory.getListOfSupportedTranslationPairs());
        pairs.addAll(BasicTranslatorFactory.getListOfDeprecatedTranslationPairs());
        for (TranslationPair pair : pairs) {
            TextDomain target = pair.getTarget();

            Set<ISO15924> scripts = targets.computeIfAbsent(target.getLanguage(), k -> new HashSet<>());
            scripts.add(target.getScript());
        }

        // A language that appears as a target in two or more scripts gets no default script in
        // maybeLoad, so its data lines must name one.
        multiscriptTargets = new HashSet<>();
        for (Map.Entry<LanguageCode, Set<ISO15924>> entry : targets.entrySet()) {
            if (entry.getValue().size() > 1) {
                multiscriptTargets.add(entry.getKey());
            }
        }
    }

    /**
     * Get the DictionaryService instance for a relative path.
     */
    private static DictionaryService fromDir(String relative) throws InitializationException {
        // setUp must come first because maybeLoad reads multiscriptTargets.
        setUp();
        if (relative == null) {
            relative = PARAM.rntFullnameOverridesPath;
        }
        DictionaryService serv = INSTANCES.get(relative);
        if (serv != null) {
            return serv;
        }
        // The second get under the lock keeps two threads from creating separate services for one
        // path; replaceConfiguration locks the same object.
        synchronized (INSTANCES) {
            serv = INSTANCES.get(relative);
            if (serv != null) {
                return serv;
            }
            serv = new DictionaryService(DataFileConfiguration.getConfiguration(Pathnames.getOverlayRootDirectory(), relative));
            INSTANCES.put(relative, serv);
            return serv;
        }
    }

    /**
	 * Replace the dictionary data set for the given relative path.
	 * Route lookups and iterator requests involving the given relative path
	 * through the new supplier.  Use {@code null} to remove the override
	 * without providing a new supplier.  A {@code null} path stands for the
	 * full name overrides path.
     */
    public static void replaceConfiguration(String path, Map<String, Openable> dir) {
        setUp();
        if (path == null) {
            path = PARAM.rntFullnameOverridesPath;
        }
        // A new service starts with an empty library, so dictionaries reload from the new
        // supplier; removing the entry makes the next lookup rebuild from the overlay root
        // directory.
        synchronized (INSTANCES) {
            if (dir == null) {
                INSTANCES.remove(path);
            } else {
                INSTANCES.put(path, new DictionaryService(new DataFileConfiguration("replacement for " + path, dir)));
            }
        }
    }

    /**
     * One-time setup entry.
     */
    static void setUp() {
        // Fast path without locking; the check repeats inside the lock so discovery runs once.
        if (isReady) {
            return;
        }
        synchronized (DictionaryService.class) {
            if (isReady) {
                return;
            }
            discoverAmbiguousLanguages();
            isReady = true;
        }
    }

    /**
     * Load the contents of a file into a new Dictionary instance.
     *
     * @param name file name
     * @param src contents of the file
     * @param defaultTargetScript
     *        expected script of the target language;
     *        should be null if language included in the {@code multiscriptTargets} set,
     *        if non-null, then used as default target script
     */
    private Dictionary loadFile(String name, Iterable<TSVFile.Line> src, ISO15924 defaultTargetScript)
            throws InitializationException, IOException, TSVFile.ReadException {
        Dictionary dict = new Dictionary(new HashMap<>());
        for (TSVFile.Line line : src) {
            String[] fields = line.getData();
            // Every line needs source and target names; one bad line fails the whole load.
            if (fields.length < 2) {
                String msgF = "Too few fields (%d) on line %d of %s: %s";
                throw new InitializationException(
                        String.format(msgF, fields.length, line.getLineNumber(), name, line.getOriginal()));
            }

            // Note: script and confidence fields are optional.
            String name1 = fields[0]; // source name
            String name2 = fields[1]; // target name
            String confStr = null;
            String scriptStr = null;
            if (fields.length < 4) {
                // 2 fields:  source name, target name
                // 3 fields:  source name, target name, [4-letter script code | confidence score]
                if (fields.length == 3) {
                    String field3 = fields[2];
                    // With three fields, exactly four ASCII letters mean a script code such as
                    // "Hani"; anything else, such as "0.8", is read as a confidence.
                    if (field3.matches("[a-zA-Z]{4}")) {
                        scriptStr = field3;
                    } else {
                        confStr = field3;
                    }
                }
            } else {
                // 4 fields: source name, target name, script code, confidence score
                scriptStr = fields[2];
                confStr   = fields[3];
            }

            boolean defaultConfidence = (confStr == null);
            // 1.0 is only a placeholder for lines without a confidence; filter computes their real
            // share.
            double confidence = 1.0;
            if (!defaultConfidence) {
                try {
                    // Values outside [0,1] parse here but are rejected by the Entry constructor
                    // with IllegalArgumentException.
                    confidence = Double.parseDouble(confStr);
                } catch (NumberFormatException nfe) {
                    String msgF = "Could not parse confidence score on line %d of %s: %s";
                    throw new InitializationException(
                            String.format(msgF, line.getLineNumber(), name, line.getOriginal()), nfe);
                }
            }
            ISO15924 script;
            try {
                script = (scriptStr == null) ? null : ISO15924.lookupByCode4(scriptStr);
            } catch (RuntimeException re) {
                String msgF = "Could not understand script identifier \"%s\" on line %d of %s: %s";
                throw new InitializationException(
                        String.format(msgF, scriptStr, line.getLineNumber(), name, re), re);
            }
            // With no script given, single-script targets fall back to the language default;
            // multiscript targets must name one on every line.
            if (script == null) {
                if (defaultTargetScript == null) {
                    String msgF = "Script not specified on line %d of %s, mandatory for multi-script language.";
                    throw new InitializationException(
                            String.format(msgF, line.getLineNumber(), name));
                } else {
                    script = defaultTargetScript;
                }
            }
            // Any failure from put aborts the whole file, so no partial dictionary gets cached.
            dict.put(name1, new Entry(name2, script, confidence, defaultConfidence));
        }
        return dict;
    }

    /**
     * A dictionary is a map from names to lists of entries.  This routine performs a
     * sanity check on a list of entries associated with an original (untranslated) name.
     * A list of translations for a single domain with confidences summing over 1.0 does
     * not make sense.
     *
     * @param candidates  list of entries for a particular key, which may be empty
     * @param targetScript script value the candidates are expected to be for
     */
    private static void semanticsCheck(List<Entry> candidates, ISO15924 targetScript) {
        // Runs after each added entry, so a file fails at the first line that pushes the sum past
        // 1. Explicit 0.5 plus two lines without confidence gives 0.5 + 0.25 + 0.25 = 1.0,
        // accepted; explicit 0.5 and 0.75 in one script give 1.25 and throw.
        double confSum = 0.0;
        int numDefaultConfidenceCandidates = getNumDefaultConfidenceCandidates(candidates);
        double nonDefaultConfidenceTotal = getNonDefaultConfidenceTotal(candidates);
        for (Entry c : candidates) {
            if (c.script != targetScript) {
                continue;
            }
            if (c.defaultConfidence) {
                if (numDefaultConfidenceCandidates != 0) {
                    confSum += (1.0 - nonDefaultConfidenceTotal) / numDefaultConfidenceCandidates;
                }
            } else {
                confSum += c.confidence;
            }
            if (confSum > 1.0) {
                throw new RuntimeException(
                    "Sum of confidence scores from DictionaryService was > 1.");
            }
        }
    }

    /**
     * Load a dictionary based on the language pair specified
     *
     * @param domain language pair and optional entity type
     * @return dictionary
     */
    private Dictionary maybeLoad(Domain domain) {
        LanguageCode first = domain.source;
        LanguageCode second = domain.target;
        Integer entityType = domain.entityType;
        String key;
        if (entityType == null) {
            // Key is source_target, e.g. "zho_eng"; with an entity type, NEConstants' name for it
            // is appended after another underscore.
            key = String.format("%s_%s", first.ISO639_3(), second.ISO639_3());
        } else {
            key = String.format("%s_%s_%s", first.ISO639_3(), second.ISO639_3(), NEConstants.toString(entityType.intValue()));
        }

        // Null here makes loadFile demand a script on every line.
        ISO15924 defaultTargetScript = multiscriptTargets.contains(second) ? null : second.getDefaultScript();

        String name = cfg.getName(key);
        try {
            Iterable<TSVFile.Line> r = cfg.iterate(key, -1, "#");
            // The empty dictionary returned here is cached by get, so the file is not looked for
            // again for this domain.
            if (r == null) {
                // file for these languages wasn't found. Just pretend like
                // an empty file was found.
                return EMPTY_DICTIONARY;
            }
            return loadFile(name, r, defaultTargetScript);
        } catch (IOException e) {
            throw new InitializationException("Failure opening " + name, e);
        } catch (TSVFile.ReadException e) {
            throw new InitializationException("Failure reading " + name, e);
        }
    }

    /**
     * Look up a language pair in the library, loading its dictionary on first use.
     *
     * @param key - language pair for which translations are desired
     * @return A Dictionary
     */
    private Dictionary get(Domain key) {
        // Each domain loads once per service under the library lock; if maybeLoad throws, nothing
        // is cached and the next call retries.
        Dictionary dict = library.get(key);
        if (dict != null) {
            return dict;
        }
        synchronized (library) {
            dict = library.get(key);
            if (dict != null) {
                return dict;
            }
            dict = maybeLoad(key);
            library.put(key, dict);
            return dict;
        }
    }


    /**
     * Filter a set of entries on script and calculate confidence.
     *
     * @param candidates  list of Entry instances for a particular key, which may be empty
     * @param targetDomain the script, language domain the candidates are expected to be for
     * @return a list of translation results with calculated confidence values
     */
    private static List<TranslationResult> filter(List<Entry> candidates, TextDomain targetDomain) {
        List<TranslationResult> results = new ArrayList<>();
        double confSum = 0.0;
        List<Entry> sameScript = new ArrayList<>();
        for (Entry c : candidates) {
            if (c.script == targetDomain.getScript()) {
                sameScript.add(c);
            }
        }
        int numDefaultConfidenceCandidates = getNumDefaultConfidenceCandidates(sameScript);
        double nonDefaultConfidenceTotal = getNonDefaultConfidenceTotal(sameScript);
        for (Entry c : candidates) {
            // Entries in other scripts are skipped.
            if (c.script != targetDomain.getScript()) {
                continue;
            }
            double confidence = 0.0;
            // Lines without a confidence split what the explicit ones leave: one explicit 0.5 and
            // two defaults give 0.25 each.
            if (c.defaultConfidence) {
                if (numDefaultConfidenceCandidates != 0) { // avoid divide by zero in corner case
                    confidence = (1.0 - nonDefaultConfidenceTotal) / numDefaultConfidenceCandidates;
                }
            } else {
                confidence = c.confidence;
            }
            confSum += confidence;
            // Candidates come from both the typed and untyped dictionaries, so their combined sum
            // must also stay within 1, or the lookup throws.
            if (confSum > 1.0) {
                throw new RuntimeException("Sum of confidence scores from DictionaryService was > 1.");
            }
            TranslationResult r = new TranslationResult();
            r.setTranslation(c.text);
            // Results carry the target script and language with an UNKNOWN scheme, whatever scheme
            // the target asked for.
            r.setTranslationDomain(new TextDomain(
                    targetDomain.getScript(), targetDomain.getLanguage(), TransliterationScheme.UNKNOWN));
            r.setConfidence(confidence);
            results.add(r);
        }
        return results;
    }

    /* getNonDefaultConfidenceTotal, getNumDefaultConfidenceCandidates
     * Utility functions for Entry instance lists, used by semanticsCheck() and filter().
     */
    static double getNonDefaultConfidenceTotal(List<Entry> candidates) {
        double total = 0.0;
        for (Entry c : candidates) {
            if (!c.defaultConfidence) {
                total += c.confidence;
            }
        }
        return total;
    }
    static int getNumDefaultConfidenceCandidates(List<Entry> candidates) {
        int count = 0;
        for (Entry c : candidates) {
            if (c.defaultConfidence) {
                count++;
            }
        }
        return count;
    }

    /**
     * Look up name processing entry for a given language pair.
     *
     * @param data the entity name to translate
     * @param source
     * @param target
     * @param entityType entity type constant
     * @param dir directory containing applicable configuration files
     * @return A list of zero or more translation results.
     */
    static List<TranslationResult> lookup(String data, TextDomain source, TextDomain target, int entityType, String dir) {
        // Typed entries come first and keep that order in the results; the same text in both
        // dictionaries gives two results, since duplicates are rejected only within one
        // dictionary.
        List<Entry> candidates = new ArrayList<>();
        // First check the entity-typed override data (if any)
        Domain asGiven = new Domain(source.getLanguage(), target.getLanguage(), entityType);
        candidates.addAll(fromDir(dir).get(asGiven).get(data));

        // Then fall back to the assumption that the entity type can simply be ignored
        Domain withoutType = new Domain(source.getLanguage(), target.getLanguage(), null);
        candidates.addAll(fromDir(dir).get(withoutType).get(data));

        return filter(candidates, target);
    }

    /**
     * Look up name processing entry for a given language pair. The directory to
     * use is determined by the requested use case (full name entry or token entry).
     *
     * @param data the entity name to translate
     * @param source
     * @param target
     * @param entityType entity type constant
     * @param overrideType OverrideType
     * @return A list of zero or more translation results.
     */
    static List<TranslationResult> lookup(String data, TextDomain source, TextDomain target, int entityType,
            OverrideType overrideType) {
        // Any value other than FULLNAME, including null, selects the token overrides path.
        String dir = (overrideType == OverrideType.FULLNAME)
                ? PARAM.rntFullnameOverridesPath
                : PARAM.rntTokenOverridesPath;
        return lookup(data, source, target, entityType, dir);
    }

    /**
     * Data set member that holds a translation result.
     *
     */
    private static class Entry {

        final String text;
        final ISO15924 script;
        final double confidence;
        final boolean defaultConfidence; // if true, no confidence value was provided in the data file entry,
                                         // will use confidence values for non-default candidates to arrive at a
                                         // confidence value for this candidate

        Entry(String text, ISO15924 script, double confidence, boolean defaultConfidence) {
            // Bad data fails at load time: null text or script, or confidence outside [0,1]. For
            // default-confidence entries the stored value is never used in the share.
            if (text == null) {
                throw new IllegalArgumentException("Cannot have null name text.");
            }
            this.text = text;
            if (script == null) {
                throw new IllegalArgumentException("Cannot have null script.");
            }
            this.script = script;
            if (confidence < 0.0 || confidence > 1.0) {
                throw new IllegalArgumentException("Confidence value must be in [0,1].");
            }
            this.confidence = confidence;
            this.defaultConfidence = defaultConfidence;
        }
    }

    /**
     * Consolidate the language pair information in one place (and API).
     */
    private static class Domain {
        final LanguageCode source;
        final LanguageCode target;
        final Integer entityType; // Optional: If not null, the entity type.
                                  // Otherwise only the source and target language are considered.

        Domain(LanguageCode source, LanguageCode target, Integer entityType) {
            this.source = source;
            this.target = target;
            this.entityType = entityType;
        }

        @Override
        public String toString() {
            return String.format("%s->%s/%s", source, target, entityType);
        }

        @Override
        public boolean equals(Object o) {
            // Used as a map key in library, so equals and hashCode must agree; source and target
            // must be non-null or both throw NullPointerException.
            if (!(o instanceof Domain)) {
                return false;
            }
            Domain d = (Domain) o;
            return (source.equals(d.source) && target.equals(d.target)) &&
                   (entityType == null ? d.entityType == null : entityType.equals(d.entityType));
        }

        @Override
        public int hashCode() {
            final int prime = 92821;
            int result = prime + source.hashCode();
            result = prime * result + target.hashCode();
            // A null entity type hashes as -1; an entity type of -1 collides with it, but equals
            // still tells them apart.
            result = prime * result + (entityType == null ? -1 : entityType);
            return result;
        }

    }

    /**
     * A mapping from source names to target results.
     */
    private static class Dictionary {

        /**
         * Keys are NFD-normalized on both put and get, so precomposed and decomposed forms of the
         * same accented name match; entry texts are stored as given.
         */
        private static final Normalizer.Form NORMAL_FORM = Normalizer.Form.NFD;

        private final Map<String, List<Entry>> lookup; // order of translations for source name doesn't matter

        Dictionary(Map<String, List<Entry>> lookup) {
            this.lookup = lookup;
        }

        /**
         * @param input  a name in the source language to be looked up
         * @return List of Entry instances for the given input name, may be empty
         */
        List<Entry> get(String input) {
            input = Normalizer.normalize(input, NORMAL_FORM);
            // The stored list itself is returned; lookup only copies from it.
            List<Entry> results = lookup.get(input);
            if (results == null) {
                return NO_RESULTS;
            }
            return results;
        }

        /**
         * Add an entry to a dictionary.  Check for dubious dictionaries:
         * duplicate translations are rejected, and candidate confidence scores
         * for a given input name and script must not sum to more than one.
         *
         * @param input  a name in the source language to be looked up
         * @param output a target named entity of a name in the source language
         * @throws RuntimeException if the specified input/output data is invalid
         */
        void put(String input, Entry output) {
            input = Normalizer.normalize(input, NORMAL_FORM);
            // Duplicates are judged on output text alone, across all scripts for the same
            // normalized input.
            List<Entry> results = lookup.computeIfAbsent(input, k -> new ArrayList<>());
            for (Entry result : results) {
                if (output.text.equals(result.text)) {
                    throw new InitializationException("Duplicate Entry for " + input + ", " + output.text);
                }
            }
            results.add(output);
            // The sum check covers only entries in the new entry's script.
            DictionaryService.semanticsCheck(results, output.script);
        }
    }
}
