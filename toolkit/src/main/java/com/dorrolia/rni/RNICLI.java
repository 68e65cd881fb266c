/*
 * Runs a command-line tool that matches, indexes or queries names, dates or documents according to
 * the Params built by parseArgs. run() prepares a scorer, filter or index, then starts one daemon
 * dispatcher thread that reads input and submits parse, match, index or query tasks to a fixed
 * thread pool. Each task's future enters actionQueue in input order; the main thread drains it,
 * running each resulting Action to write report text and update counters, so output follows input
 * order even when tasks finish out of order. A semaphore caps outstanding tasks, and the XIndex,
 * XSession and XQuery wrappers hide the backend and data mode.
 */
package com.dorrolia.rni;

import com.dorrolia.names.internal.CLIUtils;
import com.dorrolia.names.internal.Counter;
import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.rni.index.ClumpingNameIndexFilter;
import com.dorrolia.rni.index.DateIndexQuery;
import com.dorrolia.rni.index.DateIndexQueryResult;
import com.dorrolia.rni.index.DocIndexQueryResult;
import com.dorrolia.rni.index.IDocIndex;
import com.dorrolia.rni.index.IDocIndexSession;
import com.dorrolia.rni.index.INameIndex;
import com.dorrolia.rni.index.INameIndexFilter;
import com.dorrolia.rni.index.INameIndexSession;
import com.dorrolia.rni.index.ImpossibleNameContentException;
import com.dorrolia.rni.index.IndexStoreDataModelFlags;
import com.dorrolia.rni.index.LoadIndexFromGazetteer;
import com.dorrolia.rni.index.NameIndexException;
import com.dorrolia.rni.index.NameIndexQuery;
import com.dorrolia.rni.index.NameIndexQueryResult;
import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.rni.index.StandardDateIndex;
import com.dorrolia.rni.index.StandardNameIndex;
import com.dorrolia.rni.index.StandardNameIndexFilter;
import com.dorrolia.rni.index.internal.DateSpecJsonParserUtils;
import com.dorrolia.rni.index.internal.DocJsonParserUtils;
import com.dorrolia.rni.index.internal.IndexQuery;
import com.dorrolia.rni.index.internal.LicenseChecker;
import com.dorrolia.rni.index.internal.NameJsonParserUtils;
import com.dorrolia.rni.index.internal.OracleNameIndexFilter;
import com.dorrolia.rni.index.internal.SimpleNameIndex;
import com.dorrolia.rni.index.internal.SimpleNameIndexStore;
import com.dorrolia.rni.match.InvalidNameException;
import com.dorrolia.rni.match.MatchScorer;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameMatchingException;
import com.dorrolia.rni.match.date.DateSpec;
import com.dorrolia.rni.match.internal.DateMatchResult;
import com.dorrolia.rni.match.internal.ExplicitGender;
import com.dorrolia.rni.match.internal.GlobalTokenCache;
import com.dorrolia.rni.match.internal.LocalTokenCache;
import com.dorrolia.rni.match.internal.Matchable;
import com.dorrolia.rnt.NativeCodeInternalError;
import com.dorrolia.rnt.RNTException;
import com.dorrolia.rosette.RosetteUnsupportedLanguageException;
import com.dorrolia.shaded.com.google.common.util.concurrent.ListenableFuture;
import com.dorrolia.shaded.com.google.common.util.concurrent.ListeningExecutorService;
import com.dorrolia.shaded.com.google.common.util.concurrent.MoreExecutors;
import com.dorrolia.shaded.com.google.common.util.concurrent.SettableFuture;
import com.dorrolia.util.InvalidNamedEntityTypeNameException;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.reflect.Constructor;
import java.text.DecimalFormat;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

/**
 * Command line interface.
 */
@SuppressWarnings({"PMD.AvoidPrintStackTrace", "PMD.AvoidDuplicateLiterals", "PMD.AvoidUsingOctalValues",
    "PMD.AvoidReassigningParameters", "PMD.UseVarargs", "PMD.LooseCoupling", "PMD.AvoidProtectedMethodInFinalClassNotExtending",
    "PMD.NonStaticInitializer"})
public final class RNICLI {
    
    // Ends every report line built by formatMatchResult and formatDocMatchResult, so the report
    // uses the platform's line separator.
    static final String EOL = System.lineSeparator();
    
    // Default field names; nameField starts as the first, and all four are the keys of
    // DEFAULT_MAPPING.
    static final String DEFAULT_NAME_FIELD = "primaryName";
    static final String DEFAULT_MULTI_VALUED_NAME_FIELD = "aka";
    static final String DEFAULT_DATE_FIELD = "dateOfBirth";
    static final String DEFAULT_MULTI_VALUED_DATE_FIELD = "otherDates";
    // Maps each default field name to the Matchable class its values hold; getFieldType reads it
    // and throws for any other name.
    static final Map<String, Class<? extends Matchable>> DEFAULT_MAPPING;
    
    static {
        // A LinkedHashMap keeps the fields in the order they are put below.
        DEFAULT_MAPPING = new LinkedHashMap<>();
        DEFAULT_MAPPING.put(DEFAULT_NAME_FIELD, Name.class);
        DEFAULT_MAPPING.put(DEFAULT_MULTI_VALUED_NAME_FIELD, Name.class);
        DEFAULT_MAPPING.put(DEFAULT_DATE_FIELD, DateSpec.class);
        DEFAULT_MAPPING.put(DEFAULT_MULTI_VALUED_DATE_FIELD, DateSpec.class);
    }
    
    // A double, so the byte counts divided by it in outputPerformance keep their fractions, e.g.
    // 1572864 bytes becomes 1.5.
    static final double MEGABYTE = 1024 * 1024;
    
    static final LanguageCode DEFAULT_LANG_CODE = LanguageCode.UNKNOWN;
    static final LanguageCode DEFAULT_LANG_OF_ORIGIN_CODE = LanguageCode.UNKNOWN;
    // A null region means no region of origin is passed to the name parsers unless one is set
    // elsewhere.
    static final String DEFAULT_REGION_OF_ORIGIN = null;
    static final int DEFAULT_NE_TYPE = NEConstants.NE_TYPE_PERSON;
    // Parsed from the library's string constants so the command-line defaults match the defaults
    // the query classes use.
    static final int DEFAULT_MAX_TO_RETURN = Integer.parseInt(IndexQuery.DEFAULT_MAXIMUM_RESULTS_TO_RETURN_STRING);
    static final double DEFAULT_MINIMUM_MATCH_SCORE = Double.parseDouble(IndexQuery.DEFAULT_MINIMUM_MATCH_SCORE_STRING);
    // Applied by parseArgs only when the platform is Solr and -minimumScoreToCheck was not given.
    static final double DEFAULT_MINIMUM_MATCH_SCORE_SOLR = Double.parseDouble(NameIndexQuery.DEFAULT_MINIMUM_MATCH_SCORE_STRING_SOLR);
    
    // One worker thread and no extra permits by default, so at most one task is queued or running
    // at a time.
    static final int DEFAULT_THREAD_NUM = 1;
    static final int DEFAULT_EXTRA_WORK_PERMITS = 0;
    // Size of the set of largest latencies kept by updateMaxLatencies and printed in the
    // performance report.
    static final int NUM_MAX_LATENCIES = 10;
    
    private final Params mParams;
    // Runs parse, match, index and query tasks; its futures feed actionQueue and its threads run
    // the listeners that complete continuations.
    private final ListeningExecutorService mainExecutor;
    // Bounds the number of queued tasks: maxThreads + extraWorkPermits.
    private final Semaphore workPermits;
    
    // Null when -threads2 is absent or zero; it is passed as is to index queries and filters.
    private final ExecutorService pass2ExecutorService;
    // Null unless -segmentationOracle was given; parseNameLine touches it only when asked to
    // segment.
    private final SegmentationOracle segmentationOracle;
    
    // Either the -report file or System.out; run closes it only in the file case so the console
    // stays open.
    private final PrintStream reportStream;
    // FIFO of futures, one per queued unit of work, each yielding the Action to run on the
    // draining thread; put order is output order.
    private final BlockingQueue<ListenableFuture<Action>> actionQueue = new LinkedBlockingQueue<>();
    
    // Maps a uid string to the truth names for it; loadOracleMap fills it before any dispatcher
    // starts, and the oracle filter and segmentation oracle read it.
    private final Map<String, List<Name>> oracleMap = new HashMap<>();
    
    // Counters below are changed only inside Actions, which run on the one thread draining
    // actionQueue, so no locking is used.
    private long numCompletedOperations;
    // Holds the largest latencies seen; being a set, equal latencies share one entry.
    private TreeSet<Long> maxLatencies = new TreeSet<>();
    // Sum of every measured task time in milliseconds, used for the average in the performance
    // report.
    private long totalLatency;
    // Set by operationSpecificInitialization: matchScorer for pairwise matching, standardFilter
    // for list matching, sharedIndex for create, add and query; the others stay null and run skips
    // closing them.
    private MatchScorer matchScorer;
    private StandardFilter standardFilter;
    private XIndex sharedIndex;
    
    /**
     * Constructs an RNICLI instance with the provided input parameters.
     *
     * @param aParams the parameters to use
     * @throws Exception if an error occurs during initialization
     */
    RNICLI(Params aParams) throws Exception {
        // Parameters are fixed for the instance; every parse, query and dispatch step reads them.
        mParams = aParams;
        // The root directory is set before the config or any index or name parsing is touched.
        Pathnames.setBTRootDirectory(mParams.btRoot);
        if (mParams.config != null) {
            // Loads parameter overrides from the -config file when one is given.
            ParameterProfile.setConfig(new FileInputStream(mParams.config));
        }
        // The listening decorator lets futures take listeners, which scheduleMatch and
        // nameListFuture rely on.
        mainExecutor = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(mParams.maxThreads));
        // Permits equal pool threads plus extra permits, e.g. 4 threads and 2 extras let 6 tasks
        // be outstanding before the dispatcher blocks.
        workPermits = new Semaphore(mParams.maxThreads + mParams.extraWorkPermits);
        if (mParams.pass2Threads > 0) {
            pass2ExecutorService = Executors.newFixedThreadPool(mParams.pass2Threads);
        } else {
            pass2ExecutorService = null;
        }
        if (mParams.useSegmentationOracle) {
            segmentationOracle = new SegmentationOracle();
        } else {
            segmentationOracle = null;
        }
        if (mParams.report != null) {
            // The report file is written as UTF-8.
            reportStream = new PrintStream(mParams.report, "UTF-8");
        } else {
            reportStream = System.out;
        }
    }
    
    // Reads the truth file (pairs of numbers per line) and maps each uid to the names on the referenced lines.
    private void loadOracleMap(final boolean forIndex) {
        // Maps a referenced line number to every uid that points at it, so one name line can serve
        // several uids.
        Map<Long, List<String>> reverseMap = new HashMap<>();
        
        try (BufferedReader oracle = CLIUtils.openFile(mParams.oracleFile)) {
            String line;
            while ((line = oracle.readLine()) != null) {
                // Each truth line holds two tab-separated integers.
                String[] toks = line.split("\t");
                String queryUid;
                Long lineNum;
                try {
                    // A line with fewer than two fields is reported with the same message as an
                    // unparsable number.
                    if (toks.length < 2) {
                        throw new NumberFormatException();
                    }
                    // forIndex swaps the columns: for create, the uid is column 1 and the line
                    // number column 0; otherwise the reverse. Parsing and reprinting the uid
                    // strips leading zeros, so "007" becomes "7" and matches numeric uids.
                    queryUid = Long.toString(Long.parseLong(toks[forIndex ? 1 : 0]));
                    lineNum = Long.parseLong(toks[forIndex ? 0 : 1]);
                } catch (NumberFormatException e) {
                    throw new RuntimeException(String.format("In truth file %s, bad line: '%s'", mParams.oracleFile, line));
                }
                List<String> uids = reverseMap.get(lineNum);
                if (uids == null) {
                    uids = new ArrayList<String>();
                    reverseMap.put(lineNum, uids);
                }
                uids.add(queryUid);
            }
        } catch (IOException e) {
            throw new RuntimeException(String.format("Error while reading truth file %s.", mParams.oracleFile), e);
        }
        // For create the referenced lines are in the query file, otherwise in the input file.
        try (BufferedReader names = CLIUtils.openFile(forIndex ? mParams.query : mParams.in)) {
            // Line numbers start at 1, matching the numbering in the truth file.
            Long lineNum = 1L;
            String line;
            while ((line = names.readLine()) != null) {
                String[] tokens = line.split("\t");
                // A line whose first field is empty is skipped without advancing lineNum, so such
                // lines are not counted.
                if (tokens[0].length() == 0) {
                    continue;
                }
                List<String> uids = reverseMap.get(lineNum);
                // Lines no truth entry refers to are counted but not parsed.
                if (uids == null) {
                    lineNum++;
                    continue;
                }
                
                Name n;
                try {
                    // The segmentation oracle stays off here because it reads oracleMap, which is
                    // still being built; lineNum advances after the call.
                    n = parseNameLine(tokens, false, lineNum++, false);
                } catch (InvalidNamedEntityTypeNameException | InvalidNameException e) {
                    n = null;
                }
                // A null from parseNameLine means the bad name was ignored; here that is fatal
                // because the truth data must be complete.
                if (n == null) {
                    throw new RuntimeException(String.format("Error parsing name in file %s at line %d.", mParams.in, lineNum - 1));
                }
                for (String uid : uids) {
                    // The same parsed Name is shared by every uid that refers to this line.
                    List<Name> nameList = oracleMap.computeIfAbsent(uid, k -> new ArrayList<Name>());
                    NameStringNormalizer.ensureNormalization(n);
                    nameList.add(n);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(String.format("Error while reading names file %s.", mParams.in), e);
        }
    }
    
    /**
     * Parses a name from a line of tokens.
     *
     * @param tokens the tokens to parse
     * @param uidIsLineNum if true, the uid is the line number
     * @param lineNum the line number
     * @param useSegmentationOracle if true, the segmentation oracle will be used
     * @return the parsed name, or null if the name is bad and bad data is ignored
     * @throws InvalidNamedEntityTypeNameException if the entity type cannot be parsed
     */
    Name parseNameLine(String[] tokens, boolean uidIsLineNum, long lineNum, boolean useSegmentationOracle) throws
        InvalidNamedEntityTypeNameException {
        Name n;
        try {
            // Unset fields in the line fall back to the language, origin, entity type and gender
            // from the command line.
            n = CLIUtils.parseNameLine(
                tokens, mParams.langCode, mParams.langOfOrigin, mParams.regionOfOrigin,
                mParams.neType, mParams.gender, uidIsLineNum, lineNum, useSegmentationOracle, mParams.wikiDataOff);
            assert n != null;
            // Completion fills in derived data before the name is indexed, queried or matched.
            n = n.obtainCompletedName();
        } catch (InvalidNameException | ImpossibleNameContentException | RosetteUnsupportedLanguageException e) {
            // Without ignoreBadData the process exits with status 10; with it the line yields
            // null, which callers skip or report.
            System.err.format("Bad name %s at line %d%n", Arrays.toString(tokens), lineNum);
            if (!mParams.ignoreBadData) {
                System.exit(10);
            }
            return null;
        }
        // Only names the oracle judges worth segmenting are changed, using the truth names stored
        // under this line number's string.
        if (useSegmentationOracle && segmentationOracle.shouldTryToSegment(n)) {
            n = segmentationOracle.findBestSegmentation(n, oracleMap.get(String.valueOf(lineNum)));
        }
        return n;
    }
    
    // Chooses the parser by mode; doc mode has no tab-separated form, so it reaches the
    // AssertionError.
    private Matchable parseLine(String[] tokens, boolean uidIsLineNum, long lineNum, boolean useSegmentationOracle) throws
        InvalidNamedEntityTypeNameException {
        switch (mParams.mode) {
            case NAME:
                return parseNameLine(tokens, uidIsLineNum, lineNum, useSegmentationOracle);
            case DATE:
                return CLIUtils.parseDateLine(tokens, uidIsLineNum, lineNum);
            default:
                throw new AssertionError("Unhandled mode?");
        }
    }
    
    /**
     * Parses one JSON line into matchables keyed by field name.
     */
    private Map<String, List<Matchable>> parseJsonLine(String line, boolean uidIsLineNum, long lineNum) throws IOException {
        // Returns the parsed items grouped by the field name each came from, which the doc and
        // name sessions store under that field.
        Map<String, List<Matchable>> items;
        switch (mParams.mode) {
            case NAME:
                items = NameJsonParserUtils.parseJsonNameLine(line, mParams.langCode, mParams.langOfOrigin, mParams.regionOfOrigin,
                    mParams.neType, uidIsLineNum, lineNum);
                break;
            case DATE:
                items = DateSpecJsonParserUtils.parseJsonDateLine(line, uidIsLineNum, lineNum);
                break;
            case DOC:
                items = DocJsonParserUtils.parseJsonDocLine(line, mParams.langCode, mParams.langOfOrigin, mParams.regionOfOrigin,
                    mParams.neType, uidIsLineNum, lineNum);
                break;
            default:
                throw new AssertionError("Unhandled mode?");
        }
        return items;
    }
    
    // Wraps the parsed item in an XQuery carrying the command-line limits; name queries target the
    // configured name field.
    private XQuery parseQueryLine(String[] tokens, boolean uidIsLineNum, long lineNum, boolean useSegmentationOracle) throws
        InvalidNamedEntityTypeNameException {
        switch (mParams.mode) {
            case NAME:
                return newXQuery(parseNameLine(tokens, uidIsLineNum, lineNum, useSegmentationOracle), mParams.nameField);
            case DATE:
                return newXQuery(CLIUtils.parseDateLine(tokens, uidIsLineNum, lineNum));
            default:
                throw new AssertionError("Unhandled mode?");
        }
    }
    
    // Only name mode has a JSON query form.
    private XQuery parseJsonQueryLine(String line, boolean uidIsLineNum, long lineNum) throws IOException {
        switch (mParams.mode) {
            case NAME:
                Map<String, List<Matchable>> names = NameJsonParserUtils.parseJsonNameLine(line, mParams.langCode, mParams.langOfOrigin,
                    mParams.regionOfOrigin, mParams.neType, uidIsLineNum, lineNum);
                // The first field in the parsed map, and the first value in it, becomes the query,
                // and that field name goes with it so queryMany searches the same field.
                if (names.keySet().iterator().hasNext()) {
                    String fieldName = names.keySet().iterator().next();
                    Name value = (Name) names.get(fieldName).get(0);
                    return newXQuery(value, fieldName);
                } else {
                    throw new RuntimeException(String.format("Error while reading names file %s.", mParams.in));
                }
            default:
                throw new AssertionError("Unhandled mode?");
        }
    }
    
    // Wraps one index backend; the methods a backend cannot serve throw a RuntimeException instead
    // of returning.
    private interface XIndex {
        
        INameIndex getINameIndex();
        
        IDocIndex getIDocIndex();
        
        XSession openSession() throws NameIndexException;
        
        void close() throws NameIndexException;
        
        /**
         * Calls back into the query's method for this index kind, so a query built for another
         * mode throws.
         */
        List<XResult> query(XQuery q, ExecutorService s) throws NameIndexException, IOException, NameMatchingException;
        
        /**
         * Returns raw result documents with scores rather than matchables.
         */
        List<JsonXResult> queryMany(XQuery q, String field, ExecutorService s) throws NameIndexException, IOException, NameMatchingException;
    }
    
    // A write session on an index; loaders add items through it and call optimizeCommitClose once
    // after the last add.
    private interface XSession {
        
        void addName(Matchable x) throws NameIndexException;
        
        void addAll(List<? extends Matchable> x) throws NameIndexException;
        
        /**
         * Runs from the final cleanup Action, which the drain reaches only after every earlier add
         * task has finished.
         */
        void optimizeCommitClose() throws NameIndexException, IOException;
        
        void addThings(Map<String, List<Matchable>> x) throws NameIndexException;
    }
    
    // A prepared query that knows how to run against each index kind; only the method matching its
    // own kind does real work.
    private interface XQuery {
        
        Matchable getMatchable();
        
        String getField();
        
        List<XResult> nameQuery(INameIndex index, ExecutorService s) throws NameIndexException, IOException, NameMatchingException;
        
        List<JsonXResult> nameJsonQuery(INameIndex index, ExecutorService s) throws NameIndexException, IOException, NameMatchingException;
        
        List<XResult> dateQuery(StandardDateIndex index, ExecutorService s) throws NameIndexException;
        
        List<XResult> docQuery(IDocIndex index, ExecutorService s) throws NameIndexException, IOException, NameMatchingException;
    }
    
    // One hit: the matched item and its score.
    private static class XResult {
        
        final Matchable matchable;
        final double score;
        
        XResult(Matchable matchable, double score) {
            this.matchable = matchable;
            this.score = score;
        }
    }
    
    // One document hit: the document text and its score.
    private static class JsonXResult {
        
        final String doc;
        final double score;
        
        JsonXResult(String doc, double score) {
            this.doc = doc;
            this.score = score;
        }
    }
    
    /** A collection of matchables that all have one element type, checked on add and on retrieval. */
    private static class MatchableList extends AbstractCollection<Matchable> {
        
        /**
         * The exact class every element must have, used by add and getList.
         */
        final Class<? extends Matchable> eltType;
        final List<Matchable> list;
        
        <T extends Matchable> MatchableList(Class<T> eltType) {
            this.eltType = eltType;
            this.list = new ArrayList<>();
        }
        
        @Override
        public int size() {
            return list.size();
        }
        
        @Override
        public Iterator<Matchable> iterator() {
            return list.iterator();
        }
        
        @Override
        public boolean add(Matchable x) {
            // The cast throws ClassCastException for an element of another type, so a wrong type
            // never enters the list.
            return list.add(eltType.cast(x));
        }
        
        @SuppressWarnings("unchecked")
        public <T> List<T> getList(Class<T> wantEltType) {
            // The check is exact class equality, so asking a Name list for Matchable.class throws
            // even though the types are related.
            if (wantEltType != eltType) {
                throw new RuntimeException(String.format("This MatchableList contains elements of %s not %s.", eltType, wantEltType));
            }
            // Returns the backing list itself, so changes through it show in this collection.
            return (List<T>)list;
        }
    }
    
    // Scores one target against a whole list of candidates; used by match when both a query file
    // and an input file are given.
    private interface StandardFilter {
        
        List<XResult> filterCollection(Matchable target, MatchableList terms, ExecutorService s) throws NameIndexException, NameMatchingException;
        
        void close();
    }
    
    // Actions run only on the draining thread, so they can update the counters without locking.
    @FunctionalInterface
    private interface Action {
        
        /** Returns true if there are further actions we want to wait for, false otherwise. */
        boolean act(PrintStream out) throws Exception;
    }
    
    // Builds an in-memory name index: call loadName for each name, then getIndex once.
    private interface MemoryLoader {
        
        void loadName(Name n) throws NameIndexException;
        
        INameIndex getIndex() throws NameIndexException;
    }
    
    // Adapts a name index; it supports names only, and queryMany ignores its field argument, using
    // the field stored in the query.
    private XIndex newXIndex(final INameIndex index) {
        return new XIndex() {
            
            @Override
            public INameIndex getINameIndex() {
                return index;
            }
            
            @Override
            public IDocIndex getIDocIndex() {
                throw new RuntimeException("There are no docs here, only names.");
            }
            
            @Override
            public XSession openSession() throws NameIndexException {
                // Each call opens a new session on the underlying index.
                return makeXSession(index.openSession());
            }
            
            @Override
            public void close() throws NameIndexException {
                index.close();
            }
            
            @Override
            public List<XResult> query(XQuery q, ExecutorService s) throws NameIndexException, IOException, NameMatchingException {
                return q.nameQuery(index, s);
            }
            
            @Override
            public List<JsonXResult> queryMany(XQuery q, String nameField, ExecutorService s) throws NameIndexException,
                IOException, NameMatchingException {
                return q.nameJsonQuery(index, s);
            }
        };
    }
    
    // Adapts a date index; it has no separate session object, so writes go to the index itself.
    private XIndex newXIndex(final StandardDateIndex index) {
        return new XIndex() {
            
            @Override
            public INameIndex getINameIndex() {
                throw new RuntimeException("There are no names here, only dates.");
            }
            
            @Override
            public IDocIndex getIDocIndex() {
                throw new RuntimeException("There are no docs here, only dates.");
            }
            
            @Override
            public XSession openSession() throws NameIndexException {
                // The index itself backs the session, so closing happens only through close.
                return makeXSession(index);
            }
            
            @Override
            public void close() throws NameIndexException {
                index.close();
            }
            
            @Override
            public List<XResult> query(XQuery q, ExecutorService s) throws NameIndexException {
                return q.dateQuery(index, s);
            }
            
            @Override
            public List<JsonXResult> queryMany(XQuery q, String dateField, ExecutorService s) throws NameIndexException,
                IOException, NameMatchingException {
                // Date indexes have no document form, so multi-field queries yield nothing.
                return new ArrayList<JsonXResult>();
            }
        };
    }
    
    // Adapts a document index; writes need field names, so sessions accept only field maps.
    private XIndex newXIndex(final IDocIndex index) {
        return new XIndex() {
            
            @Override
            public INameIndex getINameIndex() {
                throw new RuntimeException("There are no names here, only docs.");
            }
            
            @Override
            public IDocIndex getIDocIndex() {
                return index;
            }
            
            @Override
            public XSession openSession() throws NameIndexException {
                return makeXSession(index.openSession());
            }
            
            @Override
            public void close() throws NameIndexException {
                index.close();
            }
            
            @Override
            public List<XResult> query(XQuery q, ExecutorService s) throws NameIndexException, IOException, NameMatchingException {
                return q.docQuery(index, s);
            }
            
            @Override
            public List<JsonXResult> queryMany(XQuery q, String docField, ExecutorService s) throws NameIndexException, IOException,
                NameMatchingException {
                // Doc indexes return no JSON results through this path.
                return new ArrayList<JsonXResult>();
            }
        };
    }
    
    // Session for a name index: single adds and lists must hold Name objects; field maps go to
    // addNames.
    private XSession makeXSession(final INameIndexSession session) {
        return new XSession() {
            
            @Override
            public void addName(Matchable x) throws NameIndexException {
                if (!(x instanceof Name)) {
                    throw new RuntimeException("I have a name index, but this isn't a name.");
                }
                session.addName((Name) x);
            }
            
            @Override
            public void optimizeCommitClose() throws NameIndexException {
                // Order matters: optimize and commit before closing so the added names are
                // persisted.
                session.optimize();
                session.commit();
                session.close();
            }
            
            @Override
            public void addThings(Map<String, List<Matchable>> x) throws NameIndexException {
                session.addNames(x);
            }
            
            @Override
            public void addAll(List<? extends Matchable> x) throws NameIndexException {
                // Only the first element is type-checked; a null or empty list skips the check.
                if (x != null && x.size() != 0 && !(x.get(0) instanceof Name)) {
                    throw new RuntimeException("I have a name index, but these aren't names");
                }
                session.addNames((List<Name>) x);
            }
        };
    }
    
    // Session backed directly by a date index; IOExceptions are wrapped so they fit the XSession
    // signature.
    private XSession makeXSession(final StandardDateIndex index) {
        return new XSession() {
            
            @Override
            public void addName(Matchable x) throws NameIndexException {
                try {
                    if (!(x instanceof DateSpec)) {
                        throw new RuntimeException("I have a date index, but this isn't a date.");
                    }
                    index.addDate((DateSpec) x);
                } catch (IOException e) {
                    throw new NameIndexException(e);
                }
            }
            
            @Override
            public void optimizeCommitClose() throws NameIndexException, IOException {
                // Only optimizes; the index is closed later through the XIndex close in run.
                index.optimize();
            }
            
            @Override
            public void addThings(Map<String, List<Matchable>> x) throws NameIndexException {
                try {
                    index.addDates(x);
                } catch (IOException e) {
                    throw new NameIndexException(e);
                }
            }
            
            @Override
            public void addAll(List<? extends Matchable> x) throws NameIndexException {
                // Bulk loading is not available for dates.
                throw new UnsupportedOperationException("addAll not supported on DateIndexes");
            }
        };
    }
    
    // Session for a document index; items must arrive as a field map, as indexJson provides.
    private XSession makeXSession(final IDocIndexSession session) {
        return new XSession() {
            
            @Override
            public void addName(Matchable x) throws NameIndexException {
                throw new RuntimeException("Unsupported operation in DOC mode, field name is expected along with the field value.");
            }
            
            @Override
            public void optimizeCommitClose() throws NameIndexException {
                // Same optimize, commit, close order as the name session.
                session.optimize();
                session.commit();
                session.close();
            }
            
            @Override
            public void addThings(Map<String, List<Matchable>> x) throws NameIndexException {
                session.addDoc(x);
            }
            
            @Override
            public void addAll(List<? extends Matchable> x) throws NameIndexException {
                throw new UnsupportedOperationException("addAll not supported on DocIndexSessions");
            }
        };
    }
    
    // Builds a name query from command-line settings; a value of -1 or below for a limit means the
    // query keeps its own default.
    private XQuery newXQuery(final Name name, final String nameField) {
        final NameIndexQuery query = new NameIndexQuery(name);
        // The threshold becomes the minimum score a result must reach to be returned.
        query.setNameDataMinimumMatchScore(mParams.threshold);
        if (mParams.maxToConsider != -1) {
            query.setMaximumNamesToConsider(mParams.maxToConsider);
        }
        if (mParams.maxToCheck != -1) {
            query.setMaximumNamesToCheck(mParams.maxToCheck);
        }
        // The allowance is set only when positive, so the default -1.0 and zero both leave the
        // query's own value.
        if (mParams.namesToCheckAllowance > 0) {
            query.setNamesToCheckAllowance(mParams.namesToCheckAllowance);
        }
        query.setMaximumResultsToReturn(mParams.maxToReturn);
        // Zero is a valid setting here; only the negative default is skipped, and parseArgs
        // replaces it for Solr.
        if (mParams.minimumScoreToCheck >= 0) {
            query.setMinimumScoreToCheck(mParams.minimumScoreToCheck);
        }
        if (mParams.scoreToCheckRestriction >= 0) {
            query.setScoreToCheckRestriction(mParams.scoreToCheckRestriction);
        }
        // -ignoreNEType turns off entity-type testing, so names of different types can match.
        query.setTestEntityType(!mParams.ignoreNEType);
        return new XQuery() {
            
            @Override
            public Name getMatchable() {
                return name;
            }
            
            @Override
            public String getField() {
                return nameField;
            }
            
            @Override
            public List<XResult> nameQuery(INameIndex index, ExecutorService s) throws NameIndexException, IOException,
                NameMatchingException {
                // Results come back in the index's order and keep it when converted.
                return nameResultList(index.query(query, s));
            }
            
            @Override
            public List<JsonXResult> nameJsonQuery(INameIndex index, ExecutorService s) throws NameIndexException, IOException,
                NameMatchingException {
                return nameResultDocList(index.queryMany(query, nameField, s));
            }
            
            @Override
            public List<XResult> dateQuery(StandardDateIndex index, ExecutorService s) {
                throw new RuntimeException("There are no dates here, only names.");
            }
            
            @Override
            public List<XResult> docQuery(IDocIndex index, ExecutorService s) {
                throw new RuntimeException("There are no docs here, only names.");
            }
            
        };
    }
    
    // Builds a date query; dates take no allowance, restriction or entity-type settings.
    private XQuery newXQuery(final DateSpec date) {
        final DateIndexQuery query = new DateIndexQuery(date);
        query.setDateDataMinimumMatchScore(mParams.threshold);
        query.setMaximumResultsToReturn(mParams.maxToReturn);
        if (mParams.maxToCheck != -1) {
            query.setMaximumDatesToCheck(mParams.maxToCheck);
        }
        if (mParams.maxToConsider != -1) {
            query.setMaximumDatesToConsider(mParams.maxToConsider);
        }
        if (mParams.minimumScoreToCheck >= 0) {
            query.setMinimumScoreToCheck(mParams.minimumScoreToCheck);
        }
        return new XQuery() {
            
            @Override
            public DateSpec getMatchable() {
                return date;
            }
            
            @Override
            public String getField() {
                return null;
            }
            
            @Override
            public List<XResult> nameQuery(INameIndex index, ExecutorService s) {
                throw new RuntimeException("There are no names here, only dates.");
            }
            
            @Override
            public List<JsonXResult> nameJsonQuery(INameIndex index, ExecutorService s) {
                throw new RuntimeException("There are no names here, only dates.");
            }
            
            @Override
            public List<XResult> docQuery(IDocIndex index, ExecutorService s) {
                throw new RuntimeException("There are no docs here, only dates.");
            }
            
            @Override
            public List<XResult> dateQuery(StandardDateIndex index, ExecutorService s) throws NameIndexException {
                List<DateIndexQueryResult> results;
                try {
                    // -1stpassonly runs only the first stage and returns its candidates as
                    // results.
                    if (mParams.firstPassOnly) {
                        results = index.queryFirstPass(query);
                    } else {
                        results = index.query(query);
                    }
                } catch (IOException | RNTException e) {
                    // IOException and native errors are wrapped so callers see one exception type.
                    throw new NameIndexException(e);
                }
                return dateResultList(results);
            }
            
        };
    }
    
    // Converts library results into XResult in the same order, with each result's name and score.
    private List<XResult> nameResultList(Iterable<NameIndexQueryResult> results) {
        List<XResult> rv = new ArrayList<>();
        for (NameIndexQueryResult r : results) {
            rv.add(new XResult(r.getName(), r.getMatchScore()));
        }
        return rv;
    }
    
    // Keeps each document text with its score, in result order.
    private List<JsonXResult> nameResultDocList(Iterable<DocIndexQueryResult> results) {
        List<JsonXResult> rv = new ArrayList<>();
        for (DocIndexQueryResult r : results) {
            rv.add(new JsonXResult(r.getDoc(), r.getMatchScore()));
        }
        return rv;
    }
    
    private List<XResult> dateResultList(Iterable<DateIndexQueryResult> results) {
        List<XResult> rv = new ArrayList<>();
        for (DateIndexQueryResult r : results) {
            rv.add(new XResult(r.getDate(), r.getMatchScore()));
        }
        return rv;
    }
    
    // Doc mode has no list filter, so match in doc mode fails here.
    private StandardFilter newStandardFilter() {
        switch (mParams.mode) {
            case NAME:
                return newStandardNameFilter();
            case DATE:
                return newStandardDateFilter();
            default:
                throw new AssertionError("Unhandled mode?");
        }
    }
    
    // Scores one name against every name in a list using the standard name filter and the pass-2
    // executor.
    private StandardFilter newStandardNameFilter() {
        final StandardNameIndexFilter filter = new StandardNameIndexFilter();
        return new StandardFilter() {
            
            @Override
            public List<XResult> filterCollection(Matchable x, MatchableList matchables, ExecutorService s) throws NameIndexException {
                if (!(x instanceof Name)) {
                    throw new RuntimeException("I have a NameIndexFilter, but these aren't names!");
                }
                // getList throws unless the list was built for Name, which follows from modeClass.
                return nameResultList(filter.filterCollection((Name) x, matchables.getList(Name.class), s));
            }
            
            @Override
            public void close() {
                filter.close();
            }
        };
    }
    
    // Scores dates one by one; the cut-off is the library default minimum, not -threshold, so
    // scheduleQueryList applies the threshold again.
    private StandardFilter newStandardDateFilter() {
        final double minScore = Double.parseDouble(IndexQuery.DEFAULT_MINIMUM_MATCH_SCORE_STRING);
        final MatchScorer scorer = new MatchScorer();
        return new StandardFilter() {
            
            @Override
            public List<XResult> filterCollection(Matchable x, MatchableList matchables, ExecutorService s) {
                if (!(x instanceof DateSpec)) {
                    throw new RuntimeException("I have a DateIndexFilter, but these aren't dates!");
                }
                List<DateIndexQueryResult> rv = new ArrayList<>();
                DateSpec date = (DateSpec) x;
                for (DateSpec candidate : matchables.getList(DateSpec.class)) {
                    // Each candidate is scored against the query date separately; the executor
                    // argument is not needed for dates.
                    DateMatchResult r = scorer.getResult(date, candidate);
                    if (r.getScore() >= minScore) {
                        rv.add(new DateIndexQueryResult(candidate, r));
                    }
                }
                // Sorted by the natural order of DateIndexQueryResult before conversion, so report
                // lines follow that order.
                Collections.sort(rv);
                return dateResultList(rv);
            }
            
            @Override
            public void close() {
                scorer.close();
            }
        };
    }
    
    // The loader reads the gazetteer on the calling thread and writes into the name index; a
    // non-name index throws from getINameIndex.
    private void indexFromGazetteer(final XIndex index, final String gazetteerPath) throws NameIndexException, RNTException, IOException {
        LoadIndexFromGazetteer gazetteerLoader = new LoadIndexFromGazetteer();
        gazetteerLoader.process(new File(gazetteerPath), index.getINameIndex());
    }
    
    private void drainActionQueue(PrintStream out) throws Exception {
        // take blocks until the next future is queued and get waits for its task, so actions run
        // in queue order; a failed task or exception Action throws out of here and the loop stops
        // at the first Action returning false.
        while (actionQueue.take().get().act(out)) {
            // make sonar happy empty body
        }
        
    }
    
    /** Schedule a  function for evaluation in mainExecutor, then put the future for the result at a
     * slot in the queue for later disposition.
     * @param task the function to run.
     */
    private void nextTask(final Callable<Action> task) throws InterruptedException {
        // Acquiring before submitting blocks the dispatcher while all permits are held, which
        // bounds memory used by queued tasks; the permit is released after the task returns its
        // Action.
        workPermits.acquire();
        actionQueue.put(mainExecutor.submit(() -> {
            Action rv = task.call();
            workPermits.release();
            return rv;
        }));
    }
    
    /** Put an already completed action in the queue. */
    private void nextAction(Action action) throws InterruptedException {
        // Takes no permit because no work remains to be done.
        final SettableFuture<Action> future = SettableFuture.create();
        future.set(action);
        actionQueue.put(future);
    }
    
    /** Create a future for an action, put the future in the queue, and return the future
     * so we can decide what to do with it. Grabs a work permit, which the code that resolves
     * the future releases.
     * @return a future to be resolved.
     */
    private SettableFuture<Action> nextContinuation() throws InterruptedException {
        // The empty future is queued before any work starts so its output keeps its place in the
        // order.
        final SettableFuture<Action> continuation = SettableFuture.create();
        workPermits.acquire();
        actionQueue.put(continuation);
        return continuation;
    }
    
    /** Similar signature to nextAction.
     * @param e exception to enqueue.
     */
    private void nextException(Exception e) throws InterruptedException {
        // The exception is thrown by the draining thread when it reaches this entry, after all
        // earlier entries.
        nextAction(exceptionAction(e));
    }
    
    private void finishTasks() throws InterruptedException {
        // The FINISH Action returns false, which ends drainActionQueue.
        nextAction(FINISH);
    }
    
    private void finishTasks(final Callable<Void> cleanup) throws InterruptedException {
        // The cleanup runs on the draining thread only after every earlier Action, so all queued
        // adds have finished before it; returning false then ends the drain.
        nextAction(out -> {
            cleanup.call();
            return false;
        });
    }
    
    // CONTINUE is returned for skipped lines: the drain keeps going but nothing is written or
    // counted.
    private static final Action CONTINUE = out -> true;
    private static final Action FINISH = out -> false;
    
    // Returns an Action that appends the text and counts the operations when drained;
    // completedOperations is the number of comparisons covered, e.g. the size of the right list in
    // list matching.
    private Action outputAction(final int completedOperations, final long timeElapsed, final CharSequence chars) {
        return out -> {
            out.append(chars);
            numCompletedOperations += completedOperations;
            if (mParams.runPerf) {
                updateMaxLatencies(timeElapsed);
            }
            return true;
        };
    }
    // Same as the version above but writes nothing, for results below threshold or index adds.
    private Action outputAction(final int completedOperations, final long timeElapsed) {
        return out -> {
            numCompletedOperations += completedOperations;
            if (mParams.runPerf) {
                updateMaxLatencies(timeElapsed);
            }
            return true;
        };
    }
    // Keeps the NUM_MAX_LATENCIES largest values: with ten stored and the smallest 3 ms, a new 7
    // ms replaces 3 ms while a new 2 ms is dropped; totalLatency takes every value.
    private void updateMaxLatencies(final long timeElapsed) {
        totalLatency += timeElapsed;
        if (maxLatencies.size() < NUM_MAX_LATENCIES) {
            maxLatencies.add(timeElapsed);
        } else if (timeElapsed > maxLatencies.first()) {
            maxLatencies.remove(maxLatencies.first());
            maxLatencies.add(timeElapsed);
        }
    }
    // Throws the saved exception when drained, ending the run with it.
    private Action exceptionAction(final Exception e) {
        return out -> {
            throw e;
        };
    }
    
    /** Schedule a callable in the executor, and return the future. */
    private <T> ListenableFuture<T> future(final Callable<T> task) {
        // Parse tasks go through here without taking a permit.
        return mainExecutor.submit(task);
    }
    
    /** Schedule a runnable in the main executor. */
    private void schedule(Runnable task) {
        // Used to register listeners from a pool thread rather than the dispatcher thread.
        mainExecutor.execute(task);
    }
    
    // Builds one tab-separated report line: uid, uid, score, weight 1.0, first data, " matched ",
    // second data, then four optional columns, e.g. "3\t17\t0.92\t1.0\tJohn Smith\t matched \tJon
    // Smith".
    private static String formatMatchResult(final Matchable n1, final Matchable n2, final double score, boolean includeNormalized) {
        final double weight = 1.0;
        StringBuilder sb = new StringBuilder();
        sb.append(n1.getUID()).append("\t").append(n2.getUID()).append("\t").append(score).append("\t").append(weight).append("\t")
            .append(n1.dataToString()).append("\t").append(" matched ").append("\t").append(n2.dataToString());
        if (includeNormalized) {
            sb.append("\t").append(normalizedOrEmpty(n1));
            sb.append("\t").append(latnOrEmpty(n1));
            sb.append("\t").append(normalizedOrEmpty(n2));
            sb.append("\t").append(latnOrEmpty(n2));
        }
        sb.append(EOL);
        return sb.toString();
    }
    
    // Non-names and names without normalized data give an empty string, so every line keeps the
    // same column count.
    private static String normalizedOrEmpty(final Matchable m) {
        return (m instanceof Name && ((Name) m).haveNormalizedData()) ? ((Name) m).getNormalizedData() : "";
    }
    
    private static String latnOrEmpty(final Matchable m) {
        return (m instanceof Name && ((Name) m).haveLatnData()) ? ((Name) m).getLatnData() : "";
    }
    
    // Document results carry no uids here, so both id columns hold "1" and the second data column
    // is the document text.
    private static String formatDocMatchResult(final Matchable n1, final String n2, final double score) {
        final double weight = 1.0;
        StringBuilder sb = new StringBuilder();
        sb.append("1").append("\t").append("1").append("\t").append(score).append("\t").append(weight).append("\t")
            .append(n1.dataToString()).append("\t").append(" matched ").append("\t").append(n2).append(EOL);
        return sb.toString();
    }
    
    /**
     * @param args The command line operation.
     * @throws Exception If something goes wrong.
     */
    public static void main(final String[] args) throws Exception {
        // usage exits the process, so a bare call never reaches parseArgs.
        if (args.length < 1) {
            System.err.println("No arguments given \n");
            usage(1);
        }
        Params inParams = parseArgs(args);
        RNICLI rnicli = new RNICLI(inParams);
        rnicli.run();
    }
    
    // Chooses the first-look-only clumping filter for -1stpassonly, otherwise the standard filter,
    // and wraps it with the oracle filter when -oracle is set.
    private INameIndexFilter createFilter() {
        final INameIndexFilter filter;
        if (mParams.firstPassOnly) {
            filter = new ClumpingNameIndexFilter();
        } else {
            filter = new StandardNameIndexFilter();
        }
        if (mParams.useOracle) {
            final OracleNameIndexFilter.Oracle oracle = new OracleNameIndexFilter.Oracle() {
                
                @Override
                public Collection<Name> revealTruth(NameIndexQuery nameIndexQuery) {
                    // Truth names come from oracleMap under the query name's uid; a uid with no
                    // truth entry yields null.
                    return oracleMap.get(nameIndexQuery.getName().getUID());
                }
            };
            final Comparator<Name> comparator = new Comparator<Name>() {
                
                @Override
                public int compare(Name a, Name b) {
                    // Names are ordered by their uid strings, so "10" sorts before "9".
                    return a.getUID().compareTo(b.getUID());
                }
            };
            return new OracleNameIndexFilter(oracle, comparator, filter);
        } else {
            return filter;
        }
    }
    
    // Opens the Lucene name index for create, add or query; create refuses a path that already
    // holds an index.
    private INameIndex openSharedIndex() throws NameIndexException {
        switch (mParams.func) {
            case CREATE: {
                if (StandardNameIndex.exists(mParams.index)) {
                    throw new NameIndexException("Error on attempt to overwrite existing index at " + mParams.index);
                }
                // Create uses default data-model flags.
                IndexStoreDataModelFlags flags = new IndexStoreDataModelFlags();
                System.out.println("Creating new index in " + mParams.index);
                return StandardNameIndex.createWithFilter(mParams.index, flags, createFilter());
            }
            case ADD: {
                System.out.println("Adding names to index in " + mParams.index);
                return StandardNameIndex.openWithFilter(mParams.index, createFilter());
            }
            case QUERY: {
                return StandardNameIndex.openWithFilter(mParams.index, createFilter());
            }
            default: {
                throw new AssertionError("missing case for " + mParams.func);
            }
        }
    }
    
    // Builds an in-memory Lucene index through one session opened in the constructor.
    private static class LuceneMemoryLoader implements MemoryLoader {
        
        INameIndex index;
        INameIndexSession session;
        
        LuceneMemoryLoader(IndexStoreDataModelFlags flags, INameIndexFilter filter) throws NameIndexException {
            index = StandardNameIndex.createMemory(flags, filter);
            session = index.openSession();
        }
        
        @Override
        public void loadName(Name n) throws NameIndexException {
            session.addName(n);
        }
        
        @Override
        public INameIndex getIndex() throws NameIndexException {
            // Optimize, commit and close make the added names visible to queries; calling getIndex
            // twice would use a closed session.
            session.optimize();
            session.commit();
            session.close();
            return index;
        }
    }
    
    // Builds an index that returns the loaded names as fixed results, independent of the query
    // text.
    private static class FixedMemoryLoader implements MemoryLoader {
        
        IndexStoreDataModelFlags flags;
        INameIndexFilter filter;
        List<NameIndexQueryResult> fixedResults = new ArrayList<>();
        
        FixedMemoryLoader(IndexStoreDataModelFlags flags, INameIndexFilter filter) {
            this.flags = flags;
            this.filter = filter;
        }
        
        @Override
        public void loadName(Name n) {
            // Scores fall as names are added: the first gets 0.1 + 890000/1000000 = 0.99, the
            // thousandth 0.1 + 890000/1000999, about 0.989.
            fixedResults.add(new NameIndexQueryResult(n, 0.1 + 890000.0 / (1000000 + fixedResults.size())));
        }
        
        @Override
        public INameIndex getIndex() {
            final int totalHits = fixedResults.size();
            // Reports five times as many documents as hits, e.g. 200 names give 1000 documents for
            // computing how many to consider.
            final int numDocs = totalHits * 5;
            return new SimpleNameIndex(numDocs, flags, filter, query -> {
                int maxToConsider = query.computeMaximumNamesToConsider(numDocs);
                List<NameIndexQueryResult> results = fixedResults;
                // When the query allows fewer candidates than loaded names, only the leading,
                // highest-scored ones are returned as a view of the list.
                if (maxToConsider < totalHits) {
                    results = results.subList(0, maxToConsider);
                }
                return new SimpleNameIndexStore.Result(totalHits, results);
            });
        }
    }
    
    // Kinds of in-memory index, chosen by the URL given with -platform memory.
    private enum MemoryType {
        LUCENE {
            @Override
            MemoryLoader makeLoader(IndexStoreDataModelFlags flags, INameIndexFilter filter) throws NameIndexException {
                return new LuceneMemoryLoader(flags, filter);
            }
        },
        
        FIXED {
            @Override
            MemoryLoader makeLoader(IndexStoreDataModelFlags flags, INameIndexFilter filter) {
                return new FixedMemoryLoader(flags, filter);
            }
        };

        abstract MemoryLoader makeLoader(IndexStoreDataModelFlags flags, INameIndexFilter filter) throws NameIndexException;
        
        /**
         * Matches case-insensitively against the lower-case names "lucene" and "fixed"; an unknown
         * name gives null.
         */
        static MemoryType lookup(String name) {
            for (MemoryType x : values()) {
                if (x.toString().equalsIgnoreCase(name)) {
                    return x;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    // Reads a tab-separated names file named by -index, not a directory, into an in-memory index
    // of the type named by the platform URL.
    private INameIndex openMemoryIndex() throws IOException, InvalidNamedEntityTypeNameException, NameIndexException {
        assert mParams.func == Func.QUERY;
        MemoryType type = MemoryType.lookup(mParams.platformUrl);
        if (type == null) {
            System.err.format("Unknown memory index type: '%s'%n", mParams.platformUrl);
            System.exit(1);
            return null; // not reached.
        }
        try (BufferedReader input = CLIUtils.openFile(mParams.index)) {
            System.out.format("Loading memory index of type '%s' from %s%n", type, mParams.index);
            MemoryLoader loader = type.makeLoader(new IndexStoreDataModelFlags(), createFilter());
            long lineNum = 1;
            while (true) {
                // Null from nextNameLine marks end of input.
                String[] tokens = CLIUtils.nextNameLine(input);
                if (tokens == null) {
                    break;
                }
                // Bad lines come back null when ignoreBadData is set and are skipped; line numbers
                // still advance.
                Name parsed = parseNameLine(tokens, false, lineNum++, false);
                if (parsed != null) {
                    loader.loadName(parsed.obtainCompletedName());
                }
            }
            final INameIndex index;
            index = loader.getIndex();
            System.out.format("Collecting garbage...%n");
            // Requests a garbage collection after loading, before queries run.
            System.gc();
            System.out.format("Finished loading index.%n");
            return index;
        }
    }
    
    // Opens the date index for create, add or query; create refuses a path that already holds one.
    private StandardDateIndex openStandardDateIndex() throws NameIndexException, RNTException {
        switch (mParams.func) {
            case CREATE: {
                if (StandardDateIndex.exists(mParams.index)) {
                    throw new NameIndexException("Error on attempt to overwrite existing index at " + mParams.index);
                }
                System.out.println("Creating new index in " + mParams.index);
                return StandardDateIndex.create(mParams.index);
            }
            case ADD: {
                System.out.println("Adding names to index in " + mParams.index);
                return StandardDateIndex.open(mParams.index);
            }
            case QUERY: {
                return StandardDateIndex.open(mParams.index);
            }
            default: {
                throw new AssertionError("missing case for " + mParams.func);
            }
        }
    }
    
    // Loads the embedded Solr index class by name so it is needed only at run time; create refuses
    // an existing path, and any failure to load or construct it exits with status 1.
    private INameIndex openEmbeddedSolr() throws NameIndexException {
        if (mParams.func == Func.CREATE && new File(mParams.index).exists()) {
            throw new NameIndexException("Error on attempt to overwrite existing index at " + mParams.index);
        }
        // Sets the Solr home system property before the index is constructed.
        System.setProperty("solr.solr.home", mParams.solrHome);
        final INameIndex solrIndex;
        try {
            final Class<?> solrNameIndexClass = Class.forName("com.dorrolia.rni.index.internal.SolrPlugInNameIndex");
            // Looks up a constructor taking Params; mParams.getClass() is Params since the class
            // is not subclassed here.
            final Constructor<?> constructor = solrNameIndexClass.getConstructor(mParams.getClass());
            solrIndex = (INameIndex) constructor.newInstance(mParams);
        } catch (Throwable e) { // NOPMD
            System.err.println("Failed to instantiate SolrPlugInNameIndex; perhaps the solr-connector jar is not in the classpath");
            e.printStackTrace();
            System.exit(1);
            return null; // not reached.
        }
        System.out.println("Connecting to Solr server at " + mParams.solrHome);
        return solrIndex;
    }
    
    // Loads the Solr cloud name index by reflection from a URL other than "local"; any failure
    // exits with status 1.
    private INameIndex openSharedSolr() throws NameIndexException {
        final INameIndex solrIndex;
        try {
            final Class<?> solrNameIndexClass = Class.forName("com.dorrolia.rni.index.internal.SolrCloudEvaluationNameIndex");
            final Constructor<?> constructor = solrNameIndexClass.getConstructor(Params.class);
            solrIndex = (INameIndex) constructor.newInstance(mParams);
        } catch (Throwable e) { // NOPMD
            System.err.println("Failed to instantiate Solr cloud SolrNameIndex; perhaps the solr-connector jar is not in the classpath");
            e.printStackTrace();
            System.exit(1);
            return null; // not reached
        }
        System.out.format("Connecting to Solr server at %s %s", mParams.solrHome, mParams.platformUrl);
        return solrIndex;
    }
    
    // Loads the Solr cloud document index by reflection; any failure exits with status 1.
    private IDocIndex openDocSharedSolr() {
        final IDocIndex solrIndex;
        try {
            final Class<?> solrDocIndexClass = Class.forName("com.dorrolia.rni.index.internal.SolrCloudEvaluationDocIndex");
            final Constructor<?> constructor = solrDocIndexClass.getConstructor(Params.class);
            solrIndex = (IDocIndex) constructor.newInstance(mParams);
        } catch (Throwable e) { // NOPMD
            System.err.println("Failed to instantiate Solr cloud SolrCloudEvaluationDocIndex; perhaps the solr-connector jar is not in the classpath");
            e.printStackTrace();
            System.exit(1);
            return null; // not reached
        }
        System.out.format("Connecting to Solr server at %s %s", mParams.solrHome, mParams.platformUrl);
        return solrIndex;
    }
    
    // Loads the Elasticsearch name index by reflection; any failure exits with status 1.
    private INameIndex openElasticIndex() throws NameIndexException {
        final INameIndex esIndex;
        try {
            final Class<?> esNameIndexClass = Class.forName("com.dorrolia.rni.index.internal.ESPluginNameIndex");
            final Constructor<?> constructor = esNameIndexClass.getConstructor(Params.class);
            esIndex = (INameIndex) constructor.newInstance(mParams);
        } catch (Throwable e) { // NOPMD
            System.err.println("Failed to instantiate ElasticSearch NameIndex; perhaps no esXXX-embedded-test jar is in the classpath");
            e.printStackTrace();
            System.exit(1);
            return null; // not reached.
        }
        System.out.format("Connecting to Elasticsearch: %s%n", esIndex);
        return esIndex;
    }

    // Loads the OpenSearch name index by reflection; any failure exits with status 1.
    private INameIndex openOpenSearchIndex() {
        final INameIndex osIndex;
        try {
            final Class<?> osNameIndexClass = Class.forName("com.dorrolia.rni.index.internal.OSPluginNameIndex");
            final Constructor<?> constructor = osNameIndexClass.getConstructor(Params.class);
            osIndex = (INameIndex) constructor.newInstance(mParams);
        } catch (Throwable e) { // NOPMD
            System.err.println("Failed to instantiate OpenSearch NameIndex; perhaps no osXXX-embedded-test jar is in the classpath");
            e.printStackTrace();
            System.exit(1);
            return null; // not reached.
        }
        System.out.format("Connecting to OpenSearch: %s%n", osIndex);
        return osIndex;
    }

    // Picks a loading path: no input file creates an empty index, .xml loads a gazetteer, .jsonl
    // loads JSON lines, and other files load per line or in batches when bulk is set.
    private void launchLoadDispatcher(final XIndex index) throws IOException, InterruptedException, NameIndexException, RNTException {
        if (mParams.in == null) {
            assert mParams.func == Func.CREATE;
            System.out.println("Created a Rosette Name Index");
            finishTasks();
        } else if (mParams.in.toLowerCase(Locale.ROOT).endsWith(".xml")) {
            // The gazetteer is loaded synchronously on the main thread before FINISH is queued,
            // with no dispatcher thread.
            indexFromGazetteer(index, mParams.in);
            finishTasks();
        } else if (mParams.in.toLowerCase(Locale.ROOT).endsWith(".jsonl")) {
            // The .jsonl check comes before bulk, so JSON input is never batched even for
            // Elasticsearch or OpenSearch.
            launchLoadDispatcherAbstract(index, CLIUtils::nextJsonLine, this::indexJson);
        } else if (mParams.bulk){
            launchBulkLoadDispatcherAbstract(index, CLIUtils::nextNameLine, this::indexBulk);
        } else {
            launchLoadDispatcherAbstract(index, CLIUtils::nextNameLine, this::index);
        }
    }

    private void launchLoadDispatcherAbstract(
        final XIndex index,
        final LambdaExceptionUtil.FunctionWithException<BufferedReader, String[], IOException> readLineFunc,
        final LambdaExceptionUtil.TriFunctionWithTriExceptions<Long, String[], XSession, Action, IOException, NameIndexException, InvalidNamedEntityTypeNameException> indexFunc)
        throws IOException, NameIndexException {
        // The reader and one session are shared by every index task; tasks from all pool threads
        // add through the same session.
        final BufferedReader input = CLIUtils.openFile(mParams.in);
        final XSession session = index.openSession();
        Thread th = new Thread("Load Dispatcher") {

            @Override
            public void run() {
                try {

                    // Line numbers start at 1 and count lines as returned by the read function.
                    long count = 1;
                    String[] data;

                    while ((data = readLineFunc.apply(input)) != null) {
                        final long lineNum = count++;
                        final String[] lineData = data;
                        // lineNum and lineData are copied to finals so each task keeps its own
                        // line.
                        nextTask(() -> indexFunc.apply(lineNum, lineData, session));
                    }

                    input.close();

                    // The optimize and close run last on the draining thread, after every add
                    // task's Action was drained.
                    finishTasks(() -> {
                        if (mParams.func == Func.CREATE) {
                            System.out.println("Used contents of " + mParams.in + " to create a Rosette Name Index");
                        } else {
                            System.out.println("Added contents of " + mParams.in + " to the Rosette Name Index");
                        }
                        System.out.println("optimizing");
                        session.optimizeCommitClose();
                        return null;
                    });
                } catch (Throwable t) {
                    // Any failure in the dispatcher ends the process with status 10, since the
                    // main thread would otherwise wait forever on the queue.
                    t.printStackTrace();
                    System.exit(10);
                }
            }
        };
        // A daemon thread does not keep the JVM alive; the main thread's drain decides when the
        // run ends.
        th.setDaemon(true);
        th.start();
    }


    // Like launchLoadDispatcherAbstract but groups lines into maps of line number to fields and
    // hands each map to one task.
    private void launchBulkLoadDispatcherAbstract(
        final XIndex index,
        final LambdaExceptionUtil.FunctionWithException<BufferedReader, String[], IOException> readLineFunc,
        final LambdaExceptionUtil.BiFunctionWithTriExceptions<Map<Long, String[]>, XSession, Action, IOException, NameIndexException, InvalidNamedEntityTypeNameException> indexFunc)
        throws IOException, NameIndexException {
        final BufferedReader input = CLIUtils.openFile(mParams.in);
        final XSession session = index.openSession();
        Thread th = new Thread("Load Dispatcher") {
            
            @Override
            public void run() {
                try {
                    
                    long count = 1;
                    String[] data;
                    // Reused across batches; each full batch is copied before it is cleared.
                    Map<Long, String[]> lineNumToData = new HashMap<>();

                    while ((data = readLineFunc.apply(input)) != null) {
                        final long lineNum = count++;
                        lineNumToData.put(lineNum, data);
                        // A batch is sent once it exceeds 100,000 lines, e.g. 250,000 lines give
                        // batches of 100,001, 100,001 and 49,998.
                        if (lineNumToData.size() > 100_000) {
                            // The copy, with copied field arrays, lets the task keep its data
                            // while this map is cleared and refilled.
                            Map<Long, String[]> copy = new HashMap<>();
                            for (Map.Entry<Long, String[]> entry : lineNumToData.entrySet()) {
                                copy.put(entry.getKey(), Arrays.copyOf(entry.getValue(), entry.getValue().length));
                            }
                            nextTask(() -> indexFunc.apply(copy, session));
                            lineNumToData.clear();
                        }
                    }

                    if (lineNumToData.size() > 0) {
                        // The last partial batch is handed over without copying because the map is
                        // not touched again.
                        nextTask(() -> indexFunc.apply(lineNumToData, session));
                    }

                    input.close();

                    finishTasks(() -> {
                        if (mParams.func == Func.CREATE) {
                            System.out.println("Used contents of " + mParams.in + " to create a Rosette Name Index");
                        } else {
                            System.out.println("Added contents of " + mParams.in + " to the Rosette Name Index");
                        }
                        System.out.println("optimizing");
                        session.optimizeCommitClose();
                        return null;
                    });
                } catch (Throwable t) {
                    t.printStackTrace();
                    System.exit(10);
                }
            }
        };
        th.setDaemon(true);
        th.start();
    }

    // Parses one line and adds it through the session; with an oracle each item's uid is its line
    // number, matching how truth lines refer to names.
    private Action index(long lineNum, String[] tokens, XSession session) throws InvalidNamedEntityTypeNameException, NameIndexException {
        final Matchable name = parseLine(tokens, mParams.useOracle, lineNum, mParams.useSegmentationOracle);
        if (name == null) {
            System.err.format("Error with indexing data on line %s%n", lineNum);
            return CONTINUE;
        }
        try {
            // Timing covers only the add, not the parse.
            long start = System.currentTimeMillis();
            session.addName(name);
            final long time = System.currentTimeMillis() - start;
            return outputAction(1, time);
        } catch (ImpossibleNameContentException | NativeCodeInternalError e) {
            Throwable ex = e;
            final String msg = String.format("Error with indexing '%s' on line %s", name.dataToString(), name.getUID());
            if (mParams.ignoreBadData) {
                System.err.println(msg + ": " + ex);
                return CONTINUE;
            } else {
                throw new NameIndexException(msg, ex);
            }
        }
    }

    // Parses a batch in the map's iteration order, which is a HashMap's order and not necessarily
    // file order, and adds it with one addAll.
    private Action indexBulk(Map<Long, String[]> lines, XSession session) throws InvalidNamedEntityTypeNameException, NameIndexException {
        List<Matchable> names = new ArrayList<>();
        for (Map.Entry<Long, String[]> e : lines.entrySet()) {
            // A line that fails to parse is reported and skipped; the rest of the batch is still
            // added.
            Matchable name = parseLine(e.getValue(), mParams.useOracle, e.getKey(), mParams.useSegmentationOracle);
            if (name == null) {
                System.err.format("Error with indexing data on line %s%n", e.getKey());
                continue;
            }
            names.add(name);
        }
        try {
            long start = System.currentTimeMillis();
            session.addAll(names);
            final long time = System.currentTimeMillis() - start;
            // The whole batch counts as one completed operation and one latency sample.
            return outputAction(1, time);
        } catch (ImpossibleNameContentException | NativeCodeInternalError e) {
            Throwable ex = e;
            final String msg = String.format("Error with bulk indexing");
            // When ignored, the whole batch is dropped, not just the bad item.
            if (mParams.ignoreBadData) {
                System.err.println(msg + ": " + ex);
                return CONTINUE;
            } else {
                throw new NameIndexException(msg, ex);
            }
        }
    }
    
    // Each read returns the JSON line as the first element; an empty array means no line content.
    private Action indexJson(long lineNum, String[] lines, XSession session) throws NameIndexException, IOException {
        if (lines.length == 0) {
            System.err.format("Error with indexing data on line %s%n", lineNum);
            return CONTINUE;
        }
        // The parsed map groups items by field, which the session stores together as one entry.
        final Map<String, List<Matchable>> things = parseJsonLine(lines[0], mParams.useOracle, lineNum);
        if (things != null && !things.isEmpty()) {
            try {
                long start = System.currentTimeMillis();
                session.addThings(things);
                final long time = System.currentTimeMillis() - start;
                return outputAction(1, time);
            } catch (ImpossibleNameContentException | NativeCodeInternalError e) {
                Throwable ex = e;
                final String msg = String.format("Error with indexing data on line %s%n", lineNum);
                if (mParams.ignoreBadData) {
                    System.err.println(msg + ": " + ex);
                    return CONTINUE;
                } else {
                    throw new NameIndexException(msg, ex);
                }
            }
        } else {
            // A line parsing to nothing is reported and skipped whatever ignoreBadData says.
            System.err.format("Error with indexing data on line %s%n", lineNum);
            return CONTINUE;
        }
    }

    // Query files ending in .jsonl are read as JSON queries, others as tab-separated lines.
    private void launchQueryDispatcher(final XIndex index) throws IOException {
        if (mParams.query.toLowerCase(Locale.ROOT).endsWith(".jsonl")) {
            launchQueryDispatcherAbstract(index, CLIUtils::nextJsonLine, this::queryJsonLine);
        } else {
            launchQueryDispatcherAbstract(index, CLIUtils::nextNameLine, this::query);
        }
    }

    // Reads queries and queues one task each; the index is not closed here but by run after the
    // drain.
    private void launchQueryDispatcherAbstract(
        final XIndex index,
        final LambdaExceptionUtil.FunctionWithException<BufferedReader, String[], IOException> readLineFunc,
        final LambdaExceptionUtil.TriFunctionWithException<Long, String[], XIndex, Action, Exception> queryFunc) throws IOException {

        final BufferedReader input = CLIUtils.openFile(mParams.query);

        Thread th = new Thread("Query Dispatcher") {
            
            @Override
            public void run() {
                try {

                    long count = 1;
                    String[] data;
                    while ((data = readLineFunc.apply(input)) != null) {
                        final long lineNum = count++;
                        final String[] lineData = data;
                        nextTask(() -> queryFunc.apply(lineNum, lineData, index));
                    }

                    input.close();

                    // FINISH is queued after all query tasks, so the drain ends after their
                    // output.
                    finishTasks();
                } catch (Throwable t) {
                    t.printStackTrace();
                    System.exit(10);
                }
            }
        };
        th.setDaemon(true);
        th.start();
    }

    // Runs one query and turns its hits into report text, one line per hit in the index's result
    // order.
    private Action query(long lineNum, String[] tokens, XIndex index) throws Exception {
        final XQuery query = parseQueryLine(tokens, mParams.useOracle, lineNum, mParams.useSegmentationOracle);
        Matchable name = query.getMatchable();
        // In name mode a null name arrives only with ignoreBadData, since parseNameLine exits
        // otherwise.
        if (name == null && mParams.ignoreBadData) {
            System.err.format("Error with query data on line %s%n", lineNum);
            return CONTINUE;
        }
        List<XResult> results = null;
        Exception ex = null;
        boolean ignorable = true;
        long start = System.currentTimeMillis();
        try {
            // pass2ExecutorService may be null, leaving the second look to the index's own
            // handling.
            results = index.query(query, pass2ExecutorService);
        } catch (ImpossibleNameContentException e) {
            ex = e;
        } catch (Exception e) {
            ex = e;
            ignorable = false;
        }
        final long time = System.currentTimeMillis() - start;
        if (ex != null) {
            String msg = String.format("Error with query '%s' on line %s", name.dataToString(), name.getUID());
            if (mParams.ignoreBadData && ignorable) {
                System.err.println(msg + ": " + ex);
                return CONTINUE;
            } else {
                throw new Exception(msg, ex); //NOPMD
            }
        }
        StringBuilder s = new StringBuilder();
        for (XResult fr : results) {
            s.append(formatMatchResult(name, fr.matchable, fr.score, mParams.includeNormalizedNames));
        }
        return outputAction(1, time, s);
    }

    // Runs one JSON query against its field and reports each returned document with its score.
    private Action queryJsonLine(long lineNum, String[] lines, XIndex index) throws Exception {
        if (lines.length == 0) {
            System.err.format("Error with query data on line %s%n", lineNum);
            return CONTINUE;
        }
        final XQuery query = parseJsonQueryLine(lines[0], mParams.useOracle, lineNum);
        Matchable thing = query.getMatchable();
        if (thing == null && mParams.ignoreBadData) {
            System.err.format("Error with query data on line %s%n", lineNum);
            return CONTINUE;
        }
        List<JsonXResult> results = new ArrayList<>();
        Exception ex = null;
        boolean ignorable = true;
        long start = System.currentTimeMillis();
        try {
            // The field read from the JSON line selects where the index searches.
            results = index.queryMany(query, query.getField(), pass2ExecutorService);
        } catch (ImpossibleNameContentException e) {
            ex = e;
        } catch (Exception e) {
            ex = e;
            ignorable = false;
        }
        final long time = System.currentTimeMillis() - start;
        if (ex != null) {
            String msg = String.format("Error with query '%s' on line %s", thing.dataToString(), thing.getUID());
            if (mParams.ignoreBadData && ignorable) {
                System.err.println(msg + ": " + ex);
                return CONTINUE;
            } else {
                throw new Exception(msg, ex); //NOPMD
            }
        }
        StringBuilder s = new StringBuilder();
        for (JsonXResult fr : results) {
            s.append(formatDocMatchResult(thing, fr.doc, fr.score));
        }
        return outputAction(1, time, s);
    }

    // Reads both files' match sets in step; each left name is matched against the whole
    // corresponding right set, parsed into one list.
    private void launchQueryListDispatcher() throws IOException {
        final BufferedReader leftInput = CLIUtils.openFile(mParams.query);
        final BufferedReader rightInput = CLIUtils.openFile(mParams.in);

        Thread th = new Thread("Query List Dispatcher") {

            @Override
            public void run() {
                try {

                    long leftCount = 1;
                    long rightCount = 1;
                    List<String[]> leftSet;
                    List<String[]> rightSet;

                    while (true) {
                        leftSet = CLIUtils.nextMatchSet(leftInput);
                        rightSet = CLIUtils.nextMatchSet(rightInput);
                        // Stops when either file runs out; a leftover set in the other file is
                        // queued as an exception.
                        if (leftSet == null || rightSet == null) {
                            break;
                        }
                        final List<ListenableFuture<Matchable>> leftFutureNames = nameFutureList(leftCount, leftSet);
                        final ListenableFuture<MatchableList> futureRightNames = nameListFuture(rightCount, rightSet);
                        // Counters advance by set size, so numbering continues across sets and
                        // counts names, not delimiter lines.
                        leftCount += leftSet.size();
                        rightCount += rightSet.size();
                        for (final ListenableFuture<Matchable> leftFutureName : leftFutureNames) {
                            scheduleQueryList(leftFutureName, futureRightNames);
                        }
                    }
                    // A non-null set here means the other file ended first.
                    if (leftSet != null) {
                        nextException(new NameIndexException("Extra match sets found in: " + mParams.query));
                    }
                    if (rightSet != null) {
                        nextException(new NameIndexException("Extra match sets found in: " + mParams.in));
                    }

                    leftInput.close();
                    rightInput.close();

                    finishTasks();
                } catch (Throwable t) {
                    t.printStackTrace();
                    System.exit(10);
                }
            }
        };
        th.setDaemon(true);
        th.start();
    }

    // Queues the result slot first, then waits for the left name and the right list before
    // filtering, so output keeps input order.
    private void scheduleQueryList(final ListenableFuture<Matchable> leftFutureName, final ListenableFuture<MatchableList> futureRightNames)
            throws InterruptedException {
        final SettableFuture<Action> continuation = nextContinuation();
        // The outer task runs on the pool, adds a listener to the left future, which in turn waits
        // on the right list; the final body runs once both are done.
        schedule(() -> leftFutureName.addListener(() -> futureRightNames.addListener(() -> {
            try {
                final Matchable leftName = leftFutureName.get();
                final MatchableList rightNames = futureRightNames.get();
                StringBuilder output = new StringBuilder();
                long start = System.currentTimeMillis();
                for (XResult result : standardFilter.filterCollection(leftName, rightNames, pass2ExecutorService)) {
                    // Filter results are further cut by -threshold before reporting.
                    if (result.score >= mParams.threshold) {
                        output.append(formatMatchResult(leftName, result.matchable, result.score, mParams.includeNormalizedNames));
                    }
                }
                final long time = System.currentTimeMillis() - start;
                // Counts one operation per right name compared.
                continuation.set(outputAction(rightNames.size(), time, output));
            } catch (Exception e) {
                continuation.setException(e);
            }
            // Reached on success and failure alike, returning the permit taken by
            // nextContinuation.
            workPermits.release();
        }, mainExecutor), mainExecutor));
    }

    // Matches every pair within each match set of the query file; a set with one name is an error.
    private void launchOneFileMatchDispatcher() throws IOException {
        final BufferedReader input = CLIUtils.openFile(mParams.query);

        Thread th = new Thread("One File Match Dispatcher") {

            @Override
            public void run() {
                try {

                    long count = 1;
                    List<String[]> set;
                    while ((set = CLIUtils.nextMatchSet(input)) != null) {
                        final int size = set.size();
                        if (size < 2) {
                            // The exception is queued in order and reading stops, so later sets
                            // are not matched.
                            nextException(new NameIndexException("Singleton match set found in: " + mParams.query));
                            break;
                        }
                        final List<ListenableFuture<Matchable>> futureNames = nameFutureList(count, set);
                        count += size;
                        for (int i = 0; i < size; ++i) {
                            // Only j greater than i is used, so each pair is scored once: a set of
                            // 4 names gives 6 matches.
                            for (int j = i + 1; j < size; ++j) {
                                scheduleMatch(futureNames.get(i), futureNames.get(j));
                            }
                        }
                    }

                    input.close();

                    finishTasks();
                } catch (Throwable t) {
                    t.printStackTrace();
                    System.exit(10);
                }
            }
        };
        th.setDaemon(true);
        th.start();
    }

    // Matches every name in each left set against every name in the corresponding right set, e.g.
    // 3 by 2 gives 6 matches.
    private void launchTwoFileMatchDispatcher() throws IOException {
        final BufferedReader leftInput = CLIUtils.openFile(mParams.query);
        final BufferedReader rightInput = CLIUtils.openFile(mParams.in);

        Thread th = new Thread("Two File Match Dispatcher") {

            @Override
            public void run() {
                try {

                    long leftCount = 1;
                    long rightCount = 1;
                    List<String[]> leftSet;
                    List<String[]> rightSet;

                    while (true) {
                        leftSet = CLIUtils.nextMatchSet(leftInput);
                        rightSet = CLIUtils.nextMatchSet(rightInput);
                        if (leftSet == null || rightSet == null) {
                            break;
                        }
                        final List<ListenableFuture<Matchable>> leftFutureNames = nameFutureList(leftCount, leftSet);
                        final List<ListenableFuture<Matchable>> rightFutureNames = nameFutureList(rightCount, rightSet);
                        leftCount += leftSet.size();
                        rightCount += rightSet.size();
                        for (ListenableFuture<Matchable> leftFutureName : leftFutureNames) {
                            for (ListenableFuture<Matchable> rightFutureName : rightFutureNames) {
                                scheduleMatch(leftFutureName, rightFutureName);
                            }
                        }
                    }
                    if (leftSet != null) {
                        nextException(new NameIndexException("Extra match sets found in: " + mParams.query));
                    }
                    if (rightSet != null) {
                        nextException(new NameIndexException("Extra match sets found in: " + mParams.in));
                    }

                    leftInput.close();
                    rightInput.close();

                    finishTasks();
                } catch (Throwable t) {
                    t.printStackTrace();
                    System.exit(10);
                }
            }
        };
        th.setDaemon(true);
        th.start();
    }

    // Queues the result slot, then scores the pair once both names are parsed; a score below
    // threshold is still counted but writes nothing.
    private void scheduleMatch(final ListenableFuture<Matchable> leftFutureName, final ListenableFuture<Matchable> rightFutureName)
        throws InterruptedException {
        final SettableFuture<Action> continuation = nextContinuation();
        schedule(() -> leftFutureName.addListener(() -> rightFutureName.addListener(() -> {
            try {
                Matchable leftName = leftFutureName.get();
                Matchable rightName = rightFutureName.get();
                long start = System.currentTimeMillis();
                double score = leftName.match(matchScorer, rightName);
                final long time = System.currentTimeMillis() - start;
                if (score >= mParams.threshold) {
                    continuation.set(outputAction(1, time, formatMatchResult(leftName, rightName, score, mParams.includeNormalizedNames)));
                } else {
                    continuation.set(outputAction(1, time));
                }
            } catch (Exception e) {
                continuation.setException(e);
            }
            workPermits.release();
        }, mainExecutor), mainExecutor));
    }
    
    // Starts one parse task per line on the pool, numbering them from nextLineNum; these tasks
    // take no permits.
    private List<ListenableFuture<Matchable>>  nameFutureList(long nextLineNum, List<String[]> nameSpecs) {
        List<ListenableFuture<Matchable>> rv = new ArrayList<>();
        for (final String[] tokens: nameSpecs) {
            final long lineNum = nextLineNum++;
            rv.add(future(() -> parseLine(tokens, mParams.useOracle, lineNum, mParams.useSegmentationOracle)));
        }
        return rv;
    }
    
    // Returns a future completed with all parsed names in line order, or failed with the first
    // parse error.
    private ListenableFuture<MatchableList>  nameListFuture(long firstLineNum, final List<String[]> nameSpecs) {
        final List<ListenableFuture<Matchable>> nameFutures = nameFutureList(firstLineNum, nameSpecs);
        final MatchableList names = new MatchableList(mParams.modeClass);
        final int count = nameFutures.size();

        final SettableFuture<MatchableList> continuation = SettableFuture.create();

        // Collects the names in order, re-running itself as a listener whenever the next one isn't done yet.
        new Runnable() {

            @Override
            public void run() {
                // Starting from the current size lets a re-run resume after the names already
                // collected.
                for (int i = names.size(); i < count; ++i) {
                    ListenableFuture<Matchable> nameFuture = nameFutures.get(i);
                    if (!nameFuture.isDone()) {
                        // The whole Runnable is re-run when this parse finishes, then continues
                        // with the rest.
                        nameFuture.addListener(this, mainExecutor);
                        return;
                    }
                    try {
                        names.add(nameFuture.get());
                    } catch (Exception e) {
                        continuation.setException(e);
                        return;
                    }
                }
                continuation.set(names);
            }
        }.run();

        return continuation;
    }

    /**
     * Run the initialized command.
     *
     * @throws Exception If something goes wrong.
     */
    public void run() throws Exception {
        // Warm-up time is measured apart from the main run time and reported separately.
        long warmUpTime = 0L;
        long timeElapsed = 0L;

        operationSpecificInitialization();

        // Truth data is loaded only when an input file is given; for create the truth columns are
        // read the other way round.
        if ((mParams.useOracle || mParams.useSegmentationOracle) && mParams.in != null) {
            loadOracleMap(mParams.func == Func.CREATE);
        }

        if (mParams.runPerf) {
            long warmUpStartTime = System.currentTimeMillis();
            runWarmUpQuery();
            warmUpTime = System.currentTimeMillis() - warmUpStartTime;
        }
        System.out.println("running " + mParams.maxThreads + " thread[s]");
        // Measured after the warm-up, so timeElapsed excludes it.
        final long startTime = System.currentTimeMillis();

        switch (mParams.func) {
            case MATCH: {
                if (mParams.in == null) {
                    launchOneFileMatchDispatcher();
                } else {
                    launchQueryListDispatcher();
                }
                break;
            }
            case CROSSMATCH: {
                launchTwoFileMatchDispatcher();
                break;
            }
            case CREATE:
            case ADD: {
                launchLoadDispatcher(sharedIndex);
                break;
            }
            case QUERY: {
                launchQueryDispatcher(sharedIndex);
                break;
            }
            default: {
                throw new RuntimeException("Missing case for " + mParams.func);
            }
        }

        try {
            // The finally block closes resources even when the drain throws; then the exception
            // propagates and no performance report is written.
            drainActionQueue(reportStream);
        } finally {
            // Elapsed time covers dispatch and drain up to the last drained Action.
            timeElapsed = System.currentTimeMillis() - startTime;
            if (sharedIndex != null) {
                System.out.println("closing index");
                sharedIndex.close();
            }
            if (matchScorer != null) {
                matchScorer.close();
            }
            if (standardFilter != null) {
                standardFilter.close();
            }
            if (pass2ExecutorService != null) {
                pass2ExecutorService.shutdown();
            }
            // Shutdown stops new tasks but does not wait for running ones.
            mainExecutor.shutdown();
            // System.out is left open; only a report file is closed.
            if (mParams.report != null) {
                reportStream.close();
            }
        }

        if (mParams.runPerf) {
            outputPerformance(timeElapsed, warmUpTime);
        }
    }

    // Do necessary preparatory work based on the requested operation.
    private void operationSpecificInitialization() throws Exception {
        // MATCH uses a list filter when an input file is given and a pairwise scorer otherwise;
        // CROSSMATCH uses a scorer; the index functions open a backend chosen by mode and
        // platform.
        switch (mParams.func) {
            case MATCH: {
                if (mParams.in == null) {
                    matchScorer = new MatchScorer();
                } else {
                    standardFilter = newStandardFilter();
                }
                break;
            }
            case CROSSMATCH: {
                matchScorer = new MatchScorer();
                break;
            }
            case CREATE:
            case ADD:
            case QUERY: {
                // Dates need Lucene and documents need a non-local Solr; names may use any
                // platform.
                if (mParams.mode != Mode.NAME) {
                    switch (mParams.mode) {
                        case DATE:
                            if (mParams.platform == Platform.LUCENE) {
                                sharedIndex = newXIndex(openStandardDateIndex());
                            } else {
                                throw new RuntimeException("Dates are not supported in " + mParams.platform);
                            }
                            break;
                        case DOC:
                            if (mParams.platform == Platform.SOLR) {
                                if ("local".equals(mParams.platformUrl)) {
                                    throw new RuntimeException("Embedded Solr mode not supported for docs.");
                                }
                                sharedIndex = newXIndex(openDocSharedSolr());
                            } else {
                                throw new RuntimeException("Doc mode is not supported in" + mParams.platform);
                            }
                            break;
                        default:
                            throw new AssertionError("Unhandled mode?");
                    }
                } else {
                    switch (mParams.platform) {
                        case LUCENE:
                            sharedIndex = newXIndex(openSharedIndex());
                            break;
                        case SOLR:
                            if ("local".equals(mParams.platformUrl)) {
                                sharedIndex = newXIndex(openEmbeddedSolr());
                            } else {
                                sharedIndex = newXIndex(openSharedSolr());
                            }
                            break;
                        case ES:
                            sharedIndex = newXIndex(openElasticIndex());
                            break;
                        case OS:
                            sharedIndex = newXIndex(openOpenSearchIndex());
                            break;
                        case MEMORY:
                            sharedIndex = newXIndex(openMemoryIndex());
                            break;
                        default:
                            throw new RuntimeException("Missing case for " + mParams.platform);
                    }
                }
                break;
            }
            default: {
                throw new RuntimeException("Missing case for " + mParams.func);
            }
        }
    }

    // Runs one throwaway operation of the same kind as the main run; create and add skip it.
    private void runWarmUpQuery() throws NameIndexException, NameMatchingException, IOException {
        switch (mParams.func) {
            case MATCH: {
                if (mParams.in != null) {
                    final Matchable leftName = LicenseChecker.isLimitedEdition() ? warmUpMatchable("foo", "1957-01-23", -4) : warmUpMatchable("foo", "1957-01-23", "state<PA>", -4);
                    final MatchableList names = new MatchableList(mParams.modeClass);
                    final Matchable rightName = LicenseChecker.isLimitedEdition() ? warmUpMatchable("bar", "1776-7-4", -5) : warmUpMatchable("bar", "1776-7-4", "state<MA>", -5);
                    names.add(rightName);
                    // A null executor is passed for the second look during warm-up.
                    standardFilter.filterCollection(leftName, names, null);
                    break;
                }
                // Without an in file, fall through to the pairwise match warm-up.
            }
            // Pairwise match warm-up, reached by CROSSMATCH and by MATCH without an input file.
            case CROSSMATCH: {
                final Matchable leftName = LicenseChecker.isLimitedEdition() ? warmUpMatchable("foo", "1958--28", -1) : warmUpMatchable("foo", "1958--28", "state<CA>", -1);
                final Matchable rightName = LicenseChecker.isLimitedEdition() ? warmUpMatchable("bar", "2016-04-05", -2) : warmUpMatchable("bar", "2016-04-05", "state<NJ>", -2);
                leftName.match(matchScorer, rightName);
                break;
            }
            case QUERY: {
                final XQuery query = LicenseChecker.isLimitedEdition() ? warmUpQuery("foobar", "1995--", -3) : warmUpQuery("foobar", "1995--", "state<MA>", -3);
                // The warm-up query runs against the already opened shared index.
                sharedIndex.query(query, null);
                break;
            }
            default:
                break;
        }
    }

    // Builds a warm-up name in the language's default script, or a warm-up date, by mode.
    private Matchable warmUpMatchable(String name, String date, String address, int lineNum) {
        switch (mParams.mode) {
            case NAME:
                return CLIUtils.setupName(mParams.langCode, mParams.langCode.getDefaultScript(), name);
            case DATE:
                return CLIUtils.setupDate(date, lineNum);
            default:
                throw new AssertionError("Unhandled mode?");
        }
    }

    private Matchable warmUpMatchable(String name, String date, int lineNum) {
        switch (mParams.mode) {
            case NAME:
                return CLIUtils.setupName(mParams.langCode, mParams.langCode.getDefaultScript(), name);
            case DATE:
                return CLIUtils.setupDate(date, lineNum);
            default:
                throw new AssertionError("Unhandled mode?");
        }
    }

    // Builds a warm-up XQuery with the same settings as real queries.
    private XQuery warmUpQuery(String name, String date, int lineNum) {
        switch (mParams.mode) {
            case NAME:
                return newXQuery(CLIUtils.setupName(mParams.langCode, mParams.langCode.getDefaultScript(), name), mParams.nameField);
            case DATE:
                return newXQuery(CLIUtils.setupDate(date, lineNum));
            default:
                throw new AssertionError("Unhandled mode?");
        }
    }

    private XQuery warmUpQuery(String name, String date, String address, int lineNum) {
        switch (mParams.mode) {
            case NAME:
                return newXQuery(CLIUtils.setupName(mParams.langCode, mParams.langCode.getDefaultScript(), name), mParams.nameField);
            case DATE:
                return newXQuery(CLIUtils.setupDate(date, lineNum));
            default:
                throw new AssertionError("Unhandled mode?");
        }
    }

    // Writes totals, latency statistics, collector counts and memory pool usage to the -perform
    // file.
    private void outputPerformance(long timeElapsed, long warmUpTime) throws IOException {
        try (PrintStream out = new PrintStream(mParams.perfFile, "UTF-8")) {
            out.format("%s %s %d operations %d ms runtime %d ms latency%n", mParams.func, mParams.func.fileString(mParams), numCompletedOperations, timeElapsed, totalLatency);
            out.format("Average Latency: %s ms%nMaximum (Top %s) Latencies: ( ",
                    (numCompletedOperations == 0 ? 0 : totalLatency / numCompletedOperations), NUM_MAX_LATENCIES);
            for (long l : maxLatencies) {
                out.print(l + " ");
            }
            out.print(")\n");

            long totalCount = 0;
            long totalTime = 0;
            // Sums counts and times over all valid collectors for the GC line.
            for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
                if (!bean.isValid()) {
                    continue;
                }
                totalCount += bean.getCollectionCount();
                totalTime += bean.getCollectionTime();
            }
            out.format("Warm-up time: %d ms%n", warmUpTime);
            // GC time is shown as a percentage of run time plus warm-up time.
            out.format("GC: %d collections %d ms (%.2f%%)%n", totalCount, totalTime, (100.0 * totalTime / (timeElapsed + warmUpTime)));
            Counter.displayStats(out);
            LocalTokenCache.displayStats(out);
            GlobalTokenCache.displayStats(out);
            for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
                if (!bean.isValid()) {
                    continue;
                }
                out.format("%s: %d collections %d ms%n", bean.getName(), bean.getCollectionCount(), bean.getCollectionTime());
            }
            double totalInit = 0.0;
            double totalMax = 0.0;
            double totalUsed = 0.0;
            double totalCommitted = 0.0;
            for (MemoryPoolMXBean bean : ManagementFactory.getMemoryPoolMXBeans()) {
                if (!bean.isValid()) {
                    continue;
                }
                // Pools without collection usage data are left out of the table and totals.
                MemoryUsage gc = bean.getCollectionUsage();
                if (gc == null) {
                    continue;
                }
                MemoryUsage peak = bean.getPeakUsage();
                MemoryUsage now = bean.getUsage();
                out.format("%s (%s)%n"
                        + "  megabytes    used allocated       max%n"
                        + "  init              %9.3f%n"
                        + "  peak    %9.3f %9.3f %9.3f%n"
                        + "  last gc %9.3f %9.3f %9.3f%n"
                        + "  final   %9.3f %9.3f %9.3f%n",
                        bean.getName(), bean.getType(),
                        (now.getInit() / MEGABYTE),
                        (peak.getUsed() / MEGABYTE), (peak.getCommitted() / MEGABYTE), (peak.getMax() / MEGABYTE),
                        (gc.getUsed() / MEGABYTE), (gc.getCommitted() / MEGABYTE), (gc.getMax() / MEGABYTE),
                        (now.getUsed() / MEGABYTE), (now.getCommitted() / MEGABYTE), (now.getMax() / MEGABYTE));
                // Totals cover only the pools that passed the checks above.
                totalInit += (now.getInit() / MEGABYTE);
                totalUsed += (now.getUsed() / MEGABYTE);
                totalCommitted += (now.getCommitted() / MEGABYTE);
            }
            out.format("Totals%n"
                    + "  megabytes    used allocated%n"
                    + "  init              %9.3f%n"
                    + "  final   %9.3f %9.3f%n",
                    totalInit,
                    totalUsed, totalCommitted);
        }
    }
    
    // Search backends; lookupPlatform accepts only exact lower-case names, with short and long
    // forms for Elasticsearch and OpenSearch.
    private enum Platform {
        
        LUCENE,
        SOLR,
        ES,
        OS,
        MEMORY;

        // Map accepted strings to enum constants.
        static Platform lookupPlatform(String platform) {
            if ("lucene".equals(platform)) {
                return LUCENE;
            }
            if ("solr".equals(platform)) {
                return SOLR;
            }
            if ("es".equals(platform) || "elasticsearch".equals(platform)) {
                return ES;
            }
            if ("os".equals(platform) || "opensearch".equals(platform)) {
                return OS;
            }
            if ("memory".equals(platform)) {
                return MEMORY;
            }
            throw new IllegalArgumentException("Unsupported platform: " + platform);
        }
    }

    // Command verbs; each checks the parameters it needs and names its input files for the
    // performance report.
    private enum Func {
        
        MATCH {
            @Override
            boolean validParams(Params params) {
                // Matching runs on Lucene only and refuses ignoreBadData.
                if (params.platform != Platform.LUCENE) {
                    System.err.format("RNICLI Error: %s cannot be used for: %s.%n", params.platform, this);
                    return false;
                }
                if (params.ignoreBadData) {
                    System.err.format("RNICLI Error: ignoreBadData is not supported for: %s.%n", this);
                    return false;
                }
                return params.query != null;
            }
            
            @Override
            String fileString(Params params) {
                if (params.in == null) {
                    return params.query;
                } else {
                    return params.query + " vs " + params.in;
                }
            }
        },
        CROSSMATCH {
            @Override
            boolean validParams(Params params) {
                if (params.platform != Platform.LUCENE) {
                    System.err.format("RNICLI Error: %s cannot be used for: %s.%n", params.platform, this);
                    return false;
                }
                if (params.ignoreBadData) {
                    System.err.format("RNICLI Error: ignoreBadData is not supported for: %s.%n", this);
                    return false;
                }
                // Cross-matching needs both a query file and an input file.
                return params.query != null && params.in != null;
            }
            
            @Override
            String fileString(Params params) {
                return params.query + " vs " + params.in;
            }
        },
        CREATE {
            @Override
            boolean validParams(Params params) {
                // Create and add cannot target the memory platform, which only answers queries.
                if (params.platform == Platform.MEMORY) {
                    System.err.format("RNICLI Error: %s cannot be used for: %s.%n", params.platform, this);
                    return false;
                }
                return params.index != null;
            }
            
            @Override
            String fileString(Params params) {
                if (params.in == null) {
                    return "no_input";
                } else {
                    return params.in;
                }
            }
        },
        ADD {
            @Override
            boolean validParams(Params params) {
                if (params.platform == Platform.MEMORY) {
                    System.err.format("RNICLI Error: %s cannot be used for: %s.%n", params.platform, this);
                    return false;
                }
                return params.index != null && params.in != null;
            }
            
            @Override
            String fileString(Params params) {
                return params.in;
            }
        },
        QUERY {
            @Override
            boolean validParams(Params params) {
                // A query needs an index and a query file, plus an input file when -oracle is set,
                // since truth names come from it.
                return params.index != null && params.query != null && !(params.useOracle && params.in == null);
            }
            
            @Override
            String fileString(Params params) {
                return params.query;
            }
        };

        abstract boolean validParams(Params params);
        
        abstract String fileString(Params params);
        
        /**
         * Case-insensitive match against the lower-case verb names; any other word gives null.
         */
        static Func lookup(String name) {
            for (Func x : values()) {
                if (x.toString().equalsIgnoreCase(name)) {
                    return x;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
    
    // Kind of data handled: names, dates, or multi-field documents read from JSON lines.
    public static enum Mode {
        
        NAME,
        DATE,
        DOC
    }

    /** Command line controls.
     */
    @SuppressWarnings("PMD.AvoidPrintStackTrace")
    public static class Params {

        String namesPath;

        // Whether the command is match, crossmatch, query, create, or add.
        Func func;
        
        // Root path to the RLP install.
        String btRoot;
        
        // Path to the Name Index directory.
        String index;
        
        // Path to lines to add to name index.
        String in;
        
        // Path to queries.
        String query;
        
        // Path to the report file (optional).
        String report;
        
        // Whether to run with performance timing.
        boolean runPerf;
        
        // Path to the performance output file.
        String perfFile;
        
        // Whether there's an oracle enabled
        boolean useOracle;
        
        // Whether there's a segmentation oracle enabled
        boolean useSegmentationOracle;
        
        // Path to oracle file.
        String oracleFile;
        
        // The language of the names.
        LanguageCode langCode = DEFAULT_LANG_CODE;
        
        // The language of origin of the names.
        LanguageCode langOfOrigin = DEFAULT_LANG_OF_ORIGIN_CODE;
        
        // The region of origin of the names.
        String regionOfOrigin = DEFAULT_REGION_OF_ORIGIN;
        
        // The entity type of the names.
        int neType = DEFAULT_NE_TYPE;
        
        // gender
        ExplicitGender gender;
        
        // The minimum match score required to return a result.
        double threshold = DEFAULT_MINIMUM_MATCH_SCORE;
        
        // The minimum score required to check (at Stage2).
        double minimumScoreToCheck = -1;
        
        // Used to set a minimum score to check (score to check restriction) at Stage1.
        double scoreToCheckRestriction = -1;
        
        // The maximum number of results to return.
        int maxToReturn = DEFAULT_MAX_TO_RETURN;
        
        // The maximum number of potential matches to check in our second look
        int maxToCheck = -1;
        
        // The general proportion of potential matches to check in our second look
        double namesToCheckAllowance = -1.0;
        
        // The maximum number of potential matches to consider in our first look
        int maxToConsider = -1;
        
        // Whether we should defer the second look
        boolean firstPassOnly;
        
        // The maximum number of threads to use in the top level executor.
        int maxThreads = DEFAULT_THREAD_NUM;
        
        /**
         * Extra permits beyond the thread count, allowing more tasks to be queued ahead of the
         * pool.
         */
        int extraWorkPermits = DEFAULT_EXTRA_WORK_PERMITS;
        
        // The search platform to use (lucene, solr, es, os or memory)
        Platform platform = Platform.LUCENE;
        
        // Path to specify the home directory of a Solr server
        String solrHome;
        
        // Path to a parameter configuration file.
        String config;
        
        // The url to connect to; for the memory platform, the memory index type.
        String platformUrl = "local";
        
        // If the Platform is es, the the cluster name the connect to.
        String clusterName = "elasticsearch";

        // If the Platform is solr, whether it is zookeeper based.
        boolean zookeeper;
        
        // Use name, date or doc entities.
        Mode mode = Mode.NAME;
        
        // The class of the entities for the above mode.
        Class<? extends Matchable> modeClass = Name.class;
        
        // ignore the NE Type set for the query and index data
        boolean ignoreNEType;
        
        // the primary field of the name
        String nameField = DEFAULT_NAME_FIELD;
        
        // the name field or any other field of the result that needs to be displayed in the report
        String resultField;
        
        // Optional, the number of threads running the second look
        int pass2Threads;
        
        // ignore some exceptions if we see some bad data
        boolean ignoreBadData;
        
        // disabling wiki data
        boolean wikiDataOff;
        
        // include normalized and Latin-script names in match output
        boolean includeNormalizedNames;
        
        /**
         * Selects batched loading; parseArgs turns it on for Elasticsearch and OpenSearch.
         */
        boolean bulk;
        
        public boolean funcIsCreate() {
            return func == Func.CREATE;
        }

        public boolean funcIsQuery() {
            return func == Func.QUERY;
        }

        public void setFuncToCreate() {
            func = Func.CREATE;
        }

        public boolean getFirstPassOnly() {
            return firstPassOnly;
        }

        public String getIndex() {
            return index;
        }

        public void setIndex(String s) {
            index = s;
        }

        public String getPlatformUrl() {
            return platformUrl;
        }

        public void setPlatformUrl(String platformUrl) {
            this.platformUrl = platformUrl;
        }

        public String getNameField() {
            return nameField;
        }

        public void setNameField(String nameField) {
            this.nameField = nameField;
        }

        public String getResultField() {
            // Without a result field, the name field is used.
            if (resultField == null) {
                return nameField;
            }
            return resultField;
        }
        
        public void setResultField(String s) {
            resultField = s;
        }
        
        public String getSolrHome() {
            return solrHome;
        }
        
        public void setSolrHome(String s) {
            solrHome = s;
        }
        
        public String getClusterName() {
            return clusterName;
        }

        public boolean getZookeeper() {
            return zookeeper;
        }
        
        public void setIgnoreBadData(boolean b) {
            ignoreBadData = b;
        }

        public boolean isWikiDataOff() {
            return wikiDataOff;
        }

        public void setWikiDataOff(boolean wikiDataOff) {
            this.wikiDataOff = wikiDataOff;
        }

        public boolean isIncludeNormalizedNames() {
            return includeNormalizedNames;
        }

        public void setIncludeNormalizedNames(boolean includeNormalizedNames) {
            this.includeNormalizedNames = includeNormalizedNames;
        }

        public boolean isBulk() {
            return bulk;
        }

        public void setBulk(boolean bulk) {
            this.bulk = bulk;
        }
    }
    
    // Scans arguments left to right; a verb may appear anywhere, and a repeated option keeps its
    // last value.
    public static Params parseArgs(String[] args) throws InvalidNamedEntityTypeNameException {
        Params params = new Params();
        for (int i = 0; i < args.length; i++) {
            
            if (args[i].equalsIgnoreCase("-?") || args[i].equalsIgnoreCase("-help")) {
                usage(0);
            } else if (Func.lookup(args[i]) != null) {
                // Any argument naming a verb sets the function, so the verb need not come first.
                params.func = Func.lookup(args[i]);
            } else if (args[i].equalsIgnoreCase("ignoreBadData")) {
                params.ignoreBadData = true;
            } else if (args[i].equalsIgnoreCase("-root") && i < args.length - 1) {
                params.btRoot = args[++i];
            } else if (args[i].equalsIgnoreCase("-index") && i < args.length - 1) {
                params.index = args[++i];
            } else if (args[i].equalsIgnoreCase("-in") && i < args.length - 1) {
                params.in = args[++i];
            } else if (args[i].equalsIgnoreCase("-nameField") && i < args.length - 1) {
                params.nameField = args[++i];
            } else if (args[i].equalsIgnoreCase("-resultField") && i < args.length - 1) {
                params.resultField = args[++i];
            } else if (args[i].equalsIgnoreCase("-lang") && i < args.length - 1) {
                params.langCode = LanguageCode.lookupByISO639(args[++i]);
            } else if (args[i].equalsIgnoreCase("-langOfOrigin") && i < args.length - 1) {
                params.langOfOrigin = LanguageCode.lookupByISO639(args[++i]);
            } else if (args[i].equalsIgnoreCase("-entity") && i < args.length - 1) {
                params.neType = NEConstants.parse(args[++i]);
            } else if (args[i].equalsIgnoreCase("-gender") && i < args.length - 1) {
                params.gender = ExplicitGender.parse(args[++i]);
            } else if (args[i].equalsIgnoreCase("-query") && i < args.length - 1) {
                params.query = args[++i];
            } else if (args[i].equalsIgnoreCase("-report") && i < args.length - 1) {
                params.report = args[++i];
            } else if (args[i].equalsIgnoreCase("-perform") && i < args.length - 1) {
                // -perform both turns on timing and gives the output file.
                params.runPerf = true;
                params.perfFile = args[++i];
            } else if (args[i].equalsIgnoreCase("-oracle") && i < args.length - 1) {
                params.useOracle = true;
                params.oracleFile = args[++i];
            } else if (args[i].equalsIgnoreCase("-segmentationOracle") && i < args.length - 1) {
                params.useSegmentationOracle = true;
                // When -oracle came earlier, no file argument is consumed and the oracle file from
                // -oracle is kept.
                if (!params.useOracle) {
                    params.oracleFile = args[++i];
                }
            } else if (args[i].equalsIgnoreCase("-threshold")) {
                params.threshold = Double.parseDouble(args[++i]);
            } else if (args[i].equals("-minimumScoreToCheck")) {
                params.minimumScoreToCheck = Double.parseDouble(args[++i]);
            } else if (args[i].equals("-scoreToCheckRestriction")) {
                params.scoreToCheckRestriction = Double.parseDouble(args[++i]);
            } else if (args[i].equalsIgnoreCase("-max") || args[i].equalsIgnoreCase("-top")) {
                params.maxToReturn = Integer.parseInt(args[++i]);
            } else if (args[i].equalsIgnoreCase("-maxToCheck")) {
                params.maxToCheck = Integer.parseInt(args[++i]);
            } else if (args[i].equalsIgnoreCase("-namesToCheckAllowance")) {
                params.namesToCheckAllowance = Double.parseDouble(args[++i]);
            } else if (args[i].equalsIgnoreCase("-maxToConsider")) {
                params.maxToConsider = Integer.parseInt(args[++i]);
            } else if (args[i].equalsIgnoreCase("-threads") && i < args.length - 1) {
                params.maxThreads = Integer.parseInt(args[++i]);
            } else if (args[i].equalsIgnoreCase("-extraWorkPermits") && i < args.length - 1) {
                params.extraWorkPermits = Integer.parseInt(args[++i]);
            } else if (args[i].equalsIgnoreCase("-threads2") && i < args.length - 1) {
                params.pass2Threads = Integer.parseInt(args[++i]);
            } else if (args[i].equalsIgnoreCase("-1stpassonly")) {
                params.firstPassOnly = true;
            } else if (args[i].equalsIgnoreCase("-platform") && i < args.length - 2) {
                params.platform = Platform.lookupPlatform(args[++i]);
                // Elasticsearch and OpenSearch switch on bulk loading.
                if (Platform.ES.equals(params.platform) || Platform.OS.equals(params.platform)) {
                    params.bulk = true;
                }
                params.platformUrl = args[++i];
            } else if (args[i].equalsIgnoreCase("-solrHome") && i < args.length - 1) {
                params.solrHome = args[++i];
            } else if (args[i].equalsIgnoreCase("-clusterName") && i < args.length - 1) {
                params.clusterName = args[++i];
            } else if (args[i].equalsIgnoreCase("-config") && i < args.length - 1) {
                params.config = args[++i];
            } else if ("-zk".equals(args[i])) {
                params.zookeeper = true;
            } else if ("-dateMode".equals(args[i])) {
                params.mode = Mode.DATE;
                params.modeClass = DateSpec.class;
            } else if ("-docMode".equals(args[i])) {
                params.mode = Mode.DOC;
                // Doc mode parses and lists names, so its element class stays Name.
                params.modeClass = Name.class;
            } else if ("-ignoreNEType".equals(args[i])) {
                params.ignoreNEType = true;
            } else if (args[i].equalsIgnoreCase("-wikiDataOff")) {
                params.wikiDataOff = true;
            } else if (args[i].equalsIgnoreCase("-includeNormalizedNames")) {
                params.includeNormalizedNames = true;
            } else {
                System.err.println("RNICLI: ERROR: unrecognized option: " + args[i]);
                usage(1);
            }
        }
        // Solr requires -solrHome.
        if (params.platform == Platform.SOLR && params.solrHome == null) {
            System.err.println("RNICLI: ERROR: solrHome required when using solr");
            usage(1);
        }
        // For Solr an unset minimum score to check takes the Solr default.
        if (params.minimumScoreToCheck < 0 && params.platform == Platform.SOLR) {
            params.minimumScoreToCheck = DEFAULT_MINIMUM_MATCH_SCORE_SOLR;
        }
        // A missing verb or root, or parameters the verb rejects, print usage and exit with status
        // 1.
        if (params.func == null || params.btRoot == null || !params.func.validParams(params)) {
            usage(1);
        }
        return params;
    }

    private static void usage(int exitCode) {
        // The pattern prints four to five decimals, e.g. 0.5 becomes "0.5000".
        DecimalFormat df = new DecimalFormat("0.0000#");
        String descr = "**-? or -help displays this message**\n\n"
                + "To create a new index:\n"
                + "RNICLI create -root <bt_root> -index <index_path> [-in <in_file>]\n"
                + " [-lang <lang_code>] [-entity <entity_type>] [-threads <num_threads>] [ignoreBadData]\n"
                + " [-langOfOrigin <language_of_origin>]\n\n"
                + "To add names to an existing index:\n"
                + "RNICLI add -root <bt_root> -index <index_path> -in <in_file>\n"
                + " [-lang <lang_code>] [-entity <entity_type>] [-threads <num_threads>] [ignoreBadData]\n"
                + " [-langOfOrigin <language_of_origin>]\n\n"
                + "To query an index:\n"
                + "RNICLI query [ignoreBadData] -root <bt_root> -index <index_path> -query <query_file>\n"
                + " [-report <report_file>] [-lang <lang_code>] [-entity <entity_type>] [-threads <num_threads>]\n"
                + " [ignoreBadData] [-threshold <min_score>] [-maxToConsider <max_to_consider>]\n"
                + " [-scoreToCheckRestriction <score_to_check>]\n"
                + " [-langOfOrigin <language_of_origin>]\n"
                + " [-maxToCheck <max_to_check>] [-namesToCheckAllowance <names_check_allowance>] [-max <max_results>] \n\n"
                + "To pair-wise match all names in <query_file> against all those in <in_file>:\n"
                + "RNICLI match -root <bt_root> -in <in_file> -query <query_file> [-report <report_file>]\n"
                + " [-lang <lang_code>] [-entity <entity_type>] [-threads <num_threads>] [ignoreBadData]\n"
                + " [-langOfOrigin <language_of_origin>]\n"
                + " [-threshold <min_score>] [-includeNormalizedNames]\n"
                + "the contents of <in_file> are loaded into memory, so you might make it the smaller of the two.\n\n"
                + "To pair-wise match sets of names in <query_file> against respective sets in <in_file>,\n"
                + "  partition both files using the delimiting line '#Start match set"
                + "' into an equal number of sets.\n"
                + "  All names in the ith set in <query_file> will be matched against all names in the ith set in <infile>.\n"
                + "RNICLI match -root <bt_root> -in <in_file> -query <query_file> [-report <report_file>]\n"
                + " [-lang <lang_code>] [-entity <entity_type>] [-threads <num_threads>] [ignoreBadData]\n"
                + " [-threshold <min_score>] [-langOfOrigin <language_of_origin>] [-includeNormalizedNames]\n\n"
                + "To pair-wise match names in <query_file> against one another, partition <query_file> using the\n"
                + "  delimiting line '#Start match set"
                + "' into name sets. All pairs of names in each set will be matched\n"
                + "  against one other.\n"
                + "RNICLI match -root <bt_root> -query <query_file> [-report <report_file>]\n"
                + " [-lang <lang_code>] [-entity <entity_type>] [-threads <num_threads>] [ignoreBadData]\n"
                + " [-threshold <min_score>] [-langOfOrigin <language_of_origin>] [-includeNormalizedNames]\n"
                + "where\n\n"
                + "  -root <bt_root> is the root directory of the RLP installation.\n"
                + "  -index <index_path> is the path to the RNI index directory.\n"
                + "  -in <in_file> is the path to a UTF-8 text file or gazetteer. If a text file the format is\n"
                + "      name[<tab>lang code[<tab>entity type[<tab>lang of origin[<tab>script[<tab>extra info[<tab>name ID[<tab>entity ID]]]]]]]\n"
                + "      Names may contain '|' to indicate field boundaries (e.g., '|George|Bush|').\n"
                + "  -query <query_file> is path to a UTF-8 text file in the same format as a text input file\n"
                + "  [-report <report_file>] is the path to the report file. If omitted, its contents are written to the console.\n"
                + "     For 'query and 'match':\n"
                + "        query name ID<tab>result name ID<tab>score<tab>weight<tab>query name<tab>\"matched\"<tab>"
                + "result name\n"
                + "       (a name's ID defaults to its line # in the query file; weight is a double for internal use)\n"
                + "     Lines are ordered...\n"
                + "        for 'query', first by query name's line # in <query_file> then by match score.\n"
                + "        for 'match' with two files, first by query's line # in <query_file> then by "
                + "result name's line # in <in_file>.\n"
                + "        for 'match' with one files, first by the pair's smaller line # <query_file>, "
                + "then by its larger line # <query_file>\n"
                + "  [-lang <lang_code>] is the ISO 639-1 2-letter or ISO 639-3 3-letter language\n"
                + "     code for the language in which all names processed appear (the 'language of use').\n"
                + "     Provides default language; may be overriden in file.\n"
                + "     If ommitted, default language is " + DEFAULT_LANG_CODE.languageName() + ".\n"
                + "  [-entity <entity_type>] associated with the name, such as PERSON or ORGANIZATION [default:\n"
                + "  " + NEConstants.toString(DEFAULT_NE_TYPE) + "].\n"
                + "  [-gender <gender>] associated with the name, such as m, f, nb, or unknown [default:\n"
                + "  none].\n"
                + "  [-langOfOrigin <language_of_origin>] is the language of origin, Statistically guessed if omitted.\n"
                + "  [-threads <num_threads>] is the maximum number of threads to use [default: " + DEFAULT_THREAD_NUM + "];\n"
                + "    only 1 thread may be used for creating or adding to an index from a gazetteer.\n"
                + "  [ignoreBadData] RNICLI will ignore Exceptions from invalid data.\n"
                + "  [-threshold <min_score>] is the minimum match score required for a match to be returned,\n"
                + "     must be in range (0,1] [default: " + df.format(DEFAULT_MINIMUM_MATCH_SCORE) + "].\n"
                + "  [-maxToConsider <max_to_consider>] is the maximum number of potential matches to return from the high-recall\n"
                + "     pass for 'query'. Use -maxToConsider to adjust the speed/accuracy tradeoff.\n"
                + "  [-maxToCheck <max_to_check>] is the maximum number of potential matches to pass to the high-precision filter\n"
                + "     for 'query'. Use -maxToCheck to adjust the speed/accuracy tradeoff.\n"
                + "  [-namesToCheckAllowance <names_check_allowance>] is the general proportion of potential matches, between 0.0 and 1.0, to\n"
                + "     pass to the high-precision filter for 'query'.\n"
                + "     Use -namesToCheckAllowance to adjust the speed/accuracy tradeoff.\n"
                + "  [-scoreToCheckRestriction <score_to_check>] contributes to the calculation of a threshold that is performed on 'raw' lucene scores\n"
                + "     from our first-pass filter. Generally set between 0.0 and 1.0, a larger value will reduce the amount of documents passed to\n"
                + "     the high-precision filter for 'query'.\n     Use -scoreToCheckRestriction to adjust the speed/accuracy tradeoff. [default: "
                + NameIndexQuery.DEFAULT_SCORE_TO_CHECK_RESTRICTION_STRING + "].\n"
                + "  [-max <max_results>] is the maximum number of matches to return for 'query' [default: "
                + (DEFAULT_MAX_TO_RETURN == IndexQuery.UNLIMITED_RESULTS ? "unlimited" : IndexQuery.DEFAULT_MAXIMUM_RESULTS_TO_RETURN_STRING) + "].\n"
                + "  [-includeNormalizedNames] for 'match', appends four additional tab-separated columns to each output line:\n"
                + "     query normalized name<tab>query Latin transliteration<tab>result normalized name<tab>result Latin transliteration\n"
                + "     Fields are empty if the data is not available (e.g., in date or address mode).\n";
        // Help requested with -? goes to stdout; error usage goes to stderr; either way the
        // process exits.
        if (exitCode == 0) {
            System.out.println(descr);
        } else {
            System.err.println(descr);
        }
        System.exit(exitCode);
    }

    // Returns the Matchable class for a default field, e.g. "aka" gives Name and "dateOfBirth"
    // gives DateSpec; any other field name throws.
    public static Class<? extends Matchable> getFieldType(String fieldName) {
        if (DEFAULT_MAPPING.containsKey(fieldName)) {
            return DEFAULT_MAPPING.get(fieldName);
        } else {
            throw new RuntimeException("Field name cannot be found in default mapping: " + fieldName);
        }
    }
}
