/*
 * Loads name-override data files read through TSVFile and answers lookups of a name's translations
 * for a source/target language pair, optionally narrowed by entity type. One DictionaryService per
 * data path is kept in INSTANCES. Each service loads and caches one Dictionary per Domain (source
 * language, target language, entity type) the first time that domain is asked for, choosing the
 * file by a key such as "ara_eng" or "ara_eng_<entity type>". lookup merges the entries of the
 * entity-specific and generic dictionaries, and filter turns those in the target script into
 * TranslationResults. setUp must run first, because it finds the target languages that need an
 * explicit script on each line.
 */
package com.dorrolia.rnt;

import com.dorrolia.internal.util.Openable;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.names.util.DataFileConfiguration;
import com.dorrolia.names.util.TSVFile;
import com.dorrolia.rni.match.InitializationException;
import com.dorrolia.shaded.com.ibm.icu.text.Normalizer;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;
import com.dorrolia.util.Pathnames;
import com.dorrolia.util.TextDomain;
import com.dorrolia.util.TransliterationScheme;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An internal class that reads the data file and provides the lookup and retrieval
 * method for full-name overrides.
 * <p>
 * The file contains one entry per line.  Each line contains <em>at least</em> two
 * fields.  Those two fields are the source token
 * and the target/output token.  The following fields are optional, though
 * they must be appear in the order below.
 * <ol>
 * <li>Output script as ISO 15924 four character identifier.</li>
 * <li>Output confidence score.</li>
 * </ol>
 * <p>
 * The dictionary is compartmentalized by direction and entity type; each direction
 * is specified by a pair of language codes, and entity types are optional.
 * <p>
 * If the entity type is specified, the name of the data file uses the
 * entity type's {@code NEConstants.toString} form.
 */
public final class DictionaryService {
    /**
     * One shared immutable list is returned for every miss. Callers must only read it; lookup only
     * copies it with addAll.
     */
    private static final List<Entry> NO_RESULTS = Collections.emptyList();
    private static final Map<String, List<Entry>> EMPTY_LOOKUP = Collections.emptyMap();
    /**
     * One shared empty Dictionary stands for every domain whose file is absent. Its map is
     * immutable, so it must never receive a put; only loadFile puts, and into its own new
     * dictionary.
     */
    private static final Dictionary EMPTY_DICTIONARY = new Dictionary(EMPTY_LOOKUP);
    /**
     * Supplies rntFullnameOverridesPath, the data path used whenever fromDir or
     * replaceConfiguration gets a null path.
     */
    private static final Params PARAM = ParameterProfile.getStaticParameterSet(DictionaryService.Params.class);
    /**
     * Volatile so that the unlocked first check in setUp, on seeing true, also sees the
     * multiscriptTargets set that was written before isReady.
     */
    private static volatile boolean isReady;
    /**
     * Target languages that occur with more than one script. Written by discoverAmbiguousLanguages
     * under setUp's lock and read by maybeLoad to decide whether a line may omit its script.
     */
    private static Set<LanguageCode> multiscriptTargets;
    
    public static class Params extends StaticParameterSet {
        String rntFullnameOverridesPath;
        @Override
        protected void setUp() {
            rntFullnameOverridesPath = getString("rntFullnameOverridesPath");
        }
    }

    /**
     * Maps a data path to its service. The ConcurrentHashMap allows the lock-free first read in
     * fromDir, while creating, replacing and removing services all synchronize on this map.
     */
    private static final Map<String, DictionaryService> INSTANCES =
        new ConcurrentHashMap<>();

    /**
     * Where this service finds its data files; maybeLoad asks it for a file by key and for the
     * file's display name used in error messages.
     */
    private final DataFileConfiguration cfg;
    /** sources and targets without script. */
    private final Map<Domain, Dictionary> library;

    private DictionaryService(DataFileConfiguration cfg) {
        this.library = new ConcurrentHashMap<>();
        this.cfg = cfg;
    }

    /**
     * Collects the target languages that occur with more than one script
     * among the supported and deprecated translation pairs.
     */
    private static void discoverAmbiguousLanguages() {
        // There are probably better ways of calculating this (although
        // this will never be run very often), but it hardly matters. It
        // automatically updates as the translators are updated.
        Map<LanguageCode, Set<ISO15924>> targets = new HashMap<>();
        // Supported and deprecated pairs both count, so a language stays flagged while any
        // deprecated pair still targets it in another script. Example: if one pair targets Korean
        // in Hang and another in Latn, Korean collects two scripts and is flagged.
        List<TranslationPair> pairs = new ArrayList<>();
        pairs.addAll(BasicTranslatorFactory.getListOfSupportedTranslationPairs());
        pairs.addAll(BasicTranslatorFactory.getListOfDeprecatedTranslationPairs());
        for (TranslationPair pair : pairs) {
            TextDomain target = pair.getTarget();
            Set<ISO15924> scripts = targets.get(target.getLanguage());
            if (scripts == null) {
                scripts = new HashSet<>();
                targets.put(target.getLanguage(), scripts);
            }
            scripts.add(target.getScript());
        }
        // A fresh set is built and keeps only languages with two or more scripts. A language seen
        // with one script is left out, so maybeLoad falls back to its default script.
        multiscriptTargets = new HashSet<>();
        for (Map.Entry<LanguageCode, Set<ISO15924>> entry : targets.entrySet()) {
            if (entry.getValue().size() > 1) {
                multiscriptTargets.add(entry.getKey());
            }
        }
    }

    /**
     * Returns the shared service for a path, creating it on first use. setUp runs first so
     * multiscriptTargets exists before any dictionary loads. The second check inside the lock
     * keeps two racing threads from making two services for the same path.
     */
    private static DictionaryService fromDir(String relative) throws InitializationException {
        setUp();
        if (relative == null) {
            relative = PARAM.rntFullnameOverridesPath;
        }
        DictionaryService serv = INSTANCES.get(relative);
        if (serv != null) {
            return serv;
        }
        synchronized (INSTANCES) {
            serv = INSTANCES.get(relative);
            if (serv != null) {
                return serv;
            }
            // The relative path is resolved against the BT root directory from Pathnames.
            serv = new DictionaryService(DataFileConfiguration.getConfiguration(
                    new Pathnames().getBTRootDirectory(), relative));
            INSTANCES.put(relative, serv);
            return serv;
        }
    }
    
    /**
     * Specify a configuration for a dictionary path.
     * @param path the dictionary path; {@code null} means use the configured default.
     * @param dir {@code null} means reset to the default location.
     */
    public static void replaceConfiguration(String path, Map<String, Openable> dir) {
        setUp();
        if (path == null) {
            path = PARAM.rntFullnameOverridesPath;
        }
        // Uses the same lock as fromDir. Removing an entry makes the next fromDir for that path
        // build a new service from the default location. A replacement service reads its files
        // from the given map and starts with an empty cache, so nothing loaded by the old service
        // carries over to later lookups.
        synchronized (INSTANCES) {
            if (dir == null) {
                INSTANCES.remove(path);
            } else {
                INSTANCES.put(path, new DictionaryService(new DataFileConfiguration(
                        "replacement for " + path, dir)));
            }
        }
    }

    /**
     * Runs discoverAmbiguousLanguages at most once, using double-checked locking on the class
     * object. isReady is set only after discovery finishes, so if discovery throws, the flag stays
     * false and the next call tries again.
     */
    static void setUp() {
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
     * Each line needs at least a source name and a target name. With four or more fields, the
     * third is the script and the fourth the confidence, and any further fields are ignored.
     * Example: fields [x, y, "Latn"] give script Latn with an unscored confidence; [x, y, "0.5"]
     * give confidence 0.5 with the default target script.
     */
    private Dictionary loadFile(String name, Iterable<TSVFile.Line> src, ISO15924 defaultTargetScript)
    throws InitializationException, IOException, TSVFile.ReadException {
        Dictionary dict = new Dictionary(new HashMap<String, List<Entry>>());
        for (TSVFile.Line line : src) {
            String[] fields = line.getData();
            if (fields.length < 2) {
                String msgF = "Too few fields (%d) on line %d of %s: %s";
                throw new InitializationException(String.format(msgF,
                        fields.length, line.getLineNumber(), name, line.getOriginal()));
            }
            String name1 = fields[0];
            String name2 = fields[1];
            String confStr = null;
            String scriptStr = null;
            // With exactly three fields, the third is classified by its shape: exactly four ASCII
            // letters means a script code, anything else a confidence. A four-letter word that is
            // not a script code therefore fails in the script lookup, not in number parsing.
            if (fields.length < 4) {
                if (fields.length == 3) {
                    String field3 = fields[2];
                    if (field3.matches("[a-zA-Z]{4}")) {
                        scriptStr = field3;
                    } else {
                        confStr = field3;
                    }
                }
            } else {
                scriptStr = fields[2];
                confStr = fields[3];
            }
            // Unscored lines keep 1.0 here but are flagged as default. semanticsCheck and filter
            // then give them 1/n of the whole instead, where n is the number of candidates.
            boolean defaultConfidence = confStr == null;
            double confidence = 1.0;
            if (!defaultConfidence) {
                try {
                    // A parsed score outside [0,1] passes this point and is then rejected by
                    // Entry's constructor with IllegalArgumentException, not
                    // InitializationException.
                    confidence = Double.parseDouble(confStr);
                } catch (NumberFormatException nfe) {
                    String msgF = "Could not parse confidence score on line %d of %s: %s";
                    throw new InitializationException(
                            String.format(msgF, line.getLineNumber(), name, line.getOriginal()),
                            nfe);
                }
            }
            ISO15924 script;
            try {
                // Any RuntimeException thrown by the script lookup is rethrown as
                // InitializationException that names the file and line.
                script = (scriptStr == null) ? null : ISO15924.lookupByCode4(scriptStr);
            } catch (RuntimeException re) {
                String msgF = "Could not understand script identifier \"%s\" on line %d of %s: %s";
                throw new InitializationException(
                        String.format(msgF, scriptStr, line.getLineNumber(), name, re), re);
            }
            // A missing script is an error only when the target language is multi-script, which is
            // when maybeLoad passed a null default.
            if (script == null) {
                // Single-script target languages fall back to their default script.
                if (defaultTargetScript == null) {
                    String msgF = "Script not specified on line %d of %s, mandatory for multi-script language.";
                    throw new InitializationException(String.format(msgF, line.getLineNumber(), name));
                } else {
                    script = defaultTargetScript;
                }
            }
            // Dictionary.put normalizes the source name, rejects a duplicate target text under the
            // same key and checks the confidence sum, so a bad line stops the whole load.
            dict.put(name1, new Entry(name2, script, confidence, defaultConfidence));
        }
        return dict;
    }

    /**
     * Load-time check for one source name. It sums the confidences of candidates in targetScript,
     * counting each unscored one as 1/n, where n counts candidates in every script. It throws once
     * the running sum exceeds 1. Example: two Arab entries scored 0.6 and 0.5 reach 1.1 and fail;
     * one scored 0.8 plus one unscored among two candidates gives 0.8 + 0.5 = 1.3 and fails.
     */
    private static void semanticsCheck(List<Entry> candidates, ISO15924 targetScript) {
        double confSum = 0;
        int numCandidates = candidates.size();
        for (Entry c : candidates) {
            if (c.script != targetScript) {
                continue;
            }
            if (c.defaultConfidence) {
                confSum += 1.0/numCandidates;
            } else {
                confSum += c.confidence;
            }
            if (confSum > 1.0) {
                throw new RuntimeException("Sum of confidence scores from DictionaryService was > 1.");
            }
        }
    }
    
    /**
     * Builds the file key from ISO 639-3 codes, plus NEConstants.toString of the entity type when
     * one is given. Example: Arabic to English with no entity type gives "ara_eng".
     */
    private Dictionary maybeLoad(Domain domain) {
        LanguageCode first = domain.source;
        LanguageCode second = domain.target;
        Integer entityType = domain.entityType;
        String key;
        if (entityType == null) {
            key = String.format("%s_%s", first.ISO639_3(), second.ISO639_3());
        } else {
            key = String.format("%s_%s_%s", first.ISO639_3(), second.ISO639_3(), NEConstants.toString(entityType));
        }

        // Reads multiscriptTargets, so setUp must have run; fromDir makes sure of that before any
        // service exists.
        ISO15924 defaultTargetScript = multiscriptTargets.contains(second) ? null : second.getDefaultScript();
        String name = cfg.getName(key);
        try {
            Iterable<TSVFile.Line> r = cfg.iterate(key, -1, "#");
            // A file absent from the configuration becomes the shared empty dictionary. get caches
            // it, so the absence is looked up only once per domain.
            if (r == null) {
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
     * Per-domain cache using double-checked locking on library, so each domain's file is loaded at
     * most once per service. If maybeLoad throws, nothing is cached and the next call tries the
     * load again.
     */
    private Dictionary get(Domain key) {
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
     * Convert the candidates in the target script into translation results.
     * @param candidates the candidate entries from the dictionaries
     * @param targetDomain the requested target domain
     * @return a new mutable list
     */
    private static List<TranslationResult> filter(List<Entry> candidates, TextDomain targetDomain) {
        List<TranslationResult> results = new ArrayList<>();
        double confSum = 0;
        // n counts all merged candidates from both dictionaries and all scripts, so unscored
        // shares depend on the whole list. Example: the generic dictionary holds two unscored Latn
        // entries and the entity dictionary one unscored Arab entry; for a Latn target, n = 3 and
        // each Latn result gets 1/3, a total of 2/3.
        int numCandidates = candidates.size();
        for (Entry c : candidates) {
            if (c.script != targetDomain.getScript()) {
                continue;
            }
            double confidence;
            if (c.defaultConfidence) {
                confidence = 1.0/numCandidates;
            } else {
                confidence = c.confidence;
            }
            confSum += confidence;
            // Checked again because two dictionaries that each passed at load time can exceed 1
            // once merged. For example, 0.7 from the entity dictionary plus 0.6 from the generic
            // one gives 1.3, which throws at lookup time.
            if (confSum > 1.0) {
                throw new RuntimeException("Sum of confidence scores from DictionaryService was > 1.");
            }
            TranslationResult r = new TranslationResult();
            r.setTranslation(c.text);
            // The data carries no transliteration scheme.
            r.setTranslationDomain(new TextDomain(targetDomain.getScript(),
                    targetDomain.getLanguage(),
                    TransliterationScheme.UNKNOWN));
            r.setConfidence(confidence);
            results.add(r);
        }
        return results;
    }

    /**
     * Look up the dictionary translations of a name, from both the
     * entity-type-specific and the generic dictionary for the language pair.
     * @param data the name to look up
     * @return the translations in the target script.
     */
    static List<TranslationResult> lookup(String data, TextDomain source, TextDomain target, int entityType, String altPath) {
        // Entity-specific entries are added first and generic ones second, so results keep that
        // order. The same target text found in both dictionaries produces two results. Both
        // fromDir calls resolve to the same cached service for altPath.
        List<Entry> candidates = new ArrayList<>();
        Domain sourceTarget = new Domain(source.getLanguage(), target.getLanguage(), entityType);
        candidates.addAll(fromDir(altPath).get(sourceTarget).get(data));
        Domain onlyDomain = new Domain(source.getLanguage(), target.getLanguage(), null);
        candidates.addAll(fromDir(altPath).get(onlyDomain).get(data));
        return filter(candidates, target);
    }

    /**
     * An immutable candidate translation. The constructor rejects a null text, a null script and a
     * confidence outside [0,1].
     */
    private static class Entry {
        final String text;
        final ISO15924 script;
        final double confidence;
        final boolean defaultConfidence;

        Entry(String text, ISO15924 script, double confidence, boolean defaultConfidence) {
            if (text == null) {
                throw new IllegalArgumentException("Cannot have null name text.");
            }
            this.text = text;
            if (script == null) {
                throw new IllegalArgumentException("Cannot have null script.");
            }
            this.script = script;
            if (confidence < 0 || confidence > 1) {
                throw new IllegalArgumentException("Confidence value must be in [0,1].");
            }
            this.confidence = confidence;
            this.defaultConfidence = defaultConfidence;
        }


    }

    /**
     * Value-equal key for the library cache. A null entityType selects the generic dictionary for
     * the language pair.
     */
    private static class Domain {
        final LanguageCode source;
        final LanguageCode target;
        final Integer entityType;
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
            if (!(o instanceof Domain)) {
                return false;
            }
            Domain d = (Domain) o;
            // source and target must not be null; a null one throws NullPointerException here and
            // in hashCode.
            return source.equals(d.source) &&
                    target.equals(d.target) &&
                    (entityType == null ? d.entityType == null : entityType.equals(d.entityType));
        }
        @Override
        public int hashCode() {
            final int prime = 92821;
            int result = prime + source.hashCode();
            result = result * prime + target.hashCode();
            // A null entity type hashes like -1. An entity type of -1 would collide with null, but
            // equals still tells them apart.
            result = result * prime + (entityType == null ? -1 : entityType);
            return result;
        }
    }

    /**
     * Maps NFD-normalized source names to their candidate entries. Because put and get both
     * normalize, a precomposed "é" and "e" followed by a combining acute find the same entries.
     */
    private static class Dictionary {
        private static final Normalizer.Mode NORMAL_FORM = Normalizer.NFD;

        private final Map<String, List<Entry>> lookup;
        Dictionary(Map<String, List<Entry>> lookup) {
            this.lookup = lookup;
        }
        List<Entry> get(String input) {
            input = Normalizer.normalize(input, NORMAL_FORM);
            // Returns the stored list itself, not a copy; callers only read it.
            List<Entry> results = lookup.get(input);
            if (results == null) {
                return NO_RESULTS;
            }
            return results;
        }
        void put(String input, Entry output) {
            input = Normalizer.normalize(input, NORMAL_FORM);
            List<Entry> results = lookup.get(input);
            if (results == null) {
                results = new ArrayList<>();
                lookup.put(input, results);
            }
            // Duplicates are judged by exact target text, which is not normalized. The error
            // message shows the key in its NFD form.
            for (Entry result : results) {
                if (output.text.equals(result.text)) {
                    throw new InitializationException("Duplicate Entry for " + input + ", " + output.text);
                }
            }
            results.add(output);
            // Runs after each add, for the new entry's script only, so loading fails at the first
            // line that pushes that script's sum under this key above 1.
            semanticsCheck(results, output.script);
        }
    }
}
