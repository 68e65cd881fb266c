/*
 * Represents a single-field query term that carries either a string value or a byte value, plus a
 * boost that defaults to 1.0. Visitors always see it as a term query through the string value.
 * equals and hashCode compare the field, both values and the boost.
 */
package com.dorrolia.rni.index.internal;

import java.util.Arrays;

/**
 * A query on a single field value, either string or binary.
 */
public final class FieldSpec extends QuerySpec {
    private final IndexFields field;
    private final String stringValue;
    private final byte[] bytesValue;
    private final float boost;

    public FieldSpec(IndexFields field, String value) {
        super(true);
        this.field = field;
        stringValue = value;
        bytesValue = null;
        boost = 1.0f;
    }

    public FieldSpec(IndexFields field, String value, float boost) {
        super(true);
        this.field = field;
        stringValue = value;
        bytesValue = null;
        this.boost = boost;
    }

    /**
     * Leaves stringValue null, so getStringValue and accept throw a RuntimeException for a spec
     * built this way.
     */
    public FieldSpec(IndexFields field, byte[] value) {
        super(true);
        this.field = field;
        stringValue = null;
        bytesValue = value;
        boost = 1.0f;
    }

    public IndexFields getField() {
        return field;
    }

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
        // Goes through getStringValue, so visiting a binary spec throws instead of passing null
        // on.
        return qv.termQuery(this, field, getStringValue(), boost);
    }

    @Override
    public int hashCode() {
        int rv = field.hashCode();
        // Hashes each part into a running value multiplied by 47. A null string gets a fixed
        // constant, and Arrays.hashCode gives 0 for a null byte array.
        rv = rv * 47 + (stringValue == null ? 536871001 : stringValue.hashCode());
        rv = rv * 47 + Arrays.hashCode(bytesValue);
        rv = rv * 47 + Float.floatToIntBits(boost);
        return rv;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof FieldSpec)) {
            return false;
        }
        FieldSpec that = (FieldSpec)obj;
        // The string is compared null-safely, and Arrays.equals treats two null byte arrays as
        // equal.
        return this.field == that.field &&
                (this.stringValue == null ? that.stringValue == null : this.stringValue.equals(that.stringValue)) &&
                Arrays.equals(this.bytesValue, that.bytesValue) &&
                this.boost == that.boost;
    }
}
