/*
 * Wraps a user-supplied dictionary loaded by BasicTake5Dictionary so the segmenter can query it.
 * lookupExact reports whether the given span is an entry, and lookupLongest returns the length of
 * the longest entry matching at the offset. initialize runs the superclass initialization and then
 * checks the dictionary metadata before the dictionary is used.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.BasicTake5Dictionary;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.common.Dictionary;
import com.dorrolia.rosette.RosetteException;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.internal.take5.Take5Match;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Users may supply their own dictionaries in the segmentation component.
 */
public class SegmentationUserDictionary extends BasicTake5Dictionary implements Dictionary {
    private static final Logger LOG = LoggerFactory.getLogger(SegmentationUserDictionary.class);

    @Override
    public boolean lookupExact(char[] data, int offset, int length) {
        Take5Match match = dictionary.matchExact(data, offset, length);
        return match != null;
    }

    @Override
    public int lookupLongest(char[] data, int offset, int length) {
        Take5Match match = dictionary.matchLongest(data, offset, length);
        if (match == null) {
            return 0;
        }
        return match.getLength();
    }

    /** 
     * Initializes the dictionary and checks that its metadata marks it as a segmentation dictionary.
     * A lemma dictionary is rejected; a dictionary without a type only causes a warning.
     */
    @Override
    public void initialize() throws RosetteException {
        super.initialize();
        Map<String, String> metadata = dictionary.getMetadata();
        // Setting the system property IGNORE_DICT_TYPE to true skips the check; a !SEGMENTATION
        // key passes, a !TAGS key without it throws, and a dictionary with neither key is accepted
        // with only a warning.
        if (!Boolean.parseBoolean(System.getProperty("IGNORE_DICT_TYPE"))
                && metadata.get("!SEGMENTATION") == null) {
            String path = getDictionaryFile().toString();
            if (metadata.get("!TAGS") != null) {
                throw new RosetteRuntimeException("The dictionary path " + path
                        + " points to a lemma dictionary, but was used to initialize a segmentation dictionary.");
            }
            LOG.warn("Please update the dictionary binary at {} using the "
                    + "rbl-build-user-dictionary tool. Use \"-type segmentation\" "
                    + "if you are sure it is a segmentation dictionary.", path);
        }
    }
}
