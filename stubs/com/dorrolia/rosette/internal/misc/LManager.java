/*
 * STAND-IN. The real LManager is the maker's licence manager, outside code that cannot be had
 * here. This stand-in refuses every licence: both constructors reject whatever licence text they
 * are given, so no caller ever gets a licence manager, and no feature or language counts as
 * licensed. There is no key and nothing passes the check.
 */
package com.dorrolia.rosette.internal.misc;

import com.dorrolia.rosette.RosetteNoLicenseException;
import com.dorrolia.util.LanguageCode;

import java.io.InputStream;
import java.time.Instant;
import java.util.Date;

/**
 * Licence manager stand-in that licenses nothing.
 */
public final class LManager {

    /**
     * @param licenseXml the licence text; always rejected.
     */
    public LManager(String licenseXml) {
        throw refusal();
    }

    /**
     * @param licenseStream the licence file; always rejected.
     */
    public LManager(InputStream licenseStream) {
        throw refusal();
    }

    private static RosetteNoLicenseException refusal() {
        return new RosetteNoLicenseException("No licence manager is available: the licence is rejected.");
    }

    /**
     * @return false, or throws when throwIfUnlicensed is set: no feature is licensed.
     */
    public boolean checkFeature(String feature, int flags, boolean throwIfUnlicensed) {
        if (throwIfUnlicensed) {
            throw new RosetteNoLicenseException("Feature " + feature + " is not licensed.");
        }
        return false;
    }

    /**
     * @return false, or throws when throwIfUnlicensed is set: no language is licensed.
     */
    public boolean checkLanguage(LanguageCode language, int feature, boolean throwIfUnlicensed) {
        if (throwIfUnlicensed) {
            throw new RosetteNoLicenseException("Language " + language + " is not licensed.");
        }
        return false;
    }

    /**
     * @return the epoch, the date that means the feature is not licensed.
     */
    public Date getFeatureExpiration(String feature, int flags, boolean throwIfUnlicensed) {
        return Date.from(Instant.EPOCH);
    }
}
