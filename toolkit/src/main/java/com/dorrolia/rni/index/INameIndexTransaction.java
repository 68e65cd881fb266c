package com.dorrolia.rni.index;

/**
 * A transaction will allow one or more changes (for example addition and/or removal of one or more names) to
 * logically be part of a single unit of work, and will only have each of those changes be revealed
 * when an {@link INameIndexSession} is re-opened.  It does not allow for changes to a session to be
 * revealed to a new operation on that session prior to a {@link #commit()}.
 * 
 * <p>
 * Depending on the configuration of the underlying index store, it may not be the case
 * that a name is supported, and as such one transaction may not result in the same state at the start
 * as at the end for a lookup.  (e.g. If a Name with untransliterated script is added, and no transliterator
 * for that script is supported, the set of names in the index that transliterates to that name, will
 * always match the empty set.)
 * </p>
 * 
 * <p>
 * Additionally, per-session on-heap caches of index structures such as is implemented by the name autocomplete
 * cache are not reconstructed from the underlying data store until the transaction is committed, and a new session
 * opened.  There are some cases where the in-memory cache does not match the state of the index with respect to the changes made, 
 *  but the cache is guaranteed to match the underlying data store when a session is opened after the transaction
 *  is committed.
 * </p>
 *
 */
public interface INameIndexTransaction {

	/**
	 * Prepare to commit by e.g. flushing buffers of pending changes.
	 * This may be optional, depending on cache requirements, but will always 
	 * guarantee that a subsequent rollback will undo any changes, while a commit
	 * will reveal them to subsequent index operations.
	 * @throws NameIndexStoreException in case of a failure
	 */
	public void prepare() throws NameIndexStoreException;
	
	/**
	 * Commit the transaction and reveal changes in a subsequent query.
	 * @throws NameIndexStoreException in case of a failure
	 */
	public void commit() throws NameIndexStoreException;
	
	/**
	 * Rollback a transaction and undo any changes.
	 * @throws NameIndexStoreException in case of a failure
	 * @throws java.lang.UnsupportedOperationException if this session does not support rollback
	 */
	public void rollback() throws NameIndexStoreException;
	
}
