package com.dorrolia.rni.match.date;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterSet;
import com.dorrolia.rni.index.DateStringNormalizer;
import com.dorrolia.util.LanguageCode;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import lombok.Getter;

/**
 * A DateSpecBuilder can be used to create DateSpecs with custom, specific information. It is <b>not</b> recommended
 * that this be used as if it were a constructor for DateSpecs. It is better to use
 * DateSpecBuilder.dateFromString(..) to construct a DateSpec from a string. Values set through the
 * day, month, century and year methods that are out of range become UNSPECIFIED_FIELD.
 *
 */
public final class DateSpecBuilder {

    /**
     * Mapping of names of month to month numbers, i.e. "June" to "6".
     */
    private static final Map<String, String> MONTH_TO_NUM = new HashMap<>(Map.ofEntries(
            Map.entry("january", "1"), Map.entry("jan", "1"), Map.entry("february", "2"), Map.entry("feb", "2"),
            Map.entry("march", "3"), Map.entry("mar", "3"), Map.entry("april", "4"), Map.entry("apr", "4"),
            Map.entry("may", "5"), Map.entry("june", "6"), Map.entry("jun", "6"), Map.entry("july", "7"),
            Map.entry("jul", "7"), Map.entry("august", "8"), Map.entry("aug", "8"), Map.entry("september", "9"),
            Map.entry("sep", "9"), Map.entry("october", "10"), Map.entry("oct", "10"), Map.entry("november", "11"),
            Map.entry("nov", "11"), Map.entry("december", "12"), Map.entry("dec", "12")));

    /**
     * Settings resolved from a ParameterProfile. dateOrdering is read under the key "dateOrdering"
     * and passed to the parser in fromString.
     */
    public static class Params extends ParameterSet {

        /**
         * The default order of elements when parsing dates. See {@link DateStringNormalizer.DateOrdering}
         * for possible parameter values.
         */
        DateStringNormalizer.DateOrdering dateOrdering;

        @Override
        protected void setUp() {
            dateOrdering = getDateOrdering("dateOrdering");
        }
    }

    private final Params params;

    /**
     * The day of the month in the date specification.
     */
    @Getter
    private int day;

    /**
     * The month of the date specification.
     */
    @Getter
    private int month;

    /**
     * The century in the year in the date specification. If more than the last 2 digits of the year
     * are present, then this is the highest 2 digits.
     */
    @Getter
    private int century;

    /**
     * The lowest 2 digits of the year in the date specification.
     */
    @Getter
    private int yearWithoutCentury;

    /**
     * The UID of the Date Entity.
     */
    private String uid;

    /**
     * The string that originated this date specification.
     */
    @Getter
    private String originalString;

    /**
     * The string after normalization. Set after a call to
     * {@link #fromString(java.lang.String)}.
     */
    @Getter
    private String normalizedString;

    /**
     * The original element of the date seperated in the string, e.g. 20 October 1974 = ["20",
     * "October", "1974"].
     */
    @Getter
    private String[] originalParsedDate;

    private boolean monthNameSpecified;

    /**
     * Builds a DateSpec without day, month, or year information.
     *
     * @see #dateFromString(java.lang.String)
     */
    public DateSpecBuilder() {
        this(ParameterProfile.defaultProfile());
    }

    public DateSpecBuilder(ParameterProfile profile) {
        this.params = profile.getParameterSet(Params.class);
        // Every part starts as the sentinel so anything not set later reads as unspecified;
        // monthNameSpecified starts false.
        day = DateSpec.UNSPECIFIED_FIELD;
        month = DateSpec.UNSPECIFIED_FIELD;
        century = DateSpec.UNSPECIFIED_FIELD;
        yearWithoutCentury = DateSpec.UNSPECIFIED_FIELD;
        uid = null;
        originalString = null;
    }

    /**
     *
     * Copy constructor.
     *
     * Build a Date builder using an existing date. Any items unspecified in the passed date spec will
     * be UNSPECIFIED_FIELD in the DateSpec value object returned by build. Note:
     * originalParsedDate and normalizedString are not copied.
     *
     * @param dateSpec the date to copy.
     */
    public DateSpecBuilder(DateSpec dateSpec) {
        this(dateSpec, ParameterProfile.defaultProfile());
    }

    /**
     * Values go through the range-checking setters. normalizedString, originalParsedDate and
     * monthNameSpecified are not copied, so monthNameSpecified stays false.
     */
    public DateSpecBuilder(DateSpec dateSpec, ParameterProfile profile) {
        this.params = profile.getParameterSet(Params.class);
        day(dateSpec.getDay());
        month(dateSpec.getMonth());
        century(dateSpec.getCentury());
        yearWithoutCentury(dateSpec.getYearWithoutCentury());
        uid(dateSpec.getUID());
        originalString(dateSpec.getOriginalString());
    }

    /**
     * Convenience function to get a single date from a string.
     * 
     * @param dateString the String to convert to a date.
     * @return A single DateSpec
     */
    public static DateSpec dateFromString(String dateString) {
        return new DateSpecBuilder().fromString(dateString).build();
    }

    /**
     * Convenience function to get a single date from a string with a given format.
     * 
     * @param dateStr the String to convert to a date.
     * @param format the formatting string for the date string.
     * @return A single DateSpec
     */
    public static DateSpec dateFromStringAndFormat(String dateStr, String format) {
        // handle empty format
        if (format == null || format.isEmpty()) {
            return new DateSpecBuilder().fromString(dateStr).build();
        }

        // Only an invalid pattern falls back, since ofPattern throws IllegalArgumentException. A
        // string that does not match, or a pattern lacking year, month or day, makes parse throw a
        // DateTimeException that is not caught.
        try {
            // try to use the format
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format);
            LocalDate parsed = formatter.parse(dateStr, LocalDate::from);
            // year() splits the full year, so 1974 becomes century 19 and year 74.
            return new DateSpecBuilder().year(parsed.getYear()).month(parsed.getMonthValue())
                    .day(parsed.getDayOfMonth()).build();
        } catch (IllegalArgumentException iae) {
            // if the format is invalid, fall back to parse the string with the default
            // ordering
            return new DateSpecBuilder().fromString(dateStr).build();
        }
    }

    /**
     * Sets the day of the DateSpec. If the input is outside of 1..31 and not -1000,
     * the day will be set to UNSPECIFIED_FIELD (-1000).
     */
    public DateSpecBuilder day(int val) {
        // The sentinel passes through unchanged; any other value outside 1..31, such as 0 or 32,
        // becomes the sentinel. The day is not checked against the month here, only in fromString.
        if ((val < 1 && val != DateSpec.UNSPECIFIED_FIELD) || (val > 31)) {
            val = DateSpec.UNSPECIFIED_FIELD;
        }
        this.day = val;
        return this;
    }

    /**
     * Sets the month of the DateSpec. If the input is outside of 1..12,
     * the month will be set to UNSPECIFIED_FIELD (-1000).
     */
    public DateSpecBuilder month(int val) {
        if ((val < 1 && val != DateSpec.UNSPECIFIED_FIELD) || (val > 12)) {
            val = DateSpec.UNSPECIFIED_FIELD;
        }
        this.month = val;
        return this;
    }

    /**
     * Sets the century of the DateSpec. If the input is outside of 0..99,
     * the century will be set to UNSPECIFIED_FIELD (-1000).
     */
    public DateSpecBuilder century(int val) {
        if ((val < 0 && val != DateSpec.UNSPECIFIED_FIELD) || (val > 99)) {
            val = DateSpec.UNSPECIFIED_FIELD;
        }
        this.century = val;
        return this;
    }

    /**
     * Sets the year without the century of the DateSpec, i.e. the lowest 2 digits of the year.
     * If the input is outside of 0..99, it will be set to UNSPECIFIED_FIELD (-1000).
     */
    public DateSpecBuilder yearWithoutCentury(int val) {
        if ((val < 0 && val != DateSpec.UNSPECIFIED_FIELD) || (val > 99)) {
            val = DateSpec.UNSPECIFIED_FIELD;
        }
        this.yearWithoutCentury = val;
        return this;
    }

    /**
     * Sets the year fields of the DateSpec. Value is truncated such that the year is used correctly for
     * both values over 100 as well as values less than 100.
     */
    public DateSpecBuilder year(int val) {
        // For example, 1974 gives century 19 and year 74, 2000 gives 20 and 0, and 74 gives year
        // 74 with no century. Any negative value clears both.
        if (val == DateSpec.UNSPECIFIED_FIELD) {
            this.yearWithoutCentury = DateSpec.UNSPECIFIED_FIELD;
            this.century = DateSpec.UNSPECIFIED_FIELD;
        } else if (val < 0) {
            this.yearWithoutCentury = DateSpec.UNSPECIFIED_FIELD;
            this.century = DateSpec.UNSPECIFIED_FIELD;
        } else {
            this.yearWithoutCentury = val % 100;
            if (val < 100) {
                this.century = DateSpec.UNSPECIFIED_FIELD;
            } else {
                this.century = val / 100;
            }
        }
        return this;
    }

    /**
     * Sets the year of the DateSpec from a string value. This method is used in supporting unknown
     * values such as "YYYY".
     */
    public DateSpecBuilder year(String yearString) {
        // "YYYY" or blank clears the year, and "YY74" keeps only the two-digit year. Any other
        // non-numeric text makes parseInt throw NumberFormatException, and a null argument throws
        // NullPointerException.
        String upperStr = yearString.toUpperCase(Locale.ROOT);
        if (upperStr.equals("YYYY") || upperStr.trim().isEmpty()) {
            year(DateSpec.UNSPECIFIED_FIELD);
        } else if (upperStr.length() == 4 && upperStr.startsWith("YY")) { // Considered a 2 digit year
            year(Integer.parseInt(upperStr.substring(2, 4)));
        } else {
            int y = Integer.parseInt(upperStr);
            year(y);
            // A written year longer than two digits but below 100, such as "0074", gets century 0,
            // so it reads as year 0074 rather than a bare two-digit year.
            if (century == DateSpec.UNSPECIFIED_FIELD && upperStr.length() > 2) {
                century = 0;
            }
        }
        return this;
    }

    /**
     * Builds the date information contained in this DateSpecBuilder.
     *
     * @return The created Date.
     */
    public DateSpec build() {
        return new DateSpec(this);
    }

    /**
     * Convenience method for returning the year as a 2 digit or 4 digit year. If century is specified
     * this is a four digit year, otherwise a two digit year.
     */
    public int getYear() {
        if (this.century != DateSpec.UNSPECIFIED_FIELD) {
            return century * 100 + yearWithoutCentury;
        }
        return yearWithoutCentury;
    }

    public String getYearString() {
        String result = "";
        // The two-digit year is zero-padded, so century 20 with year 5 gives "2005".
        result += (century == DateSpec.UNSPECIFIED_FIELD) ? "YY" : Integer.toString(century);
        result += (yearWithoutCentury == DateSpec.UNSPECIFIED_FIELD) ? "YY" : String.format(Locale.ROOT, "%02d", yearWithoutCentury);
        return result;
    }

    public boolean wasMonthNameSpecified() {
        return this.monthNameSpecified;
    }

    public DateSpecBuilder uid(String uid) {
        this.uid = uid;
        return this;
    }

    public String getUID() {
        return this.uid;
    }

    public DateSpecBuilder originalString(String originalString) {
        this.originalString = originalString;
        return this;
    }

    public DateSpecBuilder normalizedString(String normalizedString) {
        this.normalizedString = normalizedString;
        return this;
    }

    public DateSpecBuilder originalParsedDate(String[] originalParsedDate) {
        // Stores a copy, so later changes to the caller's array do not reach the spec. A null
        // argument throws.
        this.originalParsedDate = originalParsedDate.clone();
        return this;
    }

    /**
     * Sets the date parts in the builder by using west arabic numeral representations.
     * 
     * @param dateString The string containing the date elements.
     * @return The DateSpecBuilder with date fields populated.
     */
    public DateSpecBuilder fromString(String dateString) {

        // Stored before normalization so the raw input is kept.
        originalString(dateString);

        // The language code has to be established before character normalization, because
        // date normalization depends on the language code for numbers and month names.
        LanguageCode lang = DateStringNormalizer.identifyLanguage(dateString);
        dateString = DateStringNormalizer.charNormalize(dateString, lang);

        normalizedString(dateString);

        // parse numbers
        String[] parsed = DateStringNormalizer.parse(dateString, this.params.dateOrdering, lang);
        // Must run before calendarNormalize, which replaces month names with digits. Index 1 is
        // the month slot of the day/month/year result.
        if (MONTH_TO_NUM.containsKey(parsed[1])) {
            this.monthNameSpecified = true;
        }

        // calendar-normalize the string (ie: convert month names) to digits
        parsed = DateStringNormalizer.calendarNormalize(parsed, lang);

        // set day, month and year from the normalized input
        setDateFromInput(parsed);

        return this;
    }

    /**
     * Assumes the array of parameters is already normalized and ordered day/month/year.
     */
    private void setDateFromInput(String[] dayMonthYear) {
        // get the day, month, and year
        String dayStr = dayMonthYear[0];
        String monthStr = dayMonthYear[1];
        String yearStr = dayMonthYear[2];

        // process year string if it's not empty
        if (!yearStr.trim().isEmpty()) {
            // Order matters: year and month are set before the day because getDayValue checks the
            // day against both, as for 29 February.
            year(yearStr);
        }

        // process month string if it's not empty
        if (!monthStr.trim().isEmpty()) {
            month(getMonthValue(monthStr));
        }

        // process day string if it's not empty
        if (!dayStr.trim().isEmpty()) {
            day(getDayValue(dayStr));
        }
    }

    /**
     * Returns the month value after validation. Returns {@link DateSpec#UNSPECIFIED_FIELD} if the month
     * value doesn't make sense.
     * 
     * @param monthString The month string.
     * @return The month integer.
     */
    private static int getMonthValue(String monthString) {
        // need to handle "mm"
        if ("mm".equals(monthString)) {
            return DateSpec.UNSPECIFIED_FIELD;
        }
        // Any text other than lowercase "mm" or digits throws NumberFormatException; numbers
        // outside 1..12 become the sentinel.
        int monthValue = Integer.parseInt(monthString);
        if (monthValue >= 1 && monthValue <= 12) {
            return monthValue;
        }
        return DateSpec.UNSPECIFIED_FIELD;
    }

    /**
     * Returns the day value after validation against the current month and year. Returns
     * {@link DateSpec#UNSPECIFIED_FIELD} if the day value doesn't make sense.
     *
     * @param dayString The day string.
     * @return The day integer.
     */
    private int getDayValue(String dayString) {
        // need to handle "dd"
        if ("dd".equals(dayString)) {
            return DateSpec.UNSPECIFIED_FIELD;
        }
        int dayValue = Integer.parseInt(dayString);
        int maxDayValue;
        // An unspecified month falls to the default case, allowing up to 31.
        switch (this.month) {
            case 4: // April
            case 6: // June
            case 9: // September
            case 11: // November
                maxDayValue = 30;
                break;
            case 2:
                maxDayValue = 28;
                // without a year, the 29th is allowed
                if (this.yearWithoutCentury == DateSpec.UNSPECIFIED_FIELD || yearWithoutCentury % 4 == 0) {
                    // For example, 2024 (year 24) allows 29. 2000 keeps 29 because century 20
                    // divides by 4, while 1900 drops to 28. With no century the sentinel -1000
                    // also divides by 4, so a year of 00 alone allows 29.
                    maxDayValue = 29;
                    // if the year is 0 (i.e., we had an xx00 year), then
                    // we're only a leap year if the century is also evenly divisible by 4.
                    if (this.yearWithoutCentury == 0 && this.century % 4 != 0) {
                        maxDayValue = 28;
                    }
                }
                break;
            default:
                // All other months
                maxDayValue = 31;
                break;
        }
        // An out-of-range day, such as 31 in April, becomes the sentinel rather than an error.
        if (dayValue >= 1 && dayValue <= maxDayValue) {
            return dayValue;
        }
        return DateSpec.UNSPECIFIED_FIELD;
    }
}
