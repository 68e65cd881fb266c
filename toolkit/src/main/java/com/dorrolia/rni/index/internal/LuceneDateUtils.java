package com.dorrolia.rni.index.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.rni.index.DateIndexQuery;
import com.dorrolia.rni.match.date.DateSpec;
import com.dorrolia.shaded.org.apache.lucene.document.Document;
import com.dorrolia.shaded.org.apache.lucene.document.Field;
import com.dorrolia.shaded.org.apache.lucene.document.IntPoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Lucene-specific document/query create/parse operations
 */
public final class LuceneDateUtils {
    /**
     * Loaded once when the class initialises; the three ranges apply to every date query built
     * here.
     */
    private static final Params PARAM
            = ParameterProfile.getStaticParameterSet(Params.class);

    /** Parameterset for date-specific stuff in the Lucene Processor. */
    public static class Params extends StaticParameterSet {
        int dayRange;
        int monthRange;
        int yearRange;

        @Override
        protected void setUp() {
            dayRange = getInt("firstPassDayRange");
            monthRange = getInt("firstPassMonthRange");
            yearRange = getInt("firstPassYearRange");
        }
    };

    private LuceneDateUtils() {
    }

    /**
     * Each derived field spec becomes one Lucene field, in the order deriveFieldsForDate returns
     * them.
     */
    public static Document deriveDocFromDate(DateSpec date) {
        final Document doc = new Document();
        for (final DateFieldSpec f : deriveFieldsForDate(date)) {
            addDateFieldSpecToDoc(doc, f);
        }

        return doc;
    }

    /**
     * Compute a list of the fields for the date.
     * @param date the date
     * @return the fields for a Lucene document.
     */
    public static Collection<DateFieldSpec> deriveFieldsForDate(DateSpec date) {
        // Runs before any field is built, so nothing is derived for a date unless this check
        // passes.
        LicenseChecker.checkLicense();

        final Collection<DateFieldSpec> fields = new ArrayList<>();

        // The serialized date is always stored, whatever parts of the date are specified.
        fields.add(new DateFieldSpec(IndexFields.DATE_STORE, date.serialize()));

        if (date.isDaySpecified()) {
            fields.add(new DateFieldSpec(IndexFields.DATE_DAY_FIELD, date.getDay()));
        }

        if (date.isMonthSpecified()) {
            fields.add(new DateFieldSpec(IndexFields.DATE_MONTH_FIELD, date.getMonth()));
        }

        // Century is indexed for every date, even when the year is not specified.
        fields.add(new DateFieldSpec(IndexFields.DATE_CENTURY_FIELD, date.getCentury()));

        if (date.isYearSpecified()) {
            fields.add(new DateFieldSpec(IndexFields.DATE_YEAR_FIELD, date.getYear()));
            // The year is indexed twice, in full and without its century, so queries that lack a
            // century can still match on the last two digits.
            fields.add(new DateFieldSpec(IndexFields.DATE_YEAR_MOD_100_FIELD, date.getYearWithoutCentury()));
        }

        return fields;
    }

    private static void addDateFieldSpecToDoc(Document doc, DateFieldSpec fieldSpec) {
        addFieldSpecToDoc(doc, fieldSpec, fieldSpec.getField().fieldName());
    }

    /**
     * Int specs become IntPoint fields, which support the range queries built by intRangeQuery.
     * All other specs become a Field holding the binary value.
     */
    static void addFieldSpecToDoc(Document doc, DateFieldSpec fieldSpec, String fieldName) {
        if (fieldSpec.isInt()) {
            doc.add(new IntPoint(fieldName, fieldSpec.getIntValue()));
        } else {
            doc.add(new Field(fieldName, fieldSpec.getBinaryValue(), fieldSpec.getField().debuggingFieldType()));
        }
    }

    public static QuerySpec buildQuerySpec(DateIndexQuery query) {
        // The root query requires no minimum number of should matches (0).
        return QueryUtils.makeBooleanRootQuery(buildQueryClauses(query), 0);
    }

    private static List<QueryVisitor.ClauseSpec> buildQueryClauses(DateIndexQuery query) {
        List<QueryVisitor.ClauseSpec> clauses = new ArrayList<>();
        List<QueryVisitor.ClauseSpec> mustClauses = new ArrayList<>();

        // day.  Return matches with day within the day range.
        //    Boost exact day matches, and to a lesser degree matches within half the range.

        if (query.getDate().isDaySpecified()) {
            // This clause goes into the must group, so it can admit a document; the two below it
            // only add score. With day 10 and dayRange 3 it accepts days 7 to 13.
            addShouldClause(mustClauses, IndexFields.DATE_DAY_FIELD, query.getDate().getDay(), PARAM.dayRange);

            addShouldClause(clauses, IndexFields.DATE_DAY_FIELD, query.getDate().getDay(), 0, 1.2f);
            // Integer division: a dayRange of 5 gives a half range of 2.
            addShouldClause(clauses, IndexFields.DATE_DAY_FIELD, query.getDate().getDay(), PARAM.dayRange / 2, 1.1f);
        }

        // like with day, strongly prefer near-exact matches with month, with exact match worth slightly more,
        // and plausible approximate match getting minor boost
        if (query.getDate().isMonthSpecified()) {
            addShouldClause(mustClauses, IndexFields.DATE_MONTH_FIELD, query.getDate().getMonth(), PARAM.monthRange);

            addShouldClause(clauses, IndexFields.DATE_MONTH_FIELD, query.getDate().getMonth(), 0, 1.2f);
            addShouldClause(clauses, IndexFields.DATE_MONTH_FIELD, query.getDate().getMonth(), PARAM.monthRange / 2, 1.1f);
        }

        // Now for year.  Match using moduli.  So 2009 will match all
        //    years that end in 09.

        // Match on full four digit year, if possble, and use as tiebreaker
        if (query.getDate().isYearSpecified()) {
            if (query.getDate().isCenturySpecified()) {
                // The full-year clause uses four times the year range and a 5.0 boost. It is added
                // only when the century is known.
                addShouldClause(clauses, IndexFields.DATE_YEAR_FIELD, query.getDate().getYear(), PARAM.yearRange * 4, 5.0f);
                addShouldClause(clauses, IndexFields.DATE_CENTURY_FIELD, query.getDate().getCentury(), 0, 5.0f);
            }

            final int yearWithoutCentury = query.getDate().getYearWithoutCentury();
            // exact match worth a bit more
            addShouldClause(clauses, IndexFields.DATE_YEAR_MOD_100_FIELD, yearWithoutCentury, 0, 1.2f);

            // but include other approximate values in the must clause.
            addShouldClause(mustClauses, IndexFields.DATE_YEAR_MOD_100_FIELD, yearWithoutCentury, PARAM.yearRange);
            // Documents within half the year range get a smaller extra boost than exact matches.
            addShouldClause(clauses, IndexFields.DATE_YEAR_MOD_100_FIELD, yearWithoutCentury, PARAM.yearRange / 2, 1.1f);

            // looping at year 2000.  Simulate this by doing a double-sided clause.
            addShouldClauseSimulateLooping(mustClauses, IndexFields.DATE_YEAR_MOD_100_FIELD, yearWithoutCentury, PARAM.yearRange, 1.0f, 0, 99);
            // match approximate date with lower weight
            addShouldClauseSimulateLooping(clauses, IndexFields.DATE_YEAR_MOD_100_FIELD, yearWithoutCentury, PARAM.yearRange / 2, 1.1f, 0, 99);
        }

        // the mustClauses can be satisfied with any clause that does not cause explicit rejection (e.g., m/d/cc).
        // however the queries that do not match cruelly on some aspect are the preferred matches in retrieval.
        QueryUtils.addMustClause(clauses, QueryUtils.makeBooleanQuery(mustClauses, 1, false));
        return clauses;
    }

    /**
     * Add a clause to the must or should lists for the given field.  Automatically adjusts the value using minVal and maxVal for
     * the 'looping' case.  Value should be in the range [minVal, maxVal]
     * @param clauses the must or should lists
     * @param field the field.
     * @param value the field's value.  Should be in the range [minVal, maxVal]
     * @param range the maximum allowed distance from the value for this clause.  Same distance value used for loop clause.
     * @param boost a boost to apply.  1.0f should be used for a plain clause.
     * @param minVal min value for the field, to be used in the looping case.
     * @param maxVal max value for the field, to be used in the looping case.
     */
    private static void addShouldClauseSimulateLooping(List<QueryVisitor.ClauseSpec> clauses, IndexFields field, int value, int range, float boost, int minVal, int maxVal) {

        // details only make sense if range in range.
        if (range <= maxVal) { // firstPassRange < [0,99]
            // looping at year 2000.  Simulate this by doing a double-sided clause that matches
            // on remainder from min side to appropriate end of end of range.  If that so-called
            //  remainder is less than the range, then the value is close to the min side and the loop
            // takes in values from the far end of the range.

            // so if value is any min side, loop into the maximums.  If the distance from the min to the value is
            //  less than the range.  So if the value is 3 and range is 7, the clause
            //  will be (7-(3-0)-1)
            if (value - minVal < range) {
                // Worked example, value 3, range 7, min 0, max 99: maxOverlap = 7 - 3 - 1 = 3. The
                // clause centres on 99 and reaches 96, which is 7 steps from 3 across the wrap.
                int maxOverlap = range - (value - minVal) - 1; // careful with the fencepost.
                // The clause is centred on maxVal, so it also spans values above maxVal. Only
                // values from maxVal - maxOverlap up to maxVal can occur when values stay in
                // [minVal, maxVal].
                addShouldClause(clauses, field, maxVal, maxOverlap, boost);
            }

            // and the same for the max-close-to-value case.  Say 100 for year range. 97-99 loop
            // into 0-2
            if ((maxVal - value) < range) {
                // Worked example, value 97, range 7, max 99: maxOverlap = 7 - 2 - 1 = 4. The
                // clause covers 0 to 4, which is 7 steps from 97 across the wrap.
                int maxOverlap = range - (maxVal - value) - 1; // careful with the fencepost.
                addShouldClause(clauses, field, minVal, maxOverlap, boost);
            }
        }
    }

    /**
     * No boost is passed; DateFieldSpec decides the boost.
     */
    private static void addShouldClause(List<QueryVisitor.ClauseSpec> clauses, IndexFields field, int value, int range) {
        QueryUtils.addShouldClause(clauses, new DateFieldSpec(field, value, range));
    }

    private static void addShouldClause(List<QueryVisitor.ClauseSpec> clauses, IndexFields field, int value, int range, float boost) {
        QueryUtils.addShouldClause(clauses, new DateFieldSpec(field, value, range, boost));
    }
}
