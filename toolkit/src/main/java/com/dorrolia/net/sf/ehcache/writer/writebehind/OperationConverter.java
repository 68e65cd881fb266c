package com.dorrolia.net.sf.ehcache.writer.writebehind;

/**
 * For performing an optional operation to an array of elements as they are
 * being added to a list of this type.
 *
 *
 */
public interface OperationConverter<T> {

    /**
     * Performs an operation on the list of elements and returns the
     * list unchanged, in batches or the whole consolidated into one object as
     * conveyed by the targetted type.
     *
     * @param list of operations
     * @return the converted operations
     */
    T convert(Object list);
}
