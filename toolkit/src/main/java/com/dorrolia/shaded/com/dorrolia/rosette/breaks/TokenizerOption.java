package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.TokenizerType;
import com.dorrolia.util.LanguageCode;

/**
 * Supported options for the tokenizer.
 */
public enum TokenizerOption {
    /**
     * Deprecated. A boolean indicating whether alternative Japanese tokenization is used.
     */
    @Deprecated
    alternativeJapaneseTokenization(false, Boolean.class),
    /**
     * Deprecated. A string of options for alternative Japanese tokenization.
     */
    @Deprecated
    alternativeJapaneseTokenizationOptions(false, String.class),
    /**
     * Deprecated. A boolean indicating whether alternative tokenization is used.
     */
    @Deprecated
    alternativeTokenization(false, Boolean.class),
    /**
     * Deprecated. A string of options for alternative tokenization.
     */
    @Deprecated
    alternativeTokenizationOptions(false, String.class),
    /**
     * A boolean indicating that "@xxx" is treated as a mention.
     */
    atMentions(false, Boolean.class),
    /**
     * A boolean indicating whether to break at intraword punctuation between alphanumerics.
     */
    breakAtAlphaNumIntraWordPunct(false, Boolean.class),
    /**
     * A boolean controlling case sensitivity.
     */
    caseSensitive(false, Boolean.class),
    /**
     * A boolean controlling consistent segmentation of Latin-script text.
     */
    consistentLatinSegmentation(false, Boolean.class),
    /**
     * A boolean indicating whether compound components should be generated for some languages.
     */
    decomposeCompounds(false, Boolean.class),
    /**
     * A boolean indicating whether compound components should be generated recursively for some languages.
     */
    deepCompoundDecomposition(false, Boolean.class),
    /**
     * A LanguageCode, giving the desired default tokenization language.
     */
    defaultTokenizationLanguage(false, LanguageCode.class),
    /**
     * Deprecated.
     */
    @Deprecated
    deliverExtendedAttributes(false, Boolean.class),
    /**
     * A boolean indicating whether email addresses should be kept as single tokens.
     */
    emailAddresses(false, Boolean.class),
    /**
     * A boolean indicating whether emoticon sequences are kept as a single token.
     */
    emoticons(false, Boolean.class),
    /**
     * A boolean indicating that user dictionary entries should be preferred.
     */
    favorUserDictionary(false, Boolean.class),
    /**
     * A string of characters that delimit fields in structured data.
     */
    fragmentBoundaryDelimiters(false, String.class),
    /**
     * A boolean controlling whether to detect fragment boundaries.
     */
    fragmentBoundaryDetection(false, Boolean.class),
    /**
     * Deprecated. A boolean indicating whether the FST-based tokenizer should be used.
     */
    @Deprecated
    fstTokenize(false, Boolean.class),
    /**
     * A boolean controlling whether all analyses are generated.
     */
    generateAll(false, Boolean.class),
    /**
     * Deprecated.
     */
    @Deprecated
    guessHebrewPrefixes(false, Boolean.class),
    /**
     * A boolean indicating whether hashtag sequences are kept as a single token.
     */
    hashtags(false, Boolean.class),
    /**
     * A boolean indicating whether punctuation and white space should be ignored.
     */
    ignoreSeparators(false, Boolean.class),
    /**
     * A boolean indicating whether stop words should be ignored.
     */
    ignoreStopwords(false, Boolean.class),
    /**
     * Deprecated.
     */
    @Deprecated
    includeHebrewRoots(false, Boolean.class),
    /**
     * Deprecated.
     */
    @Deprecated
    includeRoots(false, Boolean.class),
    /**
     * A boolean indicating whether katakana next to a middle dot is joined.
     */
    joinKatakanaNextToMiddleDot(false, Boolean.class),
    /**
     * The language of the text to be processed.
     */
    language(false, LanguageCode.class),
    /**
     * The path to the license.
     */
    licensePath(true, String.class),
    /**
     * The license as a string.
     */
    licenseString(true, String.class),
    /**
     * An integer threshold for determining a short line in structured data.
     */
    maxTokensForShortLine(false, Integer.class),
    /**
     * An integer specifying the minimum length for a script change.
     */
    minLengthForScriptChange(false, Integer.class),
    /**
     * An integer specifying the minimum length of a region in a non-primary script.
     */
    minNonPrimaryScriptRegionLength(false, Integer.class),
    /**
     * The path to the model directory.
     */
    modelDirectory(true, String.class),
    /**
     * A boolean indicating whether text is NFKC normalized.
     */
    nfkcNormalize(false, Boolean.class),
    /**
     * Deprecated.
     */
    @Deprecated
    ordinaryTokenType(false, String.class),
    /**
     * Deprecated.
     */
    @Deprecated
    partOfSpeech(false, Boolean.class),
    /**
     * A boolean indicating whether tokens are annotated with a part of speech.
     */
    pos(false, Boolean.class),
    /**
     * A boolean indicating whether the text to be analyzed is a query.
     */
    query(false, Boolean.class),
    /**
     * A boolean indicating whether readings are given character by character.
     */
    readingByCharacter(false, Boolean.class),
    /**
     * A boolean indicating whether readings are generated.
     */
    readings(false, Boolean.class),
    /**
     * A boolean indicating whether syllables in readings are separated.
     */
    readingsSeparateSyllables(false, Boolean.class),
    /**
     * A string giving the reading type.
     */
    readingType(false, String.class),
    /**
     * The root directory.
     */
    rootDirectory(true, String.class),
    /**
     * A boolean indicating whether non-Japanese text is segmented.
     */
    segmentNonJapanese(false, Boolean.class),
    /**
     * A boolean indicating whether numbers are separated from counters.
     */
    separateNumbersFromCounters(false, Boolean.class),

    /**
     * A boolean indicating whether place names are separated from their suffix.
     */
    separatePlaceNameFromSuffix(false, Boolean.class),
    /**
     * A boolean indicating whether text is tokenized by script.
     */
    tokenizeForScript(false, Boolean.class),
    /**
     * The tokenizer type to use.
     */
    tokenizerType(false, TokenizerType.class),
    /**
     * A boolean indicating whether URLs should be kept as single tokens.
     */
    urls(false, Boolean.class),
    /**
     * A boolean indicating whether to use V for U with diaeresis.
     */
    useVForUDiaeresis(false, Boolean.class),
    /**
     * A boolean indicating whether white space is a number separator.
     */
    whiteSpaceIsNumberSep(false, Boolean.class),
    /**
     * A boolean indicating whether tokens are split at white space.
     */
    whitespaceTokenization(false, Boolean.class);


    /**
     * True only for licensePath, licenseString, modelDirectory and rootDirectory; every other
     * option passes false.
     */
    private boolean defaultOnly;
    /**
     * The class a value must have: Boolean, String, Integer, LanguageCode or TokenizerType, as
     * given per constant.
     */
    private Class<?> valueType;

    /**
     * Every constant gives both values; there is no default.
     */
    TokenizerOption(boolean defaultOnly, Class<?> valueType) {
        this.defaultOnly = defaultOnly;
        this.valueType = valueType;
    }

    /**
     * @return true if the value can be set only as a default.
     * @deprecated
     */
    @Deprecated
    public boolean isDefaultOnly() {
        return defaultOnly;
    }

    /**
     * @return the type of value accepted by this option.
     */
    Class<?> getValueType() {
        // Package-private, so callers outside this package cannot read the expected type.
        return valueType;
    }

}
