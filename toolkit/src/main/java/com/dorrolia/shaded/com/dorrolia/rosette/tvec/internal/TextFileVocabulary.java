package com.dorrolia.shaded.com.dorrolia.rosette.tvec.internal;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.EmbeddingMetadata;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.EmptyEmbeddingException;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.Vocabulary;
import com.dorrolia.shaded.com.google.common.base.Charsets;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.objects.Object2IntMap;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import com.dorrolia.util.LanguageCode;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Vocabulary implementation in which text values are read from a file.
 */
public final class TextFileVocabulary implements Vocabulary {
    private static final Logger LOG = LoggerFactory.getLogger(TextFileVocabulary.class);

    private static final int DEFAULT_RETURN_VALUE = -1;
    private final Object2IntMap<String> wmap;
    private final Int2ObjectMap<String> imap;
    private final LanguageCode languageCode;
    private final boolean caseSensitive;
    private final long size;

    /**
     * Instantiate a text vocabulary mapping.
     * @param metadata the metadata for the embedding
     * @param languageCode the language code
     * @param vocabPath the path of the vocabulary file
     */
    public TextFileVocabulary(Path vocabPath, EmbeddingMetadata metadata, LanguageCode languageCode) {
        wmap = new Object2IntOpenHashMap<>();
        // A missed getInt returns this default. The constructor later replaces it with the unknown
        // word's ordinal, so getUnknownOrdinal reads it back from here.
        wmap.defaultReturnValue(DEFAULT_RETURN_VALUE);

        imap = new Int2ObjectOpenHashMap<>();

        this.languageCode = languageCode;

        boolean checkCaseSensitivity = !metadata.isCaseSensitive().isSet();
        boolean isCaseSensitive = metadata.isCaseSensitive().orDefault(false);

        // Counts every line, including lines that add no new key, so size() is the line count and
        // each ordinal is a 0-based line number; e.g. three lines give size 3.
        long numLines = 0;

        // For Chinese, entries are stored under their simplified form. A word that is already simplified
        // takes precedence over an entry obtained by translating traditional characters into simplified.

        try (BufferedReader br = Files.newBufferedReader(vocabPath, Charsets.UTF_8)) {
            int i = 0;
            String line;
            while ((line = br.readLine()) != null) {
                // Checking stops once any line has made the guess true, and only the first
                // character of a line is tested.
                if (checkCaseSensitivity && !isCaseSensitive) {
                    // if the first character of the word is uppercase, assume it's case-sensitive
                    if (!line.isEmpty()) {
                        if (Character.toLowerCase(line.charAt(0)) != line.charAt(0)) {
                            isCaseSensitive = true;
                        }
                    }
                }

                numLines++;

                // non-Chinese languages, first time encountering the string
                if (languageCode != LanguageCode.CHINESE && !wmap.containsKey(line)) {
                    wmap.put(line, i);
                    imap.put(i, line);
                } else if (languageCode == LanguageCode.CHINESE) {
                    // Store the simplified form, unless a different word already claimed it and this
                    // line is not itself the simplified form.
                    String simplified = TraditionalChineseToSimplified.translate(line);
                    // Here a line that is already its own simplified form overwrites an earlier
                    // claim, while a translated form keeps whichever line claimed it first. An
                    // earlier ordinal still maps back to the same string in imap.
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

        // A file with no lines fails construction with EmptyEmbeddingException.
        if (numLines == 0) {
            throw new EmptyEmbeddingException(String.format("Vocabulary file was empty: %s", vocabPath));
        }

        // Set before lookupWord below, because normalizeString reads it.
        caseSensitive = isCaseSensitive;
        size = numLines;

        if (metadata.contains(EmbeddingMetadata.StandardMetadataKey.UNKNOWN_VOCAB_ENTRY)) {
            String unknownWord = metadata.get(EmbeddingMetadata.StandardMetadataKey.UNKNOWN_VOCAB_ENTRY);
            // The lookup runs while the default is still -1, so an unknown word absent from the
            // vocabulary leaves -1 in place.
            wmap.defaultReturnValue((int) lookupWord(unknownWord));
            if (wmap.defaultReturnValue() == DEFAULT_RETURN_VALUE) {
                LOG.warn("'{}' designated as OOV word, but it is not in vocabulary. Falling back onto average",
                        unknownWord);
            }
        }

    }

    @Override
    public String normalizeString(String word) {
        return VocabularyUtils.normalizeString(word, caseSensitive, languageCode);
    }

    @Override
    public boolean containsWord(String word) {
        return wmap.containsKey(normalizeString(word)) || wmap.containsKey(word);
    }

    @Override
    public Iterator<String> words() {
        // Yields the distinct stored keys in hash order rather than file order, so it can return
        // fewer words than size().
        return wmap.keySet().iterator();
    }

    @Override
    public long getUnknownOrdinal() {
        return wmap.defaultReturnValue();
    }

    @Override
    public long size() {
        return size;
    }

    @Override
    public long lookupWord(String word) {
        String normalized = normalizeString(word);
        // Falls back to the word as given. A word missing in both forms gets the map default,
        // which is the unknown ordinal.
        if (wmap.containsKey(normalized)) {
            return wmap.getInt(normalized);
        } else {
            return wmap.getInt(word);
        }
    }

    @Override
    public String lookupIndex(long index) {
        // The index is cast to int, and an index with no entry returns null.
        return imap.get((int) index);
    }
}
