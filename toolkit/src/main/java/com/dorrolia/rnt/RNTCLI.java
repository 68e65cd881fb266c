/*
 * Reads a file of names line by line, translates each line on a fixed pool of worker threads, and
 * writes every name, translation and confidence score to a report stream in input order. A daemon
 * dispatcher thread parses lines and submits each as a task whose future goes into an ordered
 * queue, while the main thread takes futures from that queue in order and runs the resulting
 * actions. A semaphore limits how many tasks can be submitted but unfinished, so the dispatcher
 * blocks instead of racing ahead. Per-line fields can override the command-line parameters, in
 * which case a translator is built for that line's own settings. The constructor must run first,
 * since it sets the data root, fills in the target script and warms up the pool.
 */
package com.dorrolia.rnt;

import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.names.util.CloseableThrowsNothing;
import com.dorrolia.rlp.Pair;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameBuilder;
import com.dorrolia.rnt.options.CompleteOrthographyOption;
import com.dorrolia.rnt.options.KorGeographyEnum;
import com.dorrolia.rnt.options.KorGeographyOption;
import com.dorrolia.rnt.options.NormalizeOption;
import com.dorrolia.rnt.options.PerformanceTradeoff;
import com.dorrolia.rnt.options.RegionEnum;
import com.dorrolia.rnt.options.RegionOption;
import com.dorrolia.rnt.options.SegmentOption;
import com.dorrolia.rnt.options.StatisticalMethodsOption;
import com.dorrolia.rnt.options.TradeoffEnum;
import com.dorrolia.rnt.options.VariantSpellingOption;
import com.dorrolia.shaded.com.google.common.util.concurrent.ListenableFuture;
import com.dorrolia.shaded.com.google.common.util.concurrent.ListeningExecutorService;
import com.dorrolia.shaded.com.google.common.util.concurrent.MoreExecutors;
import com.dorrolia.shaded.com.google.common.util.concurrent.SettableFuture;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.InvalidNamedEntityTypeNameException;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;
import com.dorrolia.util.TextDomain;
import com.dorrolia.util.TransliterationScheme;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Run a file of names through the Rosette Name Translator.
 */
public class RNTCLI implements CloseableThrowsNothing {
    /**
     * Line separator used in the console error text printed by main.
     */
    static final String EOL = "\n";
    /**
     * Keys accepted after "-O" in parseArgs. They are compared case-sensitively, while their
     * values are compared case-insensitively in createTranslator.
     */
    static final String ORTHO_OPTION_KEY = "ortho";
    static final String STAT_OPTION_KEY = "stat";
    static final String PERFTRADE_OPTION_KEY = "perftrade";
    static final String SEGMENT_OPTION_KEY = "segment";
    static final String NORMALIZE_OPTION_KEY = "normalize";
    static final String VARIANT_SPELLING_OPTION_KEY = "variantSpelling";
    static final String REGION_OPTION_KEY = "region";
    static final String KOR_GEOGRAPHY_OPTION_KEY = "korGeography";

    /**
     * Bytes per megabyte for the memory report, so that 268435456 bytes prints as 256.000.
     */
    static final double MEGABYTE = 1024.0 * 1024.0;

    static final int DEFAULT_THREAD_NUM = 1;
    /**
     * Permits added to the thread count when the semaphore is sized. With 0, at most maxThreads
     * tasks are submitted but unfinished at any time.
     */
    static final int DEFAULT_EXTRA_WORK_PERMITS = 0;
    /**
     * Command-line parameters. The constructor fills in targScr here, and every later per-line
     * default is read from this object.
     */
    private final Params mParams;
    private final ListeningExecutorService mainExecutor;
    /**
     * Acquired by the dispatcher before each submit and released by the worker once the task
     * returns. This keeps the executor's own queue from growing without limit.
     */
    private final Semaphore workPermits;
    private final PrintStream reportStream;
    /**
     * Futures in the order they were queued, which is input-line order. Draining them in this
     * order is what keeps output in input order even when later lines finish first.
     */
    private final BlockingQueue<ListenableFuture<Action>> actionQueue = new LinkedBlockingQueue<>();
    private final RNTEnvironment environment;
    /**
     * Touched only by actions running on the draining thread, so it needs no lock.
     */
    private long numCompletedOperations;

    /**
     * CLI Constructor.  Run through a file of names and write the translations (and their
     * confidence scores) of each name to the report file, or to System.out if none is given.
     *
     * @param params The command-line parameters.
     * @throws Exception any Exception that occurs
     */
    RNTCLI(Params params) throws Exception {
        // The data root is set before any translator or environment is created, so that the
        // warm-up translations below already use it.
        mParams = params;

        Pathnames.setBTRootDirectory(mParams.btRoot);

        // If the target script was not specified, use the default script of the target language
        if (mParams.targScr == null || mParams.targScr == ISO15924.Zyyy) {
            // Example: with the default targScr of Zyyy and targLang ENGLISH, this becomes the
            // default script of English.
            mParams.targScr = mParams.targLang.getDefaultScript();
        }

        environment = new RNTEnvironment();
        // warm it up, plz.
        ThreadPoolExecutor px = new ThreadPoolExecutor(params.maxThreads, params.maxThreads, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        warmup(px, params);

        mainExecutor = MoreExecutors.listeningDecorator(px);
        // Example: -threads 4 with no extra permits gives 4 permits, so the dispatcher waits on
        // the fifth line until one task finishes.
        workPermits = new Semaphore(params.maxThreads + params.extraWorkPermits);

        if (params.reportFile != null) {
            try {
                reportStream = new PrintStream(params.reportFile, StandardCharsets.UTF_8);
            } catch (IOException | RuntimeException e) {
                // The constructor is failing, so try-with-resources in main never receives an
                // object and close() will not run. The pool and environment are released here
                // instead, and then the error is rethrown.
                px.shutdown();
                environment.close();
                throw e;
            }
        } else {
            reportStream = System.out;
        }

    }

    /**
     * Makes each pool thread translate the input file's first line once before doing any real
     * work, so per-thread initialization happens before timing starts. If the file cannot be read,
     * it returns without warming up and the pool keeps its default thread factory.
     */
    private void warmup(ThreadPoolExecutor px, Params params) throws InterruptedException {
        String warmupLine;

        try {
            BufferedReader input = openFile(mParams.infile);
            warmupLine = input.readLine();
            input.close();
        } catch (IOException e) {
            // don't care.
            return;
        }
        ThreadFactory tf = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                // Each new pool thread runs one throwaway translation, then calls super.run() to
                // execute the task it was created for. Every thread the factory makes, including
                // any later replacement, pays this cost once.
                return new Thread(r) {
                    @Override
                    public void run() {
                        try {
                            // With an empty file the line is null, and the resulting
                            // NullPointerException is swallowed by the RuntimeException catch
                            // below.
                            TranslationInputFromLine trLine = parseInputLine(1, warmupLine);
                            translate(trLine);
                        } catch (RNTException | RuntimeException | Error re) {
                            // ignore
                        } catch (InvalidNamedEntityTypeNameException e) {
                            // ignore
                        }
                        super.run();
                    }
                };
            }
        };
        px.setThreadFactory(tf);
        // Starts all maxThreads threads at once, so every one of them does its warm-up translation
        // now.
        px.prestartAllCoreThreads();
        // Example: with 3 threads the latch starts at 6. Each short sleeping task counts down
        // once, so await returns only after the pool has worked through all of them, after the
        // warm-ups.
        final CountDownLatch latch = new CountDownLatch(mParams.maxThreads * 2); // each thread gets two things to do.
        for (int i = 0; i < params.maxThreads * 2; i++) {
            px.execute(() -> {
                try {
                    Thread.sleep(100L);
                    latch.countDown();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        }
        // ok, now they are prestarted. If there is an issue with re-initialization, that happens here.
        // Wait for the latch. We actually want to wait for some work to be complete.
        latch.await();
    }

    /**
     * Returns a UTF-8 reader positioned after a leading byte-order mark if one is present. An
     * empty file reads -1, is reset, and yields no lines.
     */
    private static BufferedReader openFile(String path) throws IOException {
        // allow for a BOM on the file, as files created on Windows will have one.
        BufferedReader bufreader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8));
        bufreader.mark(1);
        if (bufreader.read() != 0xfeff) {
            bufreader.reset();
        }
        return bufreader;
    }

    private void drainActionQueue(PrintStream out) throws Exception {
        // Takes futures strictly in queue order and waits on each one. A task that threw surfaces
        // here as an ExecutionException and ends the run. An action returning false, which is the
        // finish sentinel, stops the loop normally.
        while (actionQueue.take().get().act(out)) {
            // that's all folks!
        }
    }

    /**
     * Runs on the dispatcher thread. The future is queued right after submission, so queue order
     * follows call order no matter when each task completes.
     */
    private void nextTask(final Callable<Action> task) throws InterruptedException {
        workPermits.acquire();
        actionQueue.put(mainExecutor.submit(new Callable<Action>() {
            @Override
            public Action call() throws Exception {
                // ownership of the permit changes threads
                Action rv = task.call();
                // Released only after the task has produced its action. A permit therefore counts
                // a task that is queued or running in the pool, not output still waiting to be
                // written.
                workPermits.release();
                return rv;
            }
        }));
    }

    /**
     * Queues an action that is already complete, such as a sentinel or an error, in the same
     * ordered stream as the translations. It takes no work permit.
     */
    private void nextAction(final Action action) throws InterruptedException {
        SettableFuture<Action> future = SettableFuture.create();
        future.set(action);
        actionQueue.put(future);
    }

    private void nextException(Exception e) throws InterruptedException {
        // The exception is thrown by the draining thread only when this entry is reached, so every
        // line queued before it is still written.
        nextAction(exceptionAction(e));
    }

    private void finishTasks(final Callable<Void> cleanup) throws InterruptedException {
        nextAction(new Action() {
            @Override
            public boolean act(PrintStream out) throws Exception {
                cleanup.call();
                // Returning false is what ends drainActionQueue once every earlier entry has been
                // written.
                return false; // all done.
            }
        });
    }

    /**
     * Runs on the draining thread, so appending to the stream and bumping the counter happen in
     * order without synchronization.
     */
    private Action outputAction(final int completedOperations, final CharSequence chars) {
        return new Action() {
            @Override
            public boolean act(PrintStream out) {
                out.append(chars);
                numCompletedOperations += completedOperations;
                return true;
            }
        };
    }
    /**
     * Defers the throw to the draining thread, so the failure ends run() rather than the thread
     * that caught it.
     */
    private Action exceptionAction(final Exception e) {
        return new Action() {
            @Override
            public boolean act(PrintStream out) throws Exception {
                throw e;
            }
        };
    }

    /**
     * Really do the work.
     * @throws Exception any exception that occurs
     */
    public final void run() throws Exception {

        // Runs the whole job on the calling thread. Translation happens on the pool, while output,
        // counting and error propagation happen here as the queue is drained.
        System.out.println("running " + mParams.maxThreads + " thread[s]");

        long startTime = System.currentTimeMillis();
        long timeElapsed;
        // launch the dispatcher thread.
        launchTranslationDispatcher();
        try {
            // now suck out the action queue, performing actions in order on this thread. ALL writing to the
            // report stream is done on this one thread, so we don't need locks.
            drainActionQueue(reportStream);
        } finally {
            // Timing stops here whether draining finished or threw. shutdown only stops new
            // submissions and does not wait for running tasks.
            timeElapsed = System.currentTimeMillis() - startTime;

            mainExecutor.shutdown();
        }

        if (mParams.runPerf) {
            outputPerformance(timeElapsed);
        }
    }


    /**
     * Parses the input on a separate thread and feeds the action queue. On success it ends with a
     * finish sentinel; on any failure it ends with an exception entry.
     */
    private void launchTranslationDispatcher() throws IOException {
        final BufferedReader input = openFile(mParams.infile);
        // Daemon, so this thread cannot keep the JVM alive if run() exits early with an exception
        // while it is blocked on a permit.
        Thread th = new Thread("Translation Dispatcher") {
            public void run() {
                try {
                    TranslationInputFromLine trLine;
                    long lineNumber = 1;
                    String line;
                    while ((line = input.readLine()) != null) {
                        // Skip blank lines
                        if (line.trim().length() == 0) {
                            // Blank or whitespace-only lines produce no task and do not advance
                            // the line counter.
                            continue;
                        }
                        trLine = parseInputLine(lineNumber, line);
                        lineNumber++;
                        // Copied into a final local so the anonymous task captures this line's
                        // input rather than a later one.
                        final TranslationInputFromLine finalTrLine = trLine;

                        nextTask(new Callable<Action>() {
                            public Action call() throws Exception {
                                return translate(finalTrLine);
                            }
                        });
                    }

                    // Queued after every line's future, so the file is closed and the completion
                    // message printed only after all translations have been written.
                    finishTasks(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            System.out.println("Translated contents of " + mParams.infile);
                            input.close();
                            return null;
                        }
                    });
                } catch (Exception ex) {
                    try {
                        nextException(ex);
                    } catch (InterruptedException ie) {
                        // If the thread is interrupted while queuing the error, the original
                        // exception is rethrown unchecked on this thread, and nothing is added to
                        // the queue.
                        throw new RuntimeException(ex);
                    }
                }
            }
        };

        th.setDaemon(true);
        th.start();
    }

    /**
     * Translates one parsed line and returns an action that writes its results. A translator built
     * from the command-line parameters is created for each call when a source script was given. A
     * translator built from the line's own settings is used instead when the line overrides
     * parameters or lacks a script or language.
     */
    private Action translate(TranslationInputFromLine transInput) throws RNTException {
        ITranslator translatorCLIParams = null;

        // Create an ITranslator from the CLI parameters when a source script was given on the command line.
        // Otherwise (Zyyy), or when the input line overrides the parameters, a translator is created
        // for the line itself.
        if (mParams.srcScr != ISO15924.Zyyy) {
            translatorCLIParams = createTranslator(mParams);
        }

        ITranslator translatorToUse = translatorCLIParams;

        List<ITranslatable> toTranslateList;
        toTranslateList = deriveITranslatable(transInput);

        List<Pair<ITranslatable, List<TranslationResult>>> forResultDerivation = new ArrayList<>();

        for (ITranslatable toTranslate : toTranslateList) {
            // Filling in the script and language from the built name and marking the line as
            // overridden sends the line to a translator created for those deduced values. This
            // also happens when the command line gave no source script, because the line then
            // inherits Zyyy.
            if (transInput.srcScr == ISO15924.Zyyy) {
                // This data line did not have a script code, so we set the transInput
                // script code to the deduced one for this toTranslate
                transInput.srcScr = toTranslate.getScript();
                transInput.overriden = true;
            }
            // Likewise the language guessed for this toTranslate, when none was given.
            if (transInput.srcLang == LanguageCode.UNKNOWN) {
                transInput.srcLang = toTranslate.getLanguage();
                transInput.overriden = true;
            }
            if (transInput.overriden) {

                Params p;
                // The copy keeps the command-line options, result limit, entity type and language
                // of origin, and takes only the six domain fields from the line.
                p = new Params(mParams);
                p.srcScr = transInput.srcScr;
                p.targScr = transInput.targScr;
                p.srcLang = transInput.srcLang;
                p.targLang = transInput.targLang;
                p.srcTr = transInput.srcTr;
                p.targTr = transInput.targTr;
                translatorToUse = createTranslator(p);
            }
            // This is a NullPointerException if translatorToUse is still null, which happens when
            // the command line gave a source script but neither the line nor the built name left
            // anything to fill in and no override was set.
            forResultDerivation.add(new Pair<>(toTranslate, translatorToUse.translate(toTranslate)));
        }
        String res = deriveOutputString(transInput, forResultDerivation);

        // Both translators are created per call, so each call closes whichever ones it created.
        if (translatorCLIParams != null) {
            translatorCLIParams.close();
        }

        if (transInput.overriden) {
            translatorToUse.close();
        }
        // Counts as one completed operation per input line, however many result lines it produces.
        return outputAction(1, res);
    }

    /**
     * Builds a translator for the given source and target domains and applies only non-default
     * option values. Each comparison ignores case, and "yes", "normal", "default" or any
     * unrecognized value leaves the translator's own default in place.
     */
    private static ITranslator createTranslator(Params p) throws RNTException {
        ITranslator translatorToReturn = BasicTranslatorFactory.create(
                new TextDomain(p.srcScr, p.srcLang, p.srcTr),
                new TextDomain(p.targScr, p.targLang, p.targTr)
        );

        // Set options if necessary
        //
        // Note that we allow overriding of ortho with "no" only since "yes" uses the default
        if ("no".equalsIgnoreCase(p.orthoOptionValue)) {
            translatorToReturn.setOption(new CompleteOrthographyOption(false));
        }
        if ("no".equalsIgnoreCase(p.statOptionValue)) {
            translatorToReturn.setOption(new StatisticalMethodsOption(false));
        }
        if (p.perftradeOptionValue != null) {
            // Example: -Operftrade=Fast selects FAST, while -Operftrade=normal matches no branch
            // and sets nothing.
            if ("fast".equalsIgnoreCase(p.perftradeOptionValue)) {
                translatorToReturn.setOption(new PerformanceTradeoff(TradeoffEnum.FAST));
            } else if ("careful".equalsIgnoreCase(p.perftradeOptionValue)) {
                translatorToReturn.setOption(new PerformanceTradeoff(TradeoffEnum.CAREFUL));
            } else if ("precise".equalsIgnoreCase(p.perftradeOptionValue)) {
                translatorToReturn.setOption(new PerformanceTradeoff(TradeoffEnum.PRECISE));
            }
        }
        if ("no".equalsIgnoreCase(p.segmentOptionValue)) {
            translatorToReturn.setOption(new SegmentOption(false));
        }
        if ("no".equalsIgnoreCase(p.normalizeOptionValue)) {
            translatorToReturn.setOption(new NormalizeOption(false));
        }
        if ("no".equalsIgnoreCase(p.variantSpellingOptionValue)) {
            translatorToReturn.setOption(new VariantSpellingOption(false));
        }
        if ("north".equalsIgnoreCase(p.regionOptionValue)) {
            translatorToReturn.setOption(new RegionOption(RegionEnum.NORTH));
        } else if ("south".equalsIgnoreCase(p.regionOptionValue)) {
            translatorToReturn.setOption(new RegionOption(RegionEnum.SOUTH));
        }

        if ("northKorean".equalsIgnoreCase(p.korGeographyOptionValue)) {
            translatorToReturn.setOption(new KorGeographyOption(KorGeographyEnum.NORTHKOREAN));
        } else if ("southKorean".equalsIgnoreCase(p.korGeographyOptionValue)) {
            translatorToReturn.setOption(new KorGeographyOption(KorGeographyEnum.SOUTHKOREAN));
        }

        // The default of -1 leaves the translator's own limit in place, while 0 and above are
        // passed through.
        if (p.maxResults >= 0) {
            translatorToReturn.setMaximumResults(p.maxResults);
        }

        return translatorToReturn;
    }

    /**
     * Utility method to derive an ITranslatable from a TranslationInputFromLine
     * @param transInput TranslationInputFromLine
     * @return the ITranslatable
     */
    public List<ITranslatable> deriveITranslatable(TranslationInputFromLine transInput) {
        // Builds one name per data string, each carrying the line's language, script, entity type
        // and language of origin. parseInputLine always supplies exactly one string.
        List<ITranslatable> toReturn = new ArrayList<>();
        for (String s : transInput.data) {
            Name n = NameBuilder.data(s).language(transInput.srcLang).script(transInput.srcScr).entityType(transInput.type)
                    .languageOfOrigin(transInput.langOfOrigin).build();
            toReturn.add(n);
        }
        return toReturn;
    }

    /**
     * Utility method to parse an input line to a TranslationInputFromLine object
     * @param lineNumber line number in file
     * @param line line in file
     * @return the TranslationInputFromLine
     * @throws InvalidNamedEntityTypeNameException if the entity type cannot be parsed
     */
    public TranslationInputFromLine parseInputLine(long lineNumber, String line) throws InvalidNamedEntityTypeNameException {

        // Splits the line on tabs and decides whether it gives full per-line parameters. The
        // lineNumber argument is not used here.
        String inputName = null;

        // Initialize with defaults from CLI parameters
        int type = mParams.type;

        ISO15924 srcScr = mParams.srcScr;
        ISO15924 targScr = mParams.targScr;

        LanguageCode srcLang = mParams.srcLang;
        LanguageCode targLang = mParams.targLang;
        LanguageCode langOfOrigin = mParams.langOfOrigin;

        TransliterationScheme srcTr = mParams.srcTr;
        TransliterationScheme targTr = mParams.targTr;

        // Parse line
        String[] tokens = line.split("\t");

        // Determine if the line gives its own parameters
        boolean overriden = false;
        // Eight or more fields give script, language and scheme for both sides, then the name and
        // its entity type. An unknown code in these fields throws out to the dispatcher, which
        // queues the error.
        if (tokens.length >= 8) {
            srcScr = ISO15924.lookupByCode4(tokens[0]);
            srcLang = LanguageCode.lookupByISO639(tokens[1]);
            srcTr = TransliterationScheme.getObjectByName(tokens[2]);
            targScr = ISO15924.lookupByCode4(tokens[3]);
            targLang = LanguageCode.lookupByISO639(tokens[4]);
            targTr = TransliterationScheme.getObjectByName(tokens[5]);
            inputName = tokens[6];
            type = NEConstants.parse(tokens[7]);

            // Only a lookup failure on the optional ninth field is tolerated. It prints a warning
            // and keeps the command-line language of origin.
            if (tokens.length > 8) {
                // 8 is supported for backwards compatibility.
                try {
                    langOfOrigin = LanguageCode.lookupByISO639(tokens[8]);
                }
                catch (IllegalArgumentException ie) {
                    System.out.println("WARNING: language of origin is using the command line input value or default value, because of: " + ie.getMessage());
                }
            }
            overriden = true;
        } else {
            // Fewer than eight fields: the first field, trimmed, is the name, and any other fields
            // are ignored. String.split drops trailing empty fields, so "a\tb\tc\td\te\tf\tname\t"
            // has seven fields and translates "a".
            inputName = tokens[0].trim();
        }

        List<String> inputData = new ArrayList<>();
        inputData.add(inputName);
        return new TranslationInputFromLine(inputData, srcScr, srcLang, srcTr, langOfOrigin, targScr, targLang, targTr, type, overriden);
    }

    /**
     * Utility method to derive an output String from a TranslationInputFromLine
     * @param transInput input from file
     * @param translationResults result of translation
     * @return the output String
     */
    public String deriveOutputString(TranslationInputFromLine transInput, List<Pair<ITranslatable, List<TranslationResult>>> translationResults) {
        // Writes one line per result: the input name, a tab, the translation, a tab and the
        // confidence to six decimals. For example, a confidence of 0.5 prints as 0.500000. A name
        // with no results contributes nothing.
        StringBuilder output = new StringBuilder();
        for (Pair<ITranslatable, List<TranslationResult>> p : translationResults) {
            for (TranslationResult tr : p.getSecond()) {
                output.append(p.getFirst().getData()).append("\t").append(tr.getTranslation()).append("\t").append(String.format("%.6f", tr.getConfidence())).append("\n");
            }
        }
        return output.toString();
    }

    /**
     * Called by try-with-resources in main. System.out is left open, while a report file and the
     * environment are closed.
     */
    @Override
    public synchronized void close() {
        if (reportStream != System.out) {
            reportStream.close();
        }
        environment.close();
    }

    /**
     * Command-line entry point.
     * @param args args
     * @throws Exception for anything
     */
    public static void main(String[] args) throws Exception {
        // Check arguments

        if (args.length < 1) {
            // Command-line entry point. With no arguments, usage prints to standard error and
            // exits with status 1, so parsing never starts.
            System.err.println("No arguments given " + EOL);
            usage(1);
        }

        // Parse arguments
        Params inParams = parseArgs(args);

        // The instance is closed whether run() succeeds or throws.
        try (RNTCLI rntcli = new RNTCLI(inParams)) {
            rntcli.run();
        }
    }

    /**
     * A particular job to complete. The interface is designed to separate parallel activity from the output
     * stream. Output is written in input order, not in order of completion.
     */
    private interface Action {
        /**
         * Returns true to continue draining and false to end normally. Throwing ends draining with
         * that exception.
         */
        boolean act(PrintStream out) throws Exception;
    }

    private void outputPerformance(long timeElapsed) throws IOException {
        // Writes to the file given with -perform, after the run has finished.
        try (PrintStream out = new PrintStream(mParams.perfFile, StandardCharsets.UTF_8)) {
            out.format("translate %s %d operations %d ms%n", mParams.infile, numCompletedOperations, timeElapsed);
            long totalCount = 0;
            long totalTime = 0;
            for (GarbageCollectorMXBean gch : ManagementFactory.getGarbageCollectorMXBeans()) {
                if (!gch.isValid()) {
                    continue;
                }
                totalCount += gch.getCollectionCount();
                totalTime += gch.getCollectionTime();
            }
            // Example: 50 ms of collection over a 1000 ms run prints 5.00%. Because this is double
            // arithmetic, a zero elapsed time gives infinity or NaN instead of throwing.
            out.format("GC: %d collections %d ms (%.2f%%)%n", totalCount, totalTime, 100.0 * totalTime / timeElapsed);

            for (GarbageCollectorMXBean gch : ManagementFactory.getGarbageCollectorMXBeans()) {
                if (!gch.isValid()) {
                    continue;
                }
                out.format("%s: %d collections %d ms%n", gch.getName(), gch.getCollectionCount(), gch.getCollectionTime());
            }

            double totalInit = 0.0;
            double totalUsed = 0.0;
            double totalCommitted = 0.0;

            for (MemoryPoolMXBean mpb : ManagementFactory.getMemoryPoolMXBeans()) {
                if (!mpb.isValid()) {
                    continue;
                }
                MemoryUsage gc = mpb.getCollectionUsage();
                // Pools for which the JVM reports no usage after collection are left out of the
                // table and of the totals.
                if (gc == null) {
                    continue;
                }
                MemoryUsage peak = mpb.getPeakUsage();
                MemoryUsage now = mpb.getUsage();
                out.format("%s (%s)%n  megabytes    used allocated       max%n"
                                + "  init              %9.3f%n"
                                + "  peak    %9.3f %9.3f %9.3f%n"
                                + "  last gc %9.3f %9.3f %9.3f%n"
                                + "  final   %9.3f %9.3f %9.3f%n",
                        mpb.getName(), mpb.getType(),
                        now.getInit() / MEGABYTE,
                        // may not be same as gc...
                        peak.getUsed() / MEGABYTE, peak.getCommitted() / MEGABYTE, peak.getMax() / MEGABYTE,
                        gc.getUsed() / MEGABYTE, gc.getCommitted() / MEGABYTE, gc.getMax() / MEGABYTE,
                        now.getUsed() / MEGABYTE, now.getCommitted() / MEGABYTE, now.getMax() / MEGABYTE);
                // A pool whose maximum is undefined reports -1 bytes, which prints as a tiny
                // negative number in the max column. Only init, used and committed are added to
                // the totals.
                totalInit += now.getInit() / MEGABYTE;
                totalUsed += now.getUsed() / MEGABYTE;
                totalCommitted += now.getCommitted() / MEGABYTE;
            }

            out.format("Totals%n  megabytes    used allocated%n" + "  init              %9.3f%n" + "  final   %9.3f %9.3f%n", totalInit, totalUsed, totalCommitted);
        }

    }

    /**
     * This is a way  to pass around a coherent set of parameters, possibly with overrides from on a per-line
     * basis.
     */
    public static class Params {
        /**
         * A negative value means no limit is passed to the translator. Zyyy for a script and
         * UNKNOWN for a language mean the value is deduced later from the command line, the input
         * line or the built name.
         */
        int maxResults = -1;
        int type = NEConstants.NE_TYPE_PERSON;
        ISO15924 srcScr = ISO15924.Zyyy;
        ISO15924 targScr = ISO15924.Zyyy;
        LanguageCode srcLang = LanguageCode.UNKNOWN;
        LanguageCode targLang = LanguageCode.ENGLISH;
        LanguageCode langOfOrigin = LanguageCode.UNKNOWN;
        TransliterationScheme srcTr = TransliterationScheme.NATIVE;
        TransliterationScheme targTr = TransliterationScheme.UNKNOWN;
        String reportFile;
        String btRoot;
        String infile;
        boolean runPerf;
        String perfFile;
        int maxThreads = DEFAULT_THREAD_NUM;
        /**
         * Added to maxThreads to size the work semaphore.
         */
        int extraWorkPermits = DEFAULT_EXTRA_WORK_PERMITS;
        String orthoOptionValue;
        String perftradeOptionValue;
        String normalizeOptionValue;
        String statOptionValue;
        String segmentOptionValue;
        String variantSpellingOptionValue;
        String regionOptionValue;
        String korGeographyOptionValue;

        Params() { }

        /**
         * Copies only the fields createTranslator reads. File paths, thread settings and the
         * performance flag stay at their defaults in the copy.
         */
        Params(Params p) {
            this.type = p.type;
            this.srcScr = p.srcScr;
            this.targScr = p.targScr;
            this.srcLang = p.srcLang;
            this.targLang = p.targLang;
            this.srcTr = p.srcTr;
            this.targTr = p.targTr;

            this.orthoOptionValue = p.orthoOptionValue;
            this.perftradeOptionValue = p.perftradeOptionValue;
            this.normalizeOptionValue = p.normalizeOptionValue;
            this.statOptionValue = p.statOptionValue;
            this.segmentOptionValue = p.segmentOptionValue;
            this.variantSpellingOptionValue = p.variantSpellingOptionValue;
            this.regionOptionValue = p.regionOptionValue;
            this.korGeographyOptionValue = p.korGeographyOptionValue;

            this.maxResults = p.maxResults;
            this.langOfOrigin = p.langOfOrigin;
        }
    }

    /**
     * Little class for parsing an input line.
     */
    public static class TranslationInputFromLine {
        /**
         * Never assigned by the constructor or by parseInputLine, so it stays 0.
         */
        long line;
        List<String> data;      // input strings to be translated
        ISO15924 srcScr;        // source script
        LanguageCode srcLang;   // source language (or UNKNOWN for statistically based ID)
        TransliterationScheme srcTr;   // optional source transliteration scheme
        LanguageCode langOfOrigin;   // optional origin language of the name
        ISO15924 targScr;  // target script
        LanguageCode targLang;  // target language
        TransliterationScheme targTr; // target transliteration scheme
        int type; // type of the name entity
        /**
         * Set by parseInputLine for lines with eight or more fields, and also by translate when it
         * fills in a missing script or language. In either case translate builds a translator for
         * this line.
         */
        boolean overriden; // whether the command-line parameters are overridden for this line

        TranslationInputFromLine(List<String> data, ISO15924 srcScr, LanguageCode srcLang, TransliterationScheme srcTr, LanguageCode langOfOrigin, ISO15924 targScr, LanguageCode targLang, TransliterationScheme targTr, int type, boolean overriden) {
            this.data = data;
            this.srcLang = srcLang;
            this.srcScr = srcScr;
            this.srcTr = srcTr;
            this.langOfOrigin = langOfOrigin;
            this.targLang = targLang;
            this.targScr = targScr;
            this.targTr = targTr;
            this.type = type;
            this.overriden = overriden;
        }

        @Override
        public String toString() {
            // Shows only the source and target domains, for example "(script, language, scheme) ->
            // (script, language, scheme)".
            return "(" + srcScr + ", " + srcLang + ", " + srcTr + ") -> (" + targScr + ", " + targLang + ", " + targTr + ")";
        }
    }

    /**
     * Very simple argument parser.
     * @param args command line arguments passed in
     * @return complete set of parameters.
     * @throws InvalidNamedEntityTypeNameException invalid NE type in command-line params
     */
    public static final Params parseArgs(String[] args) throws InvalidNamedEntityTypeNameException {

        // Parses flags in any order, each flag taking the next argument as its value. Unknown
        // flags, a -O option without "=", and a value flag given last with nothing after it all
        // print an error and exit with status 1. A non-numeric -threads or -results value throws
        // NumberFormatException.
        Params params = new Params();

        // A value flag matches only while i is below the last index, which guarantees that
        // args[++i] exists. Example: "-in" as the final argument falls through to the
        // unknown-argument branch.
        int x = args.length - 1;

        for (int i = 0; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("-root") && i < x) {
                params.btRoot = args[++i];
            } else if (args[i].equalsIgnoreCase("-in") && i < x) {
                params.infile = args[++i];
            } else if (args[i].equalsIgnoreCase("-report") && i < x) {
                params.reportFile = args[++i];
            } else if (args[i].equalsIgnoreCase("-entity") && i < x) {
                params.type = NEConstants.parse(args[++i]);
            } else if (args[i].equalsIgnoreCase("-srcScr") && i < x) {
                params.srcScr = ISO15924.lookupByCode4(args[++i]);
            } else if (args[i].equalsIgnoreCase("-srcLang") && i < x) {
                params.srcLang = LanguageCode.lookupByISO639(args[++i]);
            } else if (args[i].equalsIgnoreCase("-srcTr") && i < x) {
                params.srcTr = TransliterationScheme.getObjectByName(args[++i]);
            } else if (args[i].equalsIgnoreCase("-targScr") && i < x) {
                params.targScr = ISO15924.lookupByCode4(args[++i]);
            } else if (args[i].equalsIgnoreCase("-targLang") && i < x) {
                params.targLang = LanguageCode.lookupByISO639(args[++i]);
            } else if (args[i].equalsIgnoreCase("-targTr") && i < x) {
                params.targTr = TransliterationScheme.getObjectByName(args[++i]);
            } else if (args[i].equalsIgnoreCase("-langOfOrigin") && i < x) {
                params.langOfOrigin = LanguageCode.lookupByISO639(args[++i]);
            } else if (args[i].equalsIgnoreCase("-threads") && i < x) {
                params.maxThreads = Integer.parseInt(args[++i]);
            } else if (args[i].equalsIgnoreCase("-results") && i < x) {
                params.maxResults = Integer.parseInt(args[++i]);
            } else if (args[i].equalsIgnoreCase("-perform") && i < x) {
                params.runPerf = true;
                params.perfFile = args[++i];
            } else if (args[i].startsWith("-O") && i <= x) {
                // We'll allow the values to be case-insensitive, but not the keys.
                String keyVal = args[i].substring(2);
                int delimiterIndex = keyVal.indexOf("=");
                if (delimiterIndex < 0) {
                    System.err.println("Unknown option: '" + args[i] + "', pass -? for usage.");
                    System.exit(1);
                }
                String key = keyVal.substring(0,delimiterIndex);
                // Example: "-Oregion=North" gives the key "region" and the value "North", which
                // createTranslator later matches case-insensitively.
                String value = keyVal.substring(delimiterIndex + 1);

                if (key.equals(ORTHO_OPTION_KEY)) {
                    params.orthoOptionValue = value;
                } else if (key.equals(STAT_OPTION_KEY)) {
                    params.statOptionValue = value;
                } else if (key.equals(PERFTRADE_OPTION_KEY)) {
                    params.perftradeOptionValue = value;
                } else if (key.equals(SEGMENT_OPTION_KEY)) {
                    params.segmentOptionValue = value;
                } else if (key.equals(NORMALIZE_OPTION_KEY)) {
                    params.normalizeOptionValue = value;
                } else if (key.equals(VARIANT_SPELLING_OPTION_KEY)) {
                    params.variantSpellingOptionValue = value;
                } else if (key.equals(REGION_OPTION_KEY)) {
                    params.regionOptionValue = value;
                } else if (key.equals(KOR_GEOGRAPHY_OPTION_KEY)) {
                    params.korGeographyOptionValue = value;
                } else {
                    System.err.println("Unknown option: '" + args[i] + "', pass -? for usage.");
                    System.exit(1);
                }
            } else if (args[i].startsWith("-help") || args[i].equalsIgnoreCase("-?")) {
                usage(0);
            } else {
                System.err.println("Unknown argument: '" + args[i] + "', pass -? for usage.");
                System.exit(1);
            }
        }

        // Missing -root or -in prints usage to standard error and exits with status 1, so a
        // returned Params always has both set.
        if ((params.btRoot == null) || (params.infile == null)) {
            usage(1);
        }

        return params;
    }

    /**
     * Print usage message and exit process.
     * The message goes to System.out for a zero exit code and to System.err otherwise.
     * @param exitCode value to leave process exit status set to (zero means success)
     */
    public static void usage(int exitCode) {
        // Always ends the process. The defaults shown in the text for entity type, source scheme
        // and target language are taken from a freshly built Params, so changing those defaults
        // changes this text too.
        Params defaultParams = new Params();

        String descr =
                "** -? or -help displays this message **\n"
                        + "\n"
                        + "Required command-line args:\n  -root <bt_root> -in <in_file>\n"
                        + "\n"
                        + "where\n"
                        + "  <bt_root> is the BT_ROOT directory.\n"
                        + "  <in_file> is a path to the input file.\n"
                        + "\n"
                        + "Each line in the input file should be either a single name to translate, or a tab-separated\n"
                        + "list of eight or nine items, in the order\n"
                        + "\n"
                        + "  srcScr srcLang srcTr targScr targLang targTr nameToTranslate entity [langOfOrigin]\n"
                        + "\n"
                        + "See below for definitions of these elements.\n"
                        + "\n"
                        + "Required command-line arg, if not specified in input file:\n"
                        + "  -targTr <targ.Tr>     transliteration scheme for the target language\n"
                        + "\n"
                        + "Optional command-line args:\n"
                        + "  -entity <entity>      entity type of the names, default is \"" + NEConstants.toString(defaultParams.type) + "\"\n"
                        + "  -srcScr <script>      script for the source, default is script of <srcLang>\n"
                        + "  -srcLang <lang>       language of the names in the input file; if none is provided,\n"
                        + "                        statistically guessed for each line\n"
                        + "  -srcTr <scheme>       transliteration scheme for the source, default is \"" + defaultParams.srcTr.getName() + "\"\n"
                        + "  -targScr <script>     script for the target; default is default script of <targLang>\n"
                        + "  -targLang <lang>      target language, default is \"" + defaultParams.targLang.ISO639_3() + "\"\n"
                        + "  -threads <number>     number of threads to use for translation; default is 1\n"
                        + "  -results <number>     maximum number of results returned; default is 16384\n"
                        + "  -report < file>        path to an output file; if omitted, outputs to console\n"
                        + "  -langOfOrigin <lang>  language of origin; if none is provided, statistically guessed for\n"
                        + "                        each line\n"
                        + "\n"
                        + "Optional flags, specfied as -O<opt>=<value>:\n"
                        + "  -Oortho=yes|no\n"
                        + "  -Ostat=yes|no\n"
                        + "  -Operftrade=normal|fast|careful|precise\n"
                        + "  -Osegment=yes|no\n"
                        + "  -OvariantSpelling=yes|no\n"
                        + "  -Oregion=default|north|south\n"
                        + "  -OkorGeography=default|northKorean|southKorean\n"
                        + "  -Onormalize=yes|no\n";

        if (exitCode == 0) {
            // asking for help should have zero status
            System.out.println(descr);
        } else {
            System.err.println(descr);
        }
        // Status 0 is used only when help was asked for.
        System.exit(exitCode);
    }

}
