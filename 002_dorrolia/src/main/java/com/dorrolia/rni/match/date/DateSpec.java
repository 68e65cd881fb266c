/*
 * Represents a date whose day, month, century and two-digit year can each be left unspecified,
 * with UNSPECIFIED_FIELD marking a missing part. Instances are built from a DateSpecBuilder and
 * stay immutable. They order themselves by year, then month, then day, and print as a YYYY-MM-DD
 * pattern that shows placeholders for missing parts. Byte conversion goes to one shared
 * DateSerializer, and scoring goes back to the MatchScorer passed in.
 */
package com.dorrolia.rni.match.date;

import com.dorrolia.rni.match.MatchScorer;
import com.dorrolia.rni.match.internal.DateSerializer;
import com.dorrolia.rni.match.internal.Matchable;

import java.util.List;
import java.util.Objects;

public class DateSpec implements Comparable<DateSpec>, Matchable<DateSpec> {
    /**
     * Sentinel stored in any of the four int fields to mean "not given". Each isXSpecified method
     * compares one field against it, and the year counts as specified from yearWithoutCentury
     * alone.
     */
    public static final int UNSPECIFIED_FIELD = -1000;
    public static final String UNSUPPORTED_FORMAT = "INVALID";

    private static final DateSerializer SERIALIZER = new DateSerializer();

    private final int day;
    private final int month;
    private final int century;
    private final int yearWithoutCentury;
    private final String uid;

    /**
     * Values are copied from the builder without any range checks, so the builder's getters decide
     * what a DateSpec can hold.
     */
    public DateSpec(DateSpecBuilder dsb) {
        this(dsb.getDay(), dsb.getMonth(), dsb.getCentury(), dsb.getYearWithoutCentury(), dsb.getUID());
    }

    private DateSpec(int day, int month, int century, int yearWithoutCentury, String uid) {
        this.day = day;
        this.month = month;
        this.century = century;
        this.yearWithoutCentury = yearWithoutCentury;
        this.uid = uid;
    }

    public int getDay() {
        return day;
    }

    public int getMonth() {
        return month;
    }

    public int getCentury() {
        return century;
    }

    public int getYearWithoutCentury() {
        return yearWithoutCentury;
    }

    /**
     * Example: century 19 and year 85 give 1985. Without a century, only 85 is returned. With a
     * century but no year, the sentinel is added in: 19 * 100 - 1000 = 900.
     */
    public int getYear() {
        if (isCenturySpecified()) {
            return century * 100 + yearWithoutCentury;
        }
        return yearWithoutCentury;
    }

    /**
     * The century is not required, so a date with day, month and two-digit year only is still
     * complete.
     */
    public boolean isComplete() {
        return isDaySpecified() && isMonthSpecified() && isYearSpecified();
    }

    public boolean isDaySpecified() {
        return this.day != UNSPECIFIED_FIELD;
    }

    public boolean isMonthSpecified() {
        return this.month != UNSPECIFIED_FIELD;
    }

    public boolean isYearSpecified() {
        return this.yearWithoutCentury != UNSPECIFIED_FIELD;
    }

    public boolean isCenturySpecified() {
        return this.century != UNSPECIFIED_FIELD;
    }

    @Override
    public String toString() {
        // Each specified part is zero-padded to two digits. Example: century unset, year 85, month
        // 3, day unset gives "YY85-03-DD".
        String yString = isCenturySpecified() ? String.format("%02d", century) : "YY";
        yString += isYearSpecified() ? String.format("%02d", yearWithoutCentury) : "YY";

        String mString = isMonthSpecified() ? String.format("%02d", month) : "MM";

        String dString = isDaySpecified() ? String.format("%02d", day) : "DD";

        return yString + '-' + mString + '-' + dString;
    }

    /**
     * Splits the toString form on '-'. Example: "1985-03-DD" gives {"1985", "03", "DD"}.
     */
    public String[] asStringArray() {
        return toString().split("-");
    }

    /**
     * A date with a century sorts before one without. Otherwise the fields are compared from year
     * to month to day, and at the first field that differs, a side that lacks that field sorts
     * after the side that has it.
     */
    @Override
    public int compareTo(DateSpec o) {
        // handle missing centuries first
        if (this.isCenturySpecified() && !o.isCenturySpecified()) {
            return -1;
        }
        if (!this.isCenturySpecified() && o.isCenturySpecified()) {
            return 1;
        }

        // handle years
        int yearDiff = this.getYear() - o.getYear();
        // Example: 1985 against 2001 gives -16. If the two years are equal, including both unset
        // under the same century state, the comparison moves on to months.
        if (yearDiff != 0) {
            if (!this.isYearSpecified()) {
                return 1;
            }
            if (!o.isYearSpecified()) {
                return -1;
            }
            return yearDiff;
        }

        // handle months
        int monthDiff = this.month - o.getMonth();
        // An unset month holds -1000, so the difference from any real month is nonzero, and the
        // checks below send the unset side last.
        if (monthDiff != 0) {
            if (!this.isMonthSpecified()) {
                return 1;
            }
            if (!o.isMonthSpecified()) {
                return -1;
            }
            return monthDiff;
        }

        // handle days
        int dayDiff = this.day - o.getDay();
        if (dayDiff != 0) {
            if (!this.isDaySpecified()) {
                return 1;
            }
            if (!o.isDaySpecified()) {
                return -1;
            }
            return dayDiff;
        }

        // Reached only when the day difference is zero, so this returns 0.
        return dayDiff;
    }

    /**
     * Double dispatch: the scorer picks its date-specific scorer for this spec.
     */
    @Override
    public MatchScorer.Scorer<DateSpec> getScorer(MatchScorer scorer, boolean includeDebugInfo) {
        return scorer.getDateScorer(this, includeDebugInfo);
    }

    @Override
    public MatchScorer.Result<DateSpec> getResult(MatchScorer scorer, DateSpec target, boolean includeDebugInfo) {
        return scorer.getResult(this, target, includeDebugInfo);
    }

    @Override
    public String getUID() {
        return uid;
    }

    @Override
    public String dataToString() {
        return toString();
    }

    @Override
    public byte[] serialize() {
        return SERIALIZER.serialize(this);
    }

    public static byte[] serializeMultiple(DateSpec[] dateSpecs) {
        return SERIALIZER.serializeMultiple(dateSpecs);
    }

    public static DateSpec deserialize(byte[] bs) {
        return deserialize(bs, 0);
    }

    public static DateSpec deserialize(byte[] bs, int offset) {
        return SERIALIZER.deserialize(bs, offset);
    }

    /**
     * The len argument is passed to the serializer as given, and the resulting list is copied into
     * an array.
     */
    public static DateSpec[] deserializeMultiple(byte[] bs, int len) {
        List<DateSpec> dateSpecs = SERIALIZER.deserializeMultiple(bs, len);
        return dateSpecs.toArray(new DateSpec[dateSpecs.size()]);
    }

    /**
     * Compares only the four date fields and ignores uid, unlike equals.
     */
    public boolean isSameDateAs(DateSpec other) {
        return (this.day == other.getDay()) && (this.month == other.getMonth())
                && (this.yearWithoutCentury == other.getYearWithoutCentury())
                && (this.century == other.getCentury());
    }

    /**
     * Example: a spec with only a day and another with month and year are disjoint. The century
     * plays no part in this test.
     */
    public static boolean areDisjoint(DateSpec ds1, DateSpec ds2) {
        // Two date specs are disjoint only if each of day, month and year is
        //   specified in exactly one of them.
        return ds1.isDaySpecified() != ds2.isDaySpecified()
                && ds1.isMonthSpecified() != ds2.isMonthSpecified()
                && ds1.isYearSpecified() != ds2.isYearSpecified();
    }

    /**
     * Includes uid, so two specs with the same date but different UIDs are not equal. hashCode
     * hashes the same five fields.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        DateSpec dateSpec = (DateSpec) obj;
        return day == dateSpec.day &&
                month == dateSpec.month &&
                century == dateSpec.century &&
                yearWithoutCentury == dateSpec.yearWithoutCentury &&
                Objects.equals(uid, dateSpec.uid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(day, month, century, yearWithoutCentury, uid);
    }
}
