package com.dorrolia.shaded.com.dorrolia.rosette.tvec;

import lombok.Builder;
import lombok.EqualsAndHashCode;

/**
 * Equality compares the boxed Boolean fields, so null and an explicit default value are different
 * keys. For example, forceExact left null does not equal forceExact(false).
 */
@EqualsAndHashCode
@Builder
public class EmbeddingOptions {

    /**
     * Set the mode for OOV handling when reading vectors. If true,
     * the {@link UnknownVectorPolicy} property is ignored/overridden
     * and an exception will be thrown when encountering an OOV term.
     */
    private Boolean forceExact;

    /**
     * Set the mode for OOV handling when reading vectors. If true,
     * the {@link UnknownVectorPolicy} property is ignored/overridden
     * and the unknown vector is used (possibly constructed
     * from vectors of n-grams if not cached) for any OOV terms that are encountered.
     */
    private Boolean forceReadOOV;


    /**
     * Set the mode for OOV handling when writing vectors. If true,
     * disables the lookups and/or composition
     * of any unknown terms. Usually used to speed up process if creating
     * an OOV cache where the output is ignored.
     *
     * Note: if {@link EmbeddingOptions#getForceExact()} is true, then this
     * behavior cannot be overriden (because any read of an OOV term throws an exception,
     * and hence writing is disabled)
     */
    private Boolean allowWriteOOV;

    /**
     * Unset fields fall back to these defaults: forceExact false, forceReadOOV true, allowWriteOOV
     * false.
     */
    public boolean getForceExact() {
        return forceExact != null ? forceExact: false;
    }
    public boolean getForceReadOOV() {
        return forceReadOOV != null ? forceReadOOV: true;
    }
    public boolean getAllowWriteOOV() {
        return allowWriteOOV != null ? allowWriteOOV: false;
    }
}
