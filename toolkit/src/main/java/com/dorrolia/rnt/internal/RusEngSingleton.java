/*
 * Keeps one shared set of Russian–English resources: an RNTOperator loaded from a model file and
 * an LMClassifier initialized from a configuration file, both under the overlay root directory.
 * getInstance hands out the instance that the nested holder builds the first time it is
 * referenced. An IOException from either load becomes a RuntimeException, so a failed load
 * surfaces at the first getInstance call.
 */
package com.dorrolia.rnt.internal;

import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.rlp.names.hmm.RNTOperator;

import java.io.IOException;

public class RusEngSingleton {
    protected RNTOperator operator;
    protected LMClassifier lmClassifier;

    protected RusEngSingleton() {
        String btRoot =
                Pathnames
                .getOverlayRootDirectory();

        try {
            this.operator =
                    new RNTOperator(btRoot + "/rlpnc/data/rnt/ref/rus_eng/bt_rus_eng_model.txt", true);
        } catch (IOException ex) {
            throw new RuntimeException("Failed to initialize RNT component. Confirm your environment is set up correctly", ex);
        }

        this.lmClassifier =
                new LMClassifier();

        try {
            // The operator is loaded first, so if its model fails to load, the classifier is never
            // created.
            this.lmClassifier.initialize(btRoot + "/rlpnc/data/rnt/ref/rus_eng/classification/bt_rus_model_conf");
        } catch (IOException ex) {
            throw new RuntimeException("Failed to initialize LMClassifier. Confirm your conf file is set up correctly", ex);
        }
    }

    protected static final class LazyHolder {
        /**
         * Static initialization of the holder runs once, on first reference from getInstance, and
         * the JVM serializes it across threads.
         */
        public static final RusEngSingleton INSTANCE =
                new RusEngSingleton();

        private LazyHolder() {
            // intentional
        }
    }

    public static RusEngSingleton getInstance() {
        return (LazyHolder.INSTANCE);
    }
}
