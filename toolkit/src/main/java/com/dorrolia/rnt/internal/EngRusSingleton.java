/*
 * Loads the en-ru language-of-origin dictionary and decoding model a single time and shares that
 * one instance. EngRusTranslator reads the two protected fields directly. getInstance touches the
 * nested holder, whose static initializer runs the protected constructor, so the files are read on
 * the first getInstance call rather than when this class loads.
 */
package com.dorrolia.rnt.internal;

import com.dorrolia.internal.util.Endian;
import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.rlp.names.hmm.RNTOperator;
import com.dorrolia.rosette.internal.take5.Take5Dictionary;

import java.io.IOException;

/**
 * This organizes the resources needed for an en-ru translator. These are shared among EngRusTranslators through a
 * lazily created single instance.
 */
public class EngRusSingleton {
    protected Take5Dictionary looT5dict;
    protected RNTOperator operator;

    protected EngRusSingleton() {
        String btRoot = Pathnames.getOverlayRootDirectory();
        assert operator == null;
        final String endian = Endian.getEndianString();
        // The string from Endian.getEndianString is part of the file name, so each byte order
        // loads its own binary dictionary.
        final String dictPath = btRoot + "/rlpnc/data/rnt/ref/latn_rus/rus_origin_" + endian + ".bin";
        this.looT5dict = Take5Utils.loadT5dict(dictPath);

        try {
            this.operator = new RNTOperator(btRoot + "/rlpnc/data/rnt/ref/latn_rus/bt_latn_rus_model.txt", true);
        } catch (IOException e) {
            // The failed model load is rethrown unchecked inside the holder's static initializer.
            // The first getInstance call then fails with ExceptionInInitializerError, and later
            // calls cannot retry the load.
            throw new RuntimeException(
                    "Failed to initialize RNT component. Confirm your environment is set up correctly", e);
        }
    }

    protected static final class LazyHolder {
        public static final EngRusSingleton INSTANCE = new EngRusSingleton();

        private LazyHolder() {

        }
    }

    public static EngRusSingleton getInstance() {
        return EngRusSingleton.LazyHolder.INSTANCE;
    }
}
