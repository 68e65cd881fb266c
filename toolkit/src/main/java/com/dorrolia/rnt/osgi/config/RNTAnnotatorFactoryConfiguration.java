/*
 * Holds factory-level settings: the root directory, the license text and a map from languages to
 * transliteration schemes. It is a plain bean whose setters store the given references, with no
 * checks or copying. hashCode and equals both cover the same three fields through the shaded Guava
 * Objects helpers, which accept nulls.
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
 * Factory configuration settings for the RNT annotator.
 */
public class RNTAnnotatorFactoryConfiguration implements RosetteConfiguration {
  @RosetteConfigurationProperty(type = RosetteConfigurationType.FACTORY, comment = "The path to the root directory", defaultValue = "null")
  private Path rootDirectory;
  @RosetteConfigurationProperty(type = RosetteConfigurationType.FACTORY, comment = "The XML license content.", defaultValue = "null")
  private String licenseString;
  @RosetteConfigurationProperty(type = RosetteConfigurationType.FACTORY, comment = "A mapping of languages to transliteration schemes.", defaultValue = "null")
  private Map<LanguageCode, TransliterationScheme> schemeMap;

  public Path getRootDirectory() {
    return rootDirectory;
  }

  public void setRootDirectory(Path rootDir) {
    this.rootDirectory = rootDir;
  }

  public String getLicenseString() {
    return licenseString;
  }

  public void setLicenseString(String licenseString) {
    this.licenseString = licenseString;
  }

  public Map<LanguageCode, TransliterationScheme> getSchemeMap() {
    return schemeMap;
  }

  /**
   * The caller's map is stored as is, so later changes to that map alter this object's equality
   * and hash.
   */
  public void setSchemeMap(Map<LanguageCode, TransliterationScheme> schemeMap) {
    this.schemeMap = schemeMap;
  }

  @Override
  public int hashCode() {
    // Hashes the three fields in this order, with null counting as 0; equal fields always give the
    // same result.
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
      if (getClass() != obj.getClass()) {
          return false;
      }
      RNTAnnotatorFactoryConfiguration other = (RNTAnnotatorFactoryConfiguration) obj;

      // Map equality compares entries, not the map implementation, so two different map types
      // holding the same pairs compare equal.
      return Objects.equal(licenseString, other.licenseString)
              && Objects.equal(rootDirectory, other.rootDirectory)
              && Objects.equal(schemeMap, other.schemeMap);
  }
}
