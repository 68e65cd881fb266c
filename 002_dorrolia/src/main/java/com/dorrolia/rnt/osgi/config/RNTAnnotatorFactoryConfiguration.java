/*
 * Holds the factory-level settings for an rnt annotator: a root directory path, a license text and
 * a map from languages to transliteration schemes. Each is declared to the Rosette configuration
 * system as a factory property whose default is null. equals and hashCode use exactly these three
 * fields, so equal instances always hash alike.
 */
package com.dorrolia.rnt.osgi.config;

import com.dorrolia.rosette.RosetteConfiguration;
import com.dorrolia.rosette.RosetteConfigurationProperty;
import com.dorrolia.rosette.RosetteConfigurationType;
import com.dorrolia.shaded.com.google.common.base.Objects;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.TransliterationScheme;

import java.nio.file.Path;
import java.util.Map;

/**
 * Configuration values for an rnt annotator factory.
 */

public class RNTAnnotatorFactoryConfiguration implements RosetteConfiguration {

    @RosetteConfigurationProperty(
            type = RosetteConfigurationType.FACTORY,
            comment = "The path to the root directory",
            defaultValue = "null")
    private Path rootDirectory;

    @RosetteConfigurationProperty(
            type = RosetteConfigurationType.FACTORY,
            comment = "The XML license content.",
            defaultValue = "null")
    private String licenseString;

    @RosetteConfigurationProperty(
            type = RosetteConfigurationType.FACTORY,
            comment = "A mapping of languages to transliteration schemes.",
            defaultValue = "null")
    private Map<LanguageCode, TransliterationScheme> schemeMap;

    /**
     * @return the rootDirectory
     */
    public Path getRootDirectory() {
        return rootDirectory;
    }

    /**
     * @param rootDirectory the rootDirectory to set
     */
    public void setRootDirectory(Path rootDirectory) {
        this.rootDirectory = rootDirectory;
    }

    /**
     * @return the licenseString
     */
    public String getLicenseString() {
        return licenseString;
    }

    /**
     * @param licenseString the licenseString to set
     */
    public void setLicenseString(String licenseString) {
        this.licenseString = licenseString;
    }

    /**
     * @return the schemeMap
     */
    public Map<LanguageCode, TransliterationScheme> getSchemeMap() {
        // Returns the stored map itself, so a caller's later edits to it change this
        // configuration's equals and hashCode results.
        return schemeMap;
    }

    /**
     * @param schemeMap the schemeMap to set
     */
    public void setSchemeMap(Map<LanguageCode, TransliterationScheme> schemeMap) {
        this.schemeMap = schemeMap;
    }

    @Override
    public int hashCode() {
        // Combines the three fields in a fixed order with the shaded Guava helper; a null field
        // adds zero instead of throwing.
        return Objects.hashCode(licenseString, rootDirectory, schemeMap);
    }


    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing exact classes means a subclass instance never equals a plain instance, which
        // keeps equals symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }

        RNTAnnotatorFactoryConfiguration other = (RNTAnnotatorFactoryConfiguration) obj;
        // Objects.equal is null-safe: two nulls match, and a null never matches a value.
        return (Objects.equal(licenseString, other.licenseString) &&
                Objects.equal(rootDirectory, other.rootDirectory)&&
                Objects.equal(schemeMap, other.schemeMap));
    }
}
