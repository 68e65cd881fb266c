/*
 * Holds one name token, or a run of consecutive tokens joined into one, with its text, index and
 * field ranges, span, weights and coordinates. The single-token constructors give both ends of
 * each range the same index and field and set count to 1. The joined-token constructors take both
 * ends and turn the type into UNKNOWN when the two end types differ. joinTokens concatenates text
 * and sums weights over a range that may wrap past the end of the array, then has the first
 * token's subclass build the result through newJoinedToken. The base class answers overrides,
 * expansions and initialism checks with empty results.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A token of a name with its data, position, field, weight and type.
 * Consecutive tokens can be joined into a single composed token.
 */

public abstract class Token {
  final String data;
  final String originalData;
  /**
   * The constructors without a translations argument give a new empty HashSet.
   */
  final Set<String> translations;

  final int index0;  // Index of the first token
  final int index1;  // Index on the right side for composed tokens, where index0 = leftElement.index0, and index1 = rightElement.index1.
  final int field0;    // Field of the first token
  final int field1;    // Field of the last token
  final Span span;
  final int count;     // How many *original* tokens have been composed into this one.
  /**
   * Not final, unlike most fields; joinTokens sums it over the joined tokens.
   */
  double lmWeight;
  /**
   * Also summed by joinTokens, so a joined token's bin is the total of its parts.
   */
  final double lmBin;
  final boolean isUnknownField; // set when the data is "*?*"
  final boolean isInitial; // always false for joined tokens
  final boolean isLowWeightToken;
  final boolean hasPrefix;

  // when set, getCommonData() returns originalData instead of data
  final boolean originalDataIsCommon;

  /**
   * No constructor assigns it, so it starts as null.
   */
  List<OverrideTable.Result<String>> expansions;
  /**
   * Filled on the first getDMPH call and null until then.
   */
  String dmph;

  // coordinates used to measure distances between tokens; 0 unless set by a joined-token constructor
  double coord0;
  /**
   * The IgnoreFields pair is used instead of coord0 and coord1 when two tokens' fields differ.
   */
  double coord1;
  double coord0IgnoreFields;
  double coord1IgnoreFields;

  boolean marked;
  boolean matched;

  /**
   * UNKNOWN for a joined token whose first and last types differ.
   */
  final TokenType type;

  boolean skipGenderPenalty;

  Token(String data,
        String originalData,
        Set<String> translations,
        int index,
        int field,
        Span span,
        double lmWeight,
        double lmBin,
        TokenType type,
        boolean isInitial,
        boolean isLowWeightToken,
        boolean isPrefix,
        boolean originalDataIsCommon) {
    // The placeholder "*?*" is stored as empty data and originalData; the assert requires both
    // inputs to agree on being the placeholder.
    this.isUnknownField = "*?*".equals(originalData);
    assert (this.isUnknownField == ("*?*".equals(data)));
    if (this.isUnknownField) {
      originalData = "";
      data = "";
    }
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
    this.isLowWeightToken = isLowWeightToken;
    this.hasPrefix = isPrefix;
    this.originalDataIsCommon = originalDataIsCommon;
    this.translations = translations;
  }

  Token(String data,
        String originalData,
        int index,
        int field,
        Span span,
        double lmWeight,
        double lmBin,
        TokenType type,
        boolean isInitial,
        boolean isLowWeightToken,
        boolean isPrefix,
        boolean originalDataIsCommon) {
    // Delegates with a fresh empty translations set.
    this(data, originalData, new HashSet<String>(), index, field, span, lmWeight, lmBin, type, isInitial, isLowWeightToken, isPrefix, originalDataIsCommon);
  }

  Token(String data,
        String originalData,
        Set<String> translations,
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
    // Only the end types are compared; joinTokens passes the types of the first and last tokens,
    // so middle tokens have no say.
    if (type0 == type1) {
      this.type = type0;
    } else {
      this.type = TokenType.UNKNOWN;
    }
    // Joined tokens are never unknown-field, initial or low-weight, whatever their parts were.
    this.isUnknownField = false;
    this.isInitial = false;
    this.isLowWeightToken = false;
    this.hasPrefix = hasPrefix;
    this.originalDataIsCommon = originalDataIsCommon;
    this.translations = translations;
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
    this(data, originalData, new HashSet<String>(), index0, index1, field0, field1, span, count, lmWeight, lmBin, coord0, coord1, coord0IgnoreFields, coord1IgnoreFields, type0, type1, hasPrefix, originalDataIsCommon);
  }

  /**
   * Lets joinTokens create a token of the same subclass as the first token of the run.
   */
  abstract Token newJoinedToken(String data,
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
                                boolean originalDataIsCommon);

  abstract ITranslatable getContext();

  OverrideTableEntry getOverride(OverrideTable<String> tokenExpander, Token target, String overrideSelector) { return null; }
  List<OverrideTable.Result<String>> getExpansions(OverrideTable<String> tokenExpander, LanguageCode tLang, Comparator<OverrideTable.Result<String>> comparator, String overrideSelector) { return Collections.emptyList(); }

  boolean possibleInitialism(int minLength, int maxLength) { return false; }

  public String getData() {
    return data;
  }

  /**
   * Encodes data, not originalData, once and keeps the result in dmph.
   */
  String getDMPH() {
    if (dmph == null) {
      dmph = MetaphoneEncoder.encode(data, false);
    }
    return dmph;
  }

  String getCommonData() {
    if (originalDataIsCommon) {
      return originalData;
    }
    return data;
  }

  public String getOriginalData() {
    return originalData;
  }

  public double getLmWeight() {
    return lmWeight;
  }

  @Override
  public String toString() {
    // Builds text such as "jon=John/42@1:3" for data "jon", originalData "John", lmWeight 0.42,
    // field 1, index 3 and type UNKNOWN. Ranges print as "a..b", and a non-UNKNOWN type adds
    // "-NAME"; for an unknown field the text part becomes "(unknown)".
    String rv = data;
    if (!data.equals(originalData)) {
      rv += "=" + originalData;
    }
    if (isUnknownField) {
      rv = "(unknown)";
    }
    rv += "/" + Math.round(lmWeight * 100.0);
    rv += "@" + field0;
    if (field0 != field1) {
      rv += ".." + field1;
    }
    rv += ":" + index0;
    if (index0 != index1) {
      rv += ".." + index1;
    }
    if (type != TokenType.UNKNOWN) {
      rv += "-" + type.name();
    }
    return rv;
  }

  /** distance between the start coordinates of two tokens. */
  double coordDistanceSmall(Token t) {
    // Tokens in different first fields are compared on field-independent coordinates; for example,
    // coord0 values 2.0 and 5.5 in one field give 3.5.
    if (field0 != t.field0) {
      return Math.abs(coord0IgnoreFields - t.coord0IgnoreFields);
    } else {
      return Math.abs(coord0 - t.coord0);
    }
  }

  /** gap between the coordinate ranges of two tokens, 0 if they overlap. */

  double coordDistanceLarge(Token t) {
    double dist = 0.0;
    boolean ignoreFields = false;
    // A difference in either end field switches both tokens to the field-independent coordinates.
    if (field0 != t.field0 || field1 != t.field1) {
      ignoreFields = true;
    }
    // distance in one direction.
    double i = ignoreFields ? coord1IgnoreFields : coord1;
    double j = ignoreFields ? t.coord0IgnoreFields : t.coord0;
    // When t starts after this token ends, the gap is t's start minus this end; for example, this
    // 1.0..3.0 and t 4.5..6.0 give 1.5.
    if (j > i) {
      dist = j - i;
    } else {
      // that didn't win... flip things.
      i = ignoreFields ? coord0IgnoreFields : coord0;
      j = ignoreFields ? t.coord1IgnoreFields : t.coord1;
      // When this token lies wholly after t, the gap is this start minus t's end; ranges that
      // overlap or touch leave dist at 0.
      if (i > j) {
        dist = i - j;
      }
    }
    return dist;
  }

  static <T extends Token> Token joinTokens(T[] toks, int i, int i1) {
    Token t0 = toks[i];
    // A one-token range returns the token itself, not a new joined token.
    if (i == i1) {
      return t0;
    }
    String data = t0.data;
    String originalData = t0.originalData;
    // Handles a range that wraps past the end: with 5 tokens, i=3 and i1=1 give (5+1-3)%5+1 = 4
    // tokens (3,4,0,1), while i=1 and i1=3 give 3.
    int count = (toks.length + i1 - i) % toks.length + 1;
    double lmWeight = t0.lmWeight;
    double lmBin = t0.lmBin;
    // Steps forward modulo the array length, appending text with no separator and summing lmWeight
    // and lmBin.
    while (i != i1) {
      i = (i + 1) % toks.length;
      data += toks[i].data;
      lmWeight += toks[i].lmWeight;
      lmBin += toks[i].lmBin;

      originalData += toks[i].originalData;
    }
    Token t1 = toks[i1];

    // A span is built only when both end tokens have one; it runs from the first token's start to
    // the last token's end.
    Span span = null;
    if (t0.span != null && t1.span != null) {
      span = new Span(t0.span.getStart(), t1.span.getEnd());
    }
    // Starts of index, field and coordinates come from t0 and ends from t1; hasPrefix and
    // originalDataIsCommon come from t0 alone.
    return t0.newJoinedToken(data, originalData, t0.index0, t1.index1, t0.field0, t1.field1, span, count,
            lmWeight, lmBin, t0.coord0, t1.coord1, t0.coord0IgnoreFields, t1.coord1IgnoreFields,
            t0.type, t1.type, t0.hasPrefix, t0.originalDataIsCommon);
  }

  /**
   * Collects data, not originalData, in array order.
   */
  static <T extends Token> List<String> tokensToStringList(T[] toks) {
    List<String> rv = new ArrayList<String>(toks.length);
    for (Token tok : toks) {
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
