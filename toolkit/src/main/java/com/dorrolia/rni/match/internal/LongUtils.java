package com.dorrolia.rni.match.internal;

/**
 * Utility methods for working with long objects.
 */
public final class LongUtils {

    private LongUtils() {
    }

    /**
     * Compares two long objects that can be <code>null</code>, returning a negative number, 0 or
     * a positive number as the first is less than, equal to or greater than the second.
     * <code>null</code> sorts lowest: it is less than every value and equal to another
     * <code>null</code>.
     *
     * @param one - one of the {@link Long}s to be compared
     * @param two - one of the {@link Long}s to be compared
     * @return the comparison value
     */
    public static int nullSafeCompare(Long one, Long two) {
        if (one == null || two == null) {
            return one == two ? 0 : one == null ? -1 : 1;
        }
        return Long.compare(one, two);
    }
}
