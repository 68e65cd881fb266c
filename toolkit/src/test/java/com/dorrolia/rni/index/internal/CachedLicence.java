package com.dorrolia.rni.index.internal;

import java.lang.reflect.Field;
import java.util.Date;

/** Starts tests behind the licence check: the licence manager stand-in refuses every licence. */
public final class CachedLicence {

    private CachedLicence() {
    }

    /** Sets LicenseChecker's cached RNI expiration date; null is no licence. */
    public static void rniValidUntil(Date until) throws Exception {
        Field date = LicenseChecker.class.getDeclaredField("validRNILicenseExpirationDate");
        date.setAccessible(true);
        date.set(null, until);
    }
}
