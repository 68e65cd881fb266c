/*
 * Wraps one store session, opened from the index's store at construction, and routes every index
 * operation through it. Names being added, and the test name of a query, are first checked against
 * the index's supported script/language domains and then replaced by their completed form, so both
 * sides of a match are in the same form. A query copies the caller's query and opens a store
 * cursor. The results are sent through the index filter's stableQuery when the query has test name
 * data and the index has a filter; otherwise a result cap and a minimum score are applied. Results
 * are collected into a list before the cursor closes and are handed back through an iterable that
 * can be iterated only once. The remaining methods delegate directly to the store session, so
 * transaction and commit order are whatever the store session requires.
 */
package com.dorrolia.rni.index.internal;

import com.dorrolia.rni.index.INameIndexSession;
import com.dorrolia.rni.index.INameIndexTransaction;
import com.dorrolia.rni.index.NameIndexException;
import com.dorrolia.rni.index.NameIndexQuery;
import com.dorrolia.rni.index.NameIndexQueryResult;
import com.dorrolia.rni.index.StandardNameIndex;
import com.dorrolia.rni.index.UnsupportedNameDomainException;
import com.dorrolia.rni.match.Entity;
import com.dorrolia.rni.match.Name;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Implementation of <code>INameIndexSession</code> for <code>StandardNameIndex</code>.
 */
public class NameIndexSession extends AbstractNameIndexSession implements INameIndexSession {
    final StandardNameIndex index;

    private final INameIndexStoreSession storeSession;

    /**
     * Wraps an already materialized result iterator. The first iterator() call hands it out and
     * clears the field, and any later call throws, so a caller needing a second pass must copy the
     * results first.
     */
    private class ResultIterable implements Iterable<NameIndexQueryResult> {
        // Only one iteration is supported.
        Iterator<NameIndexQueryResult> iterator;

        ResultIterable(Iterator<NameIndexQueryResult> iterator) {
            this.iterator = iterator;
        }

        public Iterator<NameIndexQueryResult> iterator() {
            if (iterator == null) {
                throw new RuntimeException(
                        "NameIndexLookupResult Iterables only support one iteration.");
            } else {
                Iterator<NameIndexQueryResult> i = iterator;
                iterator = null;
                return i;
            }
        }
    }

    public NameIndexSession(StandardNameIndex index) throws NameIndexException {
        this.index = index;
        // This session owns the store session from here on; close() closes it, and every other
        // method fails or misbehaves as the store session does once it is closed.
        storeSession = index.getStore().openSession();
    }

    public void addName(Name name) throws NameIndexException {
        if (!index.isInSupportedDomain(name)) {
            throw new UnsupportedNameDomainException(name, String.format(
                            "Name to index (%s) is not in a supported script/language text domain: %s/%s",
                            name.getData(), name.getScript().englishName(),
                            name.getLanguage().languageName()));
        }
        // The completed form is what gets stored, not the Name passed in, so lookups must complete
        // their names the same way.
        Name processName = name.obtainCompletedName();
        storeSession.addName(processName);
    }

    public Iterable<NameIndexQueryResult> query(NameIndexQuery query,
            ExecutorService executorService) throws NameIndexException {

        // Works on a copy, so the setName below does not change the caller's query object.
        NameIndexQuery nisq = new NameIndexQuery(query);

        if (nisq.isTestNameData()) {
            if (!index.isInSupportedDomain(nisq.getName())) {
                throw new UnsupportedNameDomainException(nisq.getName(), String.format(
                                "Lookup name (%s) is not in a supported script/language text domain: %s/%s",
                                nisq.getName().getData(), nisq.getName().getScript()
                                                .englishName(), nisq.getName().getLanguage()
                                                .languageName()));
            }
            // Applies the same completion as addName so the lookup name is compared in the same
            // form as the stored names.
            Name completedName = nisq.getName().obtainCompletedName();
            nisq.setName(completedName);
        }

        List<NameIndexQueryResult> acceptedResults = new ArrayList<>();

        // Try-with-resources closes the cursor at the end of this block, which is why every
        // accepted result is copied into a list inside it rather than streamed to the caller.
        try (INameIndexStoreCursor cursor = storeSession.query(nisq) ) {

            // The filter path receives the cursor itself as the result iterable, together with the
            // cursor's query statistics, and its returned list replaces the empty one.
            if (query.isTestNameData() && index.getFilter() != null) {
                boolean optimizeDuplicates = index.getDataModelFlags()
                                .isOptimizeDuplicateNames();
                acceptedResults = index.getFilter().stableQuery(nisq, cursor, cursor.getQueryStats(),
                        optimizeDuplicates, executorService);
            } else {
                // Without a filter, results are kept in cursor order if they score at least the
                // minimum and the cap is not yet reached; -99 means no cap. Example: cap 3,
                // minimum 0.5, scores 0.9, 0.4, 0.8, 0.7, 0.6 keeps 0.9, 0.8 and 0.7. The loop
                // still drains the rest of the cursor but adds nothing more.
                int nameCount = 0;
                for (NameIndexQueryResult storeResult : cursor) {
                    if ((nameCount < query.getMaximumResultsToReturn() || query
                                    .getMaximumResultsToReturn() == -99)
                                    && storeResult.getMatchScore() >= query
                                                    .getMinimumScoreToCheck()) {
                        acceptedResults.add(storeResult);
                        nameCount++;
                    }
                }
            }
        }
        return new ResultIterable(acceptedResults.iterator());
    }

    public void deleteName(String key) throws NameIndexException {
        storeSession.deleteName(key);
    }

    public void addEntity(Entity entity) throws NameIndexException {
        storeSession.addEntity(entity);
    }

    public Entity retrieveEntity(String entityUID) throws NameIndexException {
        return storeSession.retrieveEntity(entityUID);
    }

    public void deleteEntity(String entityUID) throws NameIndexException {
        storeSession.deleteEntity(entityUID);
    }

    public void optimize() throws NameIndexException {
        storeSession.optimize();
    }

    public void commit() throws NameIndexException {
        storeSession.commit();
    }

    public void rollback() throws NameIndexException {
        storeSession.rollback();
    }

    public void rollbackIfSupported() throws NameIndexException {
        storeSession.rollbackIfSupported();
    }

    public INameIndexTransaction startTransaction() throws NameIndexException {
        return storeSession.startTransaction();
    }

    public void endTransaction() throws NameIndexException {
        storeSession.endTransaction();
    }

    public void close() throws NameIndexException {
        storeSession.close();
    }
}
