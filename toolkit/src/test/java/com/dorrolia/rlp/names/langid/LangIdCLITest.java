package com.dorrolia.rlp.names.langid;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LangIdCLITest {

    /** Runs LangIdCLI on the given lines and returns the lines it writes. */
    private static List<String> run(Path dir, String names, String... options) throws Exception {
        Path in = Files.writeString(dir.resolve("names.txt"), names);
        Path out = dir.resolve("languages.txt");
        List<String> args = new ArrayList<>(List.of(options));
        args.addAll(List.of("-root", System.getProperty("bt.root"), "-input", in.toString(),
            "-output", out.toString()));
        LangIdCLI.main(args.toArray(new String[0]));
        return Files.readAllLines(out);
    }

    @Test
    void writesTheLanguageOfUseOfEachName(@TempDir Path dir) throws Exception {
        // Arabic-script names go through the ara/fas/urd n-gram models; the others keep their
        // script's default.
        assertEquals(List.of("John Smith\teng", "محمد عبد الله\tara", "مهدی اکبر\tfas", "پرویز خان\turd",
            "Владимир Путин\trus"),
            run(dir, "John Smith\nمحمد عبد الله\nمهدی اکبر\nپرویز خان\nВладимир Путин\n"));
    }

    @Test
    void writesTheLanguageOfOriginOfEachName(@TempDir Path dir) throws Exception {
        // No origin model for Cyrillic: UNKNOWN. A katakana middle dot or long vowel mark marks an
        // English loan word.
        assertEquals(List.of("Владимир Путин\txxx", "マイケル・ジャクソン\teng"),
            run(dir, "Владимир Путин\nマイケル・ジャクソン\n", "-origin"));
    }
}
