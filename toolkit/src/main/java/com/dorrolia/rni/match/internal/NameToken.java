/*
 * A Token tied to the Name it came from. The Name supplies the language, entity type and full text
 * used for override lookups, expansions and the initialism check. Joined tokens keep the same Name
 * but start with no translations. Expansions are computed on the first request and then kept in
 * the inherited field.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.index.internal.OverrideTable;
import com.dorrolia.rni.index.internal.OverrideTableEntry;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.Span;
import com.dorrolia.rnt.ITranslatable;
import com.dorrolia.util.LanguageCode;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NameToken extends Token {

    /**
     * Returned by getContext and consulted for language and entity type in every lookup below.
     */
    final Name name;

    NameToken(Name name, String data, String originalData, Set<String> translations,
              int index, int field, Span span, double lmWeight, double lmBin, TokenType type,
              boolean isInitial, boolean isLowWeightToken, boolean isPrefix, boolean originalDataIsCommon) {
        super(data, originalData, translations, index, field, span, lmWeight, lmBin, type, isInitial, isLowWeightToken,
                isPrefix, originalDataIsCommon);
        this.name = name;
    }

    /**
     * Supplies a new, empty, mutable translation set to the full constructor.
     */
    NameToken(Name name, String data, String originalData, int index, int field, Span span, double lmWeight,
              double lmBin, TokenType type, boolean isInitial, boolean isLowWeightToken, boolean isPrefix,
              boolean originalDataIsCommon) {
        this(name, data, originalData, new HashSet<>(), index, field, span, lmWeight, lmBin, type, isInitial,
                isLowWeightToken, isPrefix, originalDataIsCommon);
    }

    private NameToken(Name name, String data, String originalData, Set<String> translations,
              int index0, int index1, int field0, int field1, Span span, int count,
              double lmWeight, double lmBin, double coord0, double coord1, double coord0IgnoreFields, double coord1IgnoreFields,
              TokenType type0, TokenType type1, boolean hasPrefix, boolean originalDataIsCommon) {
        super(data, originalData, translations, index0, index1, field0, field1, span, count, lmWeight, lmBin,
                coord0, coord1, coord0IgnoreFields, coord1IgnoreFields, type0, type1, hasPrefix, originalDataIsCommon);
        this.name = name;
    }

    /**
     * The joined token gets a fresh empty HashSet, so translations of the pieces are not carried
     * into it.
     */
    @Override
    Token newJoinedToken(String data, String originalData, int index0, int index1, int field0, int field1, Span span, int count, double lmWeight, double lmBin, double coord0, double coord1, double coord0IgnoreFields, double coord1IgnoreFields, TokenType type0, TokenType type1, boolean hasPrefix, boolean originalDataIsCommon) {
        return new NameToken(name, data, originalData, new HashSet<>(), index0, index1, field0, field1, span,
                count, lmWeight, lmBin, coord0, coord1, coord0IgnoreFields, coord1IgnoreFields, type0, type1, hasPrefix,
                originalDataIsCommon);
    }

    /**
     * Return the context (<code>Name</code>) of this token.
     * @return the context for the token, a <code>Name</code>.
     */
    @Override
    ITranslatable getContext() {
        return name;
    }

    @Override
    OverrideTableEntry getOverride(OverrideTable<String> tokenExpander, Token target, String overrideSelector) {
        // The entity type is passed to the lookup only when both tokens' names have the same
        // entity type. Otherwise the overload without an entity type is called.
        if (name.getEntityType() == target.getContext().getEntityType()) {
            return tokenExpander.check(originalData, name.getLanguage(),
                    target.originalData, target.getContext().getLanguage(), name.getEntityType(),
                    overrideSelector);
        } else {
            return tokenExpander.check(originalData, name.getLanguage(),
                    target.originalData, target.getContext().getLanguage(),
                    overrideSelector);
        }
    }

    @Override
    List<OverrideTable.Result<String>> getExpansions(OverrideTable<String> tokenExpander, LanguageCode tLang,
                                        Comparator<OverrideTable.Result<String>> comparator, String overrideSelector) {
        // Computed and sorted only on the first call. Later calls return that same shared list and
        // ignore their own tLang, comparator and overrideSelector.
        if (expansions == null) {
            expansions = tokenExpander.expandAndScore(originalData, name.getLanguage(), tLang, name.getEntityType(),
                    overrideSelector);
            expansions.sort(comparator);
        }
        return expansions;
    }

    @Override
    boolean possibleInitialism(int minLength, int maxLength) {
        LanguageCode language = name.getLanguage();
        // Hebrew tokens get three times the maximum length. With minLength 2 and maxLength 3, a
        // 7-character Hebrew token passes the length test (7 ≤ 9), while a 7-character token in
        // another language fails. A null span returns false before UnigramService is consulted.
        return minLength <= originalData.length() &&
                (originalData.length() <= maxLength || ((LanguageCode.HEBREW == language && originalData.length() <= maxLength * 3))) &&
                span != null &&
                UnigramService.possibleInitialism(name.getData(), span.getStart(), span.getEnd(), language);

    }


}
