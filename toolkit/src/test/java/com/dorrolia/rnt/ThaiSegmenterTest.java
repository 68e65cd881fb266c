/*
 * Builds two tiny Thai person-name dictionaries, one of given names and one of surnames, under a
 * temporary root directory. It then points the process-wide root setting at that directory and
 * segments a name equal to the single given name. The root setting is shared, so it is reset to
 * null in a finally block to keep it from leaking into other tests.
 */
package com.dorrolia.rnt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrolia.internal.util.Endian;
import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.rosette.internal.take5build.ReusableTake5Pair;
import com.dorrolia.rosette.internal.take5build.Take5Builder;
import com.dorrolia.rosette.internal.take5build.Take5BuilderFactory;
import com.dorrolia.rosette.internal.take5build.Take5Pair;
import com.dorrolia.shaded.com.google.common.io.Files;
import com.dorrolia.util.NEConstants;

import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThaiSegmenterTest {

    /**
     * Writes a one-entry dictionary to a file whose name is built from the kind and the platform's
     * endian string. The key maps to four zero bytes, and the data is in native byte order.
     */
    private static void writeDict(Path dir, String kind, String key) throws Exception {
        Take5Builder builder = new Take5BuilderFactory().order(ByteOrder.nativeOrder()).build();
        builder.newEntryPoint("main").loadContent(List.<Take5Pair>of(
                new ReusableTake5Pair(key, new byte[4], 4)).iterator());
        builder.buildToSink(Files.asByteSink(dir.resolve(
                "tha_PER_" + kind + "_" + Endian.getEndianString() + ".bin").toFile()));
    }

    @Test
    void nameThatIsExactlyOneGivenNameStaysOneSegment(@TempDir Path root) throws Exception {
        // This layout under the root must match the path the segmenter resolves for Thai
        // segmentation data.
        Path dir = root.resolve("rlpnc/data/rnt/ref/segmentation/tha");
        java.nio.file.Files.createDirectories(dir);
        writeDict(dir, "given", "สมชาย");
        // Surnames are stored reversed, as the segmenter matches them against the reversed text.
        writeDict(dir, "surname", new StringBuilder("ใจดี").reverse().toString());
        Pathnames.setBTRootDirectory(root.toString());
        try {
            SegmentationSpanResult result = new ThaiSegmenter().segment("สมชาย", NEConstants.NE_TYPE_PERSON);
            assertEquals("สมชาย", result.getSegmentedName());
            // A single span shows the name was not split, for example into a given-name part and a
            // surname part.
            assertEquals(1, result.getSpans().length);
        } finally {
            Pathnames.setBTRootDirectory(null);
        }
    }
}
