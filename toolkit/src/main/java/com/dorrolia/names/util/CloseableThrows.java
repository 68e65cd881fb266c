package com.dorrolia.names.util;

/**
 * Same as the JDK's AutoCloseable, but {@link #close()} throws only
 * a particular kind of checked exception, so it can be used in a
 * try-with-resources statement without handling {@link Exception}.
 */
public interface CloseableThrows<E extends Exception> extends AutoCloseable {

    /**
     * Releases the resources held by this object.
     * @throws E If there was a problem closing the object.
     */
    @Override
    void close() throws E;
}
