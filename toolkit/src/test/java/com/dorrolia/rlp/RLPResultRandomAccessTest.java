/*
 * Builds an RLPResultRandomAccess over a null argument whose getResultData answers from fixed
 * buffers, and checks that the named entity built from them keeps one confidence per token.
 */
package com.dorrolia.rlp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.dorrolia.util.LanguageCode;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.IntBuffer;
import org.junit.jupiter.api.Test;

class RLPResultRandomAccessTest {

    @Test
    void entityKeepsItsTokenConfidences() {
        // "John Smith" is one entity over tokens 0 and 1, with one confidence per token.
        RLPResultRandomAccess access = new RLPResultRandomAccess(null) {
            @Override
            public Object getResultData(int resultType) {
                switch (resultType) {
                case RLPConstants.NAMED_ENTITY: return IntBuffer.wrap(new int[] {0, 2, 1});
                // One confidence per token of the entity, in token order: 0.9 for "John", 0.8 for
                // "Smith".
                case RLPConstants.NAMED_ENTITY_TOKEN_CONFIDENCE: return DoubleBuffer.wrap(new double[] {0.9, 0.8});
                // Start and end pairs into the raw text: "John" runs from 0 to 4 and "Smith" from
                // 5 to 10.
                case RLPConstants.TOKEN_OFFSET: return IntBuffer.wrap(new int[] {0, 4, 5, 10});
                case RLPConstants.NORMALIZED_TOKEN: return new String[] {"John", "Smith"};
                case RLPConstants.RAW_TEXT: return CharBuffer.wrap("John Smith");
                // Any other result type is absent and answers null.
                default: return null;
                }
            }

            @Override
            public LanguageCode getDetectedLanguage() {
                return LanguageCode.ENGLISH;
            }
        };
        // The first entity's confidences come back in the order the buffer gave them.
        assertArrayEquals(new double[] {0.9, 0.8}, access.getNamedEntities(false)[0].getTokenConfidenceScores());
    }
}
