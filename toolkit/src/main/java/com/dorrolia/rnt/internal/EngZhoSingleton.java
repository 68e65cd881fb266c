package com.dorrolia.rnt.internal;

import com.dorrolia.internal.util.Endian;
import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.rlp.names.hmm.RNTOperator;
import com.dorrolia.rosette.internal.take5.Take5Dictionary;

import java.io.IOException;

/**
 * This holds the expensive resources used by the EngZhoTranslators. Since these are final and can be shared, a single
 * instance is created for use by all EngZhoTranslators.
 */
public final class EngZhoSingleton {

    /**
     * Eager initialization: the resources load when the class is initialized. A load failure
     * surfaces as ExceptionInInitializerError from the first use.
     */
    private static final EngZhoSingleton INSTANCE = new EngZhoSingleton();

    final Take5Dictionary pinyinT5;
    final RNTOperator operator;

    private EngZhoSingleton() {
        final String overlayRoot = Pathnames.getOverlayRootDirectory();
        final String endian = Endian.getEndianString();
        // The file name includes the platform byte-order string, so a file for the running
        // endianness must exist.
        pinyinT5 = Take5Utils.loadT5dict(
                String.format("%s/rlpnc/data/rnt/ref/latn_zho/pinyin_hani_%s.bin", overlayRoot, endian));

        try {
            operator = new RNTOperator(overlayRoot + "/rlpnc/data/rnt/ref/latn_zho/bt_latn_zho_model.txt", true);
        } catch (IOException e) {
            throw new RuntimeException(
                    "Failed to initialize RNT component. Confirm your environment is set up correctly", e);
        }
    }

    public static EngZhoSingleton getInstance() {
        return INSTANCE;
    }

    public RNTOperator getOperator() {
        return operator;
    }

    public Take5Dictionary getPinyinT5() {
        return pinyinT5;
    }
}
