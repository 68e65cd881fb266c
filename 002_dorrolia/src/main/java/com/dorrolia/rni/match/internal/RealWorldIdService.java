/*
 * Finds real-world IDs for a name through tables chosen by the name's language and entity type.
 * get returns one shared service per data path, using the static parameter when the path is null.
 * findIds builds a Key from the name, loads that key's table at most once, and then delegates the
 * lookup to the table. When no data file exists for a key, an empty table is cached in its place,
 * so later lookups for that key return no IDs without searching for the file again.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.names.util.DataFileConfiguration;
import com.dorrolia.rni.match.Name;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;
import com.dorrolia.util.Pathnames;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RealWorldIdService {
    private static final String[] NO_REAL_WORLD_IDS = {};
    private static final Table EMPTY_TABLE = new EmptyTable();
    private static final Params PARAM = ParameterProfile.getStaticParameterSet(Params.class);
    /**
     * One service per data path, shared across callers.
     */
    private static final Map<String, RealWorldIdService> INSTANCES = new ConcurrentHashMap<>();

    public static class Params extends StaticParameterSet {
        String realWorldIdsPath;

        @Override
        protected void setUp() {
            realWorldIdsPath = getString("realWorldIdsPath");
        }
    }

    private final DataFileConfiguration cfg;
    private final Map<Key,Table> tableMap = new ConcurrentHashMap<>();

    private RealWorldIdService(DataFileConfiguration cfg) {
        this.cfg = cfg;
    }

    public static RealWorldIdService get(String realWorldIdsPath) {
        if (realWorldIdsPath == null) {
            realWorldIdsPath = PARAM.realWorldIdsPath;
        }
        // Fast path without locking; the second get inside the lock stops two threads from both
        // creating a service for the same path.
        RealWorldIdService rv = INSTANCES.get(realWorldIdsPath);
        if (rv == null) {
            synchronized (INSTANCES) {
                rv = INSTANCES.get(realWorldIdsPath);
                if (rv == null) {
                    rv = new RealWorldIdService(
                            DataFileConfiguration.getConfiguration(new Pathnames().getBTRootDirectory(), realWorldIdsPath));
                    INSTANCES.put(realWorldIdsPath, rv);
                }
            }
        }
        return rv;
    }

    public String[] findIds(Name name) {
        Key key = new Key(name);
        Table table = tableMap.get(key);
        if (table == null) {
            synchronized (tableMap) {
                table = tableMap.get(key);
                if (table == null) {
                    // The file name is the language's ISO 639-3 code, an underscore, then the
                    // entity type's string form; for example, a name whose language code is eng
                    // gives a file name that begins with eng_.
                    File file = cfg.lookup(key.lang.ISO639_3() + "_" + NEConstants.toString(key.type));
                    if (file == null) {
                        // The empty table is cached too, so a missing file is looked up only once
                        // per key.
                        table = EMPTY_TABLE;
                    } else {
                        table = new RealWorldIdT5Table(file);
                    }
                    tableMap.put(key, table);
                }
            }
        }
        // The lookup itself runs outside the lock; only table creation is serialized.
        return table.findIds(name);
    }

    private static final class EmptyTable implements Table {
        @Override
        public String[] findIds(Name name) {
            return NO_REAL_WORLD_IDS;
        }
    }

    private static final class Key {
        final LanguageCode lang;
        final int type;

        Key(Name name) {
            lang = name.getLanguage();
            type = name.getEntityType();
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Key)) {
                return false;
            }
            Key that = (Key) o;
            // Two keys are equal only when they hold the same language reference and the same
            // type.
            return lang == that.lang && type == that.type;
        }

        @Override
        public int hashCode() {
            // Keys that are equal under equals always get the same hash, since both parts come
            // from the same two fields.
            return lang.hashCode() + 8388593 * type;
        }
    }

    /**
     * Returns the IDs for a name; the empty table returns an empty array rather than null.
     */
    interface Table {
        String[] findIds(Name name);
    }
}
