/*
 * Feeds TSV text through TSVFile.iterate, using a StringReader, the source name "test", a column
 * count and "#" as the comment marker. It checks what lines are skipped, how fields are trimmed,
 * and how a wrong column count is reported.
 */
package com.dorrolia.names.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class TSVFileTest {

    private static List<TSVFile.Line> read(String text, int columns) throws IOException {
        List<TSVFile.Line> lines = new ArrayList<>();
        // "test" is the source name that the error message in the second test reports.
        TSVFile.iterate(new StringReader(text), "test", columns, "#").forEach(lines::add);
        return lines;
    }

    @Test
    void skipsByteOrderMarkBlankAndCommentLinesAndTrimsFields() throws IOException {
        List<TSVFile.Line> lines = read("\ufeffa\t b \n   \n# only a comment\nc\td # trailing\n", 2);
        assertEquals(2, lines.size());
        assertArrayEquals(new String[] {"a", "b"}, lines.get(0).getData());
        assertArrayEquals(new String[] {"c", "d"}, lines.get(1).getData());
        // Skipped lines still count, so the second line kept reports its position, 4.
        assertEquals(4, lines.get(1).getLineNumber());
    }

    @Test
    void wrongColumnCountNamesTheLine() {
        TSVFile.ReadException e = assertThrows(TSVFile.ReadException.class, () -> read("a\tb\nc\n", 2));
        // The message gives the columns found, the count expected, the 1-based line and the source
        // name.
        assertEquals("Found 1 columns (expected 2) on line 2 of test.", e.getMessage());
    }
}
