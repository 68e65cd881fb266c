/*
 * Runs RLP.main as from the command line. A property names the output file, "--lang en" sets the
 * language, and the environment and context definitions come from under the bt.root system
 * property, followed by the input file; the output holds one token per line.
 */
package com.dorrolia.rlp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * RLP main through the stand-in engine (stubs/native/btrlpjni.c), with the environment and context
 * definitions under the data root.
 */
class RLPTest {

    @Test
    void writesTheTokensOfTheInput(@TempDir Path dir) throws Exception {
        // Path.of throws NullPointerException when the bt.root property is not set.
        Path etc = Path.of(System.getProperty("bt.root"), "rlp", "rlp", "etc");
        // A double space, a tab, an empty line and a CRLF ending all yield no empty token in the
        // expected list.
        Path in = Files.writeString(dir.resolve("in.txt"), "The quick  brown\tfox\n\njumps\r\n");
        Path out = dir.resolve("tokens.txt");
        RLP.main(new String[] {"--prop", "output", out.toString(), "--lang", "en",
            etc.resolve("rlp-environment.xml").toString(), etc.resolve("rlp-context.xml").toString(), in.toString()});
        assertEquals(List.of("The", "quick", "brown", "fox", "jumps"), Files.readAllLines(out));
    }
}
