/*
 * Helpers that load a Take5 dictionary file and derive a language of origin from its entries.
 */
package com.dorrolia.rnt.internal;

import com.dorrolia.rosette.internal.take5.Take5Dictionary;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.rosette.internal.take5.Take5Match;
import com.dorrolia.util.LanguageCode;

import java.io.FileInputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public final class Take5Utils {
    private Take5Utils() { }

    /**
     * Any failure, including a missing file, is rethrown unchecked. Closing the stream on exit
     * does not invalidate the mapped buffer that the dictionary keeps.
     */
    public static Take5Dictionary loadT5dict(String dictPath) {
        try (
            FileInputStream fis = new FileInputStream(dictPath);
        )
        {
            FileChannel fc = fis.getChannel();
            // The whole file is mapped as a single read-only buffer.
            MappedByteBuffer mbb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
            return new Take5Dictionary(mbb, fc.size());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns nativeLang only when the key matches exactly and the first ';'-separated field of
     * its value ends in "native" or "both", as in "x_both;y". No match, any other value or a
     * Take5Exception yields ENGLISH.
     */
    public static LanguageCode getLanguageOfOriginFromDict(Take5Dictionary t5dict, String key, LanguageCode nativeLang) {
        Take5Match match = t5dict.matchExact(key);
        if (match != null) {
            try {
                String[] value = match.getStringValue().split(";");
                if (value[0].endsWith("native") || value[0].endsWith("both")) {
                    return nativeLang;
                }
            } catch (Take5Exception e) {
                // Ignored; falls back to English below.
            }
        }
        return LanguageCode.ENGLISH;
    }
}
