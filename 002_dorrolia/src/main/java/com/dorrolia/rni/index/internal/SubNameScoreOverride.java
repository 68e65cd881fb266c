package com.dorrolia.rni.index.internal;

import com.dorrolia.it.unimi.dsi.fastutil.ints.Int2ObjectAVLTreeMap;
import com.dorrolia.it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import com.dorrolia.util.LanguageCode;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A store of override data for tables of sub-name to sub-name score information.
 * That is, for name spans (such as spans on token-boundaries) specially known associations.
 */
public final class SubNameScoreOverride extends OverrideTable<List<String>> {
    /** An empty set, shared. */
    private static final Set<OverrideTable.Text<String>> NO_EXPANSIONS = Collections.<OverrideTable.Text<String>>emptySet();
    /** A stub thing to tell the OverrideTable that a sub-name thing is interesting. */
    private static final OverrideTableEntry NON_NULL_ENTRY = new OverrideTableEntry(1e-9);

    /** Override table recording the first or last token pairs of sub-names. */
    private static class TerminalPairs extends OverrideTable<String> {
    }
    private final TerminalPairs startTable = new TerminalPairs();
    private final TerminalPairs finishTable = new TerminalPairs();
    private final Map<LanguageCode, Int2ObjectMap<State>> langToTypeToStartState = new EnumMap<>(LanguageCode.class);

    /**
     * Load one sub-name pair.
     * @param tokenTable table used to look up the texts of the other side's tokens.
     * @param toks1 from language toks1.
     * @param lang1 from language lang1.
     * @param toks2 to language toks2.
     * @param lang2 to language lang2.
     * @param type for this named entity type.
     * @param entry override score to accompany the match.
     */
    /* package */ void loadEntry(OverrideTable<String> tokenTable, String[] toks1, LanguageCode lang1, String[] toks2, LanguageCode lang2,
            int type, OverrideTableEntry entry) {
        // The full token lists go in as one key; only pairs of at least two tokens on some side
        // reach this method, and both arrays must be non-empty or the index lookups below throw.
        addEntry(Arrays.asList(toks1), lang1, Arrays.asList(toks2), lang2, type, entry);
        // The start and finish tables only mark that a sub-name can begin or end with this token
        // pair; the tiny score of NON_NULL_ENTRY just makes the entry non-null.
        startTable.addEntry(toks1[0], lang1, toks2[0], lang2, type, NON_NULL_ENTRY);
        finishTable.addEntry(toks1[toks1.length - 1], lang1, toks2[toks2.length - 1], lang2, type, NON_NULL_ENTRY);
        // Both directions are loaded, so a sequence in either language can expand to the tokens of
        // the other side.
        loadStates(tokenTable, type, toks1, lang1, toks2, lang2);
        loadStates(tokenTable, type, toks2, lang2, toks1, lang1);
    }

    /**
     * Builds, per language and entity type, a trie over toks1 whose end state outputs the texts of
     * every toks2 token as found in tokenTable.
     */
    private void loadStates(OverrideTable<String> tokenTable, int type, String[] toks1, LanguageCode lang1, String[] toks2, LanguageCode lang2) {
        Int2ObjectMap<State> typeToStartState = this.langToTypeToStartState.get(lang1);
        if (typeToStartState == null) {
            typeToStartState = new Int2ObjectAVLTreeMap<>();
            this.langToTypeToStartState.put(lang1, typeToStartState);
        }
        SubNameScoreOverride.State state = typeToStartState.get(type);
        if (state == null) {
            state = new SubNameScoreOverride.State();
            typeToStartState.put(type, state);
        }
        /* get names for the other side */
        Set<OverrideTable.Text<String>> outs = new HashSet<>();
        for (String tok : toks2) {
            outs.add(tokenTable.findText(tok, lang2));
        }
        state.load(toks1).addOutput(outs);
    }

    @Override
    protected void finishedLoading() {
        super.finishedLoading();
        this.startTable.finishedLoading();
        this.finishTable.finishedLoading();
        // Every root must finish loading before expandSubNames is used, since matching relies on
        // the state links built here.
        Iterator<Int2ObjectMap<State>> iter = this.langToTypeToStartState.values().iterator();
        while (iter.hasNext()) {
            Int2ObjectMap<State> typeToStartState = iter.next();
            for (State root : typeToStartState.values()) {
                root.finishedLoading();
            }
        }
    }

    @Override
    protected List<String> internallyNormalize(List<String> strings) {
//      TBD: namewriter should at the absolute least do something about music symbols.
//      TBD: It may want to do some softer normalization.
        return strings.stream()
                .map(OverrideTable::removeDiacriticsHebrew)
                .collect(Collectors.toList());
    }

    private static class State extends AhoCorasickState<State, String> {

        /**
         * Stays null until a sequence ends at this state or a merge brings outputs in.
         */
        Set<OverrideTable.Text<String>> outputs;
        
        void addOutput(Set<OverrideTable.Text<String>> outs) {
            if (this.outputs == null) {
                this.outputs = new HashSet<>();
            }
            this.outputs.addAll(outs);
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
         * A merge may share the other state's set rather than copy it, so later additions through
         * either state show in both.
         */
        @Override
        void merge(State other) {
            if (other.outputs != null) {
                if (this.outputs == null) {
                    this.outputs = other.outputs;
                } else {
                    this.outputs.addAll(other.outputs);
                }
            }
        }
    }
    
    /**
     * Expand a token sequence into any matching sub-name thing.
     * @param tokens 'from' side sequence.
     * @param lang from language.
     * @param type named entity type.
     * @return result(s) but there may be a lot.
     */
    public Set<OverrideTable.Text<String>> expandSubNames(String[] tokens, LanguageCode lang, int type) {
        Int2ObjectMap<State> typeToStartState = this.langToTypeToStartState.get(lang);
        if (typeToStartState == null) {
            return NO_EXPANSIONS;
        }
        State root = typeToStartState.get(type);
        // Type -1 holds entries loaded without an entity type; they apply to every type, so both
        // roots are searched.
        State wildRoot = typeToStartState.get(-1);
        if (root == null && wildRoot == null) {
            return NO_EXPANSIONS;
        }
        // Outputs from both roots are unioned, so a text reached twice appears once.
        Set<OverrideTable.Text<String>> rv = new HashSet<>();
        expandRoot(root, tokens, rv);
        expandRoot(wildRoot, tokens, rv);
        return rv;
    }

    private static void expandRoot(State root, String[] tokens, Set<OverrideTable.Text<String>> rv) {
        if (root != null) {
            // One slot per token, filled by expand with the state reached at that token; slots may
            // stay null.
            State[] states = new State[tokens.length];
            root.expand(tokens, states);
            /* collect the outputs of every state reached */
            for (State s : states) {
                if (s != null && s.outputs != null) {
                    rv.addAll(s.outputs);
                }
            }
        }
    }

    /**
     * Get the override table containing potential entries for
     * the token that starts a sub-name.
     * @return that thing.
     */
    public OverrideTable<String> getStartOverrideTable() {
        return this.startTable;
    }
    
    /**
     * Get the override table containing potential entries for
     * the token that ends a sub-name.
     * @return that thing.
     */
    public OverrideTable<String> getFinishOverrideTable() {
        return this.finishTable;
    }
}
