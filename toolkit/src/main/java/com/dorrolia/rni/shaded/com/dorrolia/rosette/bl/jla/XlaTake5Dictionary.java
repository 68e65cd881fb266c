/*
 * Adapts a Take5 dictionary to Dictionary lookups. Each find method first sets the skip-bit bitmap
 * on the shared take5 object, then runs an exact, longest or multiple match. Each match becomes an
 * Info: the match length is trimmed back past trailing chars whose skip bit is set, and the record
 * at the match's offset value is decoded. Lookups share matchPool and take5's skip bits, so each
 * call overwrites state left by the previous one.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.ITake5Dictionary;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.MappedTake5Cache;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.Take5DictionaryX;
import com.dorrolia.rosette.RosetteException;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.rosette.internal.take5.Take5Match;

import java.nio.ByteBuffer;
import java.nio.file.Path;

/**
 * General dictionary based on Take5.
 */
abstract class XlaTake5Dictionary<Info extends WordInfo<InfoEntry>, InfoEntry> extends Dictionary<Info, InfoEntry> {
    /**
     * Picks bit ch & 7 within byte ch >> 3 of a skip bitmap; for char 65 that is byte 8, mask
     * 0x02.
     */
    private static final byte[] BIT_MASKS = {
            (byte) 0x01,
            (byte) 0x02,
            (byte) 0x04,
            (byte) 0x08,
            (byte) 0x10,
            (byte) 0x20,
            (byte) 0x40,
            (byte) 0x80,
    };

    protected final ITake5Dictionary take5;
    protected final boolean userDictionary;
    /**
     * Receives matchMultiple results; its size, maxLemmas, bounds how many matches a call can
     * return.
     */
    private final Take5Match[] matchPool;

    XlaTake5Dictionary(ITake5Dictionary take5, int dictId, boolean userDictionary, int maxLemmas) {
        super(dictId);
        this.take5 = take5;
        this.userDictionary = userDictionary;
        this.matchPool = new Take5Match[maxLemmas];
    }

    /**
     * Null options or a null bitmap clear the skip bits, so a bitmap from an earlier call does not
     * carry over.
     */
    private void skipBits(LookupOptions options) {
        if ((options == null) ||
                (options.skipBits == null)) {
            this.take5.setSkipBits(null);
        } else {
            this.take5.setSkipBits(options.skipBits);
        }
    }

    protected abstract WordInfo.Builder<Info, ?> newBuilder();

    private Info newWordInfo(char[] data, int szStart, Take5Match match, LookupOptions options) {
        WordInfo.Builder<Info, ?> builder = newBuilder();
        int len = match.getLength();
        // Example: a match of length 5 whose last char has its skip bit set and whose fourth does
        // not gives length 4.
        if ((options != null) && (options.skipBits != null)) {
            int i = len;
            for (; i > 0; --i) {
                int ch = data[szStart + i - 1];
                if (0 == (options.skipBits[ch >> 3] & BIT_MASKS[ch & 7])) {
                    break;
                }
            }
            len = i;
        }

        builder.wordLength(len);
        builder.dictID(dictId);
        builder.userDictionary(userDictionary);

        ByteBuffer data2;
        try {
            int start = match.getOffsetValue();
            // A read-only view leaves the shared buffer's position alone; the byte order is copied
            // because new views start big-endian.
            ByteBuffer tmp = this.take5.getData().asReadOnlyBuffer();
            tmp.order(this.take5.getData().order());
            tmp.position(start);
            data2 = tmp.slice();
            data2.order(this.take5.getData().order());
        } catch (Take5Exception e) {
            throw new RuntimeException(e);
        }
        builder.fromTake5Result(data2);
        // Set again after fromTake5Result so the trimmed length is the one kept.
        builder.wordLength(len);
        return builder.build();
    }

    /**
     * Fills an existing Info object from a Take5 match instead of building a new one.
     *
     * @return the next free index in the entry pool.
     */
    protected int fillExistingWordInfo(char[] data, int szStart, Take5Match match, LookupOptions options, Info info,
                                       InfoEntry[] entries, int nextEntry) {
        // Same trailing skip-char trimming as in newWordInfo.
        int len = match.getLength();
        if ((options != null) && (options.skipBits != null)) {
            int i = len;
            for (; i > 0; --i) {
                int ch = data[szStart + i - 1];
                if (0 == (options.skipBits[ch >> 3] & BIT_MASKS[ch & 7])) {
                    break;
                }
            }
            len = i;
        }

        info.wordLength = len;
        info.dictID = dictId;
        info.userDictionary = userDictionary;
        info.atomic = false;

        int offsetValue;
        try {
            offsetValue = match.getOffsetValue();
        } catch (Take5Exception e) {
            throw new RuntimeException(e);
        }

        // Unlike newWordInfo, this moves the position of the shared data buffer itself.
        ByteBuffer tmp = this.take5.getData();
        tmp.position(offsetValue);
        ByteBuffer bb = tmp.slice();
        bb.order(tmp.order());
        return info.entriesFromTake5Result(bb, entries, nextEntry);
    }

    @Override
    public Info findExact(char[] data, int szStart, int szStop, LookupOptions options) {
        skipBits(options);

        // The key length is szStop - szStart; a null match yields null.
        Take5Match m = this.take5.matchExact(data, szStart, szStop - szStart);
        if (m != null) {
            return newWordInfo(data, szStart, m, options);
        }

        return null;
    }

    @Override
    public Info findLongest(char[] data, int szStart, int szStop, LookupOptions options) {
        skipBits(options);

        Take5Match m = this.take5.matchLongest(data, szStart, szStop - szStart);
        if (m != null) {
            return newWordInfo(data, szStart, m, options);
        }

        return null;
    }

    @Override
    public Info[] findAllMatches(char[] data, int szStart, int szStop, int MaxEntries, LookupOptions options) {

        skipBits(options);

        // Matches are written into matchPool; none yields null rather than an empty array.
        int found = this.take5.matchMultiple(data, szStart, szStop - szStart, this.matchPool);
        if (found == 0) {
            return null;
        }

        Info[] results = newArray(found);
        for (int x = 0; x < found; x++) {
            results[x] = newWordInfo(data, szStart, this.matchPool[x], options);
        }

        return results;
    }

    protected abstract Info[] newArray(int size);

    /** Fills pooled Info objects instead of allocating new ones; returns the number filled. */
    @Override
    public int findAllMatches(char[] data, int szStart, int szStop, int MaxEntries,
                              LookupOptions options, Info[] infos, int nextInfo, InfoEntry[] entries, int[] nextEntry) {
        skipBits(options);
        int found = this.take5.matchMultiple(data, szStart, szStop - szStart, this.matchPool);
        if (found == 0) {
            return 0;
        }

        // loop over matches and fill elements of an existing Info array
        int currentEntry = nextEntry[0];
        // Caps by match count, MaxEntries and free slots in infos. Example: 5 found, MaxEntries 3,
        // 10 infos, nextInfo 8 gives 2.
        int effectiveFound = Math.min(Math.min(found, MaxEntries), infos.length - nextInfo);
        for (int x = 0; x < effectiveFound; x++) {
            Info toFill = infos[nextInfo + x];
            // The free-entry index is threaded through each fill and written back via
            // nextEntry[0].
            currentEntry = fillExistingWordInfo(data, szStart, this.matchPool[x], options, toFill, entries, currentEntry);
        }
        nextEntry[0] = currentEntry;
        return effectiveFound;
    }

    static ITake5Dictionary getTake5(Path dictionaryFile) throws RosetteException {
        // Wraps the memory-mapped dictionary that MappedTake5Cache returns for this file under the
        // name "main".
        return new Take5DictionaryX(MappedTake5Cache.getMappedTake5Dictionary(dictionaryFile, "main"));
    }
}
