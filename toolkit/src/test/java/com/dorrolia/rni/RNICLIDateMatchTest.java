package com.dorrolia.rni;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrolia.rni.index.internal.CachedLicence;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RNICLIDateMatchTest {

    /** Runs RNICLI match in date mode on one match set and returns the report's lines. */
    private static List<String> match(Path dir, String dates) throws Exception {
        Path query = Files.writeString(dir.resolve("dates.txt"), "#Start match set\n" + dates);
        Path report = dir.resolve("report.txt");
        CachedLicence.rniValidUntil(new Date(Long.MAX_VALUE));
        try {
            RNICLI.main(new String[] {"match", "-dateMode", "-root", System.getProperty("bt.root"),
                "-query", query.toString(), "-report", report.toString()});
        } finally {
            CachedLicence.rniValidUntil(null);
        }
        return Files.readAllLines(report);
    }

    @Test
    void matchesEveryPairOfDatesInAMatchSet(@TempDir Path dir) throws Exception {
        assertEquals(List.of("1\t2\t1.0\t1.0\t1957-01-23\t matched \t1957-01-23",
            "1\t3\t0.6399999999999999\t1.0\t1957-01-23\t matched \t1957-MM-DD",
            "2\t3\t0.6399999999999999\t1.0\t1957-01-23\t matched \t1957-MM-DD"),
            match(dir, "1957-01-23\nJanuary 23, 1957\n1957\n"));
    }

    @Test
    void centuryLessDatesAcrossTheTurnOfACenturyAreOneDayApart(@TempDir Path dir) throws Exception {
        // 12/31/99 lies one day before 01/01/00, so the time distance scores as for 1999-12-31
        // and 2000-01-01, not as for dates two years apart.
        assertEquals(List.of("1\t2\t0.665485421810506\t1.0\tYY99-12-31\t matched \tYY00-01-01"),
            match(dir, "12/31/99\n01/01/00\n"));
    }

    /** Runs RNICLI create then query in date mode and returns the report's lines. */
    private static List<String> createAndQuery(Path dir, String in, String query) throws Exception {
        Path inFile = Files.writeString(dir.resolve("in.txt"), in);
        Path queryFile = Files.writeString(dir.resolve("query.txt"), query);
        Path report = dir.resolve("report.txt");
        String root = System.getProperty("bt.root");
        String index = dir.resolve("index").toString();
        CachedLicence.rniValidUntil(new Date(Long.MAX_VALUE));
        try {
            RNICLI.main(new String[] {"create", "-dateMode", "-root", root, "-index", index, "-in", inFile.toString()});
            RNICLI.main(new String[] {"query", "-dateMode", "-root", root, "-index", index,
                "-query", queryFile.toString(), "-report", report.toString()});
        } finally {
            CachedLicence.rniValidUntil(null);
        }
        return Files.readAllLines(report);
    }

    @Test
    void createAndQuerySkipLinesOfTabsOnly(@TempDir Path dir) throws Exception {
        assertEquals(List.of("1\t1\t1.0\t1.0\t1957-01-23\t matched \t1957-01-23"),
            createAndQuery(dir, "1957-01-23\n\t\t\n1960\n", "\t\n1957-01-23\n"));
    }

    @Test
    void queryReturnsEveryMatchUpToTheDefaultLimit(@TempDir Path dir) throws Exception {
        assertEquals(6, createAndQuery(dir, "1957-01-23\n".repeat(6), "1957-01-23\n").size());
    }
}
