package com.dorrolia.shaded.com.dorrolia.rosette.csc;

/**
 * The result of converting one term.
 */
class CSCAnalysis {
    private String translation;

    String getTranslation() {
        return translation;
    }

    void setTranslation(String translation) {
        this.translation = translation;
    }
}
