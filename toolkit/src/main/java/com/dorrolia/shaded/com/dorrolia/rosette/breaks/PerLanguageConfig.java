package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

/**
 * When setting up the tokenizers, you can provide explicit information about multiple languages.
 * This is a pointer into the jar for one such language.
 */
public final class PerLanguageConfig {
    private String breakPath;
    private String abbrevPath;
    private String subtokenPath;

    /**
     * Classpath references in the form LanguageData's constructor takes, where each of them may be
     * null.
     */
    PerLanguageConfig(String breakPath, String abbrevPath, String subtokenPath) {
        this.breakPath = breakPath;
        this.abbrevPath = abbrevPath;
        this.subtokenPath = subtokenPath;
    }

    public String getBreakPath() {
        return breakPath;
    }

    public String getAbbrevPath() {
        return abbrevPath;
    }

    public String getSubtokenPath() {
        return subtokenPath;
    }
}
