package com.dorrolia.shaded.com.dorrolia.rosette.csc;

import com.dorrolia.util.LanguageCode;

/**
 * Enumeration of option types allowed for CSCAnalyzers.
 */
public enum CSCAnalyzerOption {
    /**
     * Options marked false may appear in the map passed to create. Those marked true are
     * factory-wide, and create rejects them.
     */
    language (LanguageCode.class, false),
    rootDirectory (String.class, true),
    dictionaryDirectory(String.class, true),
    licensePath(String.class, true),
    licenseString(String.class, true),
    cacheSize (Integer.class, false),
    targetLanguage (LanguageCode.class, false),
    conversionLevel (CSConversionLevel.class, false);

    /** The java Class of valid values for this option. */
    private Class<?> valueType;

    /** If true, the factory should throw an exception if option is found in the perAnalyzerOption map passed to create. */
    private boolean isDefaultOnly;

    /** Constructor for CSCAnalyzerOption enum. */
    CSCAnalyzerOption(Class<?> valueType, boolean isDefaultOnly) {
        this.valueType = valueType;
        this.isDefaultOnly = isDefaultOnly;
    }

    /** For use by the factory in validating perAnalyzerOptions. */
    Class<?> getValueType() {
        return valueType;
    }

    /** For use by the factory in validating perAnalyzerOptions. */
    boolean isDefaultOnly() {
        return isDefaultOnly;
    }
}
