/*
 * Runs the command-line entry point on a one-line input file in a temporary directory and checks
 * that a bad run ends with an exception instead of blocking. Each call sits inside a 30-second
 * preemptive timeout, so a hang fails the test rather than stalling the build. The cause or the
 * message then shows which failure ended the run.
 */
package com.dorrolia.rnt;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.dorrolia.rosette.RosetteNoLicenseException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.ExecutionException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RNTCLITest {

    @Test
    void refusedLicenceEndsTheRunInsteadOfStallingTheWarmUp(@TempDir Path dir) throws Exception {
        Path in = Files.writeString(dir.resolve("names.txt"), "Smith\n");
        String[] args = {"-root", System.getProperty("bt.root"), "-in", in.toString(),
            "-srcScr", "Latn", "-srcLang", "eng", "-targScr", "Cyrl", "-targLang", "rus"};
        // The licence refusal comes out wrapped in an ExecutionException, so the type is checked
        // on its cause and not on the thrown exception.
        ExecutionException e = assertTimeoutPreemptively(Duration.ofSeconds(30),
            () -> assertThrows(ExecutionException.class, () -> RNTCLI.main(args)));
        assertInstanceOf(RosetteNoLicenseException.class, e.getCause());
    }

    @Test
    void lineWithAnUnknownScriptCodeEndsTheRunInsteadOfHanging(@TempDir Path dir) throws Exception {
        // The arguments give only the target script and language, so the source script is read
        // from the line, where Latm is not a known script code.
        Path in = Files.writeString(dir.resolve("names.txt"), "Latm\teng\tFOLK\tCyrl\trus\tNATIVE\tSmith\tPERSON\n");
        String[] args = {"-root", System.getProperty("bt.root"), "-in", in.toString(),
            "-targScr", "Cyrl", "-targLang", "rus"};
        IllegalArgumentException e = assertTimeoutPreemptively(Duration.ofSeconds(30),
            () -> assertThrows(IllegalArgumentException.class, () -> RNTCLI.main(args)));
        // The message must name the offending code so the bad input line can be found.
        assertTrue(e.getMessage().contains("Latm"));
    }
}
