/*
 * Normalizes a token by lowercasing it with root-locale rules, ignoring normStem.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal;

import java.util.Locale;

public class LowerCaseTransforms implements Transforms {
    @Override
    public String normalize(String token, boolean normStem) {
        return token.toLowerCase(Locale.ROOT);
    }
}
