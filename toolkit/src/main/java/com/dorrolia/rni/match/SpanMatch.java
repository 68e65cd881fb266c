/*
 * Records one pairing between a span from the first operand and a span from the second, labelled
 * with the Reason for the pairing. Instances are immutable holders. Reason sorts its constants
 * into conflict, deletion and length-altering groups through fixed EnumSets. equals and hashCode
 * combine the reason with both spans and treat a null span as a value of its own.
 */
package com.dorrolia.rni.match;

import java.util.EnumSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlType;

public class SpanMatch {
    /**
     * Either span may be null; equals and hashCode handle that case explicitly.
     */
    private final Span leftSpan;
    private final Span rightSpan;
    private final Reason reason;


    /**
     * @param leftSpan  span from first operand.
     * @param rightSpan span from second operand.
     * @param reason parameter of type Reason
     */
    public SpanMatch(Span leftSpan, Span rightSpan, Reason reason) {
        this.leftSpan = leftSpan;
        this.rightSpan = rightSpan;
        this.reason = reason;
    }

    /**
     * @return the left span.
     */
    public Span getLeftSpan() {
        return leftSpan;
    }

    /**
     * @return the right span.
     */
    public Span getRightSpan() {
        return rightSpan;
    }

    /**
     * @return the reason for the match.
     */
    public Reason getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return String.format("SpanMatch(%s, %s, %s)", leftSpan, rightSpan, reason);
    }

    /**
     * JAXB exposes this enum under the type name SpanMatchReason.
     */
    @XmlType(name = "SpanMatchReason")
    public enum Reason {
        MATCH,
        HMM_MATCH,
        LANGUAGE_SPECIFIC_MATCH,
        OVERRIDE,
        REAL_WORLD_ID,
        SEQ2SEQ_MATCH,
        OVERRIDE_WRAPPED_HMM,
        EMBEDDING_MATCH,
        TRUNCATED_EXACT_MATCH,
        TRUNCATED_HMM_MATCH,

        INITIAL_MATCH,
        INITIALISM,
        HANI_ABBREVIATION,
        PREFIX_INITIAL,
        STUCK_INITIAL,
        STRING_SIMILARITY,

        GENERALIZED_STRING_SIMILARITY,
        UNKNOWN_FIELD_MATCH,
        POST_CODE_PATH_MATCH,

        DELETION,
        FIELD_DELETION, 
        SURNAME_DELETION,
        TRAILING_PATRONYMIC_DELETION,
        GIVEN_NAME_DELETION,
        OUT_OF_ORDER_DELETION,
        FIELD_BLOCKED,

        /**
         * NULL is counted as a conflict by isConflict, alongside CONFLICT and FIELD_CONFLICT.
         */
        CONFLICT,
        FIELD_CONFLICT,
        NULL;

        /**
         * The sets are built once per class. A constant outside all three, such as MATCH, answers
         * false to every predicate, and FIELD_BLOCKED is grouped with the deletions.
         */
        private static final Set<Reason> IS_CONFLICT = EnumSet.of( NULL, CONFLICT, FIELD_CONFLICT);
        private static final Set<Reason> IS_DELETION = EnumSet.of(
            DELETION,
                OUT_OF_ORDER_DELETION,
                FIELD_DELETION,
                GIVEN_NAME_DELETION,
                SURNAME_DELETION,
                TRAILING_PATRONYMIC_DELETION,
                FIELD_BLOCKED);
        private static final Set<Reason> IS_LENGTH_ALTERING = EnumSet.of(
            INITIALISM,
            HANI_ABBREVIATION,
            PREFIX_INITIAL,
            STUCK_INITIAL);

        public boolean isConflict() {
            return IS_CONFLICT.contains(this);
        }

        public boolean isDeletion() {
            return IS_DELETION.contains(this);
        }
        
        public boolean isLengthAltering() {
            return IS_LENGTH_ALTERING.contains(this);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof SpanMatch)) {
            return false;
        }

        SpanMatch that = (SpanMatch) obj;

        // Spans compare through Span.equals, which looks only at start and end, so matches whose
        // spans differ only in metadata are equal.
        return this.reason == that.reason
            && (this.leftSpan == null ? that.leftSpan == null : this.leftSpan.equals(that.leftSpan))
            && (this.rightSpan == null ? that.rightSpan == null : this.rightSpan.equals(that.rightSpan));
    }

    @Override
    public int hashCode() {
        // Enum hashCode is identity-based, so this value is stable within one JVM run but can
        // differ between runs. A null span contributes -1. For a reason hash r and span hashes a
        // and b, the result is (37 * r + a) * 37 + b.
        int rv = reason.hashCode();
        rv = 37 * rv + (leftSpan == null ? -1 : leftSpan.hashCode());
        rv = 37 * rv + (rightSpan == null ? -1 : rightSpan.hashCode());
        return rv;
    }
}
