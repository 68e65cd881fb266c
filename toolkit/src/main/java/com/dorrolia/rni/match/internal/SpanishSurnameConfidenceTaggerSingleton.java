/*
 * Provides one shared Spanish surname confidence tagger. The constructor loads a dictionary and a
 * categorizer model from fixed paths under the overlay root and stores them in the inherited
 * t5dict and confidenceCat fields. The two-argument isTokenSurname then passes the fixed
 * "surnames" category to the inherited three-argument lookup. The instance is created by
 * LazyHolder's static initializer, which the JVM runs once, on the first getInstance call.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.rnt.internal.Take5Utils;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal.CategorizerFactory;
import com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal.CategorizerOption;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;

public class SpanishSurnameConfidenceTaggerSingleton extends NameTypeConfidenceTagger {
    /**
     * Category name passed to the inherited lookup by the two-argument isTokenSurname.
     */
    private static final String TCAT_SURNAME_CATEGORY = "surnames";

    protected SpanishSurnameConfidenceTaggerSingleton() {
        final String btRoot = Pathnames.getOverlayRootDirectory();
        // Both data paths hang off the overlay root read once at construction, so the root must be
        // configured before the first getInstance call.
        final String path = btRoot + "/" + "rlpnc/data/rnm/ref/tagger_dicts/spa_name_confidence.bin";
        t5dict = Take5Utils.loadT5dict(path);
        // Only the CONFIDENCE option is requested from the categorizer factory.
        final EnumSet<CategorizerOption> categorizerOptions = EnumSet.of(CategorizerOption.CONFIDENCE);
        final String catPath = btRoot + "/" + "rlpnc/data/rnm/ref/tagger_dicts/spa_id_model";
        try {
            // The IOException is wrapped in an unchecked exception because it escapes a class
            // initializer: the first getInstance call then fails with ExceptionInInitializerError,
            // and later calls fail with NoClassDefFoundError.
            confidenceCat = CategorizerFactory.newInstance(new File(catPath).toPath(), categorizerOptions);
        } catch (IOException e) {
            throw new RosetteRuntimeException("SpanishSurnameConfidenceTaggerSingleton encountered IOException ", e);
        }
    }

    /**
     * Convenience method that uses the "surnames" category for the TCAT lookup.
     */
    public boolean isTokenSurname(final String token, final double threshold) {
        return isTokenSurname(token, threshold, TCAT_SURNAME_CATEGORY);
    }

    /**
     * Holder class used in initializing singleton.
     */
    protected static final class LazyHolder {
        /**
         * Create singleton instance.
         */
        public static final SpanishSurnameConfidenceTaggerSingleton INSTANCE = new SpanishSurnameConfidenceTaggerSingleton();

        /**
         * Private constructor.
         */
        private LazyHolder() {
        }
    }

    /**
     * @return The singleton instance
     */
    public static SpanishSurnameConfidenceTaggerSingleton getInstance() {
        return LazyHolder.INSTANCE;
    }
}
