/*
 * Adds one Chinese word three times with different tags, then checks the byte record the builder
 * keeps for it, read as little-endian ints.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.udd;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrolia.util.LanguageCode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import org.junit.jupiter.api.Test;

class XlaSegmentationUserDictionaryLineBuilderTest {

    @Test
    void aWordAddedThreeTimesKeepsItsRecordsInLine() throws Exception {
        XlaSegmentationUserDictionaryLineBuilder builder = new XlaSegmentationUserDictionaryLineBuilder(LanguageCode.CHINESE);
        builder.add("北京", "noun");
        builder.add("北京", "place");
        builder.add("北京", "verb");
        // 13 ints is 1 count plus 3 records of 4 ints each.
        IntBuffer ints = ByteBuffer.wrap(builder.items.get("北京").getValue()).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
        // The count, then pos, subpos, 1 and pattern length 0 for each of the three records.
        assertEquals(13, ints.remaining());
        assertEquals(3, ints.get(0));
        // Index 9 is the pos of the third record (1 + 2·4), and its value is 1 << 18.
        assertEquals(1 << 18, ints.get(9));
    }
}
