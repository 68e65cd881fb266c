/*
 * A Token that remembers which AddressSpecField it came from. The newJoinedToken override makes
 * joined tokens AddressTokens too, keeping getField usable after joins. AddressTokenOverrideScorer
 * relies on this: it casts tokens to AddressToken and skips override lookup when the two fields'
 * groups differ.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.Span;
import com.dorrolia.rni.match.address.AddressField;
import com.dorrolia.rnt.ITranslatable;

/**
 * Token with additional reference to a context AddressSpec which decorates them
 */
public class AddressToken extends Token {
    private final AddressSpecField context;

    // Initial single
    AddressToken(AddressSpecField context, String data, String originalData,
            int index, Span span, double lmWeight, double lmBin,
            TokenType type, boolean isInitial, boolean isQualifier,
            boolean isPrefix, boolean originalDataIsCommon) {
        // The 0 passed after index is the same argument slot that newJoinedToken fills from field0
        // and field1.
        super(data, originalData, index, 0, span, lmWeight, lmBin, type, isInitial, isQualifier, isPrefix, originalDataIsCommon);
        this.context = context;
    }

    // Join via newJoinedToken()
    private AddressToken(AddressSpecField context, String data, String originalData,
            int index0, int index1, Span span, int count, double lmWeight, double lmBin,
            double coord0, double coord1, double coord0IgnoreFields, double coord1IgnoreFields,
            TokenType type0, TokenType type1, boolean hasPrefix,
            boolean originalDataIsCommon) {
        super(data, originalData, index0, index1, 0, 0, span, count, lmWeight, lmBin,
                coord0, coord1, coord0IgnoreFields, coord1IgnoreFields,
                type0, type1, hasPrefix, originalDataIsCommon);
        this.context = context;
    }

    @Override
    Token newJoinedToken(String data, String originalData,
            int index0, int index1, int field0, int field1, Span span,
            int count, double lmWeight, double lmBin,
            double coord0, double coord1,
            double coord0IgnoreFields, double coord1IgnoreFields,
            TokenType type0, TokenType type1, boolean hasPrefix,
            boolean originalDataIsCommon) {
        // The joined token takes this token's context. The field0 and field1 arguments are not
        // passed on; the constructor supplies 0 for both.
        return new AddressToken(context, data, originalData,
                index0, index1, span, count, lmWeight, lmBin,
                coord0, coord1, coord0IgnoreFields, coord1IgnoreFields,
                type0, type1, hasPrefix, originalDataIsCommon);
    }

    @Override
    ITranslatable getContext() {
        return context;
    }

    /**
     * The field is read from the context, so joined tokens report the same field as the token they
     * were built from.
     */
    AddressField getField() {
        return context.field;
    }
}
