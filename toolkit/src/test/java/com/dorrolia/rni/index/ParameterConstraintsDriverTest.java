package com.dorrolia.rni.index;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.RuntimeParameterException;
import com.dorrolia.rni.index.internal.CachedLicence;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * ParameterConstraintsDriver reads the settings under the data root, overlays -config and prints them.
 */
class ParameterConstraintsDriverTest {
    private static final String ROOT = System.getProperty("bt.root", "../root");

    /**
     * Constraints without the name-scoring checks and final-bias tuning, which need translation
     * data for many languages that the root does not ship.
     */
    public static class SettingsOnly extends ParameterConstraints {
        @Override
        protected void defineChecks() {
        }

        @Override
        protected List<String> checkFinalBias(boolean updateValues) {
            return List.of();
        }
    }

    @AfterEach
    void restore() throws Exception {
        ParameterProfile.clearConfig();
        CachedLicence.rniValidUntil(null);
    }

    @Test
    void printsSettingsWithConfigOverlay(@TempDir Path dir) throws Throwable {
        Path config = Files.writeString(dir.resolve("config.yaml"),
                "any:\n  deletionScore: 0.35\neng_eng_PERSON:\n  finalBias: 1.2\n");
        CachedLicence.rniValidUntil(new Date(Long.MAX_VALUE));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            ParameterConstraintsDriver.main(new String[] {"-root", ROOT, "-config", config.toString(),
                "-quiet", "-constraintClass", SettingsOnly.class.getName()});
        } finally {
            System.setOut(stdout);
        }
        List<String> lines = List.of(out.toString(StandardCharsets.UTF_8).split("\\R"));
        assertEquals("# Parameter settings:", lines.get(0));
        assertTrue(lines.contains("deletionScore = 0.35"), lines.toString());
        assertTrue(lines.contains("eng_eng_PERSON.finalBias = 1.2"), lines.toString());
        // Settings the scorer read at construction keep the defaults of parameter_defs.yaml.
        assertTrue(lines.contains("engEngFastMode = true"), lines.toString());
    }

    @Test
    void unknownParameterInConfigIsRejected(@TempDir Path dir) throws Exception {
        Path config = Files.writeString(dir.resolve("config.yaml"), "any:\n  noSuchParameter: 1\n");
        RuntimeParameterException e = assertThrows(RuntimeParameterException.class, () ->
                ParameterConstraintsDriver.main(new String[] {"-root", ROOT, "-config", config.toString()}));
        assertEquals("Parameter not found: noSuchParameter", e.getCause().getMessage());
    }

    @Test
    void missingRootIsReported() throws Exception {
        // main exits the JVM on a missing root, so it runs in a process of its own.
        String classPath = System.getProperty("java.class.path");
        if (getClass().getClassLoader() instanceof URLClassLoader loader) {
            for (URL url : loader.getURLs()) {
                classPath += File.pathSeparator + Path.of(url.toURI());
            }
        }
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath, ParameterConstraintsDriver.class.getName())
                .redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(64, p.waitFor());
        assertEquals("Please use -root or define the bt.root system property.", output.trim());
    }
}
