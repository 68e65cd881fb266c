package com.dorrolia.rni.index.internal;

import com.dorrolia.rni.index.ImpossibleNameContentException;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.internal.CommonNameTranslators;
import com.dorrolia.rni.match.internal.RealWorldIdService;

/**
 * Singleton holding the name translators and real-world id service used to complete names.
 */
public class StandardNameIndexHelperSingleton {
    private final RealWorldIdService idService;
    private final CommonNameTranslators translators;

    /**
     * Volatile flag for double-checked locking. instance is written before the flag is set, so a
     * thread that sees the flag as true also sees the constructed instance.
     */
    private static volatile boolean initialized;
    private static StandardNameIndexHelperSingleton instance;
  
    /**
     * The license is checked before any translator or id service is created, so a failed check
     * leaves no instance behind.
     */
    protected StandardNameIndexHelperSingleton() {
        LicenseChecker.checkLicense();
        translators = new CommonNameTranslators();
        idService = RealWorldIdService.get(null);
    }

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
     * Adds transliterations, and RWIs if the name has none yet.
     * @param n transliteration and RWIs added to this Name in place
     * @throws ImpossibleNameContentException if the name data is empty or white spaces only.
     */
    public void completeName(Name n) throws ImpossibleNameContentException {
        // The pattern must match the whole string, so an empty name or one of only whitespace is
        // rejected before any translation work.
        if (n.getData().matches("\\s*")) {
            throw new ImpossibleNameContentException(n.getData(),
                    "Cannot prepare a blank name for encoding.");
        }
        translators.translate(n);
        // Real-world ids already present are kept. Ids are looked up only after translation, so
        // the lookup sees the added transliterations.
        if (n.getRealWorldIds() == null) {
            n.setRealWorldIds(idService.findIds(n));
        }
    }
  }
