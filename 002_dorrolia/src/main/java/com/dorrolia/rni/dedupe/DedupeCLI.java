/*
 * Command-line driver that parses options and then the positional arguments: root directory, score
 * threshold, input file and an optional output. It reads name lines into Name objects, clusters
 * them with a Deduplicator and writes every same-cluster pair. Options fill one CmdVals, which
 * configures line parsing and the Deduplicator, while cluster statistics and a size histogram go
 * to standard error. When a thread count is given, it then starts that many threads that each
 * dedupe the same names again through DedupeAnnotator.
 */
package com.dorrolia.rni.dedupe;

import com.dorrolia.names.internal.ADMUtils;
import com.dorrolia.names.internal.CLIUtils;
import com.dorrolia.names.parameters.ParameterUniverse;
import com.dorrolia.rni.match.Name;
import com.dorrolia.util.InvalidNamedEntityTypeNameException;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;
import com.dorrolia.util.Pathnames;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class DedupeCLI {
    /**
     * Option values collected by CLIUtils.parseOptions; fields no option touches keep their
     * defaults, and suggester stays null until an option sets it.
     */
    static private class CmdVals {
        boolean uidIsLineNum = false;
        boolean sequentialUIDs;
        boolean doCompleteLinking = true;
        LanguageCode defaultLang = LanguageCode.UNKNOWN;
        LanguageCode defaultLoo = LanguageCode.UNKNOWN;
        int defaultEntity = 65536;
        int threads;
        DuplicateSuggester suggester;
    }

    /**
     * Each entry gives an option name, the number of arguments it takes and a setter; useIndex,
     * useNeighbors and useLSH all write the same suggester field, so only one of them survives.
     */
    private static final List<CLIUtils.Option<CmdVals>> OPTIONS = Arrays.asList(
            // use the line number as the uid
            new CLIUtils.Option<>("uidIsLineNum", 0, (vals, args, option)  -> {
                vals.uidIsLineNum = true;
            }),

            // assign sequential uids to clusters
            new CLIUtils.Option<>("sequentialUIDs", 0, (vals, args, option)  -> {
                vals.sequentialUIDs = true;
            }),

            new CLIUtils.Option<>("singlyLinked", 0, (vals, args, option)  -> {
                vals.doCompleteLinking = false;
            }),

            new CLIUtils.Option<>("lang", 1, (vals, args, option)  -> {
                vals.defaultLang = LanguageCode.lookupByISO639(args[0]);
            }),

            new CLIUtils.Option<>("langOfOrigin", 1, (vals, args, option)  -> {
                vals.defaultLoo = LanguageCode.lookupByISO639(args[0]);
            }),

            new CLIUtils.Option<>("entity", 1, (vals, args, option)  -> {
                try {
                    vals.defaultEntity =  NEConstants.parse(args[0]);
                } catch (InvalidNamedEntityTypeNameException e) {
                    // Turns the checked parse exception into an unchecked one that names the
                    // rejected entity type.
                    throw new IllegalArgumentException(String.format("Unknown entity type: '%s'", args[0]));
                }
            }),

            new CLIUtils.Option<>("threads", 1, (vals, args, option)  -> {
                vals.threads = Integer.parseInt(args[0]);
            }),

            new CLIUtils.Option<>("useIndex", 0, (vals, args, option)  -> {
                vals.suggester = new NameIndexSuggester(ParameterUniverse.STANDARD);
            }),

            new CLIUtils.Option<>("useNeighbors", 2, (vals, args, option)  -> {
                final int maxToConsider = Integer.parseInt(args[0]);
                final double maxAllowedDistance = Double.parseDouble(args[1]);
                vals.suggester = new NearestNeighborSuggester(maxToConsider, maxAllowedDistance);
            }),

            new CLIUtils.Option<>("useLSH", 1, (vals, args, option)  -> {
                vals.suggester = new LSHDeduplicator(Integer.parseInt(args[0]));
            })
            );

    /**
     * Most cluster UIDs listed for each size by showSizes.
     */
    private static final int N_EXAMPLES = 7;

    /**
     * Non-instantiable.
     */
    private DedupeCLI() {
    }

    private static void err(int exitCode, String msg, String... args) {
        System.err.format(msg, (Object[]) args);
        System.err.println();
        System.exit(exitCode);
    }

    private static void usage(String msg, String... args) {
        // The caller's message is formatted first and passed as a single %s argument, so the usage
        // line follows it and the process exits with 64.
        err(64, "%s%ndedupecli <bt_root> <threshold> <input> [<output>]", String.format(msg, (Object[]) args));
    }

    public static void main(String[] argv) throws Exception {
        CmdVals vals = new CmdVals();
        argv = CLIUtils.parseOptions(vals, argv, OPTIONS);

        // Three or four positional arguments must remain once options are removed.
        if (3 > argv.length || argv.length > 4) {
            usage("Wrong number of arguments.");
        }

        Pathnames.setBTRootDirectory(argv[0]);
        double threshold = Double.parseDouble(argv[1]);
        BufferedReader in = CLIUtils.openFile(argv[2]);
        // An output of "-", or none at all, writes to standard output.
        String outArg = "-";
        if (argv.length > 3) {
            outArg = argv[3];
        }
        PrintStream out = System.out;
        if (!"-".equals(outArg)) {
            out = new PrintStream(outArg, "UTF-8");
        }

        // With no suggester option, an LSHDeduplicator built by its no-argument constructor is
        // used.
        if (vals.suggester == null) {
            vals.suggester = new LSHDeduplicator();
        }

        List<Name> names = new ArrayList<>();
        String[] toks;
        // Comment lines are skipped before lineNum is incremented, so they are not counted in the
        // line numbers passed to parseNameLine.
        long lineNum = 1L;
        while ((toks = CLIUtils.nextNameLine(in)) != null) {
            // skip comment lines
            if (toks[0].startsWith("#")) {
                continue;
            }
            final LanguageCode defaultLang = vals.defaultLang;
            final LanguageCode defaultLoo = vals.defaultLoo;
            final int defaultEntity = vals.defaultEntity;
            final boolean uidIsLineNum = vals.uidIsLineNum;
            Name name = CLIUtils.parseNameLine(toks, defaultLang, defaultLoo, defaultEntity, uidIsLineNum, lineNum++, false);
            names.add(name);
        }
        in.close();

        // The sequential-UID and linking settings are applied before dedupe runs;
        // try-with-resources closes the deduplicator afterwards.
        try (Deduplicator deduplicator = new Deduplicator(ParameterUniverse.STANDARD, vals.suggester)) {
            deduplicator.setSequentialUIDs(vals.sequentialUIDs);
            deduplicator.setDoCompleteLinking(vals.doCompleteLinking);
            List<NameCluster> clusters = deduplicator.dedupe(names, threshold);

            System.err.format("%20d clusters%n", clusters.size());
            deduplicator.reportStats(System.err);
            showSizes(System.err, clusters);
            outputClustersAllPairs(out, threshold, clusters);
            // Only a stream this method opened is closed; System.out stays open.
            if (out != System.out) {
                out.close();
            }

            if (vals.threads > 0) {
                System.err.format("Starting thread test with %d threads.%n", vals.threads);
                // The threads are not joined: main returns while they run, and the JVM stays up
                // until these non-daemon threads finish.
                Thread[] threads = new Thread[vals.threads];
                for (int i = 0; i < vals.threads; i++) {
                    final Thread th = new Thread(() -> {
                        try {
                            (new DedupeAnnotator()).dedupe(ADMUtils.namesToADM(names), threshold);
                        } catch (Exception e) {
                            // Checked exceptions are rethrown unchecked, which ends only that
                            // thread.
                            throw new RuntimeException(e);
                        }
                    });
                    th.start();
                    threads[i] = th;
                }
            }
        }

    }

    /**
     * Sorts the clusters and each cluster's names by UID, then writes one line for every pair
     * within a cluster, the later name first; a cluster sorted as n0, n1, n2 gives n2-n1, n2-n0
     * and n1-n0. Each line carries a constant 1, the pair UIDs, the threshold, 1.0 and both names'
     * data. The caller's list is reordered in place.
     */
    private static void outputClustersAllPairs(PrintStream out, double score, List<NameCluster> clusters) {
        Collections.sort(clusters, (x, y) -> NameCluster.compareUIDs(x.getUID(), y.getUID()));
        for (NameCluster cluster : clusters) {
            List<Name> cnames = new ArrayList<Name>(cluster.getNames());
            Collections.sort(cnames, (x, y) -> NameCluster.compareUIDs(x.getUID(), y.getUID()));
            for (int i = cnames.size() - 1; i > 0; --i) {
                Name name1 = cnames.get(i);
                for (int j = i - 1; j >= 0; --j) {
                    Name name2 = cnames.get(j);
                    out.format("1\t%s-%s\t%s\t1.0\t%s\t%s%n",
                            name1.getUID(), name2.getUID(), score,
                            name1.dataToString(), name2.dataToString());
                }
            }
        }
    }

    /**
     * Writes one line per name with its UID, its cluster's UID and its data, in the same UID order
     * as the pairs output.
     */
    private static void outputClustersByUID(PrintStream out, List<NameCluster> clusters) {
        // sort clusters and names by UID
        Collections.sort(clusters, (x, y) -> NameCluster.compareUIDs(x.getUID(), y.getUID()));
        for (NameCluster cluster : clusters) {
            List<Name> cnames = new ArrayList<Name>(cluster.getNames());
            Collections.sort(cnames, (x, y) -> NameCluster.compareUIDs(x.getUID(), y.getUID()));
            for (Name name : cnames) {
                out.format("%s\t%s\t%s%n", name.getUID(), cluster.getUID(), name.dataToString());
            }
        }
    }

    /**
     * Prints a histogram of cluster sizes with up to N_EXAMPLES example UIDs per size, adding ",
     * ..." when more clusters share that size.
     */
    private static void showSizes(PrintStream out, List<NameCluster> clusters) {
        int n = 0;
        for (NameCluster c : clusters) {
            n = Math.max(n, c.getNames().size());
        }
        // One more than the largest size so that size itself is a valid index; sizes 1, 1 and 3
        // give n = 4 and count = {0, 2, 0, 1}, and an empty list gives n = 1 with only the header
        // lines printed.
        ++n;
        final int[] count = new int[n];
        final NameCluster[][] examples = new NameCluster[n][N_EXAMPLES];
        for (NameCluster c : clusters) {
            final int size = c.getNames().size();
            // The post-increment yields this cluster's position among those of its size, so only
            // the first N_EXAMPLES are stored.
            int i = count[size]++;
            if (i < N_EXAMPLES) {
                examples[size][i] = c;
            }
        }

        out.format("%n  size: count[size]  cluster UIDs%n");
        for (int size = 0; size < n; ++size) {
            int cnt = count[size];
            if (cnt > 0) {
                out.format("%6d: %11d  %s", size, cnt, examples[size][0].getUID());
                for (int i = 1; i < N_EXAMPLES && i < cnt; ++i) {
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
