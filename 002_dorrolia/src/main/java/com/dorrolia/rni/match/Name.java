package com.dorrolia.rni.match;

import com.dorrolia.internal.util.ISO15924Utils;
import com.dorrolia.rlp.names.langid.LanguageOfOriginIdentifier;
import com.dorrolia.rlp.names.langid.LanguageOfUseIdentifier;
import com.dorrolia.rni.index.ImpossibleNameContentException;
import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.rni.index.SupportedDomainPairs;
import com.dorrolia.rni.index.internal.StandardNameIndexHelperSingleton;
import com.dorrolia.rni.match.internal.Matchable;
import com.dorrolia.rnt.ITranslatable;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * A Description of a Name, including all of the mark-up required.
 * Also includes facilities to de/serialize names from/to byte arrays
 * for efficiency in some contexts (e.g. Lucene, Solr)
 */
@XmlType(name = "Name")
public class Name implements Serializable, ITranslatable, Comparable<Name>, Matchable<Name> {

    /**
     * Maximum number of name fields.
     */
    public static final int FIELD_COUNT_LIMIT = 5;

    /**
     * Unknown Field Marker
     */
    public static final String UNKNOWN_FIELD_MARKER = "*?*";

    /**
     * Tokenization of unknown field marker.
     */
    public static final String[] UNKNOWN_FIELD_MARKER_TOKENIZATION = {UNKNOWN_FIELD_MARKER};
    /**
     * Maximum number of name alternatives.
     */
    public static final int ALTERNATIVE_COUNT_LIMIT = 6;

    /**
     * The default text to specify that a value was not set by the end user in a web service call.
     */
    public static final String UNDEFINED_WEBSERVICE_DEFAULT_SETTING = "-1";
    /**
     * The default int value to specify that a value was not set by the end user in a web service call.
     */
    public static final int UNDEFINED_WEBSERVICE_DEFAULT_INT = Integer.parseInt(UNDEFINED_WEBSERVICE_DEFAULT_SETTING);
    /**
     * The default double value to specify that a value was not set by the end user in a web service call.
     */
    public static final double UNDEFINED_WEBSERVICE_DEFAULT_DOUBLE = Double.parseDouble(UNDEFINED_WEBSERVICE_DEFAULT_SETTING);
    /**
     * The empty string.
     */
    public static final String EMPTY_STRING = "";

    private static final Transliteration[] NO_TRANSLITERATIONS = new Transliteration[0];

    private static final String DEFAULT_NAME_LANGUAGE = "UNKNOWN";

    private static final String DEFAULT_ENTITY_TYPE  = "0";

    private static final String DEFAULT_PRIMARY = "false";

    private static final int DEFAULT_MAXIMUM_NUM_TOKENS = 10;

    private static final long serialVersionUID = -2435297692897827392L;

    private static final NameSerializer SERIALIZER = new NameSerializer();

    private static int defaultMaximumNumTokens = DEFAULT_MAXIMUM_NUM_TOKENS;

    private static int maxNumTokens = getDefaultMaximumNumTokens();

    /**
     * The name data.
     */
    String data = EMPTY_STRING;

    /**
     * The language for this name.
     */
    LanguageCode language = LanguageCode.UNKNOWN;

    /**
     * The script for this name.
     */
    ISO15924 script = ISO15924.Zyyy;

    private LanguageCode originalLanguageOfOrigin = LanguageCode.UNKNOWN;

    private LanguageCode derivedLanguageOfOrigin = LanguageCode.UNKNOWN;

    private int entityType = NEConstants.extractType(Integer.parseInt(DEFAULT_ENTITY_TYPE));

    private String entityUID = "";

    @XmlTransient
    private int languageForJNI = language.languageID();

    @XmlTransient
    private int scriptForJNI = script.numeric();

    /**
     * A unique identifier for this name.
     */
    private String uid = EMPTY_STRING;

    /**
     * Whether this name is primary for its entity.
     */
    private boolean primary;

    /**
     * Additional information about this name not matched against, but retained for convenience in processing.
     */
    private String extra = EMPTY_STRING;

    /**
     * This field contains the transliterations for {@link Name}.
     */
    private Transliteration[] transliterations = NO_TRANSLITERATIONS;

    /**
     * This field contains the normalized partial name string for {@link Name}.
     */
    private String normalizedData;

    /**
     * This field contains the normalized completed name string for {@link Name}.
     * Normally this field will be an array with 1 element, but can have up to 6
     */
    private String[] completedData;

    /**
     * This field contains the LATN name string for {@link Name}.
     * Normally this field will be an array with 1 element, but can have up to 6
     */
    private String[] latnData;

    /**
     * This field contains the IDs associated with the name.
     */
    private String[] realWorldIds;

    /**
     * This field contains an array of the translation origins for the tokens of this name.
     */
    private LanguageCode[] translationOrigin;

    /**
     * This field contains an array of the token spans.
     */
    private Span[][] tokenSpans;

    /**
     * This field contains an array of the name fields for {@link Name}.
     */
    private String[] fieldedData;

    /**
     * This field contains an array of the field types for {@link Name}.
     */
    private FieldType[] fieldTypes;

    /**
     * This field contains an array of the fielded normalized name partial strings for {@link Name}.
     */
    private String[] fieldedNormalizedData;

    /**
     * This field contains the normalized fielded name strings for {@link Name}.
     */
    private String[] fieldedCompletedData;

    /**
     * This field contains the LATN fielded name strings for {@link Name}.
     */
    private String[] fieldedLatnData;

    private LanguageCode hintLanguage = LanguageCode.UNKNOWN;

    private boolean guessedLanguage;

    /**
     * Constructs a new instance of this class.
     * This default constructor is required for web deserialization, but should not be otherwise used.
     */
    @SuppressWarnings("PMD.UnnecessaryConstructor")
    public Name() {
        // Support web deserialization, but do nothing else.
        super();
    }

    /**
     * Constructs a new instance of this class with the specified name data, language, script.
     * Entity type keeps its default through no explicit assignment.
     *
     * @param data the data for the name.
     * @param language the language for the name.
     * @param script the script for the name.
     */
    @Deprecated
    public Name(String data, LanguageCode language, ISO15924 script) {
        super();
        this.setData(data);
        this.setScript(script);
        this.setLanguage(language);
        this.setLanguageOfOrigin(LanguageCode.UNKNOWN);
    }


    /**
     * Constructs a new instance of this class with the specified name data, language, correct script,
     * and entity type. This constructor will be the most common constructor in use.
     *
     * @param data the data for the name.
     * @param language the language for the name.
     * @param script the script for the name.
     * @param entityType the entity type for the name.
     */
    public Name(String data, LanguageCode language, ISO15924 script, int entityType) {
        super();
        this.setData(data);
        this.setScript(script);
        this.setLanguage(language);
        this.setEntityType(entityType);
        this.setLanguageOfOrigin(LanguageCode.UNKNOWN);
    }

    /**
     * Constructs a new instance of this class with the specified name data, ISO15924 script.
     * Entity type keeps its default through no assignment.
     *
     * @param data      the data for the name.
     * @param script    the script for the name.
     */
    public Name(String data, ISO15924 script) {
        super();
        this.setData(data);
        this.setScript(script);
        this.setLanguage(LanguageCode.UNKNOWN);
        this.setLanguageOfOrigin(LanguageCode.UNKNOWN);
    }

    /**
     * Constructs a new instance of this class with the specified name data and language.
     * ISO 15924 script defaults to Common through no assignment.
     * Entity Type keeps its default through no explicit assignment.
     *
     * @param data      the data for the name.
     * @param language  the language for the name.
     */
    public Name(String data, LanguageCode language) {
        super();
        this.setData(data);
        this.setScript(ISO15924.Zyyy);
        this.setLanguage(language);
        this.setLanguageOfOrigin(LanguageCode.UNKNOWN);
    }

    /**
     * Constructs a new instance of this class with the specified name data.
     * language defaults to UNKNOWN through no explicit assignment.
     * ISO 15924 script defaults to Common through no assignment.
     * Entity Type keeps its default through no explicit assignment.
     *
     * @param data      the data for the name.
     */
    public Name(String data) {
        super();
        this.setData(data);
        this.setScript(ISO15924.Zyyy);
        this.setLanguage(LanguageCode.UNKNOWN);
        this.setLanguageOfOrigin(LanguageCode.UNKNOWN);
    }

    /**
     *
     * Constructs a new instance of this class with the specified fielded name data.
     * language defaults to UNKNOWN through no explicit assignment.
     * ISO 15924 script defaults to Common through no assignment.
     * Entity Type keeps its default through no explicit assignment.
     *
     * @param fieldedData      the fielded data for the name.
     */
    public Name(String[] fieldedData){
        super();
        this.setFieldedData(fieldedData);
        this.setScript(ISO15924.Zyyy);
        this.setLanguage(LanguageCode.UNKNOWN);
        this.setLanguageOfOrigin(LanguageCode.UNKNOWN);
    }

    /**
     * Constructs a new instance of this class with the fielded name data, language and script.
     * Entity type keeps its default through no explicit assignment.
     *
     * @param fieldedData      the fielded data for the name.
     * @param language  the language for the name.
     * @param script    the script for the name.
     */
    public Name(String[] fieldedData, LanguageCode language, ISO15924 script) {
        super();
        this.setFieldedData(fieldedData);
        this.setScript(script);
        this.setLanguage(language);
        this.setLanguageOfOrigin(LanguageCode.UNKNOWN);
    }


    /**
     * Constructs a new instance of this class with the specified fielded name data, language, correct script,
     * and entity type. This constructor will be the most common constructor in use.
     *
     * @param fieldedData the data for the name.
     * @param language the language for the name.
     * @param script the script for the name.
     * @param entityType the entity type for the name.
     */
    public Name(String[] fieldedData, LanguageCode language, ISO15924 script, int entityType) {
        super();
        this.setFieldedData(fieldedData);
        this.setScript(script);
        this.setLanguage(language);
        this.setEntityType(entityType);
        this.setLanguageOfOrigin(LanguageCode.UNKNOWN);
    }

    /**
     * Copy constructor.
     *
     * @param name   The name to copy.
     */
    public Name(Name name) {
        super();
        this.setData(name.getData());
        this.setUID(name.getUID());
        this.setPrimary(name.isPrimary());
        this.setScript(name.getScript());
        this.setLanguage(name.getLanguage());
        this.originalLanguageOfOrigin = name.originalLanguageOfOrigin;
        this.derivedLanguageOfOrigin = name.derivedLanguageOfOrigin;
        this.setTranslationOriginAlternatives(name.getTranslationOriginAlternatives());
        this.setEntityType(name.getEntityType());
        this.setEntityUID(name.getEntityUID());
        this.setHintLanguage(name.getHintLanguage());
        this.guessedLanguage = name.getGuessedLanguage();
        if (name.getTransliterations() == null) {
            this.setTransliterations(null);
        } else {
            Transliteration[] oldTrs = name.getTransliterations();
            int oldTrCount = oldTrs.length;
            Transliteration[] newTrs = new Transliteration[oldTrCount];
            System.arraycopy(oldTrs, 0, newTrs, 0, oldTrCount);
            this.setTransliterations(newTrs);
        }
        this.setExtra(name.getExtra());
        if (name.haveNormalizedData()) {
            this.setNormalizedData(name.getNormalizedData());
        }
        if (name.haveCompletedData() || name.haveNormalizedData()) {
            this.writeCompletedDataAlternatives(name.readCompletedDataAlternatives());
        }
        if (name.haveLatnData()) {
            this.writeLatnDataAlternatives(name.readLatnDataAlternatives());
        }
        this.setTokenSpanAlternatives(name.getTokenSpanAlternatives());
        if (name.getFieldedData() != null) {
            this.setFieldedData(name.getFieldedData());
        }
        if (name.getFieldTypes() != null) {
            this.setFieldTypes(name.getFieldTypes());
        }
        if (name.getFieldedNormalizedData() != null) {
            this.setFieldedNormalizedData(name.getFieldedNormalizedData());
        }
        if (name.getFieldedCompletedData() != null) {
            this.setFieldedCompletedData(name.getFieldedCompletedData());
        }
        if (name.getFieldedLatnData() != null) {
            this.setFieldedLatnData(name.getFieldedLatnData());
        }
        this.setRealWorldIds(name.getRealWorldIds());
    }

    /**
     * Copy constructor for a ITranslatable Object.
     *
     * @param name   The name to copy.
     */
    public Name(ITranslatable name) {
        super();
        this.setData(name.getData());
        // Explanation for the 'unsafe':
        // this method assumes that name is a "safe" name, e.g. we shouldn't need to check the
        // scripts, languages, etc. This will allow us to quickly populate the non-public "public" fields.
        this.unsafeFastSetup(
            name.getEntityType(),
            name.getScript(),
            name.getLanguage(),
            name.getLanguageOfOrigin(),
            name.derivedLanguageOfOrigin());
    }

    private static Name buildName(String data, LanguageCode language, ISO15924 script, int entityType) {
        return NameBuilder
            .data(data)
            .script(script)
            .language(language)
            .entityType(entityType)
            .build();
    }

    /**
     * The setter will translate a null or -1 value to an empty string.
     *
     * @param data the data for the name.
     */
    public final void setData(String data) {
        if (data == null || data.equalsIgnoreCase(UNDEFINED_WEBSERVICE_DEFAULT_SETTING)) {
            this.data = EMPTY_STRING;
        } else {
            this.data = data;
        }
    }

    /**
     * The name data.
     * Defaults to an empty string.
     *
     * @return  The name data.
     */
    @XmlElement(defaultValue = EMPTY_STRING)
    @Override
    public final String getData() {
        return data;
    }

    /**
     * An int that gives the maximum number of tokens Rosette will
     * match in a name.
     *
     * @return an int that gives how many tokens Rosette will match in a name.
     */
    @Deprecated
    public static int getMaximumNumTokens() {
        return maxNumTokens;
    }

    /**
     * An int that sets the maximum number of tokens Rosette will
     * match in a name.
     *
     * @param maxNumTokens An int that sets how many tokens Rosette will match in a name.
     */
    @Deprecated
    public static void setMaximumNumTokens(int maxNumTokens) {
        if (maxNumTokens == UNDEFINED_WEBSERVICE_DEFAULT_INT) {
            Name.maxNumTokens = getDefaultMaximumNumTokens();
        } else {
            Name.maxNumTokens = maxNumTokens;
        }
    }

    /**
     * The setter will translate a -1 value to 0.
     *
     * @param entityType the entity type for the name.
     */
    public final void setEntityType(int entityType) {
        if (entityType == UNDEFINED_WEBSERVICE_DEFAULT_INT) {
            this.entityType = 0;
        } else {
            this.entityType = entityType;
        }
    }

    /**
     * The entity type for the name.
     *
     * @return The entity type for the name.
     */
    @XmlElement(defaultValue = DEFAULT_ENTITY_TYPE)
    @Override
    public int getEntityType() {
        return entityType;
    }

    /**
     * Sets the entity UID for the name.
     *
     * @param entityUID    The entity UID for the name.
     */
    public final void setEntityUID(String entityUID) {
        if (entityUID == null || entityUID.equals(UNDEFINED_WEBSERVICE_DEFAULT_SETTING)) {
            this.entityUID = EMPTY_STRING;
        } else {
            this.entityUID = entityUID;
        }
    }

    /**
     * Gets the entity UID for the name.
     *
     * @return    The entity UID for the name.
     */
    @XmlElement(defaultValue = EMPTY_STRING)
    public String getEntityUID() {
        return entityUID;
    }

    /**
     * Gets the IDs associated with the name.
     *
     * @return    The IDs associated with the name.
     */
    @XmlTransient
    public String[] getRealWorldIds() {
        return this.realWorldIds;
    }

    public void setRealWorldIds(String[] ids) {
        this.realWorldIds = ids;
    }

    /**
     * Sets the language for the name.
     *
     * @param language the language for the name.
     */
    public final void setLanguage(LanguageCode language) {
        if (language == LanguageCode.UNKNOWN) {
            language = LanguageOfUseIdentifier.getInstance()
                                              .identifyLanguage(getScript(),
                                                                getEntityType(),
                                                                getData());
            this.guessedLanguage = true;
        }

        this.language = LanguageCode.normalizeNonStandard(language);
        this.languageForJNI = this.language.languageID();
    }

    /**
     * The language for the name.
     * Defaults to LanguageCode.UNKNOWN.
     *
     * @return The language for the name.
     */
    @XmlElement(required = true)
    @Override
    public final LanguageCode getLanguage() {
        return this.language;
    }

    /**
     * Sets the script for the name.
     *
     * @param script the script for the name.
     */
    public final void setScript(ISO15924 script) {
        if (script == ISO15924.Zyyy) {
            script = ISO15924Utils.scriptForString(this.data);
            if (script == ISO15924.Zzzz){
                script = ISO15924.Latn;
            }
        }
        this.script = script;
        this.scriptForJNI = this.script.numeric();
    }

    /**
     * The ISO 15924 script for the name.
     * Defaults to ISO15924.Zyyy.
     *
     * @return  The script for the name.
     */
    @XmlElement(required = true)
    @Override
    public final ISO15924 getScript() {
        return this.script;
    }

    /**
     * Retrieves the extra information for this name.
     *
     * @return The extra information for this name.
     */
    @XmlElement(defaultValue = EMPTY_STRING)
    public final String getExtra() {
        return this.extra == null
            ? EMPTY_STRING
            : this.extra;
    }

    /**
     * Sets the extra information for this name.
     *
     * @param extra the extra information for this name.
     */
    public final void setExtra(String extra) {
        if (extra == null || extra.equalsIgnoreCase(UNDEFINED_WEBSERVICE_DEFAULT_SETTING)) {
            this.extra = EMPTY_STRING;
        } else {
            this.extra = extra;
        }
    }

    /**
     * Sets the uid for this name.
     *
     * @param uid the uid for this name.
     */
    public final void setUID(String uid) {
        if (uid == null || uid.equalsIgnoreCase(UNDEFINED_WEBSERVICE_DEFAULT_SETTING)) {
            this.uid = EMPTY_STRING;
        } else {
            this.uid = uid;
        }
    }

    /**
     * Retrieves the unique identifier for this name.
     *
     * @return The unique identifier for this name.
     */
    @XmlElement(name = "uid", defaultValue = EMPTY_STRING)
    @Override
    public final String getUID() {
        return this.uid;
    }

    /**
     * Set the normalized data for this name.
     *
     * @param normalizedData the normalized data for this name.
     */
    public final void setNormalizedData(String normalizedData) {
        this.normalizedData = normalizedData;
        this.completedData = null;
        this.latnData = null;
        this.tokenSpans = null;
    }

    /**
     * Retrieves the normalized data for this name.
     *
     * @return The normalized data for this name.
     * @throws IllegalArgumentException if an attempt was made to get the data
     *                                  before setNormalizedData is called.
     */
    @XmlTransient
    public final String getNormalizedData() {
        if (this.haveNormalizedData()) {
            return this.normalizedData;
        } else {
            throw new IllegalArgumentException("Normalized data accessed before name normalization.");
        }
    }

    /**
     * Determines if the normalized data for this name has been set.
     *
     * @return True if the normalized data is not null, false otherwise.
     */
    public final boolean haveNormalizedData() {
        return this.normalizedData != null;
    }

    /**
     * Set the completed data for this name.
     *
     * @param completedData the completed data for this name.
     */
    public final void setCompletedData(String completedData) {
        if (completedData == null) {
            this.completedData = null;
        } else {
            this.completedData = new String[] { completedData };
        }
    }

    /**
     * Set the completed data alternatives for this name.
     *
     * @param completedData the completed data alternatives for this name.
     */
    public final void writeCompletedDataAlternatives(String[] completedData) {
        if (completedData == null || completedData.length == 0) {
            this.completedData = null;
        } else if (completedData.length > ALTERNATIVE_COUNT_LIMIT) {
            throw new IllegalArgumentException(
                "Completed data alternatives cannot contain more than " + ALTERNATIVE_COUNT_LIMIT + " alternatives");
        } else {
            this.completedData = completedData;
        }
    }

    /**
     * Retrieves the completed data for this name, falling back to the normalized data.
     *
     * @return The completed data for this name.
     * @throws IllegalArgumentException if neither completed nor normalized data has been set.
     */
    @XmlTransient
    public final String getCompletedData() {
        return this.completedData != null ? this.completedData[0] : this.getNormalizedData();
    }

    /**
     * Retrieves the completed data alternatives for this name, falling back to the normalized data.
     *
     * @return The completed data alternatives for this name.
     * @throws IllegalArgumentException if neither completed nor normalized data has been set.
     */
    public final String[] readCompletedDataAlternatives() {
        if (this.haveCompletedData()) {
            return this.completedData;
        } else {
            return new String[] { this.getNormalizedData() };
        }
    }

    /**
     * Determines if the completed data for this name has been set.
     *
     * @return True if the completed data is not null, false otherwise.
     */
    public final boolean haveCompletedData() {
        return this.completedData != null;
    }

    /**
     * Sets whether this name is primary for its entity.
     *
     * @param primary true if this name is primary for its entity.
     */
    public final void setPrimary(boolean primary) {
        this.primary = primary;
    }

    /**
     * Whether this name is primary for its entity.
     * Defaults to false.
     *
     * @return true for a primary entity, false otherwise.
     */
    @XmlElement(defaultValue = DEFAULT_PRIMARY)
    public final boolean isPrimary() {
        return this.primary;
    }

    /**
     * Sets the transliterations for this name.
     *
     * @param transliterations An array of transliterations for this name.
     */
    public final void setTransliterations(Transliteration[] transliterations) {
        this.transliterations = transliterations;
    }

    /**
     * Retrieves the transliterations for this name.
     * Defaults to a zero-length array.
     *
     * @return The array of transliterations for this name, or null if null was set.
     */
    @XmlTransient
    public final Transliteration[] getTransliterations() {
        return this.transliterations;
    }

    /**
     * Set the normalized latin data for this name.
     *
     * @param latnData the normalized latin data for this name.
     */
    public final void setLatnData(String latnData) {
        if (latnData == null) {
            this.latnData = null;
        } else {
            this.latnData = new String[] { latnData };
        }
    }

    /**
     * Set the normalized latin data alternatives for this name.
     *
     * @param latnData the normalized latin data alternatives for this name.
     */
    public final void writeLatnDataAlternatives(String[] latnData) {
        if (latnData == null || latnData.length == 0) {
            this.latnData = null;
        } else if (latnData.length > ALTERNATIVE_COUNT_LIMIT) {
            throw new IllegalArgumentException(
                "Latn data alternatives cannot contain more than " + ALTERNATIVE_COUNT_LIMIT + " alternatives");
        } else {
            this.latnData = latnData;
        }
    }

    /**
     * Retrieves the normalized latin data for this name.
     *
     * @return The normalized latin for this name.
     */
    @XmlTransient
    public final String getLatnData() {
        if (this.latnData != null) {
            return this.latnData[0];
        } else if (this.script == ISO15924.Latn) {
            return this.getNormalizedData();
        } else {
            throw new IllegalArgumentException("Name not completed error for " + this.getLanguage() + "/"
                    + this.getScript());
        }
    }

    /**
     * Retrieves the normalized latin data alternatives for this name.
     *
     * @return The normalized latin data alternatives for this name.
     */
    public final String[] readLatnDataAlternatives() {
        if (this.latnData != null) {
            return this.latnData;
        } else if (this.script == ISO15924.Latn) {
            return new String[] { this.getNormalizedData() };
        } else {
            throw new IllegalArgumentException("Name not completed error for " + this.getLanguage() + "/"
                    + this.getScript());
        }
    }

    /**
     * Determines if the normalized latin data for this name has been set.
     *
     * @return True if the normalized latin data is not null, false otherwise.
     */
    public final boolean haveLatnData() {
        return this.latnData != null || this.script == ISO15924.Latn && this.haveNormalizedData();
    }

    /**
     * Sets the translation origins for this name.
     *
     * @param langs the languages of origin for this name translation alternates.
     */
    public final void setTranslationOriginAlternatives(LanguageCode[] langs) {
        if (langs != null && langs.length > ALTERNATIVE_COUNT_LIMIT) {
            throw new IllegalArgumentException(
                "Translation language alternatives cannot contain more than " + ALTERNATIVE_COUNT_LIMIT
                    + " alternatives");
        }
        this.translationOrigin = langs;
    }

    /**
     * Retrieves the translation origins for this name.
     *
     * @return The languages of origin for this name translation alternates.
     */
    @XmlTransient
    public final LanguageCode[] getTranslationOriginAlternatives() {
        return this.translationOrigin;
    }

    /**
     * Sets the token spans for this name.
     *
     * @param tokenSpans the array of token spans for this name.
     */
    public final void setTokenSpanAlternatives(Span[][] tokenSpans) {
        if (tokenSpans != null && tokenSpans.length > ALTERNATIVE_COUNT_LIMIT) {
            throw new IllegalArgumentException(
                "Token span alternatives cannot contain more than " + ALTERNATIVE_COUNT_LIMIT + " alternatives");
        }
        this.tokenSpans = tokenSpans;
    }

    /**
     * Retrieves the token spans for this name.
     *
     * @return The array of token spans for this name.
     */
    @XmlTransient
    public final Span[][] getTokenSpanAlternatives() {
        return this.tokenSpans;
    }

    /**
     * Sets the array of name fields for this name.  Name field data will be grouped using the space
     * character.  Unknown fields are signaled by the string UNKNOWN_FIELD_MARKER and are left out of the
     * grouped data.
     *
     * @param fieldedData the name data.  A null array will result in no action being performed;
     *                    an empty array is rejected.
     */
    @Deprecated
    public final void setFieldedData(String[] fieldedData) {
        if (fieldedData == null) {
            return;
        }

        int nfields = fieldedData.length;

        if (nfields == 0 || fieldedData[0] == null) {
            throw new IllegalArgumentException("Fielded name data was empty");
        }

        if (nfields > FIELD_COUNT_LIMIT) {
            throw new IllegalArgumentException("Fielded name data cannot contain more than " + FIELD_COUNT_LIMIT
                    + " fields");
        }

        this.fieldedData = fieldedData;
        setData(concatFields(fieldedData));
    }

    /**
     * Retrieves the array of name data that forms this name.  Can be a null array.
     *
     * @return the name data or null.
     */
    public final String[] getFieldedData() {
        return this.fieldedData;
    }

    /**
     * Used by the normalizer, not thoughtful folks.
     *
     * @param fieldedNormalizedData normalized name data.
     */
    public final void setFieldedNormalizedData(String[] fieldedNormalizedData) {
        if (fieldedNormalizedData == null) {
            return;
        }

        if ((fieldedNormalizedData.length == 0) || (fieldedNormalizedData[0] == null)) {
            throw new IllegalArgumentException("Fielded normalized name data was empty");
        }

        if (fieldedNormalizedData.length > FIELD_COUNT_LIMIT) {
            throw new IllegalArgumentException("Fielded normalized name data cannot contain more than "
                    + FIELD_COUNT_LIMIT
                    + " fields");
        }

        this.fieldedNormalizedData = fieldedNormalizedData;
        setNormalizedData(concatFields(fieldedNormalizedData));
    }

    /**
     * Used by the normalizer, not thoughtful folks.
     *
     * @return the normalized name data.
     */
    @XmlTransient
    public final String[] getFieldedNormalizedData() {
        return this.fieldedNormalizedData;
    }

    /**
     * Used by the normalizer, not thoughtful folks.
     *
     * @param fieldedLatnData Latn name data.
     */
    public final void setFieldedLatnData(String[] fieldedLatnData) {
        if (fieldedLatnData == null) {
            return;
        }

        if ((fieldedLatnData.length == 0) || (fieldedLatnData[0] == null)) {
            throw new IllegalArgumentException("Fielded Latn name data was empty");
        }

        if (fieldedLatnData.length > FIELD_COUNT_LIMIT) {
            throw new IllegalArgumentException("Fielded Latn name data cannot contain more than " + FIELD_COUNT_LIMIT
                    + " fields");
        }

        this.fieldedLatnData = fieldedLatnData;
        setLatnData(concatFields(fieldedLatnData));
    }

    /**
     * Used by the normalizer, not thoughtful folks.
     *
     * @return the Latn name data.
     */
    @XmlTransient
    public final String[] getFieldedLatnData() {
        return this.fieldedLatnData;
    }

    /**
     * Used by the normalizer, not thoughtful folks.
     *
     * @param fieldedCompletedData completed name data.
     */
    public final void setFieldedCompletedData(String[] fieldedCompletedData) {
        if (fieldedCompletedData == null) {
            return;
        }

        if ((fieldedCompletedData.length == 0) || (fieldedCompletedData[0] == null)) {
            throw new IllegalArgumentException("Fielded completed data was empty");
        }

        if (fieldedCompletedData.length > FIELD_COUNT_LIMIT) {
            throw new IllegalArgumentException("Fielded completed data cannot contain more than " + FIELD_COUNT_LIMIT
                    + " fields");
        }

        this.fieldedCompletedData = fieldedCompletedData;
        setCompletedData(concatFields(fieldedCompletedData));
    }

    /**
     * Used by the normalizer, not thoughtful folks.
     *
     * @return the completed name data.
     */
    @XmlTransient
    public final String[] getFieldedCompletedData() {
        return this.fieldedCompletedData;
    }

    private String concatFields(String[] fields) {
        StringBuilder combinedName = new StringBuilder();
        for (String field : fields) {
            if (!UNKNOWN_FIELD_MARKER.equals(field)) {
              combinedName.append(" ");
              combinedName.append(field);
            }
        }

        return combinedName.substring(1);
    }
    /**
     * Used after normalization to test if two names are equal
     * for the purpose of 'perfect matching', which includes equal
     * field data arrays, though not UID, primary flag, etc.
     */
    public boolean equalsForPerfectMatch(Name that) {

        return (this.getData().equals(that.getData())
                && Arrays.equals(this.getFieldedData(), that.getFieldedData())
                && this.language == that.language
                && this.originalLanguageOfOrigin == that.originalLanguageOfOrigin
                && this.entityType == that.entityType);
    }


    /**
     * Used after normalization to test if two names are equal
     * for the purpose of 'normal matching', which includes normalized data,
     * script, language(s) of use and origin, and type.  Names are expected to
     * already be normalized.
     * @param that     The Name to compare.
     * @return true if the two names are identical.
     */
    public boolean equalsForMatch(Name that) {
        return (this.getNormalizedData().equals(that.getNormalizedData())
                && this.script.numeric() == that.script.numeric()
                && this.language == that.language
                && this.derivedLanguageOfOrigin == that.derivedLanguageOfOrigin
                && this.entityType == that.entityType);
    }

    /**
     * Used after normalization to create a hash for 'normal matching',
     * which includes normalized data,
     * script, language(s) of use and origin, and type.  Names are expected to
     * already be normalized.
     * @return a hash code.
     */
    public int hashForMatch() {
        final int prime = 257;
        int result = this.getNormalizedData().hashCode();
        result = prime * result + script.numeric();
        result = prime * result + language.languageID();
        result = prime * result + derivedLanguageOfOrigin.languageID();
        result = prime * result + entityType;
        return result;
    }

    /**
     * Provides ordering consistent with {@link #equalsForMatch(Name)}
     * Names are expected to already be normalized.
     */
    public int compareForMatch(Name that) {
        int rv;
        rv = this.getNormalizedData().compareTo(that.getNormalizedData());
        if (rv != 0) {
            return rv;
        }
        rv = this.script.numeric() - that.script.numeric();
        if (rv != 0) {
            return rv;
        }
        rv = this.language.languageID() - that.language.languageID();
        if (rv != 0) {
            return rv;
        }
        rv = this.derivedLanguageOfOrigin.languageID() - that.derivedLanguageOfOrigin.languageID();
        if (rv != 0) {
            return rv;
        }
        rv = this.entityType - that.entityType;
        if (rv != 0) {
            return rv;
        }
        return this.compareTo(that);
    }


    /**
     * Represent this name in a string fairly unambiguous form.
     *
     * @return A string representation of this object.
     */
    @SuppressWarnings("PMD.ShortVariable")
    @Override
    public String toString() {
        StringBuilder sb
            = new StringBuilder("[").append(this.getUID()).append(" ")
                                    .append(dataToString()).append(" ")
                                    .append(this.getScript().name()).append(" ")
                                    .append(this.getLanguage().ISO639_3()).append(":")
                                    .append(derivedLanguageOfOrigin().ISO639_3()).append(" ")
                                    .append(NEConstants.toString(this.entityType))
                                    .append(latnToString())
                                    .append(realWorldIdsToString())
                                    .append("]");
        return sb.toString();
    }

    private String recreateFieldedString() {
        StringBuilder fStr = new StringBuilder();
        String [] fd = getFieldedData();
        for (int i = 0; i < fd.length; i++) {
            if (fieldTypes != null && fieldTypes[i] != FieldType.UNKNOWN) {
                fStr.append("{").append(fieldTypes[i].getShortName()).append("}");
            }
            fStr.append(fd[i]).append("|");
        }
        return fStr.substring(0, fStr.length() - 1);
    }

    /**
     * Return data component of this Name. For
     * names derived from fielded name data, it
     * will return the fields joined with '|', each
     * preceded by its known field type.
     *
     * @return the data information.
     */
    @Override
    public String dataToString() {
        if (getFieldedData() == null) {
            return getData();
        } else {
            return recreateFieldedString();
        }
    }

    /**
     * Provides serialization of this name for other systems in a
     * compact format.
     *
     * @see NameSerializer for format details
     */
    @Override
    public byte[] serialize() {
        return SERIALIZER.serialize(this);
    }

    /**
     * Provides serialization of this name array.
     *
     * @see NameSerializer for format details
     */
    public static byte[] serializeMultiple(Name[] names) {
        return SERIALIZER.serializeMultiple(names);
    }

    /**
     * Deserialize a Name from a byte array.
     *
     * @see NameSerializer
     * @param bytes The array of serialized Names.
     * @return A deserialized and populated Name.
     */
    public static Name deserialize(byte[] bytes) {
        return deserialize(bytes, 0);
    }

    /**
     * Deserialize a Name from a byte array.
     *
     * @see NameSerializer
     * @param bytes The array of serialized Names.
     * @param offset The starting location in the byte array where
     *               the name should be deserialized
     * @return A deserialized and populated Name.
     */
    public static Name deserialize(byte[] bytes, int offset) {
        return SERIALIZER.deserialize(bytes, offset);
    }

    /**
     * Provides deserialization of a name array.
     * The given byte array length is assumed to be exactly the array to deserialize.
     *
     * @see NameSerializer for format details
     */
    public static Name[] deserializeMultiple(byte[] bytes) {
        return deserializeMultiple(bytes, bytes.length);
    }

    /**
     * Provides deserialization of a name array
     * from a larger array (like a Lucene DocValue).
     *
     * @see NameSerializer for format details
     */
    public static Name[] deserializeMultiple(byte[] bytes, int length) {
        List<Name> names = SERIALIZER.deserializeMultiple(bytes, length);
        return names.toArray(new Name[names.size()]);
    }

    private String latnToString() {
        if (this.haveLatnData()) {
            String[] latnAlts = this.readLatnDataAlternatives();
            StringBuilder rv = new StringBuilder(latnAlts[0]);
            for (int i = 1; i < latnAlts.length; i++) {
                rv.append("||").append(latnAlts[i]);
            }
            return " (" + rv + ")";
        } else {
            return "";
        }
    }

    private String realWorldIdsToString() {
        if (this.realWorldIds == null || this.realWorldIds.length == 0) {
            return "";
        }
        StringBuilder rv = new StringBuilder();
        for (String id : this.realWorldIds) {
            rv.append("/").append(id);
        }
        return " " + rv.substring(1);
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 37 * result + language.languageID();
        result = 37 * result + script.numeric();
        result = 37 * result + entityType;
        result += this.data.hashCode();
        result += this.uid.hashCode();
        result += this.extra.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Name)) {
            return false;
        }
        Name n = (Name) obj;
        return  (this.language == n.language
                 && this.script == n.script
                 && this.entityType == n.entityType
                 && this.data.equals(n.data)
                 && this.uid.equals(n.uid)
                 && this.extra.equals(n.extra));
    }

    @Override
    public int compareTo(Name that) {
        int rv;

        if (this == that) {
            return 0;
        } else {
            rv = this.uid.compareTo(that.uid);
            if (rv != 0) {
                return rv;
            } else {
                rv = this.data.compareTo(that.data);
                if (rv != 0) {
                    return rv;
                } else {
                    rv = this.entityType - that.entityType;
                    if (rv != 0) {
                        return rv;
                    } else {
                        rv = this.language.compareTo(that.language);
                        if (rv != 0) {
                            return rv;
                        } else {
                            rv = this.script.compareTo(that.script);
                            if (rv != 0) {
                                return rv;
                            } else {
                                return this.extra.compareTo(that.extra);
                            }
                        }
                    }
                }
            }
        }
    }

    public boolean normalizedDataIsCommon(Name other) {
        return this.language == other.language
               && this.script == other.script;
    }

    /**
     * An int that sets the default maximum number of tokens Rosette will
     * match in a name.
     *
     * @param defaultMaximumNumTokens int that sets the default maximum number of tokens Rosette will match in a name.
     */
    public static void setDefaultMaximumNumTokens(int defaultMaximumNumTokens) {
        Name.defaultMaximumNumTokens = defaultMaximumNumTokens;
    }

    /**
     * An int that gives the default maximum number of tokens Rosette will
     * match in a name.
     *
     * @return int The default maximum number of tokens Rosette will match in a name.
     */
    public static int getDefaultMaximumNumTokens() {
        return defaultMaximumNumTokens;
    }

    /**
     * Gets the original language of origin used to construct this name.
     *
     * @return The language of origin.
     **/
    @Override
    @XmlElement(defaultValue = DEFAULT_NAME_LANGUAGE)
    public final LanguageCode getLanguageOfOrigin() {
        return this.originalLanguageOfOrigin;
    }

    /**
     * Gets the derived language of origin for this name. This may be different than
     * the language of origin for the name if it was updated afterwards.
     *
     * @return The derived language of origin.
     **/
    @Override
    public final LanguageCode derivedLanguageOfOrigin() {
        return this.derivedLanguageOfOrigin;
    }

    /**
     * Set the language of origin for this name. If the language of origin
     * is LanguageCode.UNKNOWN, then a language of origin will be created through inference.
     *
     * @param languageOfOrigin The language of origin.
     */
    public final void setLanguageOfOrigin(LanguageCode languageOfOrigin) {
        languageOfOrigin = identifiedLanguage(languageOfOrigin);
        this.originalLanguageOfOrigin = languageOfOrigin;
        this.derivedLanguageOfOrigin = languageOfOrigin;
    }

    /**
     * Update the derived language of origin for this name.
     *
     * @param languageOfOrigin The language of origin.
     */
    public final void updateLanguageOfOrigin(LanguageCode languageOfOrigin) {
        this.derivedLanguageOfOrigin = identifiedLanguage(languageOfOrigin);
    }

    private LanguageCode identifiedLanguage(LanguageCode languageOfOrigin) {
        if (languageOfOrigin == LanguageCode.UNKNOWN) {
            languageOfOrigin = LanguageOfOriginIdentifier.getInstance()
                                                         .identifyLanguage(this.getScript(), this.getEntityType(), this.getData());
        }
        return languageOfOrigin;
    }

    // Takes even more "unsafe" than the copy constructor. This is only for expert use.
    void unsafeFastSetup(int entityType,
                         ISO15924 script,
                         LanguageCode language,
                         LanguageCode originalLanguageOfOrigin,
                         LanguageCode derivedLanguageOfOrigin) {
        // Want to minimize the amount of parsing and normalizing that occurs.
        if (script == ISO15924.Zyyy) {
            throw new InvalidNameException("Attempt to copy a Name with script Zyyy.");
        }

        if (language == LanguageCode.UNKNOWN) {
            throw new InvalidNameException("Attempt to copy a Name with language UNKNOWN.");
        }

        this.entityType = entityType;
        this.script = script;
        this.scriptForJNI = this.script.numeric();
        this.language = language;
        this.languageForJNI = this.language.languageID();
        this.originalLanguageOfOrigin = originalLanguageOfOrigin;
        this.derivedLanguageOfOrigin = derivedLanguageOfOrigin;
    }

    @XmlElement
    private LanguageCode getHintLanguage() {
        return hintLanguage;
    }

    private void setHintLanguage(LanguageCode hintLanguage) {
        this.hintLanguage = LanguageCode.normalizeNonStandard(hintLanguage);

        // xml properties can come in lexicographically, so hint may
        // come after language. Only revert if guessed.
        if (guessedLanguage
            || language == LanguageCode.UNKNOWN) {
            if (script == ISO15924.Zyyy) {
                script = ISO15924Utils.scriptForString(this.data);
            }

            if (SupportedDomainPairs.isScriptLanguageSupported(script, this.hintLanguage)) {
                language = this.hintLanguage;
                languageForJNI = this.language.languageID();
            }
        }
    }

    private boolean getGuessedLanguage() {
        return guessedLanguage;
    }

    @XmlTransient
    public FieldType[] getFieldTypes() {
        return fieldTypes;
    }

    public final void setFieldTypes(FieldType[] fieldTypes) {
        this.fieldTypes = fieldTypes;
    }

    @Override
    public MatchScorer.Scorer<Name> getScorer(MatchScorer scorer, boolean includeDebugInfo) throws NameMatchingException {
        return scorer.createCachedScorer(this, true, includeDebugInfo);
    }

    /**
     * Completely normalizes this name.
     *
     * @return a normalized name
     */
    public final Name obtainNormalizedName() {
        Name rv;
        if (this.fieldedData != null) {
            if (this.fieldedNormalizedData != null) {
                rv = this;
            } else {
                rv = new Name(this);
                rv.setFieldedNormalizedData(NameStringNormalizer.normalizeFieldedName(rv));
            }
        } else if (this.haveNormalizedData()) {
            rv = this;
        } else {
            rv = new Name(this);
            rv.setNormalizedData(NameStringNormalizer.normalize(rv));
        }

        return rv;
    }

    /**
     * Completely completes this name.
     *
     * @return a completed name
     * @throws com.dorrolia.rni.index.ImpossibleNameContentException when the name does not contain any legitimate data for transliteration.
     */
    public final Name obtainCompletedName() throws ImpossibleNameContentException {
        Name ret;
        if (this.checkComplete()) {
            ret = this;
        } else {
            ret = new Name(this);
            StandardNameIndexHelperSingleton.getInstance()
                                            .completeName(ret);
        }

        return ret;
    }

    /**
     * Checks if this name is fully completed.
     *
     * @return if this name is fully completed
     */
    public final boolean checkComplete() {
        boolean rv;
        if (this.realWorldIds == null) {
            rv = false;
        } else if (this.fieldedData != null) {
            rv = this.fieldedNormalizedData != null
                  && (this.fieldedCompletedData != null
                      || script == ISO15924.Latn)
                  && this.fieldedLatnData != null;
        } else {
            rv = (this.haveNormalizedData()
                && (this.haveCompletedData()
                     || this.script == ISO15924.Latn)
                && this.haveLatnData());
        }

        return rv;
    }
}
