/*
 * Carries one name-lookup request and its matching options, and JAXB reads and writes it through
 * its fields. The constructors fill every option through the setters, so the sentinel mapping and
 * range checks apply from the start. Web-service "undefined" sentinels become defaults taken from
 * PARAM. Out-of-range scores and allowances throw IllegalArgumentException. Name-count limits are
 * stored raw and resolved later against a document count by computeMaximumNamesToConsider and
 * computeMaximumNamesToCheck.
 */
package com.dorrolia.rni.index;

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
 * Structure describing query against the index.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NameIndexQuery")
public class NameIndexQuery implements IndexQuery<Name> {

  /**
   * Kept as a String because annotation attributes such as XmlElement.defaultValue must be
   * compile-time constant strings; the double below is parsed from it, so both always agree.
   */
  public static final String DEFAULT_SCORE_TO_CHECK_RESTRICTION_STRING = "0.86";
  public static final double DEFAULT_SCORE_TO_CHECK_RESTRICTION =
      Double.parseDouble(DEFAULT_SCORE_TO_CHECK_RESTRICTION_STRING);
  /**
   * Only the declared XML default; the constructors set minimumScoreToCheck from PARAM instead.
   */
  public static final String DEFAULT_MINIMUM_MATCH_SCORE_STRING_SOLR = "0.0";
  /**
   * The constructor passes this to LanguageCode.valueOf, so it must stay a name that call accepts
   * or every construction fails.
   */
  private static final String DEFAULT_TARGET_NAME_LANGUAGE = "UNKNOWN";
  /**
   * The constructor resolves this with ISO15924.lookupByCode4, so it must remain a four-letter
   * code known to that lookup.
   */
  private static final String DEFAULT_TARGET_NAME_SCRIPT = "Zyyy";
  /**
   * These flag defaults are strings so that one constant serves both the XmlElement defaults and
   * the Boolean.parseBoolean calls in the constructor.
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
   * Required in XML, but the setter accepts null; toString then throws because it dereferences the
   * name.
   */
  @XmlElement(required = true)
  private Name name;
  @XmlElement(defaultValue = DEFAULT_TARGET_NAME_LANGUAGE)
  private LanguageCode targetNameLanguage;
  @XmlElement(defaultValue = DEFAULT_TARGET_NAME_SCRIPT)
  private ISO15924 targetNameScript;
  /**
   * Not serialized, so the domains are lost in an XML round trip; the main constructor leaves this
   * null.
   */
  @XmlTransient
  private Set<TextDomain> targetNameDomains;

  @XmlElement(defaultValue = DEFAULT_MINIMUM_MATCH_SCORE_STRING_SOLR)
  private double minimumScoreToCheck;

  @XmlElement(defaultValue = DEFAULT_SCORE_TO_CHECK_RESTRICTION_STRING)
  private double scoreToCheckRestriction;

  @XmlElement(defaultValue = "200")
  private int maximumNamesToConsider;

  @XmlElement(defaultValue = "200")
  private int maximumNamesToCheck;

  @XmlElement(defaultValue = "0.5")
  private double namesToCheckAllowance;

  @XmlElement(defaultValue = "0.0001")
  private double nameDataMinimumMatchScore;

  @XmlElement(defaultValue = "200")
  private int maximumResultsToReturn;

  @XmlElement(defaultValue = DEFAULT_TEST_TARGET_NAME_LANGUAGE)
  private boolean testTargetNameLanguage;

  @XmlElement(defaultValue = DEFAULT_TEST_TARGET_NAME_SCRIPT)
  private boolean testTargetNameScript;

  /**
   * Also transient and never set by the main constructor, so it stays false unless set explicitly
   * or copied.
   */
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

  /**
   * Initializes a fresh query with good defaults, using matching defaults.
   */
  public NameIndexQuery() throws NameIndexException {
    // Delegates with an empty Name, so all defaults come from the one-argument constructor.
    this(new Name());
  }

  /**
   * Initializes a fresh query with good defaults, using matching defaults.
   *
   * @param qname name to use as query look up
   */
  public NameIndexQuery(Name qname) {
    // Neither targetNameDomains nor testTargetNameDomain is assigned here, so they keep their Java
    // defaults of null and false.
    setName(qname);
    setTestNameUID(Boolean.parseBoolean(DEFAULT_TEST_NAME_UID));
    setTestNameData(Boolean.parseBoolean(DEFAULT_TEST_NAME_DATA));
    setTestNameExtra(Boolean.parseBoolean(DEFAULT_TEST_NAME_EXTRA));
    setTestTargetNameLanguage(Boolean.parseBoolean(DEFAULT_TEST_TARGET_NAME_LANGUAGE));
    setTestTargetNameScript(Boolean.parseBoolean(DEFAULT_TEST_TARGET_NAME_SCRIPT));
    setTestEntityType(Boolean.parseBoolean(DEFAULT_TEST_ENTITY_TYPE));
    setTestEntityUID(Boolean.parseBoolean(DEFAULT_TEST_ENTITY_UID));
    setTestNamePrimary(Boolean.parseBoolean(DEFAULT_TEST_NAME_PRIMARY));

    // Goes through the validating setter, so DEFAULT_MINIMUM_MATCH_SCORE must lie in (0,1] or
    // equal the sentinel, or every construction throws.
    setNameDataMinimumMatchScore(DEFAULT_MINIMUM_MATCH_SCORE);
    setMinimumScoreToCheck(PARAM.getDefaultMinimumScoreToCheck());
    setScoreToCheckRestriction(PARAM.getDefaultScoreToCheckRestriction());
    setMaximumNamesToConsider(PARAM.getDefaultMaximumThingsToConsider());
    setMaximumNamesToCheck(PARAM.getDefaultMaximumThingsToCheck());
    setMaximumResultsToReturn(PARAM.getDefaultMaximumResultsToReturn());

    // Normalized here and again inside setTargetNameLanguage; the second pass runs on an
    // already-normalized value.
    setTargetNameLanguage(LanguageCode.normalizeNonStandard(LanguageCode
        .valueOf(DEFAULT_TARGET_NAME_LANGUAGE)));
    setTargetNameScript(ISO15924.lookupByCode4(DEFAULT_TARGET_NAME_SCRIPT));
    setIncludeDebugInfo(Boolean.parseBoolean("false"));
    // Must lie in (0,1], or the setter throws during construction.
    setNamesToCheckAllowance(PARAM.getDefaultThingsToCheckAllowance());
  }

  /**
   * Copy constructor.
   */
  public NameIndexQuery(final NameIndexQuery query) {
    // Copying through the setters reruns their sentinel mapping and range checks on the source's
    // values.
    setMaximumNamesToConsider(query.maximumNamesToConsider);
    setMaximumNamesToCheck(query.maximumNamesToCheck);
    setMaximumResultsToReturn(query.maximumResultsToReturn);
    // Only the name is copied deeply, through the Name copy constructor. The language, script and
    // domain set are shared with the source.
    setName(new Name(query.name));
    setTestEntityType(query.testEntityType);
    setTestEntityUID(query.testEntityUID);
    setTestNameData(query.testNameData);
    setTestTargetNameLanguage(query.testTargetNameLanguage);
    setTestTargetNameDomain(query.testTargetNameDomain);
    setTestNamePrimary(query.testNamePrimary);
    setTestTargetNameScript(query.testTargetNameScript);
    setTestNameUID(query.testNameUID);
    setTestNameExtra(query.testNameExtra);
    setNameDataMinimumMatchScore(query.nameDataMinimumMatchScore);
    setMinimumScoreToCheck(query.minimumScoreToCheck);
    setScoreToCheckRestriction(query.scoreToCheckRestriction);
    setTargetNameLanguage(query.targetNameLanguage);
    setTargetNameScript(query.targetNameScript);
    // Skipping null keeps this field null and avoids the domain-support loop; a non-null set is
    // revalidated and then shared by reference.
    if (query.targetNameDomains != null) {
      setTargetNameDomains(query.targetNameDomains);
    }
    setIncludeDebugInfo(query.includeDebugInfo);
    setNamesToCheckAllowance(query.namesToCheckAllowance);
  }

  public Name getName() {
    return name;
  }

  public void setName(Name name) {
    this.name = name;
  }

  public LanguageCode getTargetNameLanguage() {
    return targetNameLanguage;
  }

  /**
   * Stores the target language after normalizing nonstandard languages.
   */
  public void setTargetNameLanguage(LanguageCode targetNameLanguage) {
    this.targetNameLanguage = LanguageCode.normalizeNonStandard(targetNameLanguage);
  }

  public ISO15924 getTargetNameScript() {
    return targetNameScript;
  }

  /**
   * Allows for identifying distinct supported Language/Scripts w/in a language-family.
   *
   * @return List of text domains for which matching is desired.
   */
  public Set<TextDomain> getTargetNameDomains() {
    return targetNameDomains;
  }

  /**
   * Allows for identifying distinct supported Language/Scripts w/in a language-family. Throws if
   * any domain is not supported.
   *
   * @param targetNameDomains set of text domains for which matching is desired.
   */
  public void setTargetNameDomains(Set<TextDomain> targetNameDomains) {
    // A null set is accepted and clears the domains. The first unsupported domain throws before
    // any assignment, so the previous value survives a failed call.
    if (targetNameDomains != null) {
      for (TextDomain domain : targetNameDomains) {
        if (!SupportedDomainPairs.isDomainSupported(domain)) {
          throw new RuntimeException(
              String.format("%s/%s is not a supported script/language text domain",
                  domain.getScript().englishName(), domain.getLanguage().languageName()));
        }
      }
    }
    // Keeps the caller's set rather than a copy, so elements added to it later are never checked.
    this.targetNameDomains = targetNameDomains;
  }

  public void setTargetNameScript(ISO15924 targetNameScript) {
    this.targetNameScript = targetNameScript;
  }

  @Override
  @Deprecated
  public double getMinimumScoreToCheck() {
    return minimumScoreToCheck;
  }

  /**
   * The undefined web-service value resets the minimum score to its default.
   */
  @Override
  @Deprecated
  public void setMinimumScoreToCheck(double minimumScoreToCheck) {
    // An exact double comparison against the sentinel; any other value, including negatives, is
    // stored unchanged.
    if (minimumScoreToCheck == Name.UNDEFINED_WEBSERVICE_DEFAULT_DOUBLE) {
      this.minimumScoreToCheck = PARAM.getDefaultMinimumScoreToCheck();
    } else {
      this.minimumScoreToCheck = minimumScoreToCheck;
    }
  }

  @Override
  public double getScoreToCheckRestriction() {
    return scoreToCheckRestriction;
  }

  @Override
  public void setScoreToCheckRestriction(double scoreToCheckRestriction) {
    // Zero is accepted and there is no upper bound; only negatives are rejected.
    if (scoreToCheckRestriction == Name.UNDEFINED_WEBSERVICE_DEFAULT_DOUBLE) {
      this.scoreToCheckRestriction = PARAM.getDefaultScoreToCheckRestriction();
    } else if (scoreToCheckRestriction < 0) {
      throw new IllegalArgumentException("scoreToCheckRestriction '" + scoreToCheckRestriction
          + "' cannot be negative.");
    } else {
      this.scoreToCheckRestriction = scoreToCheckRestriction;
    }
  }

  public int getMaximumNamesToConsider() {
    return maximumNamesToConsider;
  }

  public void setMaximumNamesToConsider(int maxNamesToConsider) {
    // Only the sentinel is replaced. The special values -98 and -99 and any invalid value are
    // stored as given and checked later in computeMaximumNamesToX or validateQuery.
    if (maxNamesToConsider == Name.UNDEFINED_WEBSERVICE_DEFAULT_INT) {
      maxNamesToConsider = PARAM.getDefaultMaximumThingsToConsider();
    }
    this.maximumNamesToConsider = maxNamesToConsider;
  }

  public int getMaximumNamesToCheck() {
    return maximumNamesToCheck;
  }

  /**
   * numDocs is the index's document count, which the special limit values scale against.
   */
  public int computeMaximumNamesToConsider(final int numDocs) {
    return computeMaximumNamesToX(numDocs, this.maximumNamesToConsider,
        DEFAULT_MAXIMUM_THINGS_TO_CONSIDER);
  }

  public int computeMaximumNamesToCheck(final int numDocs) {
    return computeMaximumNamesToX(numDocs, this.maximumNamesToCheck, DEFAULT_MAXIMUM_THINGS_TO_CHECK);
  }

  // -98 scales with the document count (at least the default); -99 means all documents.
  private int computeMaximumNamesToX(final int numDocs, int maxToX, int defaultMaxToX) {
    // For example, with a default of 200, a proportion of 0.5 and 1000 documents, ceil(500) = 500
    // beats 200 and is returned; with 100 documents, ceil(50) = 50 loses and 200 is returned.
    if (maxToX == -98) {
      defaultMaxToX =
          Math.max(defaultMaxToX, (int) Math.ceil(numDocs * PARAM.getMaxToCheckProportion()));
      return defaultMaxToX;
    } else if (maxToX == -99) {
      // A count of zero or less yields Integer.MAX_VALUE, so an empty or unknown count sets no
      // limit.
      return numDocs <= 0 ? Integer.MAX_VALUE : numDocs;
    } else if (maxToX <= 0) {
      // Zero and any negative other than -98 or -99 end up here.
      throw new RuntimeException("Bad maximumNamesToConsider/Check value: " + maxToX);
    }
    return maxToX;
  }

  public double getNamesToCheckAllowance() {
    return namesToCheckAllowance;
  }

  public void setMaximumNamesToCheck(int maxNamesToCheck) {
    if (maxNamesToCheck == Name.UNDEFINED_WEBSERVICE_DEFAULT_INT) {
      maxNamesToCheck = PARAM.getDefaultMaximumThingsToCheck();
    }
    this.maximumNamesToCheck = maxNamesToCheck;
  }

  public void setNamesToCheckAllowance(double namesToCheckAllowance) {
    // Unlike the other setters, there is no sentinel mapping here; any value outside (0,1],
    // including a sentinel, throws.
    if (namesToCheckAllowance <= 0 || namesToCheckAllowance > 1) {
      throw new IllegalArgumentException("Names to check allowance '" + namesToCheckAllowance
          + "' must be in interval (0,1]");
    } else {
      this.namesToCheckAllowance = namesToCheckAllowance;
    }
  }

  public double getNameDataMinimumMatchScore() {
    return nameDataMinimumMatchScore;
  }

  public void setNameDataMinimumMatchScore(double nameDataMinimumMatchScore) {
    // Zero is rejected, so the smallest accepted score is any positive value up to 1.
    if (nameDataMinimumMatchScore == Name.UNDEFINED_WEBSERVICE_DEFAULT_DOUBLE) {
      this.nameDataMinimumMatchScore = DEFAULT_MINIMUM_MATCH_SCORE;
    } else if (nameDataMinimumMatchScore <= 0 || nameDataMinimumMatchScore > 1) {
      throw new IllegalArgumentException("Minimum match score '" + nameDataMinimumMatchScore
          + "' must be in interval (0,1]");
    } else {
      this.nameDataMinimumMatchScore = nameDataMinimumMatchScore;
    }
  }

  @Override
  public int getMaximumResultsToReturn() {
    return maximumResultsToReturn;
  }

  @Override
  public void setMaximumResultsToReturn(int maxResultsToReturn) {
    // As with the name limits, only the sentinel is replaced; other values are left for
    // validateQuery.
    if (maxResultsToReturn == Name.UNDEFINED_WEBSERVICE_DEFAULT_INT) {
      maxResultsToReturn = PARAM.getDefaultMaximumResultsToReturn();
    }
    this.maximumResultsToReturn = maxResultsToReturn;
  }

  @Override
  public boolean getIncludeDebugInfo() {
    return includeDebugInfo;
  }

  @Override
  public void setIncludeDebugInfo(boolean includeDebugInfo) {
    this.includeDebugInfo = includeDebugInfo;
  }

  @Override
  public void validateQuery() {
    // Checks the raw stored limits, so the special values -98 and -99 reach
    // checkMaximumConstraints unresolved.
    checkMaximumConstraints(maximumNamesToConsider, maximumNamesToCheck, maximumResultsToReturn);
  }

  public boolean isTestTargetNameLanguage() {
    return testTargetNameLanguage;
  }

  public void setTestTargetNameLanguage(boolean testTargetNameLanguage) {
    this.testTargetNameLanguage = testTargetNameLanguage;
  }

  public boolean isTestTargetNameScript() {
    return testTargetNameScript;
  }

  public void setTestTargetNameScript(boolean testTargetNameScript) {
    this.testTargetNameScript = testTargetNameScript;
  }

  public boolean isTestTargetNameDomain() {
    return testTargetNameDomain;
  }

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

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();

    // Flags appear only when true. The language, script and domains are printed only when their
    // matching test flag is set.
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
      sb.append(", testTargetNameDomain(s)=").append(targetNameDomains);
    }
    sb.append("]");
    return sb.toString();
  }

}
