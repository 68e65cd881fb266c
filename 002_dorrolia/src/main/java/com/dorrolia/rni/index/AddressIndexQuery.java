package com.dorrolia.rni.index;

import com.dorrolia.rni.index.internal.IndexQuery;
import com.dorrolia.rni.index.internal.LicenseChecker;
import com.dorrolia.rni.match.address.AddressSpec;
import com.dorrolia.rni.match.address.AddressSpecBuilder;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.TextDomain;

import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * An Address Search Query specifies an query address of one or more fields.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AddressIndexQuery")
public class AddressIndexQuery implements IndexQuery<AddressSpec> {

    /**
     * String form of default minimum score to check value
     */
    public static final String DEFAULT_MINIMUM_SCORE_TO_CHECK_STRING = "0.05";
    /**
     * String form of default score to check restriction value
     */
    public static final String DEFAULT_SCORE_TO_CHECK_RESTRICTION_STRING = "0.40";
    /**
     * Default score to check restriction
     */
    public static final double DEFAULT_SCORE_TO_CHECK_RESTRICTION = Double.parseDouble(DEFAULT_SCORE_TO_CHECK_RESTRICTION_STRING);

    /**
     * Default value for target address language.
     */
    private static final String DEFAULT_TARGET_ADDRESS_LANGUAGE = "ENGLISH";
    /**
     * Default value for target address script.
     */
    private static final String DEFAULT_TARGET_ADDRESS_SCRIPT = "Zyyy";
    /**
     * Default value for whether to test the target address language setting.
     */
    private static final String DEFAULT_TEST_TARGET_ADDRESS_LANGUAGE = "false";
    /**
     * Default value for whether to test the target address script.
     */
    private static final String DEFAULT_TEST_TARGET_ADDRESS_SCRIPT = "false";
    /**
     * Default for whether to test the address data field.
     */
    private static final String DEFAULT_TEST_ADDRESS_DATA = "true";
    /**
     * Default for whether to test the address extra field.
     */
    private static final String DEFAULT_TEST_ADDRESS_EXTRA = "false";
    /**
     * Default for whether to test the address UID field.
     */
    private static final String DEFAULT_TEST_ADDRESS_UID = "false";

    /**
     * Required in XML. toString dereferences this field and throws if it is null.
     */
    @XmlElement(required = true)
    private AddressSpec address;

    /**
     * The setter normalizes this value, but a value bound from XML straight into the field is not
     * normalized.
     */
    @XmlElement(defaultValue = DEFAULT_TARGET_ADDRESS_LANGUAGE)
    private LanguageCode targetAddressLanguage;

    @XmlElement(defaultValue = DEFAULT_TARGET_ADDRESS_SCRIPT)
    private ISO15924 targetAddressScript;

    /**
     * Not serialized, so a query read from XML starts with no target domains.
     */
    @XmlTransient
    private Set<TextDomain> targetAddressDomains;

    /**
     * Minimum score to check.
     */
    @XmlElement(defaultValue = DEFAULT_MINIMUM_SCORE_TO_CHECK_STRING)
    private double minimumScoreToCheck;
    /**
     * Score to check restriction; must not be negative.
     */
    @XmlElement(defaultValue = DEFAULT_SCORE_TO_CHECK_RESTRICTION_STRING)
    private double scoreToCheckRestriction;

    /**
     * Maximum number of addresses to consider.
     */
    @XmlElement(defaultValue = "200")
    private int maximumAddressesToConsider;

    /**
     * Maximum number of addresses to check.
     */
    @XmlElement(defaultValue = "200")
    private int maximumAddressesToCheck;

    /**
     * Allowance for maximumAddressesToCheck, a fraction in the interval (0,1].
     */
    @XmlElement(defaultValue = "0.5")
    private double addressesToCheckAllowance;

    /**
     * Minimum match score for the address data, in the interval (0,1].
     */
    @XmlElement(defaultValue = "0.0001")
    private double addressDataMinimumMatchScore;

    /**
     * Maximum number of results to return from the query.
     */
    @XmlElement(defaultValue = "200")
    private int maximumResultsToReturn;

    @XmlElement(defaultValue = DEFAULT_TEST_TARGET_ADDRESS_LANGUAGE)
    private boolean testTargetAddressLanguage;

    @XmlElement(defaultValue = DEFAULT_TEST_TARGET_ADDRESS_SCRIPT)
    private boolean testTargetAddressScript;

    /**
     * Not serialized, unlike the other test flags; it defaults to false after unmarshalling.
     */
    @XmlTransient
    private boolean testTargetAddressDomain;

    @XmlElement(defaultValue = DEFAULT_TEST_ADDRESS_DATA)
    private boolean testAddressData;

    @XmlElement(defaultValue = DEFAULT_TEST_ADDRESS_EXTRA)
    private boolean testAddressExtra;

    /**
     * Whether to test the address UID field.
     */
    @XmlElement(defaultValue = DEFAULT_TEST_ADDRESS_UID)
    private boolean testAddressUID;

    @XmlElement(defaultValue = "false")
    private boolean includeDebugInfo;

    /**
     * Create an AddressSpec query from another one.
     * @param query the other query.
     */
    public AddressIndexQuery(AddressIndexQuery query) {
        // Every value goes through its setter, so the range checks run again. A source whose
        // allowance or minimum match score is outside (0,1] makes the copy throw.
        setMaximumAddressesToConsider(query.maximumAddressesToConsider);
        setMaximumAddressesToCheck(query.maximumAddressesToCheck);
        setMaximumResultsToReturn(query.maximumResultsToReturn);
        // The address reference is shared with the source query, not duplicated.
        setAddress(query.address);
        setTestAddressData(query.testAddressData);
        setTestTargetAddressLanguage(query.testTargetAddressLanguage);
        setTestTargetAddressDomain(query.testTargetAddressDomain);
        setTestTargetAddressScript(query.testTargetAddressScript);
        setTestAddressUID(query.testAddressUID);
        setTestAddressExtra(query.testAddressExtra);
        setAddressDataMinimumMatchScore(query.addressDataMinimumMatchScore);
        setMinimumScoreToCheck(query.minimumScoreToCheck);
        setScoreToCheckRestriction(query.scoreToCheckRestriction);
        setTargetAddressLanguage(query.targetAddressLanguage);
        setTargetAddressScript(query.targetAddressScript);
        // The null check skips the support check for the domains; a non-null set is re-checked and
        // shared by reference.
        if (query.targetAddressDomains != null) {
            setTargetAddressDomains(query.targetAddressDomains);
        }
        setIncludeDebugInfo(query.includeDebugInfo);
        setAddressesToCheckAllowance(query.addressesToCheckAllowance);
    }

    /**
     * Creates a new AddressSpec matching query from an address.
     * @param qAddress query address
     */
    public AddressIndexQuery(AddressSpec qAddress) {
        // The license check runs before any state is set, so construction fails early without a
        // valid license.
        LicenseChecker.checkLicense();
        setAddress(qAddress);
        // defaults
        setTestAddressUID(Boolean.parseBoolean(DEFAULT_TEST_ADDRESS_UID));
        setTestAddressData(Boolean.parseBoolean(DEFAULT_TEST_ADDRESS_DATA));
        setTestAddressExtra(Boolean.parseBoolean(DEFAULT_TEST_ADDRESS_EXTRA));
        setTestTargetAddressLanguage(Boolean.parseBoolean(DEFAULT_TEST_TARGET_ADDRESS_LANGUAGE));
        setTestTargetAddressScript(Boolean.parseBoolean(DEFAULT_TEST_TARGET_ADDRESS_SCRIPT));
        // Defaults come from the inherited constants and PARAM, not from the XML defaultValue
        // strings above.
        setAddressDataMinimumMatchScore(DEFAULT_MINIMUM_MATCH_SCORE);
        setMinimumScoreToCheck(PARAM.getDefaultMinimumScoreToCheck());
        setScoreToCheckRestriction(PARAM.getDefaultScoreToCheckRestriction());
        setMaximumAddressesToConsider(PARAM.getDefaultMaximumThingsToConsider());
        setMaximumAddressesToCheck(PARAM.getDefaultMaximumThingsToCheck());
        setMaximumResultsToReturn(PARAM.getDefaultMaximumResultsToReturn());
        // valueOf throws if the constant does not name a LanguageCode.
        setTargetAddressLanguage(LanguageCode.normalizeNonStandard(LanguageCode.valueOf(DEFAULT_TARGET_ADDRESS_LANGUAGE)));
        setTargetAddressScript(ISO15924.lookupByCode4(DEFAULT_TARGET_ADDRESS_SCRIPT));
        setIncludeDebugInfo(Boolean.parseBoolean("false"));
        // The allowance setter rejects values outside (0,1], so the PARAM default must lie in that
        // range.
        setAddressesToCheckAllowance(PARAM.getDefaultThingsToCheckAllowance());
    }

    public AddressIndexQuery() {
        // Starts from an empty AddressSpec so that toString and the comparisons have a non-null
        // address.
        this(new AddressSpecBuilder().build());
    }

    public AddressSpec getAddress() {
        return address;
    }

    /**
     * Set the query address.
     *
     * @param address query address
     */
    public void setAddress(AddressSpec address) {
        this.address = address;
    }

    /**
     * Get the target address language
     *
     * @return return the target address language.
     */
    public LanguageCode getTargetAddressLanguage() {
        return targetAddressLanguage;
    }

    /**
     * Set the target address language.
     *
     * @param targetAddressLanguage target address language
     */
    public void setTargetAddressLanguage(LanguageCode targetAddressLanguage) {
        // The language is normalized on every set, so the getter returns the normalized code.
        this.targetAddressLanguage = LanguageCode.normalizeNonStandard(targetAddressLanguage);
    }

    /**
     * Get the target address script.
     *
     * @return return the target address script
     */
    public ISO15924 getTargetAddressScript() {
        return targetAddressScript;
    }

    /**
     * Set the target domains. All domains must be supported; null is accepted.
     *
     * @param domains Set of target domains.
     */
    public void setTargetAddressDomains(Set<TextDomain> domains) {
        // Any unsupported domain aborts the call and leaves the previous set in place. An empty
        // set passes.
        if (domains != null) {
            for (TextDomain d : domains) {
                if (!SupportedDomainPairs.isDomainSupported(d)) {
                    throw new RuntimeException(String.format("%s/%s is not a supported script/language text domain", d.getScript().englishName(),
                                    d.getLanguage().languageName()));
                }
            }
        }
        this.targetAddressDomains = domains;
    }

    /**
     * Get the target domains.
     *
     * @return Set of target domains.
     */
    public Set<TextDomain> getTargetAddressDomains() {
        return targetAddressDomains;
    }

    /**
     * Set the target address script.
     *
     * @param targetAddressScript target address script
     */
    public void setTargetAddressScript(ISO15924 targetAddressScript) {
        this.targetAddressScript = targetAddressScript;
    }

    /**
     * Get the minimum score to check.
     *
     * @return minimum score to check
     * @deprecated minScoreToCheck parameters are deprecated
     */
    @Override
    @Deprecated
    public double getMinimumScoreToCheck() {
        return minimumScoreToCheck;
    }

    /**
     * Set the minimum score to check.
     *
     * @param minimumScoreToCheck minimum score to check
     * @deprecated minScoreToCheck parameters are deprecated
     */
    @Deprecated
    @Override
    public void setMinimumScoreToCheck(double minimumScoreToCheck) {
        this.minimumScoreToCheck = minimumScoreToCheck;
    }

    /**
     * Get the score to check restriction.
     *
     * @return restricted score
     */
    @Override
    public double getScoreToCheckRestriction() {
        return scoreToCheckRestriction;
    }

    /**
     * Set the score to check restriction.
     *
     * @param scoreToCheckRestriction restricted score, must not be negative
     */
    @Override
    public void setScoreToCheckRestriction(double scoreToCheckRestriction) {
        // Zero is allowed; only values below zero are rejected.
        if (scoreToCheckRestriction < 0.0) {
            throw new IllegalArgumentException("scoreToCheckRestriction '" + scoreToCheckRestriction + "' cannot be negative.");
        }
        this.scoreToCheckRestriction = scoreToCheckRestriction;
    }

    /**
     * Return the maximum number of addresses to consider
     *
     * @return maximum number of addresses to consider
     */
    public int getMaximumAddressesToConsider() {
        return maximumAddressesToConsider;
    }

    /**
     * Set the maximum number of address to consider
     *
     * @param maxAddressesToConsider maximum number of addresses to consider
     */
    public void setMaximumAddressesToConsider(int maxAddressesToConsider) {
        this.maximumAddressesToConsider = maxAddressesToConsider;
    }

    /**
     * Return the maximum addresses to check
     *
     * @return maximum addresses to check
     */
    public int getMaximumAddressesToCheck() {
        return maximumAddressesToCheck;
    }

    /**
     * Compute the maximum number of addresses to consider
     *
     * @param numDocs number of docs
     * @return max number of addresses to consider
     */
    public int computeMaximumAddressesToConsider(int numDocs) {
        // Passes the consider default so that the -98 case never returns less than that default.
        return computeMaximumAddressesToX(numDocs, this.maximumAddressesToConsider, DEFAULT_MAXIMUM_THINGS_TO_CONSIDER);
    }

    /**
     * Compute the maximum number of addresses to check.
     *
     * @param numDocs number of docs
     * @return maximum addresses to check
     */
    public int computeMaximumAddressesToCheck(int numDocs) {
        return computeMaximumAddressesToX(numDocs, this.maximumAddressesToCheck, DEFAULT_MAXIMUM_THINGS_TO_CHECK);
    }

    /**
     * Values 1 and up pass through as given. -98 and -99 are sentinels. Zero and every other
     * negative value throw.
     */
    private int computeMaximumAddressesToX(int numDocs, int maxToX, int defaultMaxToX) {
        // -98: proportion of the documents; -99: unlimited
        if (maxToX == -98) {
            // For example, with 1000 docs and a proportion of 0.1 this is ceil(100.0) = 100, and
            // the result is raised to defaultMaxToX if that is larger.
            return Math.max(defaultMaxToX, (int) Math.ceil(numDocs * PARAM.getMaxToCheckProportion()));
        } else if (maxToX == -99) {
            // With no documents known (numDocs 0 or less), "unlimited" becomes Integer.MAX_VALUE.
            return numDocs <= 0 ? Integer.MAX_VALUE : numDocs;
        } else if (maxToX <= 0) {
            throw new RuntimeException("Bad " + "maximumAddressesToConsider" + "/" + "Check" + " value: " + maxToX);
        }
        return maxToX;
    }

    /**
     * Get the proportion of the addresses to check allowance.
     *
     * @return addresses to check allowance
     */
    public double getAddressesToCheckAllowance() {
        return addressesToCheckAllowance;
    }

    /**
     * Set the number of addresses to check.
     * @param maxAddressesToCheck maximum addressesToCheck
     */
    public void setMaximumAddressesToCheck(int maxAddressesToCheck) {
        this.maximumAddressesToCheck = maxAddressesToCheck;
    }

    /**
     * Set the addresses to check allowance.
     * Argument must be in interval of (0, 1].
     *
     * @param addressesToCheckAllowance addresses to check allowance
     */
    public void setAddressesToCheckAllowance(double addressesToCheckAllowance) {
        // 0 is excluded and 1 is included, so a field left at 0.0 would be rejected here.
        if (addressesToCheckAllowance <= 0.0 || addressesToCheckAllowance > 1.0) {
            throw new IllegalArgumentException("Addresses to check allowance '" + addressesToCheckAllowance + "' must be in interval (0,1]");
        }
        this.addressesToCheckAllowance = addressesToCheckAllowance;
    }

    /**
     * Get the address data minimum match score.
     *
     * @return address data minimum match score
     */
    public double getAddressDataMinimumMatchScore() {
        return addressDataMinimumMatchScore;
    }

    /**
     * Set the address data minimum match score
     *
     * @param addressDataMinimumMatchScore the address data minimum match score.
     */
    public void setAddressDataMinimumMatchScore(double addressDataMinimumMatchScore) {
        // Same (0,1] rule as the allowance. The default must be positive.
        if (addressDataMinimumMatchScore <= 0.0 || addressDataMinimumMatchScore > 1.0) {
            throw new IllegalArgumentException("Minimum match score '" + addressDataMinimumMatchScore + "' must be in interval (0,1]");
        }
        this.addressDataMinimumMatchScore = addressDataMinimumMatchScore;
    }

    /**
     * Get the maximum results to return.
     *
     * @return maximum results to return
     */
    @Override
    public int getMaximumResultsToReturn() {
        return maximumResultsToReturn;
    }

    /**
     * Set the maximum results to return.
     *
     * @param maxResultsToReturn maximum results to return
     */
    @Override
    public void setMaximumResultsToReturn(int maxResultsToReturn) {
        this.maximumResultsToReturn = maxResultsToReturn;
    }

    @Override
    public boolean getIncludeDebugInfo() {
        return this.includeDebugInfo;
    }

    @Override
    public void setIncludeDebugInfo(boolean includeDebugInfo) {
        this.includeDebugInfo = includeDebugInfo;
    }

    /**
     * Validate query parameters.
     */
    @Override
    public void validateQuery() {
        // Only the three count limits are checked here; the score fields are checked by their
        // setters.
        checkMaximumConstraints(
            maximumAddressesToConsider,
            maximumAddressesToCheck,
            maximumResultsToReturn
        );
    }

    /**
     * Getter for testTargetAddressLanguage.
     *
     * @return testTargetAddressLanguage.
     */
    public boolean isTestTargetAddressLanguage() {
        return testTargetAddressLanguage;
    }

    /**
     * Setter for testTargetAddressLanguage.
     *
     * @param testTargetAddressLanguage the new value for testTargetAddressLanguage.
     */
    public void setTestTargetAddressLanguage(boolean testTargetAddressLanguage) {
        this.testTargetAddressLanguage = testTargetAddressLanguage;
    }

    /**
     * Getter for testing target address script.
     *
     * @return testTargetAddressScript.
     */
    public boolean isTestTargetAddressScript() {
        return testTargetAddressScript;
    }

    /**
     * Setter for testTargetAddressScript.
     *
     * @param testTargetAddressScript whether to test target address script
     */
    public void setTestTargetAddressScript(boolean testTargetAddressScript) {
        this.testTargetAddressScript = testTargetAddressScript;
    }

    /**
     * Getter for testing target address domains.
     *
     * @return testTargetAddressDomain.
     */
    public boolean isTestTargetAddressDomain() {
        return testTargetAddressDomain;
    }

    /**
     * Setter for testing target domain(s).
     *
     * @param testTargetAddressDomain whether to test target domain
     */
    public void setTestTargetAddressDomain(boolean testTargetAddressDomain) {
        this.testTargetAddressDomain = testTargetAddressDomain;
    }

    /**
     * Whether to test the addressData field.
     *
     * @return testAddressData.
     */
    public boolean isTestAddressData() {
        return testAddressData;
    }

    /**
     * Set whether to test the addressData field.
     *
     * @param testAddressData whether to test addressData
     */
    public void setTestAddressData(boolean testAddressData) {
        this.testAddressData = testAddressData;
    }

    /**
     * Whether to test the addressUID field.
     *
     * @return testAddressUID.
     */
    public boolean isTestAddressUID() {
        return testAddressUID;
    }

    /**
     * Set whether to test the addressUID field.
     *
     * @param testAddressUID whether to test addressUID
     */
    public void setTestAddressUID(boolean testAddressUID) {
        this.testAddressUID = testAddressUID;
    }

    /**
     * Whether to test the Extra field.
     *
     * @return testAddressExtra.
     */
    public boolean isTestAddressExtra() {
        return testAddressExtra;
    }

    /**
     * Set whether to test the address extra field.
     *
     * @param testAddressExtra whether to test address extra
     */
    public void setTestAddressExtra(boolean testAddressExtra) {
        this.testAddressExtra = testAddressExtra;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        // Throws NullPointerException if the address is null.
        buf.append("[queryAddress: ").append(address.toString());
        buf.append(", maxResultsToReturn=").append(maximumResultsToReturn);
        buf.append(", minMatchScore=").append(addressDataMinimumMatchScore);
        if (testAddressData) {
            buf.append(", testAddressData");
        }
        if (testAddressExtra) {
            buf.append(", testAddressExtra");
        }
        if (testAddressUID) {
            buf.append(", testAddressUID");
        }
        if (testTargetAddressLanguage) {
            buf.append(", testTargetAddressLanguage=").append(targetAddressLanguage);
        }
        if (testTargetAddressScript) {
            buf.append(", testTargetAddressScript=").append(targetAddressScript);
        }
        // Flag and domains are printed together. The set may be null when the flag is on.
        if (testTargetAddressDomain) {
            buf.append(", testTargetAddressDomain(s)=").append(targetAddressDomains);
        }
        buf.append("]");
        return buf.toString();
    }
}
