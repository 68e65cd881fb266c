package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.FSTTokenizer;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.LicenseChecker;
import com.dorrolia.rosette.RosetteException;
import com.dorrolia.rosette.RosetteUnsupportedLanguageException;
import com.dorrolia.shaded.com.google.common.collect.Maps;
import com.dorrolia.shaded.com.ibm.icu.text.RuleBasedBreakIterator;
import com.dorrolia.shaded.org.apache.commons.io.IOUtils;
import com.dorrolia.shaded.org.apache.commons.io.input.BOMInputStream;
import com.dorrolia.util.LanguageCode;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A factory for tokenizers that use ICU.
 */
public class ICUTokenizerFactory {

    /**
     * Configuration options for the factory.
     */
    public enum Options {
        /**
         * If "true", the tokenizer will use  the Unicode NFKC normalizer. Otherwise use a trivial normalizer.
         */
        UNICODE_NORMALIZATION,
        /**
         * Value to use for the ordinary token type. Defaults to "&lt;ALNUM&gt;".
         */
        ORDINARY_TOKEN_TYPE,
        /**
         * If "true", the tokenizer will use the FST-based tokenizer. Otherwise
         * use the generic rule-based tokenizer.
         */
        FST_TOKENIZE,
        /**
         * A URI of a FST tokenizer model. This option is used when FST_TOKENIZE is "true".
         */
        TOKENIZATION_FST_URI,
        /**
         * If "true", the tokenizer uses case-sensitive breaking rules. Defaults to true.
         */
        CASE_SENSITIVE
    }

    private static final Logger LOG = LoggerFactory.getLogger(ICUTokenizerFactory.class);

    /**
     * matches() requires the whole line to match, so the directive must start the line. Group 1 is
     * the path, resolved against the including file's directory.
     */
    private static final Pattern INCLUDE_PARSE_PATTERN = Pattern.compile("!!btinclude\\s+(.*)$");

    /**
     * subrules is null when no subrules file was given.
     */
    private static class WordRuleIterators {
        final RuleBasedBreakIterator rules;
        final Patterns subrules;

        WordRuleIterators(RuleBasedBreakIterator rules, Patterns subrules) {
            this.rules = rules;
            this.subrules = subrules;
        }
    }

    /**
     * Case sensitivity is part of the key, so case-sensitive and case-insensitive rule sets for
     * one language are kept apart.
     */
    private static class LangCaseKey {
        private final LanguageCode language;
        private final boolean caseSensitive;

        LangCaseKey(LanguageCode language, boolean caseSensitive) {
            this.language = language;
            this.caseSensitive = caseSensitive;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            LangCaseKey that = (LangCaseKey) o;
            return Objects.equals(caseSensitive, that.caseSensitive) &&
                    Objects.equals(language, that.language);
        }

        @Override
        public int hashCode() {
            return Objects.hash(language, caseSensitive);
        }
    }

    private final LicenseChecker licenseChecker;

    /**
     * Concurrent map, so rule definitions and create() calls may run on different threads.
     */
    private ConcurrentMap<LangCaseKey, WordRuleIterators> customWordBreakSets;

    /**
     * Builds the factory.
     *
     * @param licenseChecker an object that can do license checking for {@code create()} calls on the
     *                       constructed object.
     */
    public ICUTokenizerFactory(LicenseChecker licenseChecker) {
        this.licenseChecker = licenseChecker;
        customWordBreakSets = Maps.newConcurrentMap();
    }

    /**
     * Returns a {@code List} of supported languages.
     * @return a {@code List} of supported languages.
     */
    public static List<LanguageCode> getSupportedLanguages() {
        return BreakerFactory.getSupportedLanguages();
    }

    /**
     * Returns true if the given language is supported.
     *
     * @param lang the language to be checked.
     * @return true if the given language is supported.
     */
    public static boolean isLanguageSupported(LanguageCode lang) {
        return BreakerFactory.isLanguageSupported(lang);
    }

    private static String readWithIncludes(Path rulesPath) throws IOException {
        // Made absolute so that getParent() has a value even for a bare file name, such as
        // "rules.txt".
        rulesPath = rulesPath.toAbsolutePath();
        List<String> lines;
        // BOMInputStream drops a leading UTF-8 byte order mark so that it does not end up in
        // the rule text.
        try (InputStream is = new BOMInputStream(new FileInputStream(rulesPath.toFile()))) {
            lines = IOUtils.readLines(is, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOG.error(String.format("Failed to read %s.", rulesPath), e);
            throw e;
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (String line : lines) {
            Matcher matcher = INCLUDE_PARSE_PATTERN.matcher(line);
            if (matcher.matches()) {
                String toInclude = matcher.group(1);
                Path parent = rulesPath.getParent();
                assert parent != null;
                Path includePath = parent.resolve(toInclude);
                // Included text replaces the directive line and is read recursively, so includes
                // may nest. A newline is still appended after it.
                stringBuilder.append(readWithIncludes(includePath));
            } else {
                stringBuilder.append(line);
            }
            stringBuilder.append('\n');
        }
        return stringBuilder.toString();
    }

    /**
     * Defines custom rules supported by {@link DefaultBufferWordBreaker} for the given language
     * using the given path.
     *
     * @param language the language to use the given rules for.
     * @param caseSensitive whether or not matching should be case sensitive.
     * @param rulesPath the path to the rules file.
     * @param subrulesPath the path to the subrules file.
     * @throws IOException in the case of any underlying IO errors.
     */
    public void defineCustomWordBreakRules(LanguageCode language,
                                           boolean caseSensitive,
                                           Path rulesPath,
                                           Path subrulesPath) throws IOException {
        Patterns subrules = null;
        String rulesString = readWithIncludes(rulesPath);
        // The rules are compiled here, so rule syntax errors surface when rules are defined rather
        // than when a tokenizer is created.
        RuleBasedBreakIterator rules = new RuleBasedBreakIterator(rulesString);
        if (subrulesPath != null) {
            // TODO: support includes
            try (InputStream is = Files.newInputStream(subrulesPath)) {
                subrules = LanguageData.readSubtokenRules(is, subrulesPath.toString());
            } catch (IOException e) {
                LOG.error(String.format("Failed to read %s.", subrulesPath.toString()), e);
                throw e;
            }
        }
        WordRuleIterators wordRuleIterators = new WordRuleIterators(rules, subrules);
        // Defining rules again for the same language and case sensitivity replaces the earlier
        // set.
        customWordBreakSets.put(new LangCaseKey(
                com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.Configuration.getCanonicalLanguage(language),
                caseSensitive), wordRuleIterators);
    }


    /**
     * Builds a tokenizer using the specified {@code Reader} and {@code LanguageCode}.
     *
     * @param input the input to tokenize.
     * @param languageCode the language detected for the input.
     * @param options A hash of option keys and their corresponding values.
     * Option defaults if not supplied:
     * <br> ICUTokenizerFactory.Options.UNICODE_NORMALIZATION &nbsp;: FALSE or equivalent
     * <br> ICUTokenizerFactory.Options.ORDINARY_TOKEN_TYPE &nbsp;: "&lt;ALNUM&gt;"
     * <br> ICUTokenizerFactory.Options.FST_TOKENIZE &nbsp;: FALSE or equivalent
     * <br> ICUTokenizerFactory.Options.TOKENIZATION_FST_URI &nbsp;: the bundled model for the language
     * <br> ICUTokenizerFactory.Options.CASE_SENSITIVE &nbsp;: TRUE or equivalent
     * @return a new Tokenizer
     * @throws RosetteException if the language is not supported or a license cannot be obtained.
     */
    public Tokenizer create(Reader input, LanguageCode languageCode, Map<Options, String> options) throws RosetteException {
        return create(input, languageCode, options, true);
    }

    protected Tokenizer create(Reader input, LanguageCode languageCode, Map<Options, String> options, boolean checkLicense)
            throws RosetteException {
        // The language is checked before the license, so an unsupported language throws without
        // consulting the license manager.
        if (!isLanguageSupported(languageCode)) {
            throw new RosetteUnsupportedLanguageException(languageCode, "Unsupported language.");
        }

        if (checkLicense) {
            // Check that the language is licensed.
            licenseChecker.getLicenseManager().checkLanguage(languageCode, 1, true);
        }

        boolean caseSensitive = true;
        if (options != null && options.containsKey(Options.CASE_SENSITIVE)) {
            // parseBoolean yields false for anything but "true" in any case, including null, so a
            // present but empty value turns case sensitivity off.
            caseSensitive = Boolean.parseBoolean(options.get(Options.CASE_SENSITIVE));
        }

        BreakerFactory breakerFactory = new BreakerFactory();
        if (options != null && options.containsKey(Options.FST_TOKENIZE) && Boolean.parseBoolean(options.get(Options.FST_TOKENIZE))) {
            // The FST path has its own language list on top of the general support check.
            if (!com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.Configuration.TOKENIZER_LANGUAGES.contains(languageCode)) {
                throw new RosetteUnsupportedLanguageException(languageCode, "Unsupported FST language.");
            }

            // This path reads only CASE_SENSITIVE, FST_TOKENIZE and TOKENIZATION_FST_URI. The
            // token type and normalization options are ignored.
            FSTTokenizer tokenizer = new FSTTokenizer();
            tokenizer.setSentenceBreaker(breakerFactory.createBufferSentenceBreaker(languageCode, caseSensitive));
            String uri = options.get(Options.TOKENIZATION_FST_URI);
            // The default model is chosen by the ISO 639-3 code. For a code of "deu" the URI is
            // "classpath:deu/tokenize.sbn.gz". Case-insensitive English has its own model.
            if (uri == null) {
                if ((languageCode == LanguageCode.ENGLISH) && !caseSensitive) {
                    uri = "classpath:eng/tokenize-uc.sbn.gz";
                } else {
                    uri = "classpath:" + languageCode.ISO639_3() + "/tokenize.sbn.gz";
                }
            }
            try {
                // Only the URI syntax is checked at this point.
                tokenizer.setFST(new URI(uri));
            } catch (URISyntaxException e) {
                throw new RosetteException("Invalid tokenization FST URI " + uri);
            }

            tokenizer.setReader(input);
            return tokenizer;
        } else {
            GenericTokenizer tokenizer = new GenericTokenizer();
            tokenizer.setSentenceBreaker(breakerFactory.createBufferSentenceBreaker(languageCode, caseSensitive));
            LangCaseKey customKey = new LangCaseKey(
                    com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.Configuration.getCanonicalLanguage(languageCode),
                    caseSensitive);
            WordRuleIterators custom = customWordBreakSets.get(customKey);
            // Custom rules take precedence over the built-in word breaker for the same language
            // and case sensitivity.
            if (custom != null) {
                tokenizer.setWordBreaker(new DefaultBufferWordBreaker(custom.rules,
                        custom.subrules == null ? null : custom.subrules.createSubtokenMatchers()));
            } else {
                tokenizer.setWordBreaker(breakerFactory.createBufferWordBreaker(languageCode, caseSensitive));
            }

            String ordinaryTokenType = GenericTokenizer.DEFAULT_ORDINARY_TOKEN_TYPE;
            boolean unicodeNormalization = false;

            if (options != null) {
                if (options.containsKey(Options.ORDINARY_TOKEN_TYPE)) {
                    // The value is used as given, even if the map holds null for this key.
                    ordinaryTokenType = options.get(Options.ORDINARY_TOKEN_TYPE);
                }
                if (options.containsKey(Options.UNICODE_NORMALIZATION)) {
                    unicodeNormalization = Boolean.parseBoolean(options.get(Options.UNICODE_NORMALIZATION));
                }
            }
            tokenizer.setOrdinaryTokenType(ordinaryTokenType);
            // These settings must be in place before initialize(), which reads them to choose the
            // normalizer.
            tokenizer.setUnicodeNormalization(unicodeNormalization);

            tokenizer.setReader(input);
            tokenizer.initialize();
            return tokenizer;
        }
    }

}
