/*
 * Loads the phonetic and lexemic Take5 dictionaries used by ZhoZhoHanziTokenScorer from fixed
 * paths under the overlay root directory, picking the file that matches the platform byte order.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.internal.util.Endian;
import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.rnt.internal.Take5Utils;
import com.dorrolia.rosette.internal.take5.Take5Dictionary;

import lombok.Getter;

/**
 * Holds the data loaded for the ZhoZhoHanziTokenScorer analyzer.
 */
public final class ZhoZhoSingleton {
    @Getter Take5Dictionary phonoDict;
    @Getter Take5Dictionary lexemicDict;

    ZhoZhoSingleton() {
        String btRoot = Pathnames.getOverlayRootDirectory();
        String endian = Endian.getEndianString();
        phonoDict = Take5Utils.loadT5dict(btRoot + "/rlpnc/data/rnm/ref/Hani_zh_" + endian + ".bin");
        lexemicDict = Take5Utils.loadT5dict(btRoot + "/rlpnc/data/rnm/ref/Hani_zh_lexemic_" + endian + ".bin");
    }

    public static ZhoZhoSingleton getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * INSTANCE is built when this holder class is first initialized, on the first getInstance
     * call, so both dictionaries load once and only when first needed.
     */
    static final class LazyHolder {
        public static final ZhoZhoSingleton INSTANCE = new ZhoZhoSingleton();
        private LazyHolder() {}
    }
}
