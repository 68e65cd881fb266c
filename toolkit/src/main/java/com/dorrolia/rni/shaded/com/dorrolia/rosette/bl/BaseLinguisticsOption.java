/*
 * Enumerates the Base Linguistics configuration keys as RosetteConfigurationKey values, pairing
 * each with the Java class its value must have and a boolean isDefaultOnly flag. It follows the
 * same layout as AnalyzerOption but covers many more settings. Eight constants carry a true flag:
 * the five String directory and license settings plus alternativeJapaneseTokenization,
 * alternativeTokenization and analyze. Values are fixed per constant and read only through the
 * package-private getters.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.rosette.RosetteConfigurationKey;
import com.dorrolia.shaded.com.dorrolia.rosette.csc.CSConversionLevel;
import com.dorrolia.util.LanguageCode;

/**
 * Base Linguistics configuration options, each with its value type.
 */
public enum BaseLinguisticsOption implements RosetteConfigurationKey {
    alternativeEnglishDisambiguation(Boolean.class, false),
    alternativeGreekDisambiguation(Boolean.class, false),
    /**
     * Unlike the same-named AnalyzerOption constant, this one is marked isDefaultOnly, while its
     * companion String options constant below is not.
     */
    @Deprecated
    alternativeJapaneseTokenization(Boolean.class, true),
    @Deprecated
    alternativeJapaneseTokenizationOptions(String.class, false),
    alternativeSpanishDisambiguation(Boolean.class, false),
    @Deprecated
    alternativeTokenization(Boolean.class, true),
    @Deprecated
    alternativeTokenizationOptions(String.class, false),
    analysisCacheSize(Integer.class, false),
    /**
     * The only non-deprecated Boolean option here with isDefaultOnly set.
     */
    analyze(Boolean.class, true),
    atMentions(Boolean.class, false),
    breakAtAlphaNumIntraWordPunct(Boolean.class, false),
    caseSensitive(Boolean.class, false),
    compoundComponentSurfaceForms(Boolean.class, false),
    consistentLatinSegmentation(Boolean.class, false),
    /**
     * Typed with an enum from a separate shaded package rather than Boolean or String, so values
     * must be CSConversionLevel constants.
     */
    conversionLevel(CSConversionLevel.class, false),
    customPosTagsUri(String.class, false),
    customTokenizeContractionRulesUri(String.class, false),
    decomposeCompounds(Boolean.class, false),
    deepCompoundDecomposition(Boolean.class, false),
    /**
     * Both defaultTokenizationLanguage and targetLanguage take LanguageCode values, like language
     * itself.
     */
    defaultTokenizationLanguage(LanguageCode.class, false),
    @Deprecated
    deliverExtendedAttributes(Boolean.class, false),
    deliverExtendedTags(Boolean.class, false),
    dictionaryDirectory(String.class, true),
    disambiguate(Boolean.class, false),
    disambiguatorType(DisambiguatorType.class, false),
    emailAddresses(Boolean.class, false),
    emoticons(Boolean.class, false),
    favorUserDictionary(Boolean.class, false),
    fragmentBoundaryDelimiters(String.class, false),
    fragmentBoundaryDetection(Boolean.class, false),
    @Deprecated
    fstTokenize(Boolean.class, false),
    generateAll(Boolean.class, false),
    guessHebrewPrefixes(Boolean.class, false),
    hashtags(Boolean.class, false),
    ignoreSeparators(Boolean.class, false),
    ignoreStopwords(Boolean.class, false),
    includeHebrewRoots(Boolean.class, false),
    joinKatakanaNextToMiddleDot(Boolean.class, false),
    koreanDecompounding(Boolean.class, false),
    language(LanguageCode.class, false),
    licensePath(String.class, true),
    licenseString(String.class, true),
    maxTokensForShortLine(Integer.class, false),
    minLengthForScriptChange(Integer.class, false),
    minNonPrimaryScriptRegionLength(Integer.class, false),
    modelDirectory(String.class, true),
    nfkcNormalize(Boolean.class, false),
    normalizationDictionaryPaths(String.class, false),
    pos(Boolean.class, false),
    query(Boolean.class, false),
    readingByCharacter(Boolean.class, false),
    readings(Boolean.class, false),
    readingsSeparateSyllables(Boolean.class, false),
    readingType(String.class, false),
    rootDirectory(String.class, true),
    segmentNonJapanese(Boolean.class, false),
    separateNumbersFromCounters(Boolean.class, false),
    separatePlaceNameFromSuffix(Boolean.class, false),
    targetLanguage(LanguageCode.class, false),
    tokenizeContractions(Boolean.class, false),
    tokenizeForScript(Boolean.class, false),
    tokenizerType(TokenizerType.class, false),
    universalPosTags(Boolean.class, false),
    urls(Boolean.class, false),
    useVForUDiaeresis(Boolean.class, false),
    whiteSpaceIsNumberSep(Boolean.class, false),
    whitespaceTokenization(Boolean.class, false),
    /**
     * The lone semicolon ends the constant list, so every constant line can end in a comma and
     * adding a constant touches a single line.
     */
    ;

    /**
     * Set once in the constructor and never reassigned, although not declared final.
     */
    private Class<?> valueType;
    private boolean isDefaultOnly;

    private BaseLinguisticsOption(Class<?> valueType, boolean isDefaultOnly) {
        this.valueType = valueType;
        this.isDefaultOnly = isDefaultOnly;
    }

    /**
     * Package-private, so only callers in this package can check an option value against the
     * expected class.
     */
    Class<?> getValueType() {
        return valueType;
    }

    boolean isDefaultOnly() {
        return isDefaultOnly;
    }
}
