package com.dorrolia.util;

import java.util.Comparator;
import java.util.Objects;

/**
 * The domain of a text: its script, language and transliteration scheme. Immutable; a map key,
 * ordered by script, then language, then scheme. Any part may be null (not given); null sorts
 * first.
 */
public final class TextDomain implements Comparable<TextDomain> {
    private static final Comparator<TextDomain> ORDER =
            Comparator.comparing(TextDomain::getScript, Comparator.nullsFirst(Comparator.<ISO15924>naturalOrder()))
                    .thenComparing(TextDomain::getLanguage, Comparator.nullsFirst(Comparator.<LanguageCode>naturalOrder()))
                    .thenComparing(TextDomain::getTransliterationScheme,
                            Comparator.nullsFirst(Comparator.<TransliterationScheme>naturalOrder()));

    private final ISO15924 script;
    private final LanguageCode language;
    private final TransliterationScheme transliterationScheme;

    public TextDomain(ISO15924 script, LanguageCode language, TransliterationScheme transliterationScheme) {
        this.script = script;
        this.language = language;
        this.transliterationScheme = transliterationScheme;
    }

    /**
     * The language written natively in its default script.
     * @param language the language
     */
    public TextDomain(LanguageCode language) {
        this(language.getDefaultScript(), language, TransliterationScheme.NATIVE);
    }

    public ISO15924 getScript() {
        return script;
    }

    public LanguageCode getLanguage() {
        return language;
    }

    public TransliterationScheme getTransliterationScheme() {
        return transliterationScheme;
    }

    @Override
    public int compareTo(TextDomain o) {
        return ORDER.compare(this, o);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TextDomain)) {
            return false;
        }
        TextDomain that = (TextDomain) o;
        return script == that.script && language == that.language
                && transliterationScheme == that.transliterationScheme;
    }

    /** Built from the constants' positions, not their identity, so it is the same in every run. */
    @Override
    public int hashCode() {
        return Objects.hash(position(script), position(language), position(transliterationScheme));
    }

    private static int position(Enum<?> e) {
        return (e == null) ? -1 : e.ordinal();
    }

    @Override
    public String toString() {
        return "(" + script + ", " + language + ", " + transliterationScheme + ")";
    }
}
