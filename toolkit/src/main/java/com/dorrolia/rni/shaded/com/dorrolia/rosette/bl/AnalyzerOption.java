/*
 * Lists the settings an analyzer accepts. Each constant records the Java class its value must have
 * and a boolean isDefaultOnly flag, both fixed at construction and read through package-private
 * getters. The flag is true for exactly five constants, all of them String-typed directory or
 * license settings.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.util.LanguageCode;

/**
 * Options for configuring an analyzer, each with its value type.
 */
public enum AnalyzerOption {
    alternativeEnglishDisambiguation(Boolean.class, false),
    alternativeGreekDisambiguation(Boolean.class, false),
    @Deprecated
    alternativeJapaneseTokenization(Boolean.class, false),
    alternativeSpanishDisambiguation(Boolean.class, false),
    @Deprecated
    alternativeTokenization(Boolean.class, false),
    cacheSize(Integer.class, false),
    caseSensitive(Boolean.class, false),
    compoundComponentSurfaceForms(Boolean.class, false),
    decomposeCompounds(Boolean.class, false),
    deliverExtendedTags(Boolean.class, false),
    dictionaryDirectory(String.class, true),
    disambiguate(Boolean.class, false),
    disambiguatorType(DisambiguatorType.class, false),
    guessHebrewPrefixes(Boolean.class, false),
    includeHebrewRoots(Boolean.class, false),
    koreanDecompounding(Boolean.class, false),
    language(LanguageCode.class, false),
    licensePath(String.class, true),
    licenseString(String.class, true),
    modelDirectory(String.class, true),
    normalizationDictionaryPaths(String.class, false),
    query(Boolean.class, false),
    rootDirectory(String.class, true),
    tokenizerType(TokenizerType.class, false);

    /**
     * Not final, but assigned only in the constructor, so each constant's type and flag never
     * change after the class loads.
     */
    private Class<?> valueType;
    private boolean isDefaultOnly;

    private AnalyzerOption(Class<?> valueType, boolean isDefaultOnly) {
        this.valueType = valueType;
        this.isDefaultOnly = isDefaultOnly;
    }

    /**
     * Package-private, so only code in this package can query the expected value class.
     */
    Class<?> getValueType() {
        return valueType;
    }

    boolean isDefaultOnly() {
        return isDefaultOnly;
    }
}
