package com.dorrolia.rni.index.internal;

import com.dorrolia.shaded.it.unimi.dsi.fastutil.objects.Object2ObjectAVLTreeMap;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import com.dorrolia.util.LanguageCode;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The internal representation of data used to override
 * other name-name scores because the name-name expanded
 * scores are confusing. <p/>
 * Where phrase tables describe alternatives for phrases, these
 * alternatives should work with decent results when compared
 * to one another and not necessarily when compared to other names.<p/>
 * <br>
 * This is an {@link OverrideTable} with List&lt;String&gt; entries.
 */
public final class SubNameScoreOverride extends OverrideTable<List<String>> {
    private static final Set<Text<String>> NO_EXPANSIONS = Collections.emptySet();

    /**
     * The start and finish tables only record that a pair of terminal tokens exists. Their entries
     * carry this tiny score, never the real one.
     */
    private static final OverrideTableEntry NON_NULL_ENTRY = new OverrideTableEntry(1.e-9);

	
	/**
	 * Tables of only termini -- the first tokens and the last tokens of the paired names.
	 * By putting them into separate override tables, we give the user the ability to
	 * distinguish normal sub name overrides from overrides that involve the termini.
	 */
	private final OverrideTable<String> startTable;
	private final OverrideTable<String> finishTable;
	
	/**
	 * Nesting is language, then selector, then NE type, then trie root. The root under WILD_TYPE is
	 * consulted for every type at lookup.
	 */
	private final Map<LanguageCode,Map<String, Object2ObjectMap<Integer, State>>> langToSelectorToTypeToStartState;

	public SubNameScoreOverride() {
		super();
		startTable = new TerminalPairs();
		finishTable = new TerminalPairs();
		langToSelectorToTypeToStartState = new EnumMap<>(LanguageCode.class);
	}

	/**
	 * Add one entry with the "default" override selector.
	 *
	 * @param tokenTable
	 *            An <code>OverrideTable<String></code> object, one with just
	 *            tokens as the keys and values, to leverage for token lookup.
	 */
	void loadEntry(OverrideTable<String> tokenTable, String[] toks1, LanguageCode lang1, String[] toks2, LanguageCode lang2, int type, OverrideTableEntry entry) {
		loadEntry(tokenTable, toks1, lang1, toks2, lang2, type, entry, "default");
	}

	/**
	 * Add one entry with the specified override selector.
	 *
	 * @param tokenTable
	 *            An <code>OverrideTable<String></code> object, one with just
	 *            tokens as the keys and values, to leverage for token lookup.
	 */
	void loadEntry(OverrideTable<String> tokenTable, String[] toks1, LanguageCode lang1, String[] toks2, LanguageCode lang2, int type, OverrideTableEntry entry, String selector) {
		// Both token arrays must be non-empty, because index 0 and length-1 are read below.
		addEntry(Arrays.asList(toks1), lang1, Arrays.asList(toks2), lang2, type, entry, selector);
		// Only the first and last tokens go into the terminal tables. For toks1 {a,b,c} and toks2
		// {x,y}, the start pair is (a,x) and the finish pair is (c,y).
		startTable.addEntry(toks1[0], lang1, toks2[0], lang2, type, NON_NULL_ENTRY, selector);
		finishTable.addEntry(toks1[toks1.length - 1], lang1, toks2[toks2.length - 1], lang2, type, NON_NULL_ENTRY, selector);		
		// Loaded in both directions so that either side's tokens, in its own language, expand to
		// the other side.
		loadStates(tokenTable, type, toks1, lang1, toks2, lang2, selector);
		loadStates(tokenTable, type, toks2, lang2, toks1, lang1, selector);
	}

	/**
	 * This populates the trie of values.
	 */
	private void loadStates(OverrideTable<String> tokenTable, int type, String[] toks1, LanguageCode lang1, String[] toks2, LanguageCode lang2, String overrideSelector) {
		Map<String,Object2ObjectMap<Integer,State>> selectorToTypeToStartState = langToSelectorToTypeToStartState.get(lang1);
		if (null == selectorToTypeToStartState) {
			selectorToTypeToStartState = new Object2ObjectAVLTreeMap<>();
			langToSelectorToTypeToStartState.put(lang1, selectorToTypeToStartState);
		}
		Object2ObjectMap<Integer,State> typeToStartState = selectorToTypeToStartState.get(overrideSelector);
		if (null == typeToStartState) {
			typeToStartState = new Object2ObjectAVLTreeMap<>();
			selectorToTypeToStartState.put(overrideSelector, typeToStartState);
		}
		State state = typeToStartState.get(type);
		if (null == state) {
			state = new State();
			typeToStartState.put(type, state);
		}
		// Outputs are the other side's tokens, each resolved to its Text in tokenTable. For toks1
		// {a,b} and toks2 {x,y}, the path a,b gets outputs {x, y}.
		final Set<Text<String>> outs = new HashSet<Text<String>>();
		for (String tok : toks2)
			outs.add(tokenTable.findText(tok, lang2, overrideSelector));
		state.load(toks1).addOutput(outs);		
	}

	@Override
	protected void finishedLoading() {
		super.finishedLoading();
		// The terminal tables and every trie root, across all languages, selectors and types, are
		// finished only after all entries are loaded.
		startTable.finishedLoading();;
		finishTable.finishedLoading();
		for (Map<String,Object2ObjectMap<Integer,State>> selectorToTypeToStartState : langToSelectorToTypeToStartState.values()) {
			for (Object2ObjectMap<Integer,State> typeToStartState: selectorToTypeToStartState.values()) {
				for (AhoCorasickState<State,String> root : typeToStartState.values()) {
					root.finishedLoading();
				}	
			}
		}
	}

	@Override
	protected List<String> internallyNormalize(List<String> strings) {
		// Removes Hebrew diacritics, but does not fold ae ligatures, or do anything else.
		return strings.stream().map(OverrideTable::removeDiacriticsHebrew).collect(Collectors.toList());
	}
	
	/**
	 * Get all possible associated [expanded] alternative texts for the specified tokens,
	 * using the "default" override selector.
	 *
	 * @param tokens
	 *            The tokens of the name.
	 * @return The set of alternative texts found for the tokens.
	 */
	public Set<Text<String>> expandSubNames(String[] tokens, LanguageCode lang, int type) {
		return expandSubNames(tokens, lang, type, "default");
	}

	/**
	 * Get all possible associated [expanded] alternative texts for the specified tokens.
	 *
	 * @param tokens
	 *            The tokens of the name.
	 * @return The set of alternative texts found for the tokens.
	 */
	public Set<Text<String>> expandSubNames(String[] tokens, LanguageCode lang, int type, String selector) {
		Map<String,Object2ObjectMap<Integer,State>> selectorToTypeToStartState = langToSelectorToTypeToStartState.get(lang);
		if (null == selectorToTypeToStartState)
			return NO_EXPANSIONS;
		Object2ObjectMap<Integer,State> typeToStartState = selectorToTypeToStartState.get(selector);
		if (null == typeToStartState)
			return NO_EXPANSIONS;
		State root = typeToStartState.get(type);
		// Roots for the exact type and for WILD_TYPE are both expanded, and their outputs are
		// unioned.
		State wildRoot = typeToStartState.get(OverrideTable.WILD_TYPE);
		if (null == root && null == wildRoot)
			return NO_EXPANSIONS;
		Set<Text<String>> rv = new HashSet<Text<String>>();
		expandRoot(root, tokens, rv);
		expandRoot(wildRoot, tokens, rv);
		return rv;
	}

	private static void expandRoot(State root, String[] tokens, Set<Text<String>> rv) {
		if (null != root) {
			// One slot per token. Slots left null, or holding states without outputs, add nothing.
			State[] states = new State[tokens.length];
			root.expand(tokens, states);
			for (State s : states) {
				if (null != s && s.outputs != null)
					rv.addAll(s.outputs);
			}
		}
	}

	public OverrideTable<String> getStartOverrideTable() {
		return startTable;
	}
	
	public OverrideTable<String> getFinishOverrideTable() {
		return finishTable;
	}

	private static final class TerminalPairs extends OverrideTable<String> {
	}


	/**
	 * The trie for lookup. This could be a bit smarter -- the in-states do not need their own
	 * maps for the arcs but can rely on the common root -- but size shouldn't be huge.
	 */
	private static final class State extends AhoCorasickState<State,String> {	
		Set<Text<String>> outputs;

		void addOutput(Set<Text<String>> outs) {
			// A null value means the state has no outputs, and expandRoot checks for this.
			if (null == outputs)
				outputs = new HashSet<Text<String>>();
			outputs.addAll(outs);
		}
		
		@Override
		State thisState() {
			return this;
		}

		@Override
		State newState() {
			return new State();
		}

		@Override
		void merge(State other) {
			if (null != other.outputs) {
				// When this state has no outputs, it takes the other state's set object itself, so
				// both states then share it.
				if (null == outputs)
					outputs = other.outputs;
				else
					outputs.addAll(other.outputs);
			}
		}
		
	}
}
