package com.dorrolia.rlp.names.langid.loo;

import com.dorrolia.rlp.names.langid.ILanguageIdentifier;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

/**
 * Identifies a name's language of origin based on the name's orthography. Router to specific script
 * models: Latn names go to the Latin model, Kana names to the Kana model. All other scripts are not
 * recognized and result in Unknown being returned.
 * 
 * The model can be instantiated via getInstance().
 */
public final class LanguageOfOriginIdentifier implements ILanguageIdentifier {

    /**
     * Both models load when the singleton is first built. If a load fails, the error surfaces from
     * LazyHolder's class initialization, and later getInstance calls fail with
     * NoClassDefFoundError.
     */
    private final LatinLOOModelDetector latinLOOModelDetector = new LatinLOOModelDetector();
    private final KanaLOOModelDetector kanaLOOModelDetector = new KanaLOOModelDetector();

    private LanguageOfOriginIdentifier() {
        // hidden
    }

    /**
     * Holder for the lazily initialized singleton.
     */
    protected static final class LazyHolder {
        public static final LanguageOfOriginIdentifier INSTANCE = new LanguageOfOriginIdentifier();
        private LazyHolder() {
        }
    }

    /**
     * Obtain the singleton instance of the class
     * 
     * @return the instance of the class
     */
    public static LanguageOfOriginIdentifier getInstance() {
        // The JVM initializes LazyHolder only once, on the first call, so the instance is built
        // lazily without explicit locking.
        return LazyHolder.INSTANCE;
    }

    /**
     * Identify a name's language of origin.
     * 
     * @param script the ISO 15924 script of the name to be identified
     * @param entityType the name's entity type
     * @param name the name to be analyzed
     * @return the language of origin as a LanguageCode enum; LanguageCode.UNKNOWN if no match
     */
    @Override
    public LanguageCode identifyLanguage(ISO15924 script, int entityType, String name) {
        // Each detector repeats its own script check, but only Latn and Kana reach them from here.
        if (script == ISO15924.Latn) {
            return latinLOOModelDetector.identifyLanguage(script, entityType, name);
        } else if (script == ISO15924.Kana) {
            return kanaLOOModelDetector.identifyLanguage(script, entityType, name);
        } else {
            return LanguageCode.UNKNOWN;
        }
    }
}
