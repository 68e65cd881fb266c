package com.dorrolia.rni.index;

import com.dorrolia.rni.match.Entity;
import com.dorrolia.rni.match.Name;
import com.dorrolia.util.TextDomain;
import com.dorrolia.util.TransliterationScheme;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Abstract base class for name index implementations. Each operation opens a session,
 * delegates to the corresponding method in the INameIndexSession interface and commits,
 * rolling back if the operation fails.
 */
abstract class AbstractNameIndex implements INameIndex {
    /**
     * Delegates with a null executor, so the session decides how to run the query.
     */
    @Override
    public Iterable<NameIndexQueryResult> query(NameIndexQuery query) throws NameIndexException {
        return query(query, null);
    }

    @Override
    public Iterable<NameIndexQueryResult> query(NameIndexQuery query, ExecutorService executor)
        throws NameIndexException {
        // Validation runs before a session is opened, so an invalid query never opens or commits a
        // session.
        query.validateQuery();
        // Try-with-resources closes the session on every path, including after the rollback and
        // rethrow.
        try (INameIndexSession session = openSession()) {
            try {
                Iterable<NameIndexQueryResult> result = session.query(query, executor);
                // The commit happens before the result is returned, and the session is closed
                // before the caller iterates the result.
                session.commit();
                return result;
            } catch (NameIndexException e) {
                session.rollbackIfSupported();
                throw e;
            }
        }
    }

    /**
     * Lookup the given name in the index.
     *
     * @param query a NameIndexQuery specifying the query name and parameters
     * @return a non-null Iterable over NameIndexLookupResults describing the matched names
     * @throws NameIndexException if the name lookup fails with an error.
     * @deprecated NameIndexLookupResult is deprecated in favor of NameIndexQueryResult
     */
    @Override
    @Deprecated
    public Iterable<NameIndexLookupResult> lookup(NameIndexQuery query) throws NameIndexException {
        // All results are read into a list here, so the whole result set is held in memory. Only
        // the name and score of each result are carried over.
        Iterable<NameIndexQueryResult> queryResults = query(query);
        List<NameIndexLookupResult> lookupResults = new ArrayList<>();
        for (NameIndexQueryResult r : queryResults) {
            lookupResults.add(new NameIndexLookupResult(r.getName(), r.getMatchScore()));
        }
        return lookupResults;
    }

    /**
     * Optimizes this name index.
     *
     * @throws NameIndexException when an exception condition occurs; the session is rolled back.
     */
    @Override
    public void optimize() throws NameIndexException {
        // Same open, commit and rollback-on-NameIndexException pattern as query; every mutating
        // method below follows it.
        try (INameIndexSession session = openSession()) {
            try {
                session.optimize();
                session.commit();
            } catch (NameIndexException e) {
                session.rollbackIfSupported();
                throw e;
            }
        }
    }

    /**
     * Adds a name to the index
     *
     * @param name the name to add
     * @throws NameIndexException when an exception condition occurs; the session is rolled back.
     */
    @Override
    public void addName(Name name) throws NameIndexException {
        try (INameIndexSession session = openSession()) {
            try {
                session.addName(name);
                session.commit();
            } catch (NameIndexException e) {
                session.rollbackIfSupported();
                throw e;
            }
        }
    }

    /**
     * Deletes a name from the index
     *
     * @param guid the name key
     * @throws NameIndexException when an exception condition occurs; the session is rolled back.
     */
    @Override
    public void deleteName(String guid) throws NameIndexException {
        try (INameIndexSession session = openSession()) {
            try {
                session.deleteName(guid);
                session.commit();
            } catch (NameIndexException e) {
                session.rollbackIfSupported();
                throw e;
            }
        }
    }

    /**
     * Adds an entity to the index
     *
     * @param rniEntity RNI entity
     * @throws NameIndexException when an exception condition occurs; the session is rolled back.
     */
    @Override
    public void addEntity(Entity rniEntity) throws NameIndexException {
        try (INameIndexSession session = openSession()) {
            try {
                session.addEntity(rniEntity);
                session.commit();
            } catch (NameIndexException e) {
                session.rollbackIfSupported();
                throw e;
            }
        }
    }

    /**
     * Deletes a RNI entity from the index
     *
     * @param uid the entity UID
     * @throws NameIndexException when an exception condition occurs; the session is rolled back.
     */
    @Override
    public void deleteEntity(String uid) throws NameIndexException {
        try (INameIndexSession session = openSession()) {
            try {
                session.deleteEntity(uid);
                session.commit();
            } catch (NameIndexException e) {
                session.rollbackIfSupported();
                throw e;
            }
        }
    }

    /**
     * Retrieves an entity from the index
     *
     * @param uid the entity UID
     * @return the entity returned by the session
     * @throws NameIndexException when an exception condition occurs; the session is rolled back.
     */
    @Override
    public Entity retrieveEntity(String uid) throws NameIndexException {
        try (INameIndexSession session = openSession()) {
            try {
                // Even a read is committed, so retrieval goes through the same session lifecycle
                // as the writes.
                Entity result = session.retrieveEntity(uid);
                session.commit();
                return result;
            } catch (NameIndexException e) {
                session.rollbackIfSupported();
                throw e;
            }
        }
    }

    @Override
    public boolean isInSupportedDomain(Name name) {
        // The transliteration scheme is fixed at UNKNOWN, so only the name's script and language
        // decide support.
        TextDomain d = new TextDomain(name.getScript(), name.getLanguage(), TransliterationScheme.UNKNOWN);
        return SupportedDomainPairs.isDomainSupported(d);
    }

}
