package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Normalizes a numeric token written in several scripts to ASCII digits with '.' as decimal point.
 * Tokens containing a CJK multiplier are evaluated to a plain decimal number.
 */
public class NumericToken {

    /**
     *  Types of tokens.
     */
    private static enum TP { NUMERIC, DIGIT, MULTIPLIER, SEPARATOR, OTHER };

    /**
     *  Basic element of the table.
     */
    private static class NumericLookupEntry {
        /**
         * Digits normalize to the ASCII digit, separators to '.', ',' or ' ', signs to '+' or '-',
         * and multipliers to themselves. value holds the digit or multiplier amount, and -1 for
         * separators and signs.
         */
        char normalized;
        double value;
        EnumSet<TP> type;
        NumericLookupEntry(char normalized, double value, EnumSet<TP> type) {
            this.normalized = normalized;
            this.value = value;
            this.type = type;
        }
    }

    /**
     *  The lookup table for all numeric characters.
     */
    private static final Map<Character, NumericLookupEntry> TABLE = new HashMap<Character, NumericLookupEntry>();
    static {
        // Basic numeric entries (regardless of language)
        // numbers from 0 to 9 = value of the number
        // decimal separator, grouping separator = -1
        // multipliers = value, e.g., 30 for the "thirty" sign

        // space as grouping separator
        TABLE.put(' ', new NumericLookupEntry(' ', -1, EnumSet.of(TP.NUMERIC, TP.SEPARATOR)));
        // single quote as grouping separator
        TABLE.put('\'', new NumericLookupEntry('\'', -1, EnumSet.of(TP.NUMERIC, TP.SEPARATOR)));
        TABLE.put('+', new NumericLookupEntry('+', -1, EnumSet.of(TP.OTHER)));
        TABLE.put(',', new NumericLookupEntry(',', -1, EnumSet.of(TP.NUMERIC, TP.SEPARATOR)));
        TABLE.put('-', new NumericLookupEntry('-', -1, EnumSet.of(TP.OTHER)));
        TABLE.put('.', new NumericLookupEntry('.', -1, EnumSet.of(TP.NUMERIC, TP.SEPARATOR)));
        TABLE.put('0', new NumericLookupEntry('0', 0, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('1', new NumericLookupEntry('1', 1, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('2', new NumericLookupEntry('2', 2, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('3', new NumericLookupEntry('3', 3, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('4', new NumericLookupEntry('4', 4, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('5', new NumericLookupEntry('5', 5, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('6', new NumericLookupEntry('6', 6, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('7', new NumericLookupEntry('7', 7, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('8', new NumericLookupEntry('8', 8, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('9', new NumericLookupEntry('9', 9, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        // latin letter O => 0
        TABLE.put('O', new NumericLookupEntry('0', 0, EnumSet.of(TP.NUMERIC, TP.DIGIT)));

        // non-ASCII entries

        // NBSP as grouping separator
        TABLE.put('\u00a0', new NumericLookupEntry(' ', -1, EnumSet.of(TP.NUMERIC, TP.SEPARATOR)));
        // middle dot as decimal point
        TABLE.put('\u00b7', new NumericLookupEntry('.', -1, EnumSet.of(TP.NUMERIC, TP.SEPARATOR)));

        // Arabic numbers (and decimal and grouping separators)

        TABLE.put('\u060c', new NumericLookupEntry(',', -1, EnumSet.of(TP.NUMERIC, TP.SEPARATOR)));
        TABLE.put('\u0631', new NumericLookupEntry('.', -1, EnumSet.of(TP.NUMERIC, TP.SEPARATOR)));
        TABLE.put('\u0660', new NumericLookupEntry('0', 0, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('\u0661', new NumericLookupEntry('1', 1, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('\u0662', new NumericLookupEntry('2', 2, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('\u0663', new NumericLookupEntry('3', 3, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('\u0664', new NumericLookupEntry('4', 4, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('\u0665', new NumericLookupEntry('5', 5, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('\u0666', new NumericLookupEntry('6', 6, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('\u0667', new NumericLookupEntry('7', 7, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('\u0668', new NumericLookupEntry('8', 8, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('\u0669', new NumericLookupEntry('9', 9, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('\u066b', new NumericLookupEntry('.', -1, EnumSet.of(TP.NUMERIC, TP.SEPARATOR)));
        TABLE.put('\u066c', new NumericLookupEntry(',', -1, EnumSet.of(TP.NUMERIC, TP.SEPARATOR)));
        // Arabic FULL STOP
        TABLE.put('\u06d4', new NumericLookupEntry('.', -1,EnumSet.of(TP.NUMERIC, TP.SEPARATOR)));

        // Eastern Arabic numbers

        TABLE.put('\u06f0', new NumericLookupEntry('0', 0, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('\u06f1', new NumericLookupEntry('1', 1, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('\u06f2', new NumericLookupEntry('2', 2, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('\u06f3', new NumericLookupEntry('3', 3, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('\u06f4', new NumericLookupEntry('4', 4, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('\u06f5', new NumericLookupEntry('5', 5, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('\u06f6', new NumericLookupEntry('6', 6, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('\u06f7', new NumericLookupEntry('7', 7, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('\u06f8', new NumericLookupEntry('8', 8, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('\u06f9', new NumericLookupEntry('9', 9, EnumSet.of(TP.NUMERIC, TP.DIGIT)));

        // Devanagari (Hindi):

        TABLE.put('\u0966', new NumericLookupEntry('0', 0, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('\u0967', new NumericLookupEntry('1', 1, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('\u0968', new NumericLookupEntry('2', 2, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('\u0969', new NumericLookupEntry('3', 3, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('\u096a', new NumericLookupEntry('4', 4, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('\u096b', new NumericLookupEntry('5', 5, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('\u096c', new NumericLookupEntry('6', 6, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('\u096d', new NumericLookupEntry('7', 7, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('\u096e', new NumericLookupEntry('8', 8, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('\u096f', new NumericLookupEntry('9', 9, EnumSet.of(TP.NUMERIC, TP.DIGIT)));

        // MINUS SIGN
        TABLE.put('\u2212', new NumericLookupEntry('-', -1, EnumSet.of(TP.OTHER)));

        // FULLWIDTH LATIN CAPITAL LETTER O => 0
        TABLE.put('\uff2f', new NumericLookupEntry('0', 0, EnumSet.of(TP.NUMERIC, TP.DIGIT)));

        // circles used as zero

        TABLE.put('\u25cb', new NumericLookupEntry('0', 0, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('\uffee', new NumericLookupEntry('0', 0, EnumSet.of(TP.NUMERIC, TP.DIGIT)));

        // CJK and full-width punctuation and signs

        TABLE.put('\u3001', new NumericLookupEntry(',', -1, EnumSet.of(TP.NUMERIC, TP.SEPARATOR)));
        TABLE.put('\u3002', new NumericLookupEntry('.', -1, EnumSet.of(TP.NUMERIC, TP.SEPARATOR)));
        TABLE.put('\u30fb', new NumericLookupEntry('.', -1, EnumSet.of(TP.NUMERIC, TP.SEPARATOR)));
        // small comma, small ideographic comma, small full stop
        TABLE.put('\ufe50', new NumericLookupEntry(',', -1, EnumSet.of(TP.NUMERIC, TP.SEPARATOR)));
        TABLE.put('\ufe51', new NumericLookupEntry(',', -1, EnumSet.of(TP.NUMERIC, TP.SEPARATOR)));
        TABLE.put('\ufe52', new NumericLookupEntry('.', -1, EnumSet.of(TP.NUMERIC, TP.SEPARATOR)));
        // FULLWIDTH PLUS SIGN, COMMA, HYPHEN-MINUS and FULL STOP
        TABLE.put('\uff0b', new NumericLookupEntry('+', -1, EnumSet.of(TP.OTHER)));
        TABLE.put('\uff0c', new NumericLookupEntry(',', -1, EnumSet.of(TP.NUMERIC, TP.SEPARATOR)));
        TABLE.put('\uff0d', new NumericLookupEntry('-', -1, EnumSet.of(TP.OTHER)));
        TABLE.put('\uff0e', new NumericLookupEntry('.', -1, EnumSet.of(TP.NUMERIC, TP.SEPARATOR)));
        TABLE.put('\uff61', new NumericLookupEntry('.', -1, EnumSet.of(TP.NUMERIC, TP.SEPARATOR)));
        TABLE.put('\uff64', new NumericLookupEntry(',', -1, EnumSet.of(TP.NUMERIC, TP.SEPARATOR)));
        TABLE.put('\uff65', new NumericLookupEntry('.', -1, EnumSet.of(TP.NUMERIC, TP.SEPARATOR)));

        // Hangzhou numerals and ideographic zero

        TABLE.put('\u3029', new NumericLookupEntry('9', 9, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('\u3028', new NumericLookupEntry('8', 8, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('\u3027', new NumericLookupEntry('7', 7, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('\u3026', new NumericLookupEntry('6', 6, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('\u3025', new NumericLookupEntry('5', 5, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('\u3024', new NumericLookupEntry('4', 4, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('\u3023', new NumericLookupEntry('3', 3, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('\u3022', new NumericLookupEntry('2', 2, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('\u3021', new NumericLookupEntry('1', 1, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        TABLE.put('\u3007', new NumericLookupEntry('0', 0, EnumSet.of(TP.NUMERIC, TP.DIGIT)));
        // Hangzhou 10, 20, 30
        TABLE.put('\u3038', new NumericLookupEntry('\u3038', 10, EnumSet.of(TP.NUMERIC, TP.MULTIPLIER)));
        TABLE.put('\u3039', new NumericLookupEntry('\u3039', 20, EnumSet.of(TP.NUMERIC, TP.MULTIPLIER)));
        TABLE.put('\u303a', new NumericLookupEntry('\u303a', 30, EnumSet.of(TP.NUMERIC, TP.MULTIPLIER)));


        // Chinese large multipliers

        TABLE.put('\u4e07', new NumericLookupEntry('\u4e07', 10000, EnumSet.of(TP.NUMERIC, TP.MULTIPLIER)));
        TABLE.put('\u4ebf', new NumericLookupEntry('\u4ebf', 100000000, EnumSet.of(TP.NUMERIC, TP.MULTIPLIER)));
        TABLE.put('\u5104', new NumericLookupEntry('\u5104', 100000000, EnumSet.of(TP.NUMERIC, TP.MULTIPLIER)));
        TABLE.put('\u5146', new NumericLookupEntry('\u5146', 1000000000000L, EnumSet.of(TP.NUMERIC, TP.MULTIPLIER)));
        TABLE.put('\u4eac', new NumericLookupEntry('\u4eac', 10000000000000000L, EnumSet.of(TP.NUMERIC, TP.MULTIPLIER)));
        // These values are powers of ten up to 10^20, which a double holds exactly, so
        // BigDecimal.valueOf keeps them exact.
        TABLE.put('\u5793', new NumericLookupEntry('\u5793', 100000000000000000000.0, EnumSet.of(TP.NUMERIC, TP.MULTIPLIER)));

        // Full-width digits
        // (these reuse the ASCII entries, so they must come after them)

        TABLE.put('\uff10', TABLE.get('0'));
        TABLE.put('\uff11', TABLE.get('1'));
        TABLE.put('\uff12', TABLE.get('2'));
        TABLE.put('\uff13', TABLE.get('3'));
        TABLE.put('\uff14', TABLE.get('4'));
        TABLE.put('\uff15', TABLE.get('5'));
        TABLE.put('\uff16', TABLE.get('6'));
        TABLE.put('\uff17', TABLE.get('7'));
        TABLE.put('\uff18', TABLE.get('8'));
        TABLE.put('\uff19', TABLE.get('9'));

        // 10, 100, 1000, 10000 multipliers, including financial numerals

        TABLE.put('\u62fe', new NumericLookupEntry('\u62fe', 10, EnumSet.of(TP.NUMERIC, TP.MULTIPLIER)));

        TABLE.put('\u5341', new NumericLookupEntry('\u5341', 10, EnumSet.of(TP.NUMERIC, TP.MULTIPLIER)));

        TABLE.put('\u4f70', new NumericLookupEntry('\u4f70', 100, EnumSet.of(TP.NUMERIC, TP.MULTIPLIER)));
        TABLE.put('\u4edf', new NumericLookupEntry('\u4edf', 1000, EnumSet.of(TP.NUMERIC, TP.MULTIPLIER)));
        TABLE.put('\u842c', new NumericLookupEntry('\u842c', 10000, EnumSet.of(TP.NUMERIC, TP.MULTIPLIER)));
        // financial numeral digits
        TABLE.put('\u58f1', TABLE.get('1'));
        TABLE.put('\u58f9', TABLE.get('1'));
        TABLE.put('\u5f0c', TABLE.get('1'));
        TABLE.put('\u5f0d', TABLE.get('2'));
        TABLE.put('\u5f10', TABLE.get('2'));
        TABLE.put('\u8cae', TABLE.get('2'));
        TABLE.put('\u8cb3', TABLE.get('2'));
        TABLE.put('\u8d30', TABLE.get('2'));
        TABLE.put('\u5f0e', TABLE.get('3'));
        TABLE.put('\u53c1', TABLE.get('3'));
        TABLE.put('\u53c2', TABLE.get('3'));
        TABLE.put('\u53c3', TABLE.get('3'));
        TABLE.put('\u53c4', TABLE.get('3'));
        TABLE.put('\u8086', TABLE.get('4'));
        TABLE.put('\u4f0d', TABLE.get('5'));
        TABLE.put('\u9646', TABLE.get('6'));
        TABLE.put('\u9678', TABLE.get('6'));
        TABLE.put('\u67d2', TABLE.get('7'));

        TABLE.put('\u634c', TABLE.get('8'));
        TABLE.put('\u7396', TABLE.get('9'));
        TABLE.put('\u5169', TABLE.get('2'));
        TABLE.put('\u5345', new NumericLookupEntry('\u5345', 30, EnumSet.of(TP.NUMERIC, TP.MULTIPLIER)));

        // Common Chinese numerals

        TABLE.put('\u767e', new NumericLookupEntry('\u767e', 100, EnumSet.of(TP.NUMERIC, TP.MULTIPLIER)));
        TABLE.put('\u5343', new NumericLookupEntry('\u5343', 1000, EnumSet.of(TP.NUMERIC, TP.MULTIPLIER)));
        TABLE.put('\u5eff', new NumericLookupEntry('\u5eff', 20, EnumSet.of(TP.NUMERIC, TP.MULTIPLIER)));

        TABLE.put('\u96f6', TABLE.get('0'));
        TABLE.put('\u4e00', TABLE.get('1'));
        TABLE.put('\u4e8c', TABLE.get('2'));
        TABLE.put('\u4e24', TABLE.get('2'));
        TABLE.put('\u4e09', TABLE.get('3'));
        TABLE.put('\u56db', TABLE.get('4'));
        TABLE.put('\u4e94', TABLE.get('5'));
        TABLE.put('\u516d', TABLE.get('6'));
        TABLE.put('\u4e03', TABLE.get('7'));
        TABLE.put('\u516b', TABLE.get('8'));
        TABLE.put('\u4e5d', TABLE.get('9'));
        // Chinese decimal point
        TABLE.put('\u70b9', new NumericLookupEntry('.', -1, EnumSet.of(TP.NUMERIC, TP.SEPARATOR)));
        TABLE.put('\u9ede', new NumericLookupEntry('.', -1, EnumSet.of(TP.NUMERIC, TP.SEPARATOR)));

    }

    private String token;
    private char groupingSeparator;
    private char decimalSeparator;
    private StringBuilder normalized;
    private boolean hasDigit;
    private boolean hasBadChar;

    /**
     * NumericToken objects provide token normalization
     * @param token the token to normalized
     * @param groupingSeparator the token's grouping separator
     * @param decimalSeparator the token's decimal separator
     */
    public NumericToken(String token, char groupingSeparator, char decimalSeparator) {
        // Equal separators are rejected because normalize tests the decimal separator first, so
        // the grouping separator could never be dropped.
        if (groupingSeparator == decimalSeparator) {
            throw new IllegalArgumentException("groupingSeparator and decimalSeparator cannot be equal");
        }
        this.token = token;
        this.groupingSeparator = groupingSeparator;
        this.decimalSeparator = decimalSeparator;
        // A null token fails here with NullPointerException.
        this.normalized = new StringBuilder(token.length());
        // The token is normalized once here; the getters only read the stored result.
        normalize(token, normalized);
    }

    /**
     * Final and empty, so no subclass can give instances a finalizer.
     */
    @Override
    protected final void finalize() {
    }

    /**
     * Checks whether the chracter is a numerical digit
     * @param c the character to check
     * @return true if the character is a numerical digit
     */
    public static boolean isDigit(char c) {
        // Any entry of type DIGIT counts, including the letter O, circle zeros and the CJK and
        // financial digits. Separators and multipliers do not count.
        NumericLookupEntry e = TABLE.get(Character.valueOf(c));
        return e != null && e.type.contains(TP.DIGIT);
    }

    /**
     * Gets the normalized form of the token
     * @return returns a normalized version of the token
     */
    public String getNormalized() {
        return normalized.toString();
    }

    /**
     * Checks whether the token is numeric
     * The operation is only true if the token has at least one digit
     * and no bad characters
     * @return true if the token is a numerical
     */
    public boolean isNumeric() {
        return hasDigit && !hasBadChar;
    }

    /**
     * Returns whether the token has a digit
     * @return true is the token contains a digit
     */
    public boolean hasDigit() {
        return hasDigit;
    }


    @Override
    public String toString() {
        return String.format("original: '%s', groupingSeparator: '%c', normalized: '%s'",
                this.token, this.groupingSeparator, this.normalized);
    }

    /**
     *  normalize -- convert a numeric token in the BL input stream to a
     *  normalized form; for example, normalize removes presentation
     *  commas, and normalizes decimal points; this allows us to pass
     *  a normalized token to the numeric analyzer.
     *  Tokens containing a multiplier (e.g. Chinese numbers) are
     *  evaluated to their numeric value.
     */

    private void normalize(String in, StringBuilder out) {
        for (int i = 0; i < in.length(); i++) {
            // in and token are the same string here, because the constructor passes its own token.
            char orig = token.charAt(i);
            NumericLookupEntry e = TABLE.get(Character.valueOf(orig));
            if (e != null) {
                if (e.type.contains(TP.DIGIT)) {
                    this.hasDigit = true;
                }
                if (e.type.contains(TP.MULTIPLIER)) {
                    // discard any previous normalization and
                    // evaluate the whole token
                    out.setLength(0);
                    // The rescan starts again at index 0. A multiplier always evaluates to a
                    // number, so it counts as a digit: a token such as 百 gives "100".
                    this.hasDigit = true;
                    getMultiplierStringValue(in, out);
                    return;
                } else {
                    // The decimal check comes first, so a space configured as decimal separator
                    // becomes '.' rather than being dropped. With grouping ',' and decimal '.',
                    // "1,234.5" becomes "1234.5". With grouping '.' and decimal ',', "1.234,5"
                    // also becomes "1234.5".
                    if (e.normalized == decimalSeparator) {
                        out.append('.');
                    } else if (e.normalized == groupingSeparator || e.normalized == ' ' || e.normalized == '\u00a0') {
                        // grouping separators and spaces are dropped
                    } else {
                        // Digits become ASCII and signs keep their normalized form. Separators
                        // matching neither configured separator also pass through in normalized
                        // form. None of these marks the token bad.
                        out.append(e.normalized);
                    }
                }

            } else {
                // non-numeric character
                out.append(orig);
                // Unknown characters stay in the output but make isNumeric false.
                this.hasBadChar = true;
            }
        }
    }

    /**
     * Evaluates the whole token from index 0 as a numeral with multipliers and appends the decimal
     * result, so out must be empty on entry. It sets hasBadChar for unknown characters and for a
     * second decimal point, but never sets hasDigit.
     */
    private void getMultiplierStringValue(String in, StringBuilder out) {
        NumericLookupEntry e = null;
        BigDecimal myriadTotal = BigDecimal.ZERO;
        BigDecimal total = BigDecimal.ZERO;
        for (int i = 0; i < in.length(); i++) {

            // Capture the digits in a numeral, leading up to a multiplier.
            // Make sure the numeral is in proper order, such as only one decimal point.
            StringBuilder digits = new StringBuilder("0");
            int ndigits = 0;
            boolean hasDecimalSeparator = false;
            // Entries that are neither digits, multipliers nor the configured decimal separator
            // are skipped here, so grouping separators and signs do not change the value. Only the
            // first decimal point counts; a second one marks the token bad and is dropped.
            for (;i < in.length(); i++) {
                e = TABLE.get(Character.valueOf(this.token.charAt(i)));
                if (e != null && e.type.contains(TP.MULTIPLIER)) {
                    break;
                } else if (e != null && e.type.contains(TP.DIGIT)) {
                    digits.append(e.normalized);
                    ndigits++;
                } else if (e == null) {
                    this.hasBadChar = true;
                } else if (e.normalized == this.decimalSeparator) {
                    if (hasDecimalSeparator) {
                        this.hasBadChar = true;
                    } else {
                        digits.append('.');
                        hasDecimalSeparator = true;
                    }
                }
            }
            // The multiplier that stopped the inner loop stays in e and is read below. The outer
            // loop's increment then steps past it.
            assert i==in.length() || (e != null && e.type.contains(TP.MULTIPLIER));

            // digits always starts with "0", so an empty run parses as 0 and a run beginning with
            // the decimal point, such as ".5", parses as 0.5.
            BigDecimal digitsVal = new BigDecimal(digits.toString());
            // Digits after the last multiplier are added as units: 二十三 gives 20 + 3 = 23.
            if (i == in.length()) {
                // Example: 四;
                myriadTotal = myriadTotal.add(digitsVal);
                break;
            }

            boolean zeroMyriads = BigDecimal.ZERO.equals(myriadTotal);
            // A multiplier with no numeral before it at the start of a group counts as one, so 百
            // alone gives 100.
            if (ndigits == 0 && zeroMyriads) {
                // Example: 百; 千; 萬張 萬ドル 萬卷 萬円
                digitsVal = BigDecimal.ONE;
            }

            // Multipliers below 10000 build the current group in myriadTotal, and multipliers of
            // 10000 and above close that group into total. Every multiplier value in the table is
            // at least 10, so the lower bound always holds here.
            if (e.value >= 0 && e.value < 10000) {
                // The multiplier adds to the group when the group is empty or already larger than
                // the multiplier. For example, 三百二十 gives 300, then 20 is added for 320. Otherwise
                // it scales the whole group: 十五百 gives 10, then (10 + 5) × 100 = 1500.
                boolean adjustMyriad = zeroMyriads
                        ? true
                        : myriadTotal.compareTo(BigDecimal.valueOf(e.value)) > 0;
                if (adjustMyriad) {
                    // With a nonempty group and no numeral before the multiplier, digits is still
                    // "0", so it is forced to one. For example, 三百十 gives 300 + 10 = 310.
                    if (ndigits == 0) {
                        // multiplier without a preceding numeral counts as one
                        digitsVal = BigDecimal.ONE;
                    }
                    myriadTotal = myriadTotal.add(digitsVal.multiply(BigDecimal.valueOf(e.value)));
                } else {
                    // multiplier not smaller than the running value scales all of it
                    myriadTotal = myriadTotal.add(digitsVal);
                    myriadTotal = myriadTotal.multiply(BigDecimal.valueOf(e.value));
                }
            } else {
                if (!zeroMyriads) {
                    // Example: 二百万三千 two million three thousand
                    myriadTotal = myriadTotal.add(digitsVal);
                    // For 一億二千万, 億 gives 100,000,000. The group 2000 times 10000 then adds
                    // 20,000,000, for 120,000,000. After that the group restarts at zero.
                    total = total.add(myriadTotal.multiply(BigDecimal.valueOf(e.value)));
                    myriadTotal = BigDecimal.ZERO;
                } else {
                    // Example: 八億 eight hundred million
                    total = total.add(digitsVal.multiply(BigDecimal.valueOf(e.value)));
                }
            }
        }
        // Digits and small multipliers after the last large multiplier are still in the group and
        // are added here.
        total = total.add(myriadTotal);
        // Multiplier values come from doubles through BigDecimal.valueOf, so a whole result can
        // carry a negative scale and would print in exponent form, such as "1.0E+16". Whole
        // numbers are printed through BigInteger as plain digits. With '.' as decimal separator,
        // 一点五万 is 1.5 × 10000 and prints as "15000".
        if (total.stripTrailingZeros().scale() <= 0) {
            // whole number: print without a fraction
            out.append(total.toBigInteger());
        } else {
            out.append(total);
        }
    }
}
