package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import java.util.ArrayList;
import java.util.List;

/**
 * A collection of 'real' dictionaries of the same type.
 */
abstract class DictionarySet<Info extends WordInfo<InfoEntry>, InfoEntry>
            extends Dictionary<Info, InfoEntry> {

    /**
     * Dictionaries are searched in list order, and a dictionary's position here becomes the dictID
     * on its hits. Reordering the list changes both which hit wins and the IDs reported.
     */
    private final List<Dictionary<Info, InfoEntry>> dicts;

    DictionarySet(final List<Dictionary<Info, InfoEntry>> dicts) {
        super(-1);
        this.dicts = dicts;
    }

    /**
     * Find an exact (full length) dictionary hit.
     * @param text an array of characters.
     * @param start beginning index point in the text.
     * @param end end index of the text for match.
     * @param options the flags that control match.
     * @return the info that was found.
     */
    @Override
    public Info findExact(final char[] text, final int start, final int end, LookupOptions options) {
        // The first dictionary with an exact hit wins, even if a later one also matches. Null is
        // returned only when none matches.
        int index = 0;
        for (Dictionary<Info, InfoEntry> dict : dicts) {
            Info r = dict.findExact(text, start, end, options);
            if (r != null) {
                // The hit is rebuilt with dictID set to its list position, counted from 0.
                return this.newBuilder(r).dictID(index).build();
            }
            index++;
        }
        return null;
    }

    /**
     * Find the longest dictionary match.
     * @param text an array of characters.
     * @param start beginning index point in the text.
     * @param end end index of the text for match.
     * @param options the flags that control match.
     * @return the info that was found.
     */
    @Override
    public Info findLongest(final char[] text, final int start, final int end, LookupOptions options) {
        Info longestInfo = null;
        int longestLength = 0;

        int index = 0;
        for (Dictionary<Info, InfoEntry> dict : dicts) {
            Info r = dict.findLongest(text, start, end, options);
            // Strict greater-than means that on equal length the earlier dictionary keeps the hit,
            // and hits of length 0 never count.
            if (r != null && r.wordLength > longestLength) {
                // Dictionaries at position 2 and later are flagged as user dictionaries; the first
                // two never are.
                longestInfo = this.newBuilder(r).dictID(index).userDictionary(index > 1).build();
                longestLength = r.wordLength;
            }
            index++;
        }
        return longestInfo;
    }

    /**
     * Find all matches, up to the given maximum.
     * @param text an array of characters.
     * @param start beginning index point in the text.
     * @param end end index of the text for match.
     * @param maxMatches the maximum number of matches wanted.
     * @param options the flags that control match.
     * @return an array of word info, null if no match.
     */
    @Override
    public Info[] findAllMatches(
            final char[] text, final int start, final int end, final int maxMatches, final LookupOptions options) {
        List<Info> results = new ArrayList<>();
        int index = 0;
        for (Dictionary<Info, InfoEntry> dict : dicts) {
            Info[] r = dict.findAllMatches(text, start, end, maxMatches, options);
            if (r != null) {
                // Results keep list order and stop at maxMatches. If maxMatches is 0 or less,
                // nothing is added, the loop breaks after the first dictionary and null is
                // returned.
                for (int x = 0; x < r.length && results.size() < maxMatches; x++) {
                    results.add(this.newBuilder(r[x]).dictID(index).build());
                }
            }
            if (results.size() >= maxMatches) {
                break;
            }
            index++;
        }
        // Null rather than an empty array when nothing matched, as documented above.
        if (results.isEmpty()) {
            return null;
        }

        return this.toArray(results);
    }

    /**
     * Pool variant: each dictionary writes its hits into wordInfoPool starting at
     * wordInfoPoolIndex and reports how many it wrote; the sum is returned.
     */
    @Override
    int findAllMatches(
            char[] text, int start, int end, int maxMatches, LookupOptions options,
            Info[] wordInfoPool, int wordInfoPoolIndex,
            InfoEntry[] entryPool, int[] entryPoolIndex) {
        int totalMatches = 0;
        for (int i = 0; i < dicts.size(); i++) {
            Dictionary<Info, InfoEntry> dict = dicts.get(i);
            int count = dict.findAllMatches(text, start, end, maxMatches - totalMatches, options,
                    wordInfoPool, wordInfoPoolIndex, entryPool, entryPoolIndex);
            totalMatches += count;
            // Advance the start so the next dictionary writes after these hits instead of over
            // them. entryPoolIndex is an array, so any advance a dictionary makes in it carries
            // over to the next one.
            wordInfoPoolIndex += count;
            // Remaining dictionaries are skipped once the running total reaches maxMatches; the
            // returned count is that running total.
            if (totalMatches >= maxMatches) {
                break;
            }
        }
        return totalMatches;
    }

    /**
     * Create a new builder initialized from the given info.
     * @param r existing word info.
     * @return new builder.
     */
    abstract WordInfo.Builder<Info, ?> newBuilder(Info r);

    /**
     * Convert a list to an array.
     * @param results list of results to be converted to array.
     * @return the array.
     */
    protected abstract Info[] toArray(List<Info> results);

    /**
     * Binds the set to one word-info type. toArray passes a zero-length array so List.toArray
     * allocates a result of the right size and type.
     */
    static class Chinese extends DictionarySet<ChineseWordInfo, ChineseWordInfo.Entry> {
        Chinese(List<Dictionary<ChineseWordInfo, ChineseWordInfo.Entry>> dicts) {
            super(dicts);
        }

        @Override
        ChineseWordInfo.Builder newBuilder(ChineseWordInfo r) {
            return new ChineseWordInfo.Builder(r);
        }

        @Override
        protected ChineseWordInfo[] toArray(List<ChineseWordInfo> results) {
            return results.toArray(new ChineseWordInfo[0]);
        }
    }

    /**
     * Same binding as Chinese, for the Japanese word-info type.
     */
    static class Japanese extends DictionarySet<JapaneseWordInfo, JapaneseWordInfo.Entry> {
        Japanese(List<Dictionary<JapaneseWordInfo, JapaneseWordInfo.Entry>> dicts) {
            super(dicts);
        }

        @Override
        JapaneseWordInfo.Builder newBuilder(JapaneseWordInfo r) {
            return new JapaneseWordInfo.Builder(r);
        }

        @Override
        protected JapaneseWordInfo[] toArray(List<JapaneseWordInfo> results) {
            return results.toArray(new JapaneseWordInfo[0]);
        }
    }
}
