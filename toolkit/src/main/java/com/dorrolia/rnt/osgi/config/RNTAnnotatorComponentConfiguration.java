/*
 * Holds per-annotator settings: source and target text domains, a confidence floor, a result cap
 * and an orthography-completion switch. Each field is a nullable wrapper or object reached through
 * a plain getter and setter. The annotations record a type, a description and a default string for
 * each property. hashCode and equals both cover all five fields, so two configurations with the
 * same settings compare equal and hash alike.
 */
package com.dorrolia.rnt.osgi.config;

import com.dorrolia.rosette.RosetteConfiguration;
import com.dorrolia.rosette.RosetteConfigurationProperty;
import com.dorrolia.rosette.RosetteConfigurationType;
import com.dorrolia.util.TextDomain;

import java.util.Objects;

/**
 * Configuration settings for the RNTAnnotatorComponent.
 */
public class RNTAnnotatorComponentConfiguration implements RosetteConfiguration {
  @RosetteConfigurationProperty(type = RosetteConfigurationType.ANNOTATOR,
      comment = "The language, transliteration scheme and script of given name.", defaultValue = "null")
  private TextDomain fromDomain;
  @RosetteConfigurationProperty(type = RosetteConfigurationType.ANNOTATOR,
      comment = "The language, transliteration scheme and script of translated name.", defaultValue = "null")
  private TextDomain toDomain;
  @RosetteConfigurationProperty(type = RosetteConfigurationType.ANNOTATOR,
      comment = "The minimum level of confidence to receive results.", defaultValue = "0")
  private Double minConfidence;
  @RosetteConfigurationProperty(type = RosetteConfigurationType.ANNOTATOR,
      comment = "The maximum number of results to return.", defaultValue = "16384")
  private Integer maximumResults;
  @RosetteConfigurationProperty(type = RosetteConfigurationType.ANNOTATOR,
      comment = "Specifies whether translators apply orthography completion (e.g.,\n vocalization in Arabic).", defaultValue = "true")
  private Boolean completeOrthographyOption;

  public TextDomain getFromDomain() {
      return fromDomain;
  }

  public void setFromDomain(TextDomain textDomain) {
      this.fromDomain = textDomain;
  }

  public TextDomain getToDomain() {
      return toDomain;
  }

  public void setToDomain(TextDomain textDomain) {
      this.toDomain = textDomain;
  }

  public Double getMinConfidence() {
      return minConfidence;
  }

  public void setMinConfidence(Double minConfidence) {
      this.minConfidence = minConfidence;
  }

  public Integer getMaximumResults() {
      return maximumResults;
  }

  public void setMaximumResults(Integer maximumResults) {
      this.maximumResults = maximumResults;
  }

  public Boolean getCompleteOrthographyOption() {
    return completeOrthographyOption;
  }

  public void setCompleteOrthographyOption(Boolean completeOrthographyOption) {
    this.completeOrthographyOption = completeOrthographyOption;
  }

  @Override
  public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((fromDomain == null) ? 0 : fromDomain.hashCode());
      result = prime * result + ((maximumResults == null) ? 0 : maximumResults.hashCode());
      long temp;
      // A null confidence maps to 0L, which is also the bit pattern of 0.0, so null and 0.0 hash
      // alike while equals still tells them apart.
      temp = (minConfidence == null) ? 0L : Double.doubleToLongBits(minConfidence);
      // Folds the 64-bit pattern into an int by XORing its halves; for 0.5 the bits are
      // 0x3FE0000000000000, giving 0x3FE00000.
      result = prime * result + (int) (temp ^ (temp >>> 32));
      result = prime * result + ((toDomain == null) ? 0 : toDomain.hashCode());
      // Only TRUE changes the hash, by a factor of 7. Null and FALSE leave it unchanged, which is
      // allowed because only equal objects must share a hash.
      if (completeOrthographyOption != null && completeOrthographyOption) {
          result *= 7;
      }
      return result;
  }

  @Override
  public boolean equals(Object obj) {
      if (this == obj) {
          return true;
      }
      if (obj == null) {
          return false;
      }
      // Comparing exact classes means an instance of a subclass never equals an instance of this
      // class.
      if (getClass() != obj.getClass()) {
          return false;
      }
      RNTAnnotatorComponentConfiguration other = (RNTAnnotatorComponentConfiguration) obj;
      if (fromDomain == null) {
          if (other.fromDomain != null) {
              return false;
          }
      } else if (!fromDomain.equals(other.fromDomain)) {
          return false;
      }
      if (maximumResults == null) {
          if (other.maximumResults != null) {
              return false;
          }
      } else if (!maximumResults.equals(other.maximumResults)) {
          return false;
      }
      // Double.equals compares bit patterns, so NaN equals NaN and 0.0 differs from -0.0, which
      // matches the bit-based hash above.
      if (!Objects.equals(minConfidence, other.minConfidence)) {
          return false;
      }
      if (toDomain == null) {
          if (other.toDomain != null) {
              return false;
          }
      } else if (!toDomain.equals(other.toDomain)) {
          return false;
      }
      // Null, TRUE and FALSE are three distinct states here.
      if (!Objects.equals(completeOrthographyOption, other.completeOrthographyOption)) {
          return false;
      }
      return true;
  }
}
