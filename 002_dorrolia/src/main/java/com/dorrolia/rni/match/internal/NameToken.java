/*
 * Extends Token with the Name each token was cut from, so that lookups needing the source
 * language, the entity type or the full name text can reach it. newJoinedToken passes the name
 * into every joined token, so a merged token keeps the same source as its parts. getOverride and
 * getExpansions consult an OverrideTable keyed by this token's original text and by the name's
 * language and entity type. possibleInitialism checks the token's span against the whole name
 * text.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.index.internal.OverrideTable;
import com.dorrolia.rni.index.internal.OverrideTableEntry;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.Span;
import com.dorrolia.rnt.ITranslatable;
import com.dorrolia.util.LanguageCode;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implementation of {@link Token} which keeps the {@link Name} the token came from.
 */
public class NameToken extends Token {
    /**
     * getContext returns this as the ITranslatable context, and getOverride reads the same context
     * from a target token to get its language.
     */
    final Name name;

    NameToken(Name name,
                 String data,
                 String originalData,
                 int index,
                 int field,
                 Span span,
                 double lmWeight,
                 double lmBin,
                 TokenType type,
                 boolean isInitial,
                 boolean isQualifier,
                 boolean isPrefix,
                 boolean originalDataIsCommon) {
        super(data, originalData, index, field, span, lmWeight, lmBin, type, isInitial, isQualifier, isPrefix,
                originalDataIsCommon);
        this.name = name;
    }

    /**
     * Private multi-index form, called only by newJoinedToken to build a token covering
     * index0..index1 and field0..field1.
     */
    private NameToken(Name name,
              String data,
              String originalData,
              int index0, int index1,
              int field0, int field1,
              Span span,
              int count,
              double lmWeight,
              double lmBin,
              double coord0,
              double coord1,
              double coord0IgnoreFields,
              double coord1IgnoreFields,
              TokenType type0,
              TokenType type1,
              boolean hasPrefix,
              boolean originalDataIsCommon) {
        super(data, originalData, index0, index1, field0, field1, span, count, lmWeight, lmBin, coord0, coord1,
                coord0IgnoreFields, coord1IgnoreFields, type0, type1, hasPrefix, originalDataIsCommon);
        this.name = name;
    }

    @Override
    Token newJoinedToken(String data, String originalData,
                         int index0, int index1,
                         int field0, int field1,
                         Span span, int count, double lmWeight, double lmBin,
                         double coord0, double coord1,
                         double coord0IgnoreFields, double coord1IgnoreFields,
                         TokenType type0, TokenType type1, boolean hasPrefix, boolean originalDataIsCommon) {
        // Carries this token's name into the joined token; every other value comes from the
        // caller.
        return new NameToken(name,
                data,
                originalData,
                index0, index1,
                field0, field1,
                span,
                count,
                lmWeight, lmBin,
                coord0, coord1,
                coord0IgnoreFields, coord1IgnoreFields,
                type0, type1,
                hasPrefix,
                originalDataIsCommon);
    }
    @Override
    ITranslatable getContext() {
        return name;
    }
    @Override
    OverrideTableEntry getOverride(OverrideTable<String> tokenExpander, Token target) {
        // Looks up an override that pairs this token with the target, each side's original text
        // paired with its own context's language; the entity type comes from this token's name
        // only.
        return tokenExpander.check(
                originalData, name.getLanguage(),
                target.originalData, target.getContext().getLanguage(),
                name.getEntityType());
    }

    /**
     * Compute the scored expansions of this token into the target language, sort them and
     * cache them in the expansions list.
     *
     * @param tokenExpander the expander to use
     * @param tLang target language code
     * @param comparator ordering of the expansions
     */
    @Override
    List<OverrideTable.Result<String>> getExpansions(OverrideTable<String> tokenExpander,
                                                     LanguageCode tLang,
                                                     Comparator<OverrideTable.Result<String>> comparator) {
        // Expansions are computed and sorted once. Later calls return the same cached list,
        // whatever tLang or comparator they pass.
        if (expansions == null) {
            expansions = tokenExpander.expandAndScore(originalData, name.getLanguage(), tLang, name.getEntityType());
            Collections.sort(expansions, comparator);
        }
        return expansions;
    }
    @Override
    boolean possibleInitialism(int minLength, int maxLength) {
        LanguageCode language = name.getLanguage();
        // The length must be at least minLength and at most maxLength, or for Hebrew at most three
        // times maxLength: with maxLength 2, a 6-character Hebrew token passes, while other
        // languages stop at 2. The span null check comes before the span is read, so a token
        // without a span never counts as an initialism.
        return minLength <= originalData.length()
                && (originalData.length() <= maxLength
                    || (LanguageCode.HEBREW == language && originalData.length() <= maxLength * 3)
                )
                && span != null
                && UnigramService.possibleInitialism(name.getData(), span.getStart(), span.getEnd(), language);
    }
}
