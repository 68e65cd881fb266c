package com.dorrolia.rni.index.internal;

import com.dorrolia.names.util.CloseableThrows;
import com.dorrolia.rni.index.IndexStoreDataModelFlags;
import com.dorrolia.rni.index.NameIndexQuery;
import com.dorrolia.rni.index.NameIndexStoreException;
import com.dorrolia.rni.match.Name;

/**
 * Represents an underlying data store for an abstract name index ({@link com.dorrolia.rni.index.INameIndex} and
 * related classes).
 *
 *  <p>On close, the implementation should release all of its resources.</p>
 */
public interface INameIndexStore extends CloseableThrows<NameIndexStoreException> {

    /**
     * Open a session for writer or query purposes. The
     * implementor must be aware of thread-safety concerns and handle
     * them properly.
     *
     * @return
     *          A session object to perform queries or writer operations.
     * @throws NameIndexStoreException
     *          if a session object cannot be created.
     */
    IIndexStoreSession<Name, NameIndexQuery, INameIndexStoreCursor> openSession() throws NameIndexStoreException;

    /**
     * Get specification of the data model used by this implementation of this interface.
     *
     * @return
     *      A flag set describing the capabilities of this index data model.
     *
     */
    IndexStoreDataModelFlags getDataModelFlags();
}
