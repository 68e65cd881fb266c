/*
 * Loads three Take5 dictionaries from files under the overlay root directory and shares one loaded
 * set with every caller of getInstance. The nested holder's field is initialized only on the first
 * getInstance call, so the files are read then rather than when this class loads.
 */
package com.dorrolia.rnt;

import com.dorrolia.internal.util.Endian;
import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.rnt.internal.Take5Utils;
import com.dorrolia.rosette.internal.take5.Take5Dictionary;

class JpnEngSingleton {
    Take5Dictionary segT5;
    Take5Dictionary segT5Reverse;
    Take5Dictionary haniVariantsT5;

    JpnEngSingleton() {
        String btRoot = Pathnames.getOverlayRootDirectory();
        String endian = Endian.getEndianString();
        segT5 = Take5Utils.loadT5dict(btRoot + "/rlpnc/data/rnt/ref/segmentation/jpn/jpn_PER.bin");
        segT5Reverse = Take5Utils.loadT5dict(btRoot + "/rlpnc/data/rnt/ref/segmentation/jpn/jpn_PER_reverse.bin");
        // Only this path carries the endian string, so the variants file is chosen per byte order.
        haniVariantsT5 = Take5Utils.loadT5dict(btRoot + "/rlpnc/data/rnt/ref/Hani_jpn_variants_" + endian + ".bin");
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

    static final class LazyHolder {
        public static final JpnEngSingleton INSTANCE = new JpnEngSingleton();

        private LazyHolder() {
        }
    }

    /**
     * The JVM runs class initialization once, so concurrent first calls still build a single
     * instance.
     */
    static JpnEngSingleton getInstance() {
        return LazyHolder.INSTANCE;
    }
}
