package com.dorrolia.rni.index;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrolia.internal.util.Openable;
import com.dorrolia.rni.index.internal.AddressStopPatterns;
import com.dorrolia.rni.match.address.AddressField;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;
import org.junit.jupiter.api.Test;

class AddressStringNormalizerTest {

    @Test
    void capitalizedStopWordIsStrippedBeforeLowercasing() {
        Openable prefixes = () -> new ByteArrayInputStream("Attn\n".getBytes(UTF_8));
        AddressStopPatterns.replaceConfiguration(null, Collections.singletonMap("prefixes_house", prefixes));
        try {
            assertEquals(Arrays.asList("acme", "corp"),
                AddressStringNormalizer.normalizeAndTokenize("Attn Acme Corp", AddressField.HOUSE));
        } finally {
            AddressStopPatterns.replaceConfiguration(null, null);
        }
    }
}
