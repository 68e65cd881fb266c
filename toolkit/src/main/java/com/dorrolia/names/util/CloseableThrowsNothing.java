package com.dorrolia.names.util;

/**
 * Same as AutoCloseable, but close throws no checked exception,
 * so you don't need to catch one when using it in a
 * try-with-resources block.
 */
public interface CloseableThrowsNothing extends AutoCloseable {

    /**
     * Redeclared without a throws clause so try-with-resources callers need no catch.
     */
    @Override
    void close();
}
