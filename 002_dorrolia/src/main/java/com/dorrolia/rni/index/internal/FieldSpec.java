/*
 * Represents one exact-match term on one index field: either a string or a byte array, plus a
 * boost. Each constructor sets the other value to null, so a spec never holds both. Visitors see
 * it as a term query. Equality and hashing cover the field, both values and the boost, so
 * identical specs collapse into one entry in hash-based collections.
 */
package com.dorrolia.rni.index.internal;

import java.util.Arrays;

/**
 * Define a non-boolean query term on a field that should be matched exactly.
 * Term is represented as String or byte[].
 */
public final class FieldSpec extends QuerySpec {
    private final IndexFields field;
    private final String stringValue;
    private final byte[] bytesValue;
    private final float boost;

    public FieldSpec(IndexFields field, String value) {
        super(true);
        this.field = field;
        this.stringValue = value;
        this.bytesValue = null;
        this.boost = 1.0f;
    }

    public FieldSpec(IndexFields field, String value, float boost) {
        super(true);
        this.field = field;
        this.stringValue = value;
        this.bytesValue = null;
        this.boost = boost;

    }

    /**
     * A binary spec always gets a boost of 1.0f and makes isBinary return true.
     */
    public FieldSpec(IndexFields field, byte[] value) {
        super(true);
        this.field = field;
        this.stringValue = null;
        this.bytesValue = value;
        this.boost = 1.0f;

    }

    public IndexFields getField() {
        return field;
    }

    /**
     * Throws instead of returning null so that a binary spec can never be read as a string; accept
     * relies on this.
     */
    public String getStringValue() {
        if (stringValue == null) {
            throw new RuntimeException("No string value in this field.");
        }
        return stringValue;
    }

    public byte[] getBinaryValue() {
        if (bytesValue == null) {
            throw new RuntimeException("No binary value in this field.");
        }
        return bytesValue;
    }

    public boolean isBinary() {
        return bytesValue != null;
    }

    public float getBoost() {
        return boost;
    }

    @Override
    public <T> T accept(QueryVisitor<T> qv) {
        // Works only for string specs: for a spec built from bytes, getStringValue throws before
        // the visitor is reached. ExtractTermsQueryVisitor records the result as a term with zero
        // allowed edits.
        return qv.termQuery(this, field, getStringValue(), boost);
    }

    @Override
    public int hashCode() {
        int rv = field.hashCode();
        // A null string hashes to a fixed constant instead of failing, and Arrays.hashCode gives 0
        // for a null byte array, so either kind of spec can be hashed.
        rv = rv * 47 + (stringValue == null ? 0x20000059 : stringValue.hashCode());
        rv = rv * 47 + Arrays.hashCode(bytesValue);
        rv = rv * 47 + Float.floatToIntBits(boost);
        return rv;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FieldSpec)) {
            return false;
        }
        FieldSpec that = (FieldSpec) obj;
        return this.field == that.field &&
                (this.stringValue == null ? that.stringValue == null : this.stringValue.equals(that.stringValue)) &&
                Arrays.equals(this.bytesValue, that.bytesValue) &&
                this.boost == that.boost;
    }
}
