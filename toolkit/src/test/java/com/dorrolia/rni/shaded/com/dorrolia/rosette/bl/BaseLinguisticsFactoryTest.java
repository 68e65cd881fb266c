/*
 * Exercises a base linguistics factory that has no licence configured. It reports English's
 * feature set, then refuses to build an analyzer with the no-licence message. After a licence
 * string is set, it still refuses, but with a different message. The two refusals in sequence show
 * that an option set after construction changes what createAnalyzer does.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dorrolia.rosette.RosetteNoLicenseException;
import com.dorrolia.util.LanguageCode;

import java.util.EnumSet;
import org.junit.jupiter.api.Test;

class BaseLinguisticsFactoryTest {

    /**
     * This is the exact text for the case where no licence was given; the second refusal is
     * checked only for not being this text.
     */
    private static final String NO_LICENSE = "No RLP License XML file supplied.";

    @Test
    void factoryLoadsItsSettingsAndStopsAtTheLicenceCheck() {
        BaseLinguisticsFactory factory = new BaseLinguisticsFactory();
        // featuresForLanguage is static, so this English set does not depend on the factory's
        // options.
        assertEquals(EnumSet.of(BaseLinguisticsFeature.TOKENIZATION, BaseLinguisticsFeature.ANALYSIS),
                BaseLinguisticsFactory.featuresForLanguage(LanguageCode.ENGLISH));
        assertEquals(NO_LICENSE, assertThrows(RosetteNoLicenseException.class,
                () -> factory.createAnalyzer(LanguageCode.ENGLISH)).getMessage());
        // A licence string set on the factory reaches the analyzers' checker, whose manager refuses it.
        factory.setOption(BaseLinguisticsOption.licenseString, "<license/>");
        assertNotEquals(NO_LICENSE, assertThrows(RosetteNoLicenseException.class,
                () -> factory.createAnalyzer(LanguageCode.ENGLISH)).getMessage());
    }
}
