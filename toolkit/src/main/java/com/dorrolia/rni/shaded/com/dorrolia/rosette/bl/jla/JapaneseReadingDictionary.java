/*
 * Looks up readings for Japanese words in one or more Take5 dictionaries, where each payload holds
 * a list of reading strings. getReadings tries its sources in order: the per-character path when
 * byCharacter is set, then a direct katakana-to-hiragana conversion, then a whole-surface
 * dictionary lookup, then a lookup of the lemma with the surface's inflected tail spliced in. When
 * all of these fail it falls back to per-character readings. readingsToTake5Payload writes
 * payloads and getPayloadBuffer decodes them, so the two must agree on layout. Stored readings may
 * contain '-' and '.' markers, which every path except the raw one strips.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.ITake5Dictionary;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.rosette.internal.take5.Take5Match;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntArrayList;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntList;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JapaneseReadingDictionary extends ReadingDictionary {
    /**
     * When true, getReadings skips every dictionary lookup and goes straight to per-character
     * readings.
     */
    private final boolean byCharacter;

    JapaneseReadingDictionary(List<ITake5Dictionary> take5, boolean byCharacter, boolean separateSyllables, char separator) {
        super(take5, separateSyllables, separator);
        this.byCharacter = byCharacter;
        // Each dictionary gets skip bits derived from the middle-dot separator set before any
        // lookup runs.
        for (ITake5Dictionary t5d : take5) {
            t5d.setSkipBits(LookupOptions.skipBytesForSet(LanguageSupport.MIDDLE_DOT_SEPARATORS));
        }
    }

    public List<String> getReadings(String surface, String lemma) {
        if (byCharacter) {
            return getReadingsByCharacter(surface);
        }

        // A surface made only of katakana letters and middle dots is answered without a
        // dictionary; null means some other character was found.
        List<String> kataResult = maybeGetKatakanaReading(surface);
        if (kataResult != null) {
            return kataResult;
        }

        // Markers are stripped here; null means no dictionary matched the whole surface.
        List<String> readings = mainGetReadings(surface, true);
        if (readings == null) {
            readings = inflectionGetReadings(surface, lemma);
        }
        if (readings == null) {
            return getReadingsByCharacter(surface);
        }

        return readings;
    }

    private List<String> inflectionGetReadings(String surface, String lemma) {
        if (lemma == null) {
            return null;
        }

        // The lemma's readings keep their markers, since '-' marks where the surface's own ending
        // is spliced in.
        List<String> lemmaReadings = mainGetReadings(lemma, false);
        if (lemmaReadings == null) {
            return null;
        }

        // Length of the common prefix of surface and lemma; for example, surface "XYz" and lemma
        // "XYw" give 2.
        final int shorterLen = Math.min(surface.length(), lemma.length());
        int prefixLen = 0;
        while (prefixLen < shorterLen) {
            if (surface.charAt(prefixLen) != lemma.charAt(prefixLen)) {
                break;
            } else {
                prefixLen++;
            }
        }

        List<String> results = new ArrayList<String>(lemmaReadings.size());
        for (String lemmaReading : lemmaReadings) {
            StringBuilder stringBuilder = new StringBuilder();
            // Characters are copied until the first '-', dropping any '.'; at '-' the surface text
            // after the common prefix is appended and the rest of the reading is discarded. With
            // lemma reading "ab-cd" and the prefix of 2 above, this yields "abz"; a reading
            // without '-' is kept whole minus its dots.
            for (char c: lemmaReading.toCharArray()) {
                if (c == '-' || c == '.') {
                    if (c == '-') {
                        stringBuilder.append(surface, prefixLen, surface.length());
                        break;
                    }
                } else {
                    stringBuilder.append(c);
                }
            }
            results.add(stringBuilder.toString());
        }

        return results;
    }

    /**
     * Returns null when no dictionary matches text, otherwise one string per reading in payload
     * order. It is package-private so the walker can dump raw readings with markers kept.
     */
    List<String> mainGetReadings(String text, boolean removeSpecialCharacters) {
        // One-slot holder that lookup fills with the dictionary that produced the match, so the
        // payload is read from that same dictionary.
        final ITake5Dictionary[] t5d = new ITake5Dictionary[1];
        final Take5Match match = lookup(text.toCharArray(), 0, text.length(), t5d);
        boolean found = match != null;
        if (!found) {
            return null;
        }

        IntList lengths = new IntArrayList();
        final CharBuffer readingsBuffer = getPayloadBuffer(t5d[0], match, lengths);
        List<String> results = new ArrayList<>(lengths.size());
        for (int x = 0; x < lengths.size(); x++) {
            // getPayloadBuffer has already consumed the lengths, so each get takes exactly one
            // reading's chars and leaves the buffer at the start of the next.
            char[] chars = new char[lengths.getInt(x)];
            readingsBuffer.get(chars);
            if (removeSpecialCharacters) {
                StringBuilder stringBuilder = new StringBuilder();
                for (char c: chars) {
                    if (c != '-' && c != '.') {
                        stringBuilder.append(c);
                    }
                }
                results.add(stringBuilder.toString());
            } else {
                results.add(new String(chars));
            }
        }

        return results;
    }

    /**
     * The layout is one char holding the reading count, one char per reading holding its length,
     * then all reading chars back to back; ["ab", "c"] becomes 2, 2, 1, 'a', 'b', 'c'. Counts and
     * lengths are cast to char, so they must lie in 0..65535.
     */
    static Take5Payload readingsToTake5Payload(List<String> readings, ByteOrder order) {
        Take5Payload take5Payload = new Take5Payload(order);
        take5Payload.write((char) readings.size());
        for (String reading : readings) {
            take5Payload.write((char) reading.length());
        }
        for (String reading : readings) {
            take5Payload.write(reading);
        }
        return take5Payload;
    }

    private static CharBuffer getPayloadBuffer(ITake5Dictionary take5Dictionary, Take5Match match,
                                               IntList putCountsHere) {
        // A read-only view leaves the shared dictionary buffer's position untouched; the order is
        // copied because new ByteBuffer views start big-endian.
        final ByteBuffer tmp = take5Dictionary.getData().asReadOnlyBuffer();
        tmp.order(take5Dictionary.getData().order());
        try {
            tmp.position(match.getOffsetValue());
        } catch (Take5Exception e) {
            // The checked lookup failure is rethrown as an unchecked runtime exception.
            throw new RosetteRuntimeException(e);
        }
        // Slicing puts the match's payload at index 0, so the char view begins at the count.
        final ByteBuffer payload = tmp.slice();
        payload.order(take5Dictionary.getData().order());
        final CharBuffer buffer = payload.asCharBuffer();
        // The list is cleared first so counts from an earlier call never mix in; the returned
        // buffer sits at the first char of the first reading.
        putCountsHere.clear();
        int nreadings = buffer.get();
        for (int x = 0; x < nreadings; x++) {
            putCountsHere.add(buffer.get());
        }
        return buffer;
    }

    private static List<String> maybeGetKatakanaReading(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (!JapaneseLanguageSupport.isKatakanaLetter(text.charAt(i)) && !LanguageSupport.isMiddleDotCharacter(text.charAt(i))) {
                return null;
            }
        }

        return getKatakanaReading(text);
    }

    /**
     * Non-katakana characters, which here can only be middle dots, are dropped and each katakana
     * letter is mapped to hiragana, giving a single reading.
     */
    private static List<String> getKatakanaReading(String text) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if (JapaneseLanguageSupport.isKatakanaLetter(text.charAt(i))) {
                stringBuilder.append(Character.toString(JapaneseLanguageSupport.katakanaToHiragana(text.charAt(i))));
            }
        }

        return Collections.singletonList(stringBuilder.toString());
    }

    @Override
    protected void addReadings(List<String> readingsList, ITake5Dictionary[] dict, Take5Match match, boolean isFirstSyllable) {
        StringBuilder readingBuilder = new StringBuilder();
        if (match != null) {
            IntList lengths = new IntArrayList();
            final CharBuffer payload = getPayloadBuffer(dict[0], match, lengths);
            int readingLength = lengths.getInt(0);
            for (int y = 0; y < readingLength; y++) {
                final char rc = payload.get();
                if (rc == '-' || rc == '.') {
                    continue;
                } else {
                    readingBuilder.append(rc);
                }
            }
           readingsList.add(readingBuilder.toString());
        }
    }
}
