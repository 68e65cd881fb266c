/*
 * Describes a date term on an index field, given either as raw bytes or as an int with a range and
 * a boost. Visitors see it as an integer range query. Equality and hashing use the same members,
 * so two specs are equal only if their field, bytes, int value, range and boost all match.
 */
package com.dorrolia.rni.index.internal;

import com.dorrolia.shaded.com.google.common.base.Objects;

import java.util.Arrays;

public final class DateFieldSpec extends QuerySpec {
    private final IndexFields field;
    private final byte[] bytesValue;
    private final Integer intValue;
    private final int range;
    private final float boost;

    public DateFieldSpec(IndexFields field, byte[] value) {
        super(true);
        this.field = field;
        this.bytesValue = value;
        this.intValue = null;
        this.range = 0;
        this.boost = 1.0f;
    }

    /**
     * Passes through the wider constructors, so new DateFieldSpec(f, 5) equals new
     * DateFieldSpec(f, 5, 0, 1.0f).
     */
    public DateFieldSpec(IndexFields field, int value) {
        this(field, value, 0);
    }

    public DateFieldSpec(IndexFields field, int value, int range) {
        this(field, value, range, 1.0f);
    }

    public DateFieldSpec(IndexFields field, int value, int range, float boost) {
        super(true);
        this.field = field;
        this.bytesValue = null;
        this.intValue = value;
        this.range = range;
        this.boost = boost;
    }

    public IndexFields getField() {
        return field;
    }

    public byte[] getBinaryValue() {
        if (bytesValue == null) {
            throw new RuntimeException("No binary value in this field.");
        }
        return bytesValue;
    }

    /**
     * The field is an Integer, so for a spec built from bytes, unboxing the null value here throws
     * NullPointerException.
     */
    public int getIntValue() {
        return intValue;
    }

    public boolean isBinary() {
        return bytesValue != null;
    }

    public boolean isInt() {
        return intValue != null;
    }

    public float getBoost() {
        return boost;
    }

    @Override
    public <T> T accept(QueryVisitor<T> qv) {
        // Only int specs can be visited, because getIntValue is called first.
        // ExtractTermsQueryVisitor turns the value into a decimal string term and does not use the
        // range.
        return qv.intRangeQuery(this, getField(), getIntValue(), range, getBoost());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DateFieldSpec that = (DateFieldSpec) o;
        // Compares byte arrays by content, and includes range.
        return Float.compare(that.boost, boost) == 0 &&
                field == that.field &&
                range == that.range &&
                Arrays.equals(bytesValue, that.bytesValue) &&
                Objects.equal(intValue, that.intValue);
    }

    @Override
    public int hashCode() {
        // Passes the array's content hash rather than the array itself, which keeps hashing
        // consistent with Arrays.equals in equals.
        return Objects.hashCode(field, Arrays.hashCode(bytesValue), intValue, range, boost);
    }
}
