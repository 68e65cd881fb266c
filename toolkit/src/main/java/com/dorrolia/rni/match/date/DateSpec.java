package com.dorrolia.rni.match.date;

import com.dorrolia.rni.match.MatchScorer;
import com.dorrolia.rni.match.internal.DateScorer;
import com.dorrolia.rni.match.internal.DateSerializer;
import com.dorrolia.rni.match.internal.Matchable;

import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

/**
 * Defines the specification of a date. The specification includes information about what date the
 * specification was generated from and what parts of the date are specified.
 *
 */
public class DateSpec implements Comparable<DateSpec>, Matchable<DateSpec> {

    /**
     * Sentinel for any missing part. It lies outside every range the builder accepts (day 1..31,
     * month 1..12, century and two-digit year 0..99), so it cannot be mistaken for a real value.
     */
    public static final int UNSPECIFIED_FIELD = -1000;
    public static final String UNSUPPORTED_FORMAT = "INVALID";

    // A serializer to handle serialize/deserialize.
    private static final DateSerializer SERIALIZER = new DateSerializer();

    /**
     * The day of the month in a date specification.
     */
    private final int day;

    /**
     * The month in a date specification
     */
    private final int month;

    /**
     * The century in the year in the date specification. If more than the last 2 digits of the year
     * are present, then this is the highest 2 digits.
     */
    private final int century;

    /**
     * The 2-digit year without the century value or the last two digits of the year in a date.
     */
    private final int yearWithoutCentury;

    /**
     * The modified julian date of the date
     */
    private final int mjd;

    /**
     * The string that originated this date specification.
     */
    private final String originalString;

    /**
     * The string after normalization.
     */
    private final String normalizedString;

    /**
     * The original element of the date seperated in the string, e.g. 20 October 1974 = ["20",
     * "October", "1974"]. Note that the seperated date will always have three elements and
     * unspecified elements will be empty strings.
     */
    private final String[] originalParsedDate;

    /**
     * The UID of the Date Entity.
     */
    private final String uid;

    /**
     * True only when the parsed month slot held a month name such as "oct" rather than a number.
     */
    private final boolean monthNameSpecified;

    public DateSpec(DateSpecBuilder builder) {
        day = builder.getDay();
        month = builder.getMonth();
        century = builder.getCentury();
        yearWithoutCentury = builder.getYearWithoutCentury();

        // The day number needs all three parts, so a partial date keeps the sentinel instead. With
        // no century, getYear gives the two-digit value, so a date with year "74" is numbered as
        // year 74.
        if (isComplete()) {
            // Subtracting 2400001 gives a count with 1858-11-17 as day 0, because that date yields
            // a day number of 2400001.
            mjd = calculateJulianDay(getYear(), getMonth(), getDay()) - 2400001;
        } else {
            // we don't have a complete day, don't set the JDN because it isn't valid.
            mjd = UNSPECIFIED_FIELD;
        }

        originalString = builder.getOriginalString();
        normalizedString = builder.getNormalizedString();
        originalParsedDate = builder.getOriginalParsedDate();
        uid = builder.getUID();
        monthNameSpecified = builder.wasMonthNameSpecified();
    }

    /**
     * Returns the day of the month represented by this date spec if the day is specified; otherwise,
     * it returns {@link #UNSPECIFIED_FIELD}.
     * 
     * @return the day of the month represented by this date spec if specified; otherwise,
     *         {@link #UNSPECIFIED_FIELD}
     */
    public int getDay() {
        return day;
    }

    /**
     * Returns the month represented by this date spec if the month is specified; otherwise, it
     * returns {@link #UNSPECIFIED_FIELD}.
     * 
     * @return the month represented by this date spec if specified; otherwise,
     *         {@link #UNSPECIFIED_FIELD}
     */
    public int getMonth() {
        return month;
    }

    /**
     * Returns the century of the year represented by this date spec if the century is specified;
     * otherwise, it returns {@link #UNSPECIFIED_FIELD}.
     * 
     * @return the century of the year represented by this date spec if specified; otherwise,
     *         {@link #UNSPECIFIED_FIELD}
     */
    public int getCentury() {
        return century;
    }

    /**
     * Returns the year of the century represented by this date spec if the year is specified; otherwise,
     * it returns {@link #UNSPECIFIED_FIELD}.
     * 
     * @return the year without the century represented by this date spec if specified; otherwise,
     *         {@link #UNSPECIFIED_FIELD}
     */
    public int getYearWithoutCentury() {
        return yearWithoutCentury;
    }

    /**
     * Returns the year represented by this date spec if the year is specified; otherwise, it returns
     * {@link #UNSPECIFIED_FIELD}.
     * 
     * @return the year represented by this date spec if specified; otherwise, {@link #UNSPECIFIED_FIELD}
     */
    public int getYear() {
        if (isCenturySpecified()) {
            // For example, century 19 and year 74 give 1974; without a century the result is just
            // 74.
            return (century * 100) + yearWithoutCentury;
        }
        return yearWithoutCentury;
    }

    /**
     * Returns the Modified Julian Day represented by this date spec if the day, month, and year are
     * specified; otherwise, it returns {@link #UNSPECIFIED_FIELD}.
     * 
     * @return the Modified Julian Day represented by this date spec if date complete; otherwise,
     *         {@link #UNSPECIFIED_FIELD}.
     */
    public int getMjd() {
        return mjd;
    }

    /**
     * Returns the original date string that was used to generate this date spec.
     * 
     * @return the original date string that was used to generate this date spec.
     */
    public String getOriginalString() {
        return originalString;
    }

    /**
     * Returns the normalized date string that was used to generate this date spec.
     * 
     * @return the normalized date string that was used to generate this date spec.
     */
    public String getNormalizedString() {
        return normalizedString;
    }

    /**
     * Returns a string array with the first element being the day, second being the month, and the
     * third being the year from the original date string. Any date elements that did not appear in the
     * original string will be represented by a blank element. Returns null if the date result was not
     * parseable.
     * 
     * @return a string array of the date elements from the original date string.
     */
    public String[] getOriginalParsedDate() {
        // Returns a copy so callers cannot alter this spec's array. It stays null unless
        // originalParsedDate was set on the builder.
        return (originalParsedDate == null) ? null : originalParsedDate.clone();
    }

    /**
     * Calculates the Julian Day Number of the given date using whole number integer operations.
     */
    private static int calculateJulianDay(int year, int month, int day) {
        // Integer-only formula. Java division truncates toward zero, so (month - 14) / 12 is -1
        // for January and February and 0 otherwise, which counts those two months at the end of
        // the previous year. Check: 1858-11-17 gives 2400001.
        return ((1461 * (year + 4800 + ((month - 14) / 12))) / 4)
                + ((367 * (month - 2 - (12 * ((month - 14) / 12)))) / 12)
                - ((3 * ((year + 4900 + ((month - 14) / 12)) / 100)) / 4) + day - 32075;
    }

    /**
     * Returns whether all of day, month, and year are specified.
     * 
     * @return true/false
     */
    public boolean isComplete() {
        return isDaySpecified() && isMonthSpecified() && isYearSpecified();
    }

    /**
     * Returns true/false if day was specified in the date creation.
     * 
     * @return true/false
     */
    public boolean isDaySpecified() {
        return day != UNSPECIFIED_FIELD;
    }

    /**
     * Returns true/false if month was specified in the date creation.
     * 
     * @return true/false
     */
    public boolean isMonthSpecified() {
        return month != UNSPECIFIED_FIELD;
    }

    /**
     * Returns true/false if year was specified in the date creation.
     * 
     * @return true/false
     */
    public boolean isYearSpecified() {
        return yearWithoutCentury != UNSPECIFIED_FIELD;
    }

    /**
     * Returns true/false if century was specified in the date creation or if the date specified a four
     * digit year.
     * 
     * @return true/false
     */
    public boolean isCenturySpecified() {
        return century != UNSPECIFIED_FIELD;
    }

    /**
     * Returns true if a month name was specified in the original date string.
     * @return true/false
     */
    public boolean wasMonthNameSpecified() {
        return monthNameSpecified;
    }

    /**
     * Returns a formatted string representation of the year.
     * @return the year as a string
     */
    private String formatYearAsString() {
        // Each known part is zero-padded to two digits and each unknown part shows as "YY".
        // Century 19 with year 5 gives "1905"; year 74 alone gives "YY74".
        return (isCenturySpecified() ? String.format("%02d", century) : "YY")
                + (isYearSpecified() ? String.format("%02d", yearWithoutCentury) : "YY");
    }

    /** Returns a formatted string representation of the month.
     * @return the month as a string
     */
    private String formatMonthAsString() {
        return isMonthSpecified() ? String.format("%02d", month) : "MM";
    }

    /** Returns a formatted string representation of the day.
     * @return the day as a string
     */
    private String formatDayAsString() {
        return isDaySpecified() ? String.format("%02d", day) : "DD";
    }

    /**
     * Returns a string version of the date normalized to YYYY-MM-DD format.
     * @return the formatted date
     */
    @Override
    public String toString() {
        // For example, only day 20 and year 74 known gives "YY74-MM-20".
        String yString = formatYearAsString();
        String mString = formatMonthAsString();
        String dString = formatDayAsString();
        return yString + "-" + mString + "-" + dString;
    }

    public String[] asStringArray() {
        // Always three elements, because padded values are non-negative and placeholders hold no
        // '-'.
        return toString().split("-");
    }

    /**
     * Order is a specified century first, then year, month and day ascending, with an unspecified
     * part after a specified one. Returns the raw difference, not just -1/0/1. Only date parts
     * count, so two specs equal here may still differ under equals through originalString or uid.
     */
    @Override
    public int compareTo(DateSpec o) {

        // A date with a specified century sorts before a date without one.
        if (this.isCenturySpecified() && !o.isCenturySpecified()) {
            return -1;
        } else if (!this.isCenturySpecified() && o.isCenturySpecified()) {
            return 1;
        }

        // When neither has a century this compares two-digit years. If both years are unspecified
        // the difference is 0 and comparison moves on to the month.
        int yearDiff = this.getYear() - o.getYear();

        // If the years are different, we can stop here
        if (yearDiff != 0) {
            // Unless one of the dates has an unspecified year
            if (!this.isYearSpecified()) {
                return 1;
            } else if (!o.isYearSpecified()) {
                return -1;
            } else {
                return yearDiff;
            }
        }

        // If years are the same, we need to do the same thing for the months
        int monthDiff = this.getMonth() - o.getMonth();
        if (monthDiff != 0) {
            // Unless one of the dates has unspecified month
            if (!this.isMonthSpecified()) {
                return 1;
            } else if (!o.isMonthSpecified()) {
                return -1;
            } else {
                return monthDiff;
            }
        }

        int dayDiff = this.getDay() - o.getDay();
        if (dayDiff != 0) {
            // Unless one of the dates has unspecified day
            if (!this.isDaySpecified()) {
                return 1;
            } else if (!o.isDaySpecified()) {
                return -1;
            } else {
                return dayDiff;
            }
        }

        // If dates are the same
        return dayDiff;
    }

    @Override
    public MatchScorer.Scorer<DateSpec> getScorer(MatchScorer scorer, boolean includeDebugInfo) {
        // The shorter overloads pass false for explain info.
        return scorer.getDateScorer(this, includeDebugInfo, false);
    }

    @Override
    public MatchScorer.Scorer<DateSpec> getScorer(MatchScorer scorer, boolean includeDebugInfo,
            boolean includeExplainInfo) {
        return scorer.getDateScorer(this, includeDebugInfo, includeExplainInfo);
    }

    @Override
    public MatchScorer.Result<DateSpec> getResult(MatchScorer scorer, DateSpec target, boolean includeDebugInfo) {
        return scorer.getResult(this, target, includeDebugInfo, false);
    }

    @Override
    public MatchScorer.Result<DateSpec> getResult(MatchScorer scorer, DateSpec target, boolean includeDebugInfo,
            boolean includeExplainInfo) {
        return scorer.getResult(this, target, includeDebugInfo, includeExplainInfo);
    }

    @Override
    public String getUID() {
        return uid;
    }

    @Override
    public String dataToString() {
        return this.toString();
    }

    /**
     * Serializes the DateSpec object.
     * 
     * @return an array containing the binary representation of this object.
     */
    @Override
    public byte[] serialize() {
        return SERIALIZER.serialize(this);
    }

    /**
     * Serializes the supplied array of DateSpec objects into a single byte array that can be
     * deserialized into an array of DateSpec objects.
     * 
     * @param dateSpecs the DateSpec objects to be serialized.
     * @return an array containing the binary representation of the supplied array of DateSpec objects.
     */
    public static byte[] serializeMultiple(DateSpec[] dateSpecs) {
        return SERIALIZER.serializeMultiple(dateSpecs);
    }

    /**
     * Deserializes the supplied byte array into a DateSpec object.
     * 
     * @param bytes the byte array containing the binary representation of the DateSpec object.
     * @return a deserialized DateSpec.
     */
    public static DateSpec deserialize(byte[] bytes) {
        return deserialize(bytes, 0);
    }

    /**
     * Deserializes the supplied byte array into a DateSpec object.
     * 
     * @param bytes the byte array containing the binary representation of the DateSpec object.
     * @param offset offset into bytes of the first serialized byte of the DateSpec.
     * @return a deserialized DateSpec.
     */
    public static DateSpec deserialize(byte[] bytes, int offset) {
        return SERIALIZER.deserialize(bytes, offset);
    }

    /**
     * Deserializes the supplied byte array into an array of DateSpec objects.
     * 
     * @param bytes the byte array containing the binary representation.
     * @param arraySize the number of DateSpecs to deserialize from the input.
     * @return an array of deserialized DateSpec objects
     */
    public static DateSpec[] deserializeMultiple(byte[] bytes, int arraySize) {
        // The result length comes from the list the serializer returns.
        List<DateSpec> dateSpecs = SERIALIZER.deserializeMultiple(bytes, arraySize);
        DateSpec[] result = new DateSpec[dateSpecs.size()];
        result = dateSpecs.toArray(result);
        return result;
    }

    /**
     * Returns the string value associated the MatchComponent enum.
     * 
     * @param type the MatchComponent enum type
     * @return string representation associated with the given MatchComponent.
     */
    public String getStringForComponent(DateScorer.MatchComponent type) {
        switch (type) {
        case YEAR_DISTANCE:
            return this.formatYearAsString();
        case MONTH_DISTANCE:
            return this.formatMonthAsString();
        case DAY_DISTANCE:
            return this.formatDayAsString();
        // Any other component is shown as the full YYYY-MM-DD string.
        default:
            return this.toString();
        }
    }

    /**
     * Returns true if the components are the same.
     * 
     * @param o the Date entity to compare to.
     * @return true if the components are the same.
     */
    public boolean isSameDateAs(DateSpec o) {
        // Compares only the four date parts, unlike equals, which also checks originalString and
        // uid. The argument must not be null.
        return this.day == o.getDay() && this.month == o.getMonth()
                && this.yearWithoutCentury == o.getYearWithoutCentury() && this.century == o.getCentury();
    }

    /**
     * Returns true if no date component (day, month or year) is specified in both DateSpec objects.
     */
    public static boolean areDisjoint(DateSpec ds1, DateSpec ds2) {
        // For example, a year-only "2008" and a day-and-month "20 Oct" share no part, so they are
        // disjoint; give the second a year and they are not.
        if ((ds1.isDaySpecified() && ds2.isDaySpecified())
                || (ds1.isMonthSpecified() && ds2.isMonthSpecified())
                // this will return false whenever both years are specified, whether '08' or '2008'
                || (ds1.isYearSpecified() && ds2.isYearSpecified())) {
            return false;
        }
        return true;
    }

    /**
     * Converts DateSpec to normalized local date, missing date components are set to 1.
     *
     * @return java.time.LocalDate object.
     */
    public LocalDate toLocalDate() {
        // Missing parts default to 1, and a year without a century stays two-digit, so
        // "YY74-MM-DD" becomes 0074-01-01.
        int y = isYearSpecified() ? this.getYear() : 1, m = isMonthSpecified() ? this.getMonth() : 1, d = isDaySpecified() ? this
                .getDay() : 1;
        // A day past the month's length is clamped rather than rejected, so 2021-02-31 becomes
        // 2021-02-28.
        if (isDaySpecified()) {
            // java.time can't normalize 2021-02-31 so been normalizing here.
            LocalDate testDay = LocalDate.of(y, m, 1);
            // The last valid day of month m in year y, for example 29 for February 2024.
            int maxDay = testDay.withDayOfMonth(testDay.lengthOfMonth()).getDayOfMonth();
            if (d > maxDay) {
                d = maxDay;
            }
        }
        return LocalDate.of(y, m, d);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DateSpec dateSpec = (DateSpec) o;
        // Equality covers the four date parts, originalString and uid. mjd follows from the date
        // parts, while normalizedString, originalParsedDate and monthNameSpecified are ignored.
        // Keep hashCode on the same fields.
        return day == dateSpec.day &&
            month == dateSpec.month &&
            century == dateSpec.century &&
            yearWithoutCentury == dateSpec.yearWithoutCentury &&
            Objects.equals(originalString, dateSpec.originalString) &&
            Objects.equals(uid, dateSpec.uid);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal specs hash alike.
        return Objects.hash(day, month, century, yearWithoutCentury, originalString, uid);
    }
}
