/*
 * Holds the values copied from a DateSpec for explain output: the original and normalized strings,
 * the parsed pieces, day, month, year without century, century, modified Julian day, a canonical
 * string, and a flag for swapped day and month. The fields are package-private and not final; only
 * dayMonthSwapped has a setter. compareTo orders instances field by field, and equals and hashCode
 * cover the same fields. isEmpty reports true for the blank instance made by the no-argument
 * constructor.
 */
package com.dorrolia.rni.match.internal.explain.date;

import com.dorrolia.rni.match.date.DateSpec;
import com.dorrolia.rni.match.internal.StringUtils;
import com.dorrolia.rni.match.internal.explain.InputExplainInfo;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonInclude;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

/**
 * Class representing data stored in the explain info for input dates.
 *
 * The class contains all information associated with a DateSpec object.
 * This class has no tokens.
 */
public class DateInputInfo extends InputExplainInfo implements Comparable<DateInputInfo> {
    /**
     * The fields are package-private, so other code in this package can read them directly without
     * the generated getters.
     */
    @Getter
    String originalString;
    @Getter
    String normalizedString;
    @Getter
    String[] originalParsedDate;
    @Getter
    Integer day;
    @Getter
    Integer month;
    @Getter
    Integer yearWithoutCentury;
    @Getter
    Integer century;
    @Getter
    Integer modifiedJulianDay;
    @Getter
    String canonicalForm; // String representation of canonical dates.
    /**
     * Every constructor except the Jackson one passes false, so this flag becomes true only
     * through the setter or from JSON.
     */
    @Getter
    @Setter
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)    // Only output if true.
    boolean dayMonthSwapped;

    /**
     * The strings are set to "" rather than null, so the String comparisons in compareTo can run
     * on a blank instance while isEmpty still treats it as empty.
     */
    DateInputInfo() {
        this("", "", null, null, null, null,
        null, null, "", false);
    }

    /**
     * The canonical form is taken from date.toString(), and the swapped flag always starts as
     * false.
     */
    public DateInputInfo(DateSpec date) {
        this(date.getOriginalString(), date.getNormalizedString(),
             date.getOriginalParsedDate(), date.getDay(), date.getMonth(),
             date.getYearWithoutCentury(), date.getCentury(), date.getMjd(),
             date.toString(), false);
    }

    @JsonCreator
    public DateInputInfo(@JsonProperty("originalString") String originalString,
                         @JsonProperty("normalizedString") String normalizedString,
                         @JsonProperty("originalParsedDate") String[] originalParsedDate,
                         @JsonProperty("day") Integer day,
                         @JsonProperty("month") Integer month,
                         @JsonProperty("yearWithoutCentury") Integer yearWithoutCentury,
                         @JsonProperty("century") Integer century,
                         @JsonProperty("modifiedJulianDay") Integer modifiedJulianDay,
                         @JsonProperty("canonicalForm") String canonicalForm,
                         @JsonProperty("dayMonthSwapped") boolean dayMonthSwapped) {
        this.originalString = originalString;
        this.normalizedString = normalizedString;
        this.originalParsedDate = originalParsedDate;
        this.day = day;
        this.month = month;
        this.yearWithoutCentury = yearWithoutCentury;
        this.century = century;
        this.modifiedJulianDay = modifiedJulianDay;
        this.canonicalForm = canonicalForm;
        this.dayMonthSwapped = dayMonthSwapped;
    }

    @Override
    public int compareTo(DateInputInfo o) {
        // Each field is compared only when it differs, then the next one is tried. The parsed-date
        // arrays are compared element by element with Arrays.compare, which orders a null array
        // before a non-null one.
        return originalString.compareTo(o.originalString) != 0 ? originalString.compareTo(o.originalString) :
               normalizedString.compareTo(o.normalizedString) != 0 ? normalizedString.compareTo(o.normalizedString) :
               !Arrays.equals(originalParsedDate, o.originalParsedDate) ? Arrays.compare(originalParsedDate, o.originalParsedDate) :
               !Objects.equals(day, o.day) ? Integer.compare(day, o.day) :
               !Objects.equals(month, o.month) ? Integer.compare(month, o.month) :
               !Objects.equals(yearWithoutCentury, o.yearWithoutCentury) ? Integer.compare(yearWithoutCentury, o.yearWithoutCentury) :
               !Objects.equals(century, o.century) ? Integer.compare(century, o.century) :
               !Objects.equals(modifiedJulianDay, o.modifiedJulianDay) ? Integer.compare(modifiedJulianDay, o.modifiedJulianDay) :
               canonicalForm.compareTo(o.canonicalForm) != 0 ? canonicalForm.compareTo(o.canonicalForm) :
               Boolean.compare(dayMonthSwapped, o.dayMonthSwapped);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
          return true;
      }
      if (o == null || getClass() != o.getClass()) {
          return false;
      }
      DateInputInfo that = (DateInputInfo) o;
      return Objects.equals(day, that.day) &&
             Objects.equals(month, that.month) &&
             Objects.equals(yearWithoutCentury, that.yearWithoutCentury) &&
             Objects.equals(century, that.century) &&
             Objects.equals(modifiedJulianDay, that.modifiedJulianDay) &&
             Objects.equals(originalString, that.originalString) &&
             Objects.equals(normalizedString, that.normalizedString) &&
             Arrays.equals(originalParsedDate, that.originalParsedDate) &&
             Objects.equals(canonicalForm, that.canonicalForm) &&
             dayMonthSwapped == that.dayMonthSwapped;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode hashes the array contents, matching the Arrays.equals comparison in
        // equals; an array's own hashCode depends on identity.
        return Objects.hash(originalString, normalizedString,
                Arrays.hashCode(originalParsedDate), day, month,
                yearWithoutCentury, century, modifiedJulianDay,
                canonicalForm, dayMonthSwapped);
    }

    @Override
    public boolean isEmpty() {
        // Null and "" count the same for the strings. A true dayMonthSwapped flag alone is enough
        // to make the info non-empty.
        return  StringUtils.isStringNullOrEmpty(originalString) &&
                StringUtils.isStringNullOrEmpty(normalizedString) &&
                originalParsedDate == null &&
                day == null &&
                month == null &&
                yearWithoutCentury == null &&
                century == null &&
                modifiedJulianDay == null &&
                StringUtils.isStringNullOrEmpty(canonicalForm) &&
                !dayMonthSwapped;
    }
}
