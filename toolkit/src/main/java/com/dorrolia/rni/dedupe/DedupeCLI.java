/*
 * Command-line driver for deduplication. Options are parsed into CmdVals first, then the
 * positional arguments: the BT root, the threshold, the input file and an optional output file.
 * Name lines are read and lines whose first token starts with "#" are skipped, then a Deduplicator
 * is run with the chosen suggester, which is LSH when none is given. The cluster count, the
 * deduplicator's stats and a histogram of cluster sizes go to stderr, and every pair of names
 * inside each cluster goes to the output. An optional thread test then runs DedupeAnnotator
 * concurrently on the same names.
 */
package com.dorrolia.rni.dedupe;

import com.dorrolia.names.internal.ADMUtils;
import com.dorrolia.names.internal.CLIUtils;
import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.names.parameters.ParameterUniverse;
import com.dorrolia.rni.match.Name;
import com.dorrolia.util.InvalidNamedEntityTypeNameException;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * This CLI uses the Names infrastructure and the CLI utility classes
 * to exercise the deduplication capabilities of RNI.
 */
public final class DedupeCLI {

    /**
     * Defaults: complete linking is on, both languages are UNKNOWN, the entity is PERSON, threads
     * is 0 so no thread test runs, and a null suggester is replaced with LSH after parsing.
     */
    private static final class CmdVals {
        boolean uidIsLineNum;
        boolean sequentialUIDs;
        boolean doCompleteLinking = true;
        LanguageCode defaultLang = LanguageCode.UNKNOWN;
        LanguageCode defaultLoo = LanguageCode.UNKNOWN;
        String defaultRoo;
        int defaultEntity = NEConstants.NE_TYPE_PERSON;
        int threads;
        DuplicateSuggester suggester;
    }

    /**
     * Each option gives a name, a number of arguments and a setter lambda. The last three options
     * all assign vals.suggester, so when several are given only one of them takes effect.
     */
    private static final List<CLIUtils.Option<CmdVals>> OPTIONS = Arrays.asList(
            new CLIUtils.Option<>("uidIsLineNum", 0, (vals, args, option) -> {
                vals.uidIsLineNum = true;
            }),
            new CLIUtils.Option<>("sequentialUIDs", 0, (vals, args, option) -> {
                vals.sequentialUIDs = true;
            }),
            new CLIUtils.Option<>("singlyLinked", 0, (vals, args, option) -> {
                vals.doCompleteLinking = false;
            }),
            new CLIUtils.Option<>("lang", 1, (vals, args, option) -> {
                vals.defaultLang = LanguageCode.lookupByISO639(args[0]);
            }),
            new CLIUtils.Option<>("langOfOrigin", 1, (vals, args, option) -> {
                vals.defaultLoo = LanguageCode.lookupByISO639(args[0]);
            }),
            new CLIUtils.Option<>("entity", 1, (vals, args, option) -> {
                try {
                    vals.defaultEntity = NEConstants.parse(args[0]);
                } catch (InvalidNamedEntityTypeNameException e) {
                    // The checked parse exception is turned into an IllegalArgumentException that
                    // names the rejected value.
                    throw new IllegalArgumentException(String.format("Unknown entity type: '%s'", args[0]));
                }
            }),
            new CLIUtils.Option<>("threads", 1, (vals, args, option) -> {
                vals.threads = Integer.parseInt(args[0]);
            }),
            new CLIUtils.Option<>("useIndex", 0, (vals, args, option) -> {
                vals.suggester = new NameIndexSuggester(ParameterUniverse.STANDARD);
            }),
            new CLIUtils.Option<>("useNeighbors", 2, (vals, args, option) -> {
                int maxToConsider = Integer.parseInt(args[0]);
                double maxAllowedDistance = Double.parseDouble(args[1]);
                vals.suggester = new NearestNeighborSuggester(maxToConsider, maxAllowedDistance);
            }),
            new CLIUtils.Option<>("useLSH", 1, (vals, args, option) -> {
                vals.suggester = new LSHDeduplicator(Integer.parseInt(args[0]));
            })
    );

    private DedupeCLI() {
    }

    /**
     * Prints the formatted message and a newline to stderr, then exits the JVM with the given
     * code, so it never returns normally.
     */
    private static void err(int exitCode, String msg, String... args) {
        System.err.format(msg, (Object[]) args);
        System.err.println();
        System.exit(exitCode);
    }

    /**
     * The message is formatted first and then passed as a single %s argument, so percent signs
     * inside it are not read again as format codes. The usage line follows it, and the exit code
     * is 64.
     */
    private static void usage(String msg, String... args) {
        err(64,
                "%s%n" +
                        "dedupecli <bt_root> <threshold> <input> [<output>]",
                String.format(msg, (Object[]) args));
    }

    public static void main(String[] args) throws Exception {
        CmdVals vals = new CmdVals();
        // Only the positional arguments that remain after options are returned.
        args = CLIUtils.parseOptions(vals, args, OPTIONS);
        if (3 > args.length || args.length > 4) {
            usage("Wrong number of arguments.");
        }
        Pathnames.setBTRootDirectory(args[0]);
        double threshold = Double.parseDouble(args[1]);

        List<Name> names = new ArrayList<>();
        // lineNum is incremented only for lines that are not comments, so it counts parsed name
        // lines starting at 1, not physical lines.
        long lineNum = 1;
        try (BufferedReader in = CLIUtils.openFile(args[2])) {
            String[] toks;
            while ((toks = CLIUtils.nextNameLine(in)) != null) {
                if (toks[0].startsWith("#")) {
                    continue;
                }
                LanguageCode defaultLang = vals.defaultLang;
                LanguageCode defaultLoo = vals.defaultLoo;
                String defaultRoo = vals.defaultRoo;
                int defaultEntity = vals.defaultEntity;
                boolean uidIsLineNum = vals.uidIsLineNum;
                Name name = CLIUtils.parseNameLine(toks,
                        defaultLang, defaultLoo, defaultRoo, defaultEntity, null, uidIsLineNum, lineNum++, false, false);
                names.add(name);
            }
        }

        String outArg = "-";
        if (args.length > 3) {
            outArg = args[3];
        }

        if (vals.suggester == null) {
            // No suggester option was given, so LSH with its default settings is used.
            vals.suggester = new LSHDeduplicator();
        }

        PrintStream out = System.out;
        if (!"-".equals(outArg)) {
            // "-" means stdout. Any other value creates or truncates that file and writes it as
            // UTF-8.
            out = new PrintStream(outArg, "UTF-8");
        }
        // try-with-resources closes the deduplicator. The finally block closes out only when it is
        // a file, so System.out stays open.
        try (Deduplicator deduplicator = new Deduplicator(ParameterUniverse.STANDARD, vals.suggester)) {
            deduplicator.setSequentialUIDs(vals.sequentialUIDs);
            deduplicator.setDoCompleteLinking(vals.doCompleteLinking);
            List<NameCluster> clusters = deduplicator.dedupe(names, threshold);
            System.err.format("%20d clusters%n", clusters.size());
            deduplicator.reportStats(System.err);
            showSizes(System.err, clusters);
            outputClustersAllPairs(out, threshold, clusters);
            // Each thread builds its own DedupeAnnotator from a fresh ADM copy of the names. The
            // main thread does not wait for them, and a failure in one thread ends only that
            // thread.
            if (vals.threads > 0) {
                System.err.format("Starting thread test with %d threads.%n", vals.threads);
                Thread[] threads = new Thread[vals.threads];
                for (int i = 0; i < vals.threads; i++) {
                    Thread th = new Thread(() -> {
                        try {
                            new DedupeAnnotator().dedupe(ADMUtils.namesToADM(names), threshold);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    });
                    th.start();
                    threads[i] = th;
                }

            }
        } finally {
            if (!"-".equals(outArg)) {
                out.close();
            }
        }
    }

    /**
     * Sorts the caller's list of clusters, and each cluster's names, by UID. Each cluster of k
     * names then yields k(k-1)/2 lines, and the score column is the threshold rather than a
     * computed similarity. For sorted UIDs A, B, C the lines are C-B, C-A, B-A.
     */
    private static void outputClustersAllPairs(PrintStream out, double score, List<NameCluster> clusters) {
        Collections.sort(clusters, (x, y) -> NameCluster.compareUIDs(x.getUID(), y.getUID()));
        for (NameCluster cluster : clusters) {
            List<Name> cnames = new ArrayList<>(cluster.getNames());
            Collections.sort(cnames, (x, y) -> NameCluster.compareUIDs(x.getUID(), y.getUID()));
            for (int i = cnames.size() - 1; i > 0; i--) {
                Name name1 = cnames.get(i);
                for (int j = i - 1; j >= 0; j--) {
                    Name name2 = cnames.get(j);
                    out.format("1\t%s-%s\t%s\t1.0\t%s\t%s%n",
                            name1.getUID(), name2.getUID(),
                            score,
                            name1.dataToString(), name2.dataToString());
                }
            }
        }
    }

    @SuppressWarnings("unused")
    private static void outputClustersByUID(PrintStream out, List<NameCluster> clusters) {
        Collections.sort(clusters, (x, y) -> NameCluster.compareUIDs(x.getUID(), y.getUID()));
        for (NameCluster cluster : clusters) {
            List<Name> cnames = new ArrayList<>(cluster.getNames());
            Collections.sort(cnames, (x, y) -> NameCluster.compareUIDs(x.getUID(), y.getUID()));
            for (Name name : cnames) {
                out.format("%s\t%s\t%s%n",
                        name.getUID(), cluster.getUID(), name.dataToString());
            }
        }
    }

    /**
     * Caps how many example cluster UIDs are listed for each cluster size.
     */
    private static final int N_EXAMPLES = 7;

    /**
     * Builds a histogram indexed by cluster size, with n set to the largest size plus one so the
     * largest size is a valid index. The first seven clusters of each size are kept as examples.
     * For sizes 1, 1, 3 this gives n=4, count[1]=2 and count[3]=1. An empty list prints only the
     * header lines.
     */
    private static void showSizes(PrintStream out, List<NameCluster> clusters) {
        int n = 0;
        for (NameCluster c : clusters) {
            n = Math.max(n, c.getNames().size());
        }
        n++;
        int[] count = new int[n];
        NameCluster[][] examples = new NameCluster[n][N_EXAMPLES];
        for (NameCluster c : clusters) {
            int size = c.getNames().size();
            int i = count[size];
            count[size]++;
            if (i < N_EXAMPLES) {
                examples[size][i] = c;
            }
        }
        out.format("%n  size: count[size]  cluster UIDs%n");
        for (int size = 0; size < n; size++) {
            int cnt = count[size];
            if (cnt > 0) {
                out.format("%6d: %11d  %s", size, cnt, examples[size][0].getUID());
                // The first example was printed above; the rest are printed up to the smaller of
                // cnt and N_EXAMPLES, and "..." is added when there are more clusters of that size
                // than examples kept.
                for (int i = 1; i < N_EXAMPLES && i < cnt; i++) {
                    out.format(", %s", examples[size][i].getUID());
                }
                if (N_EXAMPLES < cnt) {
                    out.format(", ...");
                }
                out.format("%n");
            }
        }
        out.format("%n");
    }
}
