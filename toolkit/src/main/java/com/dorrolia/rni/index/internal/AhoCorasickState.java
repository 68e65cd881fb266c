package com.dorrolia.rni.index.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for Aho-Corasick state over sequences of tokens.
 * Each state maps tokens to child states and has a fail state; when loading is
 * finished, each state is merged with the data of its fail state.
 *
 * @param <S> The actual state class
 * @param <T> The character (not necessarily char) in the analysis.
 */
public abstract class AhoCorasickState<S extends AhoCorasickState<S, T>, T> {
    Map<T, S> transitions;
    S fail;

    // returns this, typed as the actual state class.
    abstract S thisState();

    abstract S newState();

    // merge the data of another state into this one.
    abstract void merge(S other);

    /**
     * Load a token pattern into the state structure.  This builds out the set of transitions, but does *not*
     * collapse the matches; that is done at {@link #finishedLoading()}.
     *
     * @param toks the characters / tokens to load
     * @return the terminal state of the chain
     */
    S load(T[] toks) {
        // Shared prefixes reuse existing states, so equal token sequences end on the same terminal
        // state.
        S state = this.thisState();
        for (T tok : toks) {
            S next = state.get(tok);
            if (next == null) {
                next = newState();
                if (state.transitions == null) {
                    state.transitions = new HashMap<>();
                }
                state.transitions.put(tok, next);
            }
            state = next;
        }
        return state;
    }

    /**
     * Call this when loading is done; we cross-match here.
     */
    void finishedLoading() {
        final S root = this.thisState();
        // walk the states level by level, starting below the root.
        root.fail = null;
        // Breadth-first order ensures a parent's fail link is set before its children need it.
        List<S> parents = Collections.singletonList(root);
        while (!parents.isEmpty()) {
            List<S> nextParents = new ArrayList<>();
            for (S parent : parents) {
                if (parent.transitions != null) {
                    for (Map.Entry<T, S> entry : parent.transitions.entrySet()) {
                        T tok = entry.getKey();
                        S child = entry.getValue();
                        nextParents.add(child);
                        // Root is the fallback when no shorter suffix continues with this token.
                        child.fail = root;
                        // find the best fit for the 'fail' state for this point, matching
                        // the token it has.
                        for (S parentFail = parent.fail; parentFail != null; parentFail = parentFail.fail) {
                            S parentFailChild = parentFail.get(tok);
                            if (parentFailChild != null) {
                                child.fail = parentFailChild;
                                // Merging the fail state's data means a match here also reports
                                // every shorter pattern that ends at the same token.
                                child.merge(parentFailChild);
                                break;
                            }
                        }
                    }
                }
            }
            parents = nextParents;
        }
    }

    /**
     * Given an array of states as input, parallel to the array of tokens,
     * go ahead and expand the input.  If matches exist, when this is done the
     * output states will be non-null.
     *
     * @param tokens the input tokens
     * @param states the output states, where matches stop.
     */
    void expand(T[] tokens, S[] states) {
        S state = this.thisState();
        // i advances only on a transition or when a token fails at root; otherwise the same token
        // is retried from the fail state.
        for (int i = 0; i < tokens.length; ) {
            T tok = tokens[i];
            S next = state.get(tok);
            if (next != null) {
                state = next;
                // Slots for tokens with no transition stay as the caller left them, usually null.
                states[i] = state;
                i++;
            } else {
                next = state.fail;
                if (next != null) {
                    state = next;
                } else {
                    i++;
                }
            }
        }
    }

    S get(T tok) {
        if (transitions == null) {
            return null;
        } else {
            return transitions.get(tok);
        }
    }
}
