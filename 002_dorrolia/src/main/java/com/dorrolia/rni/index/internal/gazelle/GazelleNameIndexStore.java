/*
 * Stores names in a MongoDB collection and answers queries by merging the results of several query
 * runners that run in parallel. Each name is written as a document holding its serialized form,
 * its UID and the key fields that every registered decorator adds. Sessions queue these documents
 * and insert them in batches. A metadata collection records that the database was initialized, and
 * the static helpers check, create or drop that state. A query runs every runner on the store's
 * executor, sums the weighted scores for each document id, applies any function-based scores, and
 * keeps the best names in a heap for the returned cursor. Indexes on the key fields are built once
 * per store, when a session is optimized.
 */
package com.dorrolia.rni.index.internal.gazelle;

import com.dorrolia.names.parameters.ParameterUniverse;
import com.dorrolia.rni.index.INameIndexTransaction;
import com.dorrolia.rni.index.IndexStoreDataModelFlags;
import com.dorrolia.rni.index.NameIndexException;
import com.dorrolia.rni.index.NameIndexQuery;
import com.dorrolia.rni.index.NameIndexQueryResult;
import com.dorrolia.rni.index.NameIndexStoreException;
import com.dorrolia.rni.index.QueryStats;
import com.dorrolia.rni.index.TermStat;
import com.dorrolia.rni.index.internal.ClumpingHeap;
import com.dorrolia.rni.index.internal.INameIndexStore;
import com.dorrolia.rni.index.internal.INameIndexStoreCursor;
import com.dorrolia.rni.index.internal.INameIndexStoreSession;
import com.dorrolia.rni.match.Entity;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.shaded.com.mongodb.MongoClient;
import com.dorrolia.rni.shaded.com.mongodb.MongoClientURI;
import com.dorrolia.rni.shaded.com.mongodb.client.MongoCollection;
import com.dorrolia.rni.shaded.com.mongodb.client.MongoDatabase;
import com.dorrolia.rni.shaded.com.mongodb.client.model.Filters;
import com.dorrolia.rni.shaded.com.mongodb.client.model.IndexModel;
import com.dorrolia.rni.shaded.com.mongodb.client.result.DeleteResult;
import com.dorrolia.rni.shaded.org.bson.Document;
import com.dorrolia.rni.shaded.org.bson.types.Binary;
import com.dorrolia.rni.shaded.org.bson.types.ObjectId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.ToDoubleFunction;

/**
 * A {@link INameIndexStore} backed by MongoDB.
 */
public class GazelleNameIndexStore implements INameIndexStore {

    /**
     * Stores the names: the serialized name structure plus the key fields added by the decorators.
     */
    private static final String NAMES_TABLE = "bt_names";

    /**
     * Metadata collection.
     */
    private static final String METADATA_TABLE = "Basis_Technology_Name_Index_Metadata";
    /**
     * The type of metadata record.
     */
    private static final String METADATA_TYPE_FIELD = "type";
    /**
     * The record indicating that the database has been initialized.
     */
    private static final String METADATA_INITIALIZED_TYPE = "initialized";

    /**
     * Number of names we accumulate before writing them to Mongo.
     */
    private static final int LOAD_BUFFER_SIZE = 10000;

    private final MongoDatabase database;
    private final IndexStoreDataModelFlags flags;
    private final ParameterUniverse universe;   // not necessarily STANDARD
    /**
     * Runs the query runners in parallel; it is either supplied by the caller or a private
     * work-stealing pool.
     */
    private final ExecutorService executorService;
    /**
     * True when the constructor created the pool itself, and only then does close shut it down.
     */
    private final boolean privateExecutorService;

    /**
     * The names collection that sessions insert into, delete from and query.
     */
    private final MongoCollection<Document> table;
    /**
     * These three sets are filled by the component initializers in the constructor; they are
     * HashSets, so the order in which decorators, indexers and runners are applied is unspecified.
     */
    private final Set<Decorator> keyDecorators;
    private final Set<Indexer> indexers;
    private final Set<QueryRunner> queryRunners;
    // whether our indexes have already been created
    private volatile boolean indexesExist;

    GazelleNameIndexStore(MongoDatabase database,
                          IndexStoreDataModelFlags flags,
                          ParameterUniverse universe,
                          ExecutorService executorService) {

        // Entity storage is refused here, and the session's entity methods throw as well.
        if (flags.isStoringEntities()) {
            throw new IllegalArgumentException("GazelleNameIndexStore does not support entity storage.");
        }
        if (universe == null) {
            universe = ParameterUniverse.STANDARD;
        }
        // Ownership is recorded before a null executor is replaced, because afterwards the
        // executor is never null.
        this.privateExecutorService = executorService == null;
        if (privateExecutorService) {
            executorService = Executors.newWorkStealingPool();
        }
        this.database = database;
        this.flags = flags;
        this.universe = universe;
        this.executorService = executorService;

        this.table = database.getCollection(NAMES_TABLE);
        this.keyDecorators = new HashSet<>();
        this.indexers = new HashSet<>();
        this.queryRunners = new HashSet<>();
        this.indexesExist = false;

        // Each component's initialize receives the three sets; MinHashComponent, for one, adds one
        // decorator, one indexer and one query runner, all built for this universe.
        EasyComponent.initialize(universe, keyDecorators, indexers, queryRunners);
        MinHashComponent.initialize(universe, keyDecorators, indexers, queryRunners);
        BigramComponent.initialize(universe, keyDecorators, indexers, queryRunners);
    }

    /**
     * The URI must name a database and must not name a collection; either violation throws before
     * any client is created.
     */
    static MongoDatabase getDatabase(String dbURI) throws NameIndexStoreException {
        MongoClientURI clientURI = new MongoClientURI(dbURI);
        String dbName = clientURI.getDatabase();
        if (dbName == null) {
            throw new NameIndexStoreException(String.format("Mongo URI must include the database name: %s", clientURI));
        }
        if (clientURI.getCollection() != null) {
            throw new NameIndexStoreException(String.format("Mongo URI must not include a collection name: %s", clientURI));
        }

        MongoClient client = new MongoClient(clientURI);
        return client.getDatabase(dbName);
    }

    /**
     * A database counts as existing only if its metadata collection holds the initialized record,
     * not merely because it has collections.
     */
    static boolean databaseExists(MongoDatabase database) {
        Document md = findInitializedMetadata(database);
        return md != null;
    }

    /**
     * Drops both collections only when the initialized record is present, and reports whether it
     * did so.
     */
    static boolean clearDatabase(MongoDatabase database) {
        if (databaseExists(database)) {
            dropAll(database);
            return true;
        }
        return false;
    }

    /**
     * Returns the data-model flags in force: the caller's flags for a fresh database, or flags
     * rebuilt from the stored record for an existing one.
     */
    static IndexStoreDataModelFlags initializeDatabase(MongoDatabase database,
                                                       String dbURI,
                                                       String description,
                                                       IndexStoreDataModelFlags dataModelFlags,
                                                       boolean mustNotExist,
                                                       boolean reinitializeIfExists,
                                                       boolean ignoreOtherCollections)
            throws NameIndexStoreException {
        Document md = findInitializedMetadata(database);
        // For a fresh database both a description and flags are needed to create it, and unless
        // ignoreOtherCollections is set, any existing collection aborts so that a non-empty
        // database is not claimed.
        if (md == null) {
            if (dataModelFlags == null || description == null) {
                throw new NameIndexStoreException(String.format("%s is not a name database.", dbURI));
            }
            if (!ignoreOtherCollections) {
                List<String> collections = new ArrayList<>();
                database.listCollectionNames().into(collections);
                if (!collections.isEmpty()) {
                    throw new NameIndexStoreException(String.format("%s already contains other data.", dbURI));
                }
            }
            // Writing this record is what later makes databaseExists return true.
            insertInitializedMetadata(database, description, dataModelFlags);
        } else {
            // For an existing database, mustNotExist turns this into an error, and
            // reinitializeIfExists drops everything and writes a new record from the caller's
            // arguments.
            if (mustNotExist) {
                throw new NameIndexStoreException(String.format("Name database %s already exists.", dbURI));
            }
            if (reinitializeIfExists) {
                dropAll(database);
                insertInitializedMetadata(database, description, dataModelFlags);
                // The record is re-read so the flags below come from the one just written.
                md = findInitializedMetadata(database);
            }
            // Only storingEntities is restored from the record; every other flag keeps its
            // default.
            dataModelFlags = new IndexStoreDataModelFlags();
            dataModelFlags.setStoringEntities(md.getBoolean("storingEntities"));
        }

        return dataModelFlags;
    }

    /**
     * Drops only the names and metadata collections; other collections in the database stay.
     */
    private static void dropAll(MongoDatabase database) {
        database.getCollection(NAMES_TABLE).drop();
        database.getCollection(METADATA_TABLE).drop();
    }

    private static void insertInitializedMetadata(MongoDatabase database,
                                                  String description,
                                                  IndexStoreDataModelFlags dataModelFlags) {
        // Each initialization writes one record tagged type=initialized, with the creation time in
        // milliseconds.
        database.getCollection(METADATA_TABLE).insertOne(
                new Document(METADATA_TYPE_FIELD, METADATA_INITIALIZED_TYPE)
                        .append("time", System.currentTimeMillis())
                        .append("description", description)
                        .append("storingEntities", dataModelFlags.isStoringEntities()));
    }

    /**
     * Only the first matching record is read; limit(1) keeps this to a single document even if
     * several exist.
     */
    private static Document findInitializedMetadata(MongoDatabase database) {
        List<Document> docs = new ArrayList<>(1);
        database.getCollection(METADATA_TABLE)
                .find(Filters.eq(METADATA_TYPE_FIELD, METADATA_INITIALIZED_TYPE)).limit(1).into(docs);
        if (docs.isEmpty()) {
            return null;
        }
        return docs.get(0);
    }

    @Override
    public void close() {
        // An executor supplied by the caller is left running for its owner.
        if (privateExecutorService) {
            executorService.shutdown();
        }
    }

    @Override
    public IndexStoreDataModelFlags getDataModelFlags() {
        return flags;
    }

    @Override
    public INameIndexStoreSession openSession() {
        // The session's document count starts from the collection's current size and is then
        // tracked locally.
        return new Session(this, table.count());
    }

    /**
     * Batches up inserts for efficiency.
     */
    private static class Session implements INameIndexStoreSession {
        final GazelleNameIndexStore store;
        /**
         * Documents built by addName and not yet inserted; the queue is concurrent, so addName may
         * be called from several threads.
         */
        final Queue<Document> addNameQueue;
        /**
         * Total names queued in this session; the gap between this and storedCounter is what
         * commit still has to write.
         */
        final AtomicLong queuedCounter;
        final AtomicLong storedCounter;
        /**
         * Estimated number of names in the collection: the starting count plus inserts minus
         * deletes, which is passed to queries.
         */
        final AtomicLong numDocs;

        Session(GazelleNameIndexStore store, long count) {
            this.store = store;
            this.addNameQueue = new ConcurrentLinkedQueue<>();
            this.queuedCounter = new AtomicLong(0);
            this.storedCounter = new AtomicLong(0);
            this.numDocs = new AtomicLong(count);
        }

        @Override
        public INameIndexStoreCursor query(NameIndexQuery query) throws NameIndexException {
            // Queued names are flushed first so that a query sees everything added so far.
            commit();
            return store.query(query, numDocs.get());
        }

        @Override
        public void close() {
            commit();
        }

        @Override
        public void optimize() {
            commit();
            // Indexes are created after the flush; on later calls ensureIndexes returns at once.
            store.ensureIndexes();
        }

        @Override
        public void addName(Name name) throws NameIndexException {
            // The document is built here, so decorator key derivation runs on the calling thread.
            addNameQueue.add(store.nameToDoc(name));
            long stop = queuedCounter.incrementAndGet();
            // Every LOAD_BUFFER_SIZE-th name triggers a flush up to its own position, for example
            // the 10000th and the 20000th; other names wait for commit, query, delete, optimize or
            // close.
            if (stop % LOAD_BUFFER_SIZE == 0) {
                commit(stop);
            }
        }

        @Override
        public void deleteName(String uid) throws NameIndexException {
            // Flushing first means a queued copy of this UID is inserted before the delete and is
            // removed by it, rather than being stored afterwards.
            commit();
            DeleteResult r = store.table.deleteMany(Filters.eq("uid", uid));
            if (!r.wasAcknowledged()) {
                throw new NameIndexException(String.format("Delete of name '%s' was unacknowledged.", uid));
            }
            // The deleted count is subtracted, so deleting an unknown UID leaves numDocs
            // unchanged.
            numDocs.addAndGet(- r.getDeletedCount());
        }

        @Override
        public void commit() {
            commit(queuedCounter.get());
        }

        void commit(long stop) {
            // Number of names queued but not yet written up to stop; for example, stop 25000 with
            // 20000 stored gives 5000. Zero or less means another call already wrote them.
            long size = stop - storedCounter.get();
            if (size <= 0) {
                return;
            }
            assert size <= Integer.MAX_VALUE;
            List<Document> docs = new ArrayList<>((int) size);
            // Polls at most size documents and stops early if another thread has drained the
            // queue, so docs can be shorter than size.
            do {
                Document doc = addNameQueue.poll();
                if (doc == null) {
                    break;
                }
                size--;
                docs.add(doc);
            } while(size > 0);
            // The counters advance by what was actually inserted, not by the requested size, and
            // insertMany is only given non-empty lists.
            size = docs.size();
            if (size > 0) {
                store.table.insertMany(docs);
                storedCounter.addAndGet(size);
                numDocs.addAndGet(size);
            }
        }

        @Override
        public INameIndexTransaction startTransaction() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void endTransaction() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void rollback() {
            throw new UnsupportedOperationException();
        }

        /**
         * No transactions exist, so there is nothing to roll back and this returns quietly, unlike
         * rollback.
         */
        @Override
        public void rollbackIfSupported() {
        }

        @Override
        public void addEntity(Entity entity) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void deleteEntity(String entityUID) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Entity retrieveEntity(String entityUID) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Builds the stored document: the serialized name, its UID and the key fields of every decorator.
     */
    private Document nameToDoc(Name name) throws NameIndexException {
        Document doc = new Document("bin", name.serialize())
                .append("uid", name.getUID());
        // One Derivatives object is built per name and handed to every decorator.
        Derivatives derivatives = new Derivatives(name);
        for (Decorator keyDecorator : keyDecorators) {
            // Each decorator receives the document returned by the previous one and may append
            // fields to it.
            doc = keyDecorator.addKeys(doc, derivatives);
        }

        return doc;
    }

    /**
     * Reads back only the bin field, so any projection used with it must keep bin, as
     * STANDARD_PROJECTION does.
     */
    public static Name docToName(Document doc) throws NameIndexException {
        Binary bin = doc.get("bin", Binary.class);
        if (bin == null) {
            throw new NameIndexException(String.format("Document lacks a data field: %s", doc));
        }
        return Name.deserialize(bin.getData());
    }

    /**
     * This is double-checked: the volatile flag skips the lock once set, and the second check
     * inside the lock stops two callers from both creating the indexes.
     */
    private void ensureIndexes() {
        if (! indexesExist) {
            synchronized (this) {
                if (! indexesExist) {
                    List<IndexModel> indexModels = new ArrayList<>();
                    for (Indexer indexer : indexers) {
                        indexModels.addAll(indexer.indexes());
                    }
                    for (IndexModel indexModel : indexModels) {
                        table.createIndex(indexModel.getKeys(), indexModel.getOptions());
                    }
                    // The flag is set only after every createIndex call returns, so a failure
                    // leaves it false and a later call tries again.
                    indexesExist = true;
                }
            }
        }
    }

    /**
     * Runs every query runner concurrently, combines their weighted scores for each stored
     * document, and returns the best names with their total scores.
     */
    private Cursor query(NameIndexQuery query, long numDocs) throws NameIndexException {
        // Derivatives takes the count as an int, so counts outside 0..Integer.MAX_VALUE are
        // refused.
        if (numDocs > Integer.MAX_VALUE || numDocs < 0) {
            throw new NameIndexException(String.format("Database contains %d names\u203d", numDocs));
        }
        Derivatives derivatives = new Derivatives(query, (int)numDocs);

        List<Callable<TaskResult>> tasks = new ArrayList<>();
        for (QueryRunner queryRunner : queryRunners) {
            tasks.add(() -> queryRunner.query(table, derivatives));
        }
        List<TaskResult> taskResults = new ArrayList<>();
        try {
            // invokeAll waits for every task; get rethrows a runner's failure, which then surfaces
            // as an unchecked RuntimeException, as an interrupt does too.
            for (Future<TaskResult> future : executorService.invokeAll(tasks)) {
                taskResults.add(future.get());
            }
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }

        // Keyed by document ObjectId so that a row found by several runners is scored once; for
        // example, a row found by a runner with weight 1 and score 1 and by one with weight 2 and
        // score 0.5 totals 1*1 + 2*0.5 = 2.
        Map<ObjectId, AggregateCandidate> aggregateTable = new HashMap<>();
        for (TaskResult taskResult : taskResults) {
            double weight = taskResult.weight;
            for (Candidate candidate : taskResult.candidates) {
                AggregateCandidate aggregate = aggregateTable.get(candidate.id);
                if (aggregate == null) {
                    aggregateTable.put(candidate.id, new AggregateCandidate(candidate, weight));
                } else {
                    // Several runners may return the same row; keep its non-score info and add up the scores.
                    aggregate.update(candidate, weight);
                }
            }
        }

        Collection<AggregateCandidate> aggregates = aggregateTable.values();

        // Deserialize each candidate just once.

        for (AggregateCandidate aggregate : aggregates) {
            if (aggregate.name == null) {
                aggregate.name = docToName(aggregate.doc);
            }
        }

        // Then add up the non-Mongo contributions.

        for (TaskResult taskResult : taskResults) {
            // Function-based runners score only names that some runner already found, adding
            // weight times their value to every aggregate.
            ToDoubleFunction<Name> scoreOther = taskResult.scoreOther;
            if (scoreOther != null) {
                double weight = taskResult.weight;
                for (AggregateCandidate aggregate : aggregates) {
                    aggregate.score += weight * scoreOther.applyAsDouble(aggregate.name);
                }
            }
        }

        // Now we should have complete scores.  Keep only the top maxCount names.

        ClumpingHeap<Name> heap = new ClumpingHeap<>(derivatives.maxCount);
        for (AggregateCandidate aggregate : aggregates) {
            heap.collect(aggregate.name, (float)aggregate.score);
        }

        // Names from getThings are read from the last index down, each paired with scores[i]; the
        // extra names from getMoreThings all take scores[0].
        float[] scores = heap.getScores();
        List<Name> names = heap.getThings();
        List<Name> more = heap.getMoreThings();
        List<NameIndexQueryResult> results = new ArrayList<>();
        for (int i = names.size() - 1; i >= 0; i--) {
            results.add(new NameIndexQueryResult(names.get(i), scores[i]));
        }
        for (Name n : more) {
            results.add(new NameIndexQueryResult(n, scores[0]));
        }

        // Passing null sorts by the natural ordering of NameIndexQueryResult.
        results.sort(null);

        // totalHits is the number of distinct candidates found, which can exceed the number of
        // results kept.
        return new GazelleNameIndexStore.Cursor(results, (int)numDocs, aggregates.size());
    }

    /**
     * Holds results already computed in memory, so close has nothing to release.
     */
    private static class Cursor implements INameIndexStoreCursor {
        final Collection<NameIndexQueryResult> results;
        final int totalHits;
        final QueryStats stats;

        /**
         * The query stats carry numDocs and totalHits, with a single term stat whose count is
         * totalHits.
         */
        Cursor(Collection<NameIndexQueryResult> results, int numDocs, int totalHits) {
            this.results = results;
            this.totalHits = totalHits;
            this.stats = new QueryStats(numDocs, totalHits, Collections.singletonList(
                    new TermStat("DUMMY", new byte[0], totalHits)));
        }

        @Override
        public void close() {
        }

        @Override
        public long getTotalHits() {
            return totalHits;
        }

        @Override
        public QueryStats getQueryStats() {
            return stats;
        }

        @Override
        public Iterator<NameIndexQueryResult> iterator() {
            return results.iterator();
        }
    }

    /**
     * Running total for one stored document: name may still be null when a runner supplied only
     * its document, and score sums weight times score over the runners.
     */
    private static class AggregateCandidate {
        Name name;
        Document doc;
        double score;
        AggregateCandidate(Candidate candidate, double weight) {
            this.name = candidate.name;
            this.doc = candidate.doc;
            this.score = weight * candidate.score;
        }
        void update(Candidate candidate, double weight) {
            // When no name is held yet, this candidate's name and document are taken; otherwise
            // the first ones are kept and only the score grows.
            if (name == null) {
                this.name = candidate.name;
                this.doc = candidate.doc;
            }
            this.score += weight * candidate.score;
        }
    }
}
