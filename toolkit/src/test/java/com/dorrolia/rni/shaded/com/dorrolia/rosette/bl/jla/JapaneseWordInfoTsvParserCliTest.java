/*
 * Round-trips Japanese word-info rows through the TSV-to-binary CLI and reads the output back as a
 * JapaneseTake5Dictionary. One test checks longest and exact lookups, including several entries
 * under one key and an optional decomposition pattern. The other checks the pooled findAllMatches
 * overload, which fills caller-supplied info and entry arrays.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.Take5DictionaryX;
import com.dorrolia.rosette.internal.take5.Take5DictionaryBuilder;

import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JapaneseWordInfoTsvParserCliTest {

    /** Runs the CLI on a TSV of the given rows and reads its output back. */
    private static JapaneseTake5Dictionary dictionaryOf(Path dir, String rows) throws Exception {
        Path tsv = dir.resolve("words.tsv");
        Path bin = dir.resolve("words.bin");
        Files.writeString(tsv, "key\tpos\tsubpos\tconjug\tflags\tdecompPattern\n" + rows, StandardCharsets.UTF_8);
        JapaneseWordInfoTsvParserCli.main(new String[] {"-input", tsv.toString(), "-output", bin.toString()});

        // The file is mapped read-only, and the mapping stays usable after the channel closes,
        // which returning from inside the try relies on.
        try (FileChannel channel = FileChannel.open(bin)) {
            return new JapaneseTake5Dictionary(new Take5DictionaryX(
                    new Take5DictionaryBuilder(channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size())).build()), 0, false);
        }
    }

    @Test
    void writesADictionaryThatTheWordInfoReaderAnswersFrom(@TempDir Path dir) throws Exception {
        // 東京 appears twice, as NC with pattern 1,1 and as V with none; 京 alone is a separate key.
        JapaneseTake5Dictionary dictionary = dictionaryOf(dir, "東京\tNC\t\t\t\t1,1\n東京\tV\t\t\t\t\n京\tNC\t\t\t\t\n");
        // The longest key from offset 0 within 東京都 is 東京, two chars long, since 東京都 itself is not
        // a key.
        JapaneseWordInfo info = dictionary.findLongest("東京都".toCharArray(), 0, 3, null);
        assertEquals(2, info.wordLength);
        assertEquals(2, info.entries.size());
        assertEquals(JapaneseLexcode.e_POS_NC, info.entries.get(0).pos);
        // The pattern "1,1" is stored as the bytes 1 and 1, while an empty column gives null
        // rather than an empty array.
        assertArrayEquals(new byte[] {1, 1}, info.entries.get(0).decompPattern);
        assertEquals(JapaneseLexcode.e_POS_V, info.entries.get(1).pos);
        assertNull(info.entries.get(1).decompPattern);
        // 東 is only a prefix of a key here, so an exact lookup finds nothing.
        assertNull(dictionary.findExact("東".toCharArray(), 0, 1, null));
    }

    @Test
    void pooledLookupFillsConsecutiveEntrySlots(@TempDir Path dir) throws Exception {
        // Both 東 and 東京 match at offset 0, giving 1 + 2 = 3 entries spread over two infos.
        JapaneseTake5Dictionary dictionary = dictionaryOf(dir, "東\tNC\t\t\t\t\n東京\tNC\t\t\t\t\n東京\tV\t\t\t\t\n");
        JapaneseWordInfo[] infos = {new JapaneseWordInfo(), new JapaneseWordInfo()};
        JapaneseWordInfo.Entry[] entries = {new JapaneseWordInfo.Entry(), new JapaneseWordInfo.Entry(), new JapaneseWordInfo.Entry()};
        // This one-slot array is an out-parameter holding the next free index in entries, advanced
        // as slots are used.
        int[] nextEntry = {0};
        // The result is the number of infos filled: 2, one for each matching key length.
        assertEquals(2, dictionary.findAllMatches("東京".toCharArray(), 0, 2, 10, null, infos, 0, entries, nextEntry));
        assertEquals(3, nextEntry[0]);
        assertEquals(3, infos[0].entries.size() + infos[1].entries.size());
    }
}
