/*
 * Checks that a tokenizer given a null reader after initialization returns null from next. The
 * ten-second preemptive timeout makes a loop that waits for input fail the test instead of
 * hanging.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import org.junit.jupiter.api.Test;

class GenericTokenizerTest {

    @Test
    void noReaderEndsTheInput() {
        GenericTokenizer tokenizer = new GenericTokenizer();
        tokenizer.initialize();
        tokenizer.setReader(null);
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertNull(tokenizer.next()));
    }
}
