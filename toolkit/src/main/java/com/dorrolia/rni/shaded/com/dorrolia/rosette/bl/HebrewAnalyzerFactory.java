/*
 * Creates configured HebrewAnalyzer instances. The dictionary Data is loaded from the dictionary
 * directory once, on the first create call, and shared with every analyzer made afterward. Each
 * call checks the Hebrew license, reads the option strings, then sets up and initializes a new
 * analyzer.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.heb.Data;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.LicenseChecker;
import com.dorrolia.rosette.RosetteException;
import com.dorrolia.util.LanguageCode;

import java.nio.file.Path;
import java.util.Map;

class HebrewAnalyzerFactory {
    /**
     * Must be set before the first create, because Data is built from it only once; later changes
     * do not reload it.
     */
    private Path dictionaryDirectory;
    private Data data;
    private final LicenseChecker licenseChecker;
    private volatile boolean initialized;

    public enum Options {
        GUESS_PREFIXES, ROOTS
    }

    HebrewAnalyzerFactory(LicenseChecker licenseChecker) {
        this.licenseChecker = licenseChecker;
    }

    public static boolean isLanguageSupported(LanguageCode lang) {
        return lang == LanguageCode.HEBREW;
    }

    public void setDictionaryDirectory(Path dictionaryDirectory) {
        this.dictionaryDirectory = dictionaryDirectory;
    }

    public Path getDictionaryDirectory() {
        return this.dictionaryDirectory;
    }

    public synchronized HebrewAnalyzer create(Map<Options, String> options)
            throws RosetteException {
        if (!initialized) {
            synchronized (this) {
                if (!initialized) {
                    this.data = new Data(dictionaryDirectory);
                    initialized = true;
                }
            }
        }

        // license feature flags checked for Hebrew
        int flags = 513;

        // The license check runs on every create, after the data has been loaded.
        licenseChecker.getLicenseManager().checkLanguage(
                LanguageCode.HEBREW, flags, true);

        HebrewAnalyzer analyzer = new HebrewAnalyzer();

        boolean roots = false;
        // A missing ROOTS key leaves roots off. A missing GUESS_PREFIXES key gives null, which
        // Boolean.parseBoolean reads as false.
        if (options.containsKey(Options.ROOTS)) {
            roots = Boolean.parseBoolean(options.get(Options.ROOTS));
        }
        analyzer.setGuessPrefixes(Boolean.parseBoolean(options.get(Options.GUESS_PREFIXES)));
        analyzer.setIncludeRoots(roots);
        analyzer.setData(data);
        // Must follow the setters, since initialize reads data and guessPrefixes.
        analyzer.initialize();
        return analyzer;
    }
}
