/*
 * Loads token-to-token score overrides from tab-separated data files whose names give a language
 * pair and an optional entity type, and caches one loaded table per configured path. The
 * constructor spreads the file lines over a fixed thread pool, where each line is normalized,
 * tokenized and scored. It then queues the result to a single finish thread that performs every
 * table insertion in queue order. A semaphore both bounds the lines in flight and lets the
 * constructor wait for all of them. Single-token pairs go straight into this table, while
 * multi-token pairs also feed the sub-name table, and get rebuilds a cached instance once its
 * configuration reports itself out of date.
 */
package com.dorrolia.rni.index.internal;

import com.dorrolia.internal.util.Openable;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.names.util.DataFileConfiguration;
import com.dorrolia.names.util.DataFileHook;
import com.dorrolia.names.util.TSVFile;
import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.rni.match.InitializationException;
import com.dorrolia.rni.match.internal.StringUtils;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.InvalidNamedEntityTypeNameException;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;
import com.dorrolia.util.Pathnames;

import java.io.IOException;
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

/**
 * A store of override data for tables of token-to-token score information.
 *
 */
public final class TokenScoreOverride extends OverrideTable<String> {
    /**
     * Upper bound on pool threads; the actual count is also capped by the number of available
     * processors.
     */
    private static final int LOAD_MAX_THREADS = 8;
    /**
     * Serves both as the finish queue's capacity and as the number of extra permits beyond the
     * thread count, so at most threads plus this many lines are pending at once.
     */
    private static final int LOAD_QUEUE_CAPACITY = 100;
    /**
     * Matches file keys made of two lowercase three-letter language codes joined by an underscore,
     * with an optional suffix of uppercase letters, colons and underscores naming an entity type;
     * e.g. "eng_ara_ABC" yields groups "eng", "ara", "ABC", while "eng_ara" leaves group 3 null.
     */
    private static final Pattern TOKENS_KEY = Pattern.compile("([a-z]{3})_([a-z]{3})(?:_([A-Z:_]*))?");
    /**
     * Parameter set shared by all instances; its tokenOverridesPath is the default whenever a
     * caller passes a null path.
     */
    private static final Params PARAM = ParameterProfile.getStaticParameterSet(Params.class);

    /**
     * Configuration parameters.
     */
    public static class Params extends StaticParameterSet {
        /** The path to the token overrides file or directory. */
        String tokenOverridesPath;
        /** The default entry to use when there is no explicit score annotation. */
        OverrideTableEntry defaultEntry;
        /** A map from score names to entries. */
        Map<String, OverrideTableEntry> scoreNamesMap;

        /**
         * Each score is read with bounds 0.0 to 1.0 and registered twice, under its plain name as
         * not forced and under "/force" as forced; "suppress" is fixed at 0.0 forced and both its
         * spellings share one entry object, and lines without a score field use the plain nickname
         * entry.
         */
        @Override
        protected void setUp() {
            this.tokenOverridesPath = getString("tokenOverridesPath");
            this.scoreNamesMap = new HashMap<String, OverrideTableEntry>();
            /* Each named score has a plain and a /force entry. */
            double nicknameOverrideScore = getDouble("nicknameOverrideScore", 0.0, 1.0);
            this.scoreNamesMap.put("nickname", new OverrideTableEntry(nicknameOverrideScore, false));
            this.scoreNamesMap.put("nickname/force", new OverrideTableEntry(nicknameOverrideScore, true));
            double cognateOverrideScore = getDouble("cognateOverrideScore", 0.0, 1.0);
            this.scoreNamesMap.put("cognate", new OverrideTableEntry(cognateOverrideScore, false));
            this.scoreNamesMap.put("cognate/force", new OverrideTableEntry(cognateOverrideScore, true));
            double variantOverrideScore = getDouble("variantOverrideScore", 0.0, 1.0);
            this.scoreNamesMap.put("variant", new OverrideTableEntry(variantOverrideScore, false));
            this.scoreNamesMap.put("variant/force", new OverrideTableEntry(variantOverrideScore, true));
            this.scoreNamesMap.put("suppress", new OverrideTableEntry(0.0, true));
            this.scoreNamesMap.put("suppress/force", this.scoreNamesMap.get("suppress"));
            this.defaultEntry = this.scoreNamesMap.get("nickname");
        }
    }

    /**
     * Cache of loaded tables keyed by override path; reads are lock-free, while creating and
     * replacing entries happen under a lock on this map.
     */
    private static final Map<String, TokenScoreOverride> INSTANCES = new ConcurrentHashMap<>();

    /**
     * Kept so that get can ask whether the configuration has changed since configVersion was
     * taken.
     */
    private final DataFileConfiguration config;
    private final long configVersion;
    /**
     * Receives every multi-token pair through the finish thread and is finalized only after the
     * last line is inserted.
     */
    private final SubNameScoreOverride subNameScoreOverride = new SubNameScoreOverride();
    /* The first error raised while parsing a line on the pool, rethrown by the constructor. */
    private final AtomicReference<RuntimeException> loadFailure = new AtomicReference<>();

    /**
     * Private constructor.
     * @param cfg our configuration context thing.
     * @throws InitializationException if loading trouble.
     */
    private TokenScoreOverride(DataFileConfiguration cfg) {
        this.config = cfg;
        this.configVersion = cfg.getVersion();
        
        /* Parallel file reading. */
        final int loadThreads = Math.min(LOAD_MAX_THREADS, Runtime.getRuntime().availableProcessors());
        // Each permit stands for one line in flight, so acquiring all of them later proves every
        // worker is done; e.g. on a 4-processor machine this gives 4 threads and 104 permits.
        final int loadPermits = loadThreads + LOAD_QUEUE_CAPACITY;
        final Semaphore permits = new Semaphore(loadPermits);
        final ExecutorService executorService = Executors.newFixedThreadPool(loadThreads);
        // Bounded queue of insertion tasks; put blocks once 100 tasks are waiting, which slows the
        // workers until the finish thread catches up.
        final BlockingQueue<Callable<Boolean>> finishQueue = new ArrayBlockingQueue<>(LOAD_QUEUE_CAPACITY);
        // The queue's only consumer, so every addEntry and loadEntry call on the shared tables
        // runs on this one thread, in queue order; the loop ends when a task returns false.
        Thread finishThread = new Thread(() -> {
            try {
                do {
                    /* will stop when a thing returns false. */
                } while (finishQueue.take().call());
            } catch (Exception e) {
                // An exception here ends only this thread; checked exceptions are wrapped in
                // InitializationException first.
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                } else {
                    throw new InitializationException("TokenScoreOverride: loading error", e);
                }
            }
        }, "TokenScoreOverride finishThread");
        finishThread.start();
        
        // Each matching file is loaded with its language pair; a file whose language code or type
        // name does not parse is skipped. Without a suffix the type stays -1, the key that
        // SubNameScoreOverride.expandSubNames also consults alongside whatever type is requested.
        for (DataFileConfiguration.Result r : cfg.lookup(TOKENS_KEY)) {
            MatchResult m = r.getMatch();
            int type = -1;
            LanguageCode first;
            LanguageCode second;
            try {
                first = LanguageCode.lookupByISO639(m.group(1));
                second = LanguageCode.lookupByISO639(m.group(2));
            } catch (IllegalArgumentException iae) {
                continue;
            }
            if (m.group(3) != null) {
                try {
                    type = NEConstants.parse(m.group(3));
                } catch (InvalidNamedEntityTypeNameException e) {
                    continue;
                }
            }
            // A read or I/O failure while iterating a file aborts the whole load: the pool is
            // stopped, the finish thread is interrupted, and the file name goes into the error.
            try {
                load(r, first, second, type, permits, executorService, finishQueue);
            } catch (IOException | InterruptedException | TSVFile.ReadException e) {
                executorService.shutdownNow();
                finishThread.interrupt();
                throw new InitializationException(String.format("TokenScoreOverride: while reading %s", r.getName()), e);
            }
        }
        /* wait for all the processes to finish with loading, then signal the end. */
        try {
            // Blocks until every worker has released its permit, meaning every line was processed
            // or failed; insertions already queued may still be waiting for the finish thread at
            // this point.
            permits.acquire(loadPermits);
            // The first line error recorded by any worker is rethrown here after stopping the pool
            // and the finish thread, so a single bad line fails the whole table.
            RuntimeException failure = loadFailure.get();
            if (failure != null) {
                executorService.shutdownNow();
                finishThread.interrupt();
                throw failure;
            }
            // The sentinel returns false, so the finish thread exits only after running every task
            // queued ahead of it.
            finishQueue.put(() -> false);
            executorService.shutdown();
            // Every permit is back at this point, so no line is still running; if the pool has not
            // terminated within ten seconds, construction fails.
            if (!executorService.awaitTermination(10L, TimeUnit.SECONDS)) {
                throw new InitializationException("TokenScoreOverride: executor service failed to shut down");
            }
            // Joining guarantees that all insertions are finished before finishedLoading runs on
            // both tables below.
            finishThread.join();
        } catch (InterruptedException e) {
            throw new InitializationException("TokenScoreOverride: loading error", e);
        }
        
        this.finishedLoading();
        this.subNameScoreOverride.finishedLoading();
    }
    
    /**
     * Use this context to read the override file.  Side effect: if the file has changed since the last call, reread.
     * @param tokenOverridesPath if the stub, the parameter.
     * @return that configured thing.
     * @throws InitializationException thing.
     */
    public static TokenScoreOverride get(String tokenOverridesPath) throws InitializationException {
        // A null path falls back to the configured default.
        if (tokenOverridesPath == null) {
            tokenOverridesPath = PARAM.tokenOverridesPath;
        }
        // The fast path reads the concurrent map without locking; only a missing or stale instance
        // takes the lock, and the check repeats there so that concurrent callers do not each
        // rebuild.
        TokenScoreOverride ret = INSTANCES.get(tokenOverridesPath);
        if (ret == null || ret.config.outOfDate(ret.configVersion)) {
            /* Check again under the lock before (re)creating. */
            synchronized (INSTANCES) {
                ret = INSTANCES.get(tokenOverridesPath);
                if (ret == null) {
                    // First use of this path: the configuration is located under the root
                    // directory and loaded.
                    ret = new TokenScoreOverride(DataFileConfiguration.getConfiguration(new Pathnames().getBTRootDirectory(), tokenOverridesPath));
                } else if (ret.config.outOfDate(ret.configVersion)) {
                    // A stale instance is reloaded from the same configuration object, and the
                    // constructor records its current version.
                    ret = new TokenScoreOverride(ret.config);
                }
                // This runs even if another thread has already stored a fresh instance, in which
                // case the same object is stored back.
                INSTANCES.put(tokenOverridesPath, ret);
            }
        }
        return ret;
    }
    
    /**
     * Set a hook.
     * @param tokenOverridesPath if the stub, the parameter.
     * @param hook the hook.
     */
    public static void setDataFileHook(String tokenOverridesPath, DataFileHook hook) {
        if (tokenOverridesPath == null) {
            tokenOverridesPath = PARAM.tokenOverridesPath;
        }
        // The hook is set on the configuration looked up for this path under the root directory.
        DataFileConfiguration config = DataFileConfiguration.getConfiguration(new Pathnames().getBTRootDirectory(), tokenOverridesPath);
        config.setDataFileHook(hook);
    }
    
    /**
     * Change the configuration, for external use.
     * @param tokenOverridesPath if the stub, the parameter.
     * @param dir contents of new configuration.
     * @throws InitializationException thing
     */
    public static void replaceConfiguration(String tokenOverridesPath, Map<String, Openable> dir) throws InitializationException {
        if (tokenOverridesPath == null) {
            tokenOverridesPath = PARAM.tokenOverridesPath;
        }
        /* A null dir drops the cached instance for this path. */
        synchronized (INSTANCES) {
            if (dir == null) {
                INSTANCES.remove(tokenOverridesPath);
            } else {
                // Builds the replacement table synchronously from the supplied in-memory files
                // while holding the lock, then caches it under this path; the string argument
                // serves only as the configuration's name.
                INSTANCES.put(tokenOverridesPath, new TokenScoreOverride(new DataFileConfiguration("replacement for " + tokenOverridesPath, dir)));
            }
        }
    }
    
    /**
     * Submits one pool task per line of a file; the method returns once every line has been
     * submitted, not once it has been processed, and it blocks whenever all permits are taken.
     */
    private void load(DataFileConfiguration.Result r, LanguageCode lang1, LanguageCode lang2, int type, Semaphore permits, ExecutorService executorService, BlockingQueue<Callable<Boolean>> finishQueue) throws IOException, InterruptedException {
        final String path = r.getName();
        for (TSVFile.Line pair : r.iterate(-1, "#")) {
            /* Take a permit for each line so that we are never flooded with pending work,
             * and so that the caller can tell when all lines are done.
             */
            permits.acquire();
            executorService.execute(() -> {
                try {
                    String[] data = pair.getData();
                    // Accepts only two or three fields, namely the from-name, the to-name and an
                    // optional score spec; any other count records an error.
                    if (data.length >= 2 && data.length <= 3) {
                        // Each side is normalized with its own language and the common script
                        // code, then split into non-empty tokens; a side that normalizes to
                        // nothing is an error.
                        final String[] toks1 = NameStringNormalizer.tokenizeNoEmpties(NameStringNormalizer.normalize(data[0], lang1, ISO15924.Zyyy, type));
                        final String[] toks2 = NameStringNormalizer.tokenizeNoEmpties(NameStringNormalizer.normalize(data[1], lang2, ISO15924.Zyyy, type));
                        if (toks1.length == 0 || toks2.length == 0) {
                            String msg = "TokenScoreOverride input error: %s field normalizes to emptiness: '%s' or '%s'.";
                            throw new InitializationException(String.format(msg, path, data[0], data[1]));
                        }
                        OverrideTableEntry entry;
                        if (data.length < 3) {
                            entry = PARAM.defaultEntry;
                        } else {
                            // The spec is lowercased with a fixed locale, so "Cognate/FORCE"
                            // matches "cognate/force" whatever the default locale is.
                            String scoreSpec = data[2].toLowerCase(Locale.US);
                            entry = PARAM.scoreNamesMap.get(scoreSpec);
                            if (entry == null) {
                                // Handles specs that are not named scores; e.g. "0.8/force" splits
                                // into "0.8" and "force" and gives a forced 0.8 entry, while
                                // "0.8/x" and "a/b/c" are rejected and "1.5" fails the range
                                // check.
                                boolean forced = false;
                                /* look for -/force */
                                String[] split = scoreSpec.split("/");
                                if (split.length == 1) {
                                    /* ok */
                                } else if (split.length == 2) {
                                    if (split[1].equals("force")) {
                                        scoreSpec = split[0];
                                        forced = true;
                                    } else {
                                        String msgF = "TokenScoreOverride input error: %s has an entry marked: '/%s' (do you mean '/force'?)";
                                        throw new InitializationException(String.format(msgF, path, split[1]));
                                    }
                                } else {
                                    String msgF = "TokenScoreOverride input error: %s has an entry with too many slashes: %s";
                                    throw new InitializationException(String.format(msgF, path, scoreSpec));
                                }
                                double score;
                                try {
                                    score = Double.valueOf(scoreSpec);
                                } catch (NumberFormatException e) {
                                    String msgF = "TokenScoreOverride input error: %s has an unparsable score: %s";
                                    throw new InitializationException(String.format(msgF, path, scoreSpec), e);
                                }
                                if (score < 0.0 || score > 1.0) {
                                    String msgF = "TokenScoreOverride input error: %s has an out of range score: %s";
                                    throw new InitializationException(String.format(msgF, path, scoreSpec));
                                }
                                entry = new OverrideTableEntry(score, forced); 
                            }
                        }
                        final OverrideTableEntry finalEntry = entry;
                        /* Hand the entries to the finish thread, which adds them one at a time. */
                        try {
                            finishQueue.put(() -> {
                                // Single-token pairs go only into this table. Multi-token pairs go
                                // to the sub-name table, which records the whole sequence, its
                                // first and last tokens, and per-language matcher states, and the
                                // joined token strings are also added here.
                                if (toks1.length == 1 && toks2.length == 1) {
                                    addEntry(
                                            /* only use the 1st strings */
                                            toks1[0],
                                            lang1,
                                            toks2[0],
                                            lang2,
                                            type,
                                            finalEntry
                                    );
                                } else {
                                    // This table is passed in so that the sub-name loader can look
                                    // up the other side's token texts with findText.
                                    this.subNameScoreOverride.loadEntry(TokenScoreOverride.this, toks1, lang1, toks2, lang2, type, finalEntry);
                                    /* add the complete thing as-is. The sub-name table above handles the work of sub-names. */
                                    addEntry(
                                            StringUtils.join(toks1),
                                            lang1,
                                            StringUtils.join(toks2),
                                            lang2,
                                            type,
                                            finalEntry
                                    );
                                }
                                // Returning true keeps the finish thread looping.
                                return true;
                            });
                        } catch (InterruptedException e) {
                            throw new InitializationException("TokenScoreOverride: loading error", e);
                        }
                    } else {
                        String msgF = "TokenScoreOverride input error: %s has a line with %s fields.";
                        throw new InitializationException(String.format(msgF, path, data.length));
                    }
                } catch (RuntimeException e) {
                    // Only the first failure is kept. The worker does not rethrow it, so the pool
                    // thread carries on, and the constructor reports the error once all permits
                    // are returned.
                    loadFailure.compareAndSet(null, e);
                } finally {
                    /* When this is all done, release the permit, even when the line failed. */
                    permits.release();
                }
            });
        }
    }
    
    /**
     * Uses the same OverrideTable.removeDiacriticsHebrew call that SubNameScoreOverride applies to
     * each token in its lists, so both tables key on strings normalized the same way.
     */
    @Override
    protected String internallyNormalize(String s) {
        /* TBD: namewriter should at the absolute least do something about music symbols.
         * TBD: It may want to do some softer normalization.
         */
        return removeDiacriticsHebrew(s);
    }
    
    /**
     * The sub-name table is fully loaded and finalized by the time the constructor returns.
     */
    public SubNameScoreOverride getSubNameScoreOverride() {
        return this.subNameScoreOverride;
    }
}
