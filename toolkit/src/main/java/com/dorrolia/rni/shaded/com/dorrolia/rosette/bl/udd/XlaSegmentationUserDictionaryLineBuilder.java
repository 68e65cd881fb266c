package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.udd;

import com.dorrolia.rosette.internal.take5build.ReusableTake5Pair;
import com.dorrolia.rosette.internal.take5build.Take5Pair;
import com.dorrolia.shaded.com.google.common.collect.ImmutableMap;
import com.dorrolia.shaded.com.google.common.primitives.Ints;
import com.dorrolia.shaded.org.apache.commons.lang3.StringUtils;
import com.dorrolia.util.LanguageCode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

public class XlaSegmentationUserDictionaryLineBuilder extends XlaUserDictionaryLineBuilder<ReusableTake5Pair> {
    /**
     * Only ASCII digits match, which is why patterns are NFKD-normalized first so fullwidth digits
     * become ASCII.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("^[0-9]+$");

    /**
     * In the Chinese tables several named-entity tags share the part-of-speech bit 1 << 11 and
     * CLA_TYPES tells them apart as the sub code; a tag missing from CLA_TYPES gets sub code 0.
     * Keys must stay distinct because the Guava builder rejects duplicate keys when built.
     */
    private static final Map<String, Integer> CLA_PARTS_OF_SPEECH;
    private static final Map<String, Integer> JLA_PARTS_OF_SPEECH;
    private static final Map<String, Integer> CLA_TYPES;
    private static final Map<String, Integer> JLA_SUBPARTS_OF_SPEECH;

    static {
        CLA_PARTS_OF_SPEECH = new ImmutableMap.Builder<String, Integer>()
                .put("adjective", 1 << 0)
                .put("adverb", 1 << 1)
                .put("idiom", 1 << 2)
                .put("non_derivational_affix", 1 << 3)
                .put("interjection", 1 << 4)
                .put("conjunction", 1 << 5)
                .put("onomatope", 1 << 6)
                .put("abbreviation", 1 << 7)
                .put("noun", 1 << 8)
                .put("measure_word", 1 << 9)
                .put("numeral", 1 << 10)
                .put("proper_noun", 1 << 11)
                .put("place", 1 << 11)
                .put("person", 1 << 11)
                .put("organization", 1 << 11)
                .put("foreign_person", 1 << 11)
                .put("pronoun", 1 << 12)
                .put("temporal_noun", 1 << 13)
                .put("construction", 1 << 14)
                .put("particle", 1 << 15)
                .put("preposition", 1 << 16)
                .put("punctuation", 1 << 30)
                .put("verb", 1 << 18)
                .put("derivational_affix", 1 << 19)
                .put("direction_word", 1 << 20)
                .put("verb_element", 1 << 21)
                .put("affix", 1 << 22)
                .put("prefix", 1 << 23)
                .put("suffix", 1 << 24)
                .build();

        // The Japanese tables split the same way: every name tag encodes to 1 << 13 as part of
        // speech and JLA_SUBPARTS_OF_SPEECH distinguishes them.
        JLA_PARTS_OF_SPEECH = new ImmutableMap.Builder<String, Integer>()
                .put("aj", 1 << 1)
                .put("an", 1 << 2)
                .put("d", 1 << 3)
                .put("hs", 1 << 7)
                .put("v1", 1 << 19)
                .put("vn", 1 << 21)
                .put("vs", 1 << 22)
                .put("vx", 1 << 23)
                .put("noun", 1 << 10)
                .put("proper_noun", 1 << 13)
                .put("place", 1 << 13)
                .put("person", 1 << 13)
                .put("organization", 1 << 13)
                .put("given_name", 1 << 13)
                .put("surname", 1 << 13)
                .put("foreign_place_name", 1 << 13)
                .put("foreign_given_name", 1 << 13)
                .put("foreign_surname", 1 << 13)
                .put("unknown", 1 << 26)
                .build();

        CLA_TYPES = new ImmutableMap.Builder<String, Integer>()
                .put("place", 1 << 2)
                .put("person", 1 << 0)
                .put("organization", 1 << 1)
                .put("foreign_person", 1 << 4)
                .build();

        JLA_SUBPARTS_OF_SPEECH = new ImmutableMap.Builder<String, Integer>()
                .put("place", 1 << 19)
                .put("person", 1 << 22)
                .put("organization", 1 << 23)
                .put("given_name", 1 << 20)
                .put("surname", 1 << 21)
                .put("foreign_place_name", 1 << 24)
                .put("foreign_given_name", 1 << 25)
                .put("foreign_surname", 1 << 26)
                .put("unknown", 1 << 18)
                .build();
    }

    private final LanguageCode language;

    public XlaSegmentationUserDictionaryLineBuilder(LanguageCode language) {
        this.language = language;
    }

    @Override
    public void add(String word, String... fields) throws Failure {
        checkWord(word);

        // Both lookups use the first field; an unknown tag encodes to 0 and is rejected here,
        // while a tag with no sub code is simply stored with 0.
        int pos = encodePos(fields[0], getPosMap());
        if (pos == 0) {
            throw new Failure(String.format("Invalid part of speech %s", fields[0]));
        }

        int subpos = encodePos(fields[0], getSubposMap());

        int[] decompositionPattern;
        // A pattern total of 0 (empty or "0") means no split; otherwise the parts must sum to the
        // word's UTF-16 length and there must be at least two, so "東京都" with "2,1" passes, "3"
        // alone fails and "1,1" fails on length.
        if (fields.length > 1) {
            decompositionPattern = encodeDecompositionPattern(fields[1]);
            int sum = 0;
            for (int d : decompositionPattern) {
                sum += d;
            }

            if (sum != 0) {
                if (sum != word.length()) {
                    throw new Failure(String.format("Word length (%d) != decomposition (%d)", word.length(), sum));
                }
                if (decompositionPattern.length == 1) {
                    throw new Failure("Only one decomposition pattern number");
                }
            }
        } else {
            decompositionPattern = new int[0];
        }

        final ByteBuffer buffer;
        final ReusableTake5Pair existingEntry = items.get(word);
        // A first record holds getEntrySize ints plus one int per pattern number; Chinese with
        // "2,1" gives (5+2)*4 = 28 bytes.
        final int bufferSize = (getEntrySize() + decompositionPattern.length) * Integer.BYTES;
        if (existingEntry != null) {
            final ByteBuffer existingAsBb = ByteBuffer.wrap(existingEntry.getValue());
            // For a repeated word the old bytes are copied and the new record appended without its
            // own count, hence one int less: adding a Chinese record with no pattern to the
            // 28-byte value gives 28+20-4 = 44 bytes. The count at offset 0 is then raised in
            // place and the position moved past the old bytes so fillBuffer appends there.
            buffer = ByteBuffer.allocate(existingAsBb.capacity() + bufferSize - Integer.BYTES)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .put(existingAsBb);
            buffer.rewind();
            buffer.putInt(buffer.getInt(0) + 1)
                    .position(existingAsBb.capacity());
        } else {
            buffer = ByteBuffer.allocate(bufferSize)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(1); // PoS Count
        }

        fillBuffer(pos, subpos, decompositionPattern, buffer);

        // The new pair replaces the earlier one, so the stored value holds every record added for
        // this word so far.
        items.put(word, new ReusableTake5Pair(word, buffer.array(), Short.BYTES));
    }

    public static String unescape(String s) throws Failure {
        // Unicode escapes are resolved before Take5 escapes.
        String u = unescapeUnicode(s);
        String t = unescapeTake5(u);

        // Strip leading control, separator and BOM characters
        return t.replaceFirst("^[\\x00-\\x08\\x0B-\\x1F\\x7F-\\x9F" +
                "\\p{Z}\ufeff]*", "");
    }

    @Override
    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    Function<ReusableTake5Pair, ? extends Take5Pair> transform() {
        // Values are already packed pairs, so the base build streams them unchanged.
        return Function.identity();
    }

    private static String unescapeUnicode(String s) throws Failure {
        char[] chars = s.toCharArray();
        StringBuilder unescaped = new StringBuilder(chars.length);
        int highSurrogate = -1;

        for (int i = 0; i < chars.length; i++) {
            if (chars[i] != '\\' ||
                i + 1 >= chars.length || (chars[i + 1] != 'u' && chars[i + 1] != 'U')) {
                unescaped.append(chars[i]);
                continue;
            }

            int escapeLength = chars[i + 1] == 'u' ? 4 : 8;
            // ++i moves onto the u or U, so the digits sit at i+1 through i+escapeLength; after
            // decoding, i += escapeLength leaves i on the last digit and the loop step moves past
            // it.
            if (++i + escapeLength >= chars.length) {
                throw new Failure("Unexpected EOL in Unicode escape sequence");
            }

            int cp = 0;
            for (int j = 0; j < escapeLength; j++) {
                int digit = Character.digit(chars[i + 1 + j], 16);
                if (digit == -1) {
                    throw new Failure("Malformed Unicode escape sequence");
                }
                cp += digit << ((escapeLength - j - 1) << 2);
            }

            if (cp <= 0xffff && Character.isHighSurrogate((char) cp)) {
                if (highSurrogate != -1) {
                    throw new Failure("Two high surrogates in a row");
                }
                highSurrogate = cp;
            } else if (cp <= 0xffff && Character.isLowSurrogate((char) cp)) {
                if (highSurrogate == -1) {
                    throw new Failure("Line %d: Low surrogate without high surrogate");
                }
                unescaped.appendCodePoint(highSurrogate).appendCodePoint(cp);
                highSurrogate = -1;
            } else {
                unescaped.appendCodePoint(Character.isValidCodePoint(cp) ? cp : 0xfffd);
            }

            i += escapeLength;
        }

        return unescaped.toString();
    }

    /**
     * Only \", \\, \n, \r, \t and \z (NUL) are accepted; any other escaped character, or a lone
     * backslash at the end, raises Failure, and ++i makes each escape consume two characters.
     */
    private static String unescapeTake5(String s) throws Failure {
        char[] chars = s.toCharArray();
        StringBuilder unescaped = new StringBuilder(chars.length);

        for (int i = 0; i < chars.length; i++) {
            if (chars[i] != '\\') {
                unescaped.append(chars[i]);
                continue;
            }

            if (i >= chars.length - 1) {
                throw new Failure("Unexpected EOL in escape sequence");
            }

            switch (chars[i + 1]) {
                case '\"':
                case '\\':
                    unescaped.append(chars[i + 1]);
                    break;
                case 'n':
                    unescaped.append('\n');
                    break;
                case 'r':
                    unescaped.append('\r');
                    break;
                case 't':
                    unescaped.append('\t');
                    break;
                case 'z':
                    unescaped.append('\0');
                    break;
                default:
                    throw new Failure(String.format("Undefined escape sequence for U+%04X", (int)chars[i + 1]));
            }

            ++i;
        }

        return unescaped.toString();
    }

    /**
     * Fails at the first UTF-16 unit outside the allowed set: printable ASCII from '"' to '~' (so
     * space and '!' are rejected), a few Latin-1 symbols, Greek and Cyrillic, general punctuation,
     * Roman numerals, arrows, math operators, enclosed alphanumerics, shapes and symbols, CJK
     * punctuation, kana, enclosed CJK, CJK ideographs, the D800 to FA2D span, which admits
     * surrogate pairs, and halfwidth and fullwidth forms. For example "A B" fails at position 1.
     */
    private static void checkWord(String word) throws Failure {
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);

            if ((c < '"' || '~' < c) &&
                c != '¢' &&
                c != '£' &&
                c != '¥' &&
                c != '¦' &&
                c != '©' &&
                c != '¬' &&
                c != '¯' &&
                c != '·' &&

                (c < '\u0370' || '\u04ff' < c) &&
                (c < '\u2010' || '\u206f' < c) &&
                (c < '\u2160' || '\u217b' < c) &&
                (c < '←' || '↓' < c) &&
                (c < '∀' || '⋿' < c) &&
                (c < '①' || '\u24ff' < c) &&
                c != '│' &&
                (c < '■' || '\u26ff' < c) &&
                c != '⦅' &&
                c != '⦆' &&

                (c < '、' || '〇' < c) &&
                c != '「' &&
                c != '」' &&
                c != '〒' &&
                c != '〠' &&
                (c < '〱' || '〷' < c) &&

                (c < 'ぁ' || 'ゔ' < c) &&
                (c < '\u3099' || 'ゞ' < c) &&
                (c < 'ァ' || 'ヾ' < c) &&
                (c < '㈀' || '㏿' < c) &&

                (c < '一' || '\u9fff' < c) &&

                (c < '\ud800' || '\ufa2d' < c) &&

                c != '\uff00' &&
                (c < '＂' || '\uffef' < c)) {
                throw new Failure(String.format("Invalid character in word at position %d", i));
            }
        }
    }

    /**
     * Fullwidth letters are folded to ASCII and lowercased before lookup, so "ＮＯＵＮ" and "Noun"
     * both find "noun"; an unknown tag returns 0.
     */
    private static int encodePos(String pos, Map<String, Integer> posMap) {
        pos = normalizePos(pos).toLowerCase(Locale.ROOT);
        return posMap.getOrDefault(pos, 0);
    }

    /**
     * The two strings pair up by position, 53 characters each, so adding or reordering one side
     * shifts every later mapping.
     */
    private static String normalizePos(String field) {
        // Fullwidth Latin letters and low line to their ASCII forms
        return StringUtils.replaceChars(field,
                "\uFF21\uFF22\uFF23\uFF24\uFF25\uFF26\uFF27\uFF28\uFF29\uFF2A\uFF2B\uFF2C\uFF2D"
                        + "\uFF2E\uFF2F\uFF30\uFF31\uFF32\uFF33\uFF34\uFF35\uFF36\uFF37\uFF38\uFF39\uFF3A"
                        + "\uFF41\uFF42\uFF43\uFF44\uFF45\uFF46\uFF47\uFF48\uFF49\uFF4A"
                        + "\uFF4B\uFF4C\uFF4D\uFF4E\uFF4F\uFF50\uFF51\uFF52\uFF53\uFF54"
                        + "\uFF55\uFF56\uFF57\uFF58\uFF59\uFF5A" + "\uFF3F",
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_");
    }

    /**
     * NFKD turns fullwidth digits and the fullwidth comma into ASCII, so "２，１" becomes "2,1". A
     * lone "0" or "〇" means no decomposition. One leading comma is dropped, and the split with
     * limit -1 keeps empty pieces, so "2,,1" or "2," fails the digit check; each number must lie
     * in 0 to 254.
     */
    private static int[] encodeDecompositionPattern(String decompositionPattern) throws Failure {
        decompositionPattern = Normalizer.normalize(decompositionPattern, Normalizer.Form.NFKD);

        if ("0".equals(decompositionPattern) || "〇".equals(decompositionPattern)) {
            return new int[0];
        }

        List<Integer> values = new ArrayList<>();
        decompositionPattern = decompositionPattern.replaceFirst("^,", "");
        for (String number : decompositionPattern.split(",|、", -1)) {
            if (!NUMBER_PATTERN.matcher(number).matches()) {
                throw new Failure(String.format("Invalid number: %s", number));
            }

            int value = Integer.parseInt(number);
            if (value >= 255) {
                throw new Failure(String.format("Number must be in the range [0, 254]: %d", value));
            }

            values.add(value);
        }

        return Ints.toArray(values);
    }

    /**
     * Chinese selects the CLA tables and every other language the JLA ones; getEntrySize and
     * fillBuffer follow the same split.
     */
    private Map<String, Integer> getPosMap() {
        return language == LanguageCode.CHINESE ? CLA_PARTS_OF_SPEECH : JLA_PARTS_OF_SPEECH;
    }
    private Map<String, Integer> getSubposMap() {
        return language == LanguageCode.CHINESE ? CLA_TYPES : JLA_SUBPARTS_OF_SPEECH;
    }

    /**
     * Ints in a first record before the pattern numbers: count, pos, subpos, one extra int for
     * Chinese or two for other languages, then the pattern length.
     */
    private int getEntrySize() {
        return language == LanguageCode.CHINESE ? 5 : 6;
    }

    /**
     * Writes one record without the count: for Chinese pos, subpos, 1, n and the n pattern
     * numbers; other languages write two zeros in place of the 1.
     */
    private void fillBuffer(int pos, int subpos, int[] decompositionPattern, ByteBuffer buffer) {
        buffer.putInt(pos)
                .putInt(subpos);
        if (language == LanguageCode.CHINESE) {
            buffer.putInt(1);
        } else {
            buffer.putInt(0)
                    .putInt(0);
        }

        buffer.putInt(decompositionPattern.length);
        for (int i : decompositionPattern) {
            buffer.putInt(i);
        }
    }
}
