package com.dorrolia.rni.addresses;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * AddressCLI through the libpostal stand-in (stubs/native/btjpojni.c). main always exits the JVM,
 * so it runs in a process of its own.
 */
class AddressCLITest {

    /** Runs AddressCLI with the settings that let it reach native code; output and stderr merged. */
    private static List<String> run(int expectedExit, String... args) throws Exception {
        String classPath = System.getProperty("java.class.path");
        if (AddressCLITest.class.getClassLoader() instanceof URLClassLoader loader) {
            for (URL url : loader.getURLs()) {
                classPath += File.pathSeparator + Path.of(url.toURI());
            }
        }
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfile.encoding=UTF-8", "-Dbt.immutable.properties=rlpnc/data/etc/immutable-addresses.properties",
                "-cp", classPath, AddressCLI.class.getName()));
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(expectedExit, p.waitFor(), output);
        return List.of(output.split("\\R"));
    }

    @Test
    void printsTheExpansionAndComponentsOfItsExamples() throws Exception {
        assertEquals(List.of(" -- make expander --", " -- make another expander --", " -- expand --",
                "-> quatre vingt douze ave des champs-élysées",
                " -- first example --", "part: The Book Club 100-106 Leonard St", "part: Shoreditch", "part: London",
                "part: Greater London", "part: EC2A 4RH", "part: United Kingdom",
                " -- second example --", "part: 12 Example Rd; Springfield MA 01101", " -- done --"),
                run(0, System.getProperty("bt.root")));
    }

    @Test
    void withoutRootPrintsUsage() throws Exception {
        assertEquals(List.of("Wrong number of arguments.", "Usage: addresscli [<options>] <bt_root>"), run(64));
    }
}
