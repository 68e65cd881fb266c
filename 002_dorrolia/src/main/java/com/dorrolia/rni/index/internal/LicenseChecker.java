package com.dorrolia.rni.index.internal;

import com.dorrolia.rosette.RosetteCorruptLicenseException;
import com.dorrolia.rosette.RosetteNoLicenseException;
import com.dorrolia.rosette.internal.misc.LManager;
import com.dorrolia.util.Pathnames;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 *
 * Checks if the license contains RNI and RNT
 *
 */
public final class LicenseChecker {

    private LicenseChecker() {
    }
    // Can be replaced through setLicensePath.
    private static String licensePath = new Pathnames().getBTRootDirectory() + "/rlp/rlp/licenses/rlp-license.xml";

    /**
     * These flags only ever go from false to true, except in setLicensePath. Once a flag is set,
     * the matching check returns without reading the file again.
     */
    private static boolean validLicense;
    private static boolean validLicenseRNT;

    /**
     *
     * checks to see if you have a valid name matching license.
     *
      */
    public static synchronized void checkLicense() {
        // Every method here is synchronized on the class, so the flag check and the load that may
        // set it cannot interleave between threads.
        if (!validLicense) {
            try {
                // The stream is read once, as soon as the LManager is built from it.
                setLicenseFile(new FileInputStream(licensePath), "RNI");
            } catch (FileNotFoundException e) {
                throw new RosetteNoLicenseException("Missing License for RNI. " + e);
            }
        }
    }

    /**
     *
     * checks to see if you have a valid name translation license.
     *
      */
    public static synchronized void checkLicenseRNT() {
        if (!validLicenseRNT) {
            try {
                setLicenseFile(new FileInputStream(licensePath), "RNT");
            } catch (FileNotFoundException e) {
                throw new RosetteNoLicenseException("Missing License for RNT. " + e);
            }
        }
    }

    public static synchronized void setLicensePath(String licensePath) {
        LicenseChecker.licensePath = licensePath;
        // Both flags are cleared so that the next check rereads the license from the new path.
        validLicense = false;
        validLicenseRNT = false;
    }

    /**
     * Takes input file as the chosen target to load license from
     * @param inputStream  -- inputStream of the license.
     * @param target -- should be either "RNT" or "RNI". No other value will work.
     */
    public static synchronized void setLicenseFile(InputStream inputStream, String target) { // NOPMD avoid throwing raw exceptions
        // try catch to turn the cryptic number format into a clear corrupt exception.
        try {
            LManager lm = new LManager(inputStream);
            // RNI accepts either a GNM or an RNI feature, for backwards compatibility; RNT needs the RNT feature
            if (target.equals("RNI") && (lm.checkFeature("GNM", 0, false) || lm.checkFeature("RNI", 0, true))) {
                validLicense = true;
            } else if (target.equals("RNT") && lm.checkFeature("RNT", 0, true)) {
                validLicenseRNT = true;
            } else {
                // A failed check throws and leaves the flag unchanged, so the next check tries
                // again.
                throw new RosetteNoLicenseException("Issue finding " + target + " license.");
            }
        } catch (NumberFormatException e) {
            // A NumberFormatException from parsing is reported as a corrupt license rather than a
            // missing one.
            throw new RosetteCorruptLicenseException("License is corrupt.");
        }
    }

    /**
     * Takes input file as a XML String to load license from
     * @param licenseXML  -- XML String of License
     * @param target -- should be either "RNT" or "RNI". No other value will work.
     */
    public static synchronized void setLicenseXML(String licenseXML, String target) { // NOPMD avoid throwing raw exceptions
     // try catch to turn the cryptic number format into a clear corrupt exception.
        try {
            // This performs the same feature checks as setLicenseFile, but parses the license from
            // an XML string instead of a stream.
            LManager lm = new LManager(licenseXML);
            // RNI accepts either a GNM or an RNI feature, for backwards compatibility; RNT needs the RNT feature
            if (target.equals("RNI") && (lm.checkFeature("GNM", 0, false) || lm.checkFeature("RNI", 0, true))) {
                validLicense = true;
            } else if (target.equals("RNT") && lm.checkFeature("RNT", 0, true)) {
                validLicenseRNT = true;
            } else {
                throw new RosetteNoLicenseException("Issue finding " + target + " license.");
            }
        } catch (NumberFormatException e) {
            throw new RosetteCorruptLicenseException("License is corrupt.");
        }
    }

}
