/*
 * Writes a tiny Hebrew inflection dictionary into a temp directory, points a HebrewAnalyzer at it,
 * and checks the analyses of four tokens: a prefixed dictionary word, an ambiguous word, a Latin
 * word, and an unknown prefixed word. The file must exist before the analyzer is given its data
 * and initialized, and only then is analyze called.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrolia.internal.util.Endian;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.heb.Data;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.HebrewAnalysisX;
import com.dorrolia.rosette.internal.take5build.ReusableTake5Pair;
import com.dorrolia.rosette.internal.take5build.Take5Builder;
import com.dorrolia.rosette.internal.take5build.Take5BuilderFactory;
import com.dorrolia.rosette.internal.take5build.Take5Pair;
import com.dorrolia.shaded.com.google.common.io.Files;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HebrewAnalyzerTest {

    /**
     * Encodes the value as UTF-16 chars in native byte order, two bytes per char, so a 3-char
     * string takes 6 bytes.
     */
    private static Take5Pair entry(String key, String value) {
        ByteBuffer bytes = ByteBuffer.allocate(value.length() * 2).order(ByteOrder.nativeOrder());
        bytes.asCharBuffer().put(value);
        return new ReusableTake5Pair(key, bytes.array(), 2);
    }

    @Test
    void splitsPrefixesOffDictionaryWordsAndLeavesOtherWordsUnknown(@TempDir Path dir) throws Exception {
        // Records as ConvertToT5Format writes them: part of speech, lemma (field 3), root (field 6).
        Take5Builder builder = new Take5BuilderFactory().order(ByteOrder.nativeOrder()).build();
        // The second value holds two records split by U+E000, which gives "ספר" both a noun and a
        // verb analysis.
        builder.newEntryPoint("main").loadContent(List.of(
                entry("בית", "noun|||בית|||בית|||m"),
                entry("ספר", "noun|||ספר|||ספר|||m \uE000verb|||ספר|||ספר|||m")).iterator());
        // The file name carries the endianness string, which matches the native order the builder
        // wrote in.
        builder.buildToSink(Files.asByteSink(dir.resolve("dinflections-" + Endian.getEndianString() + ".bin").toFile()));

        HebrewAnalyzer analyzer = new HebrewAnalyzer();
        analyzer.setData(new Data(dir));
        // Prefix guessing is on, so the unknown prefixed word at index 3 still gets its prefixes
        // split off.
        analyzer.setGuessPrefixes(true);
        analyzer.initialize();
        List<Token> tokens = List.of(new Token("והבית"), new Token("ספר"), new Token("house"), new Token("ולבלב"));
        analyzer.analyze(tokens);

        // The prefixes ו and ה are stripped in reading order and the rest is found in the
        // dictionary, so the lemma is the bare word.
        HebrewAnalysisX house = (HebrewAnalysisX) tokens.get(0).getAnalyses()[0];
        assertEquals("בית", house.getLemma());
        assertEquals("noun", house.getPartOfSpeech());
        assertEquals(List.of("ו", "ה"), house.getPrefixes());
        assertEquals(2, tokens.get(1).getAnalyses().length);
        assertEquals("verb", tokens.get(1).getAnalyses()[1].getPartOfSpeech());
        // A word absent from the dictionary keeps its own text as its lemma and gets the part of
        // speech "unknown".
        assertEquals("house", tokens.get(2).getAnalyses()[0].getLemma());
        assertEquals("unknown", tokens.get(2).getAnalyses()[0].getPartOfSpeech());
        // An unknown word with prefixes gets them guessed: "and" + "to" + an unknown rest.
        HebrewAnalysisX guess = (HebrewAnalysisX) tokens.get(3).getAnalyses()[0];
        assertEquals(List.of("ו", "ל"), guess.getPrefixes());
        assertEquals("preposition", guess.getPartOfSpeech());
    }
}
