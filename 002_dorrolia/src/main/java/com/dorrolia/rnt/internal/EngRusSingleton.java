/*
 * Holds one shared English-Russian setup: a Take5 dictionary of name origins and an RNT model,
 * both loaded from fixed paths under the root directory that Pathnames reports. The nested holder
 * class builds the instance the first time getInstance is called, and class initialization runs
 * that construction once.
 */
package com.dorrolia.rnt.internal;

import com.dorrolia.internal.util.Endian;
import com.dorrolia.rlp.names.hmm.RNTOperator;
import com.dorrolia.rosette.internal.take5.Take5Dictionary;
import com.dorrolia.util.Pathnames;

import java.io.IOException;

public class EngRusSingleton {
    protected Take5Dictionary looT5dict;
    protected RNTOperator operator;

    protected EngRusSingleton() {
        String btRoot = new Pathnames().getBTRootDirectory();

        assert operator == null;

        String endian = Endian.getEndianString();

        // The file name includes the platform's endian string, so the file matching the current
        // byte order is loaded.
        String dictPath = btRoot + "/rlpnc/data/rnt/ref/latn_rus/rus_origin_" + endian + ".bin";
        looT5dict = Take5Utils.loadT5dict(dictPath);

        try {
            operator = new RNTOperator(btRoot + "/rlpnc/data/rnt/ref/latn_rus/bt_latn_rus_model.txt", true);
        } catch (IOException e) {
            throw new RuntimeException("Failed to initialize RNT component. Confirm your environment is set up correctly", e);
        }
    }

    protected static final class LazyHolder {
        public static final EngRusSingleton INSTANCE = new EngRusSingleton();
        private LazyHolder() { }
    }

    public static EngRusSingleton getInstance() {
        return LazyHolder.INSTANCE;
    }
}
