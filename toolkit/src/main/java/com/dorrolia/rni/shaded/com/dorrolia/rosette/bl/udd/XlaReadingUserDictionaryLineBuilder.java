/*
 * Collects readings for user-dictionary words and turns each word's readings into one packed
 * little-endian value. add takes the third field, splits it on ASCII or fullwidth commas and
 * merges the pieces into the word's ordered, duplicate-free set in the shared items map. build in
 * the base class later streams these entries through transform, which packs a reading count,
 * per-reading lengths and the NUL-terminated UTF-16LE text.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.udd;

import com.dorrolia.rosette.internal.take5build.ReusableTake5Pair;
import com.dorrolia.rosette.internal.take5build.Take5Pair;
import com.dorrolia.shaded.org.apache.commons.lang3.StringUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.function.Function;

public class XlaReadingUserDictionaryLineBuilder extends XlaUserDictionaryLineBuilder<XlaReadingUserDictionaryLineBuilder.ReadingEntry> {
    /**
     * One word with its readings; the LinkedHashSet drops repeated readings but keeps first-seen
     * order, so merging later lines never reorders readings already held.
     */
    static class ReadingEntry {
        final String word;
        final LinkedHashSet<String> readings;

        ReadingEntry(String word, LinkedHashSet<String> readings) {
            this.word = word;
            this.readings = readings;
        }
    }

    @Override
    public void add(String word, String... fields) {
        // The body runs at most once because of the break, and a line with fewer than three fields
        // adds nothing. Trailing whitespace is trimmed first, then the split with limit -1 keeps
        // empty pieces, so "a,," yields "a" plus one empty reading after duplicates merge.
        while (fields.length > 2) {
            String readingsField = fields[2];
            readingsField = readingsField.replaceFirst("\\s*$", "");
            Collection<String> readings = Arrays.asList(readingsField.split("[,，]", -1));
            ReadingEntry readingEntry = items.get(word);
            if (readingEntry != null) {
                readingEntry.readings.addAll(readings);
            } else {
                readingEntry = new ReadingEntry(word, new LinkedHashSet<>(readings));
                items.put(word, readingEntry);
            }
            break;
        }
    }

    @Override
    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    Function<ReadingEntry, ? extends Take5Pair> transform() {
        return XlaReadingUserDictionaryLineBuilder::convertReadingsToTake5Pair;
    }

    /**
     * Layout is a short count, one short per reading giving its UTF-16 length, then all readings
     * joined in UTF-16LE with a trailing NUL. For readings "ab" and "c": count 2, lengths 2 and 1,
     * text "abc\0" of 8 bytes, so (1+2)*2+8 = 14 bytes.
     */
    private static Take5Pair convertReadingsToTake5Pair(ReadingEntry readingEntry) {
        short size = (short) readingEntry.readings.size();
        String readingsString = StringUtils.join(readingEntry.readings, "") + '\0';
        byte[] readingBytes = readingsString.getBytes(StandardCharsets.UTF_16LE);
        ByteBuffer readingsBuffer = ByteBuffer.allocate((1 + size) * Short.BYTES + readingBytes.length)
                .order(ByteOrder.LITTLE_ENDIAN).putShort(size);
        for (String reading: readingEntry.readings) {
            readingsBuffer.putShort((short)reading.length());
        }
        readingsBuffer.put(readingBytes);
        return new ReusableTake5Pair(readingEntry.word, readingsBuffer.array(), Short.BYTES);
    }
}
