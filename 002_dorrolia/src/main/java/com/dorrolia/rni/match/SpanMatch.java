package com.dorrolia.rni.match;

import java.util.EnumSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlType;

/**
 * This class represents a match of two name spans.
 *
 */
public class SpanMatch {
    private final Span leftSpan;
    private final Span rightSpan;
    private final Reason reason;

    /**
     * This method creates a SpanMatch, which represents a token match of two names. Either or both of left and right spans maybe null, which indicates insertion or deletion of a token.
     *
     * @param leftSpan The span on the left.
     * @param rightSpan The span on the right.
     * @param reason The reason for the match.
     */
    public SpanMatch(Span leftSpan, Span rightSpan, Reason reason) {
        this.leftSpan = leftSpan;
        this.rightSpan = rightSpan;
        this.reason = reason;
    }

    /**
     * This method returns the span on the left side of the match.
     *
     * @return the span.
     */
    public Span getLeftSpan() {
        return leftSpan;
    }

    /**
     * This method returns the span on the right side of the match.
     *
     * @return the span.
     */
    public Span getRightSpan() {
        return rightSpan;
    }

    /**
     * This method returns the reason for the match.
     *
     * @return the reason.
     */
    public Reason getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return String.format("SpanMatch(%s, %s, %s)", leftSpan, rightSpan, reason);
    }

    /**
     * This enum represents the reason tokens were matched.
     *
     */
    @XmlType(name = "SpanMatchReason")
    public enum Reason {
        /** tokens match exactly. */
        MATCH,
        /** tokens matched using HMM. */
        HMM_MATCH,
        /** tokens matched with some language specific logic. */
        LANGUAGE_SPECIFIC_MATCH,
        /** this token is an override. */
        OVERRIDE,
        /** tokens matched with sequence 2 sequence translation to/from Latin. */
        SEQ2SEQ_MATCH,
        /** tokens matched using overridden # to be a wrapped HMM token. */
        OVERRIDE_WRAPPED_HMM,
        /** tokens matched using embeddings. */
        EMBEDDING_MATCH,
        /** truncated version of tokens match exactly. */
        TRUNCATED_EXACT_MATCH,
        /** truncated version of tokens matched using HMM. */
        TRUNCATED_HMM_MATCH,
        /** one token is the initial of the other. */
        INITIAL_MATCH,
        /** one token is an acronym for the other. */
        INITIALISM,
        /** one token is and abbreviation of the other. */
        HANI_ABBREVIATION,
        /** one token is a prefix of the other. */
        PREFIX_INITIAL,
        /** one token is one letter longer than and connected to another token. */
        STUCK_INITIAL,
        /** tokens match with a threshold on edit distance. */
        STRING_SIMILARITY,
        /** the tokens match but they are of different fields (or one field is unknown). */
        UNKNOWN_FIELD_MATCH,
        /** Token was scored using the post code path. */
        POST_CODE_PATH_MATCH,
        /** token is deleted from one side. */
        DELETION,
        /** token is deleted from one side based on fields. */
        FIELD_DELETION,
        /** token is deleted from one side based on surname fields. */
        SURNAME_DELETION,
        /** token is deleted from one side based on given name, middle name and initial fields. */
        GIVEN_NAME_DELETION,
        /** token is deleted from one side and moved to the end. */
        OUT_OF_ORDER_DELETION,
        /** field is blocked by the present of another field on the other side. */
        FIELD_BLOCKED,
        /** tokens have a conflict. */
        CONFLICT,
        /** tokens have a conflict because they are of different types. */
        FIELD_CONFLICT,
        /** a default type if values can't be mapped. */
        NULL;

        /**
         * NULL is counted as a conflict, so unmapped reasons are treated as conflicts by callers
         * of isConflict.
         */
        private static final Set<Reason> IS_CONFLICT = java.util.EnumSet.of(NULL, CONFLICT, FIELD_CONFLICT);
        /**
         * FIELD_BLOCKED is grouped with the deletions even though its name does not say so.
         */
        private static final Set<Reason> IS_DELETION = java.util.EnumSet.of(DELETION, OUT_OF_ORDER_DELETION, FIELD_DELETION, GIVEN_NAME_DELETION, SURNAME_DELETION, FIELD_BLOCKED);
        /**
         * Reasons whose two spans may differ in length; other match reasons are not assumed to
         * differ.
         */
        private static final Set<Reason> IS_LENGTH_ALTERING = java.util.EnumSet.of(INITIALISM, HANI_ABBREVIATION, PREFIX_INITIAL, STUCK_INITIAL);

        /**
         * This method determines whether this reason represents a conflict.
         *
         * @return true if this match was a conflict, false otherwise.
         */
        public boolean isConflict() {
            return IS_CONFLICT.contains(this);
        }

        /**
         * This method determines whether this reason represents a deletion.
         *
         * @return true if this match was a deletion, false otherwise.
         */
        public boolean isDeletion() {
            return IS_DELETION.contains(this);
        }

        /**
         * This method determines whether this reason represents a match such as initialism or abbreviation where the two spans are not the same length.
         *
         * @return true if this is a length-altering match type.
         */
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
        // Null spans compare equal only to null, matching how insertions and deletions are
        // represented.
        return reason == that.reason && (leftSpan == null ? that.leftSpan == null : leftSpan.equals(that.leftSpan))
                        && (rightSpan == null ? that.rightSpan == null : rightSpan.equals(that.rightSpan));
    }

    @Override
    public int hashCode() {
        int rv = reason.hashCode();
        // A null span hashes as -1 so that an absent side still changes the result.
        rv = 37 * rv + (leftSpan == null ? -1 : leftSpan.hashCode());
        rv = 37 * rv + (rightSpan == null ? -1 : rightSpan.hashCode());
        return rv;
    }
}
