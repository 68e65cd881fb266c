/*
 * Checks that a DataFileConfiguration notices an edited manifest. The manifest is written and
 * loaded once, then rewritten with a later modification time, after which outOfDate reports true
 * for the old version and both lookup and iterate see the new entries.
 */
package com.dorrolia.names.util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The reload rule that override tables rest on (TokenScoreOverride.get rebuilds when out of date). */
class DataFileConfigurationTest {

    @TempDir
    Path root;

    private static List<String> keys(DataFileConfiguration cfg) {
        List<String> keys = new ArrayList<>();
        // Collects group 2 of each match, the second three-letter code, so the key "eng_spa" gives
        // "spa".
        cfg.lookup(Pattern.compile("([a-z]{3})_([a-z]{3})")).forEach(r -> keys.add(r.getMatch().group(2)));
        return keys;
    }

    @Test
    void editedManifestIsReadAgainAndMakesTheConfigurationOutOfDate() throws IOException {
        Path manifest = root.resolve("overrides.datafiles");
        Files.write(manifest, "eng_spa\teng_spa.txt\n".getBytes(UTF_8));
        DataFileConfiguration cfg = DataFileConfiguration.getConfiguration(root.toString(), "overrides.datafiles");
        assertEquals(List.of("spa"), keys(cfg));
        long version = cfg.getVersion();
        assertFalse(cfg.outOfDate(version));

        Files.write(root.resolve("eng_fra.txt"), "Bill\tWilliam\n".getBytes(UTF_8));
        Files.write(manifest, "eng_spa\teng_spa.txt\neng_fra\teng_fra.txt\neng_spa_PERSON\tx.txt\n".getBytes(UTF_8));
        // setLastModified takes milliseconds, and the version is compared against that time, so
        // moving the time 10,000 ms past the version makes the manifest newer even when both
        // writes fall in the same clock tick.
        assertTrue(manifest.toFile().setLastModified(version + 10_000));
        assertTrue(cfg.outOfDate(version));
        // The manifest has been read again: "fra" now appears, and the third entry,
        // eng_spa_PERSON, adds no key to this list.
        assertEquals(List.of("fra", "spa"), keys(cfg));
        // Reads the file named by the eng_fra entry with two columns and "#" comments, so column 1
        // of its first line is "William".
        assertEquals("William", cfg.iterate("eng_fra", 2, "#").iterator().next().getData()[1]);
    }
}
