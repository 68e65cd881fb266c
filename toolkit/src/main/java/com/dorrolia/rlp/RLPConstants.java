package com.dorrolia.rlp;

/**
 * Property ids for processing output, license feature codes and flag values. These are public and
 * numbered in sequence, so changing a value changes what callers ask for.
 */
public final class RLPConstants {

    /**
     * The token.
     */
    public static final int TOKEN = 0;

    /**
     * The part of speech.
     */
    public static final int PART_OF_SPEECH = 1;

    /**
     * The sentence boundary.
     */
    public static final int SENTENCE_BOUNDARY = 2;

    /**
     * The base noun phrase.
     */
    public static final int BASE_NOUN_PHRASE = 3;

    /**
     * The detected language.
     */
    public static final int DETECTED_LANGUAGE = 4;

    /**
     * The detected encoding.
     */
    public static final int DETECTED_ENCODING = 5;

    /**
     * The named entity.
     */
    public static final int NAMED_ENTITY = 6;

    /**
     * The offsets
     */
    public static final int TOKEN_OFFSET = 7;

    /**
     * The stem.
     */
    public static final int STEM = 8;

    /**
     * The normalized token.
     */
    public static final int NORMALIZED_TOKEN = 9;

    /**
     * The compound
     */
    public static final int COMPOUND = 10;

    /**
     * The reading
     */
    public static final int READING = 11;

    /**
     * The script region
     */
    public static final int SCRIPT_REGION = 12;

    /**
     * The language region
     */
    public static final int LANGUAGE_REGION = 13;

    /**
     * Property ids 14, 15, 20, 28 and 46 carry no description here but are part of the numbering.
     */
    public static final int TEXT_BOUNDARIES = 14;

    public static final int RAW_TEXT = 15;

    /**
     * The stopword
     */
    public static final int STOPWORD = 16;

    /**
     * The transcribed text.
     *
     * @deprecated
     */
    @Deprecated public static final int TRANSCRIBED_TEXT = 17;

    /**
     * The token variations
     */
    public static final int TOKEN_VARIATIONS = 18;

    /**
     * The gazetteer names.
     *
     * @deprecated
     */
    @Deprecated public static final int GAZETTEER_NAMES = 19;


    public static final int ROOTS = 20;

    /**
     * The flags.
     */
    public static final int FLAGS = 21;

    /**
     * The html tags.
     */
    public static final int HTML_TAGS = 22;

    /**
     * The html doc.
     */
    public static final int HTML_DOC = 23;

    /**
     * The raw data.
     */

    public static final int RAW_DATA = 24;

    /**
     * The pathname.
     */
    public static final int PATHNAME = 25;

    /**
     * The mimetype.
     */
    public static final int MIME_TYPE = 26;
    
    /**
     * The information about HTML tables
     */
    public static final int HTML_TABLES = 27;
    
    public static final int MAP_OFFSETS = 28;

    /**
     * The detected script.
     */
    public static final int DETECTED_SCRIPT = 29;

    /**
     * The ID token of the source chunk the token came from.
     */
    public static final int TOKEN_SOURCE_ID = 30;

    /**
     * The name of the source chunk the token came from.
     */
    public static final int TOKEN_SOURCE_NAME = 31;

    /**
     * The lemma
     */
    public static final int LEMMA = 32;

    /**
     * Alternative normalized forms.
     */
    public static final int ALTERNATIVE_NORM = 33;
    /**
     * Alternative lemmas.
     */
    public static final int ALTERNATIVE_LEMMAS = 34;

    /**
     * Alternative roots.
     */
    public static final int ALTERNATIVE_ROOTS = 35;
    /**
     * Alternative stems.
     */
    public static final int ALTERNATIVE_STEMS = 36;
    /**
     * Alternative parts of speech.
     */
    public static final int ALTERNATIVE_PARTS_OF_SPEECH = 37;
    /**
     * Normalized-token output for many-to-one normalization.
     */
    public static final int MANY_TO_ONE_NORMALIZED_TOKEN = 38;

    /**
     * Source dictionary for named entity.
     */
    public static final int NAMED_ENTITY_SOURCE = 39;
    /**
     * Token confidence for named entity.
     */
    public static final int NAMED_ENTITY_TOKEN_CONFIDENCE = 40;
    /**
     * Flags for named entity.
     */
    public static final int NAMED_ENTITY_FLAGS = 41;
    /**
     * Sentence confidence for named entity.
     */
    public static final int NAMED_ENTITY_SENTENCE_CONFIDENCE = 42;
    /**
     * Chain id for named entity.
     */
    public static final int NAMED_ENTITY_CHAIN_ID = 43;
    /**
     * Named entity type.
     */
    public static final int NAMED_ENTITY_TYPE_STRING = 44;

    /**
     * Normalized named entity.
     */
    public static final int NORMALIZED_NAMED_ENTITY = 45;
    
    public static final int NAMED_ENTITY_SOURCE_STRING = 46;
    
    /**
     * Alternative forms of compounds.
     */
    public static final int ALTERNATIVE_COMPOUND = 47;           

    /**
    * License feature for base linguistics.
    */
    public static final int LICENSE_FEATURE_BASE_LINGUISTICS = 539;
    /**
    * License feature for named entities.
    */
    public static final int LICENSE_FEATURE_NAMED_ENTITY = 4;

    // named features: a feature name paired with its enabled-functionality value
    public static final String LICENSE_NAMED_FEATURE_ANTF = "ANTF";
    public static final int LICENSE_NAMED_FEATURE_ANTF_FUNCTION_ENABLED = 1;

    public static final String LICENSE_NAMED_FEATURE_ASKT = "ASKT";
    public static final int LICENSE_NAMED_FEATURE_ASKT_FUNCTION_ENABLED = 1;

    public static final String LICENSE_NAMED_FEATURE_GNM = "GNM";
    public static final int LICENSE_NAMED_FEATURE_GNM_FUNCTION_ENABLED = 1;

    public static final String LICENSE_NAMED_FEATURE_HTMLSTRIPPER = "HTMLStripper";
    public static final int LICENSE_NAMED_FEATURE_HTMLSTRIPPER_FUNCTION_ENABLED = 1;

    /**
     * The constant name and the string differ; callers receive the string value. Its enabled value
     * is the mask 0xE0 rather than 1.
     */
    public static final String LICENSE_NAMED_FEATURE_RLBL = "MLI";
    public static final int LICENSE_NAMED_FEATURE_RLBL_FUNCTION_ENABLED = 0xE0;

    public static final String LICENSE_NAMED_FEATURE_NAMEMATCHING = "NameMatching";
    public static final int LICENSE_NAMED_FEATURE_NAMEMATCHING_FUNCTION_ENABLED = 1;

    public static final String LICENSE_NAMED_FEATURE_RAA = "RAA";
    public static final int LICENSE_NAMED_FEATURE_RAA_FUNCTION_ENABLED = 1;

    public static final String LICENSE_NAMED_FEATURE_RDIF = "RDIF";
    public static final int LICENSE_NAMED_FEATURE_RDIF_FUNCTION_ENABLED = 1;

    public static final String LICENSE_NAMED_FEATURE_RLI = "RLI";
    public static final int LICENSE_NAMED_FEATURE_RLI_FUNCTION_ENABLED = 1;

    public static final String LICENSE_NAMED_FEATURE_RNC = "RNC";
    public static final int LICENSE_NAMED_FEATURE_RNC_FUNCTION_ENABLED = 1;

    public static final String LICENSE_NAMED_FEATURE_RNT = "RNT";
    public static final int LICENSE_NAMED_FEATURE_RNT_FUNCTION_ENABLED = 1;

    /**
     * Length of the token prefix in the stem.
     */
    public static final int TOKEN_PREFIX_STEM_LENGTHS = 998;

    /**
     * The flag that indicates that a token is a definite article.
     *
     * @see com.dorrolia.rlp.RLPConstants#FLAGS
     */
    public static final int ARBL_FEATURE_DEFINITE_ARTICLE = 2;

    /**
     * The flag for a strippable prefix.
     *
     * @see com.dorrolia.rlp.RLPConstants#FLAGS
     */
    public static final int ARBL_FEATURE_STRIPPABLE_PREFIX = 4;

    /*
        Package-private property id for the morphology tag set.
    */
    static final int MORPHO_TAGS_VECTOR = 999;

    /**
     * Not instantiable; the class holds constants only.
     */
    private RLPConstants() {}
}
