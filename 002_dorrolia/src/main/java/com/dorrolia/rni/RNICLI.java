/*
 * Reads command-line options into a Params, then builds, extends or queries a name, date or
 * address index, or scores items against each other pairwise, writing tab-separated match lines to
 * a report. parseArgs validates the options per operation, and the constructor sets up a fixed
 * worker pool, a semaphore of work permits and the report stream. run() opens the operation's
 * shared objects, optionally loads truth data and times a warm-up call. One daemon dispatcher
 * thread then reads the input files and enqueues, in input order, a future of an Action per line,
 * pair or set, each holding a permit that bounds how many are unfinished. The main thread drains
 * that queue in the same order, so output and statistics follow input order whatever order the
 * workers finish in; a queued exception or finishing action ends the run, after which the shared
 * objects are closed.
 */
package com.dorrolia.rni;

import com.dorrolia.names.internal.CLIUtils;
import com.dorrolia.names.internal.Counter;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.rni.index.AddressIndexQuery;
import com.dorrolia.rni.index.AddressIndexQueryResult;
import com.dorrolia.rni.index.ClumpingNameIndexFilter;
import com.dorrolia.rni.index.DateIndexQuery;
import com.dorrolia.rni.index.DateIndexQueryResult;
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
import com.dorrolia.rni.index.StandardAddressIndex;
import com.dorrolia.rni.index.StandardDateIndex;
import com.dorrolia.rni.index.StandardNameIndex;
import com.dorrolia.rni.index.StandardNameIndexFilter;
import com.dorrolia.rni.index.internal.MinHashQueryHandler;
import com.dorrolia.rni.index.internal.MongoQueryHandler;
import com.dorrolia.rni.index.internal.OracleNameIndexFilter;
import com.dorrolia.rni.index.internal.SimpleNameIndex;
import com.dorrolia.rni.index.internal.SimpleNameIndexStore;
import com.dorrolia.rni.index.internal.gazelle.GazelleNameIndex;
import com.dorrolia.rni.match.InvalidNameException;
import com.dorrolia.rni.match.MatchScorer;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameMatchingException;
import com.dorrolia.rni.match.address.AddressSpec;
import com.dorrolia.rni.match.date.DateSpec;
import com.dorrolia.rni.match.internal.AddressMatchResult;
import com.dorrolia.rni.match.internal.DateMatchResult;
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
import com.dorrolia.util.Pathnames;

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
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

/**
 * Command line access to the Rosette Name Indexer.
 * Main entry point for creating and querying an index,
 * running pair-wise comparisons, etc.
 */
public final class RNICLI {

    /**
     * Ends each record written by formatMatchResult with the host's line separator.
     */
    static final String EOL = System.getProperty("line.separator");

    static final String DEFAULT_NAME_FIELD = "primaryName";

    /**
     * Bytes per megabyte as a double, so the memory figures in outputPerformance divide in
     * floating point; for example 3145728 used bytes print as 3.000.
     */
    static final double MEGABYTE = (1024 * 1024);

    /**
     * Language defaults passed to CLIUtils.parseNameLine unless -lang or -langOfOrigin overrides
     * them.
     */
    static final LanguageCode DEFAULT_LANG_CODE = LanguageCode.UNKNOWN;
    static final LanguageCode DEFAULT_LANG_OF_ORIGIN_CODE = LanguageCode.UNKNOWN;
    /**
     * Entity type used when -entity is absent; usage prints it through NEConstants.toString rather
     * than as a number.
     */
    static final int DEFAULT_NE_TYPE = 65536;

    /**
     * Default for -max, the cap on results returned per query.
     */
    static final int DEFAULT_MAX_TO_RETURN = Integer.parseInt("200");
    /**
     * Default for -threshold; the same value sets query minimum scores and the output cut in the
     * match dispatchers.
     */
    static final double DEFAULT_MINIMUM_MATCH_SCORE = Double.parseDouble("0.0001");
    /**
     * Replaces an unset -minimumScoreToCheck (still -1) after parsing when the platform is Solr.
     */
    static final double DEFAULT_MINIMUM_MATCH_SCORE_SOLR = Double.parseDouble("0.0");

    /**
     * With both defaults the permit semaphore holds 1 + 0 = 1 permit, so only one task is
     * unfinished at a time.
     */
    static final int DEFAULT_THREAD_NUM = 1;
    static final int DEFAULT_EXTRA_WORK_PERMITS = 0;

    /**
     * How many of the largest per-operation latencies updateMaxLatencies keeps for the performance
     * report.
     */
    static final int NUM_MAX_LATENCIES = 10;

    /**
     * Queued for skipped bad lines: writes nothing, counts nothing, and keeps the drain loop
     * going.
     */
    private static final Action CONTINUE = out -> true;
    /**
     * Queued last by a dispatcher; returning false makes drainActionQueue stop, so nothing queued
     * after it runs.
     */
    private static final Action FINISH = out -> false;

    // A deferred output step; returning false stops the draining of the action queue.

    @FunctionalInterface
    private static interface Action {
        /**
         * Called only on the draining thread, so an Action may update the statistics fields
         * without other threads touching them.
         */
        boolean act(PrintStream out) throws Exception;
    }

    // Uniform view of name, date and address indexes.

    private static interface XIndex {
        /**
         * Only the name adapter returns an index here; the date and address adapters throw, so
         * gazetteer loading works only in name mode.
         */
        INameIndex getINameIndex();
        /**
         * Name indexes open a new session per call, while the date and address adapters wrap the
         * index itself.
         */
        XSession openSession() throws NameIndexException;
        void close() throws NameIndexException;
        /**
         * Double dispatch: each adapter calls the XQuery method for its own index kind, and an
         * XQuery built for a different kind throws, so a mode mismatch fails on the first query.
         */
        List<XResult> query(XQuery q, ExecutorService s) throws NameIndexException;
    }

    /**
     * Write side of an index: addName once per item, then optimizeCommitClose once after all adds.
     */
    private static interface XSession {
        void addName(Matchable x) throws NameIndexException;
        /**
         * Finishes loading; name sessions optimize, commit and close in that order, while date and
         * address adapters only optimize.
         */
        void optimizeCommitClose() throws NameIndexException, IOException;
    }

    /**
     * A parsed item plus its query options; of the three query methods, only the one for its own
     * kind works and the other two throw.
     */
    private static interface XQuery {
        /**
         * The parsed item the query was built from; in name mode it is null when a bad line was
         * skipped under ignoreBadData.
         */
        Matchable getMatchable();
        List<XResult> nameQuery(INameIndex index, ExecutorService s) throws NameIndexException;
        List<XResult> dateQuery(StandardDateIndex index, ExecutorService s) throws NameIndexException;
        List<XResult> addressQuery(StandardAddressIndex index, ExecutorService s) throws NameIndexException;
    }

    /**
     * Scores one query item against a whole list with no index involved; used for match with -in.
     */
    private static interface StandardFilter {
        /**
         * Scores queryName against every element of matchables and returns the kept results; the
         * date and address versions drop scores below 0.0001 and sort before returning.
         */
        List<XResult> filterCollection(Matchable queryName, MatchableList matchables, ExecutorService service)
                throws NameIndexException, NameMatchingException;
        /**
         * Releases the scorer or filter held by the adapter; run calls it once after draining.
         */
        void close();
    }

    /**
     * One hit: the matched item and its score, whatever kind of index or filter produced it.
     */
    private static class XResult {
        final Matchable matchable;
        final double score;

        XResult(Matchable matchable, double score) {
            this.matchable = matchable;
            this.score = score;
        }
    }

    /**
     * Collection that checks element type at run time: add casts each element to eltType, so a
     * Name added to a list made for DateSpec fails there with ClassCastException rather than later
     * inside a filter.
     */
    private static class MatchableList extends AbstractCollection<Matchable> {
        final Class<? extends Matchable> eltType;
        final List<Matchable> list;

        <T extends Matchable> MatchableList(Class<T> type) {
            // Fixed at construction; every add and every getList is checked against it.
            this.eltType = type;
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
        public boolean add(Matchable matchable) {
            // Class.cast passes null through, so null elements are accepted.
            return list.add(eltType.cast(matchable));
        }

        @SuppressWarnings("unchecked")
        public <T> List<T> getList(Class<T> type) {
            // Compares classes by identity, so only the exact class given at construction is
            // accepted; asking a Name list for Matchable.class throws even though every element is
            // a Matchable.
            if (type != eltType) {
                throw new RuntimeException(
                        String.format("This MatchableList contains elements of %s not %s.", eltType, type));
            }

            // Returns the backing list itself, so later adds through this collection show up in
            // it.
            return (List<T>) list;
        }
    }

    /// SETUP - CONSTRUCTOR AND CONFIGURATION

    private final Params mParams;
    /**
     * Fixed pool of maxThreads threads, wrapped so submit returns ListenableFutures that listeners
     * can hang off.
     */
    private final ListeningExecutorService mainExecutor;
    /**
     * One permit per unfinished task or continuation; with -threads 4 and -extraWorkPermits 2 the
     * dispatcher blocks once 6 are unfinished.
     */
    private final Semaphore workPermits;
    /**
     * Second-pass executor handed to queries and filters; null unless -threads2 is positive, and
     * shut down in run.
     */
    private final ExecutorService pass2ExecutorService;
    /**
     * Non-null only with -segmentationOracle; parseNameLine dereferences it only when told to use
     * the oracle, and every caller passes mParams.useSegmentationOracle for that.
     */
    private final SegmentationOracle segmentationOracle;
    /**
     * Report destination: the -report file in UTF-8, otherwise standard output; run closes it only
     * in the file case, leaving System.out open.
     */
    private final PrintStream reportStream;

    // futures of output actions, drained and run in the order they were queued

    private final BlockingQueue<ListenableFuture<Action>> actionQueue = new LinkedBlockingQueue<>();

    // mapping from query UIDs to the names they should match. Used by the OracleNameIndexFilter
    // and the segmentation oracle.

    private final Map<String, List<Name>> oracleMap = new HashMap<>();

    // statistics

    private long numCompletedOperations;
    /**
     * Ascending set holding the largest latencies seen, at most NUM_MAX_LATENCIES of them; updated
     * only from Actions on the draining thread.
     */
    private TreeSet<Long> maxLatencies = new TreeSet<>();
    /**
     * Sum of all recorded latencies in milliseconds, divided by numCompletedOperations for the
     * reported average.
     */
    private long totalLatency;

    // operation-specific shared objects

    private MatchScorer matchScorer;
    /**
     * standardFilter is set only for match with -in, matchScorer for match without -in and for
     * crossmatch, sharedIndex for create, add and query; run closes whichever are non-null.
     */
    private StandardFilter standardFilter;
    private XIndex sharedIndex;

    /**
     * Constructor
     *
     * @param aParams
     *            parameters for the command line interface
     * @throws Exception
     */
    RNICLI(Params aParams) throws Exception {

        // Kept for the whole run; methods read options from it directly.
        mParams = aParams;

        // setup common things

        Pathnames.setBTRootDirectory(mParams.btRoot);

        // The optional -config file is handed to ParameterProfile's static setter before any index
        // or scorer is built.
        if (mParams.config != null) {
            ParameterProfile.setConfig(new FileInputStream(mParams.config));
        }

        // Sized by -threads; parsing, indexing, querying and matching tasks run here, while
        // reading input stays on the dispatcher thread.
        mainExecutor = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(mParams.maxThreads));
        // Permits beyond maxThreads let that many more submitted tasks wait in the pool's queue
        // behind the running ones.
        workPermits = new Semaphore(mParams.maxThreads + mParams.extraWorkPermits);

        // With the default -threads2 of 0 this stays null, and null is what queries and filters
        // then receive.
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

        // Creates or truncates the report file at once, so a bad path fails here before any index
        // is opened.
        if (mParams.report != null) {
            reportStream = new PrintStream(mParams.report, "UTF-8");
        } else {
            reportStream = System.out;
        }

    }

    // load the map to be used by the oracle
    private void loadOracleMap(boolean forIndex) {

        // If there are any errors or inconsistencies in these files, stop
        // rather than go on with incomplete truth data.

        // First build reverse map of line names.
        Map<Long, List<String>> reverseMap = new HashMap<>();
        try {
            try (final BufferedReader oracle = CLIUtils.openFile(mParams.oracleFile)) {
                for (String line; (line = oracle.readLine()) != null;) {
                    String[] toks = line.split("\t");
                    final String queryUid;
                    Long lineNum;
                    try {
                        // A line with fewer than two columns is reported through the same bad-line
                        // error as a number that will not parse.
                        if (toks.length < 2) {
                            throw new NumberFormatException();
                        }
                        // Parsing and reprinting normalizes the UID, so "007" is stored as "7" and
                        // matches UIDs made from line numbers.
                        queryUid = Long.toString(Long.parseLong(toks[forIndex ? 1 : 0]));
                        lineNum = Long.parseLong(toks[forIndex ? 0 : 1]);
                    } catch (NumberFormatException nfe) {
                        throw new RuntimeException(
                                String.format("In truth file %s, bad line: '%s'", mParams.oracleFile, line));
                    }
                    // Several truth lines may name the same names-file line; all their UIDs
                    // collect under that one line number.
                    List<String> uids = reverseMap.get(lineNum);
                    if (uids == null) {
                        uids = new ArrayList<>();
                        reverseMap.put(lineNum, uids);
                    }
                    uids.add(queryUid);
                }
            }
        } catch (IOException ex) {
            throw new RuntimeException(String.format("Error while reading truth file %s.", mParams.oracleFile), ex);
        }

        // The names file is the other side of the truth pairs: -query when building an index, -in
        // when querying.
        final String namesFile = forIndex ? mParams.query : mParams.in;
        try (BufferedReader names = CLIUtils.openFile(namesFile)) {
            Long lineNum = 1L;
            for (String line; (line = names.readLine()) != null;) {
                String[] tokens = line.split("\t");
                // Lines with an empty first field are skipped without advancing lineNum, so this
                // numbering counts only non-empty lines.
                if (tokens[0].length() == 0) { // skip empty lines
                    continue;
                }
                List<String> uids = reverseMap.get(lineNum);
                // Unreferenced lines advance the counter but are not parsed, so bad data outside
                // the truth set raises no error here.
                if (uids == null) {
                    lineNum++;
                    continue; // line not referenced by the truth file
                }

                Name n;
                try {
                    // Post-increment passes the current line number and then advances it, which is
                    // why the error below reports lineNum - 1.
                    n = parseNameLine(tokens, false, lineNum++, false);
                } catch (InvalidNamedEntityTypeNameException | InvalidNameException ex) {
                    n = null;
                }
                // Whether parseNameLine returned null under ignoreBadData or threw, a referenced
                // line that fails to parse ends the run; without ignoreBadData, parseNameLine has
                // already exited with status 10 before returning.
                if (n == null) {
                    throw new RuntimeException(
                            String.format("Error parsing name in file %s at line %d.", namesFile, lineNum - 1));
                }
                // The same Name object goes into the list of every UID that references the line,
                // and ensureNormalization runs on that shared object once per UID.
                for (String uid : uids) {
                    List<Name> nameList = oracleMap.computeIfAbsent(uid, k -> new ArrayList<>());
                    NameStringNormalizer.ensureNormalization(n);
                    nameList.add(n);
                }
            }
        } catch (IOException ex) {
            throw new RuntimeException(String.format("Error while reading names file %s.", namesFile), ex);
        }
    }

    /**
     * Parse a name line, applying any language code, entity type, and language of origin defaults from the
     * command line.
     *
     * @param tokens
     *            to turn into the name
     * @param uidIsLineNum
     *            whether the line number is used as the name's UID
     * @param lineNum
     *            line number that {@code tokens} was on
     * @param useSegmentationOracle
     *            whether to let the segmentation oracle pick the name's segmentation
     * @return the completed name, or null if the name is invalid and bad data is ignored
     * @throws InvalidNamedEntityTypeNameException
     */
    Name parseNameLine(String[] tokens, boolean uidIsLineNum, long lineNum, boolean useSegmentationOracle)
            throws InvalidNamedEntityTypeNameException {
        // If an exception will be thrown because name is invalid,
        // still allow program to continue.
        final Name n;
        try {
            // Fills in language, language of origin and entity type from the command-line defaults
            // where the tokens lack them; uidIsLineNum decides whether the line number becomes the
            // UID.
            final Name parsed = CLIUtils.parseNameLine(tokens, mParams.langCode, mParams.langOfOrigin,
                    mParams.neType, uidIsLineNum, lineNum, useSegmentationOracle);
            assert parsed != null;
            // The completed name, not the parsed one, is what gets indexed, queried or segmented.
            n = parsed.obtainCompletedName();
        } catch (InvalidNameException | ImpossibleNameContentException | RosetteUnsupportedLanguageException e) {
            // A bad line is always reported; without ignoreBadData the whole process exits with
            // status 10 from whichever thread parsed it.
            System.err.format("Bad name %s at line %d%n", Arrays.toString(tokens), lineNum);
            if (!mParams.ignoreBadData) {
                System.exit(10);
            }
            // Callers must handle null: index and query treat it as a skipped line, while
            // loadOracleMap treats it as fatal.
            return null;
        }
        Name finalName;
        if (useSegmentationOracle && segmentationOracle.shouldTryToSegment(n)) {
            finalName = segmentationOracle.findBestSegmentation(n, oracleMap.get(String.valueOf(lineNum)));
        } else {
            finalName = n;
        }
        return finalName;
    }

    /**
     * Picks the parser by -dateMode or -addressMode; only name lines go through the bad-data
     * handling and segmentation oracle of parseNameLine.
     */
    private Matchable parseLine(String[] tokens, boolean uidIsLineNum, long lineNum, boolean useSegmentationOracle)
            throws InvalidNamedEntityTypeNameException {
        switch (mParams.mode) {
        case NAME:
            return parseNameLine(tokens, uidIsLineNum, lineNum, useSegmentationOracle);
        case ADDR:
            return CLIUtils.parseAddressLine(tokens, uidIsLineNum, lineNum, mParams.unfieldedAddress);
        case DATE:
            return CLIUtils.parseDateLine(tokens, uidIsLineNum, lineNum);
        default:
            throw new AssertionError("Unhandled mode?");
        }
    }

    /**
     * Same dispatch as parseLine, but wraps the result in an XQuery carrying the query options; in
     * name mode a skipped bad line yields an XQuery around null.
     */
    private XQuery parseQueryLine(String[] tokens, boolean uidIsLineNum, long lineNum, boolean useSegmentationOracle)
            throws InvalidNamedEntityTypeNameException {
        switch (mParams.mode) {
        case NAME:
            return newXQuery(parseNameLine(tokens, uidIsLineNum, lineNum, useSegmentationOracle));
        case ADDR:
            return newXQuery(CLIUtils.parseAddressLine(tokens, uidIsLineNum, lineNum, mParams.unfieldedAddress));
        case DATE:
            return newXQuery(CLIUtils.parseDateLine(tokens, uidIsLineNum, lineNum));
        default:
            throw new AssertionError("Unhandled mode?");
        }
    }

    /// INDEX/OPERATION ABSTRACTIONS

    // Adapters that present name, date and address indexes, sessions and queries
    // through one interface, selected by mParams.mode.

    private XIndex newXIndex(INameIndex index) {
        // Name-index adapter; every query goes through INameIndex.query with the given second-pass
        // executor.
        return new XIndex() {
            @Override
            public INameIndex getINameIndex() {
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
            public List<XResult> query(XQuery q, ExecutorService s)
                    throws NameIndexException {
                return q.nameQuery(index, s);
            }
        };
    }

    /**
     * Date-index adapter; the index has no separate session, so openSession returns an adapter
     * that writes straight into it.
     */
    private XIndex newXIndex(StandardDateIndex index) {
        return new XIndex() {
            @Override
            public INameIndex getINameIndex() {
                throw new RuntimeException("There are no names here, only dates.");
            }
            @Override
            public XSession openSession() throws NameIndexException {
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
        };
    }

    /**
     * Address adapter, built the same way as the date one.
     */
    private XIndex newXIndex(StandardAddressIndex index) {
        return new XIndex() {
            @Override
            public INameIndex getINameIndex() {
                throw new RuntimeException("There are no names here, only addresses.");
            }
            @Override
            public XSession openSession() throws NameIndexException {
                return makeXSession(index);
            }
            @Override
            public void close() throws NameIndexException {
                index.close();
            }
            @Override
            public List<XResult> query(XQuery q, ExecutorService s) throws NameIndexException {
                return q.addressQuery(index, s);
            }
        };
    }

    /**
     * Session adapter for name indexes; addName rejects any other Matchable with a
     * RuntimeException before touching the session.
     */
    private XSession makeXSession(INameIndexSession session) {
        return new XSession() {
            // get rid of these ugly casts at some point
            @Override
            public void addName(Matchable x) throws NameIndexException {
                if (!(x instanceof Name)) {
                    throw new RuntimeException("I have a name index, but this isn't a name.");
                }
                session.addName((Name) x);
            }
            @Override
            public void optimizeCommitClose() throws NameIndexException {
                session.optimize();
                session.commit();
                session.close();
            }
        };
    }

    private XSession makeXSession(StandardDateIndex index) {
        return new XSession() {
            @Override
            public void addName(Matchable x) throws NameIndexException {
                try {
                    if (!(x instanceof DateSpec)) {
                        throw new RuntimeException("I have a date index, but this isn't a date.");
                    }
                    index.addDate((DateSpec) x);
                } catch (IOException e) {
                    // Wrapping keeps the XSession signature; index() does not catch
                    // NameIndexException, so such a failure ends the run even under ignoreBadData.
                    throw new NameIndexException(e);
                }
            }
            @Override
            public void optimizeCommitClose() throws NameIndexException, IOException {
                // No commit or close here; the index is closed when run calls sharedIndex.close.
                index.optimize();
            }
        };
    }

    private XSession makeXSession(StandardAddressIndex index) {
        return new XSession() {
            @Override
            public void addName(Matchable x) throws NameIndexException {
                try {
                    if (!(x instanceof AddressSpec)) {
                        throw new RuntimeException("I have an address index, but this isn't an address.");
                    }
                    index.addAddress((AddressSpec) x);
                } catch (IOException e) {
                    throw new NameIndexException(e);
                }
            }
            @Override
            public void optimizeCommitClose() throws NameIndexException, IOException {
                index.optimize();
            }
        };
    }

    /**
     * The query object is built once and captured, so every nameQuery call on this XQuery reuses
     * the same settings.
     */
    private XQuery newXQuery(Name name) {
        final NameIndexQuery query = new NameIndexQuery(name);
        query.setNameDataMinimumMatchScore(mParams.threshold);
        // -1 is the unset value for the integer limits, so the query keeps its own defaults unless
        // the option was given.
        if (mParams.maxToConsider != -1) {
            query.setMaximumNamesToConsider(mParams.maxToConsider);
        }
        if (mParams.maxToCheck != -1) {
            query.setMaximumNamesToCheck(mParams.maxToCheck);
        }
        // The allowance is applied only when positive and the two score options only when
        // non-negative, their unset value being -1.0; on Solr, parseArgs turns an unset
        // minimumScoreToCheck into 0.0, so it is applied there.
        if (mParams.namesToCheckAllowance > 0.0) {
            query.setNamesToCheckAllowance(mParams.namesToCheckAllowance);
        }
        query.setMaximumResultsToReturn(mParams.maxToReturn);
        if (mParams.minimumScoreToCheck >= 0.0) {
            query.setMinimumScoreToCheck(mParams.minimumScoreToCheck);
        }
        if (mParams.scoreToCheckRestriction >= 0.0) {
            query.setScoreToCheckRestriction(mParams.scoreToCheckRestriction);
        }
        // Entity types take part in matching unless -ignoreNEType was given.
        query.setTestEntityType(!mParams.ignoreNEType);

        return new XQuery() {
            @Override
            public Name getMatchable() {
                return name;
            }
            @Override
            public List<XResult> nameQuery(INameIndex index, ExecutorService s)
                    throws NameIndexException {
                // Results keep the order the index returns; s is null when -threads2 was not set,
                // and always for the warm-up query.
                return nameResultList(index.query(query, s));
            }
            @Override
            public List<XResult> dateQuery(StandardDateIndex index, ExecutorService s) {
                throw new RuntimeException("There are no dates here, only names.");
            }
            @Override
            public List<XResult> addressQuery(StandardAddressIndex index, ExecutorService s) {
                throw new RuntimeException("There are no addresses here, only names.");
            }
        };
    }

    /**
     * Address queries take the same limits as names, without the allowance and check-restriction
     * options.
     */
    private XQuery newXQuery(AddressSpec address) {
        final AddressIndexQuery query = new AddressIndexQuery(address);
        query.setAddressDataMinimumMatchScore(mParams.threshold);
        query.setMaximumResultsToReturn(mParams.maxToReturn);
        if (mParams.maxToCheck != -1) {
            query.setMaximumAddressesToCheck(mParams.maxToCheck);
        }
        if (mParams.maxToConsider != -1) {
            query.setMaximumAddressesToConsider(mParams.maxToConsider);
        }
        if (mParams.minimumScoreToCheck >= 0.0) {
            query.setMinimumScoreToCheck(mParams.minimumScoreToCheck);
        }

        return new XQuery() {
            @Override
            public AddressSpec getMatchable() {
                return address;
            }
            @Override
            public List<XResult> nameQuery(INameIndex index, ExecutorService s) {
                throw new RuntimeException("There are no names here, only addresses.");
            }
            @Override
            public List<XResult> dateQuery(StandardDateIndex index, ExecutorService s) {
                throw new RuntimeException("There are no dates here, only addresses.");
            }
            @Override
            public List<XResult> addressQuery(StandardAddressIndex index, ExecutorService s)
                    throws NameIndexException {
                List<AddressIndexQueryResult> results;
                try {
                    // With -1stpassonly only queryFirstPass runs.
                    if (mParams.firstPassOnly) {
                        results = index.queryFirstPass(query);
                    } else {
                        results = index.query(query);
                    }
                } catch (IOException | NameMatchingException e) {
                    throw new NameIndexException(e);
                }
                return addressResultList(results);
            }
        };
    }

    /**
     * Date queries mirror address queries, with the date index's own setters and exception types.
     */
    private XQuery newXQuery(DateSpec date) {

        final DateIndexQuery query = new DateIndexQuery(date);
        query.setDateDataMinimumMatchScore(mParams.threshold);
        query.setMaximumResultsToReturn(mParams.maxToReturn);
        if (mParams.maxToCheck != -1) {
            query.setMaximumDatesToCheck(mParams.maxToCheck);
        }
        if (mParams.maxToConsider != -1) {
            query.setMaximumDatesToConsider(mParams.maxToConsider);
        }
        if (mParams.minimumScoreToCheck >= 0.0) {
            query.setMinimumScoreToCheck(mParams.minimumScoreToCheck);
        }

        return new XQuery() {
            @Override
            public DateSpec getMatchable() {
                return date;
            }
            @Override
            public List<XResult> nameQuery(INameIndex index, ExecutorService s) {
                throw new RuntimeException("There are no names here, only dates.");
            }
            @Override
            public List<XResult> addressQuery(StandardAddressIndex index, ExecutorService s) {
                throw new RuntimeException("There are no addresses here, only dates.");
            }
            @Override
            public List<XResult> dateQuery(StandardDateIndex index, ExecutorService s)
                    throws NameIndexException {
                List<DateIndexQueryResult> results;
                try {
                    if (mParams.firstPassOnly) {
                        results = index.queryFirstPass(query);
                    } else {
                        results = index.query(query);
                    }
                } catch (IOException | RNTException e) {
                    throw new NameIndexException(e);
                }
                return dateResultList(results);
            }
        };
    }

    /**
     * Converts index results into XResult in the index's order, keeping only the item and its
     * score.
     */
    private List<XResult> nameResultList(Iterable<NameIndexQueryResult> results) {
        final List<XResult> rv = new ArrayList<>();
        for (NameIndexQueryResult r : results) {
            rv.add(new XResult(r.getName(), r.getMatchScore()));
        }
        return rv;
    }

    private List<XResult> addressResultList(Iterable<AddressIndexQueryResult> results) {
        final List<XResult> rv = new ArrayList<>();
        for (AddressIndexQueryResult r : results) {
            rv.add(new XResult(r.getAddress(), r.getMatchScore()));
        }
        return rv;
    }

    private List<XResult> dateResultList(Iterable<DateIndexQueryResult> results) {
        final List<XResult> rv = new ArrayList<>();
        for (DateIndexQueryResult r : results) {
            rv.add(new XResult(r.getDate(), r.getMatchScore()));
        }
        return rv;
    }

    /**
     * One filter per run for match with -in, chosen by mode and shared by all worker threads.
     */
    private StandardFilter newStandardFilter() {
        switch (mParams.mode) {
        case NAME:
            return newStandardNameFilter();
        case ADDR:
            return newStandardAddressFilter();
        case DATE:
            return newStandardDateFilter();
        default:
            throw new AssertionError("Unhandled mode?");
        }
    }

    private StandardFilter newStandardNameFilter() {
        // Names are filtered by StandardNameIndexFilter itself, which also receives the
        // second-pass executor.
        final StandardNameIndexFilter filter = new StandardNameIndexFilter();

        return new StandardFilter() {
            @Override
            public List<XResult> filterCollection(Matchable matchable,
                    MatchableList matchables, ExecutorService executorService)
                    throws NameIndexException {
                if (!(matchable instanceof Name)) {
                    throw new RuntimeException("I have a NameIndexFilter, but these aren't names!");
                }
                // getList(Name.class) throws unless the right-hand list was built for Name;
                // nameListFuture builds it with mParams.modeClass, which -dateMode and
                // -addressMode set together with the mode.
                return nameResultList(filter.filterCollection((Name) matchable,
                        matchables.getList(Name.class), executorService));
            }
            @Override
            public void close() {
                filter.close();
            }
        };
    }

    private StandardFilter newStandardAddressFilter() {
        // A fixed 0.0001 floor, separate from -threshold, which scheduleQueryList applies
        // afterwards; a score of 0.3 survives here but is not written when -threshold is 0.5.
        final double minScore = Double.parseDouble("0.0001");
        // One MatchScorer serves every call, including concurrent ones from the worker pool, and
        // close releases it.
        final MatchScorer ms = new MatchScorer();

        return new StandardFilter() {
            @Override
            public List<XResult> filterCollection(Matchable matchable,
                    MatchableList matchables, ExecutorService executorService)
                    throws NameMatchingException {
                if (!(matchable instanceof AddressSpec)) {
                    throw new RuntimeException("I have a AddressIndexFilter, but these aren't addresses!");
                }
                final List<AddressIndexQueryResult> rv = new ArrayList<>();
                final AddressSpec address = (AddressSpec) matchable;
                // Every candidate is scored in turn on the calling thread.
                for (AddressSpec candidate : matchables.getList(AddressSpec.class)) {
                    AddressMatchResult r = ms.getResult(address, candidate);
                    if (r.getScore() >= minScore) {
                        rv.add(new AddressIndexQueryResult(candidate, r));
                    }
                }
                Collections.sort(rv); // order the results by score
                return addressResultList(rv);
            }
            @Override
            public void close() {
                ms.close();
            }
        };
    }

    private StandardFilter newStandardDateFilter() {
        // Dates use the same fixed floor and single shared scorer as addresses.
        final double minScore = Double.parseDouble("0.0001");
        final MatchScorer ms = new MatchScorer();

        return new StandardFilter() {
            @Override
            public List<XResult> filterCollection(Matchable matchable,
                    MatchableList matchables, ExecutorService executorService)
                    {
                if (!(matchable instanceof DateSpec)) {
                    throw new RuntimeException("I have a DateIndexFilter, but these aren't dates!");
                }
                final List<DateIndexQueryResult> rv = new ArrayList<>();
                final DateSpec date = (DateSpec) matchable;
                for (DateSpec candidate : matchables.getList(DateSpec.class)) {
                    DateMatchResult r = ms.getResult(date, candidate);
                    if (r.getScore() >= minScore) {
                        rv.add(new DateIndexQueryResult(candidate, r));
                    }
                }
                Collections.sort(rv); // order the results by score
                return dateResultList(rv);
            }
            @Override
            public void close() {
                ms.close();
            }
        };
    }

    /**
     * Runs synchronously on the calling thread and needs a name index; in date or address mode
     * getINameIndex throws.
     */
    private void indexFromGazetteer(XIndex index, String gazetteerPath)
            throws NameIndexException, RNTException, IOException {
            final LoadIndexFromGazetteer lifg = new LoadIndexFromGazetteer();
            lifg.process(new File(gazetteerPath), index.getINameIndex());
    }

    /// CONCURRENCY MANAGEMENT

    // runs the queued actions (writing output or else propagating any exception) in the same order that
    // they were put onto the action queue
    private void drainActionQueue(PrintStream out) throws Exception {
        // take blocks until the next future is queued and get blocks until it completes, so
        // actions run strictly in queue order even when later tasks finished first. A task that
        // threw surfaces as an ExecutionException and an exception action throws from act; both
        // end the drain and propagate out of run.
        while (actionQueue.take().get().act(out)) {
        }
    }

    // One work permit is acquired per task so that the dispatcher doesn't fill up memory by
    // making too many futures; the dispatcher waits until a permit is free before scheduling
    // a new job.

    private void nextTask(Callable<Action> task) throws InterruptedException {
        // Acquiring on the dispatcher thread before submitting blocks reading while all permits
        // are held, which bounds the number of unfinished tasks.
        workPermits.acquire();
        // The future is queued as soon as it is submitted, by the one dispatcher thread, so queue
        // order is input order.
        actionQueue.put(mainExecutor.submit(() -> {
            final Action rv = task.call();
            // The permit comes back when the task returns, before its Action is drained, so
            // finished output may pile up in the queue while new tasks start.
            workPermits.release();
            return rv;
        }));
    }

    private void nextAction(Action action) throws InterruptedException {
        // An already-completed future: it takes no permit, and drainActionQueue gets it without
        // waiting.
        final SettableFuture<Action> future = SettableFuture.create();
        future.set(action);
        actionQueue.put(future);
    }

    private SettableFuture<Action> nextContinuation() throws InterruptedException {
        final SettableFuture<Action> continuation = SettableFuture.create();
        // Reserving the queue slot now, before the work is scheduled, fixes the output position at
        // dispatch time even though listeners complete the future later.
        workPermits.acquire(); // the code that fulfils this must release it again
        actionQueue.put(continuation);
        return continuation;
    }

    private void nextException(Exception e) throws InterruptedException {
        // The exception is thrown only when the drain reaches this slot, so all output queued
        // earlier is written first.
        nextAction(exceptionAction(e));
    }

    private void finishTasks() throws InterruptedException {
        // Stops the drain after every action queued earlier has run.
        nextAction(FINISH);
    }

    private void finishTasks(Callable<Void> cleanup) throws InterruptedException {
        // Runs on the draining thread as the last action; since the drain has waited on every
        // earlier future, all queued work is done first, e.g. every addName before
        // optimizeCommitClose.
        nextAction(out -> {
            cleanup.call();
            return false;
        });
    }

    /**
     * Output for one finished task: writes its text, adds completedOperations to the count and,
     * with -perform, records its latency; for match with -in completedOperations is the size of
     * the right-hand set.
     */
    private Action outputAction(int completedOperations, long timeElapsed, CharSequence chars) {
        return out -> {
            out.append(chars);
            numCompletedOperations += completedOperations;
            if (mParams.runPerf) {
                updateMaxLatencies(timeElapsed);
            }
            return true;
        };
    }

    /**
     * Counting-only variant, used for indexing and for pairs scoring below the threshold.
     */
    private Action outputAction(int completedOperations, long timeElapsed) {
        return out -> {
            numCompletedOperations += completedOperations;
            if (mParams.runPerf) {
                updateMaxLatencies(timeElapsed);
            }
            return true;
        };
    }

    private void updateMaxLatencies(long timeElapsed) {
        // Every latency adds to the total; only the ranking below is capped.
        totalLatency += timeElapsed;
        // first() is the smallest kept value; with ten kept values whose least is 5, a latency of
        // 7 replaces the 5 while a latency of 3 is dropped. A TreeSet stores each value once, so
        // equal latencies share one entry.
        if (maxLatencies.size() < NUM_MAX_LATENCIES) {
            maxLatencies.add(timeElapsed);
        } else if (timeElapsed > maxLatencies.first()) {
            maxLatencies.remove(maxLatencies.first());
            maxLatencies.add(timeElapsed);
        }
    }

    private Action exceptionAction(Exception e) {
        // Rethrows on the draining thread, turning an error found by a dispatcher into a failure
        // of run().
        return out -> {
            throw e;
        };
    }

    private <T> ListenableFuture<T> future(Callable<T> task) {
        // Parsing futures go to the same pool as the work that waits on them, and they take no
        // permit.
        return mainExecutor.submit(task);
    }

    private void schedule(Runnable task) {
        // Runs the listener wiring on the pool without a future, so nothing from it is queued.
        mainExecutor.execute(task);
    }

    /// UTILITIES

    private static String formatMatchResult(Matchable n1, Matchable n2, double score) {

        // Constant written in the weight column of every record.
        final double weight = 1.0;

        // Columns are first UID, second UID, score, weight, first item's text, the literal "
        // matched " and second item's text; query 3 against name 17 scoring 0.87 starts
        // "3\t17\t0.87\t1.0\t".
        return n1.getUID() + "\t" + n2.getUID() + "\t" + score + "\t" + weight + "\t" + n1.dataToString() + "\t matched \t"
                + n2.dataToString() + EOL;
    }

    /**
     * Main method of RNI command line interface
     *
     * @param args
     *            command line parameters and options
     * @throws Exception
     *             of any sort
     */
    public static void main(String[] args) throws Exception {
        // With no arguments usage exits with status 1; parseArgs also exits on invalid options, so
        // the constructor only sees validated Params.
        if (args.length < 1) {
            System.err.println("No arguments given \n");
            usage(1);
        }
        final Params inParams = parseArgs(args);
        final RNICLI rnicli = new RNICLI(inParams);
        rnicli.run();
    }

    //// INITIALISATION AND SETUP - CONFIGURE THE THINGS WE NEED WHILE WE RUN

    private INameIndexFilter createFilter() {
        // ClumpingNameIndexFilter with -1stpassonly, otherwise the standard filter; with -oracle
        // that choice is wrapped in an OracleNameIndexFilter.
        INameIndexFilter filter;
        if (mParams.firstPassOnly) {
            filter = new ClumpingNameIndexFilter();
        } else {
            filter = new StandardNameIndexFilter();
        }
        if (mParams.useOracle) {
            // Reads oracleMap when a query runs, not when the filter is built, so it sees the
            // entries run loads after the index was opened; a query UID with no truth lines yields
            // null.
            final OracleNameIndexFilter.Oracle oracle = new OracleNameIndexFilter.Oracle() {
                @Override
                public Collection<Name> revealTruth(NameIndexQuery query) {
                    return oracleMap.get(query.getName().getUID());
                }
            };
            // Orders names by UID as strings, so "10" sorts before "9".
            Comparator<Name> comparator = new Comparator<Name>() {
                @Override
                public int compare(Name a, Name b) {
                    return a.getUID().compareTo(b.getUID());
                }
            };
            filter = new OracleNameIndexFilter(oracle, comparator, filter);
        }
        return filter;
    }

    private INameIndex openSharedIndex() throws NameIndexException {
        // Every branch builds its filter with createFilter, so -1stpassonly and -oracle apply to
        // creating and adding as well as querying.
        switch (mParams.func) {
        case CREATE: {
            // Create refuses an existing index rather than overwrite it.
            if (StandardNameIndex.exists(mParams.index)) {
                throw new NameIndexException("Error on attempt to overwrite existing index at " + mParams.index);
            }
            final IndexStoreDataModelFlags flags = new IndexStoreDataModelFlags();
            System.out.println("Creating new index in " + mParams.index);
            return StandardNameIndex.createWithFilter(mParams.index, flags, createFilter());
        }
        case ADD:
            System.out.println("Adding names to index in " + mParams.index);
            return StandardNameIndex.openWithFilter(mParams.index, createFilter());
        // Query opens silently; only create and add print what they do.
        case QUERY:
            return StandardNameIndex.openWithFilter(mParams.index, createFilter());
        default:
            throw new AssertionError("missing case for " + mParams.func);
        }
    }

    private INameIndex openGazelleIndex() throws NameIndexException {
        switch (mParams.func) {
        case CREATE:
            System.out.println("Creating new index in " + mParams.index);
            // Gazelle creation passes null in place of a flags object.
            return GazelleNameIndex.createWithFilter(mParams.index, null, createFilter());
        case ADD:
            System.out.println("Adding names to index in " + mParams.index);
            return GazelleNameIndex.openWithFilter(mParams.index, createFilter());
        case QUERY:
            return GazelleNameIndex.openWithFilter(mParams.index, createFilter());
        default:
            throw new AssertionError("missing case for " + mParams.func);
        }
    }

    /**
     * Memory platforms load every name with loadName, then call getIndex once to get a queryable
     * index.
     */
    private static interface MemoryLoader {
        void loadName(Name name) throws NameIndexException;

        INameIndex getIndex() throws NameIndexException;
    }

    /**
     * Builds a StandardNameIndex in memory and fills it through an ordinary session.
     */
    private static class LuceneMemoryLoader implements MemoryLoader {
        INameIndex index;
        INameIndexSession session;

        /**
         * The one session is opened here and stays open until getIndex.
         */
        LuceneMemoryLoader(IndexStoreDataModelFlags flags, INameIndexFilter filter) throws NameIndexException {
            index = StandardNameIndex.createMemory(flags, filter);
            session = index.openSession();
        }

        @Override
        public void loadName(Name name) throws NameIndexException {
            session.addName(name);
        }

        @Override
        public INameIndex getIndex() throws NameIndexException {
            // The session is finished in the order optimize, commit, close before the index is
            // handed out for queries.
            session.optimize();
            session.commit();
            session.close();
            return index;
        }
    }

    /**
     * Returns the loaded names for every query, in load order, with preset scores.
     */
    private static class FixedMemoryLoader implements MemoryLoader {
        IndexStoreDataModelFlags flags;
        INameIndexFilter filter;
        List<NameIndexQueryResult> fixedResults;

        FixedMemoryLoader(IndexStoreDataModelFlags flags, INameIndexFilter filter) {
            this.fixedResults = new ArrayList<>();
            this.flags = flags;
            this.filter = filter;
        }

        @Override
        public void loadName(Name name) {
            // Scores fall with insertion position: the first name gets 0.1 + 890000/1000000 = 0.99
            // and the second 0.1 + 890000/1000001, about 0.98999911, so load order is also
            // descending score order.
            fixedResults.add(new NameIndexQueryResult(name, 0.1 + 890000.0/(1000000 + fixedResults.size()) ));
        }

        @Override
        public INameIndex getIndex() {
            final int totalHits = fixedResults.size();
            // Reports five documents per loaded name, e.g. 200 for 40 names, to
            // computeMaximumNamesToConsider.
            final int numDocs = totalHits * 5;
            return new SimpleNameIndex(numDocs, flags, filter,
                    (NameIndexQuery query) -> {
                        final int maxToConsider = query.computeMaximumNamesToConsider(numDocs);
                        // Every query receives the same list; when the consider limit is below the
                        // number loaded, subList returns a view of the first names. With 40 loaded
                        // and a limit of 25, names 1 to 25 come back while totalHits stays 40.
                        List<NameIndexQueryResult> results = fixedResults;
                        if (maxToConsider < totalHits) {
                            results = results.subList(0, maxToConsider);
                        }
                        return new SimpleNameIndexStore.Result(totalHits, results);
                    });
        }
    }

    private static class MinHashMemoryLoader implements MemoryLoader {
        /**
         * Loading and index building are delegated to MinHashQueryHandler.
         */
        MinHashQueryHandler mhqh;

        MinHashMemoryLoader(IndexStoreDataModelFlags flags, INameIndexFilter filter) {
            mhqh = new MinHashQueryHandler(flags, filter);
        }

        @Override
        public void loadName(Name name) throws NameIndexException {
            mhqh.loadName(name);
        }

        @Override
        public INameIndex getIndex() {
            return mhqh.makeIndex();
        }
    }

    private static class MongoMemoryLoader implements MemoryLoader {
        /**
         * Loading and index building are delegated to MongoQueryHandler.
         */
        MongoQueryHandler mongoqh;

        MongoMemoryLoader(IndexStoreDataModelFlags flags, INameIndexFilter filter) {
            mongoqh = new MongoQueryHandler(flags, filter);
        }

        @Override
        public void loadName(Name name) throws NameIndexException {
            mongoqh.loadName(name);
        }

        @Override
        public INameIndex getIndex() throws NameIndexException {
            return mongoqh.makeIndex();
        }
    }

    /**
     * Memory loader kinds, chosen by the second argument of "-platform memory <type>".
     */
    private enum MemoryType {
        LUCENE {
            @Override
            MemoryLoader makeLoader(IndexStoreDataModelFlags flags, INameIndexFilter filter)
                    throws NameIndexException {
                return new LuceneMemoryLoader(flags, filter);
            }
        },
        FIXED {
            @Override
            MemoryLoader makeLoader(IndexStoreDataModelFlags flags, INameIndexFilter filter) {
                return new FixedMemoryLoader(flags, filter);
            }
        },
        MINHASH {
            @Override
            MemoryLoader makeLoader(IndexStoreDataModelFlags flags, INameIndexFilter filter) {
                return new MinHashMemoryLoader(flags, filter);
            }
        },
        MONGO {
            @Override
            MemoryLoader makeLoader(IndexStoreDataModelFlags flags, INameIndexFilter filter) {
                return new MongoMemoryLoader(flags, filter);
            }
        },
        ;

        abstract MemoryLoader makeLoader(IndexStoreDataModelFlags flags, INameIndexFilter filter)
                throws NameIndexException;

        /**
         * Case-insensitive match against the lowercase names, so "MinHash" finds MINHASH; null for
         * an unknown type.
         */
        static MemoryType lookup(String name) {
            for (MemoryType x : values())
                if (x.toString().equalsIgnoreCase(name)) return x;
            return null;
        }

        /**
         * Lowercase form used by lookup and in the loading message.
         */
        public String toString() {
            return name().toLowerCase();
        }
    }

    private INameIndex openMemoryIndex()
            throws IOException, InvalidNamedEntityTypeNameException, NameIndexException {
        // validParams rejects the memory platform for create and add, and match and crossmatch
        // accept only the default platform, so only query gets here; the assert checks this only
        // with assertions enabled.
        assert mParams.func == Func.QUERY;

        // platformUrl names the loader type on this platform; an unknown one exits with status 1.
        final MemoryType type = MemoryType.lookup(mParams.platformUrl);
        if (type == null) {
            System.err.format("Unknown memory index type: '%s'%n", mParams.platformUrl);
            System.exit(1);
            return null; // unreachable
        }

        // On this platform -index is a names text file read line by line, not an index directory.
        try (final BufferedReader input = CLIUtils.openFile(mParams.index)) {

            System.out.format("Loading memory index of type '%s' from %s%n", type, mParams.index);

            final MemoryLoader loader = type.makeLoader(
                    new IndexStoreDataModelFlags(),
                    createFilter());

            String[] tokens;
            // Line numbers count the lines nextNameLine returns, starting at 1.
            for (long lineNum = 1L; (tokens = CLIUtils.nextNameLine(input)) != null; lineNum++) {
                // parseNameLine returns null on bad data when ignoreBadData is set; such a line is
                // skipped.
                final Name parsed = parseNameLine(tokens, false, lineNum, false);
                if (parsed != null) {
                    loader.loadName(parsed.obtainCompletedName());
                }
            }

            // getIndex finalizes the loaded names; System.gc afterwards is only a request to the
            // JVM, made before any query starts.
            final INameIndex index = loader.getIndex();
            System.out.format("Collecting garbage...%n");
            System.gc();
            System.out.format("Finished loading index.%n");
            return index;
        }
    }

    /**
     * Address indexes follow the same create, add and query rules as name indexes but take no
     * filter.
     */
    private StandardAddressIndex openStandardAddressIndex() throws NameIndexException {
        switch (mParams.func) {
        case CREATE:
            if (StandardAddressIndex.exists(mParams.index)) {
                throw new NameIndexException("Error on attempt to overwrite existing index at " + mParams.index);
            }
            System.out.println("Creating new index in " + mParams.index);
            return StandardAddressIndex.create(mParams.index);
        case ADD:
            System.out.println("Adding names to index in " + mParams.index);
            return StandardAddressIndex.open(mParams.index);
        case QUERY:
            return StandardAddressIndex.open(mParams.index);
        default:
            throw new AssertionError("missing case for " + mParams.func);
        }
    }

    /**
     * Same rules for date indexes, whose opening may also throw RNTException.
     */
    private StandardDateIndex openStandardDateIndex() throws NameIndexException, RNTException {
        switch (mParams.func) {
        case CREATE:
            if (StandardDateIndex.exists(mParams.index)) {
                throw new NameIndexException("Error on attempt to overwrite existing index at " + mParams.index);
            }
            System.out.println("Creating new index in " + mParams.index);
            return StandardDateIndex.create(mParams.index);
        case ADD:
            System.out.println("Adding names to index in " + mParams.index);
            return StandardDateIndex.open(mParams.index);
        case QUERY:
            return StandardDateIndex.open(mParams.index);
        default:
            throw new AssertionError("missing case for " + mParams.func);
        }
    }

    /**
     * Open a {@link INameIndex} backed by an embedded Solr installation, loaded by reflection.
     *
     * @return the index; the program exits if it cannot be instantiated
     * @throws NameIndexException
     *             if creating an index where one already exists
     */
    private INameIndex openEmbeddedSolr() throws NameIndexException {
        // An existing path of any kind blocks creation, checked through java.io.File before Solr
        // is touched.
        if (mParams.func == Func.CREATE && new File(mParams.index).exists()) {
            throw new NameIndexException("Error on attempt to overwrite existing index at " + mParams.index);
        }
        // The system property is set before the class is loaded and constructed, so the plug-in
        // sees the -solrHome directory.
        System.setProperty("solr.solr.home", mParams.solrHome);
        final INameIndex solrIndex;
        try {
            // Loaded by name at run time, so the class is needed on the classpath only when this
            // platform is chosen; any failure, including one thrown by its constructor, prints a
            // trace and exits with status 1.
            Class<?> solrNameIndexClass = Class.forName("com.dorrolia.rni.index.internal.SolrPlugInNameIndex");
            // Looks up a public constructor taking exactly the Params class.
            Constructor<?> constructor = solrNameIndexClass.getConstructor(mParams.getClass());
            solrIndex = (INameIndex) constructor.newInstance(mParams);
        } catch (Throwable e) {
            System.err.println(
                    "Failed to instantiate SolrPlugInNameIndex; perhaps the solr-connector jar is not in the classpath");
            e.printStackTrace();
            System.exit(1);
            return null; // never executed
        }
        System.out.println("Connecting to Solr server at " + mParams.solrHome);
        return solrIndex;
    }

    /**
     * Chosen when -platform solr has a URL other than "local"; built reflectively from Params like
     * the embedded case, with no existence check.
     */
    private INameIndex openSharedSolr() throws NameIndexException {
        final INameIndex solrIndex;
        try {
            Class<?> solrNameIndexClass = Class.forName("com.dorrolia.rni.index.internal.SolrCloudEvaluationNameIndex");
            Constructor<?> constructor = solrNameIndexClass.getConstructor(Params.class);
            solrIndex = (INameIndex) constructor.newInstance(mParams);
        } catch (Throwable e) {
            System.err.println(
                    "Failed to instantiate Solr cloud SolrNameIndex; perhaps the solr-connector jar is not in the classpath");
            e.printStackTrace();
            System.exit(1);
            return null; // never executed
        }
        System.out.format("Connecting to Solr server at %s %s", mParams.solrHome, mParams.platformUrl);
        return solrIndex;
    }

    /**
     * Built reflectively from Params, which carries the -clusterName and -zk values through its
     * public getters; failure exits with status 1.
     */
    private INameIndex openElasticIndex() throws NameIndexException {
        final INameIndex esIndex;
        try {
            Class<?> esNameIndexClass = Class.forName("com.dorrolia.rni.index.internal.ESPluginNameIndex");
            Constructor<?> constructor = esNameIndexClass.getConstructor(Params.class);
            esIndex = (INameIndex) constructor.newInstance(mParams);
        } catch (Throwable e) {
            System.err.println(
                    "Failed to instantiate ElasticSearch NameIndex; perhaps no esXXX-embedded-test jar is in the classpath");
            e.printStackTrace();
            System.exit(1);
            return null; // never executed
        }
        System.out.format("Connecting to Elasticsearch: %s%n", esIndex);
        return esIndex;
    }

    /// LAUNCH OPERATIONS

    // don't need to know what kind of index or anything - this is actually referencing an interface

    private void launchLoadDispatcher(XIndex index)
            throws IOException, InterruptedException, NameIndexException, RNTException {
        // No -in: only create can get here, since add requires -in, and the new empty index needs
        // no dispatcher.
        if (mParams.in == null) {
            assert mParams.func == Func.CREATE;
            System.out.println("Created a Rosette Name Index");
            finishTasks();
        } else if (mParams.in.toLowerCase().endsWith(".xml")) {
            indexFromGazetteer(index, mParams.in);
            finishTasks();
        } else {
            // Opened here so a missing file fails in run before the dispatcher starts; the one
            // session serves every indexing task.
            final BufferedReader input = CLIUtils.openFile(mParams.in);
            final XSession session = index.openSession();
            // Daemon thread, so it does not keep the JVM alive; any Throwable it meets ends the
            // process with status 10.
            final Thread th = new Thread("Load Dispatcher") {
                public void run() {
                    try {
                        String[] tokens;
                        long count = 1L;
                        while ((tokens = CLIUtils.nextNameLine(input)) != null) {
                            // The loop variables change each pass, so final copies are captured by
                            // the task; line numbers start at 1.
                            final String[] tokensClosed = tokens;
                            final long lineNum = count++;
                            nextTask(() -> RNICLI.this.index(lineNum, tokensClosed, session));
                        }
                        input.close();
                        // Queued after every indexing task, so optimizeCommitClose runs only after
                        // all names were added.
                        finishTasks(() -> {
                            if (mParams.func == Func.CREATE) {
                                System.out.println(
                                        "Used contents of " + mParams.in + " to create a Rosette Name Index");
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
    }

    private Action index(long lineNum, String[] tokens, XSession session)
            throws InvalidNamedEntityTypeNameException, NameIndexException {

        // With -oracle the line number becomes the UID, so indexed names carry the numbers the
        // truth file uses.
        Matchable name = parseLine(tokens, mParams.useOracle, lineNum, mParams.useSegmentationOracle);

        // A skipped bad line neither writes output nor counts as an operation.
        if (name == null) {
            System.err.format("Error with indexing data on line %s%n", lineNum);
            return CONTINUE;
        }
        try {
            // The latency covers addName alone, not parsing.
            final long start = System.currentTimeMillis();
            session.addName(name);
            final long time = System.currentTimeMillis() - start;
            return outputAction(1, time);
        } catch (ImpossibleNameContentException | NativeCodeInternalError e) {
            Throwable ex = e;
            // The message shows the name's UID, which equals the line number when the UID came
            // from numbering.
            final String msg = String.format("Error with indexing '%s' on line %s", 
                    name.dataToString(), name.getUID());
            if (mParams.ignoreBadData) {
                System.err.println(msg + ": " + ex);
                return CONTINUE;
            } else {
                throw new NameIndexException(msg, ex);
            }
        }
    }

    private void launchQueryDispatcher(XIndex index) throws IOException {
        // Opened on the calling thread, so a missing query file fails before the dispatcher
        // starts.
        final BufferedReader input = CLIUtils.openFile(mParams.query);
        final Thread th = new Thread("Query Dispatcher") {
            public void run() {
                try {
                    String[] tokens;
                    long count = 1L;
                    while ((tokens = CLIUtils.nextNameLine(input)) != null) {
                        final long lineNum = count++;
                        final String[] tokensClosed = tokens;
                        nextTask(() -> RNICLI.this.query(lineNum, tokensClosed, index));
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

    private Action query(long lineNum, String[] tokens, XIndex index) throws Exception {

        // With -oracle query UIDs also come from line numbers, and these UIDs are the keys the
        // oracle filter looks up in oracleMap.
        XQuery query = parseQueryLine(tokens, mParams.useOracle, lineNum, mParams.useSegmentationOracle);

        final Matchable name = query.getMatchable();
        // In name mode, without ignoreBadData a bad line has already exited the process in
        // parseNameLine.
        if (name == null && mParams.ignoreBadData) {
            System.err.format("Error with query data on line %s%n", lineNum);
            return CONTINUE;
        }

        List<XResult> results = null;
        Exception ex = null;
        // Only ImpossibleNameContentException counts as ignorable; any other failure is rethrown
        // even under ignoreBadData.
        boolean ignorable = true;

        // The latency covers the index query only and is measured even when it fails.
        long start = System.currentTimeMillis();
        try {
            results = index.query(query, pass2ExecutorService);
        } catch (ImpossibleNameContentException e) {
            ex = e;
        } catch (Exception e) {
            ex = e;
            ignorable = false;
        }
        long time = System.currentTimeMillis() - start;

        if (ex != null) {
            final String msg = String.format("Error with query '%s' on line %s", name.dataToString(),
                    name.getUID());
            if (mParams.ignoreBadData && ignorable) {
                System.err.println(msg + ": " + ex);
                return CONTINUE;
            } else {
                // Wrapping adds the query's text and UID; the exception ends the drain.
                throw new Exception(msg, ex);
            }
        }

        final StringBuilder s = new StringBuilder();
        // One report line per result, in the order the index returned them; a query with no hits
        // writes nothing but still counts.
        for (XResult fr : results) {
            s.append(formatMatchResult(name, fr.matchable, fr.score));
        }
        return outputAction(1, time, s);

    }

    /**
     * Match with -in: the query file is the left side and -in the right, both split into match
     * sets paired by position.
     */
    private void launchQueryListDispatcher() throws IOException {
        final BufferedReader leftInput = CLIUtils.openFile(mParams.query);
        final BufferedReader rightInput = CLIUtils.openFile(mParams.in);
        final Thread th = new Thread("Query List Dispatcher") {
            public void run() {
                try {
                    long leftCount = 1, rightCount = 1;
                    List<String[]> leftSet, rightSet;
                    while (true) {
                        // both files are read each round so that extra sets in either one are detected
                        leftSet = CLIUtils.nextMatchSet(leftInput);
                        rightSet = CLIUtils.nextMatchSet(rightInput);
                        // The loop ends when either file runs out; the other may still hold a set,
                        // which is checked below.
                        if (leftSet == null || rightSet == null) {
                            break;
                        }
                        // Left names are parsed one future each, while the right set becomes one
                        // future of the whole list, since each left name is filtered against all
                        // of it.
                        final List<ListenableFuture<Matchable>> leftFutureNames = nameFutureList(
                                leftCount, leftSet);
                        final ListenableFuture<MatchableList> futureRightNames = nameListFuture(
                                rightCount, rightSet);
                        // Numbering continues across sets: sets of 3 and 2 names get numbers 1 to
                        // 3 and then 4 to 5.
                        leftCount += leftSet.size();
                        rightCount += rightSet.size();
                        for (ListenableFuture<Matchable> leftFutureName : leftFutureNames) {
                            scheduleQueryList(leftFutureName, futureRightNames);
                        }
                    }
                    // The error is queued behind all earlier work, so every earlier result is
                    // written before the run fails.
                    if (leftSet != null) {
                        nextException(new NameIndexException(
                                "Extra match sets found in: " + mParams.query));
                    }
                    if (rightSet != null) {
                        nextException(new NameIndexException(
                                "Extra match sets found in: " + mParams.in));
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

    private void scheduleQueryList(
            ListenableFuture<Matchable> leftFutureName,
            ListenableFuture<MatchableList> futureRightNames)
            throws InterruptedException {
        // Called on the dispatcher thread: reserves the output slot and a permit before any work
        // is scheduled.
        final SettableFuture<Action> continuation = nextContinuation();
        schedule(() -> {
            // Nested listeners run the filter only once both the left name and the right list are
            // ready, so no pool thread blocks, and the get calls below return at once.
            leftFutureName.addListener(() -> {
                futureRightNames.addListener(() -> {
                    try {
                        final Matchable leftName = leftFutureName.get();
                        final MatchableList rightNames = futureRightNames.get();
                        final StringBuilder output = new StringBuilder();
                        final long start = System.currentTimeMillis();
                        for (XResult result : standardFilter.filterCollection(leftName, rightNames,
                                pass2ExecutorService)) {
                            // The filters keep scores down to their own floor; this check applies
                            // -threshold to what is written.
                            if (result.score >= mParams.threshold) {
                                output.append(formatMatchResult(leftName, result.matchable, result.score));
                            }
                        }
                        final long time = System.currentTimeMillis() - start;
                        // Counts one operation per right-hand item compared.
                        continuation.set(outputAction(rightNames.size(), time, output));
                    } catch (Exception e) {
                        // A parse or filter failure reaches the drain through the continuation.
                        continuation.setException(e);
                    }
                    // Reached on both the success and the failure path, returning the permit
                    // nextContinuation took.
                    workPermits.release();
                }, mainExecutor);
            }, mainExecutor);
        });
    }

    /**
     * Match without -in: every pair within each set of the query file is scored once.
     */
    private void launchOneFileMatchDispatcher() throws IOException {
        final BufferedReader input = CLIUtils.openFile(mParams.query);
        final Thread th = new Thread("One File Match Dispatcher") {
            public void run() {
                try {
                    long count = 1L;
                    while (true) {
                        final List<String[]> set = CLIUtils.nextMatchSet(input);
                        if (set == null) {
                            input.close();
                            break;
                        }
                        int size = set.size();
                        // A set of one name has no pair; it is queued as an error and reading
                        // stops.
                        if (size < 2) {
                            nextException(new NameIndexException(
                                    "Singleton match set found in: " + mParams.query));
                            break;
                        }
                        final List<ListenableFuture<Matchable>> futureNames = nameFutureList(count, set);
                        count += size;
                        // j starts past i, so each unordered pair is scored once and a name never
                        // meets itself; a set of 4 gives 6 matches.
                        for (int i = 0; i < size; ++i) {
                            for (int j = i + 1; j < size; ++j) {
                                scheduleMatch(futureNames.get(i), futureNames.get(j));
                            }
                        }
                    }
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

    /**
     * Crossmatch: every name of the ith set of -query meets every name of the ith set of -in; sets
     * of 3 and 4 give 12 matches.
     */
    private void launchTwoFileMatchDispatcher() throws IOException {
        final BufferedReader leftInput = CLIUtils.openFile(mParams.query);
        final BufferedReader rightInput = CLIUtils.openFile(mParams.in);
        final Thread th = new Thread("Two File Match Dispatcher") {
            public void run() {
                try {
                    long leftCount = 1, rightCount = 1;
                    List<String[]> leftSet, rightSet;
                    while (true) {
                        // both files are read each round so that extra sets in either one are detected
                        leftSet = CLIUtils.nextMatchSet(leftInput);
                        rightSet = CLIUtils.nextMatchSet(rightInput);
                        if (leftSet == null || rightSet == null) {
                            break;
                        }
                        final List<ListenableFuture<Matchable>> leftFutureNames = nameFutureList(
                                leftCount, leftSet);
                        final List<ListenableFuture<Matchable>> rightFutureNames = nameFutureList(
                                rightCount, rightSet);
                        leftCount += leftSet.size();
                        rightCount += rightSet.size();
                        for (ListenableFuture<Matchable> leftFutureName : leftFutureNames) {
                            for (ListenableFuture<Matchable> rightFutureName : rightFutureNames) {
                                scheduleMatch(leftFutureName, rightFutureName);
                            }
                        }
                    }
                    if (leftSet != null) {
                        nextException(new NameIndexException(
                                "Extra match sets found in: " + mParams.query));
                    }
                    if (rightSet != null) {
                        nextException(new NameIndexException(
                                "Extra match sets found in: " + mParams.in));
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

    private void scheduleMatch(ListenableFuture<Matchable> leftFutureName, ListenableFuture<Matchable> rightFutureName)
            throws InterruptedException {
        // Same slot-and-permit reservation as scheduleQueryList, made on the dispatcher thread.
        final SettableFuture<Action> continuation = nextContinuation();
        schedule(() -> {
            leftFutureName.addListener(() -> {
                rightFutureName.addListener(() -> {
                    try {
                        final Matchable leftName = leftFutureName.get();
                        final Matchable rightName = rightFutureName.get();
                        final long start = System.currentTimeMillis();
                        // One MatchScorer is shared by every concurrent match.
                        final double score = leftName.match(matchScorer, rightName);
                        final long time = System.currentTimeMillis() - start;
                        // Pairs under -threshold still count as operations and record latency, but
                        // write nothing.
                        if (score >= mParams.threshold) {
                            continuation.set(outputAction(1, time, formatMatchResult(leftName, rightName, score)));
                        } else {
                            continuation.set(outputAction(1, time));
                        }
                    } catch (Exception e) {
                        continuation.setException(e);
                    }
                    // Returns the permit on both the success and the failure path.
                    workPermits.release();
                }, mainExecutor);
            }, mainExecutor);
        });
    }

    /**
     * Parses each name spec asynchronously, numbering them from {@code nextLineNum}.
     */
    private List<ListenableFuture<Matchable>> nameFutureList(long nextLineNum, List<String[]> nameSpecs) {
        // One parse task per spec; the futures keep input order and are numbered from nextLineNum,
        // so three specs from 4 become 4, 5 and 6.
        final List<ListenableFuture<Matchable>> rv = new ArrayList<>();
        for (String[] tokens : nameSpecs) {
            final long lineNum = nextLineNum++;
            // validParams rejects ignoreBadData for match and crossmatch, so in name mode a bad
            // line here exits the process in parseNameLine instead of yielding null.
            rv.add(future(() -> {
                return parseLine(tokens, mParams.useOracle, lineNum, mParams.useSegmentationOracle);
            }));
        }
        return rv;
    }

    /**
     * Future of the list of all parsed name specs, completed once every name has been parsed.
     */
    private ListenableFuture<MatchableList> nameListFuture(long firstLineNum, List<String[]> nameSpecs) {
        // The list is typed with mParams.modeClass, which getList later checks against the class
        // the filter expects.
        final List<ListenableFuture<Matchable>> nameFutures = nameFutureList(firstLineNum, nameSpecs);
        final MatchableList names = new MatchableList(mParams.modeClass);
        final int count = nameFutures.size();
        final SettableFuture<MatchableList> continuation = SettableFuture.create();
        // The runnable, first run on the caller's thread, resumes at names.size() and adds
        // finished futures in order; at the first unfinished one it registers itself as that
        // future's listener and returns. With five futures of which two are done, the first run
        // adds two and waits on the third, and the next run starts at index 2.
        new Runnable() {
            @Override
            public void run() {
                for (int i = names.size(); i < count; ++i) {
                    final ListenableFuture<Matchable> nameFuture = nameFutures.get(i);
                    if (!nameFuture.isDone()) {
                        nameFuture.addListener(this, mainExecutor);
                        return;
                    } else {
                        final Matchable name;
                        try {
                            name = nameFuture.get();
                        } catch (Exception e) {
                            // The first failed parse fails the whole list; later names are not
                            // examined.
                            continuation.setException(e);
                            return;
                        }
                        names.add(name);
                    }
                }
                // Completes only after all count items were added, so the list is full and in
                // input order.
                continuation.set(names);
            }
        }.run();
        return continuation;
    }

    public void run() throws Exception {

        final long timeElapsed;
        long warmUpTime = 0L;

        // Opening the shared index, scorer or filter comes first; the oracle filter built there
        // reads oracleMap lazily, so loading it afterwards still takes effect.
        operationSpecificInitialization();

        // Truth data is loaded only when -in is given; create reads names from the query file and
        // other operations from -in.
        if ((mParams.useOracle || mParams.useSegmentationOracle) && mParams.in != null) {
            loadOracleMap(mParams.func == Func.CREATE);
        }

        // Warm-up is timed on its own and ends before startTime is taken, so it is not part of the
        // reported runtime.
        if (mParams.runPerf) {
            final long warmUpStartTime = System.currentTimeMillis();
            runWarmUpQuery();
            warmUpTime = System.currentTimeMillis() - warmUpStartTime;
        }

        System.out.println("running " + mParams.maxThreads + " thread[s]");

        final long startTime = System.currentTimeMillis();

        switch (mParams.func) {
        case CREATE:
        case ADD:
            launchLoadDispatcher(sharedIndex);
            break;
        case QUERY:
            launchQueryDispatcher(sharedIndex);
            break;
        case MATCH:
            // Without -in the sets of the query file are matched within themselves, otherwise
            // against -in through the standard filter.
            if (mParams.in == null ) {
                launchOneFileMatchDispatcher();
            } else {
                launchQueryListDispatcher();
            }
            break;
        case CROSSMATCH:
            launchTwoFileMatchDispatcher();
            break;
        default:
            throw new RuntimeException("Missing case for " + mParams.func);
        }

        // Drains on this thread until a finishing action or a failure; the dispatcher thread only
        // fills the queue.
        try {
            drainActionQueue(reportStream);
        } finally {
            // Measured in finally so the runtime is set however draining ended; each shared object
            // is closed only if it was set.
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
            // shutdown lets already queued pool tasks finish but accepts no new ones, and does not
            // wait for them.
            mainExecutor.shutdown();
            if (mParams.report != null) {
                reportStream.close();
            }
        }

        // Reached only when draining succeeded; a failure propagates out of the try first.
        if (mParams.runPerf) {
            outputPerformance(timeElapsed, warmUpTime);
        }
    }

    private void operationSpecificInitialization() throws Exception {
        switch (mParams.func) {
        case CREATE:
        case ADD:
        case QUERY:
            // Date and address modes exist only on the default platform; any other platform fails
            // here.
            if (mParams.mode != Mode.NAME) {
                if (mParams.platform != Platform.LUCENE) {
                    throw new RuntimeException("Only names are supported in " + mParams.platform);
                }
                switch (mParams.mode) {
                case ADDR:
                    sharedIndex = newXIndex(openStandardAddressIndex());
                    break;
                case DATE:
                    sharedIndex = newXIndex(openStandardDateIndex());
                    break;
                default:
                    throw new AssertionError("Unhandled mode?");
                }
            } else {
                switch (mParams.platform) {
                case SOLR:
                    // "local", the default platform URL, selects embedded Solr; any other URL
                    // selects the remote one.
                    if ("local".equals(mParams.platformUrl)) {
                        sharedIndex = newXIndex(openEmbeddedSolr());
                    } else {
                        sharedIndex = newXIndex(openSharedSolr());
                    }
                    break;
                case ES:
                    sharedIndex = newXIndex(openElasticIndex());
                    break;
                case LUCENE:
                    sharedIndex = newXIndex(openSharedIndex());
                    break;
                case GAZELLE:
                    sharedIndex = newXIndex(openGazelleIndex());
                    break;
                case MEMORY:
                    sharedIndex = newXIndex(openMemoryIndex());
                    break;
                default:
                    throw new RuntimeException("Missing case for " + mParams.platform);
                }
            }
            break;
        case MATCH:
            // The scorer is for direct pairwise matching; the filter is for matching each query
            // item against a loaded list.
            if (mParams.in == null) {
                matchScorer = new MatchScorer();
            } else {
                standardFilter = newStandardFilter();
            }
            break;
        case CROSSMATCH:
            matchScorer = new MatchScorer();
            break;
        default:
            throw new RuntimeException("Missing case for " + mParams.func);
        }
    }

    private void runWarmUpQuery()
            throws NameIndexException, NameMatchingException {
        // Runs one call against the shared index, filter or scorer on synthetic items and discards
        // the result; create and add run nothing.
        switch (mParams.func) {
        case QUERY: {
            // Negative line numbers cannot collide with input lines, which are numbered from 1;
            // the query gets no second-pass executor.
            final XQuery query = warmUpQuery("foobar", "1995--", "state<MA>", -3);
            sharedIndex.query(query, null);
            break;
        }
        case MATCH:
            if (mParams.in != null ) {
                final Matchable queryName = warmUpMatchable("foo", "1957-01-23", "state<PA>", -4);

                final MatchableList names = new MatchableList(mParams.modeClass);
                final Matchable listName = warmUpMatchable("bar", "1776-7-4", "state<MA>", -5);
                names.add(listName);

                standardFilter.filterCollection(queryName, names, null);
            } else {
                final Matchable leftName = warmUpMatchable("foo", "1958--28", "state<CA>", -1);
                final Matchable rightName = warmUpMatchable("bar", "2016-04-05", "state<NJ>", -2);
                leftName.match(matchScorer, rightName);
            }
            break;

        case CROSSMATCH: {
            final Matchable leftName = warmUpMatchable("foo", "1958--28", "state<CA>", -1);
            final Matchable rightName = warmUpMatchable("bar", "2016-04-05", "state<NJ>", -2);
            leftName.match(matchScorer, rightName);
            break;
        }
        default:
            break;
        }
    }

    private Matchable warmUpMatchable(String name, String date, String address, int lineNum) {
        switch (mParams.mode) {
        case NAME:
            // Names use the -lang code and its default script; the line number is used only for
            // dates and addresses.
            return CLIUtils.setupName(mParams.langCode, mParams.langCode.getDefaultScript(), name);
        case ADDR:
            return CLIUtils.setupAddress(address, lineNum);
        case DATE:
            return CLIUtils.setupDate(date, lineNum);
        default:
            throw new AssertionError("Unhandled mode?");
        }
    }

    private XQuery warmUpQuery(String name, String date, String address, int lineNum) {
        switch (mParams.mode) {
        case NAME:
            return newXQuery(CLIUtils.setupName(mParams.langCode, mParams.langCode.getDefaultScript(), name));
        case ADDR:
            return newXQuery(CLIUtils.setupAddress(address, lineNum));
        case DATE:
            return newXQuery(CLIUtils.setupDate(date, lineNum));
        default:
            throw new AssertionError("Unhandled mode?");
        }
    }

    private void outputPerformance(long timeElapsed, long warmUpTime) throws IOException {
        // Written fresh to the -perform file in UTF-8, after the index and report were closed.
        try (final PrintStream out = new PrintStream(mParams.perfFile, "UTF-8")) {
            out.format("%s %s %d operations %d ms runtime %d ms latency%n",
                    mParams.func, mParams.func.fileString(mParams), numCompletedOperations,
                    timeElapsed, totalLatency);

            // Integer division in milliseconds, so 1234 ms over 10 operations prints 123; zero
            // operations print 0.
            out.format("Average Latency: %s ms%nMaximum (Top %s) Latencies: ( ",
                    numCompletedOperations == 0 ? 0 : totalLatency / numCompletedOperations, NUM_MAX_LATENCIES);

            // Printed in ascending order.
            for (long latency : maxLatencies) {
                out.print(latency + " ");
            }
            out.print(")\n");

            // Collection counts and times are cumulative since JVM start, so index loading and
            // warm-up are included.
            long totalCount = 0;
            long totalTime = 0;
            for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
                if (!bean.isValid()) {
                    continue;
                }
                totalCount += bean.getCollectionCount();
                totalTime += bean.getCollectionTime();
            }

            out.format("Warm-up time: %d ms%n", warmUpTime);
            // GC share of wall time; 150 ms of GC against 2850 ms runtime plus 150 ms warm-up
            // prints 5.00%.
            out.format("GC: %d collections %d ms (%.2f%%)%n", totalCount, totalTime,
                    100.0 * totalTime / (timeElapsed + warmUpTime));

            Counter.displayStats(out);
            LocalTokenCache.displayStats(out);
            GlobalTokenCache.displayStats(out);

            for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
                if (!bean.isValid()) {
                    continue;
                }
                out.format("%s: %d collections %d ms%n",
                        bean.getName(), bean.getCollectionCount(), bean.getCollectionTime());
            }

            // memory stuff...
            double totalInit = 0.0;
            double totalMax = 0.0;
            double totalUsed = 0.0;
            double totalCommitted = 0.0;
            for (MemoryPoolMXBean bean : ManagementFactory.getMemoryPoolMXBeans()) {
                if (!bean.isValid()) {
                    continue;
                }
                // Pools without collection usage are skipped, so they appear neither in the table
                // nor in the totals.
                final MemoryUsage gc = bean.getCollectionUsage();
                if (gc == null) {
                    continue;
                }
                final MemoryUsage peak = bean.getPeakUsage();
                final MemoryUsage now = bean.getUsage();
                // init comes from the current usage and max values are shown per pool only; the
                // totals sum init, used and committed.
                out.format(
                        "%s (%s)%n  megabytes    used allocated       max%n  init              %9.3f%n  peak    %9.3f %9.3f %9.3f%n  last gc %9.3f %9.3f %9.3f%n  final   %9.3f %9.3f %9.3f%n",
                        bean.getName(), bean.getType(), now.getInit() / MEGABYTE, peak.getUsed()
                                / MEGABYTE, peak.getCommitted() / MEGABYTE, peak.getMax() / MEGABYTE,
                        gc.getUsed() / MEGABYTE, gc.getCommitted() / MEGABYTE, gc.getMax()
                                / MEGABYTE, now.getUsed() / MEGABYTE, now.getCommitted() / MEGABYTE,
                        now.getMax() / MEGABYTE);
                totalInit += now.getInit() / MEGABYTE;
                totalUsed += now.getUsed() / MEGABYTE;
                totalCommitted += now.getCommitted() / MEGABYTE;
            }
            out.format(
                    "Totals%n  megabytes    used allocated%n  init              %9.3f%n  final   %9.3f %9.3f%n",
                    totalInit, totalUsed, totalCommitted);
        }
    }

    /**
     * Back ends for name indexes; Lucene is the default and the only one accepted for date and
     * address modes, match and crossmatch.
     */
    private enum Platform {
        LUCENE,
        SOLR,
        ES,
        GAZELLE,
        MEMORY,;

        /**
         * Exact, case-sensitive text; "es" and "elasticsearch" both mean ES. An unknown name
         * throws IllegalArgumentException out of parseArgs rather than printing usage.
         */
        static Platform lookupPlatform(String platform) {
            if ("lucene".equals(platform)) {
                return LUCENE;
            } else if ("solr".equals(platform)) {
                return SOLR;
            } else if ("es".equals(platform) || "elasticsearch".equals(platform)) {
                return ES;
            } else if ("gazelle".equals(platform)) {
                return GAZELLE;
            } else if ("memory".equals(platform)) {
                return MEMORY;
            } else {
                throw new IllegalArgumentException("Unsupported platform: " + platform);
            }
        }
    }

    /**
     * Operations: validParams checks required options and prints its own error for unsupported
     * combinations, and fileString labels the inputs in the performance report.
     */
    private enum Func {
        MATCH {
            @Override
            boolean validParams(Params params) {
                // Matching uses no index, so only the default platform is accepted.
                if (params.platform != Platform.LUCENE) {
                    System.err.format("RNICLI Error: %s cannot be used for: %s.%n", params.platform, this);
                    return false;
                }
                if (params.ignoreBadData) {
                    System.err.format("RNICLI Error: ignoreBadData is not supported for: %s.%n", this);
                    return false;
                }
                // Only -query is required; whether -in is present decides between within-set and
                // list matching.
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
                // Both files are required.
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
                if (params.platform == Platform.MEMORY) {
                    System.err.format("RNICLI Error: %s cannot be used for: %s.%n", params.platform, this);
                    return false;
                }
                // -in is optional; without it an empty index is created.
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
                // With -oracle, -in must be present because loadOracleMap reads the truth names
                // from it.
                return params.index != null && params.query != null
                        && (!params.useOracle || params.in != null); // in just needs to be there
            }

            @Override
            String fileString(Params params) {
                return params.query;
            }
        },;

        abstract boolean validParams(Params params);

        abstract String fileString(Params params);

        /**
         * Case-insensitive, so "Query" or "CREATE" select a function; parseArgs checks every
         * argument that is not an option value, and the last match wins.
         */
        static Func lookup(String name) {
            for (Func x : values())
                if (x.toString().equalsIgnoreCase(name)) return x;
            return null;
        }

        /**
         * Lowercase name used by lookup, in error messages and in the performance report.
         */
        public String toString() {
            return name().toLowerCase();
        }
    }

    /**
     * What one input line holds; -dateMode and -addressMode switch from the NAME default and also
     * set Params.modeClass.
     */
    public static enum Mode {
        NAME, DATE, ADDR
    }

    /**
     * Class to hold all the parameters read in by the command line.
     */
    public static class Params {

        String namesPath;

        /* Command: -- how the program is invoked */
        Func func;

        /* Data Input Parameters: -- all input files */
        String btRoot;

        /**
         * Index directory, or for the memory platform a names file.
         */
        String index;

        String in; // input file (names, addresses, dates or gazetteer)
        String query; // file path
        String report; // file path

        boolean runPerf;
        String perfFile;

        boolean useOracle;
        boolean useSegmentationOracle;
        String oracleFile; // file path

        LanguageCode langCode = DEFAULT_LANG_CODE;
        LanguageCode langOfOrigin = DEFAULT_LANG_OF_ORIGIN_CODE;
        int neType = DEFAULT_NE_TYPE;

        /* Query: and general URI parameters */
        double threshold = DEFAULT_MINIMUM_MATCH_SCORE;
        /**
         * -1 means unset for these tuning options; newXQuery then leaves the query's own value.
         */
        double minimumScoreToCheck = -1.0;
        double scoreToCheckRestriction = -1.0;
        int maxToReturn = DEFAULT_MAX_TO_RETURN;
        int maxToCheck = -1;
        double namesToCheckAllowance = -1.0;
        int maxToConsider = -1;
        boolean firstPassOnly;
        int maxThreads = DEFAULT_THREAD_NUM;
        int extraWorkPermits = DEFAULT_EXTRA_WORK_PERMITS;

        /* Platform parameters */
        Platform platform = Platform.LUCENE;
        String solrHome;
        String config;
        /**
         * Second argument of -platform: "local" or a server URL for Solr, the loader type for
         * memory.
         */
        String platformUrl = "local";
        String clusterName = "elasticsearch";
        boolean zookeeper;

        /* mode: parameters dictate which mode the program is working in */
        Mode mode = Mode.NAME;
        /**
         * Element class for right-hand match lists; must change together with mode.
         */
        Class<? extends Matchable> modeClass = Name.class;

        /* Various Flags */
        boolean ignoreNEType;
        String nameField = "primaryName";
        String resultField;
        /**
         * Thread count for the second-pass executor; 0 leaves it null.
         */
        int pass2Threads;
        boolean ignoreBadData;
        boolean unfieldedAddress;

        /**
         * Public accessors over package-private fields; Params is the argument the reflectively
         * built index constructors receive.
         */
        public boolean funcIsCreate() {
            return func == Func.CREATE;
        }

        public boolean funcIsQuery() {
            return func == Func.QUERY;
        }

        public void setFuncToCreate() {
            this.func = Func.CREATE;
        }

        public boolean getFirstPassOnly() {
            return firstPassOnly;
        }

        public String getIndex() {
            return index;
        }
        public void setIndex (String s) {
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
            // An unset result field falls back to the name field.
            if (resultField == null) {
                return nameField;
            }
            return resultField;
        }
        public void setResultField(String s) {
            this.resultField = s;
        }

        public String getSolrHome() {
            return solrHome;
        }
        public void setSolrHome (String s) {
            this.solrHome = s;
        }

        public String getClusterName() {
            return clusterName;
        }

        public boolean getZookeeper() {
            return zookeeper;
        }

        public void setIgnoreBadData(boolean b) {
            this.ignoreBadData = b;
        }
    }

    /**
     * Collects the command line arguments into a {@link Params}; prints the usage message and exits on
     * invalid arguments.
     *
     * @param args
     *            command line parameters and options
     * @return the parsed parameters
     * @throws InvalidNamedEntityTypeNameException
     */
    public static Params parseArgs(String[] args) throws InvalidNamedEntityTypeNameException {

        final Params params = new Params();

        // Each option that takes a value consumes the next argument with ++i, so values are never
        // looked up as options themselves.
        for (int i = 0; i < args.length; ++i) {
            // usage(0) exits at once, ignoring the remaining arguments.
            if (args[i].equalsIgnoreCase("-?") || (args[i].equalsIgnoreCase("-help"))) {
                usage(0);
            } else if (Func.lookup(args[i]) != null) {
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
                // Language codes are looked up by their ISO 639 code.
                params.langCode = LanguageCode.lookupByISO639(args[++i]);
            } else if (args[i].equalsIgnoreCase("-langOfOrigin") && i < args.length - 1) {
                params.langOfOrigin = LanguageCode.lookupByISO639(args[++i]);
            } else if (args[i].equalsIgnoreCase("-entity") && i < args.length - 1) {
                params.neType = NEConstants.parse(args[++i]);
            } else if (args[i].equalsIgnoreCase("-query") && i < args.length - 1) {
                params.query = args[++i];
            } else if (args[i].equalsIgnoreCase("-report") && i < args.length - 1) {
                params.report = args[++i];
            } else if (args[i].equalsIgnoreCase("-perform") && i < args.length - 1) {
                params.runPerf = true;
                params.perfFile = args[++i];
            } else if (args[i].equalsIgnoreCase("-oracle") && i < args.length - 1) {
                params.useOracle = true;
                params.oracleFile = args[++i];
            } else if (args[i].equalsIgnoreCase("-segmentationOracle") && i < args.length - 1) {
                params.useSegmentationOracle = true;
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
            } else if ("-addressMode".equals(args[i])) {
                params.mode = Mode.ADDR;
                params.modeClass = AddressSpec.class;
            } else if ("-ignoreNEType".equals(args[i])) {
                params.ignoreNEType = true;
            } else if (args[i].equalsIgnoreCase("-unfieldedAddress")) {
                params.unfieldedAddress = true;
            } else {
                System.err.println("RNICLI: ERROR: unrecognized option: " + args[i]);
                usage(1);
            }
        }

        // Checked after the loop, so they see the final values whatever order the options came in.
        if (params.platform == Platform.SOLR && params.solrHome == null) {
            System.err.println("RNICLI: ERROR: solrHome required when using solr");
            usage(1);
        }
        // On Solr an unset minimum score to check becomes 0.0, which newXQuery then applies to
        // every query.
        if (params.minimumScoreToCheck < 0.0 && params.platform == Platform.SOLR) {
            params.minimumScoreToCheck = DEFAULT_MINIMUM_MATCH_SCORE_SOLR;
        }
        // A missing function or -root, or a failed validParams, prints usage and exits with status
        // 1.
        if (params.func == null || params.btRoot == null || ! params.func.validParams(params)) {
            usage(1);
        }
        return params;
    }

    /**
     * Print usage message, after additional error-specific messages.
     *
     * @param exitCode
     *            0 for just the usage message, 1 for error; any other value.
     */
    private static void usage(int exitCode) {
        // Shows the default threshold with at least four decimals, so 0.0001 prints as "0.0001".
        final DecimalFormat df = new DecimalFormat("0.0000#");

        final String descr = "**-? or -help displays this message**\n\n"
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
                + " [-report <report_file>] [-lang <lang_code>] [-entity <entity_type>] [-threads <num_threads>]\n [ignoreBadData]"
                + " [-threshold <min_score>] [-maxToConsider <max_to_consider>]\n"
                + " [-scoreToCheckRestriction <score_to_check>]\n [-langOfOrigin <language_of_origin>]\n"
                + " [-maxToCheck <max_to_check>] [-namesToCheckAllowance <names_check_allowance>] [-max <max_results>] \n\n"
                + "To pair-wise match all names in <query_file> against all those in <in_file>:\n"
                + "RNICLI match -root <bt_root> -in <in_file> -query <query_file> [-report <report_file>]\n"
                + " [-lang <lang_code>] [-entity <entity_type>] [-threads <num_threads>] [ignoreBadData]\n"
                + " [-langOfOrigin <language_of_origin>]\n"
                + " [-threshold <min_score>]\n"
                + "the contents of <in_file> are loaded into memory, so you might make it the smaller of the two.\n\n"
                + "To pair-wise match sets of names in <query_file> against respective sets in <in_file>,\n"
                + "  partition both files using the delimiting line '#Start match set' into an equal number of sets.\n"
                + "  All names in the ith set in <query_file> will be matched against all names in the ith set in <infile>.\n"
                + "RNICLI match -root <bt_root> -in <in_file> -query <query_file> [-report <report_file>]\n"
                + " [-lang <lang_code>] [-entity <entity_type>] [-threads <num_threads>] [ignoreBadData]\n"
                + " [-threshold <min_score>] [-langOfOrigin <language_of_origin>]\n\n"
                + "To pair-wise match names in <query_file> against one another, partition <query_file> using the\n"
                + "  delimiting line '#Start match set' into name sets. All pairs of names in each set will be matched\n"
                + "  against one other.\n"
                + "RNICLI match -root <bt_root> -query <query_file> [-report <report_file>]\n"
                + " [-lang <lang_code>] [-entity <entity_type>] [-threads <num_threads>] [ignoreBadData]\n"
                + " [-threshold <min_score>] [-langOfOrigin <language_of_origin>]\n" + "where\n\n"
                + "  -root <bt_root> is the root directory of the RLP installation.\n"
                + "  -index <index_path> is the path to the RNI index directory.\n"
                + "  -in <in_file> is the path to a UTF-8 text file or gazetteer. If a text file the format is\n"
                + "      name[<tab>lang code[<tab>entity type[<tab>lang of origin[<tab>script[<tab>extra info[<tab>name ID[<tab>entity ID]]]]]]]\n"
                + "      Names may contain '|' to indicate field boundaries (e.g., '|George|Bush|').\n"
                + "  -query <query_file> is path to a UTF-8 text file in the same format as a text input file\n"
                + "  [-report <report_file>] is the path to the report file. If omitted, its contents are written to the console.\n"
                + "     For 'query and 'match':\n"
                + "        query name ID<tab>result name ID<tab>score<tab>weight<tab>query name<tab>\"matched\"<tab>result name\n"
                + "       (a name's ID defaults to its line # in the query file; weight is a double for internal use)\n"
                + "     Lines are ordered...\n"
                + "        for 'query', first by query name's line # in <query_file> then by match score.\n"
                + "        for 'match' with two files, first by query's line # in <query_file> then by result name's line # in <in_file>.\n"
                + "        for 'match' with one files, first by the pair's smaller line # <query_file>, then by its larger line # <query_file>\n"
                + "  [-lang <lang_code>] is the ISO 639-1 2-letter or ISO 639-3 3-letter language\n"
                + "     code for the language in which all names processed appear (the 'language of use').\n"
                + "     Provides default language; may be overriden in file.\n"
                + "     If ommitted, default language is " + DEFAULT_LANG_CODE.languageName() + ".\n"
                + "  [-entity <entity_type>] associated with the name, such as PERSON or ORGANIZATION [default:\n  "
                + NEConstants.toString(DEFAULT_NE_TYPE) + "].\n"
                + "  [-langOfOrigin <language_of_origin>] is the language of origin, Statistically guessed if omitted.\n"
                + "  [-threads <num_threads>] is the maximum number of threads to use [default: "+DEFAULT_THREAD_NUM+"];\n"
                + "    only 1 thread may be used for creating or adding to an index from a gazetteer.\n"
                + "  [ignoreBadData] RNICLI will ignore Exceptions from invalid data.\n"
                + "  [-threshold <min_score>] is the minimum match score required for a match to be returned,\n"
                + "     must be in range (0,1] [default: "+df.format(DEFAULT_MINIMUM_MATCH_SCORE)+"].\n"
                + "  [-maxToConsider <max_to_consider>] is the maximum number of potential matches to return from the high-recall\n"
                + "     pass for 'query'. Use -maxToConsider to adjust the speed/accuracy tradeoff.\n"
                + "  [-maxToCheck <max_to_check>] is the maximum number of potential matches to pass to the high-precision filter\n"
                + "     for 'query'. Use -maxToCheck to adjust the speed/accuracy tradeoff.\n"
                + "  [-namesToCheckAllowance <names_check_allowance>] is the general proportion of potential matches, between 0.0 and 1.0, to\n"
                + "     pass to the high-precision filter for 'query'.\n"
                + "     Use -namesToCheckAllowance to adjust the speed/accuracy tradeoff.\n"
                + "  [-scoreToCheckRestriction <score_to_check>] contributes to the calculation of a threshold that is performed on 'raw' lucene scores\n"
                + "     from our first-pass filter. Generally set between 0.0 and 1.0, a larger value will reduce the amount of documents passed to\n"
                + "     the high-precision filter for 'query'.\n"
                + "     Use -scoreToCheckRestriction to adjust the speed/accuracy tradeoff. [default: "
                + "0.86" + "].\n"

                + "  [-max <max_results>] is the maximum number of matches to return for 'query' [default: "
                + (DEFAULT_MAX_TO_RETURN == -99 ? "unlimited" : "200") + "].\n";

        // Help requests go to standard output and errors to standard error; either way the process
        // exits with the given code.
        if (exitCode == 0) {
            System.out.println(descr);
        } else {
            System.err.println(descr);
        }

        System.exit(exitCode);
    }
}
