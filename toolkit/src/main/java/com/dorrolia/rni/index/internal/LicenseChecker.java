/*
 * Loads a license from the file at licensePath, an InputStream or an XML string, checks that it
 * grants the feature for a target of "RNI" or "RNT", and caches that target's expiration date in a
 * static field. A null cached date means the target has not yet passed, so the check methods read
 * the file only until one check succeeds, and setLicensePath clears both caches to force a
 * re-read. Failures are reported only through the three license exception types, and every method
 * that touches the shared static state is synchronized on the class.
 */
package com.dorrolia.rni.index.internal;

import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.rosette.RosetteCorruptLicenseException;
import com.dorrolia.rosette.RosetteExpiredLicenseException;
import com.dorrolia.rosette.RosetteNoLicenseException;
import com.dorrolia.rosette.internal.misc.LManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;

/**
 * Check that the license passes all the right checks.
 */
public final class LicenseChecker {
    /**
     * The largest possible Date, used as the perpetual-license sentinel that isLicensePerpetual
     * compares against.
     */
    private static final Date PERPETUAL_LICENSE_DATE = new Date(Long.MAX_VALUE);
    /**
     * Epoch date that LManager's expiration lookups are compared with to mean the feature is not
     * licensed; for RNI it triggers the fallback to the GNM feature.
     */
    private static final Date FEATURE_NOT_LICENSED_DATE = Date.from(Instant.EPOCH);

    private static String licensePath =
            Pathnames.getBTRootDirectory() + "/rlp/rlp/licenses/rlp-license.xml";
    /**
     * Stays null until an RNI check succeeds, and null is what tells checkLicense to read the
     * license file again.
     */
    private static Date validRNILicenseExpirationDate;
    private static Date validRNTLicenseExpirationDate;

    private LicenseChecker() {
    }

    /** Find and check a RNI license. */
    public static synchronized void checkLicense() {
        // A failing check throws and leaves the field null, so the next call retries instead of
        // caching the failure.
        if (validRNILicenseExpirationDate == null) {
            try {
                setLicenseFile(new FileInputStream(licensePath), "RNI");
            } catch (FileNotFoundException e) {
                throw new RosetteNoLicenseException("Missing License for RNI. " + e);
            }
        }
    }

    /** Find and check a RNT license. */
    public static synchronized void checkLicenseRNT() {
        if (validRNTLicenseExpirationDate == null) {
            try {
                setLicenseFile(new FileInputStream(licensePath), "RNT");
            } catch (FileNotFoundException e) {
                throw new RosetteNoLicenseException("Missing License for RNT. " + e);
            }
        }
    }

    /**
     * Set the license path and clear the cached expiration dates.
     * @param licensePath the path
     */
    public static synchronized void setLicensePath(String licensePath) {
        LicenseChecker.licensePath = licensePath;
        LicenseChecker.validRNILicenseExpirationDate = null;
        LicenseChecker.validRNTLicenseExpirationDate = null;
    }

    /**
     * A NumberFormatException raised while building or checking the license is reported as a
     * corrupt license; other exceptions pass through unchanged.
     */
    public static synchronized void setLicenseFile(InputStream inputStream, String target) {
        try {
            LManager lm = new LManager(inputStream);
            setLicense(lm, target);

        } catch (NumberFormatException e) {
            throw new RosetteCorruptLicenseException("License is corrupt.");
        }
    }

    public static synchronized void setLicenseXML(String licenseXML, String target) {
        try {
            LManager lm = new LManager(licenseXML);
            setLicense(lm, target);
        } catch (NumberFormatException e) {
            throw new RosetteCorruptLicenseException("License is corrupt.");
        }
    }

    private static void setLicense(LManager lm, String target) {
        if (target.equals("RNI")) {
            // The RNI target passes if either the RNI or the GNM feature checks out.
            if (lm.checkFeature("RNI", 0, false) || lm.checkFeature("GNM", 0, false)) {
                setValidRNILicenseExpirationDate(lm);
            } else {
                throwLicenseError(target, lm);
            }
        } else if (target.equals("RNT")) {
            if (lm.checkFeature("RNT", 0, false)) {
                setValidRNTLicenseExpirationDate(lm);
            } else {
                throwLicenseError(target, lm);
            }
        } else {
            // Any target other than "RNI" or "RNT" ends in throwLicenseError, which throws the
            // generic not-found error for it.
            throwLicenseError(target, lm);
        }
    }

    private static void setValidRNILicenseExpirationDate(LManager lm) {
        Date rniExpirationDate = lm.getFeatureExpiration("RNI", 0, false);
        // Example: if the RNI feature's expiration is the epoch date, the cached date becomes the
        // GNM feature's expiration instead.
        if (rniExpirationDate.equals(FEATURE_NOT_LICENSED_DATE)) {
            validRNILicenseExpirationDate = lm.getFeatureExpiration("GNM", 0, false);
        } else {
            validRNILicenseExpirationDate = rniExpirationDate;
        }
    }

    private static void setValidRNTLicenseExpirationDate(LManager lm) {
        validRNTLicenseExpirationDate = lm.getFeatureExpiration("RNT", 0, false);
    }

    private static void throwLicenseError(String target, LManager lm) {
        Date expiration;
        if (target.equals("RNI")) {
            expiration = lm.getFeatureExpiration("RNI", 0, false);
            if (expiration.equals(FEATURE_NOT_LICENSED_DATE)) {
                expiration = lm.getFeatureExpiration("GNM", 0, false);
            }
        } else if (target.equals("RNT")) {
            expiration = lm.getFeatureExpiration("RNT", 0, false);
        } else {
            throw new RosetteNoLicenseException("Issue finding " + target + " license.");
        }
        // Only a real date (not null, epoch or perpetual) that lies before now is reported as
        // expired; every other failure, including a future date, gets the generic not-found error.
        if (expiration != null &&
                !expiration.equals(FEATURE_NOT_LICENSED_DATE) &&
                !expiration.equals(PERPETUAL_LICENSE_DATE)) {
            if (expiration.before(new Date())) {
                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss z");
                String formattedExpirationDate = sdf.format(expiration);
                // isLimitedEdition returns true as written, so expired licenses get the trial
                // message.
                if (isLimitedEdition()) {
                    throw new RosetteExpiredLicenseException(String.format("Trial %s license has expired (%s). " +
                            "Contact Acme Software sales to upgrade to the full version.",
                            target, formattedExpirationDate));
                } else {
                    throw new RosetteExpiredLicenseException(String.format("%s license has expired (%s). " +
                            "Contact Acme Software sales to renew the %s license.", target, formattedExpirationDate, target));
                }
            } else {
                throw new RosetteNoLicenseException("Issue finding " + target + " license.");
            }
        } else {
            throw new RosetteNoLicenseException("Issue finding " + target + " license.");
        }
    }

    public static boolean isLimitedEdition() {
        boolean limitedEdition = true;
        return limitedEdition;
    }

    public static synchronized Date getExpirationDate() {
        checkLicense();
        checkLicenseRNT();
        // Both checks above either throw or leave both fields non-null; on equal dates before() is
        // false, so the RNT date is returned.
        return (validRNILicenseExpirationDate.before(validRNTLicenseExpirationDate))
                ? validRNILicenseExpirationDate : validRNTLicenseExpirationDate;
    }

    public static synchronized boolean isLicensePerpetual() {
        Date expirationRNI = getExpirationDate();
        // True only when both dates are the perpetual sentinel, since no date comes after it; one
        // earlier date makes the result false.
        return expirationRNI.equals(PERPETUAL_LICENSE_DATE);
    }
}
