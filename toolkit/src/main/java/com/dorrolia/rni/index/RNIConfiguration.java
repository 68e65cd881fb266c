package com.dorrolia.rni.index;

import com.dorrolia.internal.util.Openable;
import com.dorrolia.rni.index.internal.EquivalenceClasses;
import com.dorrolia.rni.index.internal.FullnameScoreOverride;
import com.dorrolia.rni.index.internal.LicenseChecker;
import com.dorrolia.rni.index.internal.StopPatterns;
import com.dorrolia.rni.index.internal.TokenScoreOverride;

import java.io.InputStream;
import java.util.Map;

/**
 * Provide an interface to replace certain configuration files.
 */
public final class RNIConfiguration {
    private RNIConfiguration() {
    }

    /**
     * Replace the default FullnameScoreOverride configuration.
     *
     * @param path The identity of the configuration.
     * @param dir The complete replacement set.
     */
    public static void replaceFullnameScoreOverrideConfiguration(String path,
            Map<String, Openable> dir) {
        // Each replace method hands the whole map over as the full replacement set; entries left
        // out of it are not merged from the defaults.
        FullnameScoreOverride.replaceConfiguration(path, dir);
    }

    /**
     * Replace the default TokenScoreOverride configuration.
     *
     * @param path The identity of the configuration.
     * @param dir The complete replacement set.
     */
    public static void replaceTokenScoreOverrideConfiguration(String path,
            Map<String, Openable> dir) {
        TokenScoreOverride.replaceConfiguration(path, dir);
    }

    /**
     * Replace the default StopPattern configuration.
     *
     * @param path The identity of the configuration.
     * @param dir The complete replacement set.
     */
    public static void replaceStopPatternsConfiguration(String path,
            Map<String, Openable> dir) {
        StopPatterns.replaceConfiguration(path, dir);
    }

    /**
     * Replace the default EquivalenceClasses configuration.
     *
     * @param path The identity of the configuration.
     * @param dir The complete replacement set.
     */
    public static void replaceEquivalenceClassesConfiguration(String path,
            Map<String, Openable> dir) {
        EquivalenceClasses.replaceConfiguration(path, dir);
    }

    /**
     * Set the license from a file.
     *
     * @param inputStream input file.
     */
    public static void setLicenseFile(InputStream inputStream) {
        // Every license call passes the fixed product id "RNI", so one license covers all callers
        // of this class.
        LicenseChecker.setLicenseFile(inputStream, "RNI");
    }

    /**
     * Set the license by explicitly passing in the license XML.
     *
     * @param licenseXML the XML for the license.
     */
    public static void setLicenseXML(String licenseXML) {
        // This is the alternative to setLicenseFile, taking the license XML as a string rather
        // than a stream.
        LicenseChecker.setLicenseXML(licenseXML, "RNI");
    }
}
