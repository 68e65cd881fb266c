package com.dorrolia.rni.match.internal;

/**
 * Utility methods for working with booleans and boolean objects.
 */
public final class BooleanUtils {

    private BooleanUtils() {
    }

    /**
     * Compares two boolean objects that can be <code>null</code>,
     * returning -1, 0, or 1 if the first is respectively
     * considered <code>false</code>, equal to, or
     * <code>true</code> as the second <code>Boolean</code>.
     * In this method, <code>null</code> is treated as <code>false</code>.
     *
     * @param one - one of the {@link Boolean}s to be compared
     * @param two - one of the {@link Boolean}s to be compared
     * @return one of {-1, 0, 1}
     */
    public static int nullSafeCompare(Boolean one, Boolean two) {
        // Null counts as false, so (null, false) compares 0 and (null, true) compares -1.
        boolean first = one == null ? false : one.booleanValue();
        boolean second = two == null ? false : two.booleanValue();
        return Boolean.compare(first, second);
    }

}
