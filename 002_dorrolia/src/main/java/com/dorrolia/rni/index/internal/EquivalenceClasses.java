package com.dorrolia.rni.index.internal;

import com.dorrolia.internal.util.Openable;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.names.util.DataFileConfiguration;
import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.rni.match.InitializationException;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;
import com.dorrolia.util.Pathnames;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds instances of EquivalenceClasses for the given language files so they don't have to be
 * continually reloaded once the calling class instantiates one.
 */
public final class EquivalenceClasses {
    private static final Params PARAM = ParameterProfile.getStaticParameterSet(Params.class);

    /**
     * Parameters used to determine the path where equivalence classes are stored.
     */
    public static class Params extends StaticParameterSet {
        /**
         * Path (relative to Pathnames.getBTRootDirectory()) where equivalence classes are stored.
         */
        String equivalenceClassesPath;

        @Override
        protected void setUp() {
            this.equivalenceClassesPath = getString("equivalenceClassesPath");
        }
    }

    /**
     * Known equivalence classes indexed by equivalence class path.
     */
    private static final Map<String, EquivalenceClasses> INSTANCES = new ConcurrentHashMap<>();

    /**
     * Cache of which equivalence classes have been loaded.
     */
    private final Map<LanguageCode, LanguageClasses> ecCache = new ConcurrentHashMap<>();

    /**
     * Cache of which type-specific equivalence classes have been loaded.
     */
    private final Map<Integer, Map<LanguageCode, LanguageClasses>> typeECCache = new ConcurrentHashMap<>();

    /**
     * Empty language classes (for languages that have no equivalence classes).
     */
    private final LanguageClasses emptyLanguageClasses = new LanguageClasses();

    /**
     * Configuration file describing where the equivalence class data is located.
     */
    private final DataFileConfiguration ecConfig;

    /**
     * Constructor.
     *
     * @param cfg where the equivalence class data is located.
     */
    private EquivalenceClasses(DataFileConfiguration cfg) {
        this.ecConfig = cfg;
    }

    /**
     * Get the EquivalenceClasses instance for the given path.
     *
     * @param equivalenceClassesPath the EquivalenceClass path
     * @return EquivalenceClasses instance
     */
    public static EquivalenceClasses get(String equivalenceClassesPath) {
        // A null path falls back to the configured default, so null and the default share one
        // cached instance.
        if (equivalenceClassesPath == null) {
            equivalenceClassesPath = PARAM.equivalenceClassesPath;
        }

        // Check if we have already loaded this equivalence class data.
        EquivalenceClasses ret = INSTANCES.get(equivalenceClassesPath);
        if (ret != null) {
            return ret;
        }

        // Prevent multiple threads from loading the same data.
        synchronized (INSTANCES) {
            // Check again if data was loaded while this thread was blocked.
            ret = INSTANCES.get(equivalenceClassesPath);
            if (ret != null) {
                return ret;
            }

            // Load data and cache for future use.
            ret = new EquivalenceClasses(DataFileConfiguration.getConfiguration(new Pathnames().getBTRootDirectory(),
                    equivalenceClassesPath));
            INSTANCES.put(equivalenceClassesPath, ret);

            return ret;
        }
    }

    /**
     * Replace the current configuration with dir, or drop it if dir is null.
     *
     * @param equivalenceClassesPath the EquivalenceClass path
     * @param dir                    the contents of the new configuration
     */
    public static void replaceConfiguration(String equivalenceClassesPath, Map<String, Openable> dir) {
        if (equivalenceClassesPath == null) {
            equivalenceClassesPath = PARAM.equivalenceClassesPath;
        }
        synchronized (INSTANCES) {
            // Removing the entry makes the next get reload from disk; instances already handed out
            // keep their old data.
            if (dir == null) {
                INSTANCES.remove(equivalenceClassesPath);
            } else {
                INSTANCES.put(equivalenceClassesPath, new EquivalenceClasses(
                        new DataFileConfiguration("replacement for " + equivalenceClassesPath, dir)));
            }
        }
    }

    /**
     * Ensures that LanguageClasses have been loaded for the language.
     *
     * @param code the language.
     * @return the LanguageClasses instance for language (loaded if necessary).
     */
    private LanguageClasses ensureLoad(LanguageCode code) {
        // Unlocked fast path; the recheck under the lock below keeps a language from being loaded
        // twice.
        LanguageClasses ret = ecCache.get(code);
        if (ret != null) {
            return ret;
        }

        // Prevent multiple threads from attempting to load the same language twice.
        synchronized (this) {
            ret = ecCache.get(code);
            if (ret != null) {
                return ret;
            }

            try {
                ret = new LanguageClasses(code);
            } catch (IOException e) {
                throw new InitializationException(
                        "Could not load equivalence classes for '" + code.ISO639_3() + "' from " + ecConfig.getPath(),
                        e);
            } catch (NotFound e) {
                // A missing file is cached as the shared empty instance so later lookups do not
                // retry the open.
                ret = emptyLanguageClasses;
            }
            ecCache.put(code, ret);
            return ret;
        }
    }

    /**
     * Ensures that LanguageClasses have been loaded for the language and type.
     * If type is -1, calls ensureLoad(LanguageCode).
     *
     * @param code the language.
     * @param type the type (or -1)
     * @return the LanguageClasses instance for language and type (loaded if necessary).  This will be the
     * only classes instance if the language has no or empty type-specific ECs and the concatenation of
     * the type-specific and default ECs otherwise.  The latter will fail if they turn out not to be
     * disjoint, i.e. if one type-specific EC has a normal form that matches a non-normal form in a default
     * EC or vice versa.
     */
    private LanguageClasses ensureLoad(LanguageCode code, int type) {
        if (type == -1) {
            return ensureLoad(code);
        }
        Map<LanguageCode, LanguageClasses> typeClasses = typeECCache.get(type);
        // The per-type map is created once under the lock so two threads cannot install different
        // maps and lose entries.
        if (typeClasses == null) {
            // Prevent type hash corruption.
            synchronized (this) {
                typeClasses = typeECCache.get(type);
                if (typeClasses == null) {
                    typeClasses = new ConcurrentHashMap<>();
                    typeECCache.put(type, typeClasses);
                }
            }
        }

        LanguageClasses typeRet = typeClasses.get(code);
        if (typeRet != null) {
            return typeRet;
        }

        // Prevent multiple threads from attempting to load the same language+type twice.
        synchronized (this) {
            typeRet = typeClasses.get(code);
            if (typeRet != null) {
                return typeRet;
            }

            try {
                typeRet = new LanguageClasses(code, type);
            } catch (IOException e) {
                throw new InitializationException(
                        "Could not load equivalence classes for '" + code.ISO639_3() + "' and '" +
                                NEConstants.toString(type) + "' from " + ecConfig.getPath(), e);
            } catch (NotFound e) {
                typeRet = emptyLanguageClasses;
            }

            // Called while holding this lock; ensureLoad(code) also synchronizes on this, which is
            // fine because Java monitors are reentrant.
            LanguageClasses ret = ensureLoad(code);
            // With no type-specific entries the default classes are shared as-is rather than
            // copied.
            if (typeRet.isEmpty()) {
                typeRet = ret;
            } else if (!ret.isEmpty()) {
                // This will fail if the type and default ECs are not disjoint.
                typeRet.join(ret);
                ensureDisjoint(typeRet.getLanguageMap(), code, type, true);
            }

            typeClasses.put(code, typeRet);
            return typeRet;
        }
    }

    /**
     * Perform equivalence class-based string matching.
     *
     * @param charNormed a string that is already char-normalised and space-normalised
     * @param lang       a LanguageCode (not ISOCode) instance that contains valid equivalence class data
     * @param type       the type (or -1 for the default ECs only)
     * @return a char-normed string with equivalence classes applied in case the string
     * is in an equivalence class, otherwise charNormed itself
     */
    public String matchECs(String charNormed, LanguageCode lang, int type) {
        LanguageClasses classes = ensureLoad(lang, type);
        // ensureLoad never returns null in the shown code; missing data yields the empty instance
        // instead.
        if (classes == null) {
            return charNormed;
        }

        // Rebuilds the string token by token, copying the separator characters between tokens so
        // the original spacing is kept. E.g. "a  b" with map b->c gives "a  c".
        StringBuilder recomposer = new StringBuilder();
        int currentChar = 0;
        Map<String, String> map = classes.getLanguageMap();
        for (String tok : NameStringNormalizer.tokenize(charNormed)) {
            if (0 == tok.length()) {
                continue;
            } // should never happen
            char c = tok.charAt(0);
            // Skips to the token's first character; this relies on tokens appearing in charNormed
            // in order and unaltered.
            while (c != charNormed.charAt(currentChar)) {
                recomposer.append(charNormed.charAt(currentChar++));
            }
            String match = map.get(tok);
            if (match == null) {
                recomposer.append(tok);
            } else {
                recomposer.append(match);
            }
            currentChar += tok.length();
        }
        // Appends whatever trails the last token.
        recomposer.append(charNormed.substring(currentChar));

        return recomposer.toString();
    }

    private static String getDataKey(LanguageCode lang, int type) {
        // Key is the ISO 639-3 code alone for the default ECs, or code plus "_" plus the type name
        // for typed ECs.
        return lang.ISO639_3() + (type == -1 ? "" : "_" + NEConstants.toString(type));
    }

    /**
     * A RuntimeException thrown if a LanguageClasses
     * instance has non-disjoint normal and EC forms.
     */
    static final class NonDisjointEquivalenceClassException extends RuntimeException {
        NonDisjointEquivalenceClassException(String msg) {
            super(msg);
        }
    }

    private void ensureDisjoint(Map<String, String> map, LanguageCode lang, int type,
                                boolean langAndType) {
        // Rejects any entry whose variant is also some class's normal form, since mapping would
        // then depend on which form was hit first.
        if (!Collections.disjoint(map.keySet(), map.values())) {
            // One or more ECs is such that one normal form matches a
            // (normed) EC form, so the ECs are rejected.
            String msg;
            if (langAndType) {
                msg = "Equivalence class found whose normal form is a variant of another " +
                        "equivalence class between the ECs in " + ecConfig.getName(getDataKey(lang, type)) +
                        " and the non-typed ECs in " + ecConfig.getName(lang.ISO639_3());
            } else {
                msg = "Equivalence class found whose normal form is a variant of another " +
                        "equivalence class in " + ecConfig.getName(getDataKey(lang, type));
            }
            throw new NonDisjointEquivalenceClassException(msg);
        }
    }

    /**
     * Equivalence classes loaded for one language, optionally
     * restricted to one type.
     */
    private class LanguageClasses {
        private Map<String, String> map = new HashMap<>();
        private final LanguageCode lang;
        private final ISO15924 script;
        private final int type;

        /**
         * Load the type-specific ECs for code and type, if they exist.
         */
        @SuppressWarnings("deprecation")
        LanguageClasses(LanguageCode code, int type) throws IOException, NotFound {
            assert type != -1;
            this.lang = code;
            // Script is fixed to Zyyy for normalization regardless of the language.
            this.script = ISO15924.Zyyy;
            this.type = type;
            loadECs(code.ISO639_3() + "_" + NEConstants.toString(type));
        }

        /**
         * Load the default ECs for code, if they exist.
         */
        @SuppressWarnings("deprecation")
        LanguageClasses(LanguageCode code) throws IOException, NotFound {
            this.lang = code;
            this.script = ISO15924.Zyyy;
            this.type = -1;
            loadECs(code.ISO639_3());
        }

        /**
         * Initialize an empty (and irreplaceable) LanguageClasses instance for languages
         * with no ECs for themselves or their data keys.
         */
        LanguageClasses() {
            // The empty map is immutable, so join must never be called on the shared empty
            // instance; ensureLoad(code, type) only joins non-empty instances.
            this.map = Collections.emptyMap();
            this.lang = null;
            this.script = null;
            this.type = -1;
        }

        private void loadECs(String dataKey) throws NotFound, IOException {
            try (Reader ecReader = ecConfig.open(dataKey)) {
                if (ecReader == null) {
                    throw new NotFound();
                }

                try (BufferedReader in = new BufferedReader(ecReader)) {
                    String line = null;
                    String currentNormalForm = null;
                    // number of entries in the current EC.
                    int ecCount = 0;
                    while ((line = in.readLine()) != null) {
                        line = line.trim();
                        if (line.isEmpty()) {
                            continue;
                        }
                        if (line.charAt(0) == '#') {
                            continue;
                        }
                        // A line like "[x]" starts a new class; a lone "[" is too short and is
                        // read as a member.
                        if ((line.length() > 1) && (line.charAt(0) == '[') &&
                                (line.charAt(line.length() - 1) == ']')) {
                            // a normal form
                            if ((ecCount < 2) && (currentNormalForm != null)) {
                                throw new InitializationException(
                                        "Equivalence class [" + currentNormalForm + "] in " +
                                                ecConfig.getName(dataKey) + " has no members");
                            }
                            ecCount = 0;
                            currentNormalForm = line.substring(1, line.length() - 1);
                            currentNormalForm =
                                    NameStringNormalizer.charNormalize(currentNormalForm, lang, script, type);
                            if (NameStringNormalizer.tokenize(currentNormalForm).length > 1) {
                                throw new InitializationException(
                                        "Normal form entry \"" + line + "\" in " + ecConfig.getName(dataKey) +
                                                " contains multiple tokens");
                            }
                        } else {
                            if (currentNormalForm == null) {
                                throw new InitializationException(
                                        "Name entry before equivalence class normal form in " +
                                                ecConfig.getName(dataKey) + " beginning with \"" + line + "\"");
                            }
                            String normalizedLine = NameStringNormalizer.charNormalize(line, lang, script, type);
                            if (NameStringNormalizer.tokenize(normalizedLine).length > 1) {
                                throw new InitializationException(
                                        "Equivalence class entry \"" + line + "\" in " +
                                                ecConfig.getName(dataKey) + " contains multiple tokens");
                            }
                            // A variant repeated in a later class overwrites the earlier mapping
                            // without error.
                            map.put(normalizedLine, currentNormalForm);
                        }
                        ecCount++;
                    }
                    // Repeats the member check for the last class in the file, which no following
                    // header triggers.
                    if ((ecCount < 2) && (currentNormalForm != null)) {
                        throw new InitializationException(
                                "Equivalence class [" + currentNormalForm + "] in " +
                                        ecConfig.getName(dataKey) + " has no members");
                    }
                    ensureDisjoint(map, lang, type, false);
                }
            }
        }

        /**
         * Join the data from this LanguageClasses
         * instance with dflt; if there are duplicate keys, the keys here
         * win.
         */
        void join(LanguageClasses dflt) {
            // Copies the default map first, then overlays this one, so on duplicate keys this
            // map's values win.
            Map<String, String> newMap = new HashMap<>(dflt.map);
            newMap.putAll(map);
            this.map = newMap;
        }

        /**
         * Does the map have any entries?
         */
        boolean isEmpty() {
            return map.isEmpty();
        }

        /**
         * Returns the map.
         */
        Map<String, String> getLanguageMap() {
            return this.map;
        }
    }

    /**
     * NotFound is a sentinel exception indicating that the requested
     * LanguageClasses were not found.
     */
    private static final class NotFound extends Exception {
    }
}
