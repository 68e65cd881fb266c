/*
 * Builds one global symbol numbering over all network stacks of a lookup set and serves it as the
 * tag table. For each stack, the single-character symbols of the bottom network fill a
 * char-to-local-id table indexed by stack, which Lookup uses to turn input chars into each
 * matcher's ids. The symbols of the top network fill a local-to-global table, which Lookup uses to
 * re-intern match output. All tables are filled once, in the constructor.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst;

import com.dorrolia.shaded.it.unimi.dsi.fastutil.chars.Char2ObjectMap;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.chars.Char2ObjectOpenHashMap;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntArrayList;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntList;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.objects.Object2IntMap;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.objects.ObjectArrayList;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.objects.ObjectList;

import java.util.Collection;
import java.util.List;

/*
Calculate global symbols across all the network stacks in the LookupSet.
Assign global ids,
and generate arrays that convert getUpSymbolsIds() to global results
and arrays that convert a char to local ids for each stack.
*/

public class LookupSharedData implements StringToTag {
    /**
     * Maps a symbol string to its global id; -1 means absent, as set in the constructor.
     */
    final Object2IntMap<String> globalSymbolTable;
    /**
     * For each single-character symbol, an array with one slot per stack holding that char's id in
     * the stack's bottom network; 0 marks a stack that lacks the char.
     */
    final Char2ObjectMap<int []> charsToLocalSyms;
    final ObjectList<String> globalSymsToStrings;
    // for each matcher, a mapping to global
    ObjectList<IntList> matcherSymsToGlobalSyms;

    public LookupSharedData(List<NetworkStack> stacks) {
        globalSymbolTable = new Object2IntOpenHashMap<>();
        globalSymbolTable.defaultReturnValue(-1);
        charsToLocalSyms = new Char2ObjectOpenHashMap<>();
        globalSymsToStrings = new ObjectArrayList<>();
        matcherSymsToGlobalSyms = new ObjectArrayList<>();

        calculateGlobalSymbols(stacks);
    }

    private void calculateGlobalSymbols(List<NetworkStack> stacks) {
        // Global ids start at 8 and local ids at 2, so globalSymsToStrings holds null at indexes
        // below 8.
        short nextGlobalId = 8;
        // Sizing to the stack count fills every slot with null, which gives the later set(stackX,
        // ...) calls an index to write to.
        matcherSymsToGlobalSyms.size(stacks.size());

        for (int stackX = 0; stackX < stacks.size(); stackX++) {
            // we do the char mapping from the bottom-most in the stack.
            Network bottomNetwork = stacks.get(stackX).getNet(0);
            for (short id = 2; id <= bottomNetwork.getLargestSymbolId(); id++) {
                String sym = bottomNetwork.symbolForId(id);
                if (sym != null) {
                    // A string already seen in an earlier stack or layer keeps its first id, so
                    // equal strings share one global id.
                    int symId = globalSymbolTable.getInt(sym);
                    if (symId == -1) {
                        symId = (int) nextGlobalId++;
                        globalSymbolTable.put(sym, symId);
                        if (globalSymsToStrings.size() < symId + 1) {
                            globalSymsToStrings.size(symId + 1);
                        }
                        globalSymsToStrings.set(symId, sym);
                    }
                    // Only one-character symbols can match a single input char; longer symbols get
                    // a global id but no char entry.
                    if (sym.length() == 1) {
                        char c = sym.charAt(0);
                        int [] perMatcherSyms = charsToLocalSyms.get(c);
                        if (perMatcherSyms == null) {
                            perMatcherSyms = new int[stacks.size()];
                            charsToLocalSyms.put(c, perMatcherSyms);
                        }
                        // Example: if 'a' has id 5 in stack 0 and stack 1 lacks it, the array for
                        // 'a' is {5, 0}, and Lookup turns that 0 into a negative id.
                        perMatcherSyms[stackX] = id;
                    }
                }
            }
            Network topNetwork = stacks.get(stackX).getNet(stacks.get(stackX).size() - 1);
            IntList netToGlobalMap = matcherSymsToGlobalSyms.get(stackX);
            if (netToGlobalMap == null) {
                netToGlobalMap = new IntArrayList();
                matcherSymsToGlobalSyms.set(stackX, netToGlobalMap);
            }
            // Sized to the largest id plus one so that local ids index it directly; ids 0 and 1,
            // and ids with no symbol, stay 0.
            netToGlobalMap.size(topNetwork.getLargestSymbolId() + 1);
            for (short id = 2; id <= topNetwork.getLargestSymbolId(); id++) {
                    // get the symbol. look up in the global table.
                    // if not found, insert at the next free global.
                    // and maybe grow the globalsymstostrings thing.
                String sym = topNetwork.symbolForId(id);
                if (sym != null) {
                    int symId = globalSymbolTable.getInt(sym);
                    if (symId == -1) {
                        symId = (int) nextGlobalId++;
                        globalSymbolTable.put(sym, symId);
                        if (globalSymsToStrings.size() < symId + 1) {
                            globalSymsToStrings.size(symId + 1);
                        }
                        globalSymsToStrings.set(symId, sym);
                    }
                    netToGlobalMap.set(id, symId);
                }
            }
        }
        // and a global id for the "+user" symbol.
        globalSymbolTable.put("+user", nextGlobalId);
        if (globalSymsToStrings.size() < nextGlobalId + 1) {
            globalSymsToStrings.size(nextGlobalId + 1);
        }
        globalSymsToStrings.set(nextGlobalId, "+user");
    }

    @Override
    public int stringToTag(String tagString) {
        int tag = globalSymbolTable.getInt(tagString);
        // A null string comes back as -1 instead of throwing, while any other unknown string
        // throws.
        if ((tagString != null) && (tag == -1)) {
           throw new IncompatibleDictionaryException(
                        String.format("Tag %s not valid for this language and options.", tagString));
        }
        return tag;
    }

    @Override
    public IntList stringsToTags(Collection<String> strings) {
        IntList result = new IntArrayList(strings.size());
        for (String tagString : strings) {
            assert globalSymbolTable.containsKey(tagString);
              result.add(globalSymbolTable.get(tagString));
        }
        return result;
    }

    @Override
    public String tagToString(int value) {
        // Ids below 8 or never assigned return null; ids past the end of the list throw.
        return globalSymsToStrings.get(value);
    }

    @Override
    public int internStringToTag(String tagString) {
        // No new tag is created here; this behaves exactly like stringToTag.
        return stringToTag(tagString);
    }

    @Override
    public List<String> tagsToStrings() {
         // Returns the live backing list, indexed by global id.
         return globalSymsToStrings;
    }

}
