/*
 * Loads three Take5 dictionaries, for forward and reversed person-name segmentation and for Hani
 * variant lookup, from fixed paths under the BT root directory, and shares them through one lazily
 * created instance. The constructor does all the loading, and the getters only hand back the
 * stored dictionaries.
 */
package com.dorrolia.rnt;

import com.dorrolia.internal.util.Endian;
import com.dorrolia.rnt.internal.Take5Utils;
import com.dorrolia.rosette.internal.take5.Take5Dictionary;
import com.dorrolia.util.Pathnames;

/**
 * This class holds the singleton Takes used by the Japanese-to-English
 * segmenter. It defers as much work as possible until needed.
 */
class JpnEngSingleton {

    // Take5 dictionaries that permit identifying names.
    Take5Dictionary segT5;
    Take5Dictionary segT5Reverse;
    Take5Dictionary haniVariantsT5;

    JpnEngSingleton() {
        String btRoot = new Pathnames().getBTRootDirectory();
        String endian = Endian.getEndianString();

        String segT5FullPath = btRoot + "/rlpnc/data/rnt/ref/segmentation/jpn/jpn_PER.bin";
        segT5 = Take5Utils.loadT5dict(segT5FullPath);

        String segT5ReverseFullPath = btRoot + "/rlpnc/data/rnt/ref/segmentation/jpn/jpn_PER_reverse.bin";
        segT5Reverse = Take5Utils.loadT5dict(segT5ReverseFullPath);

        // Unlike the two segmentation files, the variants file name includes the platform's endian
        // string, so a different file is picked per byte order.
        String haniVariantsT5FullPath = btRoot + "/rlpnc/data/rnt/ref/Hani_jpn_variants_" + endian + ".bin";
        haniVariantsT5 = Take5Utils.loadT5dict(haniVariantsT5FullPath);
    }

    Take5Dictionary getSegmentationDictionary() {
        return segT5;
    }

    Take5Dictionary getReverseSegmentationDictionary() {
        return segT5Reverse;
    }

    Take5Dictionary getHaniVariantsDictionary() {
        return haniVariantsT5;
    }

    /**
     * The JVM initializes this holder only on the first getInstance call, and it does so once even
     * with concurrent callers. That delays loading the dictionaries until they are needed.
     */
    static final class LazyHolder {
        public static final JpnEngSingleton INSTANCE = new JpnEngSingleton();

        private LazyHolder() {
        }
    }

    static JpnEngSingleton getInstance() {
        return JpnEngSingleton.LazyHolder.INSTANCE;
    }
}
