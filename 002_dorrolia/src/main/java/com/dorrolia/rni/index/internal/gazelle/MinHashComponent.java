/*
 * Builds locality-sensitive keys for names by min-hashing the bigrams of their double-Metaphone
 * codes. At index time the decorator stores a name's keys in the minhash array field, and the
 * indexer puts an ascending index on that field. At query time the runner fetches every document
 * that shares at least one key with the query. Each code becomes a set of bigram numbers, each set
 * yields NTABLES keys, and each key packs SAMPLES_PER_KEY min-hash samples, so two names match on
 * a key only when all of its samples agree. The fixed hash tables make keys derived at index time
 * and at query time comparable.
 */
package com.dorrolia.rni.index.internal.gazelle;

import com.dorrolia.shaded.it.unimi.dsi.fastutil.chars.Char2IntMap;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.chars.Char2IntOpenHashMap;
import com.dorrolia.names.parameters.ParameterUniverse;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.rni.index.NameIndexException;
import com.dorrolia.rni.shaded.com.mongodb.client.MongoCollection;
import com.dorrolia.rni.shaded.com.mongodb.client.model.Filters;
import com.dorrolia.rni.shaded.com.mongodb.client.model.IndexModel;
import com.dorrolia.rni.shaded.com.mongodb.client.model.Indexes;
import com.dorrolia.rni.shaded.org.bson.Document;
import com.dorrolia.rni.shaded.org.bson.conversions.Bson;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Searching this index involves deriving its keys from the bigrams of the
 * query double-Metaphones and finding intersections.
 */
public final class MinHashComponent {

    private static final int SAMPLES_PER_KEY = 10;
    private static final int NTABLES = 10;
    private static final int NHASHES = 1000;
    
    /**
     * Alphabet of code characters; a character's index here is its number 0..14, so there are
     * 15*15 = 225 bigram numbers.
     */
    private static final char[] CHARS = "0AFHJKLMNPRSTXZ".toCharArray();
    private static final int NCHARS = CHARS.length;
    private static final int NBIGRAMS = NCHARS * NCHARS;

    private static final Char2IntMap CHAR2INT;
    static {
        CHAR2INT = new Char2IntOpenHashMap();
        for (int i = 0; i < NCHARS; i++) {
            CHAR2INT.put(CHARS[i], i);
        }
        // Characters outside CHARS map to -1.
        CHAR2INT.defaultReturnValue(-1);
    }

    /**
     * Each row gives a random int to every bigram number; one row acts as one min-hash function.
     */
    private static final int[][] HASHES;

    // Fixed seed, so the hashes are the same on every run.
    static {
        HASHES = new int[NHASHES][];
        // Keys stored at index time are compared with keys derived at query time, possibly in
        // another run, so the seed must always produce the same table.
        Random r = new Random(259);
        for (int i = 0; i < NHASHES; i++) {
            int[] hash = new int[NBIGRAMS];
            for (int j = 0; j < NBIGRAMS; j++) {
                hash[j] = r.nextInt();
            }
            HASHES[i] = hash;
        }
    }

    private MinHashComponent() {}

    static void initialize(ParameterUniverse universe,
                         Set<Decorator> keyDecorators,
                         Set<Indexer> indexers,
                         Set<QueryRunner> queryRunners) {

        keyDecorators.add(new MinHashDecorator(universe));
        indexers.add(new MinHashIndexer(universe));
        queryRunners.add(new MinHashQueryRunner(universe));
    }
    
    static class MinHashDecorator extends Decorator {
        protected MinHashDecorator(ParameterUniverse universe) {
            super(universe);
        }
        @Override
        protected Document addKeys(Document doc, Derivatives derivatives) {
            // The full list of keys is stored as one array field, and the ascending index on
            // minhash then indexes it element by element.
            doc = doc.append("minhash", deriveKeys(derivatives));
            return doc;
        }
    }

    static class MinHashIndexer extends Indexer {
        protected MinHashIndexer(ParameterUniverse universe) {
            super(universe);
        }
        @Override
        protected List<IndexModel> indexes() {
            // There's only one key field.
            return Collections.singletonList(new IndexModel(Indexes.ascending("minhash")));
        }
    }

    static class MinHashQueryRunner extends QueryRunner {
        public static class Params extends StaticParameterSet {
            /**
             * Every document this runner returns gets the same score, and weight scales its
             * contribution to the store's total.
             */
            double score = 1;
            double weight = 1;

            @Override
            protected void setUp() {}
        }
        final Params param;
        protected MinHashQueryRunner(ParameterUniverse universe) {
            super(universe);
            // Score and weight are looked up for this universe rather than taken from the field
            // defaults.
            this.param = ParameterProfile.getStaticParameterSet(Params.class, universe);
        }
        @Override
        protected TaskResult query(MongoCollection<Document> table, Derivatives derivatives) throws NameIndexException {
            // $in on an array field matches a document when any of its stored keys equals any
            // query key.
            Bson filter = Filters.in("minhash", deriveKeys(derivatives));
            List<Document> docs = getDocs(table, derivatives, filter, STANDARD_PROJECTION);
            // Too many matches (bigCount or more) makes this runner contribute nothing rather than
            // flood the candidates.
            if (docs == null) {
                return TaskResult.EMPTY;
            }
            return new TaskResult(docs, param.score, param.weight);
        }
    }

    /**
     * Produces NTABLES keys per distinct bitset, so two bitsets give 20 keys; the list may hold
     * repeats.
     */
    private static Collection<String> deriveKeys(Derivatives derivatives) {
        List<String> keys = new ArrayList<>();
        for (BitSet bits : deriveBitSets(derivatives)) {
            for (int t = 0; t < NTABLES; t++) {
                keys.add(makeKey(bits, t));
            }
        }
        return keys;
    }

    // The trailing char tags the key with its table number, so the values of
    // different tables never collide.

    private static String makeKey(BitSet bits, int t) {
        // Key t uses hash rows t*10 to t*10+9, and each sample char is 0xe000 plus the winning
        // bigram number (0..224); for example, t = 2 reads rows 20..29 and ends with 0xe002,
        // giving an 11-char string.
        char[] key = new char[SAMPLES_PER_KEY + 1];
        int base = t * SAMPLES_PER_KEY;
        for (int i = 0; i < SAMPLES_PER_KEY; i++) {
            key[i] = (char) (0xe000 + minBit(bits, HASHES[base + i]));
        }
        key[SAMPLES_PER_KEY] = (char) (0xe000 + t);
        return new String(key);
    }

    /**
     * Returns the set bit with the smallest hash value, and on equal hash values the lower bit
     * wins because the comparison is strict. Two sets agree on a sample about as often as their
     * bigram sets overlap (Jaccard similarity).
     */
    private static int minBit(BitSet bits, int[] hash) {
        // Bits is nonempty.
        int i = bits.nextSetBit(0), best = i, bestHash = hash[i];
        while (true) {
            i = bits.nextSetBit(i + 1);
            if (i < 0) {
                return best;
            }
            int iHash = hash[i];
            if (iHash < bestHash) {
                best = i;
                bestHash = iHash;
            }
        }
    }

    private static Set<BitSet> deriveBitSets(Derivatives derivatives) {
        // Only the first row of each Metaphone array is used, for primary and alternate codes
        // alike; the set drops bitsets that are equal by content, so identical primary and
        // alternate codes give just one.
        String[][] dmph1 = derivatives.highRecallKeys.getDoubleMetaphone();
        String[][] dmph2 = derivatives.highRecallKeys.getAltDoubleMetaphone();
        assert dmph1.length == dmph2.length;
        Set<BitSet> rv = new HashSet<>();
        addBitSets(rv, dmph1[0]);
        addBitSets(rv, dmph2[0]);
        return rv;
    }

    private static void addBitSets(Set<BitSet> rv, String[] dmphs) {
        for (String dmph : dmphs) {
            int len = dmph.length();
            // A code shorter than two characters has no bigram, and skipping it keeps every bitset
            // non-empty, as minBit requires.
            if (len < 2) {
                continue;
            }
            BitSet bits = new BitSet();
            // For example, code KNT sets bigram KN = 5*15+8 = 83 and bigram NT = 8*15+12 = 132.
            int x = CHAR2INT.get(dmph.charAt(0));
            for (int i = 1; i < len; i++) {
                int y = CHAR2INT.get(dmph.charAt(i));
                bits.set(x * NCHARS + y);
                x = y;
            }
            rv.add(bits);
        }
    }
}
