/*
 * Stores names in a MongoDB collection as bigram bitmaps and queries them, both from the command
 * line and for MongoQueryHandler. Each document holds a serialized Name under "name" plus 23
 * integer fields, where bit b of field f is set when the name's high-recall keys include the
 * bigram numbered f * 10 + b. Loading inserts such documents one at a time, then finishLoading
 * adds 23 rotated compound indexes over the fields. generateQueryFilter turns a query name into an
 * $or of exact-match tests over field ranges, which query or run then sends to the collection; run
 * can reload from a file first, then times a batch of queries.
 */
package com.dorrolia.rni.index.internal;

import com.dorrolia.names.internal.CLIUtils;
import com.dorrolia.rni.index.NameIndexException;
import com.dorrolia.rni.index.StandardNameIndex;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.shaded.com.mongodb.BasicDBObject;
import com.dorrolia.rni.shaded.com.mongodb.MongoClient;
import com.dorrolia.rni.shaded.com.mongodb.MongoClientURI;
import com.dorrolia.rni.shaded.com.mongodb.client.MongoCollection;
import com.dorrolia.rni.shaded.com.mongodb.client.MongoDatabase;
import com.dorrolia.rni.shaded.com.mongodb.client.model.Indexes;
import com.dorrolia.rni.shaded.com.mongodb.client.model.Projections;
import com.dorrolia.rni.shaded.org.bson.Document;
import com.dorrolia.rni.shaded.org.bson.conversions.Bson;
import com.dorrolia.rni.shaded.org.bson.types.Binary;
import com.dorrolia.util.InvalidNamedEntityTypeNameException;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;
import com.dorrolia.names.internal.Pathnames;

import java.io.BufferedReader;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Command line interface to the Names Index API.
 */
public final class MongoCLI {
    /**
     * Address used by the MongoCLI(boolean) constructor; main takes its URI from the command line
     * instead.
     */
    public static final String DEFAULT_URI = "mongodb://localhost:27017";
    /**
     * Database and collection names used when the URI names none; the constructor falls back to
     * each one separately.
     */
    public static final String DEFAULT_DATABASE = "names_test";
    public static final String DEFAULT_COLLECTION = "mitre";

    /*
     * Fields in the collection.
     * 
     * This class maintains a list of "fields". Each field is just an integer;
     * the bits represent specific bigrams from the bigrams list below.
     * 
     */
    private static final String[] FIELDS = {
        "0", "1", "2", "3", "4", "5", "6", "7", 
        "8", "9", "10", "11", "12", "13", "14",
        "15", "16", "17", "18", "19", "20", "21", "22"
    };
    
    /**
     * Bigram number n lives in field n / 10 at bit n % 10; for example number 27 ("KN") is field
     * 2, bit 7, value 128.
     */
    private static final int NUM_BITS_PER_FIELD = 10; 
    private static final int NUM_FIELDS = FIELDS.length;
    /**
     * Alphabet of bigram characters: 15 characters give 15 * 15 = 225 possible bigrams, each
     * listed once in NUMBER_TO_BIGRAM.
     */
    private static final char CHARS[] = { '0', 'A', 'F', 'H', 'J', 'K', 'L', 'M',
                                          'N', 'P', 'R', 'S', 'T', 'X', 'Z' };
    /**
     * A bigram's position in this array is its number, which fixes its field and bit; reordering
     * entries changes the stored bits, so documents loaded under one order would not match filters
     * built under another.
     */
    private static final String NUMBER_TO_BIGRAM[] = {
        "RT", "TR", "KR", "PR", "AL", "RN", "NS", "RK", "NT", "RS",// 0
        "AN", "MR", "TN", "LS", "NK", "FL", "LN", "LT", "KL", "SN",// 10
        "ST", "FR", "TS", "RL", "JN", "TL", "LR", "KN", "MN", "RP", // 20
        "LM", "SK", "MS", "AT", "KS", "PL", "TK", "LF", "TM", "NR", // 30
        "AR", "SL", "RM", "TF", "LK", "NL", "FN", "SM", "KT", "LP", // 40
        "MK", "JR", "SP", "XR", "PT", "RF", "HR", "TP", "SF", "TA", // 50
        "ML", "RJ", "AM", "NP", "TT", "NA", "MT", "RX", "SS", "SR", // 60
        "NF", "R0", "PN", "AS", "FT", "JS", "HS", "LL", "FS", "JM", // 70
        "SA", "AK", "MP", "HL", "PS", "NM", "0R", "RA", "HN", "LA", // 80
        "KM", "XL", "PK", "RR", "KK", "NN", "NX", "NJ", "KP", "FK", // 90
        "TH", "XM", "JL", "AF", "NH", "KF", "TX", "XN", "M0", "JK", // 100
        "RH", "LX", "MX", "SH", "TJ", "AP", "LH", "K0", "0L", "N0", // 110
        "MM", "SX", "KA", "FF", "MA", "HM", "SJ", "FP", "LJ", "HT", // 120
        "PP", "XF", "FX", "HK", "P0", "MF", "0A", "XK", "FM", "MH", // 130
        "0K", "FA", "0N", "0P", "XP", "XS", "0S", "PX", "KX", "0T", // 140
        "PF", "JP", "PM", "KH", "JT", "T0", "XT", "A0", "JF", "HP", // 150
        "JJ", "AA", "AJ", "MJ", "0F", "0M", "AX", "S0", "JA", "HF", // 160
        "KJ", "0H", "FJ", "FH", "PA", "L0", "XX", "JH", "PJ", "0X", // 170 
        "HH", "HJ", "0J", "XA", "JX", "AH", "HX", "PH", "XH", "F0", // 180
        "H0", "XJ", "00", "HA", "J0", "RZ", "KZ", "TZ", "SZ", "LZ", // 190
        "X0", "NZ", "ZK", "ZA", "PZ", "ZS", "ZP", "ZT", "XZ", "ZZ", // 200
        "ZX", "HZ", "ZM", "ZF", "MZ", "ZH", "FZ", "ZL", "ZJ", "ZR", // 210
        "AZ", "ZN", "JZ", "0Z", "Z0", 
    };

    /**
     * Reverse of NUMBER_TO_BIGRAM, filled once in the static block; every bigram produced for a
     * name must be a key here, because the Integer looked up is unboxed to int.
     */
    private static final Map<String, Integer> BIGRAM_TO_NUMBER = new HashMap<>();

    static {
        // Checks that the table has all 225 bigrams and that 23 fields of 10 bits (230 bits) can
        // hold every number; these asserts run only when assertions are enabled.
        assert (CHARS.length * CHARS.length) == NUMBER_TO_BIGRAM.length;
        assert (CHARS.length * CHARS.length) <= (NUM_FIELDS) * NUM_BITS_PER_FIELD;

        for (int i = 0; i < NUMBER_TO_BIGRAM.length; i++) {
            BIGRAM_TO_NUMBER.put(NUMBER_TO_BIGRAM[i], i);
        }

        // A repeated entry in NUMBER_TO_BIGRAM would overwrite a key and leave the map with fewer
        // than 225 entries.
        assert (CHARS.length * CHARS.length) == BIGRAM_TO_NUMBER.size();
    }

    /**
     * Option values for the command-line run, written by the handlers in OPTIONS before the
     * instance is built.
     */
    private static class CmdVals {
        boolean doLoad;
        LanguageCode defaultLang = LanguageCode.UNKNOWN;
        LanguageCode defaultLoo = LanguageCode.UNKNOWN;
        int defaultEntity = NEConstants.NE_TYPE_PERSON;
        /**
         * Maximum number of documents fetched for each query in run.
         */
        int limit = 20000;
        /**
         * Number of query names read from the start of the names file.
         */
        int queries = 100;
    }

    /**
     * Each option gives its flag, its argument count and a handler that writes into CmdVals; a
     * non-numeric limit or queries value, or an unknown entity type, ends in an
     * IllegalArgumentException (NumberFormatException is one).
     */
    private static final List<CLIUtils.Option<CmdVals>> OPTIONS = Arrays.asList(
            new CLIUtils.Option<>("load", 0,
                    (opts, args, option) -> { opts.doLoad = true; }),
            new CLIUtils.Option<>("lang", 1,
                    (opts, args, option) -> {
                        opts.defaultLang = LanguageCode.lookupByISO639(args[0]);
                    }),
            new CLIUtils.Option<>("langOfOrigin", 1,
                    (opts, args, option) -> {
                        opts.defaultLoo = LanguageCode.lookupByISO639(args[0]);
                    }),
            new CLIUtils.Option<>("entity", 1,
                    (opts, args, option) -> {
                        try {
                            opts.defaultEntity = NEConstants.parse(args[0]);
                        } catch (InvalidNamedEntityTypeNameException e) {
                            throw new IllegalArgumentException(String.format("Unknown entity type: '%s'", args[0]));
                        }
                    }),
            new CLIUtils.Option<>("limit", 1,
                    (opts, args, option) -> {
                        opts.limit = Integer.parseInt(args[0]);
                    }),
            new CLIUtils.Option<>("queries", 1,
                    (opts, args, option) -> {
                        opts.queries = Integer.parseInt(args[0]);
                    })
    );

    private final CmdVals opts;

    private final MongoClientURI uri;
    private final String dbName;
    private final String collectionName;
    private final MongoClient mongoClient;
    private final MongoDatabase mongoDatabase;
    /**
     * Not final because run fetches a new handle after dropping the collection.
     */
    private MongoCollection<Document> collection;

    /**
     * When true, loadName and finishLoading do nothing, so an existing collection and its indexes
     * are queried as they stand.
     */
    private boolean keepTable;

    private final File namesFile;

    /**
     * Database and collection names come from the URI when it contains them, else from the
     * defaults; the MongoClient is created here, so every constructor builds a client.
     */
    private MongoCLI(CmdVals opts, MongoClientURI uri, File namesFile) {
        this.opts = opts;
        this.uri = uri;
        this.namesFile = namesFile;
        this.keepTable = false;
        String uriDatabaseName = uri.getDatabase();
        String uriCollectionName = uri.getCollection();
        if (uriDatabaseName == null) {
            this.dbName = DEFAULT_DATABASE;
        } else {
            this.dbName = uriDatabaseName;
        }
        if (uriCollectionName == null) {
            this.collectionName = DEFAULT_COLLECTION;
        } else {
            this.collectionName = uriCollectionName;
        }
        this.mongoClient = new MongoClient(uri);
        this.mongoDatabase = mongoClient.getDatabase(dbName);
        this.collection = mongoDatabase.getCollection(collectionName);
    }

    /**
     * Leaves opts and namesFile null, so an instance built this way supports loadName,
     * finishLoading, size and query, but not run.
     */
    public MongoCLI(String uri) {
        this(null, new MongoClientURI(uri), null);
    }
    
    /**
     * With keepTable false the existing collection is dropped, so loading starts from empty; with
     * true it is reused and a warning names it.
     */
    public MongoCLI(boolean keepTable) {
        this(DEFAULT_URI);
        setKeepTable(keepTable);
        if( keepTable ) {
            System.err.format("WARNING: Connecting to mongo at: %s.%nWARNING: Reusing existing collection: %s.%s.%n",
                uri, this.dbName, this.collectionName);
        } else {
            collection.drop();
        }
    }

    public void setKeepTable(boolean keepTable) {
        this.keepTable = keepTable;
    }

    public static void main(String[] args) throws Exception {
        CmdVals opts = new CmdVals();
        args = CLIUtils.parseOptions(opts, args, OPTIONS);
        // Any count other than exactly three positional arguments (root directory, URI, names
        // file) prints usage and exits with status 64.
        if (3 > args.length || args.length > 3) {
            System.err.format("Wrong number of arguments.%n" +
                    "Usage: mongocli [<options>] <bt_root> <mongo_uri> <names_file>%n");
            System.exit(64);
        }

        Pathnames.setBTRootDirectory(args[0]);
        MongoClientURI uri = new MongoClientURI(args[1]);
        File namesFile = new File(args[2]);

        new MongoCLI(opts, uri, namesFile).run();
    }

    private void run() throws Exception {
        if (opts.doLoad) {
            long startT = System.currentTimeMillis();
            // Dropping removes the old documents and indexes; the handle is fetched again before
            // loading.
            collection.drop();
            collection = mongoDatabase.getCollection(collectionName);
            loadCollection();
            long dumpT = System.currentTimeMillis();
            String dumpMsg = "Time to load: " + (dumpT - startT) / 1000.0 + "\n";
            System.out.println(dumpMsg);
        }


        int numQueryNames = opts.queries;

        List<Name> queryNames = new ArrayList<>(numQueryNames);

        // Reads the first opts.queries lines of the names file as query names, passing i + 1 as
        // the line number; lines starting with # are parsed here too, unlike in loadCollection,
        // and a file with too few lines throws.
        try (BufferedReader in = CLIUtils.openFile(namesFile.getPath())) {
            for (int i = 0; i < numQueryNames; i++) {
                String[] toks = CLIUtils.nextNameLine(in);
                if (toks == null) {
                    throw new RuntimeException(
                            String.format("File contains %d lines, but you " +
                                            "asked for %d queries",
                                          i, numQueryNames));
                }
                queryNames.add(CLIUtils.parseNameLine(toks,
                        opts.defaultLang, opts.defaultLoo, null,
                        opts.defaultEntity, null, true, i + 1, false, false).obtainNormalizedName());
            }
        }

        // Filters are all built before the timer starts, so only the database round trips and
        // deserialization are timed.
        List<Bson> filters = new ArrayList<>(numQueryNames);
        for (int i = 0; i < numQueryNames; i++) {
            Name name = queryNames.get(i);
            System.out.println(name.getData());
            filters.add(generateQueryFilter(name));
        }

        long[] startTime = new long[numQueryNames];
        long[] endTime = new long[numQueryNames];
        int[] resultSize = new int[numQueryNames];

        int queryIndex = 0;

        long queryStartT = System.currentTimeMillis();
        for (Bson filter : filters) {
            startTime[queryIndex] = System.currentTimeMillis();
            // Only the name field is returned, without _id, and at most opts.limit documents per
            // query.
            List<Document> all = collection.find(filter)
                .projection(Projections.fields(Projections.include("name"), Projections.excludeId()))
                .limit(opts.limit)
                .into(new ArrayList<>());
            List<Name> names = new ArrayList<>();
            for (Document doc : all) {
                names.add(Name.deserialize(doc.get("name", Binary.class).getData()));
            }
            endTime[queryIndex] = System.currentTimeMillis();
            resultSize[queryIndex] = names.size();
            queryIndex++;
        }

        long endT = System.currentTimeMillis();
        // Example: 100 queries taking 2.5 s give a QPS of 40; a total under one millisecond makes
        // queryTime 0 and the QPS Infinity.
        double queryTime = (endT - queryStartT) / 1000.0;
        double queryPerSecondTime = numQueryNames / queryTime;
        String queryMsg = "Time to query " + numQueryNames + " names: " + queryTime
                             + "\nQPS: " + queryPerSecondTime;
        System.out.println(queryMsg);

        for (int i = 0; i < numQueryNames; i++) {
            // One row per query: its index, hit count, seconds taken and the query name.
            System.out.format("%4d %6d %8.3f %s%n", i, resultSize[i], (endTime[i] - startTime[i]) / 1000.0, queryNames.get(i));
        }
    }

    /**
     * Creates a compound ascending index over the entries of <code>FIELDS</code>
     * from <code>startIndex</code> to the end.
     * @param startIndex the start index in <code>FIELDS</code> for the compound field
     */
    private void createCompoundAscendingIndex(int startIndex) {
        List<Bson> indexes = new ArrayList<>(NUM_FIELDS);
        for (int i = startIndex; i < NUM_FIELDS; i++) {
            indexes.add(Indexes.ascending(FIELDS[i]));
        }
        collection.createIndex(Indexes.compoundIndex(indexes));
    }

    /**
     * Each document holds the serialized name plus its 23 bit fields and is inserted on its own;
     * indexes come later from finishLoading.
     */
    public void loadName(Name name) throws NameIndexException {
        if (!keepTable) {
            Document doc = new Document("name", name.serialize());
            doc = addKeys(doc, name);
            collection.insertOne(doc);
        }
    }

    static Document addKeys(Document doc, Name name) throws NameIndexException {
        // A repeated bigram sets the same bit again, so each field records which bigrams occur,
        // not how often.
        String[] bigrams = StandardNameIndex.generateHighRecallIndexKeys(name).getBigrams();
        int[] tokenField = new int[NUM_FIELDS];
        for (String bigram : bigrams) {
            // These _shouldn't_ be exceptional.
            int bgnumber = BIGRAM_TO_NUMBER.get(bigram);
            // Fields are indexed from 0. Bits are indexed from the low bit... least significant.
            tokenField[bgnumber / NUM_BITS_PER_FIELD] |= (1 << (bgnumber % NUM_BITS_PER_FIELD));
        }

        // All 23 fields are written, zeros included, because queries match field values exactly
        // and a missing field does not equal 0 in a MongoDB equality test.
        for (int i = 0; i < NUM_FIELDS; i++) {
            doc = doc.append(FIELDS[i], tokenField[i]);
        }
        return doc;
    }
    
    @SuppressWarnings("checkstyle:MagicNumber")
    private void loadCollection() throws Exception {
        try (BufferedReader in = CLIUtils.openFile(namesFile.getPath())) {
            String[] toks;
            // lineNum advances only for parsed names, so after k names it is k + 1; the first
            // progress line therefore prints after the 99,999th name.
            long lineNum = 1;
            int internalCount = 0;
            while ((toks = CLIUtils.nextNameLine(in)) != null) {
                // Lines whose first token starts with # are skipped without being parsed or
                // counted.
                if (toks[0].startsWith("#")) {
                    continue;
                }

                LanguageCode defaultLang = opts.defaultLang;
                LanguageCode defaultLoo = opts.defaultLoo;
                int defaultEntity = opts.defaultEntity;
                Name name = CLIUtils.parseNameLine(toks,
                        defaultLang, defaultLoo, null, defaultEntity, null, true, lineNum++, false, false).obtainNormalizedName();
                loadName(name);
                if( lineNum % 100_000 == 0 ) {
                    internalCount++;
                    System.out.println("Added 100000 names " +  internalCount);
                }
            }
        }
        // Indexes are created once after all inserts instead of being updated on each insert.
        finishLoading();
    }
    
    public void finishLoading() {
        if (!keepTable) {
            createIndexes(collection);
        }       
    }
    
    /**
     * With 23 fields this builds 23 indexes, each starting at a different field, so any contiguous
     * range a conjunction tests is a leading part of one of them; for example fields 5..7 lead the
     * index that starts at field 5.
     */
    static void createIndexes(MongoCollection<Document> collection) {
        // Create a compound ascending index for every rotation of the set of fields.
        // i.e. collection.createIndex({index[0]: 1, index[1]: 1,...,index[n]:1})
        // for each i in index:
        //    collection.createIndex({index[i]: 1, index[i+1]: 1,..., index[n]:1,
        //        index[0]:1, ..., index[i-1]:1)
        for (int startIndex = 0; startIndex < NUM_FIELDS; startIndex++) {
            List<Bson> indexes = new ArrayList<>(NUM_FIELDS);
            for (int i = 0; i < NUM_FIELDS; i++) {
                indexes.add(Indexes.ascending(FIELDS[(startIndex + i) % NUM_FIELDS]));
            }
            collection.createIndex(Indexes.compoundIndex(indexes));
        }
    }

    /**
     * The assert guarding the int cast is checked only when assertions are enabled.
     */
    public int size() {
        long count = collection.count();
        assert count <= Integer.MAX_VALUE;
        return (int) count;
    }

    /**
     * Bigram numbers are sorted so that the prefix conjunctions below drop the highest-numbered
     * bigrams first.
     */
    public static Bson generateQueryFilter(Name name) throws NameIndexException {
        String[] bigrams = StandardNameIndex.generateHighRecallIndexKeys(name).getBigrams();
        int[] bgnumbers = new int[bigrams.length];
        for (int i = 0; i < bigrams.length; i++) {
            bgnumbers[i] = BIGRAM_TO_NUMBER.get(bigrams[i]);
        }
        Arrays.sort(bgnumbers);

        BasicDBObject orQuery;
        List<BasicDBObject> conjunctions = new ArrayList<>();

        // With n bigrams this gives up to n + 1 conjunctions, plus n - 3 prefixes when n > 3; for
        // sorted numbers {8, 10, 20} it yields {0:256, 1:1, 2:1}, {1:1, 2:1}, {0:256, 1:0, 2:1}
        // and {0:256, 1:1}.
        for (int skip = -1; skip < bgnumbers.length; skip++) {
            addConjunction(conjunctions, bgnumbers, bgnumbers.length, skip); // all of them, then each one left out
        }
        for (int prefixLength = bgnumbers.length - 1; prefixLength > 2; prefixLength--) {
            addConjunction(conjunctions, bgnumbers, prefixLength, -1); // drop the last ones down to 3.
        }

        orQuery = new BasicDBObject();
        if (conjunctions.size() > 0) {
            orQuery.put("$or", conjunctions);
        } // otherwise it's just a scan of the whole db. Empty {} works.
        return orQuery;
    }

    private static void addConjunction(List<BasicDBObject> conjunctions,
                                       int[] bgnumbers, int prefixLength,
                                       int skip) {
        // Builds one conjunction from the first prefixLength numbers, leaving out the one at index
        // skip, where -1 leaves none out.
        int[] tokenField = new int[NUM_FIELDS];
        int highestField = 0;
        // Starting lowestField above every field and highestField at 0 means an empty selection
        // yields no field tests, so no conjunction is added.
        int lowestField = NUM_FIELDS;
        for (int j = 0; j < prefixLength; j++) {
            if (j != skip) {
                int whichField = bgnumbers[j] / NUM_BITS_PER_FIELD;
                tokenField[whichField] |= 1 << (bgnumbers[j] % NUM_BITS_PER_FIELD);
                if (whichField > highestField) {
                    highestField = whichField;
                }
                if (whichField <= lowestField) {
                    lowestField = whichField;
                }
            }
        }

        // Every field from lowestField to highestField is tested for equality, zero fields between
        // them included, so a document matches only if its bits in that range equal the selection
        // exactly; fields outside the range are unconstrained.
        List<BasicDBObject> fieldTests = new ArrayList<>();

        for (int j = lowestField; j <= highestField; j++) {
            fieldTests.add(new BasicDBObject(FIELDS[j], tokenField[j]));
        }
        if (fieldTests.size() > 0) {
            conjunctions.add(new BasicDBObject("$and", fieldTests));
        }
    }

    /**
     * totalHits is the number of documents returned, so it is at most count.
     */
    public QueryResult query(int count, Bson filter) throws NameIndexException {
        List<Name> names = new ArrayList<>();
        List<Document> docs = new ArrayList<>();
        collection.find(filter)
        .projection(Projections.fields(Projections.include("name"), Projections.excludeId()))
        .limit(count)
        .into(docs);
        for (Document doc : docs) {
            names.add(Name.deserialize(doc.get("name", Binary.class).getData()));
        }
        return new QueryResult(names.size(), names);
    }

    class QueryResult {
        final int totalHits;
        final List<Name> names;

        QueryResult(int totalHits, List<Name> names) {
            this.totalHits = totalHits;
            this.names = names;
        }
    }
}
