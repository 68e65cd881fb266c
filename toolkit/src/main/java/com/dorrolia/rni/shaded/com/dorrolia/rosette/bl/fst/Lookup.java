package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst;

import com.dorrolia.shaded.it.unimi.dsi.fastutil.objects.ObjectArrayList;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.objects.ObjectList;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.objects.ObjectRBTreeSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * charsToSyms is overwritten on every call, so two threads sharing one Lookup would corrupt each
 * other's input. LookupSet.newLookup gives each caller its own instance.
 */
public class Lookup {
    static final int MAX_RESULTS = 64;
    private LookupSharedData sharedData;
    private List<Matcher> matchers;
    // for each input position, the array of local matcher symbols for that char (one entry per matcher).
    // scratch space reused across calls.
    private ObjectList<int []> charsToSyms;

    Lookup(List<NetworkStack> stacks, LookupSharedData sharedData) {
        this.sharedData = sharedData;
        matchers = new ArrayList<>();
        for (NetworkStack stack : stacks) {
            matchers.add(stack.getMatcher());
        }

        charsToSyms = new ObjectArrayList<>();
    }

    /**
     * Tries each stack's matcher in list order and returns the first one that has a result,
     * already positioned on it; returns null if none match. end is exclusive. matcherIndex[0],
     * when given, receives the winning position.
     */
    public Matcher lookup(char [] input, int start, int end, int [] matcherIndex) {
        // The input symbols have to be translated to local symbol ids for each matcher.
        // Do the translation on the fly to avoid allocation.
        int size = end - start;

        // Clearing before resizing makes every slot null. A character missing from the map then
        // reads as null instead of keeping a previous call's entry.
        charsToSyms.clear();
        charsToSyms.size(size);
        // This array is refilled completely for each matcher, so values from the previous matcher
        // never leak through.
        int [] applyInput = new int[size];
        for (int cx = 0; cx < size; cx++) {
            char c = input[start + cx];
            int [] sym = sharedData.charsToLocalSyms.get(c);
            if (sym != null) {
                charsToSyms.set(cx, sym);
            }
        }

        for (int x = 0; x < matchers.size(); x++) {
            Matcher m = matchers.get(x);
            for (int cx = 0; cx < size; cx++) {
                int [] localSyms = charsToSyms.get(cx);
                int thisId;
                if (localSyms == null) {
                    // no idea what this symbol is - not in the network. input[start + cx] is the unicode point,
                    // typically equal to the '<foo>' tag unless weird and it could even be for a real unicode point.
                    // give it a negative ID so that matching any arc will fail, but any higher layer brace tag also
                    // has that negative id.
                    thisId = -input[start + cx];
                } else {
                    int localSym = localSyms[x];
                    // Entry 0 means the character is a symbol only in another stack's bottom
                    // network, because the per-stack arrays start zeroed.
                    if (localSym == 0) {
                        // same issues as above about the negative current input character as id.
                        thisId = -input[start + cx];
                    } else {
                        thisId = localSym;
                    }
                }
                applyInput[cx] = thisId;
            }
            m.applyUp(applyInput);
            // The first result is consumed by this next() call. Callers read it before calling
            // next() again.
            if (m.next()) {
                if (matcherIndex != null) {
                    matcherIndex[0] = x;
                }
                return m;
            }
        }
        return null;
    }

    private static final class UpSymbolsComparator implements Comparator<int[]>, Serializable {
        private static final long serialVersionUID = 0L;
        @Override
        public int compare(int[] o1, int[] o2) {
            if (o1.length < o2.length) {
                return -1;
            }
            if (o1.length > o2.length) {
                return 1;
            }
            for (int x = 0; x < o1.length; x++) {
                if (o1[x] < o2[x]) {
                    return -1;
                }
                if (o1[x] > o2[x]) {
                    return 1;
                }
            }
            return 0;
        }

    }

    /**
     * Look up the input and collect the distinct matches of the first matcher that matches.
     * @param input input characters
     * @param start first
     * @param end one beyond last
     * @return a list of match results.
     */
    public List<MatchResult> lookup(char [] input, int start, int end) {
        // One-element array used as an out-parameter for the winning matcher's position.
        int [] matcherIndex = new int[1];
        Matcher matcher = lookup(input, start, end, matcherIndex);

        List<MatchResult> results = new ArrayList<>();
        if (matcher == null) {
            return results;
        }

        // Java arrays compare by identity, so this tree set uses a content comparator to detect
        // repeated symbol sequences. Shorter sequences sort first, then element by element.
        Set<int[]> dedup = new ObjectRBTreeSet<>(new UpSymbolsComparator());
        do {
            int [] thisMatchSyms = matcher.getUpSymbolsIds();
            for (int sx = 0; sx < thisMatchSyms.length; sx++) {
                int item = thisMatchSyms[sx];
                // Rewrites the array in place. A non-positive local id becomes its negated global
                // id; for example, -5 with map entry 12 becomes -12. Positive ids are left
                // unchanged.
                if (item <= 0) {
                    // matcher created a private symbol that will be garbage next time
                    // so re-intern it here
                    int globalSym = sharedData.matcherSymsToGlobalSyms.get(matcherIndex[0]).getInt(-item);
                    thisMatchSyms[sx] = -globalSym;
                }
            }

            // Only the first occurrence of a sequence is kept, together with the index map current
            // at that point.
            if (dedup.add(thisMatchSyms)) {
                results.add(new MatchResult(thisMatchSyms, matcher.getIndexMap()));
            }
        } while (matcher.next() && results.size() < MAX_RESULTS);
        return results;
    }

    public LookupSharedData getSharedData() {
        return sharedData;
    }
}
