/*
 * Serves a word vocabulary from one take5 dictionary with two entry points: "main" maps words to
 * data offsets that hold int ordinals, and "main_reverse" maps decimal ordinal strings back to
 * words. Every dictionary access takes dictLock, switches the entry point through setEntryPoint,
 * then matches, because the entry point is shared mutable state on the dictionary. The lock must
 * be reentrant: the iterator's next() calls bumpNextIndex while it already holds the lock. The
 * constructor builds the dictionary, settles case sensitivity, and only then resolves the
 * unknown-word ordinal, because lookups normalize with that setting.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.tvec.internal;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.internal.take5.Take5Dictionary;
import com.dorrolia.rosette.internal.take5.Take5DictionaryBuilder;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.rosette.internal.take5.Take5Match;
import com.dorrolia.rosette.internal.take5.Take5RuntimeException;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.EmbeddingMetadata;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.EmptyEmbeddingException;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.Vocabulary;
import com.dorrolia.shaded.internal.util.MappedPathCache;
import com.dorrolia.util.LanguageCode;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Take5Vocabulary implements Vocabulary {
    private static final Logger LOG = LoggerFactory.getLogger(Take5Vocabulary.class);
    private final ReentrantLock dictLock;
    private final Take5Dictionary dict;
    private final LanguageCode languageCode;
    private final boolean caseSensitive;
    /**
     * Ordinal returned by lookupWord on a miss; it stays -1 unless the metadata names an unknown
     * entry that is found.
     */
    private long unknownOrdinal;

    private enum EntryPoint {
        MAIN("main"),
        MAIN_REVERSE("main_reverse");

        private final String take5Name;

        EntryPoint(String take5Name) {
            this.take5Name = take5Name;
        }

        String getTake5Name() {
            return take5Name;
        }
    }

    /**
     * Records the entry point last set on dict, so setEntryPoint calls dict.setEntryPoint only
     * when it changes; it is guarded by dictLock.
     */
    private EntryPoint lastEntryPoint = EntryPoint.MAIN;

    /**
     * Loads a vocabulary from a take5 file.
     *
     * @param vocabPath    the path of the take5 file.
     * @param metadata     metadata information about the vocabulary.
     * @param languageCode the language that the embedding was trained for.
     */
    public Take5Vocabulary(Path vocabPath, EmbeddingMetadata metadata, LanguageCode languageCode) {
        unknownOrdinal = -1L;
        dictLock = new ReentrantLock();
        this.languageCode = languageCode;

        // Case sensitivity is inferred from the words only when the metadata leaves it unset;
        // otherwise the metadata value is used.
        boolean checkCaseSensitivity = !metadata.isCaseSensitive().isSet();
        boolean isCaseSensitive = metadata.isCaseSensitive().orDefault(false);

        ByteBuffer buffer = MappedPathCache.get(vocabPath);
        try {
            dict = new Take5DictionaryBuilder(buffer).build();
            // An empty dictionary is rejected here, so the iteration and case checks below always
            // see at least one word.
            if (dict.wordCount() == 0) {
                throw new EmptyEmbeddingException(String.format("Vocabulary dictionary was empty: %s", vocabPath));
            }
        } catch (Take5Exception e) {
            throw new RosetteRuntimeException(e);
        }

        // This must run before caseSensitive is assigned and before the unknown word is looked up,
        // because lookupWord normalizes with caseSensitive.
        if (checkCaseSensitivity) {
            isCaseSensitive = checkIfCaseSensitive();
        }

        caseSensitive = isCaseSensitive;

        if (metadata.contains(EmbeddingMetadata.StandardMetadataKey.UNKNOWN_VOCAB_ENTRY)) {
            String unknownWord = metadata.get(EmbeddingMetadata.StandardMetadataKey.UNKNOWN_VOCAB_ENTRY);
            // If the unknown word itself is missing, lookupWord returns the preset -1, so
            // unknownOrdinal stays -1.
            unknownOrdinal = lookupWord(unknownWord);
        }
    }


    /**
     * Only the first character of each word is checked; for example, "Paris" lowercases 'P' to
     * 'p', which differs, so the vocabulary counts as case-sensitive.
     */
    private boolean checkIfCaseSensitive() {
        Iterator<String> words = words();
        while (words.hasNext()) {
            String word = words.next();
            if (!word.isEmpty() && Character.toLowerCase(word.charAt(0)) != word.charAt(0)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String normalizeString(String word) {
        return VocabularyUtils.normalizeString(word, caseSensitive, languageCode);
    }

    private Take5Dictionary setEntryPoint(EntryPoint entryPoint) {
        // Callers must hold dictLock; a violation is logged rather than thrown.
        if (!dictLock.isHeldByCurrentThread()) {
            LOG.warn("Take5Dictionary#setEntryPoint called when dictLock is not held");
        }
        try {
            if (entryPoint != lastEntryPoint) {
                dict.setEntryPoint(entryPoint.getTake5Name());
                lastEntryPoint = entryPoint;
            }
            return dict;
        } catch (Take5Exception e) {
            throw new RosetteRuntimeException(e);
        }
    }

    @Override
    public boolean containsWord(String word) {
        dictLock.lock();
        try {
            // The raw word is tried as a fallback when the normalized form misses; the entry point
            // is already MAIN for the second match.
            return setEntryPoint(EntryPoint.MAIN).matchExact(normalizeString(word)) != null
                || dict.matchExact(word) != null;
        } finally {
            dictLock.unlock();
        }
    }

    @Override
    public Iterator<String> words() {
        return new WordIterator();
    }

    @Override
    public long getUnknownOrdinal() {
        return unknownOrdinal;
    }

    @Override
    public long size() {
        dictLock.lock();
        try {
            // The count is taken from the reverse entry point, which WordIterator also uses as its
            // ordinal bound.
            return setEntryPoint(EntryPoint.MAIN_REVERSE).wordCount();
        } finally {
            dictLock.unlock();
        }
    }

    @Override
    public long lookupWord(String word) {
        dictLock.lock();
        try {
            Take5Match match = setEntryPoint(EntryPoint.MAIN).matchExact(normalizeString(word));
            if (match == null) {
                match = dict.matchExact(word);
            }

            if (match == null) {
                return unknownOrdinal;
            } else {
                // A match stores an offset into the dictionary data, and the ordinal is the int
                // read at that offset.
                return dict.getData().getInt(match.getOffsetValue());
            }
        } catch (Take5Exception e) {
            throw new RosetteRuntimeException(e);
        } finally {
            dictLock.unlock();
        }
    }

    @Override
    public String lookupIndex(long index) {
        dictLock.lock();
        try {
            // Reverse keys are decimal strings, so index 42 is looked up as "42"; an absent index
            // throws rather than returning null.
            Take5Match match = setEntryPoint(EntryPoint.MAIN_REVERSE).matchExact(Long.toString(index));
            if (match == null) {
                throw new IllegalArgumentException(String.format("Invalid index: %d", index));
            } else {
                return match.getStringValue();
            }
        } catch (Take5Exception e) {
            throw new RosetteRuntimeException(e);
        } finally {
            dictLock.unlock();
        }
    }

    private class WordIterator implements Iterator<String> {
        final long size;
        /**
         * Starts at -1 so the first bumpNextIndex advances it to ordinal 0.
         */
        long nextIndex;

        WordIterator() {
            size = size();
            nextIndex = -1L;
            bumpNextIndex();
        }

        @Override
        public boolean hasNext() {
            return nextIndex < size;
        }

        /**
         * Advances nextIndex to the next ordinal that has a reverse entry and skips gaps; when
         * none remains, nextIndex reaches size and hasNext turns false.
         */
        private void bumpNextIndex() {
            while (nextIndex < size) {
                // The lock is taken per step, so other threads can use the dictionary between
                // probes during a long gap.
                dictLock.lock();
                try {
                    Take5Match match = setEntryPoint(EntryPoint.MAIN_REVERSE).matchExact(Long.toString(++nextIndex));
                    if (match == null) {
                        continue;
                    }
                    match.getStringValue();
                    return;
                } catch (Take5Exception | Take5RuntimeException e) {
                    // A failing ordinal is logged and the loop moves on to the next one instead of
                    // ending the iteration.
                    LOG.warn("Take5 exception while iterating through dictionary: {}", e);
                } finally {
                    dictLock.unlock();
                }
            }
        }

        @Override
        public String next() {
            dictLock.lock();
            try {
                // nextIndex always has an entry: bumpNextIndex skips unassigned ordinals.
                String ret = setEntryPoint(EntryPoint.MAIN_REVERSE).matchExact(Long.toString(nextIndex)).getStringValue();
                bumpNextIndex();
                return ret;
            } catch (Take5Exception e) {
                throw new RosetteRuntimeException(e);
            } finally {
                dictLock.unlock();
            }
        }
    }
}
