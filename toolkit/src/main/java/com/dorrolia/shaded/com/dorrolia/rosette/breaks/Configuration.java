/*
 * Maps a language code and a case-sensitivity flag to the resource paths of the sentence-break and
 * word-break rules, and answers which languages are supported from a fixed list. Everything is
 * static and stateless, so callers such as the breaker caches can call any method at any time and
 * in any order. Each configuration method builds its path suffix from the flag, then uses a switch
 * to pick a directory under "dicts/". It returns a new PerLanguageConfig holding a rule file, an
 * abbreviation file and a subtoken-rules file, with null for any that a language lacks. Languages
 * outside the switch get null or the shared default files, chosen by the caller's flag.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

import com.dorrolia.util.LanguageCode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Language/script/locale specifics on an explicit (hard coded) base.
 */
public final class Configuration {

    /**
     * Holds 42 codes, including UNKNOWN, so isLanguageSupported(UNKNOWN) is true. Every entry has
     * an explicit case in both switch methods below, so a language added here without matching
     * cases would reach their default branches instead.
     */
    private static final LanguageCode[] SUPPORTED_LANGUAGES = new LanguageCode[]{
            LanguageCode.ARABIC,
            LanguageCode.CATALAN,
            LanguageCode.CZECH,
            LanguageCode.DANISH,
            LanguageCode.DARI,
            LanguageCode.DUTCH,
            LanguageCode.ENGLISH,
            LanguageCode.ENGLISH_UPPERCASE,
            LanguageCode.ESTONIAN,
            LanguageCode.FINNISH,
            LanguageCode.FRENCH,
            LanguageCode.GERMAN,
            LanguageCode.GREEK,
            LanguageCode.HEBREW,
            LanguageCode.HUNGARIAN,
            LanguageCode.INDONESIAN,
            LanguageCode.ITALIAN,
            LanguageCode.KOREAN,
            LanguageCode.LATVIAN,
            LanguageCode.NORTH_KOREAN,
            LanguageCode.NORWEGIAN,
            LanguageCode.NORWEGIAN_BOKMAL,
            LanguageCode.NORWEGIAN_NYNORSK,
            LanguageCode.PERSIAN,
            LanguageCode.POLISH,
            LanguageCode.PORTUGUESE,
            LanguageCode.PUSHTO,
            LanguageCode.ROMANIAN,
            LanguageCode.RUSSIAN,
            LanguageCode.SERBIAN,
            LanguageCode.SLOVAK,
            LanguageCode.SOUTH_KOREAN,
            LanguageCode.SPANISH,
            LanguageCode.STANDARD_MALAY,
            LanguageCode.SWEDISH,
            LanguageCode.TAGALOG,
            LanguageCode.THAI,
            LanguageCode.TURKISH,
            LanguageCode.UKRAINIAN,
            LanguageCode.UNKNOWN,
            LanguageCode.URDU,
            LanguageCode.WESTERN_FARSI,
    };
    /**
     * Arrays.asList gives a fixed-size view backed by the array, and the unmodifiable wrapper
     * makes add, remove and set throw UnsupportedOperationException. No caller can change what is
     * supported.
     */
    private static final List<LanguageCode> SUPPORTED_LANGUAGES_LIST
            = Collections.unmodifiableList(Arrays.asList(SUPPORTED_LANGUAGES));

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private Configuration() {
        // noop
    }

    /**
     * @return the supported languages
     */
    public static List<LanguageCode> getSupportedLanguages() {
        // Returns the same shared list on every call rather than a copy, which is possible only
        // because the list cannot be modified.
        return SUPPORTED_LANGUAGES_LIST;
    }

    /**
     * @param lang the language to check
     * @return If there is break data for the language
     */
    public static boolean isLanguageSupported(LanguageCode lang) {
        // Linear scan with equals over the 42 entries. A null argument returns false rather than
        // throwing, which differs from the two configuration methods below.
        return SUPPORTED_LANGUAGES_LIST.contains(lang);
    }

    /**
     * @param language which language we need these files for
     * @param nullForUnsupported true if unsupported languages should return null
     * @param caseSensitive whether to use case-sensitive breaking
     * @return the per language data object
     */
    public static PerLanguageConfig getSentenceConfiguration(LanguageCode language, boolean nullForUnsupported,
            boolean caseSensitive) {
        PerLanguageConfig result;
        // For example, ENGLISH with caseSensitive false yields "dicts/en/sent-ci-BE.brk" and
        // "dicts/en/abbr-ci-BE.brk", and with true yields "dicts/en/sent-BE.brk" and
        // "dicts/en/abbr-BE.brk".
        String caseSensitiveSuffix = (caseSensitive) ? "-BE.brk" : "-ci-BE.brk";
        // Switching on a null enum throws NullPointerException before any case is tested.
        switch (language) {
        case ARABIC:
            // fall through
        case PERSIAN:
            // fall through
        case DARI:
            // fall through
        case PUSHTO:
            // fall through
        case URDU:
            // fall through
        case WESTERN_FARSI:
            // Six language codes share the ar rule files. In this method no branch supplies a
            // subtoken-rules path; the third argument is always null.
            result = new PerLanguageConfig("dicts/ar/sent" + caseSensitiveSuffix, "dicts/ar/abbr" + caseSensitiveSuffix, null);
            break;
        case ENGLISH:
            result = new PerLanguageConfig("dicts/en/sent" + caseSensitiveSuffix, "dicts/en/abbr" + caseSensitiveSuffix, null);
            break;
        case INDONESIAN:
            // fall through
        case STANDARD_MALAY:
            result = new PerLanguageConfig("dicts/id/sent" + caseSensitiveSuffix, "dicts/id/abbr" + caseSensitiveSuffix, null);
            break;
        case TAGALOG:
            result = new PerLanguageConfig("dicts/tl/sent" + caseSensitiveSuffix, "dicts/tl/abbr" + caseSensitiveSuffix, null);
            break;
        case SPANISH:
            result = new PerLanguageConfig("dicts/es/sent" + caseSensitiveSuffix, "dicts/es/abbr" + caseSensitiveSuffix, null);
            break;
        case ENGLISH_UPPERCASE:
            // Ignores caseSensitive and always uses the case-sensitive file names. The true and
            // false cache keys for this language therefore load configurations with identical
            // paths.
            result = new PerLanguageConfig("dicts/uen/sent-BE.brk", "dicts/uen/abbr-BE.brk", null);
            break;
        case RUSSIAN:
            result = new PerLanguageConfig("dicts/ru/sent" + caseSensitiveSuffix, "dicts/ru/abbr" + caseSensitiveSuffix, null);
            break;
        case ITALIAN:
            result = new PerLanguageConfig("dicts/it/sent" + caseSensitiveSuffix, "dicts/it/abbr" + caseSensitiveSuffix, null);
            break;
        case GERMAN:
            result = new PerLanguageConfig("dicts/de/sent" + caseSensitiveSuffix, "dicts/de/abbr" + caseSensitiveSuffix, null);
            break;
        case DUTCH:
            result = new PerLanguageConfig("dicts/nl/sent" + caseSensitiveSuffix, "dicts/nl/abbr" + caseSensitiveSuffix, null);
            break;
        case CZECH:
            result = new PerLanguageConfig("dicts/cs/sent" + caseSensitiveSuffix, "dicts/cs/abbr" + caseSensitiveSuffix, null);
            break;
        case GREEK:
            result = new PerLanguageConfig("dicts/el/sent" + caseSensitiveSuffix, "dicts/el/abbr" + caseSensitiveSuffix, null);
            break;
        case HUNGARIAN:
            result = new PerLanguageConfig("dicts/hu/sent" + caseSensitiveSuffix, "dicts/hu/abbr" + caseSensitiveSuffix, null);
            break;
        case POLISH:
            result = new PerLanguageConfig("dicts/pl/sent" + caseSensitiveSuffix, "dicts/pl/abbr" + caseSensitiveSuffix, null);
            break;
        case PORTUGUESE:
            result = new PerLanguageConfig("dicts/pt/sent" + caseSensitiveSuffix, "dicts/pt/abbr" + caseSensitiveSuffix, null);
            break;
        case FRENCH:
            result = new PerLanguageConfig("dicts/fr/sent" + caseSensitiveSuffix, "dicts/fr/abbr" + caseSensitiveSuffix, null);
            break;
        case HEBREW:
            result = new PerLanguageConfig("dicts/he/sent" + caseSensitiveSuffix, "dicts/he/abbr" + caseSensitiveSuffix, null);
            break;
        case SWEDISH:
            result = new PerLanguageConfig("dicts/sv/sent" + caseSensitiveSuffix, "dicts/sv/abbr" + caseSensitiveSuffix, null);
            break;
        case DANISH:
            result = new PerLanguageConfig("dicts/da/sent" + caseSensitiveSuffix, "dicts/da/abbr" + caseSensitiveSuffix, null);
            break;
        case NORWEGIAN:
            // fall through
        case NORWEGIAN_BOKMAL:
            // NORWEGIAN and NORWEGIAN_BOKMAL share the nob files, while NORWEGIAN_NYNORSK has its
            // own nn files.
            result = new PerLanguageConfig("dicts/nob/sent" + caseSensitiveSuffix, "dicts/nob/abbr" + caseSensitiveSuffix, null);
            break;
        case NORWEGIAN_NYNORSK:
            result = new PerLanguageConfig("dicts/nn/sent" + caseSensitiveSuffix, "dicts/nn/abbr" + caseSensitiveSuffix, null);
            break;
        case ROMANIAN:
            result = new PerLanguageConfig("dicts/ro/sent" + caseSensitiveSuffix, "dicts/ro/abbr" + caseSensitiveSuffix, null);
            break;
        case UKRAINIAN:
            result = new PerLanguageConfig("dicts/uk/sent" + caseSensitiveSuffix, "dicts/uk/abbr" + caseSensitiveSuffix, null);
            break;
        case CATALAN:
            // fall through
        case ESTONIAN:
            // fall through
        case FINNISH:
            // fall through
        case KOREAN:
            // fall through
        case LATVIAN:
            // fall through
        case NORTH_KOREAN:
            // fall through
        case SERBIAN:
            // fall through
        case SLOVAK:
            // fall through
        case SOUTH_KOREAN:
            // fall through
        case THAI:
            // fall through
        case TURKISH:
            // fall through
        case UNKNOWN:
            // These listed languages, UNKNOWN included, get the shared default files through an
            // explicit case. They therefore never get null, even when nullForUnsupported is true.
            // CATALAN is in this group here but has its own files in the word configuration.
            result = new PerLanguageConfig("dicts/default/sent-basis" + caseSensitiveSuffix,
                                           "dicts/default/abbr-common" + caseSensitiveSuffix, null);
            break;
        default:
            // Reached only by LanguageCode values absent from the supported list. BreakerFactory
            // always passes true, so such a language yields null there, and its loader turns that
            // into RosetteUnsupportedLanguageException.
            if (nullForUnsupported) {
                result = null;
            } else {
                // The fallback paths are identical to those of the explicit default group above,
                // so with the flag false an unsupported language breaks like UNKNOWN.
                result = new PerLanguageConfig("dicts/default/sent-basis" + caseSensitiveSuffix,
                                               "dicts/default/abbr-common" + caseSensitiveSuffix, null);
            }
            break;
        }
        return result;
    }

    /**
     * @param language which language we need these files for
     * @param nullForUnsupported true if unsupported languages should return null
     * @param caseSensitive whether to use case-sensitive breaking
     * @return the per language data object
     */
    public static PerLanguageConfig getWordConfiguration(LanguageCode language, boolean nullForUnsupported,
            boolean caseSensitive) {
        PerLanguageConfig result;
        // Same suffix rule as the sentence configuration: "-BE.brk" when case-sensitive,
        // "-ci-BE.brk" otherwise.
        String caseSensitiveSuffix = (caseSensitive) ? "-BE.brk" : "-ci-BE.brk";
        switch (language) {
        case ARABIC:
            // fall through
        case PERSIAN:
            // fall through
        case DARI:
            // fall through
        case PUSHTO:
            // fall through
        case URDU:
            // fall through
        case WESTERN_FARSI:
            // No word configuration passes an abbreviation path; the second argument is null in
            // every branch. Only some languages get a subtoken-rules path as the third argument.
            result = new PerLanguageConfig("dicts/ar/word" + caseSensitiveSuffix, null, null);
            break;
        case ENGLISH:
            result = new PerLanguageConfig("dicts/en/word" + caseSensitiveSuffix, null, "dicts/en/subtoken-rules.txt");
            break;
        case INDONESIAN:
            // fall through
        case STANDARD_MALAY:
            result = new PerLanguageConfig("dicts/id/word" + caseSensitiveSuffix, null, null);
            break;
        case TAGALOG:
            result = new PerLanguageConfig("dicts/tl/word" + caseSensitiveSuffix, null, null);
            break;
        case SPANISH:
            result = new PerLanguageConfig("dicts/es/word" + caseSensitiveSuffix, null, null);
            break;
        case ENGLISH_UPPERCASE:
            // Like the sentence configuration, ENGLISH_UPPERCASE ignores caseSensitive and uses
            // fixed case-sensitive names, here with its own subtoken rules.
            result = new PerLanguageConfig("dicts/uen/word-BE.brk", null, "dicts/uen/subtoken-rules.txt");
            break;
        case RUSSIAN:
            result = new PerLanguageConfig("dicts/ru/word" + caseSensitiveSuffix, null, "dicts/ru/subtoken-rules.txt");
            break;
        case ITALIAN:
            result = new PerLanguageConfig("dicts/it/word" + caseSensitiveSuffix, null, "dicts/it/subtoken-rules.txt");
            break;
        case GERMAN:
            result = new PerLanguageConfig("dicts/de/word" + caseSensitiveSuffix, null, null);
            break;
        case DUTCH:
            result = new PerLanguageConfig("dicts/nl/word" + caseSensitiveSuffix, null, null);
            break;
        case CZECH:
            result = new PerLanguageConfig("dicts/cs/word" + caseSensitiveSuffix, null, "dicts/cs/subtoken-rules.txt");
            break;
        case GREEK:
            result = new PerLanguageConfig("dicts/el/word" + caseSensitiveSuffix, null, null);
            break;
        case HUNGARIAN:
            result = new PerLanguageConfig("dicts/hu/word" + caseSensitiveSuffix, null, "dicts/hu/subtoken-rules.txt");
            break;
        case POLISH:
            result = new PerLanguageConfig("dicts/pl/word" + caseSensitiveSuffix, null, "dicts/pl/subtoken-rules.txt");
            break;
        case PORTUGUESE:
            result = new PerLanguageConfig("dicts/pt/word" + caseSensitiveSuffix, null, null);
            break;
        case FRENCH:
            result = new PerLanguageConfig("dicts/fr/word" + caseSensitiveSuffix, null, "dicts/fr/subtoken-rules.txt");
            break;
        case HEBREW:
            result = new PerLanguageConfig("dicts/he/word" + caseSensitiveSuffix, null, "dicts/he/subtoken-rules.txt");
            break;
        case SWEDISH:
            result = new PerLanguageConfig("dicts/sv/word" + caseSensitiveSuffix, null, "dicts/sv/subtoken-rules.txt");
            break;
        case DANISH:
            result = new PerLanguageConfig("dicts/da/word" + caseSensitiveSuffix, null, null);
            break;
        case NORWEGIAN:
            // fall through
        case NORWEGIAN_BOKMAL:
            // NORWEGIAN and NORWEGIAN_BOKMAL again share the nob directory, this time including a
            // subtoken-rules file.
            result = new PerLanguageConfig("dicts/nob/word" + caseSensitiveSuffix, null, "dicts/nob/subtoken-rules.txt");
            break;
        case NORWEGIAN_NYNORSK:
            result = new PerLanguageConfig("dicts/nn/word" + caseSensitiveSuffix, null, "dicts/nn/subtoken-rules.txt");
            break;
        case ROMANIAN:
            result = new PerLanguageConfig("dicts/ro/word" + caseSensitiveSuffix, null, null);
            break;
        case UKRAINIAN:
            result = new PerLanguageConfig("dicts/uk/word" + caseSensitiveSuffix, null, null);
            break;
        case CATALAN:
            // Unlike the sentence configuration, CATALAN has dedicated word and subtoken-rules
            // files instead of the shared defaults.
            result = new PerLanguageConfig("dicts/ca/word" + caseSensitiveSuffix, null, "dicts/ca/subtoken-rules.txt");
            break;
        case ESTONIAN:
            // fall through
        case FINNISH:
            // fall through
        case KOREAN:
            // fall through
        case LATVIAN:
            // fall through
        case NORTH_KOREAN:
            // fall through
        case SERBIAN:
            // fall through
        case SLOVAK:
            // fall through
        case SOUTH_KOREAN:
            // fall through
        case THAI:
            // fall through
        case TURKISH:
            // fall through
        case UNKNOWN:
            // The shared default word rules for the remaining listed languages, UNKNOWN included.
            // Unlike the default sentence files, there is no separate abbreviation file here.
            result = new PerLanguageConfig("dicts/default/word-basis-with-abbr" + caseSensitiveSuffix, null, null);
            break;
        default:
            // As in the sentence configuration, null is returned only for codes absent from the
            // supported list when the caller asks for it. Otherwise the default word rules are
            // used.
            if (nullForUnsupported) {
                result = null;
            } else {
                result = new PerLanguageConfig("dicts/default/word-basis-with-abbr" + caseSensitiveSuffix, null, null);
            }
            break;
        }
        // Each call returns a newly constructed object. Callers that want reuse, such as the
        // BreakerFactory caches, must keep the result themselves.
        return result;
    }
}
