/*
 * Loads token-level score overrides from every configured data file whose name matches TOKENS_KEY,
 * and builds an override table keyed by normalized token strings plus a companion sub-name table
 * for multi-token entries. The constructor parses each file key into two languages, an optional
 * entity type and a selector, then hands each file to load, which sends each line to a bounded
 * thread pool. Workers validate, tokenize and resolve a score entry, then queue a callable for a
 * single finish thread, so both tables are only modified on that one thread. The constructor waits
 * for all work, rethrows the first worker failure, stops the finish thread and seals both tables.
 * Instances are cached per path in a static map and rebuilt by get when their configuration
 * reports itself out of date.
 */
package com.dorrolia.rni.index.internal;

import com.dorrolia.internal.util.Openable;
import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.names.util.DataFileConfiguration;
import com.dorrolia.names.util.DataFileHook;
import com.dorrolia.names.util.TSVFile;
import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.rni.match.InitializationException;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.InvalidNamedEntityTypeNameException;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import lombok.Getter;

/**
 * A TokenScoreOverride stores rules to override match scores computed using the token-by-token algorithm.
 * <p>
 * Pairs of names in the files specified via "tokenOverridesPath" will have their scores overridden.
 * The files are keyed by language pair, optionally followed by an entity type and a selector.
 * </p>
 * <p>
 * Each field of each entry is normalized with script Zyyy and then tokenized.
 * A field that normalizes to no tokens is an error.
 * </p>
 */
public final class TokenScoreOverride extends OverrideTable<String> {

    /**
     * Group 1 and group 2 are three-letter lowercase language codes, group 3 is an optional type
     * after an underscore, and group 4 is an optional selector after a hyphen; for
     * "eng_spa-strict", group 1 is "eng", group 2 is "spa", group 3 is null and group 4 is
     * "strict".
     */
    static final Pattern TOKENS_KEY =
            Pattern.compile("([a-z]{3})_([a-z]{3})(?:_([A-Z:_]*))?(?:-([A-Za-z0-9]*))?");

    private static final int LOAD_MAX_THREADS = 8;
    private static final int LOAD_QUEUE_CAPACITY = 100;

    /**
     * Read once when the class loads; it supplies the default path, the default entry and the
     * named score specs.
     */
    private static final Params PARAM = ParameterProfile.getStaticParameterSet(Params.class);
    /**
     * Keyed by overrides path; it is read without locking, but every write happens inside
     * synchronized (INSTANCES).
     */
    private static final Map<String, TokenScoreOverride> INSTANCES = new ConcurrentHashMap<>();

    private final DataFileConfiguration config;
    /**
     * Captured at construction so that get can ask the configuration whether this instance's data
     * has gone stale.
     */
    private final long configVersion;

    /**
     * Receives the multi-token entries, always on the finish thread, and is sealed after this
     * table.
     */
    @Getter
    private final SubNameScoreOverride subNameScoreOverride = new SubNameScoreOverride();

    /**
     * The first error raised while parsing a line on the pool, rethrown by the constructor.
     */
    private final AtomicReference<RuntimeException> loadFailure = new AtomicReference<>();

    /**
     * Loads every matching file before returning, so a constructed instance is complete and
     * sealed; any read, parse or validation error is thrown as an exception instead.
     */
    private TokenScoreOverride(final DataFileConfiguration cfg) {
        this.config = cfg;
        this.configVersion = cfg.getVersion();
        // Multithread file reads
        int loadThreads = Math.min(LOAD_MAX_THREADS, Runtime.getRuntime().availableProcessors());
        // Each line holds one permit from submission until its worker finishes, so at most threads
        // plus queue capacity lines are in flight; with 4 processors that is 4 + 100 = 104.
        int loadPermits = loadThreads + LOAD_QUEUE_CAPACITY;
        Semaphore permits = new Semaphore(loadPermits);
        ExecutorService executorService = Executors.newFixedThreadPool(loadThreads);
        // Entries are added to the tables one at a time on the finish thread
        BlockingQueue<Callable<Boolean>> finishQueue = new ArrayBlockingQueue<>(LOAD_QUEUE_CAPACITY);
        // Started before any line is submitted, because workers block on the bounded finish queue
        // once it fills and only this thread drains it.
        Thread finishThread = getFinishThread(finishQueue);
        for (DataFileConfiguration.Result r : cfg.lookup(TOKENS_KEY)) {
            final MatchResult match = r.getMatch();
            final LanguageCode lang1;
            final LanguageCode lang2;
            // WILD_TYPE stands for "no entity type" when group 3 is absent.
            int type = OverrideTable.WILD_TYPE;
            // Used when the file key has no hyphen part.
            String selector = "default";
            try {
                // An unknown language code skips the whole file silently, as does an unparsable
                // type below.
                lang1 = LanguageCode.lookupByISO639(match.group(1));
                lang2 = LanguageCode.lookupByISO639(match.group(2));
            } catch (IllegalArgumentException iae) {
                // Do not report this as an error, just skip it.
                continue;
            }
            if (match.group(3) != null) {
                try {
                    type = NEConstants.parse(match.group(3));
                } catch (InvalidNamedEntityTypeNameException e) {
                    // Do not report this as an error, just skip it.
                    continue;
                }
            }
            if (match.group(4) != null) {
                selector = match.group(4);
            }
            try {
                // Blocks while permits are exhausted; a read failure stops the pool and the finish
                // thread before the InitializationException is thrown.
                this.load(r, lang1, lang2, type, permits, executorService, finishQueue, selector);
            } catch (IOException | InterruptedException | TSVFile.ReadException e) {
                executorService.shutdownNow();
                finishThread.interrupt();
                throw new InitializationException(String.format("TokenScoreOverride: while reading %s", r.getName()), e);
            }
        }
        // Make sure everything has finished before completing initialization
        try {
            // Succeeds only after every worker has released its permit in its finally block, and
            // each worker does its queue put before that release, so all entry callables are
            // already queued.
            permits.acquire(loadPermits);
            // Holds only the first worker failure; any later ones were dropped by compareAndSet.
            RuntimeException failure = loadFailure.get();
            if (failure != null) {
                executorService.shutdownNow();
                finishThread.interrupt();
                throw failure;
            }
            // The queue is FIFO, so this sentinel is taken after every entry callable; when it
            // returns false, the finish thread's loop ends.
            finishQueue.put(() -> false); // Tell finishThread to finish
            executorService.shutdown();
            if (!executorService.awaitTermination(10, TimeUnit.SECONDS))
                throw new InitializationException("TokenScoreOverride: executor service failed to shut down");
            // Joining ensures every addEntry and loadEntry call has run before either table is
            // sealed below.
            finishThread.join();
        } catch (InterruptedException e) {
            throw new InitializationException("TokenScoreOverride: loading error", e);
        }
        finishedLoading();
        subNameScoreOverride.finishedLoading();
    }

    /**
     * Runs queued callables one at a time in queue order until one returns false; checked
     * exceptions from take or call are wrapped in InitializationException.
     */
    private static Thread getFinishThread(BlockingQueue<Callable<Boolean>> finishQueue) {
        final Thread finishThread = new Thread(() -> {
            try {
                Callable<Boolean> callable;
                do {
                    callable = finishQueue.take();
                } while (callable.call());
            }  catch (Exception e) {
                if (e instanceof RuntimeException)
                    throw (RuntimeException)e;
                throw new InitializationException("TokenScoreOverride: loading error", e);
            }
        }, "TokenScoreOverride finishThread");
        finishThread.start();
        return finishThread;
    }

    /**
     * Get TokenScoreOverride object for the provided tokenOverridesPath, or default if null.
     *
     * @param tokenOverridesPath the path, or null to use the default.
     * @return a TokenScoreOverride, possibly the singelton.
     * @throws InitializationException on errors
     */
    public static TokenScoreOverride get(String tokenOverridesPath) throws InitializationException {
        // A null path means the configured tokenOverridesPath parameter.
        if (tokenOverridesPath == null) {
            tokenOverridesPath = PARAM.tokenOverridesPath;
        }
        // Fast path without locking; the lookup is repeated under the lock so that concurrent
        // callers build at most one instance per path.
        TokenScoreOverride ret = INSTANCES.get(tokenOverridesPath);
        if (ret == null || ret.config.outOfDate(ret.configVersion)) {
            synchronized (INSTANCES) {
                ret = INSTANCES.get(tokenOverridesPath);
                if (ret == null) {
                    ret = new TokenScoreOverride(
                            DataFileConfiguration.getConfiguration(Pathnames.getOverlayRootDirectory(),
                                    tokenOverridesPath));
                }
                // A stale instance is rebuilt from the same configuration object, which re-reads
                // its files.
                if (ret.config.outOfDate(ret.configVersion)) {
                    ret = new TokenScoreOverride(ret.config);
                }
                // Stores the result even when it is unchanged, which is harmless because it is the
                // same instance.
                INSTANCES.put(tokenOverridesPath, ret);
            }
        }
        return ret;

    }

    /**
     * Set the data file hook.
     *
     * @param tokenOverridesPath the tokenOverridesPath
     * @param hook               hook
     */
    public static void setDataFileHook(String tokenOverridesPath,
                                       DataFileHook hook) {
        // Sets the hook only on the configuration for the path; the INSTANCES cache is not
        // touched.
        if (tokenOverridesPath == null) {
            tokenOverridesPath = PARAM.tokenOverridesPath;
        }
        DataFileConfiguration config = DataFileConfiguration.getConfiguration(
                Pathnames.getOverlayRootDirectory(), tokenOverridesPath);
        config.setDataFileHook(hook);
    }

    /**
     * Allow a provided configuration to override the declared one.
     *
     * @param tokenOverridesPath the table name.
     * @param dir                the replacement.
     * @throws InitializationException on errors
     */
    public static void replaceConfiguration(String tokenOverridesPath, Map<String, Openable> dir)
            throws InitializationException {
        if (tokenOverridesPath == null) {
            tokenOverridesPath = PARAM.tokenOverridesPath;
        }
        synchronized (INSTANCES) {
            // Removing the cached instance makes the next get build from the declared
            // configuration again.
            if (dir == null) {
                INSTANCES.remove(tokenOverridesPath);
            } else {
                // The replacement loads completely in the calling thread while the INSTANCES lock
                // is held.
                INSTANCES.put(tokenOverridesPath,
                        new TokenScoreOverride(
                                new DataFileConfiguration("replacement for " + tokenOverridesPath, dir)));
            }
        }
    }

    public static Pattern getTokensKeyPattern() {
        return TOKENS_KEY;
    }

    private void load(DataFileConfiguration.Result r, final LanguageCode lang1, final LanguageCode lang2,
                      final int type, final Semaphore permits, ExecutorService executorService,
                      final BlockingQueue<Callable<Boolean>> finishQueue, final String selector)
            throws IOException, InterruptedException {
        final String path = r.getName();
        for (final TSVFile.Line pair : r.iterate(-1, "#")) {
            // Acquired before submitting, so reading pauses while too many lines are in flight.
            permits.acquire();
            executorService.execute(() -> {
                try {
                    final String[] toks1;
                    final String[] toks2;
                    OverrideTableEntry entry;
                    String[] data = pair.getData();
                    // Each line needs two names and an optional score spec; a line with one field
                    // or four fields is rejected.
                    if (data.length < 2 || data.length > 3) {
                        String msgF = "TokenScoreOverride input error: %s line %s %s has %s fields.";
                        throw new InitializationException(String.format(msgF,
                                path, pair.getLineNumber(), Arrays.toString(data), data.length));
                    }
                    toks1 = NameStringNormalizer.tokenize(NameStringNormalizer.normalize(data[0], lang1,
                            ISO15924.Zyyy, type));
                    toks2 = NameStringNormalizer.tokenize(NameStringNormalizer.normalize(data[1], lang2,
                            ISO15924.Zyyy, type));
                    if (toks1.length == 0) {
                        String msg = "TokenScoreOverride input error: %s line %s has a field that normalizes to emptiness: '%s'.";
                        throw new InitializationException(String.format(msg,
                                path, pair.getLineNumber(), data[0]));
                    }
                    if (toks2.length == 0) {
                        String msg = "TokenScoreOverride input error: %s line %s has a field that normalizes to emptiness: '%s'.";
                        throw new InitializationException(String.format(msg,
                                path, pair.getLineNumber(), data[1]));
                    }
                    // With no score spec, the entry is PARAM.defaultEntry, which Params sets to
                    // the unforced nickname entry.
                    if (data.length < 3) {
                        entry = PARAM.defaultEntry;
                    } else {
                        // Lowercasing lets "Cognate/Force" match the "cognate/force" key in
                        // scoreNamesMap.
                        String scoreSpec = data[2].toLowerCase(Locale.US);
                        entry = PARAM.scoreNamesMap.get(scoreSpec);
                        if (entry == null) {
                            boolean forced = false;
                            // For "0.8/force", split gives ["0.8","force"], which yields a forced
                            // score of 0.8; "0.8" is a single part and stays unforced; "0.8/" also
                            // splits to one part because trailing empty strings are dropped, and
                            // then fails parsing.
                            String[] split = scoreSpec.split("/");
                            if (split.length == 1) {
                                // Do nothing, just cope with explicit scores
                            } else if (split.length != 2) {
                                String msgF = "TokenScoreOverride input error: %s has an entry with too many slashes: %s";
                                throw new InitializationException(String.format(msgF, path, scoreSpec));
                            } else if (split[1].equals("force")) {
                                scoreSpec = split[0];
                                forced = true;
                            } else {
                                String msgF = "TokenScoreOverride input error: %s has an entry marked: '/%s' (do you mean '/force'?)";
                                throw new InitializationException(String.format(msgF, path, split[1]));
                            }

                            final double score;
                            try {
                                score = Double.parseDouble(scoreSpec);
                            } catch (NumberFormatException e) {
                                String msgF = "TokenScoreOverride input error: %s has an unparsable score: %s";
                                throw new InitializationException(String.format(msgF, path, scoreSpec), e);
                            }
                            // The range is inclusive, so 0.0 and 1.0 are both accepted.
                            if (score < 0.0 || score > 1.0) {
                                String msgF = "TokenScoreOverride input error: %s has an out of range score: %s";
                                throw new InitializationException(String.format(msgF, path, scoreSpec));
                            }
                            entry = new OverrideTableEntry(score, forced);
                        }
                    }
                    // Copied into an effectively final local so that the lambda below can capture
                    // it.
                    OverrideTableEntry finalEntry = entry;
                    try {
                        // put blocks while the finish queue is full; the callable captures the
                        // token arrays and runs later on the finish thread.
                        finishQueue.put(() -> {
                            // A multi-token pair goes to the sub-name table as token arrays and to
                            // this table with its tokens joined without a separator; for example,
                            // ["mary","ann"] becomes "maryann".
                            if (toks1.length == 1 && toks2.length == 1) {
                                this.addEntry(toks1[0], lang1, toks2[0], lang2, type, finalEntry, selector);
                            } else {
                                this.subNameScoreOverride.loadEntry(this, toks1, lang1, toks2, lang2, type, finalEntry, selector);
                                this.addEntry(
                                        String.join("", toks1),
                                        lang1,
                                        String.join("", toks2),
                                        lang2,
                                        type,
                                        finalEntry,
                                        selector);
                            }
                            // Returning true keeps the finish thread taking callables.
                            return true;
                        });
                    } catch (InterruptedException e) {
                        throw new InitializationException("TokenScoreOverride: loading error", e);
                    }
                } catch (RuntimeException e) {
                    // Validation errors are InitializationExceptions caught here too, so the first
                    // error on any worker is what the constructor rethrows.
                    loadFailure.compareAndSet(null, e);
                } finally {
                    // Released even on failure; otherwise the constructor's acquire of every
                    // permit would wait forever.
                    permits.release();
                }
            });
        }
    }

    @Override
    protected String internallyNormalize(String s) {
        // Keys in this table are normalized through the Hebrew diacritic removal in OverrideTable.
        return OverrideTable.removeDiacriticsHebrew(s);
    }

    /**
     * Maps each named score spec to an entry; nickname, cognate and variant each have a plain form
     * and a "/force" form that share one score, read with bounds 0.0 and 1.0.
     */
    public static class Params extends StaticParameterSet {
        String tokenOverridesPath;
        OverrideTableEntry defaultEntry;
        Map<String, OverrideTableEntry> scoreNamesMap;
        @Override
        protected void setUp() {
            tokenOverridesPath = getString("tokenOverridesPath");
            scoreNamesMap = new HashMap<>();
            double nicknameOverrideScore = getDouble("nicknameOverrideScore", 0.0, 1.0);
            scoreNamesMap.put("nickname", new OverrideTableEntry(nicknameOverrideScore, false));
            scoreNamesMap.put("nickname/force", new OverrideTableEntry(nicknameOverrideScore, true));
            double cognateOverrideScore = getDouble("cognateOverrideScore", 0.0, 1.0);
            scoreNamesMap.put("cognate", new OverrideTableEntry(cognateOverrideScore, false));
            scoreNamesMap.put("cognate/force", new OverrideTableEntry(cognateOverrideScore, true));
            double variantOverrideScore = getDouble("variantOverrideScore", 0.0, 1.0);
            scoreNamesMap.put("variant", new OverrideTableEntry(variantOverrideScore, false));
            scoreNamesMap.put("variant/force", new OverrideTableEntry(variantOverrideScore, true));
            // Suppression is always forced.
            scoreNamesMap.put("suppress", new OverrideTableEntry(0.0, true));
            // Maps "suppress/force" to the same forced zero-score entry object as "suppress".
            scoreNamesMap.put("suppress/force", scoreNamesMap.get("suppress"));
            defaultEntry = scoreNamesMap.get("nickname");
        }
    }

}
