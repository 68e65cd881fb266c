package com.dorrolia.net.sf.ehcache.writer.writebehind.operations;

/**
 * Interface to queued, key based operations under asynchronous writer
 *
 */
public interface KeyBasedOperation {

    /**
     * Gets key for this operation
     *
     * @return key
     */
    Object getKey();

    /**
     * Time at which this operation was instantiated. As a rule, used in supposition that
     * operations on the same key having different creation time are mutually exclusive
     *
     * @return creation time of this operation in milliseconds, from epoch
     */
    long getCreationTime();
}
