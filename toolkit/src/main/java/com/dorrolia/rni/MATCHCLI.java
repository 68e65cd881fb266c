/*
 * A command-line timing harness for name matching. Arguments are parsed into a map, and the "root"
 * value sets the root directory. Paired match sets are read from the "query" and "in" files into
 * left and right name lists. Every left name is then filtered against the whole right list, first
 * in a single-threaded warmup of WARMUP_REPS passes and then in a timed run of TEST_REPS passes on
 * "threads" threads. One summary line is written to the "perform" file.
 */
package com.dorrolia.rni;

import com.dorrolia.names.internal.CLIUtils;
import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.rni.index.ImpossibleNameContentException;
import com.dorrolia.rni.index.NameIndexException;
import com.dorrolia.rni.index.StandardNameIndexFilter;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rnt.RNTEnvironment;
import com.dorrolia.util.InvalidNamedEntityTypeNameException;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MATCHCLI {
    final Map<String, String> params;
    /**
     * Constructs an RNTEnvironment, then sets the root directory. If the "root" key is absent,
     * null is passed to setBTRootDirectory.
     */
    public MATCHCLI(Map<String, String> params) {
        this.params = params;
        new RNTEnvironment();
        Pathnames.setBTRootDirectory(params.get("root"));
    }

    public static void main(String[] args) throws InvalidNamedEntityTypeNameException, IOException, NameIndexException {
        MATCHCLI matchcli = new MATCHCLI(parseArgs(args));
        matchcli.checkParams();
        matchcli.run();
    }

    /**
     * These checks run only when the JVM has assertions enabled with -ea. Without it, a missing
     * key surfaces later: a missing "threads" makes Integer.parseInt(null) throw
     * NumberFormatException.
     */
    private void checkParams() {
        assert(params.containsKey("match"));
        assert(params.containsKey("in"));
        assert(params.containsKey("query"));
        assert(params.containsKey("threads"));
        assert(params.containsKey("perform"));
    }

    /**
     * Each rep is one full pass of every left name against the right list. The warmup uses many
     * more passes than the timed run.
     */
    private static final int WARMUP_REPS = 100;
    private static final int TEST_REPS = 16;

    public void run() throws IOException, InvalidNamedEntityTypeNameException, NameIndexException {
        List<Name> leftNames = new ArrayList<>();
        List<Name> rightNames = new ArrayList<>();
        loadData(params.get("in"), params.get("query"), leftNames, rightNames);
        int threadCount = Integer.parseInt(params.get("threads"));
        StandardNameIndexFilter filter = new StandardNameIndexFilter();
        // Requests a collection so that garbage from loading is less likely to be collected during
        // the timed passes.
        System.gc();
        double warmupTime = runTest(leftNames, rightNames, filter, 1, WARMUP_REPS);
        double time = runTest(leftNames, rightNames, filter, threadCount, TEST_REPS);
        // Both times are per-pass averages from runTest. "runtime" adds the warmup average to the
        // timed average, while "latency" is the timed average alone. The operation count is the
        // number of left names, not the number of left-by-right pairs.
        try (PrintStream out = new PrintStream(params.get("perform"), "UTF-8")) {
            out.format("match %s vs %s %d operations %d ms runtime %d ms latency%n",
                    params.get("in"), params.get("query"), leftNames.size(), Math.round(time + warmupTime), Math.round(time));
        }
    }

    /**
     * Submits reps identical tasks to a pool of threadCount threads and waits on a latch until all
     * have finished. It returns the elapsed wall time divided by reps.
     */
    private double runTest(List<Name> leftNames, List<Name> rightNames, StandardNameIndexFilter filter,
                           int threadCount, int reps) {
        ExecutorService executorService = Executors.newFixedThreadPool(threadCount);
        // One count per task, so await returns only after every submitted task has counted down.
        CountDownLatch latch = new CountDownLatch(reps);
        long start = System.currentTimeMillis();
        for (int i = 0; i < reps; i++) {
            executorService.execute(() -> {
                try {
                    for (Name leftName : leftNames) {
                        filter.filterCollection(leftName, rightNames, null);
                    }
                } catch (NameIndexException e1) {
                    // ignored
                } finally {
                    // Counted down once per task, whether or not its pass completes.
                    latch.countDown();
                }
            }
            );
        }
        try {
            // An interrupt is swallowed, and timing then stops early, before all tasks are done.
            latch.await();
        } catch (InterruptedException e) {
            // ignored
        }
        long time = System.currentTimeMillis() - start;
        executorService.shutdown();
        // For example, 16 reps finishing in 800 ms give 50.0 ms per pass.
        return (double)time / reps;
    }

    /**
     * Reads match sets from both files in step: left names come from queryPath and right names
     * from inPath. Each name is parsed as a person name in an unknown language and stored in
     * completed form.
     */
    private static void loadData(String inPath, String queryPath,
                                 List<Name> leftNames, List<Name> rightNames)
            throws IOException, InvalidNamedEntityTypeNameException, ImpossibleNameContentException {
        try (BufferedReader leftInput = CLIUtils.openFile(queryPath);
             BufferedReader rightInput = CLIUtils.openFile(inPath)) {


            List<String[]> leftSet = CLIUtils.nextMatchSet(leftInput);
            List<String[]> rightSet = CLIUtils.nextMatchSet(rightInput);
            // Stops as soon as either file runs out of sets, so extra sets in the longer file are
            // never read.
            while (leftSet != null && rightSet != null) {
                for (int i = 0; i < leftSet.size(); i++) {
                    // Passes i, the line's position within its own set, so numbering restarts at 0
                    // for each set.
                    Name n = CLIUtils.parseNameLine(leftSet.get(i), LanguageCode.UNKNOWN, LanguageCode.UNKNOWN,
                                                    null, NEConstants.NE_TYPE_PERSON, null, false, i, false,
                                                    false);
                    leftNames.add(n.obtainCompletedName());
                }
                for (int i = 0; i < rightSet.size(); i++) {
                    Name n =  CLIUtils.parseNameLine(rightSet.get(i), LanguageCode.UNKNOWN, LanguageCode.UNKNOWN,
                                                     null, NEConstants.NE_TYPE_PERSON, null, false, i, false,
                                                     false);
                    rightNames.add(n.obtainCompletedName());
                }
                leftSet = CLIUtils.nextMatchSet(leftInput);
                rightSet = CLIUtils.nextMatchSet(rightInput);
            }
        }
    }


    /**
     * Each "-key value" pair maps key to value, and a dash token with no following value maps to
     * "". For example, {"-threads","4","-v","x"} gives threads=4, v="" and x="". A value that
     * itself starts with "-" is read as the next key instead.
     */
    private static Map<String, String> parseArgs(String[] args) {
        Map<String, String> result = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            String p = args[i];
            if (p.startsWith("-") && i < args.length -1 && !args[i + 1].startsWith("-")) {
                String s = p.substring(1);
                result.put(s, args[++i]);
            } else if (p.startsWith("-")) {
                result.put(p.substring(1), "");
            } else {
                result.put(p, "");
            }
        }
        return result;
    }
}
