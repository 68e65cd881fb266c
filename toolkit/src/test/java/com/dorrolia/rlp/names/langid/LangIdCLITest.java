package com.dorrolia.rlp.names.langid;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LangIdCLITest {

    @Test
    void writesTheLanguageOfUseOfEachName(@TempDir Path dir) throws Exception {
        Path in = Files.writeString(dir.resolve("names.txt"), "John Smith\nمحمد علي\nВладимир Путин\n");
        Path out = dir.resolve("languages.txt");
        LangIdCLI.main(new String[] {"-root", System.getProperty("bt.root"), "-input", in.toString(),
            "-output", out.toString()});
        assertEquals(List.of("John Smith\teng", "محمد علي\tara", "Владимир Путин\trus"), Files.readAllLines(out));
    }
}
