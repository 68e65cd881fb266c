package com.dorrolia.rosette.dm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The translations of one token, e.g. its forms after conversion from Traditional to Simplified
 * Chinese; an empty string stands for a token with no output.
 */
public final class TranslatedTokens extends BaseAttribute {
    private final List<String> translations;

    public TranslatedTokens(List<String> translations) {
        this.translations = Collections.unmodifiableList(new ArrayList<>(translations));
    }

    public List<String> getTranslations() {
        return translations;
    }
}
