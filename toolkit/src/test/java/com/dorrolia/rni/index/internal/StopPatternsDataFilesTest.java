package com.dorrolia.rni.index.internal;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.internal.util.Openable;
import com.dorrolia.names.util.DataFileConfiguration;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Stop patterns loaded through a {@code .datafiles} manifest or a replacement map. */
class StopPatternsDataFilesTest {

    /** Splits on spaces, lower-cased, in place of the Lucene analysis of the real subclasses. */
    private static final class SpaceStopPatterns extends AbstractStopPatterns {
        SpaceStopPatterns(DataFileConfiguration cfg) {
            super(cfg);
        }

        @Override
        List<String> normalizerTokenize(String data) {
            return Arrays.asList(data.toLowerCase(Locale.ROOT).split(" +"));
        }
    }

    @TempDir
    Path root;

    @Test
    void manifestFindsThePatternFilesAndAChangedFileIsOutOfDate() throws IOException {
        Files.createDirectories(root.resolve("stop/eng"));
        Files.write(root.resolve("stop/stop.datafiles"),
                "# stop patterns\nregexes_eng\teng/regexes.txt\nprefixes_eng\teng/prefixes.txt\n".getBytes(UTF_8));
        File regexes = Files.write(root.resolve("stop/eng/regexes.txt"), "\\bjr\\b\t1\n".getBytes(UTF_8)).toFile();
        Files.write(root.resolve("stop/eng/prefixes.txt"), "Mr\nDr John  # title\n".getBytes(UTF_8));
        DataFileConfiguration cfg = DataFileConfiguration.getConfiguration(root.toString(), "stop/stop.datafiles");
        SpaceStopPatterns stop = new SpaceStopPatterns(cfg);

        AbstractStopPatterns.Patterns eng = stop.loadPatterns("eng");
        assertEquals("smith", stop.stripSimplePrefix(eng, "dr john smith", new String[] {"dr", "john", "smith"},
                Pattern.compile(" ")));
        assertEquals("john smith", stop.stripComplexPattern(eng, "john jr smith", 1));
        assertNull(stop.stripComplexPattern(eng, "john jr smith", 2));
        AbstractStopPatterns.Patterns fra = stop.loadPatterns("fra");
        assertNull(fra.masterPatterns);
        assertTrue(fra.simplePrefixTokens.isEmpty());

        assertFalse(eng.outOfDate(cfg));
        assertTrue(regexes.setLastModified(regexes.lastModified() - 10_000));
        assertTrue(eng.outOfDate(cfg));
        assertFalse(stop.loadPatterns("eng").outOfDate(cfg));
    }

    @Test
    void replacementMapSuppliesTheData() throws IOException {
        Openable prefixes = () -> new ByteArrayInputStream("Mrs\n".getBytes(UTF_8));
        Map<String, Openable> dir = Collections.singletonMap("prefixes_eng", prefixes);
        SpaceStopPatterns stop = new SpaceStopPatterns(new DataFileConfiguration("replacement", dir));

        AbstractStopPatterns.Patterns eng = stop.loadPatterns("eng");
        assertNull(eng.masterPatterns);
        assertEquals(Collections.singleton(Collections.singletonList("mrs")), eng.simplePrefixTokens);
    }
}
