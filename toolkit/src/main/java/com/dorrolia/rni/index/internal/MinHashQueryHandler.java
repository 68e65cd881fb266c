/*
 * Turns each name into MinHash index keys, loads them into a MinHashStore, and answers queries by
 * looking up stored names that share a key. Key generation runs nameToBitSets, which turns each
 * phonetic key into a set of bigram indices, then makeKey, which for each table picks one
 * minimum-hash bigram per hash function. loadName must be called for all names before makeIndex,
 * which flushes the store and passes this handler to a SimpleNameIndex. Loading and querying both
 * complete the name first, so the same name yields the same keys.
 */
package com.dorrolia.rni.index.internal;

import com.dorrolia.shaded.it.unimi.dsi.fastutil.chars.Char2IntMap;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.chars.Char2IntOpenHashMap;
import com.dorrolia.rni.index.INameIndex;
import com.dorrolia.rni.index.INameIndexFilter;
import com.dorrolia.rni.index.IndexStoreDataModelFlags;
import com.dorrolia.rni.index.NameIndexException;
import com.dorrolia.rni.index.NameIndexQuery;
import com.dorrolia.rni.index.NameIndexQueryResult;
import com.dorrolia.rni.index.StandardNameIndex;
import com.dorrolia.rni.match.Name;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Query handler for MinHash queries.
 * 
 * Each phonetic key of a name is turned into the set of its character bigrams. For each table,
 * 'samplesPerKey' fixed random hash functions each select the bigram with the smallest hash;
 * these selections, plus the table number, form one index key. Names that share at least one
 * key with the query name are returned as candidates.
 */
public class MinHashQueryHandler implements SimpleNameIndexStore.QueryHandler {
    private static final int NHASHES = 1000;
    private static final int DEFAULT_SAMPLES_PER_KEY = 10;
    private static final int DEFAULT_NTABLES = 10;
    /**
     * 15 characters, giving 15*15 = 225 possible bigram indices, each one a position in a hash
     * array.
     */
    private static final char[] CHARS = "0AFHJKLMNPRSTXZ".toCharArray();
    private static final int NCHARS = CHARS.length;
    private static final int NBIGRAMS = NCHARS * NCHARS;
    private static final Char2IntMap CHAR2INT = new Char2IntOpenHashMap();
    static {
        for (int i = 0; i < NCHARS; ++i) {
            CHAR2INT.put(CHARS[i], i);
        }
        // Characters outside CHARS map to -1 instead of the map's usual default of 0.
        CHAR2INT.defaultReturnValue(-1);
    }
    private static final int[][] HASHES = new int[NHASHES][];
    static {
        // The fixed seed makes the hash arrays identical in every run, so keys computed at query
        // time match keys stored during loading.
        Random r = new Random(0x103);
        for (int i = 0; i < NHASHES; ++i) {
            int[] hash = new int[NCHARS * NCHARS];
            for (int j = 0; j < NBIGRAMS; ++j) {
                hash[j] = r.nextInt();
            }
            HASHES[i] = hash;
        }
    }
    private final INameIndexFilter filter;
    private final IndexStoreDataModelFlags flags;
    private final MinHashStore store;
    private final int samplesPerKey;
    private final int nTables;

    public MinHashQueryHandler(IndexStoreDataModelFlags flags, INameIndexFilter filter) {
        this(flags, filter, DEFAULT_SAMPLES_PER_KEY, DEFAULT_NTABLES, new MinHashMongoStore());
    }

    public MinHashQueryHandler(
            IndexStoreDataModelFlags flags,
            INameIndexFilter filter,
            int samplesPerKey,
            int nTables,
            MinHashStore store) {
        // Table t reads HASHES[t*samplesPerKey .. t*samplesPerKey+samplesPerKey-1], so the highest
        // index read is samplesPerKey*nTables-1; the defaults use 100 of the 1000 arrays.
        if (samplesPerKey * nTables > NHASHES) {
            throw new RuntimeException("Not enough hashes.");
        }
        this.flags = flags;
        this.filter = filter;
        this.samplesPerKey = samplesPerKey;
        this.nTables = nTables;
        this.store = store;
    }

    MinHashQueryHandler() {
        // Leaves the store null, so this instance can generate keys but cannot load or query.
        this(null, null, DEFAULT_SAMPLES_PER_KEY, DEFAULT_NTABLES, null);
    }

    public void loadName(Name name) throws NameIndexException {
        name = name.obtainCompletedName();
        store.loadName(name, nameToKeys(name));
    }

    public INameIndex makeIndex() {
        store.finishLoading();
        return new SimpleNameIndex(store.size(), flags, filter, this);
    }

    public SimpleNameIndexStore.Result apply(NameIndexQuery query) throws NameIndexException {
        Name name = query.getName().obtainCompletedName();
        MinHashStore.QueryResult qr = store.query(query.computeMaximumNamesToConsider(store.size()), nameToKeys(name));
        List<NameIndexQueryResult> results = new ArrayList<>();
        for (Name n : qr.names) {
            // The score depends only on rank: the first result gets 0.1 + 890000/1000000 = 0.99,
            // and later results get slowly smaller values.
            results.add(new NameIndexQueryResult(n, 0.1 + (890000.0/(1000000+results.size()))));
        }
        return new SimpleNameIndexStore.Result(qr.totalHits, results);
    }
        
    Collection<String> nameToKeysAlternate(Name name) {
        String dmph1[][] = StandardNameIndex.generatePhoneticHighRecallKey(name, false, false);
        String dmph2[][] = StandardNameIndex.generatePhoneticHighRecallKey(name, false, true);
        Set<String> rv = new HashSet<>();
        for (String d : dmph1[0]) {
            rv.add(d);
        }
        for (String d : dmph2[0]) {
            rv.add(d);
        }
        return rv;
    }
    
    Collection<String> nameToKeys(Name name) {
        List<String> keys = new ArrayList<>();
        for (BitSet bits : nameToBitSets(name)) {
            for (int t = 0; t < nTables; ++t) {
                keys.add(makeKey(bits, t));
            }
        }
        return keys;
    }

    // Key characters are taken from the Unicode Private Use Area.
    private String makeKey(BitSet bits, int t) {
        // A key holds samplesPerKey chosen bigram indices and then the table number, so equal
        // samples in different tables still give different keys.
        char[] key = new char[samplesPerKey+1];
        // For example, with samplesPerKey 10, table 2 uses hash arrays 20 through 29.
        int base = t * samplesPerKey;
        for (int i = 0; i < samplesPerKey; ++i) {
            key[i] = (char)(0xe000 + minBit(bits, HASHES[base+i]));
        }
        key[samplesPerKey] = (char)(0xe000 + t);
        return new String(key);
    }

    private static int minBit(BitSet bits, int[] hash) {
        // Requires at least one set bit, which addBitSets guarantees by skipping keys shorter than
        // two characters.
        int i = bits.nextSetBit(0);
        int best = i;
        int iHash = hash[i];
        int bestHash = iHash;
        loop:
        while (true) {
            i = bits.nextSetBit(i+1);
            if (i < 0) {
                break loop;
            }
            iHash = hash[i];
            // The strict comparison keeps the lowest bit index when two bigrams have the same hash
            // value.
            if (iHash < bestHash) {
                best = i;
                bestHash = iHash;
            }
        }
        return best;
    }
    
    private static Set<BitSet> nameToBitSets(Name name) {
        String dmph1[][] = StandardNameIndex.generatePhoneticHighRecallKey(name, false, false);
        String dmph2[][] = StandardNameIndex.generatePhoneticHighRecallKey(name, false, true);
        assert dmph1.length == dmph2.length;
        Set<BitSet> rv = new HashSet<>();
        // Only the first row of each key array is used, and the set merges identical bigram sets
        // from the two variants because BitSet equality compares contents.
        addBitSets(rv, dmph1[0]);
        addBitSets(rv, dmph2[0]);
        return rv;
    }
    
    private static void addBitSets(Set<BitSet> rv, String[] dmphs) {
        for (String dmph : dmphs) {
            int len = dmph.length();
            // A key shorter than two characters has no bigram and produces no bit set.
            if (len < 2) {
                continue;
            }
            BitSet bits = new BitSet();
            int x = CHAR2INT.get(dmph.charAt(0));
            for (int i = 1; i < len; ++i) {
                int y = CHAR2INT.get(dmph.charAt(i));
                // For example, "KNT" maps K=5, N=8 and T=12, setting bits 5*15+8 = 83 and 8*15+12
                // = 132.
                bits.set((x*NCHARS)+y);
                x = y;
            }
            rv.add(bits);
        }
    }
}
