package com.dorrolia.rnt.osgi.config;

import com.dorrolia.rosette.RosetteConfiguration;
import com.dorrolia.rosette.RosetteConfigurationProperty;
import com.dorrolia.rosette.RosetteConfigurationType;
import com.dorrolia.util.TextDomain;

import java.util.Objects;

/**
 * Configuration values for an rnt annotator component.
 */

public class RNTAnnotatorComponentConfiguration implements RosetteConfiguration {

    /**
     * All five properties are boxed, so each may be null until set.
     */
    @RosetteConfigurationProperty(
            type = RosetteConfigurationType.ANNOTATOR,
            comment = "The language, transliteration scheme and script of given name.",
            defaultValue = "null")
    private TextDomain fromDomain;

    @RosetteConfigurationProperty(
            type = RosetteConfigurationType.ANNOTATOR,
            comment = "The language, transliteration scheme and script of translated name.",
            defaultValue = "null")
    private TextDomain toDomain;
    
    @RosetteConfigurationProperty(
            type = RosetteConfigurationType.ANNOTATOR,
            comment = "The minimum level of confidence to receive results.",
            defaultValue = "0")
    private Double minConfidence;
    
    @RosetteConfigurationProperty(
            type = RosetteConfigurationType.ANNOTATOR,
            comment = "The maximum number of results to return.",
            defaultValue = "16384")
    private Integer maximumResults;
    
    @RosetteConfigurationProperty(
            type = RosetteConfigurationType.ANNOTATOR,
            comment = "Specifies whether translators apply orthography completion (e.g.,\n"
                    + " vocalization in Arabic).",
            defaultValue = "true")
    private Boolean completeOrthographyOption;

    /**
     * @return the fromDomain
     */
    public TextDomain getFromDomain() {
        return fromDomain;
    }

    /**
     * @param fromDomain the fromDomain to set
     */
    public void setFromDomain(TextDomain fromDomain) {
        this.fromDomain = fromDomain;
    }

    /**
     * @return the toDomain
     */
    public TextDomain getToDomain() {
        return toDomain;
    }

    /**
     * @param toDomain the toDomain to set
     */
    public void setToDomain(TextDomain toDomain) {
        this.toDomain = toDomain;
    }

    /**
     * @return the minConfidence
     */
    public Double getMinConfidence() {
        return minConfidence;
    }

    /**
     * @param minConfidence the minConfidence to set
     */
    public void setMinConfidence(Double minConfidence) {
        this.minConfidence = minConfidence;
    }

    /**
     * @return the maximumResults
     */
    public Integer getMaximumResults() {
        return maximumResults;
    }

    /**
     * @param maximumResults the maximumResults to set
     */
    public void setMaximumResults(Integer maximumResults) {
        this.maximumResults = maximumResults;
    }

    /**
     * @return the completeOrthographyOption
     */
    public Boolean getCompleteOrthographyOption() {
        return completeOrthographyOption;
    }

    /**
     * @param completeOrthographyOption the completeOrthographyOption to set
     */
    public void setCompleteOrthographyOption(Boolean completeOrthographyOption) {
        this.completeOrthographyOption = completeOrthographyOption;
    }

    /**
     * A null maximumResults or minConfidence contributes zero to the hash. The 31-multiplier
     * chain follows the usual pattern, with each
     * field folded in turn.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((fromDomain == null) ? 0 : fromDomain.hashCode());
        result = prime * result + ((maximumResults == null) ? 0 : maximumResults.hashCode());
        long temp;
        temp = (minConfidence == null) ? 0L : Double.doubleToLongBits(minConfidence);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + ((toDomain == null) ? 0 : toDomain.hashCode());
        // A true completeOrthographyOption multiplies the hash by 7. Null and false hash alike,
        // which is allowed because equals still separates them.
        if (completeOrthographyOption != null)
            if (completeOrthographyOption) result *= 7;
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
        if (getClass() != obj.getClass()) {
            return false;
        }

        // Field order here need not match hashCode. Equal objects only need equal hashes.
        RNTAnnotatorComponentConfiguration other = (RNTAnnotatorComponentConfiguration) obj;
        if (fromDomain == null) {
            if (other.fromDomain != null) {
                return false;
            }
        } else if (!fromDomain.equals(other.fromDomain)) {
            return false;
        }
        // Objects.equals treats two nulls as equal and a null as different from any value.
        if (!Objects.equals(maximumResults, other.maximumResults)) {
            return false;
        }
        // Compares the bit patterns, so NaN equals NaN and 0.0 differs from -0.0, matching the
        // hash. Two nulls are equal and a null differs from any value.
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
        // Objects.equals treats two nulls as equal and null as different from false.
        if (!Objects.equals(completeOrthographyOption, other.completeOrthographyOption)) {
            return false;
        }
        return true;
    }

}
