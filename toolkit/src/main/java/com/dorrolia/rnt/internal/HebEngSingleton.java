/*
 * Holds one shared Hebrew-English RNT model, loaded from a fixed path under the Pathnames root the
 * first time getInstance is called. The nested holder's class initialization makes that load
 * happen once, and an IOException becomes a RuntimeException.
 */
package com.dorrolia.rnt.internal;

import com.dorrolia.rlp.names.hmm.RNTOperator;
import com.dorrolia.names.internal.Pathnames;

import java.io.IOException;

public class HebEngSingleton {

    protected RNTOperator operator;

    protected HebEngSingleton() {
        String btRoot = new Pathnames().getBTRootDirectory();

        assert operator == null;

        try {
            operator = new RNTOperator(btRoot + "/rlpnc/data/rnt/ref/heb_eng/bt_heb_eng_model.txt", true);
        } catch (IOException e) {
            throw new RuntimeException("Failed to initialize RNT component. Confirm your environment is set up correctly", e);
        }
    }

    protected static final class LazyHolder {
        public static final HebEngSingleton INSTANCE = new HebEngSingleton();
        private LazyHolder() { }
    }

    public static HebEngSingleton getInstance() {
        return LazyHolder.INSTANCE;
    }
}
