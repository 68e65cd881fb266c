/*
 * Base for component actors that run one search against the names collection and return a
 * TaskResult; getDocs gives them a shared fetch with a size cap. The store calls query on its
 * executor, passing the collection and the query's Derivatives.
 */
package com.dorrolia.rni.index.internal.gazelle;

import com.dorrolia.names.parameters.ParameterUniverse;
import com.dorrolia.rni.index.NameIndexException;
import com.dorrolia.rni.shaded.com.mongodb.client.MongoCollection;
import com.dorrolia.rni.shaded.com.mongodb.client.model.Projections;
import com.dorrolia.rni.shaded.org.bson.Document;
import com.dorrolia.rni.shaded.org.bson.conversions.Bson;

import java.util.ArrayList;
import java.util.List;

public abstract class QueryRunner extends ComponentActor {
    /**
     * Keeps only bin, which docToName needs, plus _id, which MongoDB returns unless it is
     * excluded.
     */
    public static final Bson STANDARD_PROJECTION = Projections.include("bin");
    protected QueryRunner(ParameterUniverse universe) {
        super(universe);
    }
    protected abstract TaskResult query(MongoCollection<Document> table, Derivatives derivatives) throws NameIndexException;
    // Returns null when the filter matches bigCount documents or more.
    public static List<Document> getDocs(MongoCollection<Document> table,
                                         Derivatives derivatives,
                                         Bson filter,
                                         Bson projection) {
        // The limit fetches at most bigCount documents, so reaching it means the filter is too
        // broad: with bigCount 1000, 1000 results give null and 999 give the list.
        int bigCount = derivatives.bigCount;
        List<Document> docs = new ArrayList<>(bigCount);
        table.find(filter)
                .limit(bigCount)
                .projection(projection)
                .into(docs);
        if (docs.size() >= bigCount) {
            return null;
        }
        return docs;
    }
}
