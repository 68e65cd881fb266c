/*
 * Loads three translation rule texts, one Han-to-CTC and two CTC-to-Han, from classpath resources
 * once at class initialization and keeps each as a single string for package use.
 */
package com.dorrolia.rnt;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * Provide the rules for Han->CTC and CTC->Han translation.
 */
public final class CTCHanRules {

    static final String ZHO_CTC_RULES = loadRules("com/dorrolia/rni/match/internal/han_to_ctc_rules.txt");
    static final String CTC_ZHO_TRADITIONAL_RULES = loadRules("com/dorrolia/rni/match/internal/ctc_to_han_traditional_rules.txt");
    static final String CTC_ZHO_SIMPLIFIED_RULES = loadRules("com/dorrolia/rni/match/internal/ctc_to_han_simplified_rules.txt");

    private CTCHanRules() {
    }

    private static String loadRules(String resourcePath) {
        StringBuilder sb = new StringBuilder(145000);
        try (InputStream stream = CTCHanRules.class.getClassLoader().getResourceAsStream(resourcePath)) {
            if (stream == null) {
                return null;
            }
            try (Scanner scanner = new Scanner(stream, StandardCharsets.UTF_8)) {
                if (scanner.ioException() != null) {
                    throw scanner.ioException();
                }
                // The \\A delimiter makes next() return the whole stream as one token; an empty
                // resource makes next() throw NoSuchElementException, while a missing one already
                // returned null above.
                sb.append(scanner.useDelimiter("\\A").next());
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return sb.toString();
    }

}
