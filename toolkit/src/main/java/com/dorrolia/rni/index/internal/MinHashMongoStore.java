/*
 * Stores names in a MongoDB collection as documents holding a serialized name under "n" and its
 * index keys under "k", and finds names that share any key with a query. The constructor resolves
 * the database and collection names and, with the current load flags, drops the collection, so
 * each instance starts empty. Callers add names through loadName, which buffers documents and
 * inserts them in batches. They then call finishLoading once to flush the remainder and build an
 * ascending index on "k" before querying or counting.
 */
package com.dorrolia.rni.index.internal;

import com.dorrolia.rni.index.NameIndexException;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.shaded.com.mongodb.MongoClient;
import com.dorrolia.rni.shaded.com.mongodb.MongoClientURI;
import com.dorrolia.rni.shaded.com.mongodb.client.MongoCollection;
import com.dorrolia.rni.shaded.com.mongodb.client.MongoDatabase;
import com.dorrolia.rni.shaded.com.mongodb.client.model.Filters;
import com.dorrolia.rni.shaded.com.mongodb.client.model.Indexes;
import com.dorrolia.rni.shaded.com.mongodb.client.model.Projections;
import com.dorrolia.rni.shaded.org.bson.Document;
import com.dorrolia.rni.shaded.org.bson.types.Binary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A MinHash store that uses MongoDB as the indexing engine.
 */
public class MinHashMongoStore implements MinHashStore {
    public static final String DEFAULT_URI = "mongodb://localhost:40427";
    public static final String DEFAULT_DATABASE = "RLPNC-4389-test";
    public static final String DEFAULT_COLLECTION = "name_table";
    /**
     * DO_LOAD and INDEX_FIRST pick the load path: with these values the collection is dropped at
     * construction and the "k" index is built after all inserts.
     */
    private static final boolean DO_LOAD = true;
    private static final boolean INDEX_FIRST = false;
    /**
     * Number of buffered documents that triggers one insertMany call.
     */
    private static final int LOAD_BUFFER_SIZE = 10000;
    private final MongoClient mongo;
    private final MongoDatabase db;
    private final MongoCollection<Document> table;
    private final List<Document> loadBuffer;

    public MinHashMongoStore() {
        this(new MongoClientURI(DEFAULT_URI));
    }

    public MinHashMongoStore(String uri) {
        this(new MongoClientURI(uri));
    }

    public MinHashMongoStore(MongoClientURI uri) {
        // Database and collection come from the URI path when present, otherwise from the defaults
        // above.
        String dbName = uri.getDatabase();
        String tableName = uri.getCollection();
        if (dbName == null) {
            dbName = DEFAULT_DATABASE;
        }
        if (tableName == null) {
            tableName = DEFAULT_COLLECTION;
        }
        mongo = new MongoClient(uri);
        db = mongo.getDatabase(dbName);
        table = db.getCollection(tableName);
        loadBuffer = new ArrayList<>(LOAD_BUFFER_SIZE);

        if (DO_LOAD) {
            if (INDEX_FIRST) {
                table.createIndex(Indexes.ascending("k"));
            }
            else {
                // Dropping removes earlier documents and indexes, so contents only ever come from
                // loads made through this instance.
                table.drop();
            }
        }
    }

    public void loadName(Name name, Collection<String> keys) throws NameIndexException {
        if (DO_LOAD) {
            // "k" is stored as an array, so the ascending index on it is multikey and each key is
            // matched separately by the $in filter in query.
            loadBuffer.add(new Document("n", name.serialize()).append("k", keys));
            if (loadBuffer.size() >= LOAD_BUFFER_SIZE) {
                // Flushing at the threshold keeps the buffer bounded; the remainder is left for
                // finishLoading.
                table.insertMany(loadBuffer);
                loadBuffer.clear();
            }
        }
    }

    public void finishLoading() {
        if (DO_LOAD) {
            // Inserts the final partial batch, which must happen before size or query can see
            // those names.
            if (!loadBuffer.isEmpty()) {
                table.insertMany(loadBuffer);
                loadBuffer.clear();
            }
            if (!INDEX_FIRST) {
                table.createIndex(Indexes.ascending("k"));
            }
        }
    }

    /**
     * Closes the underlying MongoDB client and releases its connections.
     */
    public void close() {
        mongo.close();
    }

    public int size() {
        // The driver returns a long count, which is narrowed to int; the assert only runs when
        // assertions are enabled.
        long count = table.count();
        assert count <= Integer.MAX_VALUE;
        return (int)count;
    }

    public QueryResult query(int count, Collection<String> keys) throws NameIndexException {
        List<Document> docs = new ArrayList<>(count);
        // Matches documents whose "k" array contains any query key, caps them at count, and
        // fetches only "n" without "_id".
        table
            .find(Filters.in("k", keys)).limit(count)
            .projection(Projections.fields(Projections.include("n"), Projections.excludeId()))
            .into(docs);
        List<Name> resultNames = new ArrayList<>(docs.size());
        for (Document doc : docs) {
            resultNames.add(Name.deserialize(doc.get("n", Binary.class).getData()));
        }
        // The hit count reported is the number of names returned, so it never exceeds count.
        return new QueryResult(resultNames.size(), resultNames);
    }
}
