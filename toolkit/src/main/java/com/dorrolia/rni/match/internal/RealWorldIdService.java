package com.dorrolia.rni.match.internal;

import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.names.util.DataFileConfiguration;
import com.dorrolia.rni.match.Name;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The front-end for using real world IDs to identify names.
 *
 */
public final class RealWorldIdService {
    private static final String[] NO_REAL_WORLD_IDS = new String[0];

    // Interface to enable polymorphism by name table implementations.
    interface Table {
        /**
         * Get the Real World IDs explicitly associated with the given name.
         * @param name already normalized
         * @return Real World IDs for the name
         */
        String[] findIds(Name name);
    }

    // Special Table that can be used to indicate a file was not found,
    // avoiding the need for a null
    private static final class EmptyTable implements Table {
        @Override
        public String[] findIds(Name name) {
            // Returns the shared empty array; callers only copy its contents into sets.
            return NO_REAL_WORLD_IDS;
        }
    }

    private static final Table EMPTY_TABLE = new EmptyTable();
    /**
     * Null, so a service built without user or omit configuration skips those tables in findIds.
     */
    private static final DataFileConfiguration EMPTY_CFG = null;

    public static class Params extends StaticParameterSet {
        /**
         * The location of the real world ids used.
         * @type String
         */
        String realWorldIdsPath;

        /**
         * The location of the user real world ids used.
         * @type String
         */
        String realWorldIdsPathUser;

        /**
         * The location of the real world ids omit tables used.
         * @type String
         */
        String realWorldIdsPathOmit;

        @Override
        protected void setUp() {
            realWorldIdsPath = getString("realWorldIdsPath");
            realWorldIdsPathUser = getString("realWorldIdsPathUser");
            realWorldIdsPathOmit = getString("realWorldIdsPathOmit");
        }
    }

    /**
     * Default paths, used when a get argument is null.
     */
    private static final Params PARAM = ParameterProfile.getStaticParameterSet(Params.class);

    /**
     * Each get overload caches under one key string: the basis path, the basis and user paths
     * together, or all three paths together. A later call with the same key string gets the cached
     * instance.
     */
    private static final Map<String, RealWorldIdService> INSTANCES = new ConcurrentHashMap<>();

    private final DataFileConfiguration cfgBasis;
    private final DataFileConfiguration cfgUser;
    private final DataFileConfiguration cfgOmit;

    private final Map<Key, Table> tableMapBasis = new ConcurrentHashMap<>();
    private final Map<Key, Table> tableMapUser = new ConcurrentHashMap<>();
    private final Map<Key, Table> tableMapOmit = new ConcurrentHashMap<>();

    private RealWorldIdService(DataFileConfiguration cfgBasis, DataFileConfiguration cfgUser,
                               DataFileConfiguration cfgOmit) {
        super();
        this.cfgBasis = cfgBasis;
        this.cfgUser = cfgUser;
        this.cfgOmit = cfgOmit;
    }

    /**
     * Get (or create) the instance for the given parameter set.
     * @param realWorldIdsPath where to load from
     * @return RealWorldIdService
     */
    public static RealWorldIdService get(String realWorldIdsPath) {
        if (realWorldIdsPath == null) {
            realWorldIdsPath = PARAM.realWorldIdsPath;
        }
        // The re-check under the lock keeps one instance per key when callers race.
        RealWorldIdService rv = INSTANCES.get(realWorldIdsPath);
        if (rv == null) {
            synchronized (INSTANCES) {
                rv = INSTANCES.get(realWorldIdsPath);
                if (rv == null) {
                    rv = new RealWorldIdService(DataFileConfiguration.getConfiguration(
                            Pathnames.getOverlayRootDirectory(), realWorldIdsPath), EMPTY_CFG, EMPTY_CFG);
                    INSTANCES.put(realWorldIdsPath, rv);
                }
            }
        }
        return rv;
    }

    /**
     * Get (or create) the instance for the given parameter sets.
     * @param realWorldIdsPath The path to the location of the real world ids
     * @param realWorldIdsPathUser The path to the location of the user rw ids
     * @return RealWorldIdService
     */
    public static RealWorldIdService get(String realWorldIdsPath, String realWorldIdsPathUser) {
        if (realWorldIdsPath == null) {
            realWorldIdsPath = PARAM.realWorldIdsPath;
        }
        if (realWorldIdsPathUser == null) {
            realWorldIdsPathUser = PARAM.realWorldIdsPathUser;
        }
        // Cached under the basis and user paths together.
        String instanceKey = realWorldIdsPath + '\u0000' + realWorldIdsPathUser;
        RealWorldIdService rv = INSTANCES.get(instanceKey);
        if (rv == null) {
            synchronized (INSTANCES) {
                rv = INSTANCES.get(instanceKey);
                if (rv == null) {
                    rv = new RealWorldIdService(DataFileConfiguration.getConfiguration(
                            Pathnames.getOverlayRootDirectory(), realWorldIdsPath),
                            DataFileConfiguration.getConfiguration(Pathnames.getOverlayRootDirectory(), realWorldIdsPathUser), EMPTY_CFG);
                    INSTANCES.put(instanceKey, rv);
                }
            }
        }
        return rv;
    }

    /**
     * Get (or create) the instance for the given parameter sets.
     * @param realWorldIdsPath The path to the location of the real world ids
     * @param realWorldIdsPathUser The path to the location of the user rw ids
     * @param realWorldIdsPathOmit The path to the location of the omit table rw ids
     * @return RealWorldIdService
     */
    public static RealWorldIdService get(String realWorldIdsPath, String realWorldIdsPathUser, String realWorldIdsPathOmit) {
        if (realWorldIdsPath == null) {
            realWorldIdsPath = PARAM.realWorldIdsPath;
        }
        if (realWorldIdsPathUser == null) {
            realWorldIdsPathUser = PARAM.realWorldIdsPathUser;
        }
        if (realWorldIdsPathOmit == null) {
            realWorldIdsPathOmit = PARAM.realWorldIdsPathOmit;
        }
        // Cached under the basis, user and omit paths together.
        String instanceKey = realWorldIdsPath + '\u0000' + realWorldIdsPathUser + '\u0000' + realWorldIdsPathOmit;
        RealWorldIdService rv = INSTANCES.get(instanceKey);
        if (rv == null) {
            synchronized (INSTANCES) {
                rv = INSTANCES.get(instanceKey);
                if (rv == null) {
                    rv = new RealWorldIdService(DataFileConfiguration.getConfiguration(
                            Pathnames.getOverlayRootDirectory(), realWorldIdsPath),
                            DataFileConfiguration.getConfiguration(Pathnames.getOverlayRootDirectory(), realWorldIdsPathUser),
                            DataFileConfiguration.getConfiguration(Pathnames.getOverlayRootDirectory(), realWorldIdsPathOmit));
                    INSTANCES.put(instanceKey, rv);
                }
            }
        }
        return rv;
    }

    /**
     *
     * @param name an already-normalized name
     * @return arrays of the real world IDs present in the file for the name,
     *         and any user specified IDs, minus any IDs in the omit table.  Neither, either, or both could return empty.
     *         If the omit table has a star /wildcard entry for the name, no IDs are returned.
     */
    public String[] findIds(Name name) {
        // Missing or empty normalized data gives no IDs and loads no table.
        if (StringUtils.isStringNullOrEmpty(name.getNormalizedData())) {
            return NO_REAL_WORLD_IDS;
        }

        // Tables are per language and entity type, and each key maps to its own file.
        Key key = new Key(name);

        HashSet<String> omitIds = new HashSet<>();
        if (cfgOmit != null) {
            // We have an omit table, it might have an ID to omit for this name.
            Table tableOmit = tableMapOmit.get(key);
            if (tableOmit == null) {
                synchronized (tableMapOmit) {
                    tableOmit = getOmitTable(cfgOmit, tableMapOmit, key);
                }
            }
            String[] ids = tableOmit.findIds(name);
            // Null means a wildcard omit for this name. It suppresses basis and user IDs too, so
            // the lookup stops before those tables load.
            if (ids == null) {
                return NO_REAL_WORLD_IDS;
            } else {
                omitIds.addAll(Arrays.asList(ids));
            }
        }

        Table tableBasis = tableMapBasis.get(key);
        if (tableBasis == null) {
            synchronized (tableMapBasis) {
                tableBasis = getTable(cfgBasis, tableMapBasis, key);
            }
        }

        // Sets collapse duplicate IDs from the basis and user tables; the returned order is not
        // kept.
        HashSet<String> ids = new HashSet<>(Arrays.asList(tableBasis.findIds(name)));

        if (cfgUser != EMPTY_CFG) {
            Table tableUser = tableMapUser.get(key);
            if (tableUser == null) {
                synchronized (tableMapUser) {
                    tableUser = getTable(cfgUser, tableMapUser, key);
                }
            }

            ids.addAll(Arrays.asList(tableUser.findIds(name)));
        }

        // Omission runs after the union, so it removes IDs from either source.
        ids.removeAll(omitIds);

        String[] unionIds = new String[ids.size()];
        return ids.toArray(unionIds);
    }

    private static Table getTable(DataFileConfiguration cfg, Map<Key, Table> tableMap, Key key) {
        Table table = tableMap.get(key);
        if (table == null) {
            // File name is the ISO 639-3 code, an underscore and the entity-type name. A missing
            // file caches EMPTY_TABLE, so it is not looked up again.
            File file = cfg.lookup(key.lang.ISO639_3() + "_" + NEConstants.toString(key.type));
            if (file == null) {
                table = EMPTY_TABLE;
            } else {
                table = new RealWorldIdT5Table(file);
            }
            tableMap.put(key, table);
        }
        return table;
    }

    /**
     * Same file naming as getTable, but builds omit tables, which load their file on their first
     * findIds.
     */
    private static Table getOmitTable(DataFileConfiguration cfg, Map<Key, Table> tableMap, Key key) {
        Table table = tableMap.get(key);
        if (table == null) {
            File file = cfg.lookup(key.lang.ISO639_3() + '_' + NEConstants.toString(key.type));
            if (file == null) {
                table = EMPTY_TABLE;
            } else {
                table = new RealWorldIdOmitTable(file);
            }
            tableMap.put(key, table);
        }
        return table;
    }

    // The key in the map.
    private static final class Key {
        final LanguageCode lang;
        final int type;

        Key(Name name) {
            super();
            this.lang = name.getLanguage();
            this.type = name.getEntityType();
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Key)) {
                return false;
            }
            Key that = (Key)o;
            return this.lang == that.lang && this.type == that.type;
        }

        @Override
        public int hashCode() {
            return this.lang.hashCode() + 8388593 * this.type;
        }
    }
}
