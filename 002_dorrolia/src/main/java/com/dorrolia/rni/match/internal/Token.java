/*
 * Represents one name token, or a run of adjacent tokens joined into one, with its index and field
 * ranges, span, coordinates, language-model weight, type and flags used during matching.
 * Subclasses build joined tokens and give the token's context; the override, expansion and
 * initialism hooks here return nothing unless a subclass replaces them. joinTokens concatenates a
 * run of tokens, possibly wrapping past the array end, through the first token's newJoinedToken.
 * The metaphone code is computed on first request and kept, while marked and matched are mutable
 * flags set by matching passes.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.index.internal.MetaphoneEncoder;
import com.dorrolia.rni.index.internal.OverrideTable;
import com.dorrolia.rni.index.internal.OverrideTableEntry;
import com.dorrolia.rni.match.Span;
import com.dorrolia.rnt.ITranslatable;
import com.dorrolia.util.LanguageCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Name token, generally matching as a unit.
 */
public abstract class Token {
    final String data;
    final String originalData;  //data before applying token extension overrides
    /**
     * First and last token positions covered; equal for a simple token, and spanning the run for a
     * joined one.
     */
    final int index0, index1;
    final int field0;
    final int field1;
    final Span span;
    final int count;   //number of simple tokens
    /**
     * Not final, unlike lmBin, so it can change after construction; joinTokens sums it over the
     * joined run.
     */
    double lmWeight;
    final double lmBin;
    final boolean isUnknownField;
    final boolean isInitial;
    final boolean isQualifier;
    final boolean hasPrefix;
    final boolean originalDataIsCommon;
    List<OverrideTable.Result<String>> expansions;
    String dmph; //double metaphone, lazily instantiated
    /**
     * Positions used by the coordDistance methods, either within a field or ignoring field
     * boundaries; the simple-token constructor leaves them at 0.0.
     */
    double coord0, coord1, coord0IgnoreFields, coord1IgnoreFields;
    boolean marked;   //mark/sweep style algorithms
    boolean matched;  //has this position in the name (or db) been matched already
    final TokenType type;  //given/family/other
    boolean skipGenderPenalty;


    /**
     * Create a token for the simple token case.
     */
    Token(String data,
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
        // The "*?*" marker flags an unknown field; the assert below requires data and originalData
        // to agree on it.
        this.isUnknownField = "*?*".equals(originalData);
        assert isUnknownField == "*?*".equals(data);
        // Both strings are emptied so later string operations see an empty token instead of the
        // marker; toString prints "(unknown)" for such tokens.
        if (isUnknownField) {
            originalData = "";
            data = "";
        }
        //note: keeping these separate such that, e.g., metaphone computed on data, complex overrides computed on originalData
        this.originalData = originalData;
        this.data = data;
        this.index0 = index;
        this.index1 = index;
        this.field0 = field;
        this.field1 = field;
        this.span = span;
        this.count = 1;
        this.lmWeight = lmWeight;
        this.lmBin = lmBin;
        this.type = type;
        this.isInitial = isInitial;
        this.isQualifier = isQualifier;
        this.hasPrefix = isPrefix;
        this.originalDataIsCommon = originalDataIsCommon;
    }

    Token(String data,
            String originalData,
            int index0,
            int index1,
            int field0,
            int field1,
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
        this.data = data;
        this.originalData = originalData;
        this.index0 = index0;
        this.index1 = index1;
        this.field0 = field0;
        this.field1 = field1;
        this.span = span;
        this.count = count;
        this.lmWeight = lmWeight;
        this.lmBin = lmBin;
        this.coord0 = coord0;
        this.coord1 = coord1;
        this.coord0IgnoreFields = coord0IgnoreFields;
        this.coord1IgnoreFields = coord1IgnoreFields;
        // A run whose first and last tokens differ in type, such as GIVEN then SURNAME, is typed
        // UNKNOWN.
        this.type = (type0 == type1) ? type0 : TokenType.UNKNOWN;
        // Joined tokens are never flagged as unknown field, initial or qualifier, whatever their
        // parts were.
        this.isUnknownField = false;
        this.isInitial = false;
        this.isQualifier = false;
        this.hasPrefix = hasPrefix;
        this.originalDataIsCommon = originalDataIsCommon;
    }

    //create a new joined token instance from a bunch of field values
    abstract Token newJoinedToken(String data,
            String originalData,
            int index0,
            int index1,
            int field0,
            int field1,
            Span span,
            int tokenCount,
            double lmWeight,
            double lmBin,
            double coord0,
            double coord1,
            double coord0IgnoreFields,
            double coord1IgnoreFields,
            TokenType type0,
            TokenType type1,
            boolean hasPrefix,
            boolean originalDataIsCommon);

    //get the parent context at the token level
    abstract ITranslatable getContext();

    /**
     * A null result means no override applies; TokenOverrideScorer then returns
     * ScoredTokenData.NONE.
     */
    OverrideTableEntry getOverride(OverrideTable<String> tokenExpander, Token target) {
        return null;
    }

    List<OverrideTable.Result<String>> getExpansions(OverrideTable<String> tokenExpander, LanguageCode tLang,
            Comparator<OverrideTable.Result<String>> comparator) {
        return Collections.emptyList();
    }

    boolean possibleInitialism(int minLength, int maxLength) {
        return false;
    }

    /**
     * Get token data, with maybe overrides.
     *
     * @return data.
     */
    public String getData() {
        return data;
    }

    /**
     * Encoded from data rather than originalData, and only on the first call; later calls return
     * the kept value.
     */
    String getDMPH() {
        if (dmph == null)
            dmph = MetaphoneEncoder.encode(data, false);
        return dmph;
    }

    /**
     * Returns originalData when it was flagged as common, otherwise the possibly overridden data.
     */
    String getCommonData() {
        if (originalDataIsCommon)
            return originalData;
        else
            return data;
    }

    @Override
    public String toString() {
        // Example: data "jon", originalData "john", lmWeight 0.456, field 1, index 2, type GIVEN
        // gives "jon=john/46@1:2-GIVEN".
        String rv = data;
        if (!data.equals(originalData)) {
            rv += "=" + originalData;
        }
        // For an unknown field the text part is replaced, but weight, field, index and type are
        // still appended.
        if (isUnknownField) {
            rv = "(unknown)";
        }
        rv += "/" + Math.round(lmWeight * 100);
        rv += "@" + field0;
        if (field0 != field1)
            rv += ".." + field1;
        rv += ":" + index0;
        if (index0 != index1)
            rv += ".." + index1;
        if (type != TokenType.UNKNOWN)
            rv += "-" + type.name();
        return rv;
    }

    /**
     * Compares start coordinates only, choosing the field-ignoring ones when the first fields
     * differ.
     */
    double coordDistanceSmall(Token t) {
        if (field0 != t.field0)
            return Math.abs(coord0IgnoreFields - t.coord0IgnoreFields);
        else
            return Math.abs(coord0 - t.coord0);
    }

    /**
     * Gap between this token and t, in either the forwards or backwards direction; zero if they overlap.
     * Field-independent coordinates are used when the tokens' fields differ.
     *
     * @param t other token.
     * @return distance.
     */
    double coordDistanceLarge(Token t) {
        // Example with matching fields: this covers 1..2 and t covers 4..5, so j=4 > i=2 and the
        // distance is 2; if t covered 1.5..3, neither test holds and the result is 0.
        boolean ignoreFields = field0 != t.field0 || field1 != t.field1;
        double dist = 0;
        double i = ignoreFields ? coord1IgnoreFields : coord1;
        double j = ignoreFields ? t.coord0IgnoreFields : t.coord0;
        if (j > i)       //does t start after this one end?
            dist = j - i;
        else {
            i = ignoreFields ? coord0IgnoreFields : coord0;
            j = ignoreFields ? t.coord1IgnoreFields : t.coord1;
            if (i > j)     //does this one start after t end?
                dist = (i - j);
        }
        return dist;
    }


    /**
     * Joins toks[i] through toks[i1], wrapping to index 0 when i1 < i; if i == i1 the same
     * instance is returned.
     */
    static <T extends Token> Token joinTokens(T[] toks, int i, int i1) {
        Token t0 = toks[i];
        if (i == i1)
            return t0;
        String data = t0.data;
        // Counts tokens in the circular run, e.g. length 5, i=3, i1=1 gives (5+1-3)%5+1 = 4,
        // covering tokens 3, 4, 0, 1.
        int count = (toks.length + i1 - i) % toks.length + 1;
        double lmWeight = t0.lmWeight;
        double lmBin = t0.lmBin;
        String originalData = t0.originalData;
        while (i != i1) {
            i = (i + 1) % toks.length;
            // Texts are concatenated with no separator, so "van" and "dam" join to "vandam".
            data += toks[i].data;
            lmWeight += toks[i].lmWeight;
            lmBin += toks[i].lmBin;
            originalData += toks[i].originalData;
        }
        Token t1 = toks[i1];
        // The joined span stays null unless both end tokens carry spans.
        Span span = null;
        if (t0.span != null && t1.span != null) {
            span = new Span(t0.span.getStart(), t1.span.getEnd());
        }
        // Start-side values (index0, field0, coord0, hasPrefix, originalDataIsCommon) come from
        // the first token and end-side values from the last.
        return t0.newJoinedToken(data, originalData, t0.index0, t1.index1, t0.field0, t1.field1, span, count, lmWeight, lmBin,
                t0.coord0, t1.coord1, t0.coord0IgnoreFields, t1.coord1IgnoreFields, t0.type, t1.type, t0.hasPrefix, t0.originalDataIsCommon);
    }

    static <T extends Token> List<String> tokensToStringList(T[] toks) {
        List<String> rv = new ArrayList<>(toks.length);
        for (Token tok : toks) {
            // Goes through getData so a subclass's version of it applies.
            rv.add(tok.getData());
        }
        return rv;
    }

    static <T extends Token> String[] tokensToStringArray(T[] toks) {
        String[] rv = new String[toks.length];
        int i = 0;
        for (Token tok : toks) {
            rv[i++] = tok.getData();
        }
        return rv;
    }
}
