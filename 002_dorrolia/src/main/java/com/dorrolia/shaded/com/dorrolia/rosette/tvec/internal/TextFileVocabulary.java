package com.dorrolia.shaded.com.dorrolia.rosette.tvec.internal;

import com.dorrolia.it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import com.dorrolia.it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import com.dorrolia.it.unimi.dsi.fastutil.objects.Object2IntMap;
import com.dorrolia.it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.EmbeddingMetadata;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.EmptyEmbeddingException;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.Vocabulary;
import com.dorrolia.shaded.com.google.common.base.Charsets;
import com.dorrolia.util.LanguageCode;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

/**
 * Vocabulary loaded fully into memory from a UTF-8 text file, where the zero-based line number is
 * the word's index. wmap maps word to index and imap maps index to word.
 */
public final class TextFileVocabulary implements Vocabulary {
    private static final int DEFAULT_RETURN_VALUE = -1;

    private final Object2IntMap<String> wmap;
    private final Int2ObjectMap<String> imap;
    private final LanguageCode languageCode;
    private final boolean caseSensitive;
    private final long size;

    /**
     * Loads a {@link Vocabulary} from a text file. The text file must be in UTF8
     * encoding and must list the words in the vocabulary one per line where the
     * index of the line is the index of the word.
     *
     * @param vocabPath    the path of the vocabulary text file.
     * @param metadata     metadata information about the vocabulary.
     * @param languageCode the language that the embedding was trained for.
     */
    public TextFileVocabulary(Path vocabPath, EmbeddingMetadata metadata, LanguageCode languageCode) {
        wmap = new Object2IntOpenHashMap<>();
        // Misses return -1 until the constructor swaps in the unknown word's index.
        wmap.defaultReturnValue(DEFAULT_RETURN_VALUE);
        imap = new Int2ObjectOpenHashMap<>();
        this.languageCode = languageCode;

        boolean checkCaseSensitivity = !metadata.isCaseSensitive().isSet();
        boolean isCaseSensitive = metadata.isCaseSensitive().orDefault(false);

        long numLines = 0;
        try (BufferedReader br = Files.newBufferedReader(vocabPath, Charsets.UTF_8)) {
            String line;
            int i = 0;
            while ((line = br.readLine()) != null) {
                if (checkCaseSensitivity && !isCaseSensitive &&
                    !line.isEmpty() && Character.toLowerCase(line.charAt(0)) != line.charAt(0)) {
                    isCaseSensitive = true;
                }

                numLines++;
                // For non-Chinese vocabularies, the first occurrence of a duplicate line wins and
                // its later copies are skipped.
                if (languageCode != LanguageCode.CHINESE && !wmap.containsKey(line)) {
                    wmap.put(line, i);
                    imap.put(i, line);
                } else if (languageCode == LanguageCode.CHINESE) {
                    String simplified = TraditionalChineseToSimplified.translate(line);
                    // For Chinese, entries are stored in simplified form. A line whose simplified
                    // form already exists is skipped unless it was already simplified, in which
                    // case it overwrites the earlier index. Skipped lines still count toward size,
                    // so size can exceed the number of keys.
                    if (!wmap.containsKey(simplified) || simplified.equals(line)) {
                        wmap.put(simplified, i);
                        imap.put(i, simplified);
                    }
                }
                i++;
            }
        } catch (IOException e) {
            throw new RosetteRuntimeException(e);
        }

        if (numLines == 0L) {
            throw new EmptyEmbeddingException(String.format("Vocabulary file was empty: %s", vocabPath));
        }

        caseSensitive = isCaseSensitive;
        size = numLines;

        if (metadata.contains(EmbeddingMetadata.StandardMetadataKey.UNKNOWN_VOCAB_ENTRY)) {
            String unknownWord = metadata.get(EmbeddingMetadata.StandardMetadataKey.UNKNOWN_VOCAB_ENTRY);
            // Lookups that miss return the unknown word's index from then on. If the unknown word
            // is absent, lookupWord returns the existing default of -1. The cast assumes indices
            // fit in an int.
            wmap.defaultReturnValue((int) lookupWord(unknownWord));
        }
    }

    @Override
    public String normalizeString(String word) {
        return VocabularyUtils.normalizeString(word, caseSensitive, languageCode);
    }

    @Override
    public boolean containsWord(String word) {
        return wmap.containsKey(normalizeString(word)) || wmap.containsKey(word); // either normalizes to vocab, or is itself in vocab
    }

    @Override
    public Iterator<String> words() {
        // Iterates the distinct stored keys, not the lines in file order.
        return wmap.keySet().iterator();
    }

    @Override
    public long getUnknownOrdinal() {
        // Returns -1, or the unknown word's index once it has been set in the constructor.
        return wmap.defaultReturnValue();
    }

    @Override
    public long size() {
        return size;
    }

    @Override
    public long lookupWord(String word) {
        String modifiedToke = normalizeString(word);
        if (wmap.containsKey(modifiedToke)) {
            return (long) wmap.getInt(modifiedToke);
        } else {
            return (long) wmap.getInt(word);
        }
    }

    @Override
    public String lookupIndex(long index) {
        // Returns null for indices that have no stored entry.
        return imap.get((int) index);
    }
}
