package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.google.common.cache.CacheBuilder;
import com.dorrolia.shaded.com.google.common.cache.CacheLoader;
import com.dorrolia.shaded.com.google.common.cache.LoadingCache;
import com.dorrolia.shaded.com.ibm.icu.text.BreakIterator;
import com.dorrolia.shaded.com.ibm.icu.text.RuleBasedBreakIterator;
import com.dorrolia.util.LanguageCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.charset.StandardCharsets;

/**
 * Basic data for breaking by language.
 */
public class LanguageData {
    /**
     * One shared cache with no eviction. Each compiled rule file is loaded once, and all
     * LanguageData objects given the same path get the same iterator instance.
     */
    private static final LoadingCache<String, RuleBasedBreakIterator> RBBI_CACHE = CacheBuilder.newBuilder().build(new RBBICacheLoader());

    private LanguageCode language;
    private BreakIterator breaker;
    private BreakIterator abbrevBreaker;
    private Patterns patterns;

    /**
     * Constructor.
     * @param language one of the languages sharing the profile.
     * @param rulesPath class path reference to compiled break rules, or null.
     * @param abbrevRulesPath class path reference to compiled abbreviation break rules, or null.
     * @param subtokenRulesPath might be null: rules for sub tokens, separated by tabs.
     */
    public LanguageData(LanguageCode language,
                        String rulesPath,
                        String abbrevRulesPath,
                        String subtokenRulesPath) {
        this.language = language;
        this.patterns = new Patterns();
        try {
            if (rulesPath != null) {
                // Through getUnchecked, a RosetteRuntimeException from the loader reaches the
                // caller wrapped in Guava's UncheckedExecutionException.
                breaker = RBBI_CACHE.getUnchecked(rulesPath);
            }
            if (abbrevRulesPath != null) {
                abbrevBreaker = RBBI_CACHE.getUnchecked(abbrevRulesPath);
            }
            if (subtokenRulesPath != null) {
                readSubtokenRulesFile(subtokenRulesPath, LanguageData.class, patterns);
            }
        } catch (IOException e) {
            throw new RosetteRuntimeException("Error reading break rules", e);
        }
    }

    /**
     * Final and empty, so subclasses cannot add finalization.
     */
    @Override
    protected final void finalize() {
    }

    private static final class RBBICacheLoader extends CacheLoader<String, RuleBasedBreakIterator> {

        @Override
        public RuleBasedBreakIterator load(String path) {
            // The path is resolved relative to this class's package unless it starts with '/'.
            InputStream stream = LanguageData.class.getResourceAsStream(path);
            if (stream == null) {
                throw new RosetteRuntimeException("Missing rule file in classpath: " + path);
            }
            try (InputStream in = stream) {
                return RuleBasedBreakIterator.getInstanceFromCompiledRules(in);
            } catch (IOException e) {
                throw new RosetteRuntimeException("Error reading break rules: " + path, e);
            }
        }
    }
    /**
     * Read rules in a resource relative to the ref class into Patterns.
     * @param path where to find the rules.
     * @param refClass reference class for resource path
     * @param patterns the rules to store into.
     * @throws IOException if there is a problem reading.
     */
    public static void readSubtokenRulesFile(String path, Class<?> refClass, Patterns patterns) throws IOException {
        InputStream stream = refClass.getResourceAsStream(path);
        if (stream == null) {
            throw new RosetteRuntimeException("Missing rule file in classpath: " + path);
        }
        try (InputStream in = stream) {
            readSubtokenRules(patterns, in, path);
        }
    }

    /**
     * Line format: integer rule status, a tab, then a regex with surrounding blanks trimmed. Blank
     * lines and lines starting with '#' are skipped.
     */
    private static void readSubtokenRules(Patterns patterns, InputStream stream, String pathForErrorMessages)
            throws IOException {
        InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
        LineNumberReader lineReader = new LineNumberReader(reader);
        String line;
        int lineno = 0;
        while ((line = lineReader.readLine()) != null) {
            lineno++;
            if (line.isEmpty()) {
                continue;
            }
            // A byte order mark is stripped only from the first line.
            if (lineno == 1 && line.charAt(0) == '\uFEFF') {
                line = line.substring(1);
            }
            if (line.startsWith("#")) {
                continue;
            }
            int tabx = line.indexOf('\t');
            // -1 means there is no tab; 0 means the rule number is empty.
            if (tabx < 1) {
                throw new RosetteRuntimeException("subtoken rule has no tab or starts with tab in " + pathForErrorMessages);
            }
            String ruleNumberString = line.substring(0, tabx);
            String ruleString = line.substring(tabx + 1).trim();
            // A non-numeric rule number throws NumberFormatException.
            int ruleNumber = Integer.parseInt(ruleNumberString);
            patterns.add(ruleNumber, ruleString);
        }
        // After this, add must not be called on patterns again.
        patterns.complete();
    }

    /**
     * Read subtoken rules into patterns.
     * @param stream stream of characters, raw patterns.
     * @param pathForErrorMessages for diagnostics.
     * @return patterns, already complete.
     * @throws IOException if there is a problem reading.
     */
    public static Patterns readSubtokenRules(InputStream stream, String pathForErrorMessages) throws IOException {
        Patterns patterns = new Patterns();
        readSubtokenRules(patterns, stream, pathForErrorMessages);
        return patterns;
    }

    public LanguageCode getLanguage() {
        return language;
    }

    public BreakIterator getBreaker() {
        return breaker;
    }

    public BreakIterator getAbbrevBreaker() {
        return abbrevBreaker;
    }

    /**
     * Builds new matchers on every call.
     */
    public SubtokenMatchers getSubtokenMatchers() {
        return patterns.createSubtokenMatchers();
    }
}
