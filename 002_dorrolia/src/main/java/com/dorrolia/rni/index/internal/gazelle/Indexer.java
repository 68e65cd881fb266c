/*
 * Base for component actors that list the MongoDB indexes their key fields need; ensureIndexes
 * creates every listed index on the names collection.
 */
package com.dorrolia.rni.index.internal.gazelle;

import com.dorrolia.names.parameters.ParameterUniverse;
import com.dorrolia.rni.shaded.com.mongodb.client.model.IndexModel;

import java.util.List;

public abstract class Indexer extends ComponentActor {
    protected Indexer(ParameterUniverse universe) {
        super(universe);
    }

    protected abstract List<IndexModel> indexes();
}
