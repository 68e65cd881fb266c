/*
 * Holds the fixed per-language tables of the BL/1 morphology family, plus a map of
 * PerLanguageConfig objects read from two XML resources when the class is initialized. The tables
 * come in two kinds. Some map a language to a TagSet, or a TagSet to the tag string used for
 * proper nouns, numbers, punctuation or symbols. Others are sets that mark which languages have a
 * given feature. A caller normally runs getCanonicalLanguage, then TAG_SETS, then one of the
 * per-TagSet maps: ENGLISH gives BT_ENGLISH, whose proper-noun tag is "+PROP" and whose number tag
 * is "CARD". The get method canonicalizes a language and returns its loaded config, or throws
 * RosetteUnsupportedLanguageException when there is none.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1;

import com.dorrolia.rosette.RosetteUnsupportedLanguageException;
import com.dorrolia.rosette.dm.TagSet;
import com.dorrolia.shaded.com.google.common.collect.ImmutableMap;
import com.dorrolia.shaded.com.google.common.io.Resources;
import com.dorrolia.util.LanguageCode;

import java.io.IOException;
import java.net.URL;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

/**
 * Configuration of per-language information. This is mostly POS tags that
 * tie things together.
 */

public final class Configuration {

    /**
     * Map from language to tagset. Does not deal with the complication
     * that a language might have two tagsets loaded.
     */
    public static final Map<LanguageCode, TagSet> TAG_SETS =
            new ImmutableMap.Builder<LanguageCode, TagSet>()
                    .put(LanguageCode.ARABIC, TagSet.BT_ARABIC)
                    .put(LanguageCode.CHINESE, TagSet.BT_CHINESE_RBLJE_2)
                    .put(LanguageCode.CZECH, TagSet.BT_CZECH)
                    .put(LanguageCode.DUTCH, TagSet.BT_DUTCH)
                    .put(LanguageCode.ENGLISH, TagSet.BT_ENGLISH)
                    .put(LanguageCode.FRENCH, TagSet.BT_FRENCH)
                    .put(LanguageCode.GERMAN, TagSet.BT_GERMAN)
                    .put(LanguageCode.GREEK, TagSet.BT_GREEK)
                    .put(LanguageCode.HEBREW, TagSet.MILA_HEBREW)
                    .put(LanguageCode.HUNGARIAN, TagSet.BT_HUNGARIAN)
                    .put(LanguageCode.INDONESIAN, TagSet.UPT16_V1)
                    .put(LanguageCode.ITALIAN, TagSet.BT_ITALIAN)
                    .put(LanguageCode.JAPANESE, TagSet.BT_JAPANESE_RBLJE_2)
                    .put(LanguageCode.KOREAN, TagSet.BT_KOREAN)
                    .put(LanguageCode.PERSIAN, TagSet.BT_PERSIAN)
                    .put(LanguageCode.POLISH, TagSet.BT_POLISH)
                    .put(LanguageCode.PORTUGUESE, TagSet.BT_PORTUGUESE)
                    .put(LanguageCode.RUSSIAN, TagSet.BT_RUSSIAN)
                    .put(LanguageCode.SPANISH, TagSet.BT_SPANISH)
                    .put(LanguageCode.STANDARD_MALAY, TagSet.UPT16_V1)
                    .put(LanguageCode.TAGALOG, TagSet.UPT16_V1)
                    .put(LanguageCode.URDU, TagSet.BT_URDU)
                    .build();

    /**
     * The best tag to interpret as 'proper' for token types that
     * are matched in the token by the proper noun pattern.
     */
    public static final Map<TagSet, String> SUPPORTED_LANGUAGE_PROPER_NOUN_POS_TAGS =
            new ImmutableMap.Builder<TagSet, String>()
                    .put(TagSet.BT_ARABIC, "NOUN_PROP")
                    .put(TagSet.BT_CZECH, "+PROP")
                    .put(TagSet.BT_DUTCH, "+NOUN")
                    .put(TagSet.BT_ENGLISH, "+PROP")
                    .put(TagSet.BT_FRENCH, "+NOUN_INV")
                    .put(TagSet.BT_GERMAN, "+NOUN")
                    .put(TagSet.BT_GREEK, "+PROP")
                    .put(TagSet.BT_HUNGARIAN, "+PROPN_ACC")
                    .put(TagSet.BT_ITALIAN, "+PROP")
                    .put(TagSet.BT_JAPANESE, "+NP")
                    .put(TagSet.BT_JAPANESE_RBLJE_2, "+NP")
                    .put(TagSet.BT_KOREAN, "/NPR")
                    .put(TagSet.BT_POLISH, "+NOUN")
                    .put(TagSet.BT_PORTUGUESE, "+NPROP")
                    .put(TagSet.BT_RUSSIAN, "+PROP")
                    .put(TagSet.BT_SPANISH, "+PROP")
                    .put(TagSet.UPT16_V1, "PROPN")
                    .build();

    /**
     * The best tag to use for tokens detected as numbers by the tokenizer.
     */
    public static final Map<TagSet, String> SUPPORTED_LANGUAGE_NUMBER_POS_TAGS =
            new ImmutableMap.Builder<TagSet, String>()
                    .put(TagSet.BT_ARABIC, "NUM")
                    .put(TagSet.BT_CHINESE, "NN")
                    .put(TagSet.BT_CHINESE_RBLJE_2, "NN")
                    .put(TagSet.BT_CZECH, "NUM_DIG")
                    .put(TagSet.BT_DUTCH, "DIG")
                    .put(TagSet.BT_ENGLISH, "CARD")
                    .put(TagSet.BT_FRENCH, "NUM")
                    .put(TagSet.BT_GERMAN, "CARD")
                    .put(TagSet.BT_GREEK, "DIG")
                    .put(TagSet.MILA_HEBREW, "numeral")
                    .put(TagSet.BT_HUNGARIAN, "NUMBER")
                    .put(TagSet.BT_ITALIAN, "DIG")
                    .put(TagSet.BT_JAPANESE, "NN")
                    .put(TagSet.BT_JAPANESE_RBLJE_2, "NN")
                    .put(TagSet.BT_KOREAN, "NNU")
                    .put(TagSet.BT_PERSIAN, "NUM")
                    .put(TagSet.BT_POLISH, "NUM")
                    .put(TagSet.BT_PORTUGUESE, "DIG")
                    .put(TagSet.BT_RUSSIAN, "DIG")
                    .put(TagSet.BT_SPANISH, "DIG")
                    .put(TagSet.BT_URDU, "NUM")
                    .put(TagSet.UPT16_V1, "NUM")
                    .build();


    /**
     * Best POS to assign to punctuation from the tokenizer.
     */
    public static final Map<TagSet, String> SUPPORTED_LANGUAGE_PUNCTUATION_POS_TAGS =
            new ImmutableMap.Builder<TagSet, String>()
                    .put(TagSet.BT_ARABIC, "PUNC")
                    .put(TagSet.BT_CHINESE, "PUNCT")
                    .put(TagSet.BT_CHINESE_RBLJE_2, "PUNCT")
                    .put(TagSet.BT_CZECH, "PUNCT")
                    .put(TagSet.BT_DUTCH, "PUNCT")
                    .put(TagSet.BT_ENGLISH, "PUNCT")
                    .put(TagSet.BT_FRENCH, "PUNCT")
                    .put(TagSet.BT_GERMAN, "PUNCT")
                    .put(TagSet.BT_GREEK, "PUNCT")
                    .put(TagSet.MILA_HEBREW, "punctuation")
                    .put(TagSet.BT_HUNGARIAN, "PUNCT")
                    .put(TagSet.BT_ITALIAN, "PUNCT")
                    .put(TagSet.BT_JAPANESE, "PUNCT")
                    .put(TagSet.BT_JAPANESE_RBLJE_2, "PUNCT")
                    .put(TagSet.BT_KOREAN, "SSY")
                    .put(TagSet.BT_PERSIAN, "PUNC")
                    .put(TagSet.BT_POLISH, "PUNCT")
                    .put(TagSet.BT_PORTUGUESE, "PUNCT")
                    .put(TagSet.BT_RUSSIAN, "PUNCT")
                    .put(TagSet.BT_SPANISH, "PUNCT")
                    .put(TagSet.BT_URDU, "PUNC")
                    .put(TagSet.UPT16_V1, "PUNCT")
                    .build();

    /**
     * Best POS to assign to closing punctuation, generally most suitable for quotes.
     */
    public static final Map<TagSet, String> SUPPORTED_LANGUAGE_PUNCTUATION_CLOSE_POS_TAGS =
            ImmutableMap.of(TagSet.BT_KOREAN, "SRQ");

    /**
     * Best POS to assign to sentence-ending punctuation.
     */
    public static final Map<TagSet, String> SUPPORTED_LANGUAGE_PUNCTUATION_EOS_POS_TAGS =
            new ImmutableMap.Builder<TagSet, String>()
                    .put(TagSet.BT_ARABIC, "EOS")
                    .put(TagSet.BT_CHINESE_RBLJE_2, "EOS")
                    .put(TagSet.BT_CZECH, "SENT")
                    .put(TagSet.BT_DUTCH, "SENT")
                    .put(TagSet.BT_ENGLISH, "SENT")
                    .put(TagSet.BT_FRENCH, "SENT")
                    .put(TagSet.BT_GERMAN, "SENT")
                    .put(TagSet.BT_GREEK, "SENT")
                    .put(TagSet.BT_HUNGARIAN, "SENT")
                    .put(TagSet.BT_ITALIAN, "SENT")
                    .put(TagSet.BT_KOREAN, "SFN")
                    .put(TagSet.BT_PERSIAN, "EOS")
                    .put(TagSet.BT_POLISH, "SENT")
                    .put(TagSet.BT_PORTUGUESE, "SENT")
                    .put(TagSet.BT_RUSSIAN, "SENT")
                    .put(TagSet.BT_SPANISH, "SENT")
                    .put(TagSet.BT_URDU, "EOS")
                    .build();

    /**
     * Best POS to assign to opening punctuation, the counterpart to the closing above.
     */
    public static final Map<TagSet, String> SUPPORTED_LANGUAGE_PUNCTUATION_OPEN_POS_TAGS =
            ImmutableMap.of(TagSet.BT_KOREAN, "SLQ");

    /**
     * Best tag to assign to symbols.
     */
    public static final Map<TagSet, String> SUPPORTED_LANGUAGE_SYMBOL_POS_TAGS =
            new ImmutableMap.Builder<TagSet, String>()
                    .put(TagSet.BT_DUTCH, "SYM")
                    .put(TagSet.BT_FRENCH, "SYM")
                    .put(TagSet.BT_GERMAN, "SYMB")
                    .put(TagSet.BT_GREEK, "SYMB")
                    .put(TagSet.BT_POLISH, "SYMB")
                    .put(TagSet.BT_PORTUGUESE, "SYM")
                    .put(TagSet.BT_RUSSIAN, "SYMB")
                    .put(TagSet.UPT16_V1, "SYM")
                    .build();


    /**
     * Languages supported.
     * No: bulgarian, croatian
     */
    public static final Set<LanguageCode> SUPPORTED_LANGUAGES = EnumSet.of(
            LanguageCode.CHINESE,
            LanguageCode.CZECH,
            LanguageCode.DANISH,
            LanguageCode.DUTCH,
            LanguageCode.ENGLISH,
            LanguageCode.FRENCH,
            LanguageCode.GERMAN,
            LanguageCode.GREEK,
            LanguageCode.HUNGARIAN,
            LanguageCode.ITALIAN,
            LanguageCode.JAPANESE,
            LanguageCode.KOREAN,
            LanguageCode.NORTH_KOREAN,
            LanguageCode.SOUTH_KOREAN,
            LanguageCode.NORWEGIAN_BOKMAL,
            LanguageCode.NORWEGIAN_NYNORSK,
            LanguageCode.POLISH,
            LanguageCode.PORTUGUESE,
            LanguageCode.ROMANIAN,
            LanguageCode.RUSSIAN,
            LanguageCode.SWEDISH,
            LanguageCode.SPANISH,
            LanguageCode.THAI,
            LanguageCode.TURKISH
            // and note not Serbian and Ukrainian
    );

    /**
     * Languages that get dictionary lemmas.
     */
    public static final Set<LanguageCode> DICTIONARY_LEMMATIZER_LANGUAGES = EnumSet.of(
            LanguageCode.NORWEGIAN_BOKMAL,
            LanguageCode.NORWEGIAN_NYNORSK,
            LanguageCode.CATALAN,
            LanguageCode.ESTONIAN,
            LanguageCode.LATVIAN,
            LanguageCode.PERSIAN,
            LanguageCode.WESTERN_FARSI,
            LanguageCode.DARI,
            LanguageCode.SERBIAN,
            LanguageCode.SLOVAK,
            LanguageCode.TAGALOG);

    /**
     * Languages with a dictionary.
     */
    public static final Set<LanguageCode> DICTIONARY_LANGUAGES = EnumSet.of(
            LanguageCode.CHINESE,
            LanguageCode.CZECH,
            LanguageCode.DANISH,
            LanguageCode.DUTCH,
            LanguageCode.ENGLISH,
            LanguageCode.FRENCH,
            LanguageCode.GERMAN,
            LanguageCode.GREEK,
            LanguageCode.HUNGARIAN,
            LanguageCode.ITALIAN,
            LanguageCode.JAPANESE,
            LanguageCode.NORWEGIAN_BOKMAL,
            LanguageCode.NORWEGIAN_NYNORSK,
            LanguageCode.POLISH,
            LanguageCode.PORTUGUESE,
            LanguageCode.ROMANIAN,
            LanguageCode.RUSSIAN,
            LanguageCode.SWEDISH,
            LanguageCode.SPANISH,
            LanguageCode.THAI,
            LanguageCode.TURKISH
    );

    /**
     * Languages that use a morphology cache.
     */
    public static final Set<LanguageCode> MORPHO_CACHE_LANGUAGES = EnumSet.of(
            LanguageCode.CZECH,
            LanguageCode.RUSSIAN,
            LanguageCode.DUTCH,
            LanguageCode.PORTUGUESE,
            LanguageCode.POLISH,
            LanguageCode.GREEK,
            LanguageCode.HUNGARIAN,
            LanguageCode.ENGLISH,
            LanguageCode.FRENCH,
            LanguageCode.GERMAN,
            LanguageCode.ITALIAN,
            LanguageCode.SPANISH);

    /**
     * Languages where disambiguation is not done.
     */
    public static final Set<LanguageCode> NO_DISAMBIGUATION_LANGUAGES = EnumSet.of(
            LanguageCode.ROMANIAN,
            LanguageCode.TURKISH);

    /**
     * Languages where morphology doesn't use POS.
     */
    public static final Set<LanguageCode> NO_POS_LANGUAGES = EnumSet.of(
            LanguageCode.CATALAN,
            LanguageCode.DANISH,
            LanguageCode.ESTONIAN,
            LanguageCode.FINNISH,
            LanguageCode.INDONESIAN,
            LanguageCode.NORWEGIAN_BOKMAL,
            LanguageCode.NORWEGIAN_NYNORSK,
            LanguageCode.LATVIAN,
            LanguageCode.PUSHTO,
            LanguageCode.ROMANIAN,
            LanguageCode.SERBIAN,
            LanguageCode.SLOVAK,
            LanguageCode.STANDARD_MALAY,
            LanguageCode.SWEDISH,
            LanguageCode.TAGALOG,
            LanguageCode.THAI,
            LanguageCode.TURKISH,
            LanguageCode.UKRAINIAN
    );

    /**
     * Languages where all morphological information comes from dictionary lookups.
     */
    public static final Set<LanguageCode> DICTIONARY_ONLY_LANGUAGES =
            EnumSet.of(
                    LanguageCode.CHINESE,
                    LanguageCode.DANISH,
                    LanguageCode.HEBREW,
                    LanguageCode.JAPANESE,
                    LanguageCode.NORWEGIAN_BOKMAL,
                    LanguageCode.NORWEGIAN_NYNORSK,
                    LanguageCode.SWEDISH,
                    LanguageCode.THAI
            );

    /**
     * Languages with a POS for morpho/dictionary purposes.
     * Note not Arabic.
     */
    public static final Set<LanguageCode> DICTIONARY_ONLY_LANGUAGES_WITH_POS = EnumSet.of(
            LanguageCode.CHINESE,
            LanguageCode.HEBREW,
            LanguageCode.JAPANESE
    );

    /**
     * Dictionary languages without a main dictionary.
     */
    public static final Set<LanguageCode> DICTIONARY_LANGUAGES_NO_MAIN_DICTIONARY = EnumSet.of(
            LanguageCode.HEBREW);

    /**
     * Dictionary-only languages whose dictionary lookups are case sensitive.
     */
    public static final Set<LanguageCode> CASE_SENSITIVE_DICTIONARY_ONLY_LANGUAGES = EnumSet.of(
            LanguageCode.CHINESE,
            LanguageCode.JAPANESE);

    /**
     * Languages handled by the tokenizer.
     */
    public static final Set<LanguageCode> TOKENIZER_LANGUAGES = EnumSet.of(
            LanguageCode.CZECH,
            LanguageCode.DUTCH,
            LanguageCode.ENGLISH,
            LanguageCode.FRENCH,
            LanguageCode.GERMAN,
            LanguageCode.GREEK,
            LanguageCode.HUNGARIAN,
            LanguageCode.ITALIAN,
            LanguageCode.POLISH,
            LanguageCode.PORTUGUESE,
            LanguageCode.ROMANIAN,
            LanguageCode.SPANISH,
            LanguageCode.RUSSIAN);

    /**
     * Static fields are set in the order they appear, and this one comes last, so the XML
     * resources are read once, during class initialization. If initializeConfig throws, the class
     * fails to initialize with ExceptionInInitializerError, and any later use of Configuration
     * fails with NoClassDefFoundError. ImmutableMap.copyOf rejects null keys and values, so a
     * parsed entry with a null key or value also ends class initialization with a
     * NullPointerException. The copy makes the result read-only; initializeConfig itself returns a
     * mutable HashMap.
     */
    private static final Map<LanguageCode, PerLanguageConfig> CONFIG_MAP =
            ImmutableMap.copyOf(initializeConfig());

    /**
     * Every member is static, so the class is never meant to be instantiated.
     */
    private Configuration() {
    }

    /**
     * Implementation detail: the config data is read from XML resources
     * with Jackson.
     * @return a completed configuration map.
     */
    private static Map<LanguageCode, PerLanguageConfig> initializeConfig() {
        // This holds the merged result of both resources before it is copied into an immutable
        // map.
        Map<LanguageCode, PerLanguageConfig> tmpConfigMap = new HashMap<>();
        // The resource name is resolved relative to this class's package. Guava throws
        // IllegalArgumentException when the resource is absent, and that exception is not caught
        // here, so it propagates out of class initialization.
        URL configUrl = Resources.getResource(Configuration.class, "bl1-config.xml");
        try {
            // Each resource gets a fresh parser. The per-language entries it returns are merged
            // into the temporary map.
            tmpConfigMap.putAll(ConfigurationParser.newParser().parse(
                    Resources.asByteSource(configUrl).openStream()));
        } catch (IOException | XMLStreamException e) {
            // A static initializer cannot throw checked exceptions, so read and XML errors are
            // wrapped unchecked. The cause is kept in the wrapper.
            throw new RuntimeException(e);
        }

        // This second resource is merged after bl1-config.xml. If both files define the same
        // language, putAll keeps the entry from aux-config.xml.
        configUrl = Resources.getResource(Configuration.class, "aux-config.xml");
        try {
            // Same steps as for the first resource. A language that appears only in this file is
            // added alongside the BL/1 languages.
            tmpConfigMap.putAll(ConfigurationParser.newParser().parse(
                    Resources.asByteSource(configUrl).openStream()));
        } catch (IOException | XMLStreamException e) {
            throw new RuntimeException(e);
        }
        // The caller copies this map into CONFIG_MAP, so it is never exposed while still mutable.
        return tmpConfigMap;
    }

    /**
     * Get the per-language config info you're looking for.
     * @param language a language.
     * @return the config for that language
     * @throws RosetteUnsupportedLanguageException if we don't understand.
     */
    public static PerLanguageConfig get(LanguageCode language) {
        // Lookups use the canonical code, so several public codes share one entry:
        // get(SOUTH_KOREAN) and get(NORTH_KOREAN) both read the KOREAN config. The public tables
        // need the same step, because TAG_SETS has no DARI key: TAG_SETS.get(DARI) is null, while
        // TAG_SETS.get(getCanonicalLanguage(DARI)) is BT_PERSIAN.
        language = getCanonicalLanguage(language);
        // Map.get returns null for any language that neither XML resource defined, which is the
        // unsupported case below.
        PerLanguageConfig config = CONFIG_MAP.get(language);
        if (config == null) {
            // The exception reports the canonicalized language, not the argument as given. For
            // example, get(WESTERN_FARSI) with no PERSIAN entry reports PERSIAN.
            throw new RosetteUnsupportedLanguageException(language, "not part of the BL/1 family.");
        }
        return config;
    }

    /**
     * In certain cases, morphological information is shared
     * across different Language codes that we distinguish
     * in our public API.  This method converts these to
     * a canonical language code that can be used to retrieve
     * data from Configuration maps.
     * @param language the language to normalize
     * @return the normalized language
     */
    public static LanguageCode getCanonicalLanguage(LanguageCode language) {
        // A switch on a null enum value throws NullPointerException, so null is never passed on to
        // normalizeNonStandard.
        switch (language) {
            // Dari and Western Farsi share Persian morphology data. Persian is the key used in
            // TAG_SETS (BT_PERSIAN) and in the config map.
            case DARI:
            case WESTERN_FARSI:
                return LanguageCode.PERSIAN;
            // Both Korean variants map to KOREAN, which gives them the BT_KOREAN tag set and its
            // punctuation tags such as "SSY".
            case SOUTH_KOREAN:
            case NORTH_KOREAN:
                return LanguageCode.KOREAN;
            // Plain Norwegian is treated as Bokmål, one of the two Norwegian codes listed in the
            // language sets.
            case NORWEGIAN:
                return LanguageCode.NORWEGIAN_BOKMAL;
            default:
                // Every other code is handed to LanguageCode.normalizeNonStandard. Its result is
                // what the config map and the tables are keyed on.
                return LanguageCode.normalizeNonStandard(language);
        }
    }
}
