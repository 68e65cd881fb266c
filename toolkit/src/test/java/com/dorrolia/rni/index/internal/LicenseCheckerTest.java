package com.dorrolia.rni.index.internal;

import com.dorrolia.rosette.RosetteNoLicenseException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The licence checks refuse a licence file that is present: the licence manager accepts none.
 */
class LicenseCheckerTest {

    @Test
    void rniAndRntRefusePresentLicenseFile(@TempDir Path dir) throws Exception {
        Path license = Files.writeString(dir.resolve("rlp-license.xml"), "<license/>");
        LicenseChecker.setLicensePath(license.toString());
        // Refused by the licence manager, not reported as a missing file.
        assertFalse(assertThrows(RosetteNoLicenseException.class, LicenseChecker::checkLicense)
                .getMessage().startsWith("Missing License"));
        assertFalse(assertThrows(RosetteNoLicenseException.class, LicenseChecker::checkLicenseRNT)
                .getMessage().startsWith("Missing License"));
    }

    @Test
    void baseLinguisticsRefusesLicenseString() {
        com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.LicenseChecker checker =
                new com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.LicenseChecker();
        checker.setLicenseString("<license/>");
        assertThrows(RosetteNoLicenseException.class, checker::checkLicense);
        assertNull(checker.getLicenseManager());
    }
}
