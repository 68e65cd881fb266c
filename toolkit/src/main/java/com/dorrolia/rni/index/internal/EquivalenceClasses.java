package com.dorrolia.rni.index.internal;

import com.dorrolia.internal.util.Openable;
import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.names.util.DataFileConfiguration;
import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.rni.match.InitializationException;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Name-independent equivalence class handling.
 */
public final class EquivalenceClasses {
    /***
     * Params controlling the behavior of equivalence classes.
     */
    public static class Params extends StaticParameterSet {

        String equivalenceClassesPath;

        @Override
        protected void setUp() {
            equivalenceClassesPath = this.getString("equivalenceClassesPath");
        }
    }

    private static final Params PARAM = ParameterProfile.getStaticParameterSet(Params.class);

    /**
     * One instance per configuration path. A null path is replaced by the default before any
     * lookup, so the map never sees a null key.
     */
    private static final Map<String,EquivalenceClasses> INSTANCES =
            new ConcurrentHashMap<String, EquivalenceClasses>();

    /**
     * Untyped classes per language. A language with no data file maps to the shared empty
     * instance, so the missing file is looked up only once.
     */
    private final Map<LanguageCode,LanguageClasses> ecCache =
            new ConcurrentHashMap<LanguageCode,LanguageClasses>();

    /**
     * Keyed by entity type, then by language. Each value is already merged with the untyped
     * classes for that language.
     */
    private final Map<Integer,Map<LanguageCode,LanguageClasses>> typeECCache =
            new ConcurrentHashMap<Integer, Map<LanguageCode, LanguageClasses>>();

    /**
     * Shared by every language with no data. Its map is immutable, and it is never joined, because
     * the typed path swaps an empty result for the untyped one before calling join.
     */
    private final LanguageClasses emptyLanguageClasses = new LanguageClasses();

    private final DataFileConfiguration ecConfig;

    private EquivalenceClasses(DataFileConfiguration cfg) {
        ecConfig = cfg;
    }

    /**
     * Get an instance of the equivalence-class strategy. Instances are cached
     * per configuration path.
     *
     * @param equivalenceClassesPath the configuration path, or null for the default
     * @return
     *      An instance of the equivalence-class text processing strategy.
     */
    public static EquivalenceClasses get(String equivalenceClassesPath) {
        if (equivalenceClassesPath == null) {
            equivalenceClassesPath = PARAM.equivalenceClassesPath;
        }
        // Double-checked lookup. The unlocked read serves the common case, and the recheck under
        // the lock ensures only one instance is built per path.
        EquivalenceClasses ret = INSTANCES.get(equivalenceClassesPath);
        if (ret != null) {
            return ret;
        }
        synchronized (INSTANCES) {
            ret = INSTANCES.get(equivalenceClassesPath);
            if (ret != null) {
                return ret;
            }
            // No data is read here. Each language is loaded lazily on first use.
            ret = new EquivalenceClasses(DataFileConfiguration.getConfiguration(Pathnames.getOverlayRootDirectory(),
                    equivalenceClassesPath));
            INSTANCES.put(equivalenceClassesPath, ret);
            return ret;
        }
    }


    /**
     * Replace the configuration represented by {@link #get(String)} with a
     * new one.
     * @param equivalenceClassesPath the value to replace, or null for the default
     * @param dir the new configuration contents, or null to remove the cached instance.
     */
    public static void replaceConfiguration(String equivalenceClassesPath, Map<String, Openable> dir) {
        if (equivalenceClassesPath == null) {
            equivalenceClassesPath = PARAM.equivalenceClassesPath;
        }
        // A replacement starts with empty caches. Callers already holding the old instance keep
        // using it and its cached data.
        synchronized (INSTANCES) {
            if (dir == null) {
                INSTANCES.remove(equivalenceClassesPath);
            } else {
                INSTANCES.put(equivalenceClassesPath,
                        new EquivalenceClasses(new DataFileConfiguration("replacement for " + equivalenceClassesPath, dir)));
            }
        }
    }

    /**
     * Load and cache the default (non-type-specific) equivalence classes for
     * a particular language object.
     * @param code
     *      The language object whose equivalence classes are of interest. Cannot be null.
     * @return
     *          A language classes object (with actual data if the language has
     *          any support).
     * @throws InitializationException
     *          if data could not be loaded for the language because an unexpected
     *          exception was thrown.
     */
    @SuppressWarnings("PMD.UnnecessaryLocalBeforeReturn")
    private LanguageClasses ensureLoad(LanguageCode code) {
        LanguageClasses ret = ecCache.get(code);
        if (ret != null) {
            return ret;
        } else {
            synchronized (this) {
                ret = ecCache.get(code);
                if (ret != null) {
                    return ret;
                }
                // A missing file is cached as empty. A read failure is not cached, so a later call
                // tries the load again.
                try {
                    ret = new LanguageClasses(code);
                } catch (IOException e) {
                    throw new InitializationException("Could not load equivalence classes for '" +
                            code.ISO639_3() + "' from " + ecConfig.getPath(), e);
                } catch (NotFound e) {
                    ret = emptyLanguageClasses;
                }
                ecCache.put(code,ret);
                return ret;
            }
        }
    }

    /**
     * Load and cache type-specific equivalence classes for a particular
     * language object. The classes are a merge of the type-specific
     * classes (e.g. PER) with those of the default (untyped) classes,
     * with type-specific entries overriding default ones.
     * @param code
     *      The language object whose equivalence classes are of interest. Cannot be null.
     * @param type
     *      The entity type of equivalence classes to be used. May be -1 to
     *      indicate that default equivalence classes (those from the default
     *      classes file) should be returned.
     * @return
     *          A language classes object (with actual data if the language has
     *          any support).
     * @throws InitializationException
     *          if data could not be loaded for the language because an unexpected
     *          exception was thrown.
     */
    @SuppressWarnings("PMD.UnnecessaryLocalBeforeReturn")
    private LanguageClasses ensureLoad(LanguageCode code, int type) {
        if (type == -1) {
            return ensureLoad(code);
        }
        // Creates the per-type map lazily, under the same lock as the per-language loads.
        Map<LanguageCode, LanguageClasses> typeClasses = typeECCache.get(type);
        if (typeClasses == null) {
            synchronized (this) {
                typeClasses = typeECCache.get(type);
                if (typeClasses == null) {
                    typeClasses = new ConcurrentHashMap<LanguageCode, LanguageClasses>();
                    typeECCache.put(type, typeClasses);
                }
            }
        }
        LanguageClasses typeRet = typeClasses.get(code);
        if (typeRet != null) {
            return typeRet;
        }
        // Locks on this, as the untyped ensureLoad does. The lock is reentrant, so the nested call
        // below cannot deadlock.
        synchronized (this) {
            typeRet = typeClasses.get(code);
            if (typeRet != null) {
                return typeRet;
            }
            try {
                typeRet = new LanguageClasses(code, type);
            } catch (IOException e) {
                throw new InitializationException("Could not load equivalence classes for '" +
                        code.ISO639_3() + "' and '" + NEConstants.toString(type) + "' from " +
                        ecConfig.getPath(), e);
            } catch (NotFound e) {
                typeRet = emptyLanguageClasses;
            }
            LanguageClasses ret = ensureLoad(code);
            // With no typed data the untyped object is shared as is. With no untyped data the
            // typed one stands alone. Otherwise typed entries win: if untyped maps bill to william
            // and typed maps bill to billy, the merge maps bill to billy.
            if (typeRet.isEmpty()) {
                typeRet = ret;
            } else if (!ret.isEmpty()) {
                typeRet.join(ret);
                // The merge can make a variant of one file the normal form of the other, so
                // disjointness is checked again across both.
                ensureDisjoint(typeRet.getLanguageMap(), code, type, true);
            }
            typeClasses.put(code, typeRet);
            return typeRet;
        }
    }

    /**
     * Map all tokens in the name string to their normal forms, using the
     * type-specific equivalence classes merged with the default ones. Assumes that the
     * {@link NameStringNormalizer#tokenize(String)} function will not have to
     * unescape the token
     * @param charNormed
     *      The properly-cased, character-normalized name whose tokens
     *      are to be mapped. This string may be escaped.
     * @param lang
     *      The language of the text.
     * @param type
     *      The entity type of equivalence classes to be used. May be -1 to
     *      indicate that default equivalence classes (those from the default
     *      classes file) should be used.
     * @return
     *      The string with tokens mapped to their normal forms. This string may be escaped.
     * @throws InitializationException
     *      if the classes could not be loaded for some reason other than class-file-not-found.
     */
    public String matchECs(String charNormed, LanguageCode lang, int type) {
        final LanguageClasses classes = ensureLoad(lang,type);
        if (classes == null) {
            return charNormed;
        } else {
            StringBuilder recomposer = new StringBuilder();
            int currentChar = 0;
            final Map<String,String> map = classes.getLanguageMap();
            // Rebuilds the string: text between tokens is copied verbatim and each token is
            // replaced by its normal form if it has one. For example, "bill  smith" with bill
            // mapped to william becomes "william  smith".
            for (String tok : NameStringNormalizer.tokenize(charNormed)) {
                if (0 == tok.length()) {
                    continue;
                } else {
                    char c = tok.charAt(0);
                    // append any text skipped in tokenization
                    // we have to count on the fact that tokenize must not alter
                    // token in escape interpretation. It could throw the length
                    // off... and as written this code must have that property.
                    while (c != charNormed.charAt(currentChar)) {
                        recomposer.append(charNormed.charAt(currentChar++));
                    }
                    String match = map.get(tok);
                    if (match == null) {
                        recomposer.append(tok);
                    } else {
                        recomposer.append(match);
                    }
                    // Skips past the token itself, so the next scan starts right after it.
                    currentChar += tok.length();
                }
            }
            // Copies whatever follows the last token, such as trailing punctuation.
            recomposer.append(charNormed.substring(currentChar));
            return recomposer.toString();
        }
    }

    private static String getDataKey(LanguageCode lang, int type) {
        // Gives the ISO 639-3 code alone for the untyped file, or that code plus "_" and the type
        // name for a typed file.
        return lang.ISO639_3() + (type == -1 ? "" : "_" + NEConstants.toString(type));
    }

    private void ensureDisjoint(Map<String,String> map, LanguageCode lang, int type, boolean langAndType) {
        // A normal form that is also a variant key would need two lookups to resolve. So a pair
        // such as a mapped to b and b mapped to c is rejected.
        if (!Collections.disjoint(map.keySet(), map.values())) {
            String msg;
            if (langAndType) {
                msg = "Equivalence class found whose normal form is a variant of another equivalence class between the ECs in " +
                        ecConfig.getName(getDataKey(lang, type)) +
                        " and the non-typed ECs in " + ecConfig.getName(lang.ISO639_3());
            } else {
                msg = "Equivalence class found whose normal form is a variant of another equivalence class in " +
                        ecConfig.getName(getDataKey(lang, type));
            }
            throw new NonDisjointEquivalenceClassException(msg);
        }
    }

    private static final class NotFound extends Exception {
    }

    static final class NonDisjointEquivalenceClassException extends RuntimeException {
        NonDisjointEquivalenceClassException(String msg) {
            super(msg);
        }
    }

    /**
     * Maps each variant token to its class's normal form. It is an inner class so it can read the
     * outer configuration.
     */
    private class LanguageClasses {

        private Map<String,String> map;
        private final LanguageCode lang;
        private final ISO15924 script;
        private final int type;

        /**
         * Load the type-specific equivalence classes for the language.
         * @param code
         *      The language to load classes for. Cannot be null.
         * @param type
         *      The type to load classes for. Cannot be -1.
         * @throws IOException
         *      if there is a failure in reading equivalence-class data for
         *      the language.
         * @throws NotFound
         *      if there is no type-specific equivalence class file for the language.
         * @throws AssertionError
         *      if type is -1.
         * @throws InitializationException
         *      if the classes for the language are malformed in some way
         */
        LanguageClasses(LanguageCode code, int type) throws IOException,NotFound {
            assert type != -1;
            this.map = new HashMap<String,String>();
            this.lang = code;
            this.script = ISO15924.Zyyy;
            this.type = type;
            loadECs(code.ISO639_3() + "_" + NEConstants.toString(type));
        }

        /**
         * Load the default (non-type-specific) equivalence classes for the language.
         * @param code
         *      The language to load classes for. Cannot be null.
         * @throws IOException
         *      if there is a failure in reading equivalence-class data for
         *      the language.
         * @throws NotFound
         *      if there is no default equivalence class file for the language.
         * @throws InitializationException
         *      if the classes for the language are malformed in some way
         */
        LanguageClasses(LanguageCode code) throws IOException,NotFound {
            this.map = new HashMap<String,String>();
            this.lang = code;
            this.script = ISO15924.Zyyy;
            this.type = -1;
            loadECs(code.ISO639_3());
        }

        /**
         * An empty set of classes, used when no data file exists.
         */
        LanguageClasses() {
            // Immutable empty map with no language or script. It is only read.
            map = Collections.emptyMap();
            lang = null;
            script = null;
            type = -1;
        }

        /**
         * Format: blank lines and lines starting with # are skipped. "[form]" opens a class, and
         * each later line is one variant of it. "[william]" then "bill" and "will" maps both to
         * william. The normal form itself is not a key.
         */
        private void loadECs(String dataKey) throws NotFound, IOException {
            try (Reader r = ecConfig.open(dataKey)) {
                // A null reader means there is no file for this key, which callers treat as empty
                // data rather than an error.
                if (r == null) {
                    throw new NotFound();
                }
                try (BufferedReader input = new BufferedReader(r)) {
                    int ecCount = 0;
                    String currentNormalForm = null;
                    while (true) {
                        String line = input.readLine();
                        if (line == null) {
                            break;
                        }
                        line = line.trim();
                        if (line.isEmpty() || line.charAt(0) == '#') {
                            // handle comments and blank lines
                            continue;
                        } else if (line.length() > 1 && line.charAt(0) == '[' && line.charAt(line.length() - 1) == ']') {
                            // Closes the previous class before opening the next. The header counts
                            // as one entry, so a count below 2 means the class has no variants.
                            if (ecCount < 2 && currentNormalForm != null) {
                                throw new InitializationException(
                                        "Equivalence class [" + currentNormalForm + "] in " + ecConfig.getName(dataKey) +
                                                " has no members");
                            }
                            ecCount = 0;
                            currentNormalForm = line.substring(1, line.length() - 1);
                            // Normalized the same way as the variants and the text being matched,
                            // so lookups compare like with like.
                            currentNormalForm = NameStringNormalizer.charNormalize(currentNormalForm, lang, script, type);
                            if (NameStringNormalizer.tokenize(currentNormalForm).length > 1) {
                                throw new InitializationException(
                                        "Normal form entry \"" + line + "\" in " + ecConfig.getName(dataKey) +
                                                " contains multiple tokens");
                            }
                            // the normal form itself counts as the first entry
                            ecCount++;
                        } else if (currentNormalForm == null) {
                            throw new InitializationException("Name entry before equivalence class normal form in " +
                                    ecConfig.getName(dataKey) + " beginning with \"" + line + "\"");
                        } else {
                            // Track number of entries in each EC to detect empty ones
                            ecCount++;

                            // Check it is one token (no spaces not in a token for now; no entities/escaping)
                            String normalizedLine = NameStringNormalizer.charNormalize(line, lang, script, type);
                            if (NameStringNormalizer.tokenize(normalizedLine).length > 1) {
                                throw new InitializationException(
                                        "Equivalence class entry \"" + line + "\" in " + ecConfig.getName(dataKey) +
                                                " contains multiple tokens");
                            }

                            // A variant listed again under a later class overwrites the earlier
                            // mapping.
                            map.put(normalizedLine, currentNormalForm);

                        }
                    }
                    // The last class has no following header, so it is checked here.
                    if (ecCount < 2 && currentNormalForm != null) {
                        throw new InitializationException(
                                "Equivalence class [" + currentNormalForm + "] in " + ecConfig.getName(dataKey) +
                                        " has no members");
                    }
                    // Checks only this file. The typed and untyped merge is checked separately.
                    ensureDisjoint(map,lang,type,false);
                }
            }
        }

        /**
         * Builds a new map so the untyped object, which is shared through ecCache, is never
         * changed. Entries from this object override it.
         */
        void join(LanguageClasses dflt) {
            Map<String,String> newMap = new HashMap<String,String>(dflt.map);
            newMap.putAll(map);
            map = newMap;
        }

        boolean isEmpty() {
            return map.isEmpty();
        }

        Map<String,String> getLanguageMap() {
            return map;
        }
    }
}
