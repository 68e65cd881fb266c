/*
 * Computes an edit distance between two strings in which, besides single-character insertions,
 * deletions and substitutions, loaded rules may replace a specific word by another word, or by any
 * run of a given length, at a fixed cost. get caches one instance per language and entity type.
 * loadRules reads rule rows and calls loadPairRule or loadWildRule, which build a character trie
 * through loadWord and queue the attaching of rules. finish then sets the Aho-Corasick suffix
 * links and runs that queue. distance normalizes both strings, labels each position with
 * findMatches, and fills a dynamic-programming table in which rules act as extra moves.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.names.util.DataFileConfiguration;
import com.dorrolia.names.util.TSVFile;
import com.dorrolia.rni.match.InitializationException;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.chars.Char2ObjectMap;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.chars.Char2ObjectOpenHashMap;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compute generalized edit distance.
 *
 * This is like standard edit distance, except that it allows mapping a specific string onto another specific string
 * (or onto any string of a given length) at some fixed cost.
 *
 * The cost matrix is strictly 0 on the diagonal. Thus, if the two strings are equal, this class returns 0.
 *
 * This class does not enforce the triangle inequality. Thus, the distance between "ff" and "f" might be
 * greater than the distance between "ff" and "ffff".
 *
 * The algorithm used is essentially the Aho-Corasick string scanning algorithm augmented to find all matches.
 */
public class GeneralizedEditDistance {
    /**
     * Used by preDistanceNormalize to collapse runs of whitespace to one space; rule words loaded
     * through loadTimeNormalize keep their whitespace as written.
     */
    private static final Pattern CONTIGUOUS_WHITESPACE = Pattern.compile("\\p{Space}+");
    /**
     * Default for pair lookups in distance when string1's Match has no rules paired with string2's
     * Match.
     */
    private static final List<Rule> EMPTY_RULE_LIST = Collections.emptyList();
    /**
     * Shared by finish for every trie state without children, so findMatches and the suffix search
     * can call get without a null check; it must not be written to, which is why loadWord may only
     * run before finish.
     */
    private static final Char2ObjectMap<State> EMPTY_TRANSITIONS = new Char2ObjectOpenHashMap<>();

    private static final Logger LOG = LoggerFactory.getLogger(GeneralizedEditDistance.class);

    private static final String STANDARD_DATAFILES = "rlpnc/data/rnm/ref/edit_distance/edit_distance.datafiles";
    /**
     * Holds one fully built instance per language and entity type; get only puts an instance after
     * finish, so readers never see one that is still loading.
     */
    private static final Map<InstanceKey, GeneralizedEditDistance> INSTANCES = new ConcurrentHashMap<>();

    /**
     * Trie root, standing for the empty string; its match stays null because empty words are
     * rejected, and its null suffix ends every suffix walk.
     */
    private final State rootState = new State();
    /**
     * Rule-attaching steps queued by the load methods; non-null means loading is still going on,
     * and finish sets it to null once the steps have run.
     */
    private List<Runnable> toBeLoaded = new ArrayList<>();

    GeneralizedEditDistance() {
    }

    /**
     * Create and initialize an instance of the configured data for the given language and entity type.
     *
     * @throws InitializationException on error
     */
    public static GeneralizedEditDistance get(LanguageCode lang, int entityType) {
        InstanceKey key = new InstanceKey(lang, entityType);
        GeneralizedEditDistance rv = INSTANCES.get(key);
        if (rv == null) {
            synchronized (INSTANCES) {
                // Checks again under the lock so that two threads asking for the same key build it
                // only once; a failed load throws before put, so the next call tries again.
                rv = INSTANCES.get(key);
                if (rv == null) {
                    rv = new GeneralizedEditDistance();
                    try {
                        rv.loadRules(STANDARD_DATAFILES, lang, entityType);
                    } catch (IOException ex) {
                        throw new InitializationException(String.format(
                            "Can't load edit distance data for %s/%s: %s",
                            lang.ISO639_3(),
                            NEConstants.toString(entityType),
                            ex.getMessage()
                        ));
                    }
                    // finish must run before publishing, because distance relies on the suffix
                    // links and on the attached rules.
                    rv.finish();
                    INSTANCES.put(key, rv);
                }
            }
        }
        return rv;
    }

    /**
     * Scans the string once through the trie. Entry i is the Match of the longest loaded word
     * ending at character i, or null, and that Match also carries the rules of each loaded word
     * that is a suffix of it. On a missing transition the scan falls back along suffix links;
     * falling past the root restarts at the root, whose match is null. Exactly one entry is
     * written per character.
     */
    private Match[] findMatches(String string) {
        assert toBeLoaded == null;
        char[] chars = string.toCharArray();
        Match[] rv = new Match[chars.length];
        int i = 0;
        State state = rootState;
        for (char c : chars) {
            while (true) {
                if (state != null) {
                    State next = state.transitions.get(c);
                    if (next == null) {
                        state = state.suffix;
                        continue;
                    } else {
                        state = next;
                        rv[i++] = state.match;
                        break;
                    }
                } else {
                    state = rootState;
                    rv[i++] = state.match;
                    break;
                }
            }
        }
        assert i == rv.length;
        return rv;
    }

    /**
     * Information about how close two strings are, using generalized edit distance.
     */
    @Getter
    static final class DistanceInfo {
        /**
         * Cost of the cheapest way found to turn one normalized string into the other.
         */
        private final double distance;
        /**
         * True when a rule strictly lowered a cost somewhere on the path that produced distance;
         * on ties the plain edit is kept.
         */
        private final boolean anyRulesUsed;

        DistanceInfo(double distance, boolean anyRulesUsed) {
            this.distance = distance;
            this.anyRulesUsed = anyRulesUsed;
        }
    }

    /**
     * Returns information about how close two strings are, using generalized edit distance.
     */
    DistanceInfo distance(String original1, String original2, double substitutionCost) {
        // Both inputs get the same normalization as rule words, plus whitespace collapsing, so the
        // table is sized by the normalized lengths.
        String string1 = preDistanceNormalize(original1);
        String string2 = preDistanceNormalize(original2);
        int len1 = string1.length();
        int len2 = string2.length();
        Match[] matches1 = findMatches(string1);
        Match[] matches2 = findMatches(string2);
        // dist[i][j] is the cheapest cost of turning the first i characters of string1 into the
        // first j of string2, and ruleUsed[i][j] records whether that path used a rule. With a
        // pair rule 'ph' to 'f' at cost 0.2 and substitution cost 1, for 'phil' against 'fil'
        // dist[2][1] drops from 2.0 (substitute p, delete h) to dist[0][0] + 0.2, and the matching
        // 'il' leaves a result of 0.2 with ruleUsed true.
        double[][] dist = new double[len1+1][len2+1];
        boolean[][] ruleUsed = new boolean[len1+1][len2+1];
        dist[0][0] = 0.0;
        // get insertion costs along the top and left.
        for (int ix1 = 0; ix1 < len1;) {
            // Each character costs 1 to delete on its own; a wild rule whose other side has length
            // 0 can instead drop a whole loaded word ending here at the rule's cost.
            double d = dist[ix1][0] + 1.0;
            Match match = matches1[ix1++];
            // note ix1 is incremented by one
            ruleUsed[ix1][0] = ruleUsed[ix1 - 1][0];
            if (match != null) {
                for (Rule rule : match.wilds) {
                    if (rule.len2 == 0 && d > dist[ix1 - rule.len1][0] + rule.cost) {
                        d = dist[ix1 - rule.len1][0] + rule.cost;
                        ruleUsed[ix1][0] = true;
                    }
                }
            }
            dist[ix1][0] = d;
        }
        // The first row is filled the same way from string2's words; a rule's len1 is then the
        // length of the word in string2.
        double[] dist0 = dist[0];
        for (int ix2 = 0; ix2 < len2;) {
            double d = dist0[ix2] + 1.0;
            Match match = matches2[ix2++];
            // note ix2 is incremented by one
            ruleUsed[0][ix2] = ruleUsed[0][ix2 - 1];
            if (match != null) {
                for (Rule rule : match.wilds) {
                    if (rule.len2 == 0 && d > dist0[ix2 - rule.len1] + rule.cost) {
                        d = dist0[ix2 - rule.len1] + rule.cost;
                        ruleUsed[0][ix2] = true;
                    }
                }
            }
            dist0[ix2] = d;
        }
        // now do the inside
        for (int ix1 = 0; ix1 < len1;) {
            Match match1 = matches1[ix1];
            char char1 = string1.charAt(ix1);
            double[] dist1 = dist[ix1++];
            dist0 = dist[ix1];
            // dist1 is row ix1-1 and dist0 is row ix1, the row being filled; ix2 names the column
            // to the left until it is incremented, and after that the cell being filled.
            for (int ix2 = 0; ix2 < len2;) {
                Match match2 = matches2[ix2];
                // Starts from the diagonal move, where equal characters are free and a mismatch
                // costs substitutionCost; the ruleUsed flag is copied from whichever predecessor
                // wins.
                double d = dist1[ix2];
                // If rules are involved, then we will consider the rule to be in effect if
                // character substitution or character deletion suggests it.
                ruleUsed[ix1][ix2+1] = ruleUsed[ix1-1][ix2];
                if(char1 != string2.charAt(ix2)) d += substitutionCost;
                // Insertion of string2's character: the cell to the left plus 1.
                if (d > dist0[ix2] + 1.0) {
                    d = dist0[ix2] + 1.0;
                    ruleUsed[ix1][ix2+1] = ruleUsed[ix1][ix2];
                }
                ++ix2;
                // Deletion of string1's character: the cell above plus 1. Because every comparison
                // is strict, a rule only takes over when it is strictly cheaper.
                if (d > dist1[ix2] + 1.0) {
                    d = dist1[ix2] + 1.0;
                    ruleUsed[ix1][ix2] = ruleUsed[ix1-1][ix2];
                }
                // match1 is the word ending at character ix1 of string1 and match2 the word ending
                // at this column of string2; both words lie inside their strings, so pair-rule
                // indices stay non-negative without a check.
                if (match1 != null) {
                    for (Rule rule : match1.pairs.getOrDefault(match2, EMPTY_RULE_LIST)) {
                        if (d > dist[ix1 - rule.len1][ix2 - rule.len2] + rule.cost) {
                            d = dist[ix1 - rule.len1][ix2 - rule.len2] + rule.cost;
                            ruleUsed[ix1][ix2] = true;
                        }
                    }
                    // A wild rule maps string1's word onto any len2 characters of string2 ending
                    // here; k keeps the move from reaching before the start of string2.
                    for (Rule rule : match1.wilds) {
                        int k = ix2 - rule.len2;
                        if (k >= 0 && d > dist[ix1 - rule.len1][k] + rule.cost) {
                            d = dist[ix1 - rule.len1][k] + rule.cost;
                            ruleUsed[ix1][ix2] = true;
                        }
                    }
                }
                // Wild rules of string2's word apply the other way round: len1 is the word's
                // length in string2, and len2 counts characters of string1.
                if (match2 != null) {
                    for (Rule rule : match2.wilds) {
                        int k = ix1 - rule.len2;
                        if (k >= 0 && d > dist[k][ix2 - rule.len1] + rule.cost) {
                            d = dist[k][ix2 - rule.len1] + rule.cost;
                            ruleUsed[ix1][ix2] = true;
                        }
                    }
                }
                dist0[ix2] = d;
            }
        }
        // Two strings that are empty after normalization give 0 with no rule used.
        return new DistanceInfo(dist[len1][len2], ruleUsed[len1][len2]);
    }

    /**
     * Walks or extends the trie along the word and returns the Match at its last state, creating
     * that Match on first use; loading a word twice returns the same Match, so the rules for both
     * loads accumulate on it.
     */
    private Match loadWord(String string) {
        assert toBeLoaded != null;
        assert !string.isEmpty();
        State state = rootState;
        for (char c : string.toCharArray()) {
            Char2ObjectMap<State> transitions = state.transitions;
            if (transitions == null) {
                transitions = new Char2ObjectOpenHashMap<>();
                state.transitions = transitions;
            }
            state = transitions.get(c);
            if (state == null) {
                state = new State();
                transitions.put(c, state);
            }
        }
        Match rv = state.match;
        if (rv == null) {
            rv = new Match();
            state.match = rv;
        }
        return rv;
    }

    // The following functions add rules during loading. Their words get the same
    // common normalization as the strings passed to distance().

    void loadWildRule(String original, int len2, double cost) {
        // The word is normalized before its length is taken, so len1 counts normalized characters.
        String word = loadTimeNormalize(original);
        int len1 = word.length();
        if (len2 < 0) {
            throw new IllegalArgumentException(String.format(
                "Negative length not allowed: '%s' vs. length %d", word, len2
            ));
        }
        // Empty words are rejected; finish relies on the root having no Match.
        if (len1 <= 0) {
            throw new IllegalArgumentException(String.format(
                "Empty word not allowed: '%s' vs. length %d", word, len2
            ));
        }
        // The negated check also rejects NaN. The upper bound len1 + len2 is the cost of deleting
        // the word and inserting len2 characters.
        if (!(0.0 <= cost && cost <= len1 + len2)) {
            throw new IllegalArgumentException(String.format(
                "Cost not in range: [0, %d]: %.6f",
                len1 + len2, cost
            ));
        }
        // At exactly that bound the rule can never be strictly cheaper than deleting and inserting
        // each character, so it is dropped with a warning rather than an error.
        if (cost >= len1 + len2) {
            LOG.warn(String.format(
                "Ignoring rule for '%s' vs. length %d because the cost is not < %.6f: %.6f",
                word, len2, (double) (len1 + len2), cost
            ));
            return;
        }
        Match match1 = loadWord(word);
        Rule rule = new Rule(len1, len2, cost);
        // Deferred until finish because continuations, the Matches of longer words that end in
        // this one, are only complete once all suffix links are set. With 'ph' and 'aph' loaded,
        // text ending in 'aph' yields only the 'aph' Match, so a rule for 'ph' must be stored on
        // that Match too.
        toBeLoaded.add(() -> {
            // We add this to every continuation that would match the same string of text.
            // This way, we don't have to do lookups at lookup time.
            for (Match cont : match1.continuations) {
                cont.addWildRule(rule);
            }
        });
    }

    void loadPairRule(String original1, String original2, double cost) {
        String word1 = loadTimeNormalize(original1);
        String word2 = loadTimeNormalize(original2);
        int len1 = word1.length();
        int len2 = word2.length();
        if (len1 <= 0 || len2 <= 0) {
            throw new IllegalArgumentException(String.format(
                "Empty word not allowed: '%s' vs. '%s'",
                word1, word2
            ));
        }
        // Equal words are refused, since matching them character by character already costs 0.
        if (word1.equals(word2)) {
            throw new IllegalArgumentException(String.format(
                "Matching words not allowed: '%s' vs. '%s'",
                word1, word2
            ));
        }
        if (!(0.0 <= cost && cost <= len1 + len2)) {
            throw new IllegalArgumentException(String.format(
                "Cost not in range: [0, %d]: %.6f",
                len1 + len2, cost
            ));
        }
        if (cost >= len1 + len2) {
            LOG.warn(String.format(
                "Ignoring rule for '%s' vs. '%s' because the cost is not < %.6f: %.6f",
                word1, word2, (double) (len1 + len2), cost
            ));
            return;
        }
        Match match1 = loadWord(word1);
        Match match2 = loadWord(word2);
        // The rule is stored in both directions with the lengths swapped, so it applies whichever
        // string contains word1.
        Rule rule1 = new Rule(len1, len2, cost);
        Rule rule2 = new Rule(len2, len1, cost);
        // Each continuation of word1 is paired with each continuation of word2, so distance finds
        // the rule with a single map lookup on the two position Matches.
        toBeLoaded.add(() -> {
            for (Match cont1 : match1.continuations) {
                for (Match cont2 : match2.continuations) {
                    cont1.addPairRule(cont2, rule1);
                    cont2.addPairRule(cont1, rule2);
                }
            }
        });
    }

    /**
     * Sets suffix links breadth-first, so the suffix of each parent is shallower and already has
     * its links and a non-null transition map; then runs the queued rule attachments. A second
     * call does nothing.
     */
    void finish() {
        if (toBeLoaded == null) return;
        assert rootState.match == null;
        rootState.suffix = null;
        List<State> parents = new ArrayList<>();
        parents.add(rootState);
        while (!parents.isEmpty()) {
            // This is the core of Aho-Corasick: putting all the "suffix" links in place,
            // one level of the tree at a time.
            List<State> children = new ArrayList<>();
            for (State parent : parents) {
                if (parent.transitions == null) {
                    parent.transitions = EMPTY_TRANSITIONS;
                } else {
                    // A child's suffix is found by following the parent's suffix chain until a
                    // state has a transition on the same character, and is the root otherwise;
                    // children of the root have an empty chain and get the root.
                    nextChild: for (Char2ObjectMap.Entry<State> entry : parent.transitions.char2ObjectEntrySet()) {
                        State child = entry.getValue();
                        children.add(child);
                        for (State parentSuffix = parent.suffix;
                                parentSuffix != null;
                                parentSuffix = parentSuffix.suffix) {
                            State childSuffix = parentSuffix.transitions.get(entry.getCharKey());
                            if (childSuffix != null) {
                                child.setSuffix(childSuffix);
                                continue nextChild;
                            }
                        }
                        child.setSuffix(rootState);
                    }
                }
            }
            parents = children;
        }
        // Runs only after every suffix link, and so every continuations list, is in place.
        for (Runnable runnable : toBeLoaded) {
            runnable.run();
        }
        toBeLoaded = null;
    }

    /**
     * Load the given language's rules from the given data files definition.
     */
    void loadRules(String datafilesPath, LanguageCode langCode, int entityType) throws IOException {
        // Language-wide rules load first; then, unless entityType is -1, rules under the key
        // language_entityType load into the same instance, so both sets apply together.
        String lang = langCode.ISO639_3();
        loadRulesForKey(datafilesPath, lang);
        if (entityType != -1) {
            loadRulesForKey(datafilesPath, lang + "_" + NEConstants.toString(entityType));
        }
    }

    /**
     * Each row holds word1, then word2 or a length, then a cost, and optionally the kind, which is
     * 'pair' by default or 'wild' and is matched case-insensitively. A key with no configured data
     * yields a null iterator and loads nothing; a bad row stops loading with an
     * InitializationException that names the file and line.
     */
    private void loadRulesForKey(String datafilesPath, String key) throws IOException {
        DataFileConfiguration cfg = DataFileConfiguration.getConfiguration(
            Pathnames.getOverlayRootDirectory(),
            datafilesPath
        );
        Iterable<TSVFile.Line> iter = cfg.iterate(key,
            -1,
            null
        );
        if (iter == null) return;
        for (final TSVFile.Line line : iter) {
            final String[] data = line.getData();
            int dataLen = data.length;
            // skip blank lines and comment lines
            if (dataLen == 0 || (dataLen == 1 && data[0].startsWith("#"))) {
                continue;
            }
            // Only a one-field row starting with # counts as a comment; longer rows starting with
            // # reach this field-count check.
            if (!(3 <= dataLen && dataLen <= 4)) {
                throw new InitializationException(String.format(
                    "%s:%d: Wrong number of fields: %d",
                    cfg.getName(key),
                    line.getLineNumber(),
                    dataLen
                ));
            }
            String kind = "pair";
            if (dataLen > 3) {
                kind = data[3].toLowerCase(Locale.ROOT);
            }
            double cost;
            try {
                cost = Double.parseDouble(data[2]);
            } catch (NumberFormatException ex) {
                throw new InitializationException(String.format(
                    "%s:%d: Can't parse cost: '%s'",
                    cfg.getName(key),
                    line.getLineNumber(),
                    data[2]
                ));
            }
            if ("pair".equals(kind)) {
                try {
                    loadPairRule(data[0], data[1], cost);
                } catch (IllegalArgumentException ex) {
                    throw new InitializationException(String.format(
                        "%s:%d: %s",
                        cfg.getName(key),
                        line.getLineNumber(),
                        ex.getMessage()
                    ));
                }
            } else if ("wild".equals(kind)) {
                int len;
                try {
                    // For wild rules the second field is the length of the other side; for
                    // example, the row 'h', '0', '0.3', 'wild' lets h be deleted for 0.3 instead
                    // of 1.
                    len = Integer.parseInt(data[1]);
                } catch (NumberFormatException ex) {
                    throw new InitializationException(String.format(
                        "%s:%d: Can't parse length: '%s'",
                        cfg.getName(key),
                        line.getLineNumber(),
                        data[1]
                    ));
                }
                try {
                    loadWildRule(data[0], len, cost);
                } catch (IllegalArgumentException ex) {
                    throw new InitializationException(String.format(
                        "%s:%d: %s",
                        cfg.getName(key),
                        line.getLineNumber(),
                        ex.getMessage()
                    ));
                }
            } else {
                throw new InitializationException(String.format(
                    "%s:%d: Unknown rule kind: '%s'",
                    cfg.getName(key),
                    line.getLineNumber(),
                    kind
                ));
            }
        }
    }

    /**
     * Lowercases with the root locale and folds quote and dash variants. Order matters: the
     * backquote and curly single quotes become apostrophes before two adjacent apostrophes become
     * a double quote, so two curly single quotes end up as one double quote, which shortens the
     * string.
     */
    private static String commonNormalize(String x) {
        x = x.toLowerCase(Locale.ROOT);
        x = x.replaceAll("[`‘’]", "'");
        x = x.replaceAll("[“”]", "\"");
        x = x.replace("''", "\"");
        x = x.replaceAll("[—–]", "-");
        return x;
    }

    private static String loadTimeNormalize(String x) {
        return commonNormalize(x);
    }

    /**
     * Also collapses whitespace runs to one space and trims, which only the compared strings
     * receive.
     */
    private static String preDistanceNormalize(String x) {
        String result = commonNormalize(x);
        result = CONTIGUOUS_WHITESPACE.matcher(result).replaceAll(" ");
        result = result.trim();
        return result;
    }

    /**
     * One trie node. transitions is null until a child is added, and leaves get the shared empty
     * map in finish. match is the node's own word's Match or one inherited from its suffix. suffix
     * is the node of the longest proper suffix present in the trie, and is null only at the root.
     */
    private static final class State {
        Char2ObjectMap<State> transitions = null;
        Match match = null;
        State suffix;

        State() {
        }

        /**
         * A state without its own Match takes its suffix's Match, which belongs to the longest
         * loaded word ending here; otherwise its Match is chained to that one.
         */
        void setSuffix(State suffixState) {
            suffix = suffixState;
            Match suffixMatch = suffixState.match;
            if (this.match == null) {
                // No match of its own: share the suffix state's match.
                this.match = suffixMatch;
                return;
            }
            if (suffixMatch != null) {
                match.setSuffix(suffixMatch);
            }
        }
    }

    /**
     * Rules for one loaded word. continuations holds this Match and the Match of each loaded word
     * that ends with this word; wilds and pairs also receive rules of suffix words once finish has
     * run, and pairs is keyed by the other string's Match.
     */
    private static final class Match {
        Match suffix = null;
        final List<Match> continuations = new ArrayList<>();
        final List<Rule> wilds;
        final Map<Match, List<Rule>> pairs;

        Match() {
            continuations.add(this);
            wilds = new ArrayList<>();
            pairs = new HashMap<>();
        }

        /**
         * Registers this Match as a continuation of its suffix and of each Match further down that
         * chain, which is already complete because finish works shallowest first.
         */
        void setSuffix(Match suffixMatch) {
            suffix = suffixMatch;
            do {
                suffixMatch.continuations.add(this);
                suffixMatch = suffixMatch.suffix;
            } while (suffixMatch != null);
        }

        void addWildRule(Rule rule) {
            wilds.add(rule);
        }

        void addPairRule(Match match, Rule rule) {
            List<Rule> rules = pairs.get(match);
            if (rules == null) {
                rules = new ArrayList<>();
                pairs.put(match, rules);
            }
            rules.add(rule);
        }
    }

    /**
     * len1 is the length of the word whose Match holds the rule, len2 the length on the other
     * string's side, and cost the replacement cost.
     */
    private static final class Rule {
        final int len1;
        final int len2;
        final double cost;

        Rule(int len1, int len2, double cost) {
            this.len1 = len1;
            this.len2 = len2;
            this.cost = cost;
        }
    }

    /**
     * Cache key for get: two keys are equal when lang is the same reference and entityType is
     * equal.
     */
    private static final class InstanceKey {
        final LanguageCode lang;
        final int entityType;

        InstanceKey(LanguageCode lang, int entityType) {
            this.lang = lang;
            this.entityType = entityType;
        }

        @Override
        public int hashCode() {
            return Objects.hash(lang, entityType);
        }

        @Override
        public boolean equals(Object obj) {
            InstanceKey that = (InstanceKey) obj;
            return this.lang == that.lang
                && this.entityType == that.entityType;
        }
    }
}
