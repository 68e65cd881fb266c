package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal;

import com.dorrolia.rosette.RosetteNoLicenseException;
import com.dorrolia.rosette.internal.misc.LManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** License manager/support class that ensures we have a valid license.
 */
public class LicenseChecker {
    // license manager for all licensing support.
    protected LManager licenseManager;
    // string of license
    private String licenseString;
    // true once checkLicense() has accepted the current license string.
    private volatile boolean checked;
    /**
     * Set up a pathname for the license
     * @param licensePathname The path of the license file.
     */
    public void setLicensePathname(Path licensePathname) {
        synchronized (this) {
            try {
                licenseString = new String(Files.readAllBytes(licensePathname), StandardCharsets.UTF_8);
                // The flag is reset so the next checkLicense() validates the newly read text.
                checked = false;
            } catch (IOException e) {
                // Any read failure is reported as a missing license.
                throw new RosetteNoLicenseException("No license could be read from " + licensePathname);
            }
        }
    }

    /**
     * Directly set up the license string.
     * @param licenseString The contents of the license. Not a file.
     */
    public void setLicenseString(String licenseString) {
        synchronized (this) {
            this.licenseString = licenseString;
            checked = false;
        }
    }

    public void checkLicense() {
        // checked is volatile, so once a license is accepted later calls skip the lock.
        if (!checked) {
            synchronized (this) {
                if (!checked) {
                    if (licenseString == null) {
                        throw new RosetteNoLicenseException("No RLP License XML file supplied.");
                    }
                    // If LManager rejects the string and throws, checked stays false and the next
                    // call tries again.
                    licenseManager = new LManager(licenseString);
                    checked = true;
                }
            }
        }
    }

    public LManager getLicenseManager() {
        synchronized (this) {
            // This is null until checkLicense() has succeeded at least once.
            return licenseManager;
        }
    }

}
