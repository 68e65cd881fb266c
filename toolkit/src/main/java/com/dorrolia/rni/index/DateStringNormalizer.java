package com.dorrolia.rni.index;

import com.dorrolia.rlp.names.langid.lou.LanguageOfUseIdentifier;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.chrono.JapaneseChronology;
import java.time.chrono.JapaneseDate;
import java.time.chrono.JapaneseEra;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date-related utilities for indexing and search.
 * <p/>
 * Converts different representations of a date in a query string or document field to its
 * day, month and year fields.
 * <p/>
 * Ambiguous dates are resolved by a preferred date ordering; when no pattern fits that ordering,
 * the last matching pattern is used instead.
 */
public final class DateStringNormalizer {

    public enum DateOrdering {
        YMD,
        MDY,
        DMY
    }

    private DateStringNormalizer() {
        // no instances
    }

    private static final String STOP_WORD_RX = "(circa)";

    /**
     * "dd", "mm", "yyyy" and "yy" followed by two digits are accepted as placeholders for unknown
     * fields, in lower case because input is lower-cased.
     */
    private static final String TWO_DIGIT_DAY_RX = "\\p{Nd}{2}|dd";
    private static final String DAY_RX = "(?<day>" + TWO_DIGIT_DAY_RX + ")";
    /**
     * The empty alternative lets the field be absent, so "2024-05-" matches year-month-day with an
     * empty day. A three-digit form with a leading zero is also accepted.
     */
    private static final String DAY_X_RX = "(?<day>\\p{Nd}|" + TWO_DIGIT_DAY_RX + "|0\\p{Nd}{2}|" + ")";

    private static final String TWO_DIGIT_MONTH_RX = "\\p{Nd}{2}|mm";
    private static final String MONTH_RX = "(?<month>" + TWO_DIGIT_MONTH_RX + ")";
    private static final String MONTH_X_RX = "(?<month>\\p{Nd}{1}|" + TWO_DIGIT_MONTH_RX + "|0\\p{Nd}{2}|" + ")";

    private static final String FOUR_DIGIT_YEAR_RX = "\\p{Nd}{4}|yyyy|yy\\p{Nd}{2}";
    private static final String YEAR_RX = "(?<year>" + FOUR_DIGIT_YEAR_RX + ")";
    /**
     * Unlike YEAR_RX, this also accepts one to three digits or nothing, which is why many table
     * entries overlap.
     */
    private static final String YEAR_X_RX = "(?<year>\\p{Nd}{1,3}|" + FOUR_DIGIT_YEAR_RX + "|" + ")";

    private static final String DELIMIT_RX = "(, |,|\\. |[\\-/. ])";
    private static final String MAYBE_DELIMIT_RX = "(, |,|\\. |[\\-/. ])?";
    private static final String THREE_LETTER_MONTH_NAMES = "jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec";
    private static final String MONTH_NAMES = "january|february|march|april|may|june|july|august|september|october|november|december";
    private static final String THREE_LETTER_MONTH_RX = "(?<month>jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec)";
    private static final String MONTH_NAMES_RX = "(?<month>jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec|january|february|march|april|may|june|july|august|september|october|november|december)";



    /**
     * The single letters match only after lower-casing, and they are the keys used in ERA_MAP.
     */
    private static final String ERA_NAMES_RX = "(?<era>明治|大正|昭和|平成|令和|" + "m|t|s|h|r|明|大|昭|平|令)";
    private static final String NENGO_YEAR_RX = "(?<year>\\p{Nd}{1,2})";
    private static final String KANJI_YEAR = "年";      // U+5E74
    private static final String KANJI_MONTH = "月";     // U+6708
    private static final String KANJI_DAY = "日";      // U+65E5

    /**
     * This requires an era letter directly followed by an ASCII digit at the very start, e.g.
     * "H31.4.30".
     */
    private static final Pattern ERA_PATTERN = Pattern.compile("^[MTSHRmtshr][0-9]");
    private static final Pattern KANJI_YEAR_PATTERN = Pattern.compile(".*年$");

    private static final String JAPANESE_NUMBERS = "一二三四五六七八九十百千";
    private static final Map<Character, Integer> JAPANESE_NUMBER_MAP = new HashMap<>();
    private static final Map<String, String> MONTH_TO_NUM;
    private static final Map<String, String> CHAR_MAPPINGS;

    private static final Map<Pattern, Set<DateOrdering>> DATE_FORMAT_REGEXPS;
    private static final Map<Pattern, Set<DateOrdering>> JAPANESE_DATE_REGEXPS;

    private static final Map<LanguageCode, Map<Pattern, Set<DateOrdering>>> REGEXPS_BY_LANG;
    private static final Map<LanguageCode, Function<String[], String[]>> CALENDAR_NORMS_BY_LANG;

    private static final Map<String, JapaneseEra> ERA_MAP;

    static {
        JAPANESE_NUMBER_MAP.put('一', 1);
        JAPANESE_NUMBER_MAP.put('二', 2);
        JAPANESE_NUMBER_MAP.put('三', 3);
        JAPANESE_NUMBER_MAP.put('四', 4);
        JAPANESE_NUMBER_MAP.put('五', 5);
        JAPANESE_NUMBER_MAP.put('六', 6);
        JAPANESE_NUMBER_MAP.put('七', 7);
        JAPANESE_NUMBER_MAP.put('八', 8);
        JAPANESE_NUMBER_MAP.put('九', 9);
        JAPANESE_NUMBER_MAP.put('十', 10);
        JAPANESE_NUMBER_MAP.put('百', 100);
        JAPANESE_NUMBER_MAP.put('千', 1000);
    }

    static {
        // Map.ofEntries rejects duplicate keys at class initialization, so "may" appears only
        // once.
        MONTH_TO_NUM = new HashMap<>(Map.ofEntries(
                Map.entry("january", "1"),
                Map.entry("jan", "1"),
                Map.entry("february", "2"),
                Map.entry("feb", "2"),
                Map.entry("march", "3"),
                Map.entry("mar", "3"),
                Map.entry("april", "4"),
                Map.entry("apr", "4"),
                Map.entry("may", "5"),
                Map.entry("june", "6"),
                Map.entry("jun", "6"),
                Map.entry("july", "7"),
                Map.entry("jul", "7"),
                Map.entry("august", "8"),
                Map.entry("aug", "8"),
                Map.entry("september", "9"),
                Map.entry("sep", "9"),
                Map.entry("october", "10"),
                Map.entry("oct", "10"),
                Map.entry("november", "11"),
                Map.entry("nov", "11"),
                Map.entry("december", "12"),
                Map.entry("dec", "12")
        ));
    }

    static {
        // Mapping for non-standard but plausible representations of date components:
        // * full-width digits
        // * the Japanese first year of an era (元年) as year 1
        CHAR_MAPPINGS = new HashMap<>();
        // Map.of takes at most ten pairs, so an eleventh mapping needs Map.ofEntries or put.
        CHAR_MAPPINGS.putAll(Map.of(
                "０", "0", "１", "1", "２", "2", "３", "3", "４", "4",
                "５", "5", "６", "6", "７", "7", "８", "8", "９", "9"
        ));
        // This turns the first year of an era into year 1 so the numeric year patterns can match
        // it.
        CHAR_MAPPINGS.put("元年", "1年");
        // Patterns are tried in order; each maps to the date orderings it is preferred for.
        DATE_FORMAT_REGEXPS = new LinkedHashMap<>();
        DATE_FORMAT_REGEXPS.put(Pattern.compile(DAY_X_RX + "\\. ?" + MONTH_RX),
                Set.of(DateOrdering.YMD, DateOrdering.MDY));
        DATE_FORMAT_REGEXPS.put(Pattern.compile(THREE_LETTER_MONTH_RX + "\\. ?" + DAY_X_RX),
                Set.of(DateOrdering.YMD, DateOrdering.MDY));
        DATE_FORMAT_REGEXPS.put(Pattern.compile(THREE_LETTER_MONTH_RX + ", ?" + YEAR_X_RX),
                Set.of(DateOrdering.MDY));

        DATE_FORMAT_REGEXPS.put(Pattern.compile(YEAR_X_RX + DELIMIT_RX + MONTH_X_RX
                + DELIMIT_RX + DAY_X_RX + MAYBE_DELIMIT_RX),
                Set.of(DateOrdering.YMD));
        DATE_FORMAT_REGEXPS.put(Pattern.compile(YEAR_X_RX + DELIMIT_RX + MONTH_NAMES_RX
                        + DELIMIT_RX + DAY_X_RX + MAYBE_DELIMIT_RX),
                Set.of(DateOrdering.YMD));

        // This matches a month and day led by a delimiter, e.g. "/05/12".
        DATE_FORMAT_REGEXPS.put(Pattern.compile(DELIMIT_RX + MONTH_X_RX
                        + DELIMIT_RX + DAY_X_RX),
                Set.of(DateOrdering.DMY, DateOrdering.YMD, DateOrdering.MDY));
        DATE_FORMAT_REGEXPS.put(Pattern.compile(MONTH_X_RX + DELIMIT_RX + DAY_X_RX
                        + DELIMIT_RX + YEAR_X_RX),
                Set.of(DateOrdering.MDY));
        DATE_FORMAT_REGEXPS.put(Pattern.compile(DAY_X_RX + DELIMIT_RX + MONTH_X_RX
                        + DELIMIT_RX + YEAR_X_RX),
                Set.of(DateOrdering.DMY));
        DATE_FORMAT_REGEXPS.put(Pattern.compile(MONTH_NAMES_RX + DELIMIT_RX + DAY_X_RX
                        + DELIMIT_RX + YEAR_X_RX),
                Set.of(DateOrdering.MDY));
        DATE_FORMAT_REGEXPS.put(Pattern.compile("" + MONTH_X_RX + DELIMIT_RX + DAY_X_RX),
                Set.of(DateOrdering.YMD, DateOrdering.MDY));
        DATE_FORMAT_REGEXPS.put(Pattern.compile("" + DAY_X_RX + DELIMIT_RX + MONTH_X_RX),
                Set.of(DateOrdering.DMY));
        DATE_FORMAT_REGEXPS.put(Pattern.compile("" + MONTH_NAMES_RX + DELIMIT_RX + DAY_X_RX),
                Set.of(DateOrdering.YMD, DateOrdering.MDY));
        DATE_FORMAT_REGEXPS.put(Pattern.compile("" + DAY_X_RX + DELIMIT_RX + MONTH_NAMES_RX),
                Set.of(DateOrdering.DMY));
        DATE_FORMAT_REGEXPS.put(Pattern.compile(YEAR_X_RX + DELIMIT_RX + MONTH_X_RX),
                Set.of(DateOrdering.YMD));
        DATE_FORMAT_REGEXPS.put(Pattern.compile("" + MONTH_X_RX + DELIMIT_RX + YEAR_X_RX),
                Set.of(DateOrdering.DMY, DateOrdering.MDY));
        DATE_FORMAT_REGEXPS.put(Pattern.compile("" + MONTH_NAMES_RX + DELIMIT_RX + YEAR_X_RX),
                Set.of(DateOrdering.DMY, DateOrdering.MDY));
        DATE_FORMAT_REGEXPS.put(Pattern.compile("" + YEAR_RX + DELIMIT_RX + MONTH_NAMES_RX),
                Set.of(DateOrdering.YMD));
        // The compact form needs a four-digit year and two-digit month and day, e.g. "20240512".
        DATE_FORMAT_REGEXPS.put(Pattern.compile("" + YEAR_RX + MONTH_RX + DAY_RX),
                Set.of(DateOrdering.YMD));
        DATE_FORMAT_REGEXPS.put(Pattern.compile("" + YEAR_RX + MONTH_NAMES_RX + DAY_X_RX),
                Set.of(DateOrdering.YMD));
        DATE_FORMAT_REGEXPS.put(Pattern.compile("" + DAY_X_RX + DELIMIT_RX + MONTH_NAMES_RX + DELIMIT_RX + YEAR_X_RX),
                Set.of(DateOrdering.DMY));
        DATE_FORMAT_REGEXPS.put(Pattern.compile("" + DAY_X_RX + MONTH_NAMES_RX + YEAR_X_RX),
                Set.of(DateOrdering.DMY));

        // fallbacks for partial dates
        DATE_FORMAT_REGEXPS.put(Pattern.compile("" + YEAR_RX),
                Set.of(DateOrdering.DMY, DateOrdering.YMD, DateOrdering.MDY));
        // Entries with an empty set are never preferred. They only serve as the fall-through when
        // nothing preferred matches.
        DATE_FORMAT_REGEXPS.put(Pattern.compile("" + MONTH_NAMES_RX),
                Set.of());
        // This matches an apostrophe year, e.g. "may '24".
        DATE_FORMAT_REGEXPS.put(Pattern.compile(MONTH_NAMES_RX + " '" + YEAR_X_RX),
                Set.of(DateOrdering.MDY, DateOrdering.DMY));
        DATE_FORMAT_REGEXPS.put(Pattern.compile("(?<month>\\p{Nd}{2}|mm)"),
                Set.of());


        JAPANESE_DATE_REGEXPS = new LinkedHashMap<>();
        JAPANESE_DATE_REGEXPS.put(Pattern.compile(YEAR_RX + KANJI_YEAR + MONTH_X_RX + KANJI_MONTH + DAY_X_RX + KANJI_DAY),
                Set.of(DateOrdering.YMD));
        JAPANESE_DATE_REGEXPS.put(Pattern.compile(YEAR_RX + KANJI_YEAR + MONTH_X_RX + KANJI_MONTH),
                Set.of(DateOrdering.YMD));
        JAPANESE_DATE_REGEXPS.put(Pattern.compile(MONTH_X_RX + KANJI_MONTH + DAY_X_RX + KANJI_DAY),
                Set.of(DateOrdering.YMD, DateOrdering.MDY));
        JAPANESE_DATE_REGEXPS.put(Pattern.compile(YEAR_RX + KANJI_YEAR),
                Set.of(DateOrdering.YMD, DateOrdering.MDY, DateOrdering.DMY));
        JAPANESE_DATE_REGEXPS.put(Pattern.compile(MONTH_X_RX + KANJI_MONTH),
                Set.of(DateOrdering.YMD, DateOrdering.MDY, DateOrdering.DMY));
        JAPANESE_DATE_REGEXPS.put(Pattern.compile(DAY_X_RX + KANJI_DAY),
                Set.of(DateOrdering.YMD, DateOrdering.MDY, DateOrdering.DMY));

        JAPANESE_DATE_REGEXPS.put(Pattern.compile(ERA_NAMES_RX + NENGO_YEAR_RX + KANJI_YEAR + MONTH_X_RX + KANJI_MONTH + DAY_X_RX + KANJI_DAY),
                Set.of(DateOrdering.YMD));
        JAPANESE_DATE_REGEXPS.put(Pattern.compile(ERA_NAMES_RX + NENGO_YEAR_RX + DELIMIT_RX
                        + MONTH_X_RX + DELIMIT_RX + DAY_X_RX),
                Set.of(DateOrdering.YMD));
        // A four-digit year with an era prefix is later treated as Gregorian.
        JAPANESE_DATE_REGEXPS.put(Pattern.compile(ERA_NAMES_RX + YEAR_RX + KANJI_YEAR + MONTH_X_RX + KANJI_MONTH + DAY_X_RX + KANJI_DAY),
                Set.of(DateOrdering.YMD));
        JAPANESE_DATE_REGEXPS.put(Pattern.compile(ERA_NAMES_RX + NENGO_YEAR_RX + KANJI_YEAR + MONTH_X_RX + KANJI_MONTH),
                Set.of(DateOrdering.YMD));
        JAPANESE_DATE_REGEXPS.put(Pattern.compile(ERA_NAMES_RX + NENGO_YEAR_RX + DELIMIT_RX + MONTH_X_RX),
                Set.of(DateOrdering.YMD));
        // Era-only dates have no preferred ordering, so they are used only as a fall-through.
        JAPANESE_DATE_REGEXPS.put(Pattern.compile(ERA_NAMES_RX + NENGO_YEAR_RX + KANJI_YEAR),
                Set.of());
        JAPANESE_DATE_REGEXPS.put(Pattern.compile(ERA_NAMES_RX + NENGO_YEAR_RX),
                Set.of());


        REGEXPS_BY_LANG = new LinkedHashMap<>();
        // Any language not listed here falls back to the English table in parse.
        REGEXPS_BY_LANG.put(LanguageCode.ENGLISH, DATE_FORMAT_REGEXPS);
        REGEXPS_BY_LANG.put(LanguageCode.JAPANESE, JAPANESE_DATE_REGEXPS);

        CALENDAR_NORMS_BY_LANG = new HashMap<>();
        CALENDAR_NORMS_BY_LANG.put(LanguageCode.ENGLISH, DateStringNormalizer::gregorianNormalize);
        CALENDAR_NORMS_BY_LANG.put(LanguageCode.JAPANESE, DateStringNormalizer::japaneseNormalize);

        ERA_MAP = new HashMap<>();
        ERA_MAP.put("平成", JapaneseEra.HEISEI);
        ERA_MAP.put("平", JapaneseEra.HEISEI);
        ERA_MAP.put("h", JapaneseEra.HEISEI);

        ERA_MAP.put("昭和", JapaneseEra.SHOWA);
        ERA_MAP.put("昭", JapaneseEra.SHOWA);
        ERA_MAP.put("s", JapaneseEra.SHOWA);

        ERA_MAP.put("大正", JapaneseEra.TAISHO);
        ERA_MAP.put("大", JapaneseEra.TAISHO);
        ERA_MAP.put("t", JapaneseEra.TAISHO);

        ERA_MAP.put("明治", JapaneseEra.MEIJI);
        ERA_MAP.put("明", JapaneseEra.MEIJI);
        ERA_MAP.put("m", JapaneseEra.MEIJI);
    }

    /**
     * Parse a date string using the appropriate rules to extract data fields, convert calendar info to the default
     * Gregorian calendar, and return the fields in d-m-y order.
     *
     * @param dateStr The raw string provided in the metadata or input query.
     * @return An array of the date-related data. All values are String type, and can be parsed into ints if desired.
     */
    public static String[] normalizeParseAndConvert(String dateStr) {

        LanguageCode lang = identifyLanguage(dateStr);

        dateStr = charNormalize(dateStr, lang);

        // Default heuristic: Assume m-d-y ordering unless the date is Japanese.
        DateOrdering dateOrder = (lang == LanguageCode.JAPANESE) ? DateOrdering.YMD : DateOrdering.MDY;
        String[] dateFields = parse(dateStr, dateOrder, lang);

        return calendarNormalize(dateFields, lang);

    }

    public static LanguageCode identifyLanguage(String dateString) {
        // Language-specific parsing.
        // Japanese era prefixes or a trailing kanji year mark the date as Japanese.
        String trimmedDateString = dateString.trim();
        // These checks run on the raw string, before lower-casing, so both cases of era letters
        // count. A full date ending in 月 or 日, e.g. "平成31年4月30日", fits neither pattern and is left
        // to the language identifier.
        if (ERA_PATTERN.matcher(trimmedDateString).find()
                || KANJI_YEAR_PATTERN.matcher(trimmedDateString).find()
                 ) {
            return LanguageCode.JAPANESE;
        }
        // Any language other than English or Japanese later parses with the English table and
        // uses the Gregorian calendar normalization.
        LanguageCode lou = LanguageOfUseIdentifier.getInstance().identifyLanguage(dateString, NEConstants.NE_TYPE_TEMPORAL_DATE);
        return lou;
    }

    /**
     * Cross-language normalization of the date strings, prior to parsing out the components.
     * Convert non-standard characters, e.g., Japanese full-width.
     *
     * @param dateStr The raw input date string.
     * @param lang The language of the date string.
     * @return A date string converted to handle cross-language phenomena.
     */
    public static String charNormalize(String dateStr, LanguageCode lang) {
        // drop stop words, collapse spaces and lower-case
        String normalized = dateStr.replaceAll("(?i)" + STOP_WORD_RX, "")
                .trim().replaceAll(" +", " ").toLowerCase(Locale.ROOT);

        // Keys are used as regular expressions. They hold no metacharacters and do not overlap, so
        // HashMap iteration order does not matter. New keys must keep both properties.
        for (Map.Entry<String, String> entry : CHAR_MAPPINGS.entrySet()) {
            normalized = normalized.replaceAll(entry.getKey(), entry.getValue());
        }

        // This runs after the full-width digit mapping, and only on kanji numerals. The 年, 月 and 日
        // marks act as separators between number runs.
        if (lang.equals(LanguageCode.JAPANESE)) {
            normalized = convertJapaneseNumbersInString(normalized);
        }
        return normalized;
    }


    private static String convertJapaneseNumbersInString(String dateStr) {
        StringBuilder result = new StringBuilder();
        StringBuilder numberBuffer = new StringBuilder();

        // Consecutive numeral characters are buffered and converted as one number. Example:
        // "二千二十四年" becomes "2024年".
        for (char c : dateStr.toCharArray()) {
            if (isJapaneseNumber(c)) {
                numberBuffer.append(c);
            } else {
                if (numberBuffer.length() > 0) {
                    result.append(convertJapaneseNumber(numberBuffer.toString()));
                    numberBuffer.setLength(0);
                }
                result.append(c);
            }
        }

        if (numberBuffer.length() > 0) {
            result.append(convertJapaneseNumber(numberBuffer.toString()));
        }

        return result.toString();
    }

    private static boolean isJapaneseNumber(Character character) {
        for (char num : JAPANESE_NUMBERS.toCharArray()) {
            if (num == character) {
                return true;
            }
        }
        return false;
    }

    /**
     * ASCII digit strings are parsed directly. The kanji path throws IllegalArgumentException on
     * any character outside the table, and an empty string yields 0.
     */
    public static int convertJapaneseNumber(String number) {
        try {
            // Check if the string is a numeric representation
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            // If not, assume it's a Japanese numeral and convert it
            return convertJapaneseNumerals(number);
        }
    }

    /**
     * Units accumulate in current; each multiplier adds current times its value, or the bare
     * multiplier when no unit precedes it. Example: 二千二十四 is 2*1000 + 2*10 + 4 = 2024, and 十二 is
     * 10 + 2 = 12.
     */
    private static int convertJapaneseNumerals(String number) {
        int result = 0;
        int current = 0;

        for (char c : number.toCharArray()) {
            if (!JAPANESE_NUMBER_MAP.containsKey(c)) {
                throw new IllegalArgumentException("'" + c + "' is not a valid Japanese number.");
            }

            int value = JAPANESE_NUMBER_MAP.get(c);

            if (value == 10) { // 十 (Ten)
                if (current == 0) {
                    current = 1; // Handle cases like 十 (meaning 10)
                }
                result += current * 10;
                current = 0;
            } else if (value == 100) { // 百 (Hundred)
                if (current == 0) {
                    current = 1; // Handle cases like 百 (meaning 100)
                }
                result += current * 100;
                current = 0;
            } else if (value == 1000) { // 千 (Thousand)
                if (current == 0) {
                    current = 1; // Handle cases like 千 (meaning 1000)
                }
                result += current * 1000;
                current = 0;
            } else {
                current += value;
            }
        }

        return result += current;
    }

    private static int indexOfJapaneseNumber(char character) {
        char[] chars = JAPANESE_NUMBERS.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == character) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Parse the components using language-specific date-parsing heuristics and
     * cultural calendar/era conventions.
     *
     * @param dateStr the character-normalized date string
     * @param dateOrdering scheme to bias parsing in the case of ambiguity
     * @param lou the language of the date string
     * @return the day, month, year and era fields, empty where not found
     */
    public static String[] parse(String dateStr, DateOrdering dateOrdering, LanguageCode lou) {

        // dictionary maps regexps to orders of likelihood to cover ambiguity
        Map<Pattern, Set<DateOrdering>> dateFormatTable =
                REGEXPS_BY_LANG.getOrDefault(lou, DATE_FORMAT_REGEXPS);

        // Japanese era information handled within the format map

        String[] dateFields = getDateFormat(dateStr, dateOrdering, dateFormatTable);

        return dateFields;

    }

    public static String[] calendarNormalize(String[] dateFields, LanguageCode lou) {

        // Languages without a calendar normalizer use the Gregorian one, as they parse with the English table.
        String[] fields = CALENDAR_NORMS_BY_LANG.getOrDefault(lou, DateStringNormalizer::gregorianNormalize).apply(dateFields);
        final String[] result = swapFields(fields);
        return result;
    }

    private static String[] getDateFormat(String dateString, DateOrdering dateOrdering,
                                          Map<Pattern, Set<DateOrdering>> dateFormatRegexps) {
        Matcher dateMatch;
        Matcher fallThroughMatcher = null;
        // Patterns are tried in table order and must match the whole string. The first match whose
        // set holds the preferred ordering wins at once. Otherwise the last non-preferred match is
        // kept, so reordering entries changes results. Example: "05/12/2024" under MDY stops at
        // month-day-year (month 05); under DMY that entry is only remembered, and day-month-year
        // gives day 05, month 12.
        for (Map.Entry<Pattern, Set<DateOrdering>> entry : dateFormatRegexps.entrySet()) {
            Matcher matcher = entry.getKey().matcher(dateString);
            if (matcher.matches()) {
                // if it matches AND the corresponding values match the likelihood ordering, return it
                if (entry.getValue().contains(dateOrdering)) {
                    dateMatch = matcher;
                    return getValuesFromMatcher(dateMatch);
                } else {
                    fallThroughMatcher = matcher;
                }
            }
        }
        // if it did not match according to the likelihood ordering, return the best alternative with a lesser ordering match
        if (fallThroughMatcher != null) {
            return getValuesFromMatcher(fallThroughMatcher);
        }
        // This has only three fields, while a successful match yields four with the era. An empty
        // era here means the Gregorian path later on.
        return new String[]{"", "", ""};

    }

    /**
     * group(name) throws IllegalArgumentException when the pattern has no such group. That is how
     * absent fields become "". A group that exists but matched its empty alternative also yields
     * "".
     */
    private static String[] getValuesFromMatcher(Matcher dateMatch) {
        // Convenience method to retrieve the matched values, some of which may be unavailable for a given regexp.
        String dayStr;
        try {
            dayStr = dateMatch.group("day");
        } catch (IllegalArgumentException e) {
            dayStr = "";
        }
        String monthStr;
        try {
            monthStr = dateMatch.group("month");
        } catch (IllegalArgumentException e) {
            monthStr = "";
        }
        String yearStr;
        try {
            yearStr = dateMatch.group("year");
        } catch (IllegalArgumentException e) {
            yearStr = "";
        }
        String eraStr;
        try {
            eraStr = dateMatch.group("era");
        } catch (IllegalArgumentException e) {
            eraStr = "";
        }
        return new String[]{dayStr, monthStr, yearStr, eraStr};
    }

    private static String[] swapFields(String[] dateFields) {
        String dayStr = dateFields[0];
        String monthStr = dateFields[1];
        String yearStr = dateFields[2];

        // This runs after calendar normalization, so month names are already numbers or blanked.
        // Placeholders are excluded because they cannot be parsed as ints.
        if (!yearStr.isEmpty()
                && !"yy".equals(yearStr)
                && !dayStr.isEmpty()
                && !"dd".equals(dayStr)
                && !monthStr.isEmpty()
                && !"mm".equals(monthStr)
                && Integer.parseInt(monthStr) > 12
        ) {
            // The month field holds an impossible month, so the fields were misassigned.
            if (yearStr.length() <= 2) {
                // a short year: rotate the fields
                yearStr = dateFields[1]; // put month field in year
                monthStr = dateFields[0]; // put day field in month
                dayStr = dateFields[2]; // put year field in day
            } else {
                // Example: "13/05/2024" parses as month 13, day 05 under MDY and is swapped to day
                // 13, month 05.
                dayStr = dateFields[1];  // swapped day and month.
                monthStr = dateFields[0];  // put day field in month
            }
        }
        // The era field, if present, is dropped here, so callers always get day, month and year.
        return new String[]{dayStr, monthStr, yearStr};
    }

    private static String[] gregorianNormalize(String[] dateFields) {
        String dayStr = dateFields[0];
        String monthStr = dateFields[1];
        String yearStr = dateFields[2];

        // Keys are lower-case because charNormalize lower-cases the input first. Values carry no
        // leading zero.
        if (MONTH_TO_NUM.containsKey(monthStr)) {
            monthStr = MONTH_TO_NUM.get(monthStr);
        }
        /*
        for now, don't try to index on month names, day names, or other alphanumeric.
         */
        String[] rv = {dayStr, monthStr, yearStr};

        for (int i = 0; i < rv.length; i++) {
            // An empty string passes allMatch, so it stays "". Digits, "yy"-containing years and
            // the mm/dd placeholders are kept; anything else, such as unmapped words, is blanked.
            if (!rv[i].chars().allMatch(Character::isDigit) &&
                    !rv[i].toLowerCase().contains("yy") &&
                    !rv[i].equalsIgnoreCase("mm") &&
                    !rv[i].equalsIgnoreCase("dd")
            ) {
                rv[i] = "";
            }
        }
        return rv;
    }

        private static String[] japaneseNormalize(String[] dateFields) {
        // Extract day, month, year, and era from the input
        String dayStr = (dateFields[0] != null && isValidInteger(dateFields[0])) ? dateFields[0] : "";
        String monthStr = (dateFields[1] != null && isValidInteger(dateFields[1])) ? dateFields[1] : "";
        String yearStr = (dateFields[2] != null && isValidInteger(dateFields[2])) ? dateFields[2] : "";
        String eraStr = dateFields.length > 3 ? dateFields[3] : null;

        try {
            // Convert base date fields to integers, defaulting day and month to 1 and year to a leap year if empty
            int day = dayStr.isEmpty() ? 1 : Integer.parseInt(dayStr);
            int month = monthStr.isEmpty() ? 1 : Integer.parseInt(monthStr);
            int year = yearStr.isEmpty() ? 2000 : Integer.parseInt(yearStr);

            // An era year without a day starts at the era's first day within that year, when the
            // month is missing or is that day's month.
            if (dayStr.isEmpty() && year < 100 && ERA_MAP.containsKey(eraStr)) {
                LocalDate first = LocalDate.from(JapaneseChronology.INSTANCE.dateYearDay(ERA_MAP.get(eraStr), year, 1));
                if (monthStr.isEmpty() || month == first.getMonthValue()) {
                    month = first.getMonthValue();
                    day = first.getDayOfMonth();
                }
            }

            // Handle conversion to Gregorian date based on era
            LocalDate gregorianDate = calculateGregorianDate(day, month, year, eraStr);

            // Format and return the final date components
            return formatGregorianDate(gregorianDate, dayStr, monthStr, yearStr);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Date fields must be valid integers: day=" + dayStr + ", month=" + monthStr + ", year=" + yearStr, e);
        } catch (DateTimeException e) {
            throw new IllegalArgumentException("Invalid date for the given era: " + eraStr + " " + yearStr + "/" + monthStr + "/" + dayStr, e);
        } catch (Exception e) {
            throw new IllegalArgumentException("Error processing date fields: day=" + dayStr + ", month=" + monthStr + ", year=" + yearStr + ", era=" + eraStr, e);
        }
    }

    private static boolean isValidInteger(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // Calculate Gregorian date for the given day, month, year, and era
    private static LocalDate calculateGregorianDate(int day, int month, int year, String eraStr) {
        // A year of 100 or more is taken as Gregorian even when an era was matched. Example:
        // "平成2019年4月1日" gives 2019-04-01.
        if (eraStr == null || eraStr.isEmpty() || year >= 100) {
            return LocalDate.of(year, month, day); // Default to Gregorian if no era is specified or year > 99
        }

        // Reiwa names are checked before the ERA_MAP lookup, so the map holds no Reiwa entries.
        if (isReiwaEra(eraStr)) {
            return calculateReiwaDate(day, month, year); // Special handling for Reiwa era
        }

        return calculateJapaneseEraDate(day, month, year, eraStr); // Handle standard Japanese eras
    }

    // Check if the era is the Reiwa era
    private static boolean isReiwaEra(String eraStr) {
        return "令和".equals(eraStr) || "r".equals(eraStr) || "令".equals(eraStr);
    }

    // Calculate Gregorian date for the Reiwa era
    private static LocalDate calculateReiwaDate(int day, int month, int year) {
        LocalDate reiwaStartDate = LocalDate.of(2019, 5, 1); // Reiwa era started on May 1, 2019
        // Example: 令和2年1月1日 gives 2019-05-01 plus one year, then month 1 and day 1, which is
        // 2020-01-01. An impossible day makes withDayOfMonth throw DateTimeException.
        return reiwaStartDate.plusYears(year - 1L).withMonth(month).withDayOfMonth(day);
    }

    // Calculate Gregorian date for other Japanese eras (e.g., Heisei, Showa, Taisho, Meiji)
    private static LocalDate calculateJapaneseEraDate(int day, int month, int year, String eraStr) {
        JapaneseEra era = ERA_MAP.get(eraStr);
        if (era == null) {
            throw new IllegalArgumentException("Invalid era: " + eraStr);
        }

        // Create the JapaneseDate and convert it to a Gregorian LocalDate
        JapaneseDate japaneseDate = JapaneseDate.of(era, year, month, day);
        return LocalDate.from(japaneseDate);
    }

    // Format the Gregorian date for output, only updating non-empty fields
    private static String[] formatGregorianDate(LocalDate gregorianDate, String dayStr, String monthStr, String yearStr) {
        return new String[]{
                dayStr.isEmpty() ? "" : String.valueOf(gregorianDate.getDayOfMonth()),
                monthStr.isEmpty() ? "" : String.valueOf(gregorianDate.getMonthValue()),
                yearStr.isEmpty() ? "" : String.valueOf(gregorianDate.getYear())
        };
    }
    }
