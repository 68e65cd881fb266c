package com.dorrolia.rni.index.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.names.util.DataFileConfiguration;
import com.dorrolia.names.util.TSVFile;
import com.dorrolia.rni.index.AddressStringNormalizer;
import com.dorrolia.rni.match.InitializationException;
import com.dorrolia.rni.match.SpanMatch;
import com.dorrolia.rni.match.address.AddressField;
import com.dorrolia.rni.match.internal.TokenScorer;
import com.dorrolia.names.internal.Pathnames;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The address override table says that some text strings should be treated as interchangeable
 * when matching.  One table is loaded per address field group.
 * <p>
 * Entries where both sides are a single token are kept in a score map and an expansion map.
 * Entries where either side has several tokens are loaded into a tree of
 * {@link AhoCorasickState}s; each terminal state records the tokens of the other side as
 * expansions, and a {@link MultiOverride} that tells how many tokens each side covers.
 * At scoring time both token sequences are run through the states, and every pair of
 * positions where the two sides of the same override end is reported to the collector.
 */
public final class AddressOverrideTable {
    private static final Logger LOG = LoggerFactory.getLogger(AddressOverrideTable.class);

    /**
     * One table per group, built lazily by get(); entries are never replaced or removed.
     */
    private static final Map<AddressField.Group, AddressOverrideTable> TABLES = new ConcurrentHashMap<>();

    private static final Params PARAM = ParameterProfile.getStaticParameterSet(Params.class);

    /**
     * Keyed by the lexically smaller token, then the larger, so each unordered pair is stored once
     * and lookup must order its arguments the same way.
     */
    private final Map<String, Map<String, OverrideTableEntry>> scores;
    /**
     * Null only when the group has no data file; addExpansions relies on that null to skip all
     * work.
     */
    private final Map<String, Set<String>> expansions;

    /**
     * Root of the multi-token tree; must not receive loads after finishedLoading, since fail links
     * and merged data are computed once.
     */
    private State rootState = new State();

    /**
     * A multi-token override table entry: the score and forcing to apply, and how many
     * tokens each side spans.
     */
    private static class MultiOverride {
        /**
         * The score for this match.
         */
        final OverrideTableEntry entry;
        /**
         * Distance the A side extends leftwards from the token where it ends.
         * A value of 0 means the A side is a single token.
         */
        final int deltaA;
        /**
         * Distance the B side extends leftwards from the token where it ends.
         * The match is the stretch from {@code B-deltaB} to {@code B} inclusive.
         */
        final int deltaB;

        MultiOverride(OverrideTableEntry entry, int lengthLeft, int lengthRight) {
            this.entry = entry;
            // A token count of 1 gives a delta of 0, so a span is index-delta to index inclusive;
            // for example three tokens ending at 7 cover 5..7.
            this.deltaA = lengthLeft - 1;
            this.deltaB = lengthRight - 1;
        }

        @Override
        public String toString() {
            return String.format("<MultiOverride %s %s>", deltaA, deltaB);
        }
    }

    private static class State extends AhoCorasickState<State, String> {
        Set<String> expansions;
        Collection<MultiOverride> overridesA;
        Collection<MultiOverride> overridesB;

        /**
         * Either list may be null when no override of that side ends at this state.
         */
        Collection<MultiOverride> getOverrides(boolean getB) {
            if (getB) {
                return overridesB;
            } else {
                return overridesA;
            }
        }

        void addExpansions(Collection<String> toks) {
            if (expansions == null) {
                expansions = new HashSet<>();
            }
            expansions.addAll(toks);
        }

        void addLeft(MultiOverride entry) {
            if (overridesA == null) {
                overridesA = new ArrayList<>();
            }
            overridesA.add(entry);
        }

        void addRight(MultiOverride entry) {
            if (overridesB == null) {
                overridesB = new ArrayList<>();
            }
            overridesB.add(entry);
        }

        @Override
        State thisState() {
            return this;
        }

        @Override
        State newState() {
            return new State();
        }

        /**
         * Takes over the other state's collections when this one has none, so the two states then
         * share them; anything added afterwards shows up in both.
         */
        @Override
        void merge(State other) {
            if (expansions == null) {
                expansions = other.expansions;
            } else if (other.expansions != null) {
                expansions.addAll(other.expansions);
            }
            if (overridesA == null) {
                overridesA = other.overridesA;
            } else if (other.overridesA != null) {
                overridesA.addAll(other.overridesA);
            }
            if (overridesB == null) {
                overridesB = other.overridesB;
            } else if (other.overridesB != null) {
                overridesB.addAll(other.overridesB);
            }
        }
    }

    public static class Params extends StaticParameterSet {
        DataFileConfiguration config;
        OverrideTableEntry defaultEntry;
        Map<String, OverrideTableEntry> scoreNamesMap;

        @Override
        protected void setUp() {
            config = DataFileConfiguration.getConfiguration(new Pathnames().getBTRootDirectory(),
                    getString("addressOverrideTablePath"));

            // The default score is read within 0.0 to 1.0 and is never forced.
            defaultEntry = new OverrideTableEntry(getDouble("addressOverrideDefaultScore", 0.0, 1.0), false);

            scoreNamesMap = new HashMap<String, OverrideTableEntry>();
            scoreNamesMap.put("suppress", new OverrideTableEntry(0.0, true));
            // Both spellings share one entry object, a score of 0 that is forced.
            scoreNamesMap.put("suppress/force", scoreNamesMap.get("suppress"));
        }
    }

    AddressOverrideTable(DataFileConfiguration config, AddressField.Group group) throws IOException {

        String key = group.getName();

        // A null iterable means the group has no file; the table is then empty but still usable.
        Iterable<TSVFile.Line> it = config.iterate(key, -1, "#");
        if (it == null) {
            scores = Collections.emptyMap();
            expansions = null;
        } else {
            scores = new HashMap<>();

            expansions = new HashMap<>();

            String path = config.getName(key);
            for (TSVFile.Line line : it) {
                String[] data = line.getData();
                // Two fields give the default score; a third holds a score spec. Any other count
                // stops loading.
                if (data.length < 2 || data.length > 3) {
                    throw new InitializationException(String.format("%s line %d has %d fields.",
                            path, line.getLineNumber(), data.length));
                } else {

                    String a = data[0];
                    String b = data[1];

                    // Both sides are normalized with the group's primary field so they tokenize
                    // the same way as query text.
                    List<String> toks0 = AddressStringNormalizer.normalizeAndTokenize(a, group.getPrimaryField());
                    List<String> toks1 = AddressStringNormalizer.normalizeAndTokenize(b, group.getPrimaryField());

                    // if there's no score token, use the default score, which is not forced.
                    final OverrideTableEntry entry;
                    if (data.length < 3) {
                        entry = PARAM.defaultEntry;
                    } else {
                        entry = makeEntry(path, line, data[2]);
                    }

                    int len0 = toks0.size();
                    int len1 = toks1.size();
                    // An entry whose side normalizes to no tokens is dropped without error.
                    if (len0 == 1 && len1 == 1) {
                        newEntry(toks0.get(0), toks1.get(0), entry);
                    } else if (len0 > 0 && len1 > 0) {
                        // multi-token entries go into the Aho-Corasick states.
                        MultiOverride multi = new MultiOverride(entry, len0, len1);

                        // Loading both sides into the same tree lets one scan of a token sequence
                        // find either side.
                        State state0 = rootState.load(toks0.toArray(new String[len0]));
                        State state1 = rootState.load(toks1.toArray(new String[len1]));

                        state0.addExpansions(toks1);
                        state1.addExpansions(toks0);

                        // The same MultiOverride object is stored on both terminal states;
                        // generateOneWay matches the sides by that object identity.
                        state0.addLeft(multi);
                        state1.addRight(multi);
                    }
                }
            }
        }

        // Runs even for an empty table so that the root's fail link is set.
        rootState.finishedLoading();
    }

    private static OverrideTableEntry makeEntry(String path, TSVFile.Line line, String scoreSpec) {
        // if there's a score token, it must be in one of two formats:
        // a number, or a number/"force".
        // or 'suppress' (which is 0/force)
        scoreSpec = scoreSpec.toLowerCase(Locale.US);

        OverrideTableEntry entry = PARAM.scoreNamesMap.get(scoreSpec);

        if (entry != null) {
            // if present in the map, we forget all about slashes and whatever.
            return entry;
        }

        boolean forced = false;

        // otherwise split on slashes.
        String[] split = scoreSpec.split("/");
        // For example '0.8' is unforced and '0.8/force' is forced; 'suppress/force' was already
        // handled through the map.
        if (split.length == 1) {
            // no force tag
            forced = false;
        } else if (split.length == 2) {
            if (split[1].equals("force")) {
                forced = true;
                // parse the score below
                scoreSpec = split[0];
            } else {
                throw new InitializationException(String.format("%s line %d is marked: '/%s' (do you mean '/force'?)",
                        path, line.getLineNumber(), split[1]));
            }
        } else {
            // .../.../
            throw new InitializationException(String.format("%s line %d has too many slashes: %s",
                    path, line.getLineNumber(), scoreSpec));
        }
        final double score;
        try {
            // Accepts any form Double.valueOf takes; the range check below then limits it to 0..1
            // inclusive.
            score = Double.valueOf(scoreSpec);
        } catch (NumberFormatException e) {
            throw new InitializationException(String.format("%s line %d has an unparsable score: %s",
                    path, line.getLineNumber(), scoreSpec), e);
        }

        if (score < 0 || score > 1) {
            throw new InitializationException(String.format("%s line %d has an out of range score: %s",
                    path, line.getLineNumber(), scoreSpec));
        }

        return new OverrideTableEntry(score, forced);
    }

    /**
     * Double-checked lookup: the unlocked read is usually enough, and the lock ensures each
     * group's table is built only once.
     */
    public static AddressOverrideTable get(AddressField.Group group) {
        // Pass 1: no lock
        AddressOverrideTable table = TABLES.get(group);
        if (table != null) {
            return table;
        }
        // Pass 2: lock if not initialized
        synchronized (TABLES) {
            // we need to check again, as another thread may have
            // loaded the table while this thread
            // waited for the lock on TABLES.
            table = TABLES.get(group);
            if (table != null) {
                return table;
            }
            // time to initialize.
            try {
                table = new AddressOverrideTable(PARAM.config, group);
            } catch (IOException e) {
                throw new InitializationException(
                        String.format("Error loading overrides for address field group %s.",
                                group.getName()), e);
            }
            // Published only after full construction, including finishedLoading, so lock-free
            // readers never see a partial table.
            TABLES.put(group, table);
            return table;
        }
    }

    private void newEntry(String a, String b, OverrideTableEntry entry) {
        // Same ordering as lookup, so ("b","a") and ("a","b") share one slot; a later line for the
        // same pair overwrites the score.
        if (a.compareTo(b) > 0) {
            String t = a;
            a = b;
            b = t;
        }

        Map<String, OverrideTableEntry> map = this.scores.get(a);
        if (map == null) {
            map = new HashMap<>();
            this.scores.put(a, map);
        }
        map.put(b, entry);

        // Expansions are recorded both ways, so each token expands to the other.
        newExpansion(a, b);
        newExpansion(b, a);
    }

    /**
     * Records that term a expands to term b.
     *
     * @param a some term
     * @param b some term
     */
    private void newExpansion(String a, String b) {
        Set<String> expansion = this.expansions.get(a);
        if (expansion == null) {
            expansion = new HashSet<>();
            this.expansions.put(a, expansion);
        }
        expansion.add(b);
    }

    /**
     * Look up a term in the table.
     *
     * @param a into the table.
     * @param b into the table.
     * @return the score, if any.
     */
    public OverrideTableEntry lookup(String a, String b) {
        if (a.compareTo(b) > 0) {
            String t = a;
            a = b;
            b = t;
        }

        Map<String, OverrideTableEntry> map = this.scores.get(a);
        if (map == null) {
            return null;
        } else {
            return map.get(b);
        }
    }

    /**
     * Take a list of tokens and expand them.
     *
     * @param output Where the tokens go
     * @param input  tokens
     */
    public void addExpansions(Collection<String> output, List<String> input) {
        if (this.expansions == null) {
            return;
        }
        for (String in : input) {
            Set<String> expansion = this.expansions.get(in);
            if (expansion != null) {
                output.addAll(expansion);
            }
        }

        // Adds the other side's tokens for every multi-token side that ends anywhere in the input,
        // including ones picked up through fail merges.
        for (State s : expandMulti(input.toArray(new String[input.size()]))) {
            if (s != null && s.expansions != null) {
                output.addAll(s.expansions);
            }
        }
    }

    /**
     * Run the tokens through the Aho-Corasick states.  Each slot of the result holds
     * the state reached at that token, or null.
     */
    private State[] expandMulti(String[] tokens) {
        State[] states = new State[tokens.length];
        rootState.expand(tokens, states);
        return states;
    }

    /**
     * Report the multi-token overrides that match between the two token sequences
     * to the collector, in both directions.
     *
     * @param collector the collector
     * @param toks0     the first tokens
     * @param toks1     the second tokens
     */
    public void generate(TokenScorer.Collector collector, String[] toks0, String[] toks1) {
        // expand both token sequences.
        State[] states0 = expandMulti(toks0);
        State[] states1 = expandMulti(toks1);

        // Runs twice with the sequences swapped, so an override can match with its A side in
        // either input; flip keeps the collected spans in toks0, toks1 order.
        generateOneWay(collector, false, states0, states1);

        generateOneWay(collector, true, states1, states0);
    }

    private static void generateOneWay(TokenScorer.Collector collector, boolean flip, State[] statesA, State[] statesB) {
        // Only overrides whose A side ends somewhere in A and whose B side ends somewhere in B can
        // produce a pair.
        Set<MultiOverride> overrides = allOverrides(false, statesA);
        overrides.retainAll(allOverrides(true, statesB));

        for (MultiOverride multi : overrides) {
            OverrideTableEntry entry = multi.entry;
            // find all positions in the A state that match the override.
            // find all positions in the B state that match the override.

            Collection<Integer> indicesA = overrideIndices(false, multi, statesA);
            Collection<Integer> indicesB = overrideIndices(true, multi, statesB);

            // score 'em all.
            for (int indexA : indicesA) {
                for (int indexB : indicesB) {
                    if (flip) {
                        // score indexB - multi.deltaB, indexB against indexA - multi.deltaA, indexA
                        collector.collect(entry.score, SpanMatch.Reason.OVERRIDE, entry.forced,
                                indexB - multi.deltaB, indexB, indexA - multi.deltaA, indexA);
                    } else {
                        // score indexA - multi.deltaA, indexA against indexB - multi.deltaB, indexB
                        collector.collect(entry.score, SpanMatch.Reason.OVERRIDE, entry.forced,
                                indexA - multi.deltaA, indexA, indexB - multi.deltaB, indexB);
                    }
                }
            }
        }
    }

    private static Set<MultiOverride> allOverrides(boolean getB, State[] states) {
        Set<MultiOverride> rv = new HashSet<>();
        for (State state : states) {
            if (state != null) {
                Collection<MultiOverride> overrides = state.getOverrides(getB);
                if (overrides != null) {
                    rv.addAll(overrides);
                }
            }
        }
        return rv;
    }

    private static Collection<Integer> overrideIndices(boolean getB, MultiOverride multi, State[] states) {
        Collection<Integer> rv = new ArrayList<>();
        // indices are collected from last to first.
        for (int i = states.length - 1; i >= 0; i--) {
            State state = states[i];
            if (state != null) {
                Collection<MultiOverride> overrides = state.getOverrides(getB);
                if (overrides != null && overrides.contains(multi)) {
                    rv.add(i);
                }
            }
        }
        return rv;
    }
}
