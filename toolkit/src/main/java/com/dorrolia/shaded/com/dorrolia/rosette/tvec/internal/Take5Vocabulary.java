/*
 * Maps words to integer ordinals and back using two Take5 dictionaries built over the same
 * memory-mapped buffer. One is entered at the forward entry point, where a word leads to an offset
 * holding its ordinal. The other is entered at the reverse entry point, where the decimal string
 * of an ordinal leads to its word. The constructor builds both and rejects an empty vocabulary,
 * then settles case sensitivity from metadata or by scanning every word, and finally resolves the
 * configured unknown-word entry. Word lookups try the normalized form before the raw text, and
 * iteration walks ordinals upward while skipping those with no entry.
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
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Vocabulary implementation in which text values are read from Take5 format.
 */
public final class Take5Vocabulary implements Vocabulary {
    private static final Logger LOG = LoggerFactory.getLogger(Take5Vocabulary.class);

    private static final String MAIN_ENTRYPOINT = "main";
    private static final String MAIN_REVERSE_ENTRYPOINT = "main_reverse";

    private final Take5Dictionary mainDict;
    private final Take5Dictionary mainReverseDict;
    private final LanguageCode languageCode;
    private final boolean caseSensitive;
    /**
     * Not final: it is set to the default first, then possibly replaced by the ordinal of the
     * metadata's unknown word.
     */
    private long unknownOrdinal;

    /**
     * Instantiate a Take5 vocabulary mapping.
     * @param metadata the metadata for the embedding
     * @param languageCode the language code
     * @param vocabPath the path of the vocabulary file
     */
    public Take5Vocabulary(Path vocabPath, EmbeddingMetadata metadata, LanguageCode languageCode) {
        // Must be set before the lookupWord call below, so that a miss returns this default and
        // the comparison there can detect it.
        unknownOrdinal = DEFAULT_UNKNOWN_ORDINAL;
        this.languageCode = languageCode;

        // Case sensitivity is inferred from the words only when the metadata leaves the flag
        // unset; otherwise the stated value is used.
        boolean checkCaseSensitivity = !metadata.isCaseSensitive().isSet();
        boolean isCaseSensitive = metadata.isCaseSensitive().orDefault(false);

        ByteBuffer buffer = MappedPathCache.get(vocabPath);
        try {
            mainDict = new Take5DictionaryBuilder(buffer).build();
            // Both builders read the same buffer; the two dictionaries differ only by the entry
            // point chosen below.
            mainReverseDict = new Take5DictionaryBuilder(buffer).build();
            if (mainDict.wordCount() == 0 || mainReverseDict.wordCount() == 0) {
                throw new EmptyEmbeddingException(String.format("Vocabulary dictionary was empty: %s", vocabPath));
            }
            mainDict.setEntryPoint(MAIN_ENTRYPOINT);
            mainReverseDict.setEntryPoint(MAIN_REVERSE_ENTRYPOINT);
        } catch (Take5Exception e) {
            throw new RosetteRuntimeException(e);
        }

        // Runs after both dictionaries are ready, because the scan iterates through the reverse
        // dictionary via words().
        if (checkCaseSensitivity) {
            isCaseSensitive = checkIfCaseSensitive();
        }

        caseSensitive = isCaseSensitive;

        if (metadata.contains(EmbeddingMetadata.StandardMetadataKey.UNKNOWN_VOCAB_ENTRY)) {
            String unknownWord = metadata.get(EmbeddingMetadata.StandardMetadataKey.UNKNOWN_VOCAB_ENTRY);
            unknownOrdinal = lookupWord(unknownWord);
            if (unknownOrdinal == DEFAULT_UNKNOWN_ORDINAL) {
                LOG.warn("'{}' designated as OOV word, but it is not in vocabulary. Falling back onto average", unknownWord);
            }
        }

    }

    /**
     * Returns true at the first word whose first character changes when lowercased, e.g. "Paris";
     * "paris", "123" and empty words never trigger it, so a vocabulary of those alone yields
     * false.
     */
    private boolean checkIfCaseSensitive() {
        // Iterate through all of the entries in the file and if any of them have an uppercase first character
        // then we're going to guess that it's case-sensitive.  Embedding files are usually tidy with respect
        // to casing, so this should work.
        for (Iterator<String> words = words(); words.hasNext(); ) {
            String word = words.next();
            if (!word.isEmpty()) {
                if (Character.toLowerCase(word.charAt(0)) != word.charAt(0)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String normalizeString(String word) {
        return VocabularyUtils.normalizeString(word, caseSensitive, languageCode);
    }

    @Override
    public boolean containsWord(String word) {
        // The normalized form is checked first and the raw text second, the same order lookupWord
        // uses.
        return mainDict.matchExact(normalizeString(word)) != null || mainDict.matchExact(word) != null;
    }

    @Override
    public Iterator<String> words() {
        return new WordIterator();
    }

    /**
     * Holds nextIndex at the next ordinal that has a readable word, starting from -1 so the first
     * bump lands on the lowest one.
     */
    private final class WordIterator implements Iterator<String> {
        final long size;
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

        // Advance along the sequence looking for an index that has a corresponding string value,
        // as there are some numbers left unassigned.
        private void bumpNextIndex() {
            // Example with size 3 and ordinals 0 and 2 present: the bumps land on 0, then step
            // past the missing 1 to 2, then reach 3, which ends the loop and makes hasNext false.
            while (nextIndex < size) {
                try {
                    nextIndex++;
                    Take5Match match = mainReverseDict.matchExact(Long.toString(nextIndex));
                    if (match != null) {
                        // The value is read only to confirm it decodes; if that throws, the
                        // warning is logged and the loop moves on to the next index.
                        match.getStringValue();
                        break;
                    }
                } catch (Take5Exception | Take5RuntimeException e) {
                    LOG.warn("Take5 exception while iterating through dictionary: {}", (Object) e);
                }
            }
        }


        @Override
        public String next() {
            if (nextIndex >= size) {
                throw new NoSuchElementException();
            }
            try {
                // The word is fetched again here because bumpNextIndex keeps only the index, not
                // the matched string.
                String ret = mainReverseDict.matchExact(Long.toString(nextIndex)).getStringValue();
                bumpNextIndex();
                return ret;
            } catch (Take5Exception e) {
                throw new RosetteRuntimeException(e);
            }
        }
    }

    @Override
    public long getUnknownOrdinal() {
        return unknownOrdinal;
    }

    @Override
    public long size() {
        // Counts the entries of the reverse dictionary, which also bounds the ordinals that
        // words() visits.
        return mainReverseDict.wordCount();
    }

    @Override
    public long lookupWord(String word) {
        try {
            Take5Match match = mainDict.matchExact(normalizeString(word));
            if (match == null) {
                match = mainDict.matchExact(word);
            }
            if (match == null) {
                return unknownOrdinal;
            } else {
                // The match's offset is used to read a four-byte int from the dictionary's data
                // buffer, and that int is the word's ordinal.
                return mainDict.getData().getInt(match.getOffsetValue());
            }
        } catch (Take5Exception e) {
            throw new RosetteRuntimeException(e);
        }
    }

    @Override
    public String lookupIndex(long index) {
        try {
            // Reverse keys are decimal strings, so index 42 is looked up as "42"; a missing key
            // raises IllegalArgumentException instead of returning the unknown ordinal.
            Take5Match match = mainReverseDict.matchExact(Long.toString(index));
            if (match == null) {
                throw new IllegalArgumentException(String.format("Invalid index: %d", index));
            }
            return match.getStringValue();
        } catch (Take5Exception e) {
            throw new RosetteRuntimeException(e);
        }
    }
}
