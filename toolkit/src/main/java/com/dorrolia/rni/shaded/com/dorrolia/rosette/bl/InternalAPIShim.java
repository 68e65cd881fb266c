package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.rosette.dm.TagSet;

/**
 * This is <i>not</i> part of the public API.
 * This class makes package-scoped methods of the 'bl' package visible outside the package, and should <i>not</i> be
 * used except by shaded components.
 *
 */
public final class InternalAPIShim {
    /**
     * Static forwarders only; never instantiated.
     */
    private InternalAPIShim() {
    }

    /**
     * Each method forwards unchanged to the package-private member of the same name, so null
     * handling and copying are whatever Analysis or Token do.
     */
    public static void setTagSet(Analysis analysis, TagSet tagSet) {
        analysis.setTagSet(tagSet);
    }

    public static char[] getOriginalChars(Token token) {
        return token.getOriginalChars();
    }

    public static void setOriginalChars(Token token, char[] originalChars) {
        token.setOriginalChars(originalChars);
    }

    public static Analysis[] getInternalAnalyses(Token token) {
        return token.getInternalAnalyses();
    }

    public static void setInternalAnalyses(Token token, Analysis[] internalAnalyses) {
        token.setInternalAnalyses(internalAnalyses);
    }

    public static boolean isEndOfFragment(Token token) {
        return token.isEndOfFragment();
    }

    public static void setEndOfFragment(Token token, boolean endOfFragment) {
        token.setEndOfFragment(endOfFragment);
    }

    public static boolean isForeignLatinScript(Token token) {
        return token.isForeignLatinScript();
    }

    public static void setForeignLatinScript(Token token, boolean foreignLatinScript) {
        token.setForeignLatinScript(foreignLatinScript);
    }
}
