package com.dorrolia.rni.index.internal;

import com.dorrolia.rni.index.ImpossibleNameContentException;
import com.dorrolia.rni.index.NormalizationResults;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.internal.CommonNameTranslators;
import com.dorrolia.rni.match.internal.RealWorldIdService;
import com.dorrolia.rnt.ITranslatable;

/**
 * Singleton-ized version of {@link StandardNameIndexHelper}.
 */
public class StandardNameIndexHelperSingleton {
    /**
     * Double-checked locking. The volatile flag is written after instance is assigned, so a thread
     * that reads it as true also sees the assigned instance.
     */
    private static volatile boolean initialized;
    private static StandardNameIndexHelperSingleton instance;

    private final CommonNameTranslators translators;
    private final RealWorldIdService idService;

    protected StandardNameIndexHelperSingleton() {
        // The license is checked before any translator or id service is built.
        LicenseChecker.checkLicense();
        translators = new CommonNameTranslators();
        idService = RealWorldIdService.get(null, null, null);
    }
    /**
     * Get the instance.
     * @return the instance
     */
    public static StandardNameIndexHelperSingleton getInstance() {
        if (!initialized) {
            synchronized (StandardNameIndexHelperSingleton.class) {
                if (!initialized) {
                    instance = new StandardNameIndexHelperSingleton();
                    initialized = true;
                }
            }
        }
        return instance;
    }

    /**
     * Complete a name object by adding in synonym, tags and real world id information, as configured.
     * @param n the name
     * @throws ImpossibleNameContentException if the name is composed entirely of whitespace
     */
    public void completeName(Name n) throws ImpossibleNameContentException {

        // "\s*" also matches the empty string, so empty data is rejected as well as
        // whitespace-only data.
        if (n.getData().matches("\\s*")) {
            throw new ImpossibleNameContentException(n.getData(),
                    "Cannot prepare a blank name for encoding.");
        }

        // Translation runs first, so the id lookup below sees the name as translate left it.
        translators.translate(n);
        // Real-world ids that are already set are kept. A lookup happens only when none are set.
        if (n.getRealWorldIds() == null) {
            n.setRealWorldIds(idService.findIds(n));
        }
    }

    /**
     * @param translatable name or name field
     * @param charNormalized the character-normalized text
     */
    public CommonNameTranslators.Results translate(ITranslatable translatable, String charNormalized, NormalizationResults normalizationResults) throws ImpossibleNameContentException {
        return translators.translate(translatable, charNormalized, normalizationResults);
    }
}
