package com.dorrolia.net.sf.ehcache.writer.writebehind;

import java.util.List;

/**
 * For performing an optional operation to an array of elements as they are
 * being added to a list of this type.
 * <p/>
 * Implementations should define type, whether the type is a list of puts, deletes or either.
 */
public interface OperationsFilter<T> {

    /**
     * Performs an operation on the list of elements and returns the
     * list unchanged, in batches or the whole consolidated into one object as
     * conveyed by the targetted type.
     * <p/>
     * To be called by method before adding the list to the queue.
     *
     * @param elements the operations to filter
     * @param converter the converter for the operations
     */
    void filter(List elements, OperationConverter<T> converter);


}
