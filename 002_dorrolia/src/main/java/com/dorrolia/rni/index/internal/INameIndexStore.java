package com.dorrolia.rni.index.internal;

import com.dorrolia.names.util.CloseableThrows;
import com.dorrolia.rni.index.IndexStoreDataModelFlags;
import com.dorrolia.rni.index.NameIndexStoreException;

/**
 * An index store. This generally represents an underlying datastore such
 * as a directory in a filesystem.
 * <p>
 * A store supports sessions to open cursors to existing stored indices
 * or to add them.
 * <p>
 * A single store should serialize update operations internally, but can
 * expect to be provided external read-only search sessions by clients
 * with access to a store.
 * <p>
 * Data Sharing: stores resulting from the addition of one session should 
 * be able to see the modifications made by a different session for the
 * same store.
 * </p>
 * 
 */
public interface INameIndexStore extends CloseableThrows<NameIndexStoreException>  {
    /**
     * The a store must have a data model that defines the data model for indices 
     * created in the store. Indices should be able to read existing stores that were
     * written using a the same data model. 
     * 
     * @return the data model for this store.
     */
    IndexStoreDataModelFlags getDataModelFlags();
    
    /**
     * Open a session to the store. Indices can be added to and searched if these
     * operations are supported.
     * 
     * @return the session. Sessions can be open for read-only or read/write usage
     *         depending on the configuration of the store.
     * @throws NameIndexStoreException if the session cannot be opened.
     */
    INameIndexStoreSession openSession() throws NameIndexStoreException;
}
