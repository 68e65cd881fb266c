package com.dorrolia.net.sf.ehcache.writer;

import com.dorrolia.net.sf.ehcache.CacheEntry;
import com.dorrolia.net.sf.ehcache.CacheException;
import com.dorrolia.net.sf.ehcache.Ehcache;
import com.dorrolia.net.sf.ehcache.Element;
import com.dorrolia.net.sf.ehcache.writer.writebehind.operations.SingleOperationType;

import java.util.Collection;

/**
 * Implement this interface to write the cache element values to the underlying
 * resource. This is used with either WriteThroughCachePeer or WriteBehindCachePeer
 * to actually write the values back to the underlying store.
 *
 */
public interface CacheWriter {
    /**
     * Create a clone of this CacheWriter. This method will only be called by ehcache before a
     * {@link com.dorrolia.net.sf.ehcache.Cache} initialization.
     * <p/>
     * Implementations should throw CloneNotSupportedException if they do not support clone.
     * The method should be implemented with care as:
     * <ol>
     * <li>{@link CacheWriter#init()}  will be called following this method
     * <li>Other processes in this method are synchronised on {@link CacheWriter#init()} </li>
     * </ol>
     *
     * @param cache the cache
     * @return a clone
     * @throws CloneNotSupportedException if the extension could not be cloned.
     */
    CacheWriter clone(Ehcache cache) throws CloneNotSupportedException;

    /**
     * Post initialization configuration of the extension.
     * Initialization is not done in the constructor so that resource intensive
     * initialization only happen as part of cache initialization.
     */
    void init();

    /**
     * Applicable to writing 0 , 1 or multiple things.
     */
    void dispose() throws CacheException;

    /**
     * Writes a CacheEntry to the underlying resource. Callers can optimize the way they
     * call this method by checking whether the CacheEntry is new or not
     * (by  {@link com.dorrolia.net.sf.ehcache.Element#isNew} ). If the
     * CacheEntry is not  new, then the caller can optimize the write to
     * the underlying data as an update. If the CacheEntry is new, then
     * the caller can optimize it as an insert.
     *
     * @param element the CacheEntry to be written out to the underlying resource
     * @throws CacheException when an error occurs
     */
    void write(Element element) throws CacheException;

    /**
     * Writes CacheEntries to the underlying resource. Callers can optimize the way they
     * call this method by checking whether the CacheEntry is new or not
     * (by  {@link com.dorrolia.net.sf.ehcache.Element#isNew} ). If the
     * CacheEntry is not  new, then the caller can optimize the write to
     * the underlying data as an update. If the CacheEntry is new, then
     * the caller can optimize it as an insert.
     * <p/>
     * This is recommended for more efficient bulk writes, but if bulk writes are prohibited then
     * implementors can throw {@link com.dorrolia.net.sf.ehcache.CacheException} or
     * {@link UnsupportedOperationException} to cause each CacheEntry to be passed to
     * {@link #write(com.dorrolia.net.sf.ehcache.Element)}.
     *
     * @param elements the CacheEntries to be written out to the underlying resource
     * @throws CacheException when an error occurs
     */
    void writeAll(Collection<Element> elements) throws CacheException;

    /**
     * Deletes a CacheEntry to the underlying resource
     *
     * @param entry the CacheEntry to be deleted from the underlying resource
     * @throws CacheException when an error occurs
     */
    void delete(CacheEntry entry) throws CacheException;

    /**
     * Delete CacheEntries from the underlying resource.
     * <p/>
     * This is recommended for more efficient bulk deletes, but if bulk deletes are prohibited then
     * implementors can throw {@link com.dorrolia.net.sf.ehcache.CacheException} or
     * {@link UnsupportedOperationException} to cause each CacheEntry to be passed to
     * {@link #delete(com.dorrolia.net.sf.ehcache.CacheEntry)}
     *
     * @param entries the CacheEntries to be deleted.
     * @throws CacheException
     */
    void deleteAll(Collection<CacheEntry> entries) throws CacheException;

    /**
     * To be called when an operation is removed from the write-behind queue.
     */
    void throwAway(Element element, SingleOperationType operationType, RuntimeException e);
}
