package com.dorrolia.rni.index.internal;

import com.dorrolia.rni.index.INameIndexTransaction;
import com.dorrolia.rni.index.NameIndexStoreException;
import com.dorrolia.shaded.org.apache.lucene.index.Term;

import java.io.IOException;

/**
 * A session either starts its own local transaction on its first write, or joins a distributed one
 * returned by startTransaction(), whose commit belongs to the caller.
 */
public abstract class AbstractLuceneIndexStoreSession {
    //is this a thread-safe interface?
    LuceneNameIndexTransaction transaction;
    private final LuceneResourcePool pool;
    private boolean localTransaction;


    AbstractLuceneIndexStoreSession(LuceneResourcePool pool) {
        this.pool = pool;
    }

    public void optimize() throws NameIndexStoreException {
        ensureTransaction();
        try {
            // The merge to one segment goes through the transaction's writer, so it is committed
            // or rolled back with that transaction.
            transaction.getWriter().forceMerge(1);
        } catch (IOException e) {
            throw new NameIndexStoreException(e);
        }
    }

    /**
     * @see INameIndexSession#commit()
     */
    public synchronized void commit() throws NameIndexStoreException {
        // The null check and the commit both run under the lock.
        if (transaction == null) { //no commit, no transaction
            return;
        }
        // A distributed transaction is left attached. Only endTransaction() detaches it.
        if (!localTransaction) {
            throw new NameIndexStoreException("Cannot commit a session that is part of a distributed transaction");
        }
        transaction.commit();
        endTransactionInternal();
    }

    /**
     * @see INameIndexSession#rollback()
     */
    public synchronized void rollback() throws NameIndexStoreException {
        if (transaction == null) {
            return;
        }
        if (!localTransaction) {
            throw new NameIndexStoreException("Cannot rollback a session that is part of a distributed transaction");
        }
        transaction.rollback();
        endTransactionInternal();
    }

    /**
     * @see INameIndexSession#rollbackIfSupported()
     */
    public void rollbackIfSupported() throws NameIndexStoreException {
        rollback();
    }

    /**
     * @see INameIndexSession#startTransaction()
     */
    public INameIndexTransaction startTransaction() throws NameIndexStoreException {
        return startTransaction(false);
    }

    /**
     * This method makes sure that a transaction is `active` for this session if one isn't set sets one.
     * This method prepares the session to modify or remove documents.
     */
    //DO NOT MAKE THIS A PUBLIC OR PROTECTED.
    synchronized void ensureTransaction() throws NameIndexStoreException {
        // Being synchronized keeps concurrent writes from each starting a local transaction.
        if (transaction == null) {
            //will only set localTransaction if transaction was null, scoped in synchronized
            startTransaction(true);
        }
    }

    private INameIndexTransaction startTransaction(boolean local) throws NameIndexStoreException {
        // A current distributed transaction is replaced without error. Only a pending local one is
        // refused.
        if ((transaction != null) && (localTransaction)) {
            throw new NameIndexStoreException("A session can only participate in one transaction at a time");
        }
        transaction = new LuceneNameIndexTransaction(pool);
        localTransaction = local;
        return transaction;
    }

    /**
     * @see INameIndexSession#endTransaction()
     */
    public void endTransaction() throws NameIndexStoreException {
        if (localTransaction) {
            throw new NameIndexStoreException("This session is not associated with a distributed transaction.");
        }
        endTransactionInternal();
    }

    // Any method that ends a transaction should invoke this OR implement it's own version

    /**
     * encapsulation method for ending a transaction.
     */
    private void endTransactionInternal() {
        // Only the transaction is cleared; localTransaction keeps its value until the next start.
        // So close() after a local commit calls commit() again, which returns at once.
        transaction = null;
    }

    /**
     * @see INameIndexSession#close()
     */
    public void close() throws NameIndexStoreException {
        // Pending local work is committed. A distributed transaction is left to its owner.
        if (localTransaction) {
            commit();
        }
        // does nothing otherwise;
    }

    void deleteDocumentByTerm(Term term) throws NameIndexStoreException {
        ensureTransaction();
        try {
            // The deletion is buffered in the transaction and becomes visible only at commit.
            transaction.getWriter().deleteDocuments(term);
        } catch (IOException e) {
            throw new NameIndexStoreException(e);
        }
    }
}
