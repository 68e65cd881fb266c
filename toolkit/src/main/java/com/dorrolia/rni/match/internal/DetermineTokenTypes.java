package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.FieldType;
import com.dorrolia.rni.match.Name;
import com.dorrolia.util.LanguageCode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Depending on language, figure out the type of each token.
 *
 */
public final class DetermineTokenTypes {
    /**
     * Keyed by (language, language of origin); filled only in the static block below.
     */
    private static final Map<Key, Tagger> TABLE = new HashMap<>();

    static {
        TABLE.put(new Key(LanguageCode.ENGLISH, LanguageCode.ARABIC), ArabicTokenTypeTagger::tagTypes);
        TABLE.put(new Key(LanguageCode.ENGLISH, LanguageCode.ENGLISH), EnglishTokenTypeTagger::tagTypes);
    }

    private DetermineTokenTypes() {
    }


    /**
     * Determines the token types using the tagger for the name's language and language of origin.
     *
     * @param name        The NameSpec.
     * @param fieldTokens an array of the tokens in each field.
     * @return the types. Might be null.
     */
    public static TokenType[][] determineTokenTypes(Name name, String[][] fieldTokens) {
        LanguageCode useLang = name.getLanguage();
        LanguageCode originLang = name.derivedLanguageOfOrigin();
        // Tries the exact origin first, then the same language with UNKNOWN origin, and otherwise
        // falls back to field-type defaults.
        Tagger tagger = TABLE.get(new Key(useLang, originLang));
        if (tagger == null) {
            tagger = TABLE.get(new Key(useLang, LanguageCode.UNKNOWN));
        }
        if (tagger == null) {
            return defaultTokenTypes(name, fieldTokens);
        }

        int fieldCount = fieldTokens.length;
        FieldType[] fieldTypes = name.getFieldTypes();
        // With no field types, every token starts as UNKNOWN before tagging.
        assert fieldTypes == null || fieldCount == fieldTypes.length;

        // Fields are flattened into one sequence, so a tagger sees patterns that run across field
        // boundaries.
        int ntoks = 0;
        for (String[] toks : fieldTokens) {
            ntoks += toks.length;
        }

        String[] tokens = new String[ntoks];
        TokenType[] types = new TokenType[ntoks];
        int i = 0;
        for (int f = 0; f < fieldCount; f++) {
            TokenType type = TokenType.UNKNOWN;
            if (fieldTypes != null) {
                type = TokenType.lookupByFieldType(fieldTypes[f]);
            }
            for (String tok : fieldTokens[f]) {
                tokens[i] = tok;
                types[i] = type;
                i++;
            }
        }
        assert i == ntoks;
        // The tagger overwrites entries of types in place.
        tagger.accept(name, tokens, types);
        // take the types and turn them in to a parallel structure.
        TokenType[][] rv = new TokenType[fieldCount][];
        i = 0;
        for (int f = 0; f < fieldCount; f++) {
            int n = fieldTokens[f].length;
            rv[f] = Arrays.copyOfRange(types, i, i + n);
            i += n;
        }
        assert i == ntoks;
        return rv;
    }

    /**
     * If we have field tokens, return them by filling a default value into each slot for each token in the field.
     *
     * @param name        the name spec.
     * @param fieldTokens the list of tokens in each field.
     * @return an array of token types derived from the field types, or null if there are no field types.
     */
    public static TokenType[][] defaultTokenTypes(Name name, String[][] fieldTokens) {
        FieldType[] fieldTypes = name.getFieldTypes();
        // Null means no field types; callers must handle a null result.
        if (fieldTypes == null) {
            return null;
        }
        int fieldCount = fieldTokens.length;
        assert fieldCount == fieldTypes.length;

        TokenType[][] rv = new TokenType[fieldCount][];
        for (int f = 0; f < fieldCount; f++) {
            TokenType[] types = new TokenType[fieldTokens[f].length];
            Arrays.fill(types, TokenType.lookupByFieldType(fieldTypes[f]));
            rv[f] = types;
        }
        return rv;
    }

    @FunctionalInterface
    private interface Tagger {
        /**
         * Receives flat parallel arrays and writes its tags into types.
         */
        void accept(Name name, String[] tokens, TokenType[] types);
    }

    private static class Key {
        final LanguageCode useLang;
        final LanguageCode originLang;

        Key(LanguageCode useLang, LanguageCode originLang) {
            this.useLang = useLang;
            this.originLang = originLang;
        }

        @Override
        public int hashCode() {
            return Objects.hash(useLang, originLang);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj == null || !(obj instanceof Key)) {
                return false;
            }
            Key that = (Key) obj;
            return that.useLang == this.useLang && that.originLang == this.originLang;
        }

        @Override
        public String toString() {
            return String.format("<%s:%s>", this.useLang, this.originLang);
        }
    }
}
