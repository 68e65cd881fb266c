/*
 * Gives INameIndex implementations their index-level operations. Each call opens a fresh session
 * through openSession, which subclasses supply, and delegates to that session. It commits on
 * success; on NameIndexException it calls rollbackIfSupported and rethrows. Try-with-resources
 * closes the session in both cases. Any other exception skips the rollback and only closes the
 * session. lookup turns query results into the older result type.
 */
package com.dorrolia.rni.index;

import com.dorrolia.rni.match.Entity;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameMatchingException;
import com.dorrolia.util.TextDomain;
import com.dorrolia.util.TransliterationScheme;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * This is a convenient class to provide basic implementation of {@link INameIndex}
 *
 */
abstract class AbstractNameIndex implements INameIndex {


    /**
     * Delegates with a null executor service; how null is handled is left to the session.
     */
    @Override
    public Iterable<NameIndexQueryResult> query(NameIndexQuery query)
            throws NameIndexException, IOException, NameMatchingException {
        return query(query, null);
    }

    @Override
    public Iterable<DocIndexQueryResult> queryMany(NameIndexQuery query,
                                                   String fieldName,
                                                   ExecutorService executorService) {
        // Always throws; an index that supports multi-document queries has to override this.
        throw new RuntimeException("Operation not supported");
    }


    @Override
    public Iterable<NameIndexQueryResult> query(NameIndexQuery query, ExecutorService executorService)
            throws NameIndexException, IOException, NameMatchingException {
        // The query is validated before any session is opened.
        query.validateQuery();
        try (INameIndexSession session = openSession()) {
            try {
                // The results are returned after the commit and after the session closes, so
                // whether they can still be iterated then depends on what the session returned.
                Iterable<NameIndexQueryResult> results = session.query(query, executorService);
                session.commit();
                return results;
            } catch (NameIndexException e) {
                session.rollbackIfSupported();
                throw e;
            }
        }
    }

    // backward-compat
    @Override
    @Deprecated(forRemoval = true, since = "7.39.0")
    public Iterable<NameIndexLookupResult> lookup(NameIndexQuery query)
            throws NameIndexException, IOException, NameMatchingException {
        Iterable<NameIndexQueryResult> results = query(query);
        // Copies eagerly into a list; each result keeps only its name and match score.
        List<NameIndexLookupResult> lookupResults = new ArrayList<>();
        for (NameIndexQueryResult result : results) {
            lookupResults.add(new NameIndexLookupResult(result.getName(), result.getMatchScore()));
        }
        return lookupResults;
    }

    @Override
    public void optimize() throws NameIndexException {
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


    @Override
    public void addName(Name name)
            throws NameIndexException {
        // Each call commits in its own session, so adding n names one at a time makes n commits,
        // whereas addNames commits once for the whole list.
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

    @Override
    public void addNames(List<Name> names)
            throws NameIndexException {
        try (INameIndexSession session = openSession()) {
            try {
                // The whole list goes to the session in one call and is committed once; whether
                // names added before a failure survive depends on rollbackIfSupported.
                session.addNames(names);
                session.commit();
            } catch (NameIndexException e) {
                session.rollbackIfSupported();
                throw e;
            }
        }
    }


    @Override
    public void deleteName(String key) throws NameIndexException {
        try (INameIndexSession session = openSession()) {
            try {
                session.deleteName(key);
                session.commit();
            } catch (NameIndexException e) {
                session.rollbackIfSupported();
                throw e;
            }
        }
    }

    @Override
    public void addEntity(Entity entity)
            throws NameIndexException {
        try (INameIndexSession session = openSession()) {
            try {
                session.addEntity(entity);
                session.commit();
            } catch (NameIndexException e) {
                session.rollbackIfSupported();
                throw e;
            }
        }
    }

    @Override
    public void deleteEntity(String entityUID) throws NameIndexException {
        try (INameIndexSession session = openSession()) {
            try {
                session.deleteEntity(entityUID);
                session.commit();
            } catch (NameIndexException e) {
                session.rollbackIfSupported();
                throw e;
            }
        }
    }

    @Override
    public Entity retrieveEntity(String entityUID) throws NameIndexException {
        try (INameIndexSession session = openSession()) {
            try {
                // Even this read commits its session before returning the entity.
                Entity entity = session.retrieveEntity(entityUID);
                session.commit();
                return entity;
            } catch (NameIndexException e) {
                session.rollbackIfSupported();
                throw e;
            }
        }
    }

    @Override
    public boolean isInSupportedDomain(Name n) {
        // The domain uses the name's script and language with transliteration UNKNOWN, so support
        // is judged on script and language alone.
        TextDomain domain = new TextDomain(n.getScript(), n.getLanguage(), TransliterationScheme.UNKNOWN);
        return SupportedDomainPairs.isDomainSupported(domain);
    }


}
