package com.dorrolia.rni.match;

import com.dorrolia.internal.util.ISO15924Utils;
import com.dorrolia.rlp.names.langid.loo.LanguageOfOriginIdentifier;
import com.dorrolia.rlp.names.langid.lou.LanguageOfUseIdentifier;
import com.dorrolia.rni.index.ImpossibleNameContentException;
import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.rni.index.SupportedDomainPairs;
import com.dorrolia.rni.index.internal.StandardNameIndexHelperSingleton;
import com.dorrolia.rni.match.internal.ExplicitGender;
import com.dorrolia.rni.match.internal.Matchable;
import com.dorrolia.rnt.ITranslatable;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import lombok.Getter;
import lombok.Setter;

/**
 * A representation for a 'Name' which consists of a 'data' string and
 * some supporting information: the language and script, entity type, and
 * other things.
 * <p>
 * Not supplying enough data causes default values to be filled in implicitly. If the script is not
 * supplied, it is identified from the data. If the language is not supplied, a language identifier
 * is used to guess a language.
 */
@XmlType(name = "Name")
public class Name implements Serializable, ITranslatable, Comparable<Name>, Matchable<Name> {
    /** Maximum number of name fields in fielded names. */
    public static final int FIELD_COUNT_LIMIT = 5;
    /** Unknown field marker. */
    public static final String UNKNOWN_FIELD_MARKER = "*?*";
    /** Unknown field marker mapped to tokenized format. */
    public static final String[] UNKNOWN_FIELD_MARKER_TOKENIZATION = {UNKNOWN_FIELD_MARKER};
    /** Maximum number of alternatives. */
    public static final int ALTERNATIVE_COUNT_LIMIT = 6;

    /** WebService default setting for an undefined value. */
    public static final String UNDEFINED_WEBSERVICE_DEFAULT_SETTING = "-1";
    /** WebService default setting for undefined int value. */
    public static final int UNDEFINED_WEBSERVICE_DEFAULT_INT = Integer.parseInt(UNDEFINED_WEBSERVICE_DEFAULT_SETTING);

    /** WebService default setting for undefined double value. */
    public static final double UNDEFINED_WEBSERVICE_DEFAULT_DOUBLE = Double.parseDouble(UNDEFINED_WEBSERVICE_DEFAULT_SETTING);

    /** Empty String. */
    public static final String EMPTY_STRING = "";

    /**
     * Shared empty array used as the default, so a new name never has null transliterations.
     */
    private static final Transliteration[] NO_TRANSLITERATIONS = new Transliteration[0];
    private static final String DEFAULT_NAME_LANGUAGE = "UNKNOWN";
    private static final String DEFAULT_ENTITY_TYPE = "65536";
    private static final String DEFAULT_PRIMARY = "false";

    private static final int DEFAULT_MAXIMUM_NUM_TOKENS = 10;
    private static final long serialVersionUID = -2435297692897827392L;
    private static final NameSerializer SERIALIZER = new NameSerializer();
    private static int defaultMaximumNumTokens = DEFAULT_MAXIMUM_NUM_TOKENS;
    /**
     * Static initializers run in textual order, so defaultMaximumNumTokens must stay declared
     * above this line. Otherwise this would read 0. The value is captured once, so a later
     * setDefaultMaximumNumTokens does not change it.
     */
    private static int maxNumTokens = getDefaultMaximumNumTokens();
    String data = "";
    LanguageCode language = LanguageCode.UNKNOWN;
    ISO15924 script = ISO15924.Zyyy;
    private LanguageCode originalLanguageOfOrigin = LanguageCode.UNKNOWN;
    private LanguageCode derivedLanguageOfOrigin = LanguageCode.UNKNOWN;
    private String originalRegionOfOrigin;
    private String derivedRegionOfOrigin;
    /**
     * Holds the type extracted from DEFAULT_ENTITY_TYPE, not the raw constant.
     */
    private int entityType = NEConstants.extractType(Integer.parseInt(DEFAULT_ENTITY_TYPE));
    private String entityUID = "";
    @XmlTransient
    private int languageForJNI = language.languageID();
    @XmlTransient
    private int scriptForJNI = script.numeric();

    private String uid = EMPTY_STRING;
    private boolean primary;
    private String extra = "";
    private Transliteration[] transliterations = NO_TRANSLITERATIONS;
    private String normalizedData;
    private String[] completedData;
    private String[] latnData;
    @Getter @Setter
    private String[] translations;
    private LanguageCode[] translationOrigin;
    private Span[][] tokenSpans;

    private String[] fieldedData;
    private FieldType[] fieldTypes;

    private String[] fieldedNormalizedData;
    private String[] fieldedCompletedData;
    private String[] fieldedLatnData;

    private LanguageCode hintLanguage = LanguageCode.UNKNOWN;
    private boolean guessedLanguage;
    /** database record id. */
    private String[] realWorldIds;
    /** The explicit gender of the name. */
    private ExplicitGender gender;

    /**
     * Create an empty name.
     */
    @Deprecated(since = "7.39.0", forRemoval = true)
    public Name() {
    }

    /**
     * Create from string data and language/script hints.
     * @param data the data.
     * @param language the language hint.
     * @param script the script hint.
     */
    @Deprecated(since = "7.39.0", forRemoval = true)
    public Name(String data, LanguageCode language, ISO15924 script) {
        // Order is required. Script identification reads data, and language and origin
        // identification read script, entity type and data. Each setter must therefore run after
        // the ones it reads.
        setData(data);
        setScript(script);
        setLanguage(language);
        setLanguageOfOrigin(LanguageCode.UNKNOWN);
    }

    /**
     * Create from string data and language and script hints, as
     * well as an external entity type.
     * @param data the data.
     * @param language the language hint.
     * @param script the script hint.
     * @param entityType external entity type hint.
     */
    @Deprecated(since = "7.39.0", forRemoval = true)
    public Name(String data, LanguageCode language, ISO15924 script, int entityType) {
        setData(data);
        setScript(script);
        // setLanguage runs before setEntityType, so language-of-use identification sees the
        // default entity type. Origin identification, which runs last, sees the given one.
        setLanguage(language);
        setEntityType(entityType);
        setLanguageOfOrigin(LanguageCode.UNKNOWN);
    }

    /**
     * Create from string data and a script hint.
     * @param data the data.
     * @param script the script hint.
     */
    @Deprecated(since = "7.39.0", forRemoval = true)
    public Name(String data, ISO15924 script) {
        setData(data);
        setScript(script);
        setLanguage(LanguageCode.UNKNOWN);
        setLanguageOfOrigin(LanguageCode.UNKNOWN);
    }

    /**
     * Create from string data and a language hint.
     * @param data the data.
     * @param language the language hint.
     */
    @Deprecated(since = "7.39.0", forRemoval = true)
    public Name(String data, LanguageCode language) {
        setData(data);
        setScript(ISO15924.Zyyy);
        setLanguage(language);
        setLanguageOfOrigin(LanguageCode.UNKNOWN);
    }

    /**
     * Create from string data only.
     * @param data the data.
     */
    @Deprecated(since = "7.39.0", forRemoval = true)
    public Name(String data) {
        setData(data);
        setScript(ISO15924.Zyyy);
        setLanguage(LanguageCode.UNKNOWN);
        setLanguageOfOrigin(LanguageCode.UNKNOWN);
    }

    /**
     * Create from a fielded string array. The script is identified from the data and the
     * language is guessed.
     * @param fieldedData 1 to 5 fields of names in a broad sense.
     */
    @Deprecated(since = "7.39.0", forRemoval = true)
    public Name(String[] fieldedData) {
        setFieldedData(fieldedData);
        setScript(ISO15924.Zyyy);
        setLanguage(LanguageCode.UNKNOWN);
        setLanguageOfOrigin(LanguageCode.UNKNOWN);
    }

    /**
     * Create from a fielded string array, plus language and script hints.
     * @param fieldedData 1 to 5 fields of names in a broad sense.
     * @param language language hint
     * @param script script hint
     */
    @Deprecated(since = "7.39.0", forRemoval = true)
    public Name(String[] fieldedData, LanguageCode language, ISO15924 script) {
        setFieldedData(fieldedData);
        setScript(script);
        setLanguage(language);
        setLanguageOfOrigin(LanguageCode.UNKNOWN);
    }

    /**
     * Create from a fielded string array, plus language, script, and external entity type hints.
     * @param fieldedData 1 to 5 fields of names in a broad sense.
     * @param language language hint
     * @param script script hint
     * @param entityType external entity type code
     */
    @Deprecated(since = "7.39.0", forRemoval = true)
    public Name(String[] fieldedData, LanguageCode language, ISO15924 script, int entityType) {
        setFieldedData(fieldedData);
        setScript(script);
        setLanguage(language);
        setEntityType(entityType);
        setLanguageOfOrigin(LanguageCode.UNKNOWN);
    }
    /**
     * copy constructor.
     * @param name the original name to copy.
     */
    public Name(Name name) {
        setData(name.getData());
        setUID(name.getUID());
        setPrimary(name.isPrimary());
        setScript(name.getScript());
        // setLanguage runs identification again if the source language is UNKNOWN, and it may set
        // guessedLanguage. The flag is overwritten with the source's value just below.
        setLanguage(name.getLanguage());
        // Assigned directly rather than through setLanguageOfOrigin. That setter would run
        // identification and force the original and derived values to be equal.
        this.originalLanguageOfOrigin = name.originalLanguageOfOrigin;
        this.derivedLanguageOfOrigin = name.derivedLanguageOfOrigin;
        this.originalRegionOfOrigin = name.originalRegionOfOrigin;
        this.derivedRegionOfOrigin = name.derivedRegionOfOrigin;
        setTranslationOriginAlternatives(name.getTranslationOriginAlternatives());
        setEntityType(name.getEntityType());
        setEntityUID(name.getEntityUID());
        setGender(name.getGender());
        // Runs before guessedLanguage is copied, so whether the hint replaces the language depends
        // on this copy's own state at this point.
        setHintLanguage(name.getHintLanguage());
        // Copies the flag after the hint has been applied, so the copy reports the same guessed
        // state as the source.
        this.guessedLanguage = name.getGuessedLanguage();
        // Only the array is copied. The Transliteration elements are shared with the source.
        if (name.getTransliterations() == null) {
            setTransliterations(null);
        } else {
            Transliteration[] tr = name.getTransliterations();
            Transliteration[] trNew = new Transliteration[tr.length];
            System.arraycopy(tr, 0, trNew, 0, trNew.length);
            setTransliterations(trNew);
        }
        setExtra(name.getExtra());

        // Order matters here. setNormalizedData clears completed, Latin and token span data, so it
        // must run before those are copied below. Moving it later would wipe them.
        if (name.haveNormalizedData()) {
            setNormalizedData(name.getNormalizedData());
        }
        // If the source has normalized data but no completed data, readCompletedDataAlternatives
        // returns {normalized}. The copy then reports haveCompletedData() as true even though the
        // source does not.
        if (name.haveCompletedData() || name.haveNormalizedData()) {
            writeCompletedDataAlternatives(name.readCompletedDataAlternatives());
        }
        if (name.haveLatnData()) {
            writeLatnDataAlternatives(name.readLatnDataAlternatives());
        }
        // The Lombok setter assigns the reference, so both names share one translations array.
        if (name.getTranslations() != null) {
            setTranslations(name.getTranslations());
        }
        setTokenSpanAlternatives(name.getTokenSpanAlternatives());
        if (name.getFieldedData() != null) {
            setFieldedData(name.getFieldedData());
        }
        if (name.getFieldTypes() != null) {
            setFieldTypes(name.getFieldTypes());
        }
        // For fielded names this goes through setNormalizedData, which clears the completed, Latin
        // and token span data copied above. The fielded completed and Latin setters below then
        // rebuild each as a single joined alternative. Spans copied at the earlier step are not
        // restored.
        if (name.getFieldedNormalizedData() != null) {
            setFieldedNormalizedData(name.getFieldedNormalizedData());
        }
        if (name.getFieldedCompletedData() != null) {
            setFieldedCompletedData(name.getFieldedCompletedData());
        }
        if (name.getFieldedLatnData() != null) {
            setFieldedLatnData(name.getFieldedLatnData());
        }
        // The IDs array is shared with the source, not copied.
        setRealWorldIds(name.getRealWorldIds());
    }

    /**
     * For cases where we get the name from a foreign (third party) API that deals in
     * Strings.
     * @param name the other name data
     */
    public Name(ITranslatable name) {
        setData(name.getData());
        // Skips identification and normalization so the foreign values are kept exactly. UID,
        // extra and regions are not carried over.
        unsafeFastSetup(name.getEntityType(), name.getScript(), name.getLanguage(),
                        name.getLanguageOfOrigin(), name.derivedLanguageOfOrigin());
    }
    /*
     * Builds a name through NameBuilder.
     */
    private static Name buildName(String data, LanguageCode language, ISO15924 script, int entityType) {
        return NameBuilder
                    .data(data)
                    .script(script)
                    .language(language)
                    .entityType(entityType)
                    .build();
    }
    /**
     * Sets data. If input data are null or -1 the name data are set to "".
     * @param data the data.
     */
    public final void setData(String data) {
        // "-1" is the web service marker for an undefined value, so a name whose text is exactly
        // "-1" is stored as empty.
        if (data == null || data.equalsIgnoreCase(UNDEFINED_WEBSERVICE_DEFAULT_SETTING)) {
            this.data = EMPTY_STRING;
        } else {
            this.data = data;
        }
    }

    /**
     * Gets data.
     * @return data
     */
    @Override
    @XmlElement(defaultValue = "")
    public final String getData() {
        return data;
    }

    /**
     * Gets maximum number of tokens allowed in name.
     * @return maximum number of name tokens
     * @deprecated To be removed.
     */
    @Deprecated(since = "7.39.0", forRemoval = true)
    public static int getMaximumNumTokens() {
        return maxNumTokens;
    }

    /**
     * Sets maximum number of tokens allowed in name.
     * @param maxNumTokens maximum number of name tokens
     * @deprecated To be removed.
     */
    @Deprecated(since = "7.39.0", forRemoval = true)
    public static void setMaximumNumTokens(int maxNumTokens) {
        // -1 restores the current default rather than storing -1.
        if (maxNumTokens == UNDEFINED_WEBSERVICE_DEFAULT_INT) {
            Name.maxNumTokens = getDefaultMaximumNumTokens();
        } else {
            Name.maxNumTokens = maxNumTokens;
        }
    }

    /**
     * Set entity type.
     * If UNDEFINED_WEBSERVICE_DEFAULT_INT is passed to setEntityType,
     * the entity type is set to 0.
     * @param entityType the type
     */
    public final void setEntityType(int entityType) {
        // -1 maps to 0, not to the field's initial default type.
        if (entityType == UNDEFINED_WEBSERVICE_DEFAULT_INT) {
            this.entityType = 0;
        } else {
            this.entityType = entityType;
        }
    }

    @Override
    @XmlElement(defaultValue = DEFAULT_ENTITY_TYPE)
    public int getEntityType() {
        return entityType;
    }

    /** Sets entity UID.
     * @param entityUID stable identity of name identity across multiple records
     */
    public final void setEntityUID(String entityUID) {
        if (entityUID == null || entityUID.equals(UNDEFINED_WEBSERVICE_DEFAULT_SETTING)) {
            this.entityUID = EMPTY_STRING;
        } else {
            this.entityUID = entityUID;
        }
    }

    /**
     * Gets entity UID.
     * @return UID, possibly empty
     */
    @XmlElement(defaultValue = "")
    public String getEntityUID() {
        return this.entityUID;
    }

    /**
     * Get database ID's.
     * @return database ID.
     */
    @XmlTransient
    public String[] getRealWorldIds() {
        return realWorldIds;
    }

    /**
     * Set database ID.
     * @param ids database ID.
     */
    public void setRealWorldIds(String[] ids) {
        this.realWorldIds = ids;
    }

    /**
     * Set language of use. If UNKNOWN is given, the language is identified from the data.
     * @param language the language
     * @deprecated To be removed.
     */
    @Deprecated(since = "7.39.0", forRemoval = true)
    public final void setLanguage(LanguageCode language) {
        // The flag is set when the language is identified here. A later explicit language does not
        // clear it.
        if (language == LanguageCode.UNKNOWN) {
            language = LanguageOfUseIdentifier.getInstance().identifyLanguage(getScript(), getEntityType(),
                    getData());
            guessedLanguage = true;
        }
        // Keeps languageForJNI in step with language. Every path that changes language must update
        // both.
        this.language = LanguageCode.normalizeNonStandard(language);
        this.languageForJNI = this.language.languageID();
    }

    /**
     * Get the language (of use). Note that this might be the symbolic 'UNKNOWN'.
     * @return language
     */
    // It is NOT "optional".
    @Override
    @XmlElement(required = true)
    public final LanguageCode getLanguage() {
        return language;
    }

    /**
     * Set script. If Zyyy is given, the script is identified from the data.
     * @param script the script
     * @deprecated To be removed.
     */
    @Deprecated(since = "7.39.0", forRemoval = true)
    public final void setScript(ISO15924 script) {
        if (script == ISO15924.Zyyy) {
            // Reads data, so data must already be set. A script that cannot be identified (Zzzz)
            // becomes Latin.
            script = ISO15924Utils.scriptForString(data);

            // Fall back to Latin when no script could be identified.
            if (script == ISO15924.Zzzz) {
                script = ISO15924.Latn;
            }
        }
        this.script = script;
        this.scriptForJNI = this.script.numeric();
    }

    @Override
    @XmlElement(required = true)
    public final ISO15924 getScript() {
        return this.script;
    }

    /**
     * Gets extra information associated with the name.
     * @return a string, never null
     */

    @XmlElement(defaultValue = "")
    public final String getExtra() {
        // setExtra never stores null, so this guard only covers the field's initial state.
        return extra == null ? EMPTY_STRING : extra;
    }

    /**
     * Sets extra information associated with the name.
     * @param extra a string
     */

    public final void setExtra(String extra) {
        if (extra == null || extra.equalsIgnoreCase(UNDEFINED_WEBSERVICE_DEFAULT_SETTING)) {
            this.extra = EMPTY_STRING;
        } else {
            this.extra = extra;
        }
    }

    /**
     * Set the UID.
     * @param uid hopefully unique ID
     */
    public final void setUID(String uid) {
        if (uid == null || uid.equalsIgnoreCase(UNDEFINED_WEBSERVICE_DEFAULT_SETTING)) {
            this.uid = EMPTY_STRING;
        } else {
            this.uid = uid;
        }
    }

    /**
     * Get the UID. May be the empty string.
     * @return the UID
     */

    @Override
    @XmlElement(defaultValue = "", name = "uid")
    public final String getUID() {
        return this.uid;
    }

    /**
     * Set name data after normalization has occurred.
     * @param normalizedData the normalized data
     */
    public final void setNormalizedData(String normalizedData) {
        // Any new normalized form makes the dependent forms stale, so completed, Latin and span
        // data are dropped. Callers must set those after this call, never before.
        this.normalizedData = normalizedData;
        this.completedData = null;
        this.latnData = null;
        this.tokenSpans = null;
    }

    /**
     * Get name normalized data.
     * @return normalized data.
     */
    @XmlTransient
    public final String getNormalizedData() {
        if (haveNormalizedData()) {
            return this.normalizedData;
        }
        // Callers must normalize first, or check haveNormalizedData. There is no silent fallback.
        throw new IllegalArgumentException("Normalized data accessed before name normalization.");
    }

    /**
     * Check whether normalized data is present.
     * @return true if there is normalized data.
     */
    public final boolean haveNormalizedData() {
        return (this.normalizedData != null);
    }

    /**
     * Set a single completion.
     * @param completedData single completion
     */
    public final void setCompletedData(String completedData) {
        if (completedData == null) {
            this.completedData = null;
        } else {
            this.completedData = new String[]{completedData};
        }
    }

    /**
     * Set array of completed data. Providing a null or empty array it is the same as
     * not providing alternative at all.
     * @param completedData in raw form. Usually the target script is latin, but it can be the original
     *                      script.
     */
    public final void writeCompletedDataAlternatives(String[] completedData) {
        // A null or empty array both mean "no alternatives". More than ALTERNATIVE_COUNT_LIMIT (6)
        // throws. The array is stored by reference, not copied.
        if (completedData == null || completedData.length == 0) {
            this.completedData = null;
        } else if (completedData.length > ALTERNATIVE_COUNT_LIMIT) {
            throw new IllegalArgumentException("Completed data alternatives cannot contain more than 6 alternatives");
        } else {
            this.completedData = completedData;
        }
    }

    /**
     * Get a single completed data string, falling back to the normalized data.
     * @return the completed data
     */
    @XmlTransient
    public final String getCompletedData() {
        // Falls back to normalized data, so this throws when neither completed nor normalized data
        // is present.
        return this.completedData != null ? this.completedData[0] : getNormalizedData();
    }

    /**
     * Get an array of completed data, falling back to the normalized data.
     * @return an array of completed data.
     */
    public final String[] readCompletedDataAlternatives() {
        if (haveCompletedData()) {
            return this.completedData;
        }
        // The fallback returns a fresh one-element array on each call. The stored array is
        // returned by reference.
        return new String[]{getNormalizedData()};
    }

    /**
     * Test to see whether the name has completed data. Since the name may also be Latin script,
     * the existence of this data tells you little about the name, or whether matching is going
     * to work.
     * @return true if completed data is present.
     */
    public final boolean haveCompletedData() {
        return (this.completedData != null);
    }

    /**
     * Denotes whether this name is a good candidate for non-name indexers.
     * @param primary whether the name is deemed by the application to be a 'primary' name
     */
    public final void setPrimary(boolean primary) {
        this.primary = primary;
    }

    /**
     * Denotes whether this name is a good candidate for non-name indexers.
     * @return true / false
     */

    @XmlElement(defaultValue = DEFAULT_PRIMARY)
    public final boolean isPrimary() {
        return primary;
    }

    /**
     * Sets the transliterations of this name.
     * @param transliterations the transliterations
     */
    public final void setTransliterations(Transliteration[] transliterations) {
        this.transliterations = transliterations;
    }

    /**
     * Retrieve the transliterations of this name.
     * @return the transliterations
     */
    @XmlTransient
    public final Transliteration[] getTransliterations() {
        return transliterations;
    }

    /**
     * Set single Latn data.
     * @param latnData result, rendered in Latin script.
     */
    public final void setLatnData(String latnData) {
        if (latnData == null) {
            this.latnData = null;
        } else {
            this.latnData = new String[]{latnData};
        }
    }
    /**
     * Set multiple Latn data alternatives. This version is compatible with writeCompletedDataAlternatives in that
     * the input may be null
     * @param latnData an array of transcriptions, or null which => "don't know how".
     */
    public final void writeLatnDataAlternatives(String[] latnData) {
        if (latnData == null || latnData.length == 0) {
            this.latnData = null;
        } else if (latnData.length > ALTERNATIVE_COUNT_LIMIT) {
            throw new IllegalArgumentException("Latn data alternatives cannot contain more than 6 alternatives");
        } else {
            this.latnData = latnData;
        }
    }

    /**
     * Get the first Latin script rendering of this name. This is compatible
     * with getCompletedData() in that if the name is in Latin, the normalized name is returned.
     * If there is no Latin script rendering, an exception is thrown.
     * @return Latin-script rendering of this name.
     */
    @XmlTransient
    public final String getLatnData() {
        // A Latin-script name needs no transcription, so its normalized data serves as the Latin
        // form.
        if (this.latnData != null) {
            return this.latnData[0];
        } else if (this.script == ISO15924.Latn) {
            return getNormalizedData();
        }
        throw new IllegalArgumentException("Name not completed error for " + getLanguage() + "/" + getScript());
    }

    /**
     * Get all the latn renderings.
     * @return array of Latin script renderings; throws if there are none.
     */
    public final String[] readLatnDataAlternatives() {
        if (this.latnData != null) {
            return this.latnData;
        } else if (this.script == ISO15924.Latn) {
            return new String[]{getNormalizedData()};
        }
        throw new IllegalArgumentException("Name not completed error for " + getLanguage() + "/" + getScript());
    }

    /**
     * Whether the name has Latin script data. The name may have originally been in Latin, or may be completable.
     * @return false if we haven't done anything, true if we've transcribed it.
     */
    public final boolean haveLatnData() {
        // True exactly when readLatnDataAlternatives would return rather than throw.
        return this.latnData != null || (this.script == ISO15924.Latn && haveNormalizedData());
    }

    /**
     * Set the translation language origin alternatives
     * parallel to the direct translation array.
     * @param langs array of language codes to describe each translation
     */
    public final void setTranslationOriginAlternatives(LanguageCode[] langs) {
        // Null is accepted. The length is checked only against the limit, not against the
        // translations array.
        if (langs == null || langs.length <= ALTERNATIVE_COUNT_LIMIT) {
            translationOrigin = langs;
        } else {
            throw new IllegalArgumentException("Translation language alternatives cannot contain more than 6 alternatives");
        }
    }

    /**
     * Get the current translation alternatives origins array.
     * @return may be null
     */
    @XmlTransient
    public final LanguageCode[] getTranslationOriginAlternatives() {
        return translationOrigin;
    }

    /**
     * Set token spans for tokens alternatives.
     * @param tokenSpans spans in same order as tokens
     */
    public final void setTokenSpanAlternatives(Span[][] tokenSpans) {
        if (tokenSpans == null || tokenSpans.length <= ALTERNATIVE_COUNT_LIMIT) {
            this.tokenSpans = tokenSpans;
        } else {
            throw new IllegalArgumentException("Token span alternatives cannot contain more than 6 alternatives");
        }
    }

    /**
     * Get token spans from name alternatives.
     * @return spans, or null
     */
    @XmlTransient
    public final Span[][] getTokenSpanAlternatives() {
        return tokenSpans;
    }

    /**
     * Set fielded data.
     * @param fieldedData initial name data contributions: First name, middle name, and so on. At most 5 fields;
     *                    the first field must not be null.
     * @deprecated Call the constructor.
     */
    @Deprecated(since = "7.39.0", forRemoval = true)
    public final void setFieldedData(String[] fieldedData) {
        // Null leaves the name unchanged, while an empty array throws. Only the first field is
        // checked for null.
        if (fieldedData == null) {
            return;
        }
        int nfields = fieldedData.length;
        if (nfields == 0 || fieldedData[0] == null) {
            throw new IllegalArgumentException("Fielded name data was empty");
        }
        if (nfields > FIELD_COUNT_LIMIT) {
            throw new IllegalArgumentException("Fielded name data cannot contain more than 5 fields");
        }
        this.fieldedData = fieldedData;
        // data is replaced by the joined fields, so the fielded form always drives the plain form.
        setData(concatFields(fieldedData));
    }

    /**
     * Retrieve a fielded form (array of strings) of the 'data' field.
     * @return fielded data, or null.
     */

    public final String[] getFieldedData() {
        return this.fieldedData;
    }

    /**
     * Set fielded normalized data.
     * @param fieldedNormalizedData normalized data
     */
    public final void setFieldedNormalizedData(String[] fieldedNormalizedData) {
        if (fieldedNormalizedData == null) {
            return;
        }
        if (fieldedNormalizedData.length == 0 || fieldedNormalizedData[0] == null) {
            throw new IllegalArgumentException("Fielded normalized name data was empty");
        }
        if (fieldedNormalizedData.length > FIELD_COUNT_LIMIT) {
            throw new IllegalArgumentException("Fielded normalized name data cannot contain more than 5 fields");
        }
        this.fieldedNormalizedData = fieldedNormalizedData;
        setNormalizedData(concatFields(fieldedNormalizedData));
    }

    /**
     * Get fielded normalized data.
     * @return null or array of 5 or fewer field contributions, normalized.
     */
    @XmlTransient
    public final String[] getFieldedNormalizedData() {
        return this.fieldedNormalizedData;
    }
    /**
     * Set fielded Latn data (field list by field list).
     * @param fieldedLatnData latin script contributions in same broad structure as
     *                        original name data.
     */
    public final void setFieldedLatnData(String[] fieldedLatnData) {
        if (fieldedLatnData == null) {
            return;
        }
        if (fieldedLatnData.length == 0 || fieldedLatnData[0] == null) {
            throw new IllegalArgumentException("Fielded Latn name data was empty");
        }
        if (fieldedLatnData.length > FIELD_COUNT_LIMIT) {
            throw new IllegalArgumentException("Fielded Latn name data cannot contain more than 5 fields");
        }
        this.fieldedLatnData = fieldedLatnData;
        setLatnData(concatFields(fieldedLatnData));
    }

    /**
     * Retrieve fielded Latn data.
     * @return latin script contributions in same broad structure as
     *                        original name data.
     */
    @XmlTransient
    public final String[] getFieldedLatnData() {
        return this.fieldedLatnData;
    }

    /**
     * Set fielded completed data. Uses same broad semantics as fielded latin.
     * @param fieldedCompletedData completed data
     */
    public final void setFieldedCompletedData(String[] fieldedCompletedData) {
        if (fieldedCompletedData == null) {
            return;
        }
        if (fieldedCompletedData.length == 0 || fieldedCompletedData[0] == null) {
            throw new IllegalArgumentException("Fielded completed data was empty");
        }
        if (fieldedCompletedData.length > FIELD_COUNT_LIMIT) {
            throw new IllegalArgumentException("Fielded completed data cannot contain more than 5 fields");
        }
        this.fieldedCompletedData = fieldedCompletedData;
        setCompletedData(concatFields(fieldedCompletedData));
    }

    /**
     * Get fielded completed data.
     * @return completed data in fielded list form.
     */
    @XmlTransient
    public final String[] getFieldedCompletedData() {
        return this.fieldedCompletedData;
    }

    /**
     * Joins fields with single spaces and leaves out any field equal to UNKNOWN_FIELD_MARKER. Each
     * kept field is written as a space plus the field, and substring(1) drops the leading space:
     * {"John", "*?*", "Smith"} gives " John Smith", then "John Smith". An empty field still adds
     * its space, so {"A", "", "B"} gives "A  B". If every field is the marker, the builder stays
     * empty and substring(1) throws StringIndexOutOfBoundsException.
     */
    private String concatFields(String[] fields) {
        StringBuilder result = new StringBuilder();
        for (String f : fields) {
            if (!UNKNOWN_FIELD_MARKER.equals(f)) {
                result.append(" ").append(f);
            }
        }
        return result.substring(1);
    }

    /**
     * Does this name match in the perfect match sense?
     * @param that the other
     * @return true or false
     */
    public boolean equalsForPerfectMatch(Name that) {
        // Perfect match compares raw data and fielded data, plus the original origin, region and
        // gender. It does not compare normalized data or script, and it works without
        // normalization.
        return getData().equals(that.getData())
                && Arrays.equals(getFieldedData(), that.getFieldedData())
                // Completed data and script are not compared.
                && language == that.language
                && this.originalLanguageOfOrigin == that.originalLanguageOfOrigin
                && entityType == that.entityType
                && this.gender == that.gender
                && Objects.equals(this.originalRegionOfOrigin, that.originalRegionOfOrigin);
    }

    /**
     * Does this name match for the match sense?
     * @param that the other
     * @return true or false
     */
    public boolean equalsForMatch(Name that) {
        // Match compares normalized data and the derived origin and region, not the original ones.
        // Gender is not compared. It throws if either name is not normalized.
        return getNormalizedData().equals(that.getNormalizedData())
                && script.numeric() == that.script.numeric()
                && language == that.language
                // NOTE : the derived values, not the ORIGINAL ones
                && derivedLanguageOfOrigin == that.derivedLanguageOfOrigin
                && entityType == that.entityType
                && Objects.equals(this.derivedRegionOfOrigin, that.derivedRegionOfOrigin);
    }

    /**
     * For use when placing items in a hash.
     * @return the hash value
     */
    public int hashForMatch() {
        // Uses the same fields as equalsForMatch so that equal names hash equally. It throws when
        // normalized data is absent. Overflow simply wraps.
        int rv = getNormalizedData().hashCode();
        rv = 257 * rv + script.numeric();
        rv = 257 * rv + language.languageID();
        rv = 257 * rv + derivedLanguageOfOrigin.languageID();
        rv = 257 * rv + entityType;
        // A null region adds nothing to the hash, matching Objects.equals treating two nulls as
        // equal.
        if (derivedRegionOfOrigin != null) {
            rv = 257 * rv + derivedRegionOfOrigin.hashCode();
        }

        return rv;
    }

    /**
     * Compare against another name on the fields used for matching, then on the full comparison.
     * @param that the other name
     * @return a comparison value suitable for use in sorting or comparisons.
     */
    public int compareForMatch(Name that) {
        int rv;

        // Ordering is normalized data, script, language, derived origin, entity type, region, then
        // compareTo. Zero is returned only when compareTo also returns zero, so this is stricter
        // than equalsForMatch.
        rv = getNormalizedData().compareTo(that.getNormalizedData());
        if (rv != 0) {
            return rv;
        }
        rv = script.numeric() - that.script.numeric();
        if (rv != 0) {
            return rv;
        }
        rv = language.languageID() - that.language.languageID();
        if (rv != 0) {
            return rv;
        }
        rv = this.derivedLanguageOfOrigin.languageID() - that.derivedLanguageOfOrigin.languageID();
        if (rv != 0) {
            return rv;
        }
        rv = entityType - that.entityType;
        if (rv != 0) {
            return rv;
        }
        rv = compareRegions(derivedRegionOfOrigin, that.derivedRegionOfOrigin);
        if (rv != 0) {
            return rv;
        }
        // Fall back to the full comparison.
        return compareTo(that);
    }

    /**
     * A null region sorts before any non-null region, and two nulls are equal.
     */
    private int compareRegions(String thisRegion, String thatRegion) {
        if (thisRegion == null && thatRegion == null) {
            return 0;
        } else if (thisRegion == null) {
            return -1;
        } else if (thatRegion == null) {
            return 1;
        }
        return thisRegion.compareTo(thatRegion);
    }

    /**
     * If the name has gender information.
     * @return true if the name does have gender information, false otherwise.
     */
    public boolean hasGender() {
        return gender != null;
    }

    /**
     * Get the gender value of the name.  Return null if there is no gender information.
     * @return the gender value;
     *         NULL if there's no gender information.
     */
    @XmlTransient
    @JsonIgnore
    public Double getGenderValue() {
        return hasGender() ? gender.getGenderValue() : null;
    }

    /**
     * return the explicit gender of this name.
     *
     * @return the gender
     */
    public ExplicitGender getGender() {
        return gender;
    }

    /**
     * Set the gender in the name.
     * @param newGender the value to set
     */
    public void setGender(ExplicitGender newGender) {
        this.gender = newGender;
    }

    @Override
    public String toString() {
        return "["
                + getUID() + " "
                + dataToString() + " "
                + getScript().name() + " " + getLanguage().ISO639_3()
                + ":" + derivedLanguageOfOrigin().ISO639_3()
                + " " + NEConstants.toString(entityType)
                + latnToString()
                + realWorldIdsToString()
                + "]";
    }

    /**
     * Method to recreate the fielded String in the form {type}field|{type}field.
     *
     * @return the fielded string
     */
    private String recreateFieldedString() {
        // Produces fields joined by "|", each prefixed with "{short name}" when its type is known.
        // For example {"John", "Smith"} with no types gives "John|Smith". When fieldTypes is set,
        // it must be at least as long as the fielded data.
        StringBuilder builder = new StringBuilder();
        String[] fieldedName = getFieldedData();
        for (int i = 0; i < fieldedName.length; i++) {
            // Fields with UNKNOWN type get no prefix.
            if (fieldTypes != null && fieldTypes[i] != FieldType.UNKNOWN) {
                builder.append("{");
                builder.append(fieldTypes[i].getShortName());
                builder.append("}");
            }
            builder.append(fieldedName[i]);
            builder.append("|");
        }
        // Drops the trailing "|". Fielded data is never empty here, because setFieldedData rejects
        // an empty array.
        return builder.substring(0, builder.length() - 1);
    }

    /**
     * Renders the name data, using the fielded form when fielded data is present.
     */
    @Override
    public String dataToString() {
        if (getFieldedData() == null) {
            return getData();
        }
        return recreateFieldedString();
    }

    @Override
    public byte[] serialize() {
        return SERIALIZER.serialize(this);
    }

    /**
     * Serialize multiple Names.
     * @param names the names
     * @return a byte array containing the serializations of the Names.
     */
    public static byte[] serializeMultiple(Name[] names) {
        return SERIALIZER.serializeMultiple(names);
    }

    /**
     * Deserialize.
     * @param bytes the bytes of a serialized Name.
     * @return a Name
     */
    public static Name deserialize(byte[] bytes) {
        return deserialize(bytes, 0);
    }

    /**
     * Deserialize.
     * @param bytes the bytes of a serialized Name.
     * @param offset offset.
     * @return a Name
     */
    public static Name deserialize(byte[] bytes, int offset) {
        return SERIALIZER.deserialize(bytes, offset);
    }

    /**
     * Deserialize.
     * @param bytes the bytes of a serialized Name.
     * @return an array of Names
     */
    public static Name[] deserializeMultiple(byte[] bytes) {
        // Treats the whole array as serialized data.
        return deserializeMultiple(bytes, bytes.length);
    }

    /**
     * Deserialize.
     * @param bytes the bytes of a serialized Name and some extra padding.
     * @param length the actual length of the interesting part of the array.
     * @return an array of Names
     */
    public static Name[] deserializeMultiple(byte[] bytes, int length) {
        List<Name> names = SERIALIZER.deserializeMultiple(bytes, length);
        return names.toArray(new Name[names.size()]);
    }

    private String latnToString() {
        if (haveLatnData()) {
            String[] alternatives = readLatnDataAlternatives();
            // Alternatives are shown joined by "||". haveLatnData guarantees the read below does
            // not throw.
            StringBuilder rv = new StringBuilder(alternatives[0]);
            for (int i = 1; i < alternatives.length; i++) {
                rv.append("||").append(alternatives[i]);
            }
            return " (" + rv + ")";
        } else {
            return "";
        }
    }

    //No escaping here; the result is only used for display
    private String realWorldIdsToString() {
        // Joins IDs with "/", and substring(1) drops the leading slash: {"a", "b"} gives " a/b".
        if (realWorldIds == null || realWorldIds.length == 0) {
            return EMPTY_STRING;
        }
        StringBuilder rv = new StringBuilder();
        for (String aRealWorldIds : realWorldIds) {
            rv.append("/").append(aRealWorldIds);
        }
        return " " + rv.substring(1);
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields that equals compares, which keeps the two consistent. data, uid
        // and extra are dereferenced directly, so they rely on their setters never storing null.
        int result = 17;
        result = 37 * result + language.languageID();
        result = 37 * result + script.numeric();
        result = 37 * result + entityType;
        result += data.hashCode();
        result += uid.hashCode();
        result += extra.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Name n = (Name) obj;
        return language == n.language
                && script == n.script
                && entityType == n.entityType
                && data.equals(n.data)
                && uid.equals(n.uid)
                && extra.equals(n.extra);
    }

    @Override
    public int compareTo(Name that) {
        // Compares the same six fields as equals, so compareTo returns 0 exactly when equals is
        // true.
        if (this == that) {
            return 0;
        }
        int rv;
        rv = this.uid.compareTo(that.uid);
        if (rv != 0) {
            return rv;
        }
        rv = this.data.compareTo(that.data);
        if (rv != 0) {
            return rv;
        }
        rv = this.entityType - that.entityType;
        if (rv != 0) {
            return rv;
        }
        rv = this.language.compareTo(that.language);
        if (rv != 0) {
            return rv;
        }
        rv = this.script.compareTo(that.script);
        if (rv != 0) {
            return rv;
        }
        return this.extra.compareTo(that.extra);
    }

    /**
     * Does the other name have the same language and script code as our normalized names? If this is true
     * then if the other has no normalized name, they can share ours.
     * @param other the other name
     * @return true if the presence or absence of a normalized name is a common thing.
     */
    public boolean normalizedDataIsCommon(Name other) {
        return language == other.language && script == other.script;
    }

    /**
     * Default max number of tokens allowed in a name.
     * @return max number of name tokens allowed
     */
    public static int getDefaultMaximumNumTokens() {
        return defaultMaximumNumTokens;
    }

    /**
     * Default max number of tokens allowed in a name.
     * @param defaultMaximumNumTokens max number of name tokens allowed
     */
    public static void setDefaultMaximumNumTokens(int defaultMaximumNumTokens) {
        // This affects maxNumTokens only through a later setMaximumNumTokens(-1).
        Name.defaultMaximumNumTokens = defaultMaximumNumTokens;
    }

    /*
     * ---------------------------------------------------------------------------------
     *                               LOO/LOU CONTROLS
     * ---------------------------------------------------------------------------------
     */

    /**
     * Gets language of origin.
     * @return language origin
     */
    @Override
    @XmlElement(defaultValue = DEFAULT_NAME_LANGUAGE)
    public final LanguageCode getLanguageOfOrigin() {
        return this.originalLanguageOfOrigin;
    }

    /**
     * Gets derived language of origin.
     * @return language origin
     */
    @Override
    public final LanguageCode derivedLanguageOfOrigin() {
        return this.derivedLanguageOfOrigin;
    }

    /**
     * Sets language of origin.
     * If the language passed to setLanguageOfOrigin is UNKNOWN, performs LOO to guess the language of origin,
     * else, uses the provided information.
     * The result is both the original and the derived language of origin.
     * @param languageOfOrigin the language to set
     */
    public final void setLanguageOfOrigin(LanguageCode languageOfOrigin) {
        // Identification reads script, entity type and data, so those must be set before this
        // call. An explicit language is stored for both original and derived.
        languageOfOrigin = identifiedLanguage(languageOfOrigin);
        this.originalLanguageOfOrigin = languageOfOrigin;
        this.derivedLanguageOfOrigin = languageOfOrigin;
    }

    /**
     * Updates the derived language of origin only; the original language of origin is kept as is.
     * If UNKNOWN is passed, performs LOO to guess it.
     * @param newDerivedLanguageOfOrigin the newly identified LOO
     */
    public final void updateLanguageOfOrigin(LanguageCode newDerivedLanguageOfOrigin) {
        // Only the derived value changes, so equalsForMatch and hashForMatch can change while
        // equalsForPerfectMatch stays the same.
        this.derivedLanguageOfOrigin = identifiedLanguage(newDerivedLanguageOfOrigin);
    }

    private LanguageCode identifiedLanguage(LanguageCode languageOfOrigin) {
        if (languageOfOrigin == LanguageCode.UNKNOWN) {
            languageOfOrigin = LanguageOfOriginIdentifier.getInstance().identifyLanguage(getScript(), getEntityType(),
                    getData());
        }
        return languageOfOrigin;
    }
    /*
     * ---------------------------------------------------------------------------------
     *                              REGION CONTROLS
     * ---------------------------------------------------------------------------------
     */
    /**
     * Gets original region of origin.
     * @return region origin
     */
    public final String getRegionOfOrigin() {
        return this.originalRegionOfOrigin;
    }

    /**
     * Gets current (derived) region of origin.
     * @return region origin
     */
    public final String derivedRegionOfOrigin() {
        return this.derivedRegionOfOrigin;
    }

    /**
     * Assigned original region of origin.
     * @param newOriginalRegionOfOrigin the region of origin
     */
    public final void setRegionOfOrigin(String newOriginalRegionOfOrigin) {
        newOriginalRegionOfOrigin = identifiedRegion(newOriginalRegionOfOrigin);
        this.originalRegionOfOrigin = newOriginalRegionOfOrigin;
        this.derivedRegionOfOrigin = newOriginalRegionOfOrigin;
    }

    /**
     * Assign the derived origin region.
     * @param newCurrentOriginalRegionOfOrigin the region of origin
     */
    public final void updateRegionOfOrigin(String newCurrentOriginalRegionOfOrigin) {
        this.derivedRegionOfOrigin = identifiedRegion(newCurrentOriginalRegionOfOrigin);
    }

    /**
     * Returns the input unchanged, so null is stored as is.
     */
    private String identifiedRegion(String newOriginalRegionOfOrigin) {
        return newOriginalRegionOfOrigin;
    }

    /**
     * Assigns the fields directly, without any identification or normalization.
     * @param entityType the entity type
     * @param script script
     * @param language language
     * @param originalLanguageOfOrigin original language of origin
     * @param derivedLanguageOfOrigin derived language of origin
     */
    void unsafeFastSetup(int entityType, ISO15924 script, LanguageCode language, LanguageCode originalLanguageOfOrigin,
            LanguageCode derivedLanguageOfOrigin) {
        // Stores values exactly as given. Zyyy and UNKNOWN are not re-identified, and the JNI
        // mirrors are updated to match. guessedLanguage and the regions are left unchanged.
        this.entityType = entityType;
        this.script = script;
        this.scriptForJNI = this.script.numeric();
        this.language = language;
        this.languageForJNI = language.languageID();
        this.originalLanguageOfOrigin = originalLanguageOfOrigin;
        this.derivedLanguageOfOrigin = derivedLanguageOfOrigin;
    }

    // The 'hint language' is used to resolve an unknown or guessed language.
    /**
     * get current hint language.
     * @return hint language code
     */
    @XmlElement
    private LanguageCode getHintLanguage() {
        return this.hintLanguage;
    }

    /**
     * Assign new hint language.
     * @param newHintLanguage the new language code
     */
    void setHintLanguage(LanguageCode newHintLanguage) {
        // The hint replaces the language only when the language was guessed or is UNKNOWN, and
        // only for a script/language pair listed as supported.
        this.hintLanguage = LanguageCode.normalizeNonStandard(newHintLanguage);
        if (guessedLanguage || language == LanguageCode.UNKNOWN) {
            // A Zyyy script is re-identified from data so that the support check sees a concrete
            // script.
            if (script == ISO15924.Zyyy) {
                script = ISO15924Utils.scriptForString(data);
            }
            if (SupportedDomainPairs.isScriptLanguageSupported(script, hintLanguage)) {
                language = hintLanguage;
                languageForJNI = language.languageID();
            }
        }
    }

    /**
     * Test to see if the language was guessed.
     * @return true if set
     */
    private boolean getGuessedLanguage() {
        return guessedLanguage;
    }

    /**
     * Returns the array of field types.
     * @return array of field types, or null.
     */
    @XmlTransient
    public FieldType[] getFieldTypes() {
        return fieldTypes;
    }

    /**
     * Set the name field types.
     * @param fieldTypes array with elements corresponding to fielded names.
     */
    public final void setFieldTypes(FieldType[] fieldTypes) {
        this.fieldTypes = fieldTypes;
    }

    @Override
    public MatchScorer.Scorer<Name> getScorer(MatchScorer scorer, boolean includeDebugInfo)
            throws NameMatchingException {
        return scorer.createCachedScorer(this, true, includeDebugInfo, false);
    }

    @Override
    public MatchScorer.Scorer<Name> getScorer(MatchScorer scorer, boolean includeDebugInfo, boolean includeExplainInfo)
            throws NameMatchingException {
        return scorer.createCachedScorer(this, true, includeDebugInfo, includeExplainInfo);
    }

    /**
     * Helper method for methods that expect source names to be normalized.
     * @return the best normalized version of this. Typically this, unless this isn't normalized.
     */
    public final Name obtainNormalizedName() {
        // Returns this when it is already normalized. Otherwise it normalizes a copy, so the
        // receiver is never changed.
        if (this.fieldedData != null) {
            if (this.fieldedNormalizedData != null) {
                return this;
            }
            // Fielded normalization needed.
            Name rv = new Name(this);
            // Fielded names are normalized field by field. The setter also rebuilds the joined
            // normalized data.
            rv.setFieldedNormalizedData(NameStringNormalizer.normalizeFieldedName(rv));
            return rv;
        } else {
            if (haveNormalizedData()) {
                return this;
            } else {
                Name rv = new Name(this);
                rv.setNormalizedData(NameStringNormalizer.normalize(rv));
                return rv;
            }
        }
    }
    /**
     *  Helper for methods that expect source names to be name-completed.
     *
     *  @return the best completed version of this. Typically this, unless this isn't completed.
     *  @throws ImpossibleNameContentException - exception thrown for known untranscribable name components
     */
    public final Name obtainCompletedName() throws ImpossibleNameContentException {
        // Completion runs on a copy, so the receiver is never changed.
        if (checkComplete()) {
            return this;
        }
        Name ret = new Name(this);
        StandardNameIndexHelperSingleton.getInstance().completeName(ret);
        return ret;
    }

    /**
     * Check whether the real world IDs and the normalized, completed and Latin script data are present.
     * @return true if the name is completely present.
     */
    public final boolean checkComplete() {
        // Without real-world IDs a name never counts as complete, so obtainCompletedName always
        // completes a copy for it.
        if (realWorldIds == null) {
            return false;
        }
        if (fieldedData != null) {
            return (this.fieldedNormalizedData != null)
                    && ((this.fieldedCompletedData != null) || this.script == ISO15924.Latn)
                    && (this.fieldedLatnData != null);
        } else {
            return haveNormalizedData()
                    && (haveCompletedData() || this.script == ISO15924.Latn)
                    && haveLatnData();
        }
    }
}
