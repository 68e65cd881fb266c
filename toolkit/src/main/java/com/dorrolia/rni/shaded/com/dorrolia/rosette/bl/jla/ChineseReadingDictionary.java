package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.ITake5Dictionary;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.rosette.internal.take5.Take5Match;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Chinese readings come from a whole-word lookup first, with a per-character fallback when the
 * word is missing or per-character readings were requested.
 */
class ChineseReadingDictionary extends ReadingDictionary {

    private static final char LING2                                             = 0x3a1e; // Zero - default for Han

    private final boolean           generateAll;
    private final boolean           readingsByCharacter;
    private final char              substitution;
    private final Converter         converter;

    ChineseReadingDictionary(List<ITake5Dictionary> take5, Converter converter, boolean generateAll, boolean readingsByCharacter,
            boolean separateSyllables, char separator, char substitution) {
        super(take5, separateSyllables, separator);
        this.converter = converter;
        this.generateAll = generateAll;
        this.readingsByCharacter = readingsByCharacter;
        this.substitution = substitution;
    }

    List<String> getReadings(String surface) {
        ITake5Dictionary[] t5d = new ITake5Dictionary[1];

        // First word match.
        Take5Match match = lookup(surface.toCharArray(), 0, surface.length(), t5d);

        if (readingsByCharacter || match == null) {
            // Reading per character; also used when the token is not in the word dictionary.
            return getReadingsByCharacter(surface);
        } else {
            return handleDictionaryResult(t5d[0], match);
        }
    }

    /**
     * Reads a view of the entry so the shared dictionary buffer's position is left alone.
     * ByteBuffer views come back big-endian, so the dictionary's order is set again on each one.
     */
    private static IntBuffer getReadingsBuffer(ITake5Dictionary t5d, Take5Match match) {
        final ByteBuffer data = t5d.getData();
        final ByteOrder order = data.order();
        final ByteBuffer dataView = data.asReadOnlyBuffer().order(order);
        try {
            // After the slice, int index 0 is the first int of this entry, not of the whole file.
            dataView.position(match.getOffsetValue());
        } catch (Take5Exception e) {
            throw new RosetteRuntimeException(e);
        }
        return dataView.slice().order(order).asIntBuffer();
    }

    private List<String> handleDictionaryResult(ITake5Dictionary t5d, Take5Match match) {
        // Each word starts with the number of readings
        // and (an int) number of syllables per reading.
        // Each reading has the same number of syllables.
        IntBuffer buffer = getReadingsBuffer(t5d, match);
        // Without generateAll, only the first stored reading is returned, even if the entry holds
        // more.
        int readingCount = (generateAll ? buffer.get(0) : 1);

        // Create the results.
        List<String> results = new ArrayList<>(readingCount);
        // Entry layout: int 0 is the reading count, int 1 is the syllables per reading, then the
        // readings follow one after another. With 2 readings of 2 syllables, the syllables sit at
        // ints 2..5 and the second reading starts at 4.
        final int syllableCount = buffer.get(1);
        int currentResultOffset = 2; // Offset into result array.
        for (int i = 0; i < readingCount; i++) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < syllableCount; j++) {
                char syll = (char) buffer.get(currentResultOffset++);
                // The separator goes only between syllables, never before the first one.
                if (j > 0) {
                    sb.append(getOptionalSyllableSeparator(syll));
                }
                sb.append(converter.generateSyllable(syll));
            }
            results.add(sb.toString());
        }
        return results;
    }


    /**
     * Takes a key and a list of readings, and converts them to the binary format
     * stored as the Take5 payload.
     * @param key the key word
     * @param readings all known readings of the word
     * @return a Take5Payload instance containing the binary format
     *         of all readings of the word.
     */
    static Take5Payload readingsToTake5Payload(String key, List<String> readings) {

        Take5Payload take5Payload = new Take5Payload(ByteOrder.LITTLE_ENDIAN);
        take5Payload.write(readings.size());
        // The syllable count is the key length, so every reading must have exactly one syllable
        // per key character. The reader steps by this count.
        take5Payload.write(key.length());
        for (String reading : readings) {
            for (String syllable : TsvParser.splitBarDelimitedField(reading)) {
                int bitfield = new PinyinToneNumbersConverter(false).generateBitfield(syllable);
                take5Payload.write(bitfield);
            }
        }

        return take5Payload;
    }

    private String getOptionalSyllableSeparator(char syll) {
        if (separateSyllables && separator != ReadingDictionary.NO_SEPARATOR) {
            return String.valueOf(separator);
        } else {
            return converter.getOptionalSyllableSeparator(syll);
        }
    }

    @Override
    protected boolean hasSpecialReading(List<String> readingsList, char c) {
        // A Han zero always gets the fixed LING2 syllable instead of a dictionary lookup.
        if (ChineseLanguageSupport.isHanZero(c)) {
            readingsList.add(converter.generateSyllable(LING2));
            return true;
        }
        return false;
    }

    @Override
    protected void addReadings(List<String> readingsList, ITake5Dictionary[] dict, Take5Match match, boolean isFirstSyllable) {
        if (match != null) {
            // Each word starts with the number of readings (an int) and (an int) number of syllables per reading.
            IntBuffer buffer = getReadingsBuffer(dict[0], match);
            final int readingCount = buffer.get(0);
            // Per-character entries hold one syllable per reading, so reading j is at int j + 2.
            assert buffer.get(1) == 1; // The number of syllables. One for each.
            if (readingCount > 1 && generateAll) {
                for (int j = 0; j < readingCount; j++) {
                    final char syll = (char) buffer.get(j + 2);
                    // The first syllable gets no prefix. Neither does any syllable when
                    // separateSyllables is set.
                    String sep = (isFirstSyllable || separateSyllables) ? "" : getOptionalSyllableSeparator(syll);
                    readingsList.add(sep + converter.generateSyllable(syll));
                }
            } else {
                final char syll = (char) buffer.get(2); // The first reading.
                String sep = (isFirstSyllable || separateSyllables) ? "" : getOptionalSyllableSeparator(syll);
                readingsList.add(sep + converter.generateSyllable(syll));
            }
        } else {
            // A character with no entry becomes the substitution character.
            readingsList.add(String.valueOf(substitution));
        }
    }

}
