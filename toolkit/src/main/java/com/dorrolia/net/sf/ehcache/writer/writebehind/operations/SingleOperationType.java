package com.dorrolia.net.sf.ehcache.writer.writebehind.operations;

/**
 * Type of a SingleOperation
 *
 */
public enum SingleOperationType {

    /**
     * A write type of operation: put, update, replace
     */
    WRITE,

    /**
     * A deletion / removal operation
     */
    DELETE

}
