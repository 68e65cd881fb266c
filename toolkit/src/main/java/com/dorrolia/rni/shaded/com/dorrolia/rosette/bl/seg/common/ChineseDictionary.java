/*
 * Wraps a memory-mapped Take5 dictionary and decodes each word's payload into DictionaryEntry
 * arrays. The plain exact and longest lookups serve the Dictionary interface. The payload variants
 * decode entries through prepareResults. With no match, the exact forms return null or false, and
 * the longest forms return 0.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.common;

import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.rosette.internal.take5.Take5Match;

/**
 * Take5 dictionary whose entries carry part of speech, type, rank and decomposition payloads.
 */
public class ChineseDictionary extends BasicTake5Dictionary implements Dictionary {
    public DictionaryEntry[] lookup(String word) {
        try {
            Take5Match match = dictionary.matchExact(word.toCharArray(), 0, word.length());
            if (match == null) {
                return null;
            }
            return prepareResults(match);
        } catch (Take5Exception e) {
            throw new RuntimeException();
        }
    }

    private DictionaryEntry[] prepareResults(Take5Match match) throws Take5Exception {
        int payloadOffset = match.getOffsetValue();
        // Payload layout: an int entry count, then for each entry the part of speech, type, rank,
        // a decomposition count and that many ints, each 4 bytes. One entry with two
        // decompositions takes 4 + 16 + 8 = 28 bytes.
        int count = dictionary.getData().getInt(payloadOffset);
        payloadOffset += 4;
        DictionaryEntry[] results = new DictionaryEntry[count];
        for (int x = 0; x < count; x++) {
            DictionaryEntry e = new DictionaryEntry();
            results[x] = e;
            e.setPartOfSpeech(dictionary.getData().getInt(payloadOffset));
            payloadOffset += 4;
            e.setType(dictionary.getData().getInt(payloadOffset));
            payloadOffset += 4;
            e.setRank(dictionary.getData().getInt(payloadOffset));
            payloadOffset += 4;
            int decompCount = dictionary.getData().getInt(payloadOffset);
            payloadOffset += 4;
            int[] decomps = new int[decompCount];
            for (int d = 0; d < decompCount; d++) {
                decomps[d] = dictionary.getData().getInt(payloadOffset);
                payloadOffset += 4;
            }
            e.setDecompositions(decomps);
        }
        return results;
    }

    public int lookupLongestWithPayload(char[] data, int offset, int length, DictionaryEntry[] putResultsHere) {
        try {
            Take5Match match = dictionary.matchLongest(data, offset, length);
            if (match == null) {
                return 0;
            }
            DictionaryEntry[] r = prepareResults(match);
            // Only as many entries as fit in the caller's array are copied; extra entries are
            // dropped and unused slots keep their previous contents.
            System.arraycopy(r, 0, putResultsHere, 0, Math.min(r.length, putResultsHere.length));
            // Returns the matched length in chars, not the entry count.
            return match.getLength();
        } catch (Take5Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int lookupLongest(char[] data, int offset, int length) {
        // Skips decoding the payload, so no entries are built.
        Take5Match match = dictionary.matchLongest(data, offset, length);
        if (match != null) {
            return match.getLength();
        }
        return 0;
    }

    public DictionaryEntry[] lookupExactWithPayload(char[] data, int offset, int length) {
        try {
            Take5Match match = dictionary.matchExact(data, offset, length);
            if (match == null) {
                return null;
            }
            return prepareResults(match);
        } catch (Take5Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean lookupExact(char[] data, int offset, int length) {
        Take5Match match = dictionary.matchExact(data, offset, length);
        return match != null;
    }
}
