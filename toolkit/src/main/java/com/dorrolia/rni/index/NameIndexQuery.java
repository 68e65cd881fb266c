/*
 * Holds one name-index search request: the query Name plus the limits, thresholds and test flags
 * that decide how candidate names are retrieved, checked and returned. JAXB binds the fields
 * directly through field access. Each annotation default is a String constant, so the same text
 * can serve as an annotation value and, once parsed, as a constructor default. Both non-deprecated
 * constructors send every value through the setters, so undefined web-service values are swapped
 * for defaults and range checks run at construction as well as on later updates.
 * computeMaximumNamesToConsider and computeMaximumNamesToCheck turn the stored limits into
 * concrete counts once the number of initially found documents is known.
 */
package com.dorrolia.rni.index;

import com.dorrolia.names.parameters.ParameterUniverse;
import com.dorrolia.rni.index.internal.IndexQuery;
import com.dorrolia.rni.match.Name;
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
 * A query against a name index, holding the query name and the parameters that control
 * retrieval, restriction and the results returned.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NameIndexQuery")
public class NameIndexQuery implements IndexQuery<Name> {

    /**
     * Kept as a String because an annotation defaultValue must be a compile-time constant String;
     * the double below is parsed from the same text, so the two cannot drift apart.
     */
    public static final String DEFAULT_SCORE_TO_CHECK_RESTRICTION_STRING = "0.86";
    public static final double DEFAULT_SCORE_TO_CHECK_RESTRICTION = Double.parseDouble(DEFAULT_SCORE_TO_CHECK_RESTRICTION_STRING);
    public static final String DEFAULT_MINIMUM_MATCH_SCORE_STRING_SOLR = "0.0";
    /**
     * Resolved through LanguageCode.valueOf, so it must stay the name of a LanguageCode constant.
     */
    private static final String DEFAULT_TARGET_NAME_LANGUAGE = "UNKNOWN";
    /**
     * Resolved with ISO15924.lookupByCode4, so it must stay a four-letter script code.
     */
    private static final String DEFAULT_TARGET_NAME_SCRIPT = "Zyyy";
    /**
     * Resolved once, at class load, from the STANDARD parameter universe.
     */
    private static final String DEFAULT_PARAMETER_UNIVERSE = ParameterUniverse.STANDARD.getName();
    /**
     * The test-flag defaults are strings so they can be annotation defaults; the Name constructor
     * turns them into booleans with Boolean.parseBoolean, which yields true only for a
     * case-insensitive "true".
     */
    private static final String DEFAULT_TEST_TARGET_NAME_LANGUAGE = "false";
    private static final String DEFAULT_TEST_TARGET_NAME_SCRIPT = "false";
    private static final String DEFAULT_TEST_NAME_DATA = "true";
    private static final String DEFAULT_TEST_ENTITY_TYPE = "true";
    private static final String DEFAULT_TEST_ENTITY_UID = "false";
    private static final String DEFAULT_TEST_NAME_PRIMARY = "false";
    private static final String DEFAULT_TEST_NAME_UID = "false";
    private static final String DEFAULT_TEST_NAME_EXTRA = "false";

    /**
     * Required in XML; toString and the copy constructor both dereference it, so a query with a
     * null name fails there.
     */
    @XmlElement(required = true)
    private Name name;

    @XmlElement(defaultValue = DEFAULT_TARGET_NAME_LANGUAGE)
    private LanguageCode targetNameLanguage;

    @XmlElement(defaultValue = DEFAULT_TARGET_NAME_SCRIPT)
    private ISO15924 targetNameScript;

    /**
     * Not bound to XML, like testTargetNameDomain below, so domain restrictions can only be
     * supplied in code through setTargetNameDomains.
     */
    @XmlTransient
    private Set<TextDomain> targetNameDomains;

    @XmlElement(defaultValue = DEFAULT_MINIMUM_MATCH_SCORE_STRING_SOLR)
    private double minimumScoreToCheck;

    @XmlElement(defaultValue = DEFAULT_SCORE_TO_CHECK_RESTRICTION_STRING)
    private double scoreToCheckRestriction;

    /**
     * Besides a positive count this may hold AUTOMATIC_COUNT or UNLIMITED_RESULTS, which
     * computeMaximumNamesToConsider resolves against the number of documents found.
     */
    @XmlElement(defaultValue = DEFAULT_MAXIMUM_THINGS_TO_CONSIDER_STRING)
    private int maximumNamesToConsider;

    @XmlElement(defaultValue = DEFAULT_MAXIMUM_THINGS_TO_CHECK_STRING)
    private int maximumNamesToCheck;

    /**
     * Kept in the interval (0,1] by its setter.
     */
    @XmlElement(defaultValue = DEFAULT_THINGS_TO_CHECK_ALLOWANCE_STRING)
    private double namesToCheckAllowance;

    @XmlElement(defaultValue = DEFAULT_MINIMUM_MATCH_SCORE_STRING)
    private double nameDataMinimumMatchScore;

    /** Maximum results to return in this query. */
    @XmlElement(defaultValue = DEFAULT_MAXIMUM_RESULTS_TO_RETURN_STRING)
    private int maximumResultsToReturn;

    @XmlElement(defaultValue = DEFAULT_TEST_TARGET_NAME_LANGUAGE)
    private boolean testTargetNameLanguage;

    @XmlElement(defaultValue = DEFAULT_TEST_TARGET_NAME_SCRIPT)
    private boolean testTargetNameScript;

    @XmlTransient
    private boolean testTargetNameDomain;

    @XmlElement(defaultValue = DEFAULT_TEST_NAME_DATA)
    private boolean testNameData;

    @XmlElement(defaultValue = DEFAULT_TEST_ENTITY_TYPE)
    private boolean testEntityType;

    @XmlElement(defaultValue = DEFAULT_TEST_ENTITY_UID)
    private boolean testEntityUID;

    @XmlElement(defaultValue = DEFAULT_TEST_NAME_PRIMARY)
    private boolean testNamePrimary;

    @XmlElement(defaultValue = DEFAULT_TEST_NAME_UID)
    private boolean testNameUID;

    @XmlElement(defaultValue = DEFAULT_TEST_NAME_EXTRA)
    private boolean testNameExtra;

    @XmlElement(defaultValue = "false")
    private boolean includeDebugInfo;

    @XmlElement(defaultValue = "false")
    private boolean includeExplainInfo;

    /**
     * Has no XML default; the Name constructor fills it with the STANDARD universe name, and the
     * copy constructor carries it over without any check.
     */
    @XmlElement
    private String parameterUniverse;

    /**
     * Constructs a copy of <code>orig</code>; the query name is copied.
     * @param orig Query to copy
     */
    public NameIndexQuery(NameIndexQuery orig) {
        // Every field is copied through its setter, so undefined web-service values in the
        // original become defaults and out-of-range scores or allowances throw here. With JAXB
        // field access, an unmarshalled query can hold values that never went through those
        // setters.
        setMaximumNamesToConsider(orig.maximumNamesToConsider);
        setMaximumNamesToCheck(orig.maximumNamesToCheck);
        setMaximumResultsToReturn(orig.maximumResultsToReturn);
        setName(new Name(orig.name));
        setTestEntityType(orig.testEntityType);
        setTestEntityUID(orig.testEntityUID);
        setTestNameData(orig.testNameData);
        setTestTargetNameLanguage(orig.testTargetNameLanguage);
        setTestTargetNameDomain(orig.testTargetNameDomain);
        setTestNamePrimary(orig.testNamePrimary);
        setTestTargetNameScript(orig.testTargetNameScript);
        setTestNameUID(orig.testNameUID);
        setTestNameExtra(orig.testNameExtra);
        setNameDataMinimumMatchScore(orig.nameDataMinimumMatchScore);
        setMinimumScoreToCheck(orig.minimumScoreToCheck);
        setScoreToCheckRestriction(orig.scoreToCheckRestriction);
        setTargetNameLanguage(orig.targetNameLanguage);
        setTargetNameScript(orig.targetNameScript);
        // A null domain set is left null rather than passed on; a non-null set has each of its
        // domains checked again by the setter.
        if (orig.targetNameDomains != null) {
            setTargetNameDomains(orig.targetNameDomains);
        }
        setIncludeDebugInfo(orig.includeDebugInfo);
        setIncludeExplainInfo(orig.includeExplainInfo);
        setNamesToCheckAllowance(orig.namesToCheckAllowance);
        setParameterUniverse(orig.parameterUniverse);
    }

    /**
     * Constructs a query for <code>qname</code> with default parameter settings.
     * @param qname Query Name
     */
    public NameIndexQuery(Name qname) {
        // No setter here reads another field, so the order of these calls does not matter; each
        // default comes either from a parsed String constant or from PARAM.
        setName(qname);
        setTestNameUID(Boolean.parseBoolean(DEFAULT_TEST_NAME_UID));
        setTestNameData(Boolean.parseBoolean(DEFAULT_TEST_NAME_DATA));
        setTestNameExtra(Boolean.parseBoolean(DEFAULT_TEST_NAME_EXTRA));
        setTestTargetNameLanguage(Boolean.parseBoolean(DEFAULT_TEST_TARGET_NAME_LANGUAGE));
        setTestTargetNameScript(Boolean.parseBoolean(DEFAULT_TEST_TARGET_NAME_SCRIPT));
        setTestEntityType(Boolean.parseBoolean(DEFAULT_TEST_ENTITY_TYPE));
        setTestEntityUID(Boolean.parseBoolean(DEFAULT_TEST_ENTITY_UID));
        setTestNamePrimary(Boolean.parseBoolean(DEFAULT_TEST_NAME_PRIMARY));

        // This value still passes through the setter's (0,1] check, so construction throws unless
        // DEFAULT_MINIMUM_MATCH_SCORE lies in that interval.
        setNameDataMinimumMatchScore(DEFAULT_MINIMUM_MATCH_SCORE);
        setMinimumScoreToCheck(PARAM.getDefaultMinimumScoreToCheck());

        // Goes through the negative check, so a negative PARAM default would make construction
        // throw.
        setScoreToCheckRestriction(PARAM.getDefaultScoreToCheckRestriction());

        setMaximumNamesToConsider(PARAM.getDefaultMaximumThingsToConsider());
        setMaximumNamesToCheck(PARAM.getDefaultMaximumThingsToCheck());

        setMaximumResultsToReturn(PARAM.getDefaultMaximumResultsToReturn());

        setTargetNameLanguage(LanguageCode.normalizeNonStandard(
                LanguageCode.valueOf(DEFAULT_TARGET_NAME_LANGUAGE)));
        setTargetNameScript(ISO15924.lookupByCode4(DEFAULT_TARGET_NAME_SCRIPT));

        setIncludeDebugInfo(Boolean.parseBoolean("false"));
        setIncludeExplainInfo(Boolean.parseBoolean("false"));

        // Goes through the (0,1] check, so a PARAM default outside that interval makes this
        // constructor throw.
        setNamesToCheckAllowance(PARAM.getDefaultThingsToCheckAllowance());
        setParameterUniverse(DEFAULT_PARAMETER_UNIVERSE);
    }

    /**
     * Constructs a query with an empty query name and default parameter settings.
     *
     * @throws NameIndexException
     */
    @Deprecated
    public NameIndexQuery() throws NameIndexException {
        // The query name is a new empty Name until setName replaces it.
        this(new Name());
    }

    /**
     * @return the query name.
     */
    public Name getName() {
        return name;
    }

    public void setName(Name name) {
        this.name = name;
    }

    public LanguageCode getTargetNameLanguage() {
        return this.targetNameLanguage;
    }

    public void setTargetNameLanguage(LanguageCode targetNameLanguage) {
        // Stores the normalized form, so getTargetNameLanguage can return a different constant
        // from the one passed in.
        this.targetNameLanguage = LanguageCode.normalizeNonStandard(targetNameLanguage);
    }

    public ISO15924 getTargetNameScript() {
        return this.targetNameScript;
    }

    /**
     * Every domain must be accepted by SupportedDomainPairs. The first unsupported one throws a
     * RuntimeException naming its script and language, and the field then keeps its previous
     * value. A null set skips the checks and is stored as is, and a non-null set is kept by
     * reference.
     */
    public void setTargetNameDomains(Set<TextDomain> targetNameDomains) {
        if (targetNameDomains != null) {
            for (TextDomain domain : targetNameDomains) {
                if (!SupportedDomainPairs.isDomainSupported(domain)) {
                    throw new RuntimeException(String.format("%s/%s is not a supported script/language text domain",
                            domain.getScript().englishName(), domain.getLanguage().languageName()));
                }
            }
        }
        this.targetNameDomains = targetNameDomains;
    }

    public Set<TextDomain> getTargetNameDomains() {
        return this.targetNameDomains;
    }

    public void setTargetNameScript(ISO15924 targetNameScript) {
        this.targetNameScript = targetNameScript;
    }

    @Override
    public double getMinimumScoreToCheck() {
        return this.minimumScoreToCheck;
    }

    @Override
    public void setMinimumScoreToCheck(double minimumScoreToCheck) {
        // The undefined web-service value selects the PARAM default; any other value, including
        // negatives and values above 1, is stored unchanged.
        if (minimumScoreToCheck == Name.UNDEFINED_WEBSERVICE_DEFAULT_DOUBLE) {
            this.minimumScoreToCheck = PARAM.getDefaultMinimumScoreToCheck();
        } else {
            this.minimumScoreToCheck = minimumScoreToCheck;
        }
    }

    @Override
    public double getScoreToCheckRestriction() {
        return this.scoreToCheckRestriction;
    }

    /**
     * Sets the threshold necessary for an indexed name to be tested for "Name
     * Restriction". The undefined value selects the default; negative values are rejected.
     */
    @Override
    public void setScoreToCheckRestriction(double scoreToCheckRestriction) {
        if (scoreToCheckRestriction == Name.UNDEFINED_WEBSERVICE_DEFAULT_DOUBLE) {
            this.scoreToCheckRestriction = PARAM.getDefaultScoreToCheckRestriction();
        } else {
            // Zero passes; only strictly negative thresholds are refused.
            if (scoreToCheckRestriction < 0) {
                throw new IllegalArgumentException(
                        "scoreToCheckRestriction '" + scoreToCheckRestriction + "' cannot be negative.");
            }
            this.scoreToCheckRestriction = scoreToCheckRestriction;
        }
    }

    public int getMaximumNamesToConsider() {
        return this.maximumNamesToConsider;
    }

    /**
     * Sets the maximum number of names to consider, <code>maxNamesToConsider</code>.
     * The undefined web service value selects the default.
     */
    public void setMaximumNamesToConsider(int maxNamesToConsider) {
        // Only the undefined value is replaced. Zero, negatives and the special counts are stored
        // as given, and computeMaximumNamesToX rejects a nonpositive value that is neither special
        // count.
        if (maxNamesToConsider == Name.UNDEFINED_WEBSERVICE_DEFAULT_INT) {
            maxNamesToConsider = PARAM.getDefaultMaximumThingsToConsider();
        }
        this.maximumNamesToConsider = maxNamesToConsider;
    }

    public int getMaximumNamesToCheck() {
        return maximumNamesToCheck;
    }
    
    /**
     * Returns the maximum number of names to consider when numDocs names were
     * found in the initial index lookup using the information given in this query.
     */
    public int computeMaximumNamesToConsider(int numDocs) {
        // The default passed here is the floor applied when the limit is AUTOMATIC_COUNT.
        return computeMaximumNamesToX(numDocs, maximumNamesToConsider, DEFAULT_MAXIMUM_THINGS_TO_CONSIDER);
    }

    /**
     * Same resolution as computeMaximumNamesToConsider, but with the check limit and its own
     * default floor.
     */
    public int computeMaximumNamesToCheck(int numDocs) {
        return computeMaximumNamesToX(numDocs, maximumNamesToCheck, DEFAULT_MAXIMUM_THINGS_TO_CHECK);
    }
    
    // AUTOMATIC_COUNT scales the default with the number of docs, UNLIMITED_RESULTS means all docs
    private int computeMaximumNamesToX(int numDocs, int maxToX, int defaultMaxToX) { 
        // Example: with a default of 100 and a proportion of 0.25, 1000 documents give max(100,
        // ceil(250.0)) = 250, and 200 documents give max(100, 50) = 100. The two special values
        // are tested before the positivity check, so they are accepted whatever their sign.
        if (maxToX == AUTOMATIC_COUNT) {
            return Math.max(defaultMaxToX, (int) Math.ceil(numDocs * PARAM.getMaxToCheckProportion()));
        } else if (maxToX == UNLIMITED_RESULTS) {
            // With zero documents or a negative count, the limit becomes Integer.MAX_VALUE rather
            // than zero or a negative number.
            return numDocs <= 0 ? Integer.MAX_VALUE : numDocs;
        } else if (maxToX <= 0) {
            // The message names both settings because this method serves both limits.
            throw new RuntimeException("Bad maximumNamesToConsider/Check value: " + maxToX); 
        } else {
            return maxToX;
        }
    }
    
    public double getNamesToCheckAllowance() {
        return namesToCheckAllowance;
    }

    public void setMaximumNamesToCheck(int maxNamesToCheck) {
        // Same rule as setMaximumNamesToConsider: only the undefined value is replaced by the
        // PARAM default, and everything else is stored unchanged.
        if (maxNamesToCheck == Name.UNDEFINED_WEBSERVICE_DEFAULT_INT) {
            maxNamesToCheck = PARAM.getDefaultMaximumThingsToCheck();
        }
        this.maximumNamesToCheck = maxNamesToCheck;
    }

    
    public void setNamesToCheckAllowance(double namesToCheckAllowance) {
        // There is no undefined-value case here; the argument itself must lie in (0,1], so 0
        // throws and 1 is kept.
        if (namesToCheckAllowance <= 0
                || namesToCheckAllowance > 1) {
            throw new IllegalArgumentException(
                "Names to check allowance '" + namesToCheckAllowance
                + "' must be in interval (0,1]");
        }
        this.namesToCheckAllowance = namesToCheckAllowance;
    }
    
    /** Returns the minimum score for a match score (not pipeline score) to be
     * considered during name search. */
    public double getNameDataMinimumMatchScore() {
        return nameDataMinimumMatchScore;
    }

    
    public void setNameDataMinimumMatchScore(double nameDataMinimumMatchScore) {
        // The undefined value maps to DEFAULT_MINIMUM_MATCH_SCORE without the range check; any
        // other value must lie in (0,1], so 0.0 throws and 1.0 is accepted.
        if (nameDataMinimumMatchScore == Name.UNDEFINED_WEBSERVICE_DEFAULT_DOUBLE) {
            this.nameDataMinimumMatchScore = DEFAULT_MINIMUM_MATCH_SCORE;
        } else {
            if (nameDataMinimumMatchScore <= 0
                    || nameDataMinimumMatchScore > 1) {
                throw new IllegalArgumentException(
                    "Minimum match score '" + nameDataMinimumMatchScore
                    + "' must be in interval (0,1]");
            }
            this.nameDataMinimumMatchScore = nameDataMinimumMatchScore;
        }
    }

    /**
     * @return the maximum results to be returned.
     */
    @Override
    public int getMaximumResultsToReturn() {
        return maximumResultsToReturn;
    }

    @Override
    public void setMaximumResultsToReturn(int maxResultsToReturn) {
        // Only the undefined value is replaced; any other value, including zero or a negative, is
        // stored unchanged.
        if (maxResultsToReturn == Name.UNDEFINED_WEBSERVICE_DEFAULT_INT) {
            maxResultsToReturn = PARAM.getDefaultMaximumResultsToReturn();
        }
        this.maximumResultsToReturn = maxResultsToReturn;
    }

    /**
     * get the flag controlling inclusion of debug info
     *
     * @return the includeDebugInfo flag.
     */
    @Override
    public boolean getIncludeDebugInfo() {
        return includeDebugInfo;
    }

    @Override
    public void setIncludeDebugInfo(boolean includeDebugInfo) {
        this.includeDebugInfo = includeDebugInfo;
    }

    @Override
    public boolean getIncludeExplainInfo() {
        return includeExplainInfo;
    }

    @Override
    public void setIncludeExplainInfo(boolean includeExplainInfo) {
        this.includeExplainInfo = includeExplainInfo;
    }

    /**
     * Checks the maximum names to consider, names to check and results to return.
     */
    @Override
    public void validateQuery() {
        // The setters for these three limits apply no range check of their own; this call hands
        // all three to checkMaximumConstraints together.
        checkMaximumConstraints(maximumNamesToConsider, maximumNamesToCheck, maximumResultsToReturn);
    }

    public boolean isTestTargetNameLanguage() {
        return this.testTargetNameLanguage;
    }

    public void setTestTargetNameLanguage(boolean testTargetNameLanguage) {
        this.testTargetNameLanguage = testTargetNameLanguage;
    }

    public boolean isTestTargetNameScript() {
        return this.testTargetNameScript;
    }

    public void setTestTargetNameScript(boolean testTargetNameScript) {
        this.testTargetNameScript = testTargetNameScript;
    }

    public boolean isTestTargetNameDomain() {
        return this.testTargetNameDomain;
    }

    /**
     * The field is not bound to XML, so domain testing can only be switched on in code.
     */
    public void setTestTargetNameDomain(boolean testTargetNameDomain) {
        this.testTargetNameDomain = testTargetNameDomain;
    }

    public boolean isTestNameData() {
        return testNameData;
    }

    public void setTestNameData(boolean testNameData) {
        this.testNameData = testNameData;
    }

    public boolean isTestEntityType() {
        return testEntityType;
    }

    public void setTestEntityType(boolean testEntityType) {
        this.testEntityType = testEntityType;
    }

    public boolean isTestEntityUID() {
        return testEntityUID;
    }

    public void setTestEntityUID(boolean testEntityUID) {
        this.testEntityUID = testEntityUID;
    }

    public boolean isTestNamePrimary() {
        return testNamePrimary;
    }

    public void setTestNamePrimary(boolean testNamePrimary) {
        this.testNamePrimary = testNamePrimary;
    }

    public boolean isTestNameUID() {
        return testNameUID;
    }

    public void setTestNameUID(boolean testNameUID) {
        this.testNameUID = testNameUID;
    }

    public boolean isTestNameExtra() {
        return testNameExtra;
    }

    public void setTestNameExtra(boolean testNameExtra) {
        this.testNameExtra = testNameExtra;
    }

    public String getParameterUniverse() {
        return parameterUniverse;
    }

    public void setParameterUniverse(String parameterUniverse) {
        // Stored without validation; null is accepted.
        this.parameterUniverse = parameterUniverse;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        // Throws NullPointerException when the name is null. Target language, script and domains
        // are printed only when their test flag is set, and minimumScoreToCheck, the other limits
        // and the debug and explain flags are left out.
        sb.append("[queryName: ").append(name.toString());
        sb.append(", maxResultsToReturn=").append(maximumResultsToReturn);
        sb.append(", minMatchScore=").append(nameDataMinimumMatchScore);
        if (testNameData) {
            sb.append(", testNameData");
        }
        if (testEntityType) {
            sb.append(", testEntityType");
        }
        if (testEntityUID) {
            sb.append(", testEntityUID");
        }
        if (testNameExtra) {
            sb.append(", testNameExtra");
        }
        if (testNamePrimary) {
            sb.append(", testNamePrimary");
        }
        if (testNameUID) {
            sb.append(", testNameUID");
        }
        if (testTargetNameLanguage) {
            sb.append(", testTargetNameLanguage=").append(targetNameLanguage);
        }
        if (testTargetNameScript) {
            sb.append(", testTargetNameScript=").append(targetNameScript);
        }
        if (testTargetNameDomain) {
            // Prints the set's own string form, or "null" when no domains were set.
            sb.append(", testTargetNameDomain(s)=").append(targetNameDomains);
        }
        sb.append("]");

        return sb.toString();
    }

}
