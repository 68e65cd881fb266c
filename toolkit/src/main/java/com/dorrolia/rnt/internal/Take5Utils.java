package com.dorrolia.rnt.internal;

import com.dorrolia.rosette.internal.take5.Take5Dictionary;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.rosette.internal.take5.Take5Match;
import com.dorrolia.util.LanguageCode;

import java.io.FileInputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Utilities for use with Take5 dictionaries.
 */
public final class Take5Utils {

    /**
     * The Take5Utils class is not to be instantiated.
     */
    private Take5Utils() { }

    /**
     * Loads a T5dict as a Take5Dictionary.
     * @param dictPath Path to the T5dict.
     * @return The loaded Take5Dictionary.
     */
    public static Take5Dictionary loadT5dict(String dictPath) {
        // The mapped buffer stays valid after the stream and its channel are closed here, so the
        // dictionary can outlive this try block.
        try (FileInputStream fis = new FileInputStream(dictPath)) {
            FileChannel fc = fis.getChannel();
            final MappedByteBuffer mbb =
                    fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
            return new Take5Dictionary(mbb, fc.size());
        } catch (final Exception ex) {
            // Any failure, including a missing file or a mapping error, reaches the caller
            // unchecked with the original exception as its cause.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Gets the language-of-origin for key from dict e.g. from annotations like "native;;".
     * For instance, the annotation "native;;" for the Ukrainian person name "Єфімов" implies
     * that the language-of-origin is Ukrainian, whereas the annotation "foreign;eng;"
     * implies an English surname. So if Ukrainian is the nativeLang argument, then, given "Єфімов",
     * we would return Ukrainian, whereas for "Johnson/ны", we would return English.
     *
     * @param t5dict The Take5Dictionary.
     * @param key String key to look up.
     * @param nativeLang Native language.
     * @return Language of origin (default is English).
     */
    public static LanguageCode getLanguageOfOriginFromDict(Take5Dictionary t5dict,
                                                           String key,
                                                           LanguageCode nativeLang) {
        Take5Match match = t5dict.matchExact(key);

        // A key missing from the dictionary falls through to English.
        if (match != null) {
            try {
                // The value "foreign;eng;" splits to ["foreign", "eng"] because trailing empty
                // fields are dropped. Only the first field is checked, and the language code after
                // it is never read.
                String[] value =
                        match.getStringValue().split(";");

                // Any first field other than one ending in native or both gives English, and so
                // does an empty value, which splits to [""].
                if (value[0].endsWith("native") || value[0].endsWith("both")) {
                    return (nativeLang);
                }
            } catch (Take5Exception ex) {
                // empty
            }
        }

        return (LanguageCode.ENGLISH);
    }

}
