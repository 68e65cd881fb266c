/*
 * Reads a UTF-8 file of names line by line, translates each name with a translator built from the
 * command-line settings or from settings given on that line, and writes tab-separated results to a
 * report file or standard out. main parses the arguments into Params, builds the instance and
 * calls run. run starts a daemon dispatcher thread that parses lines and submits one task per line
 * to a fixed thread pool, throttled by a semaphore of work permits. Each task's future goes onto
 * an action queue in input order, and run drains that queue on its own thread, so output keeps
 * input order even though translations run concurrently. A final cleanup action stops the drain, a
 * dispatcher failure is queued so that it rethrows in run, and timing, GC and memory figures can
 * then be written to a performance file.
 */
package com.dorrolia.rnt;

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
import com.dorrolia.util.Pathnames;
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
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

/**
 * Owns the translation environment, the worker pool and the report stream; close must run before
 * the object is finalized, otherwise finalize throws IllegalStateException.
 */
public class RNTCLI implements CloseableThrowsNothing {
	/**
	 * Used as the line ending for result lines and for the usage text, whatever the platform
	 * separator is.
	 */
	static final String EOL = "\n";
	
	/**
	 * Option keys follow the "-O" prefix up to the first '='; parseArgs compares them
	 * case-sensitively, so "-OOrtho=no" is rejected as unknown.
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
	 * Shared by every worker thread; only the constructor changes it (targScr), and translate
	 * builds per-line changes on a Params copy instead.
	 */
	private final Params mParams;
    private final ListeningExecutorService mainExecutor;
    /**
     * Sized maxThreads + extraWorkPermits. The dispatcher takes a permit before each submit and
     * the worker gives it back once its task returns, so with 4 threads and 0 extra permits the
     * dispatcher blocks while 4 tasks are unfinished.
     */
    private final Semaphore workPermits;
    /**
     * Either a file opened in the constructor or System.out; close only closes it when it is not
     * System.out.
     */
    private final PrintStream reportStream;    
    
    /**
     * Kept as a double so that the byte counts in outputPerformance divide as floating point, e.g.
     * 3145728 / MEGABYTE = 3.000.
     */
    static final double MEGABYTE = 1024 * 1024;    

	static final int DEFAULT_THREAD_NUM = 1;
	static final int DEFAULT_EXTRA_WORK_PERMITS = 0;
   
    /**
     * One parsed input line. translate changes it: a Zyyy script or UNKNOWN language is replaced
     * by the value the name itself reports, and overriden is then set.
     */
    public static class TranslationInputFromLine {
    	long line;
    	List<String> data;
        ISO15924 srcScr;
        LanguageCode srcLang;
        TransliterationScheme srcTr;
        LanguageCode langOfOrigin;
        ISO15924 targScr ;
        LanguageCode targLang ;
        TransliterationScheme targTr ;
        int type;
        /**
         * True when the line carried its own settings or translate derived any; this makes
         * translate build, and later close, a translator just for this line.
         */
        boolean overriden;
    	
    	TranslationInputFromLine(List<String> data, 
                ISO15924 srcScr, LanguageCode srcLang, TransliterationScheme srcTr, 
                LanguageCode langOfOrigin,
                ISO15924 targScr, LanguageCode targLang, TransliterationScheme targTr,
                int type,
                boolean overriden) {
    		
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
    		// Shows only the source and target script, language and scheme, not the data.
    		return "(" + srcScr + ", " + srcLang + ", " + srcTr + ") -> (" + targScr + ", " + targLang + ", " + targTr + ")";
    	}
    }
        
    /**
     * Unbounded queue of futures in input order. The drain takes the head and waits on it even
     * when later futures have already finished, which is what keeps the output ordered.
     */
    private final BlockingQueue<ListenableFuture<Action>> actionQueue 
        = new LinkedBlockingQueue<ListenableFuture<Action>>();

	
	/**
	 * Settings collected by parseArgs. The copy constructor copies only the fields that
	 * createTranslator reads plus langOfOrigin; thread counts, file paths and runPerf keep their
	 * Java defaults in a copy.
	 */
	public static class Params {
		//threads
		int maxThreads;
		int extraWorkPermits;		

		String reportFile;
    	String btRoot;
		String infile;
		
		boolean runPerf;
		String perfFile;

	    int type; 
	    ISO15924 srcScr;
	    ISO15924 targScr;
	    LanguageCode srcLang;
	    LanguageCode targLang;
	    LanguageCode langOfOrigin;
	    TransliterationScheme srcTr;
	    TransliterationScheme targTr;
	    int maxResults;
	    
	    /**
	     * Raw values from "-O<key>=<value>"; createTranslator interprets them, and any value it
	     * does not match leaves the translator's own default.
	     */
	    String orthoOptionValue;
	    String perftradeOptionValue;
	    String normalizeOptionValue;
	    String statOptionValue;
	    String segmentOptionValue;
	    String variantSpellingOptionValue;
	    String regionOptionValue;
	    String korGeographyOptionValue;
		
	    Params() {
			this.maxThreads = DEFAULT_THREAD_NUM;
			
			this.extraWorkPermits = DEFAULT_EXTRA_WORK_PERMITS;

	    	this.type = 65536;	    	
		    // -1 leaves the translator's own result limit, because createTranslator applies
		    // maxResults only when it is 0 or more.
		    this.maxResults = -1;		    
		    // Zyyy means the script is taken from each name in translate, and while srcScr is Zyyy
		    // no shared translator is built there.
		    this.srcScr = ISO15924.Zyyy;
		    this.targScr = ISO15924.Zyyy;
		    this.srcLang = LanguageCode.UNKNOWN;
		    this.targLang = LanguageCode.ENGLISH;
		    this.langOfOrigin = LanguageCode.UNKNOWN;
		    this.srcTr = TransliterationScheme.NATIVE;
		    // Default target language; when targScr stays Zyyy the constructor replaces it with
		    // this language's default script.
		    this.targTr = TransliterationScheme.UNKNOWN;
	    }
	    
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
	 * Sets the BT root directory first, then resolves the target script, creates the environment,
	 * the worker pool and the permits, and opens the report stream last.
	 */
	RNTCLI(Params params) throws Exception {
		this.mParams = params;
		Pathnames.setBTRootDirectory(mParams.btRoot);
		
	    // A null or Zyyy target script becomes the default script of targLang, e.g. with no
	    // -targScr and no -targLang, ENGLISH's default script.
	    if ((mParams.targScr == null) || (mParams.targScr == ISO15924.Zyyy))
			mParams.targScr = mParams.targLang.getDefaultScript();
	    
	    environment = new RNTEnvironment();
	    	    
	     
		this.mainExecutor = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(params.maxThreads));
		this.workPermits = new Semaphore(params.maxThreads + params.extraWorkPermits);

		if (params.reportFile != null) {
			try {
				// If opening the report file fails, the environment is closed here because the
				// caller's try-with-resources never receives this object and so never calls close.
				this.reportStream = new PrintStream(params.reportFile, "UTF-8");
			} catch (IOException | RuntimeException e) {
				environment.close();
				throw e;
			}
		} else {
			this.reportStream = System.out;
		}		
	}
	
	/**
	 * Opens the file as UTF-8 and skips one leading byte order mark: it marks one char ahead,
	 * reads one, and resets unless that char was U+FEFF. For an empty file read returns -1, so the
	 * reader is reset.
	 */
	private static BufferedReader openFile(String path) throws IOException {
		BufferedReader bufreader = new BufferedReader(
				new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8));
		// check for byte order mark.
		bufreader.mark(1);
		if (bufreader.read() != 0xfeff) {
			bufreader.reset();
		}
		return bufreader;
	}
	
	/**
	 * We use an action queue (just a queue of futures) to serialize output actions in their
	 * correct order even as the work items of the same order are run concurrently.
	 * Output items are added to the queue in the order they appear in input.
	 * The number of tasks in flight is bounded by the work permits.
	 */
    private static interface Action {
        /**
         * Returns true to keep draining and false to stop; outputAction returns true, the
         * finishTasks action returns false, and exceptionAction throws, which also ends the drain.
         */
        public boolean act(PrintStream out) throws Exception;
    }

    /**
     * take blocks until a future is queued and get blocks until it completes. A task that threw
     * makes get throw ExecutionException, which leaves run, so the loop ends only on a false
     * result or an exception.
     */
    private void drainActionQueue(PrintStream out) throws Exception {
        while (actionQueue.take().get().act(out)) {
            // nothing
        }
    }

    /**
     * Runs on the dispatcher thread: acquiring the permit before submitting blocks reading once
     * too many tasks are in flight, and because put is made on this thread the queue order equals
     * input order.
     */
    private void nextTask(final Callable<Action> task) throws InterruptedException {
        workPermits.acquire();
        actionQueue.put(mainExecutor.submit(new Callable<Action>() {
            @Override
            public Action call() throws Exception {
                Action rv = task.call();
                // The permit is returned inside the worker, after the task has produced its action
                // but before the drain has written it.
                workPermits.release();
                return rv;
            }
        }));
    }
    
    /**
     * Wraps an action that is already known in a completed future so it shares the ordered queue
     * with task results and is only acted on after every earlier future.
     */
    private void nextAction(Action action) throws InterruptedException {
        SettableFuture<Action> future = SettableFuture.create();
        future.set(action);
        actionQueue.put(future);
    }
    
    private void nextException(Exception e) throws InterruptedException {
        nextAction(exceptionAction(e));
    }   
    
    /**
     * The queued action runs cleanup on the draining thread after all earlier output has been
     * written, and returns false so the drain stops there.
     */
    private void finishTasks(final Callable<Void> cleanup) throws InterruptedException {
        nextAction(new Action() {
            @Override
            public boolean act(PrintStream out) throws Exception {
                cleanup.call();
                return false;
            }
        });
    }  
    
    /**
     * Counts operations inside act, i.e. on the draining thread, so numCompletedOperations is
     * written by that one thread only.
     */
    private Action outputAction(int completedOperations, final CharSequence chars) {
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
     * Replays on the draining thread an exception caught on the dispatcher, so run fails with the
     * dispatcher's original exception.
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
     * Created in the constructor and closed by close, or by the constructor itself when the report
     * file cannot be opened.
     */
    private RNTEnvironment environment;
    
    /**
     * Set by close and checked by finalize.
     */
    private boolean isClosed;

    /**
     * Starts the dispatcher and then drains on the calling thread. The finally records the elapsed
     * time and shuts the pool down even when the drain throws; performance output is written only
     * when the drain ends normally.
     */
    public final void run() throws Exception {
    	System.out.println("running " + mParams.maxThreads + " thread[s]");
    	long startTime = System.currentTimeMillis();

    	launchTranslationDispatcher();
    	
    	long timeElapsed;
    	try {
    		drainActionQueue(reportStream);
    	} finally {
    		timeElapsed = System.currentTimeMillis() - startTime;
    		// shutdown lets already-submitted tasks finish but accepts no new ones.
    		mainExecutor.shutdown();
    	}

    	if (mParams.runPerf)
    		outputPerformance(timeElapsed);   

    }
	
    private void launchTranslationDispatcher() throws IOException {
    	// Opened on the calling thread, so a missing input file makes run throw before any thread
    	// starts.
    	final BufferedReader input = openFile(mParams.infile);  	
    	Thread th = new Thread("Translation Dispatcher") {
    		
    		@Override
    		@SuppressWarnings("resource")
			public void run() {
    			try {
    				String line;    				
    				// Counts non-blank lines only, since blank lines are skipped before the
    				// increment: for the lines "a", "", "b" the names get 1 and 2.
    				long lineNumber = 1;
    				while ((line = input.readLine()) != null) {
    					if (line.trim().length() == 0) {
    						continue;
    					}
    					// Parsing runs on the dispatcher thread; a parse exception ends the loop
    					// and is queued by the catch below instead of reaching the workers.
    					final TranslationInputFromLine trLine = parseInputLine(lineNumber, line);
    					lineNumber++;
    					RNTCLI.this.nextTask(new Callable<Action>() {
    						@Override
    						public Action call() throws Exception {
    							return translate(trLine);
    						}
    					});
    				}
    				// Queued after every task, so the completion message is printed and the input
    				// closed only after all results have been written.
    				RNTCLI.this.finishTasks(new Callable<Void>() {
						@Override
						public Void call() throws Exception {
	    					System.out.println("Translated contents of " + mParams.infile);
	    					input.close();
	    					return null;
						}
					});

    			} catch (Exception e) {
    				// When the loop fails, no finish action is queued; the exception action is the
    				// last item and makes the drain throw.
    				try {
    					RNTCLI.this.nextException(e);
    				} catch (InterruptedException ie) {
    					throw new RuntimeException(e);
    				}
    			}
    				
			}
		};
		// Daemon so a failed dispatcher does not keep the JVM alive. An exception here is queued
		// as an action, so the drain in run rethrows it.
		th.setDaemon(true);
		th.start();    	
    }
    
    
    /**
     * Runs on a worker thread. A translator built from the global settings is shared by every name
     * in the line unless the line is overriden, in which case a translator is built from a Params
     * copy holding the line's domain settings. Results are paired with their names, turned into
     * text, and the translators built here are closed.
     */
    private Action translate(TranslationInputFromLine transInput) throws RNTException {
    	ITranslator translatorCLIParams = null;
		if (mParams.srcScr != ISO15924.Zyyy) {
			translatorCLIParams = createTranslator(mParams);
		}
		
		ITranslator translatorToUse = translatorCLIParams;
		List<ITranslatable> toTranslateList = deriveITranslatable(transInput); 
		
		List<Pair<ITranslatable, List<TranslationResult>>> forResultDerivation = new ArrayList<Pair<ITranslatable, List<TranslationResult>>>(); 
		
		for (ITranslatable toTranslate: toTranslateList) {

			// Fills in a missing source script or language from the name itself, and marks the
			// line as overridden so that a matching translator is built below.
			if (transInput.srcScr == ISO15924.Zyyy) {
				transInput.srcScr  = toTranslate.getScript();
				transInput.overriden = true;
			}
			
			if (transInput.srcLang == LanguageCode.UNKNOWN) {
				transInput.srcLang = toTranslate.getLanguage();
				transInput.overriden = true;
			}
			
			
			if (transInput.overriden) {
				// The copy keeps the global option values and maxResults and replaces only the six
				// source and target fields.
				Params p = new Params(mParams);
				p.srcScr = transInput.srcScr;
				p.targScr = transInput.targScr;
				p.srcLang = transInput.srcLang;
				p.targLang = transInput.targLang;
				p.srcTr = transInput.srcTr;
				p.targTr = transInput.targTr;
				translatorToUse = createTranslator(p);
				
			}
			
			// Keeps each name next to its result list, because deriveOutputString prints the
			// name's data before every translation.
			forResultDerivation.add(new Pair<ITranslatable, List<TranslationResult>>(toTranslate, translatorToUse.translate(toTranslate)));
		}

		String res = deriveOutputString(transInput, forResultDerivation);
		
		if (translatorCLIParams != null)			
			translatorCLIParams.close();
		if (transInput.overriden)
			translatorToUse.close();
		
	   // Counts one operation per input line, however many results it produced.
	   return outputAction(1, res);
    }
    
    /**
     * Creates a translator with options set.
     */
    private static ITranslator createTranslator(Params p) throws RNTException {        
		// The factory gets the source and target as script, language and scheme triples; each
		// option below is then applied only for specific values, compared case-insensitively.
		ITranslator translatorToReturn = BasicTranslatorFactory.create(
				new TextDomain(p.srcScr, p.srcLang, p.srcTr), 
				new TextDomain(p.targScr, p.targLang, p.targTr));
				
	    // e.g. "-Oortho=NO" sets CompleteOrthographyOption(false), while "-Oortho=yes" sets
	    // nothing and keeps the translator's default.
	    if (p.orthoOptionValue != null) {
	         if (p.orthoOptionValue.equalsIgnoreCase("no" )) {
	             translatorToReturn.setOption(new CompleteOrthographyOption(false));
	         }
	    }
	    if (p.statOptionValue != null) {
	         if (p.statOptionValue.equalsIgnoreCase("no" )) {
	             translatorToReturn.setOption(new StatisticalMethodsOption(false));
	         }
	    }
	    
	    // Only fast, careful and precise set a tradeoff; "normal" or any other value sets nothing.
	    if (p.perftradeOptionValue != null) {
	         if (p.perftradeOptionValue.equalsIgnoreCase("fast" )) {
	             translatorToReturn.setOption(new PerformanceTradeoff(TradeoffEnum.FAST));
	         }
	         else if (p.perftradeOptionValue.equalsIgnoreCase("careful" )) {
	             translatorToReturn.setOption(new PerformanceTradeoff(TradeoffEnum.CAREFUL));
	         }
	         else if (p.perftradeOptionValue.equalsIgnoreCase("precise" )) {
	             translatorToReturn.setOption(new PerformanceTradeoff(TradeoffEnum.PRECISE));
	         }	         
	    }
	    
	    if (p.segmentOptionValue != null) {
	         if (p.segmentOptionValue.equalsIgnoreCase("no" )) {
	             translatorToReturn.setOption(new SegmentOption(false));
	         }
	    }

	    if (p.normalizeOptionValue != null) {
	         if (p.normalizeOptionValue.equalsIgnoreCase("no" )) {
	             translatorToReturn.setOption(new NormalizeOption(false));
	         }
	    }
	    
	    if (p.variantSpellingOptionValue != null) {
	         if (p.variantSpellingOptionValue.equalsIgnoreCase("no" )) {
	             translatorToReturn.setOption(new VariantSpellingOption(false));
	         }
	    }
	    
	    // Only north and south set a region; "default" or any other value sets nothing.
	    // korGeography below works the same way.
	    if (p.regionOptionValue != null) {
	         if (p.regionOptionValue.equalsIgnoreCase("north" )) {
	             translatorToReturn.setOption(new RegionOption(RegionEnum.NORTH));
	         }
	         else if (p.regionOptionValue.equalsIgnoreCase("south" )) {
	             translatorToReturn.setOption(new RegionOption(RegionEnum.SOUTH));
	         }
	         
	    }
	    
	    if (p.korGeographyOptionValue != null) {
	         if (p.korGeographyOptionValue.equalsIgnoreCase("northKorean" )) {
	             translatorToReturn.setOption(new KorGeographyOption(KorGeographyEnum.NORTHKOREAN));
	         }
	         else if (p.korGeographyOptionValue.equalsIgnoreCase("southKorean" )) {
	             translatorToReturn.setOption(new KorGeographyOption(KorGeographyEnum.SOUTHKOREAN));
	         }
	         
	    }
        
		// A limit of 0 is passed on too; only the default of -1 or another negative value is
		// skipped.
		if (p.maxResults >= 0)
			translatorToReturn.setMaximumResults(p.maxResults);
		
		return translatorToReturn;
    }
    
    
    /**
     * Written only by outputAction's act during the drain and read in outputPerformance after it,
     * both on run's thread.
     */
    private long numCompletedOperations;
    
    
    /**
     * Builds one Name per data string with the line's source language, script and entity type,
     * then sets the language of origin on the built name. Lines from parseInputLine always hold a
     * single string.
     */
    public List<ITranslatable> deriveITranslatable(TranslationInputFromLine transInput) {
    	List<ITranslatable> toReturn = new ArrayList<ITranslatable>();
    	for (String s : transInput.data) {
			Name n = NameBuilder.data(s).language(transInput.srcLang).script(transInput.srcScr).entityType(transInput.type).build();
			n.setLanguageOfOrigin(transInput.langOfOrigin);
			toReturn.add(n);
		
    	}
    	return toReturn;
    }
    
    /**
     * Parses one tab separated input line.
     * 
     * A line with at least 8 tab separated values is read as:
     * source script, source language, source transliteration scheme, target script, 
     * target language, target transliteration scheme, input string, entity type,
     * and optionally the language of origin.
     * Otherwise the first value is the input string and the global parameters are used.
     * 
     * @return TranslationInputFromLine
     * @throws InvalidNamedEntityTypeNameException
     */    
    public TranslationInputFromLine parseInputLine(long lineNumber, String line) throws InvalidNamedEntityTypeNameException {
    	// Starts from the global settings and replaces them only when the line has the full
    	// tab-separated form.
    	String inputName = null;    
    	
    	int type = mParams.type;
	    ISO15924 srcScr = mParams.srcScr;
	    ISO15924 targScr = mParams.targScr;
	    LanguageCode srcLang = mParams.srcLang;
	    LanguageCode targLang = mParams.targLang;
	    LanguageCode langOfOrigin = mParams.langOfOrigin;
	    TransliterationScheme srcTr = mParams.srcTr;
	    TransliterationScheme targTr = mParams.targTr;
	    
	    // split drops trailing empty fields: eight fields with an empty last one give 7 tokens, so
	    // the whole line is then read as the short form.
	    String[] tokens = line.split("\t");
	    boolean overriden = false;
	    
    	// In the full form the script, language, scheme and type lookups are not guarded, so an
    	// exception from any of them leaves this method and stops the dispatcher.
    	if (tokens.length >= 8) {
    		srcScr = ISO15924.lookupByCode4(tokens[0]);
    		srcLang = LanguageCode.lookupByISO639(tokens[1]);
    		srcTr = TransliterationScheme.getObjectByName(tokens[2]);
    		targScr = ISO15924.lookupByCode4(tokens[3]);
    		targLang = LanguageCode.lookupByISO639(tokens[4]);
    		targTr = TransliterationScheme.getObjectByName(tokens[5]);
    		// The name in the full form is used as is, without the trimming done in the short
    		// form.
    		inputName = tokens[6];
    		type = NEConstants.parse(tokens[7]);
    		// Only the ninth token is read; tokens after it are ignored. If that lookup throws
    		// IllegalArgumentException, the global langOfOrigin stays and a warning is printed.
    		if (tokens.length > 8) {
	    		try {
	    			langOfOrigin = LanguageCode.lookupByISO639(tokens[8]);
	    		} catch (IllegalArgumentException ie) {
	    			System.out.println("WARNING: language of origin is using the command line input value or default value, because of: " + ie.getMessage());
	    		}
	    	}	    		
    		// Forces translate to build a translator for this line instead of using the shared
    		// one.
    		overriden = true;
    	} else  {
    		// Short form: e.g. " Smith \tx" gives the name "Smith" and ignores the rest of the
    		// line.
    		inputName = tokens[0].trim();
    	} 

    	List<String> inputData = new ArrayList<String>();
    	inputData.add(inputName);
		TranslationInputFromLine input= new TranslationInputFromLine(inputData, 
				srcScr, srcLang, srcTr, 
				langOfOrigin,
				targScr, targLang, targTr,
				type,
				overriden);
		
		return input;
    }
    
    /**
     * Writes one line per result as data, translation and confidence with six decimals, e.g.
     * "X\tY\t0.500000\n"; a name with no results adds nothing, so an empty string is possible.
     */
    public String deriveOutputString(TranslationInputFromLine transInput, 
    		List<Pair<ITranslatable, List<TranslationResult>>> translationResults) {
    	StringBuilder output = new StringBuilder();
		
		for (Pair<ITranslatable, List<TranslationResult>> p : translationResults) {
			for (TranslationResult tr : p.getSecond()) {
				output.append(p.getFirst().getData()).append("\t").append(tr.getTranslation()).append("\t").append(String.format("%.6f", tr.getConfidence())).append(EOL);
			}
		}
		return output.toString();
    }
    
    
	@Override
	public synchronized void close() {
		if (reportStream != System.out) {
			reportStream.close();
		}
		environment.close();
		this.isClosed = true;
	}
	
	@Override
	protected void finalize() throws Throwable {
		try {
			// Reports a missing close; super.finalize still runs because it is in the finally.
			if (!isClosed) {
				throw new IllegalStateException("Attempting to finalize before calling close().");
			}
		} finally {
			super.finalize();
		}
	}

	public static void main(String[] args) throws Exception {
		// With no arguments usage(1) exits the JVM before parseArgs runs.
		if (args.length < 1) {
			System.err.println("No arguments given "+ RNTCLI.EOL);
			RNTCLI.usage(1);
		}

		Params inParams = parseArgs(args);
		// try-with-resources makes close run after run, even when run throws.
		try (RNTCLI rntcli = new RNTCLI(inParams)) {
		    rntcli.run();
		}
	}  
	
    private void outputPerformance(long timeElapsed) throws IOException {
    	// now collect the performance details.
        try (PrintStream out = new PrintStream(mParams.perfFile, "UTF-8")) {
			// Writes to perfFile, which the try-with-resources closes; the first line reports the
			// input file, the completed operation count and the wall time in ms.
			out.format("translate %s %d operations %d ms%n", mParams.infile, numCompletedOperations, timeElapsed);
			long totalCount = 0;
			long totalTime = 0;
			for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
				// Invalid beans are skipped, both here and in the per-collector listing below.
				if (!bean.isValid()) {
					continue;
				}
				totalCount += bean.getCollectionCount();
				totalTime += bean.getCollectionTime();
			}
			
			// Share of wall time spent in GC, e.g. 50 ms over 1000 ms gives 5.00%; with 0 ms
			// elapsed the double division yields Infinity, or NaN when GC time is also 0.
			out.format("GC: %d collections %d ms (%.2f%%)%n",
					totalCount,
					totalTime,
					100.0 * totalTime / timeElapsed);
			for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
				if (!bean.isValid()) {
					continue;
				}
				out.format("%s: %d collections %d ms%n",
						bean.getName(),
						bean.getCollectionCount(),
						bean.getCollectionTime());
			}

			double totalInit = 0;
			double totalMax = 0;
			double totalUsed = 0;
			double totalCommitted = 0;
			for (MemoryPoolMXBean bean : ManagementFactory.getMemoryPoolMXBeans()) {
				if (!bean.isValid()) {
					continue;
				}
				// getCollectionUsage returns null for pools that do not support collection usage;
				// such pools are left out of both the listing and the totals.
				MemoryUsage gc = bean.getCollectionUsage();
				if (gc == null) {
					continue;
				}
				MemoryUsage peak = bean.getPeakUsage();
				MemoryUsage now = bean.getUsage();
				// A max of -1 (undefined) prints as -0.000, since -1 / MEGABYTE rounds to zero at
				// three decimals.
				out.format("%s (%s)%n" +
						           "  megabytes    used allocated       max%n" +
						           "  init              %9.3f%n" +
						           "  peak    %9.3f %9.3f %9.3f%n" +
						           "  last gc %9.3f %9.3f %9.3f%n" +
						           "  final   %9.3f %9.3f %9.3f%n",
						bean.getName(), bean.getType(),
						now.getInit() / MEGABYTE,
						peak.getUsed() / MEGABYTE, peak.getCommitted() / MEGABYTE, peak.getMax() / MEGABYTE,
						gc.getUsed() / MEGABYTE, gc.getCommitted() / MEGABYTE, gc.getMax() / MEGABYTE,
						now.getUsed() / MEGABYTE, now.getCommitted() / MEGABYTE, now.getMax() / MEGABYTE);
				// Totals add up the current init, used and committed sizes of the listed pools;
				// peak and last-GC figures are not totalled.
				totalInit += now.getInit() / MEGABYTE;
				totalUsed += now.getUsed() / MEGABYTE;
				totalCommitted += now.getCommitted() / MEGABYTE;
			}
			out.format("Totals%n" +
					           "  megabytes    used allocated%n" +
					           "  init              %9.3f%n" +
					           "  final   %9.3f %9.3f%n",
					totalInit, totalUsed, totalCommitted);
		}
	    
	}  	
	
	/* 
	 * Option table.
	 * 
	 * o  -in: the infile with the names to translate.
	 *         The way to specify the various parameters:
	 *			(a) at global level: this works when the infile contains names of the same entity type, 
	 *				source and target languages, source and target scripts 
	 *          (b) by having them as part of each input line, as TAB separated values
	 *    NOTE: If not specified in any of the above methods, will revert to global level default values.
	 *             
	 * o  -perform: the performance file
	 * o  -report: the report file, i.e., the output file from translating the infile
	 * o  -threads: the number of worker threads to use
	 * o  -root: the BT root directory
	 * o  -results: the maximum number of results to return per name
	 * o  -entity: the entity type, as defined in {@link NEConstants}, optional
	 * 
	 * o  -O<name>=<val>: options, optional
	 * -perftrade: normal|fast|careful|precise
	 * -ortho: yes|no
	 * -stat: yes|no
	 * -segment: yes|no
	 * -normalize: yes|no
	 * -region: default|north|south
	 * -korGeography: default|northKorean|southKorean
	 * -variantSpelling: yes|no
	 * 
	 * o -langOfOrigin: the language of origin
	 * 
	 * o  -srcLang: the source language.
	 * o  -srcScr: the source script.
	 * o  -srcTr: the source transliteration scheme, the default is "native".
	 * o  -targLang: the target language.
	 * o  -targScr: the target script.
	 * o  -targTr: the target transliteration scheme, the default is "unknown".
	 * 
	 * -help or -?: displays this message. 
	 */    
    
	public static final Params parseArgs(String[] args) throws InvalidNamedEntityTypeNameException {
        // Starts from the defaults; each later flag replaces what an earlier one set.
        Params params = new Params();

		// x is the last index, so a flag that needs a value matches only when a value follows it:
		// a trailing "-in" fails its test, falls through to the final else and exits with "Unknown
		// argument".
		int x = args.length - 1;
		for (int i = 0; i < args.length; i++) {
						
		    // Flag names are compared case-insensitively; unlike the -O keys.
		    if (args[i].equalsIgnoreCase("-root") && (i < x)) {
		    	i++;
		    	params.btRoot = args[i];
		    }
		    else if (args[i].equalsIgnoreCase("-in") && (i < x)) {
		    	i++;
		    	params.infile = args[i];
		    }           
            else if (args[i].equalsIgnoreCase("-report") && (i < x)) {
            	i++;
            	params.reportFile = args[i];
            }	              			                				
		    else if ( args[i].equalsIgnoreCase("-entity") && (i < x)) {
		    	i++;
		    	params.type = NEConstants.parse(args[i]);
		    }
		    else if ( args[i].equalsIgnoreCase("-srcScr") && (i < x)) {
		    	i++;
		    	params.srcScr = ISO15924.lookupByCode4(args[i]);
		    }
		    else if (args[i].equalsIgnoreCase("-srcLang") && (i < x)) {
		    	i++;
		    	params.srcLang = LanguageCode.lookupByISO639(args[i]);
		    }		    
		    else if (args[i].equalsIgnoreCase("-srcTr") && (i < x)) {
		    	i++;
		    	params.srcTr = TransliterationScheme.getObjectByName(args[i]);
		    }                                                                                                         
		    else if (args[i].equalsIgnoreCase("-targScr") && (i < x)) {
		    	i++;
		    	params.targScr = ISO15924.lookupByCode4(args[i]);
		    }                   
		    else if ( args[i].equalsIgnoreCase("-targLang") && (i < x)) {
		    	i++;
		    	params.targLang = LanguageCode.lookupByISO639(args[i]);
		    }		    
		    else if (args[i].equalsIgnoreCase("-targTr") && (i < x)) {
		    	i++;
		    	params.targTr = TransliterationScheme.getObjectByName(args[i]);
		    }
		    else if (args[i].equalsIgnoreCase("-langOfOrigin") && (i < x)) {
		    	i++;
		    	params.langOfOrigin = LanguageCode.lookupByISO639(args[i]);
		    }
		    else if ( args[i].equalsIgnoreCase("-threads") && (i < x)) {
		    	i++;
		    	// Integer.parseInt throws NumberFormatException on a non-number, which propagates
		    	// out of main.
		    	params.maxThreads = Integer.parseInt(args[i]);
		    }		    
		    else if ( args[i].equalsIgnoreCase("-results") && (i < x)) {
		    	i++;
		    	params.maxResults = Integer.parseInt(args[i]);
		    }
	        else if (args[i].equalsIgnoreCase("-perform") && (i < x)) {
	        	// Turns on the performance report that run writes after the drain.
	        	params.runPerf = true;
	        	i++;
	        	params.perfFile = args[i];
	        }		    
		    
            else if (args[i].startsWith("-O") && (i <= x)) {
            	// The key ends at the first '=': "-Oregion=north" gives key "region" and value
            	// "north", while "-Oortho" has no '=', gets the key "" and exits as an unknown
            	// option.
            	String keyVal= args[i].substring(2);
            	int delimiterIndex = keyVal.indexOf("=");
                String key = (delimiterIndex < 0) ? "" : keyVal.substring(0, delimiterIndex);
                String value = keyVal.substring(delimiterIndex + 1);
                
	            if (key.equals(ORTHO_OPTION_KEY)) {
                	params.orthoOptionValue = value;
	            }
	            else if (key.equals(STAT_OPTION_KEY)) {
                	params.statOptionValue = value;
	            }
	            else if (key.equals(PERFTRADE_OPTION_KEY)) {
                	params.perftradeOptionValue = value;
	            }
	            else if (key.equals(SEGMENT_OPTION_KEY)) {
                	params.segmentOptionValue = value;
	            }
	            else if (key.equals(NORMALIZE_OPTION_KEY)) {
                	params.normalizeOptionValue = value;
	            }	                   
	            else if (key.equals(VARIANT_SPELLING_OPTION_KEY)) {
                	params.variantSpellingOptionValue = value;
	            }	              
	            else if (key.equals(REGION_OPTION_KEY)) {
                	params.regionOptionValue = value;
	            }	              
	            else if (key.equals(KOR_GEOGRAPHY_OPTION_KEY)) {
                	params.korGeographyOptionValue = value;
	            }	              
	            else {
		           	System.err.println("Unknown option: '" + args[i] + "', pass -? for usage.");
		           	System.exit(1);
	            }
            }                
		   
		    else if (args[i].startsWith("-help") || args[i].equalsIgnoreCase("-?")) {
		    	usage(0);
		    } else {
		    	System.err.println("Unknown argument: '" + args[i] + "', pass -? for usage.");
		    	System.exit(1);
		    }
		}

		// check that mandatory arguments are present.
		if ((params.btRoot == null) || (params.infile == null)) {
		    usage(1);
		}

		return params;
	}
	
	public static final void usage(int exitCode) {
		// The shown defaults for entity type, source scheme and target language are read from a
		// fresh Params.
		Params defaultParams = new Params();
		String descr = 
				"**-? or -help displays this message**" + RNTCLI.EOL + RNTCLI.EOL +
		    "Always required command-line args:"+ RNTCLI.EOL +
		    "-root <bt_root> -in <in_file>" + RNTCLI.EOL + RNTCLI.EOL +
		    "where" + RNTCLI.EOL +
		    "<bt.root> is the BT_ROOT directory." + RNTCLI.EOL +
		    "<in_file> is a path to the input file." + RNTCLI.EOL + 
		    "Required command-line arg, if not specified in input file:" + RNTCLI.EOL +		    
		    "-targTr <targ.Tr>" + RNTCLI.EOL +
		    "<targ.Tr> is the transliteration for the target language. " + RNTCLI.EOL +
	    	"Optional command-line args:" + RNTCLI.EOL +
		    "[-entity <ne.type> -srcScr <src.scr> -srcLang <src.lang> -srcTr <src.tr> -targScr <targ.scr>" + RNTCLI.EOL +
		    "        -targLang <targ.lang> -threads <num_of_threads> -results <max_num_of_results>" + RNTCLI.EOL +
		    "        -report <report_file> -langOfOrigin <language_of_origin> -O<opt>=<value>... ]" + RNTCLI.EOL + RNTCLI.EOL +
		    
		    "<ne.type> is the entity type of the names in the infile, set to \""+ NEConstants.toString(defaultParams.type) + "\" if omitteed." + RNTCLI.EOL +
		    "<src.scr> is the script for the source, set to the default script of <src.lang> if omitted." + RNTCLI.EOL +
		    "<src.lang> is the language of the names in the input file. Statistically guessed if omitted." + RNTCLI.EOL +
		    "<src.tr> is the transliteration scheme for the source, set to \""+ defaultParams.srcTr.getName() + "\" if omitted." + RNTCLI.EOL +
		    "<targ.lang> is the target language, set to \"" + defaultParams.targLang.ISO639_3() + "\" if omitted." + RNTCLI.EOL +
		    "<targ.scr> is the script for the target, set to default script of <targ.lang> if omitted." + RNTCLI.EOL +
		    "<num_of_threads> is the number of threads to use for translation, 1 if omitted." + RNTCLI.EOL +
		    "<max_num_of_results> is the maximum number of results returned, " + new Integer(16384).toString() + " if omitted." + RNTCLI.EOL +
		    "<max_tokens> is the maximum number of tokens to allow in Name data, " + Name.getDefaultMaximumNumTokens() + " if omitted." + RNTCLI.EOL +
		    "<report_file> is a path to the report file, report to console if omitted." + RNTCLI.EOL +
		    "<language_of_origin> is the language of origin, Statistically guessed if omitted." + RNTCLI.EOL + RNTCLI.EOL +
		    
		    "-O<opt>=<value> for flags. Current possibilities:"+ RNTCLI.EOL +
		    "                -O" + ORTHO_OPTION_KEY + "=yes|no"+ RNTCLI.EOL +		
		    "                -O" + STAT_OPTION_KEY + "=yes|no"+ RNTCLI.EOL +	
		    "                -O" + PERFTRADE_OPTION_KEY + "=normal|fast|careful|precise"+ RNTCLI.EOL +
		    "                -O" + SEGMENT_OPTION_KEY + "=yes|no"+ RNTCLI.EOL +	
		    "                -O" + VARIANT_SPELLING_OPTION_KEY + "=yes|no"+ RNTCLI.EOL +	
		    "                -O" + REGION_OPTION_KEY + "=default|north|south"+ RNTCLI.EOL +
		    "                -O" + KOR_GEOGRAPHY_OPTION_KEY + "=default|northKorean|southKorean"+ RNTCLI.EOL +
     		"                -O" + NORMALIZE_OPTION_KEY + "=yes|no"+ RNTCLI.EOL;       		    
		// Help requested with exit code 0 goes to standard out, errors go to standard error;
		// either way the JVM exits, so usage never returns.
		if (exitCode == 0)
			System.out.println(descr);
		else
			System.err.println(descr);
		System.exit(exitCode);
	}
	
}
