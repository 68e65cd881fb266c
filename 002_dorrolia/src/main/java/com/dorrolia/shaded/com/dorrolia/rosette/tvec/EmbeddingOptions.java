package com.dorrolia.shaded.com.dorrolia.rosette.tvec;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;

/**
 * Options which guide the stateful behavior of an {@link Embedding}
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
@EqualsAndHashCode
public class EmbeddingOptions {
    /**
     * Fields are boxed so null can mean unset; getters substitute the documented default.
     */
    private Boolean forceExact;
    private Boolean forceReadOOV;
    private Boolean allowWriteOOV;

    /**
     * Whether exact matches should be strictly enforced.
     * <p>
     * Defaults to {@code false}
     */
    public boolean getForceExact() {
        if (forceExact != null) {
            return forceExact;
        } else {
            return false;
        }
    }

    /**
     * Whether out-of-vocabulary lookups are allowed for the embedding.
     * <p>
     * Defaults to {@code true}
     */
    public boolean getForceReadOOV() {
        // Unlike the other two options, this one defaults to true when unset.
        if (forceReadOOV != null) {
            return forceReadOOV;
        } else {
            return true;
        }
    }

    /**
     * Whether the vectors can store new out-of-vocabulary entries to the local cache file.
     * <p>
     * Defaults to {@code false}
     */
    public boolean getAllowWriteOOV() {
        if (allowWriteOOV != null) {
            return allowWriteOOV;
        } else {
            return false;
        }
    }
}
