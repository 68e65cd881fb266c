package com.dorrolia.rni.match;

import com.dorrolia.internal.util.ISO15924Utils;
import com.dorrolia.rlp.names.langid.LanguageOfUseIdentifier;
import com.dorrolia.rni.index.ImpossibleNameContentException;
import com.dorrolia.rni.index.SupportedDomainPairs;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

/**
 * The NameBuilder class provides a convenient interface to construct well
 * formed Name objects.
 *
 */
public final class NameBuilder {

    private String data;
    private String[] fieldedData;
    private LanguageCode language;
    private LanguageCode hintLanguage;
    private ISO15924 script;
    private String uid;
    private int entityType = -1;
    private String entityUid;
    private LanguageCode originalLanguageOfOrigin;
    private LanguageCode derivedLanguageOfOrigin;
    private String extra;
    private FieldType[] fieldTypes;

    private boolean unsafeFastSetup;

    /**
     * Hide public constructor for a factory method.
     */
    private NameBuilder() {

    }

    /**
     * Create a name builder initialized from the attributes and data of the provided name.
     *
     * @param name name to copy
     * @return a name builder holding the name's attributes and data
     */
    public static NameBuilder fromName(Name name) {
        // The attributes are copied through unsafeFastSetup, so a later build() with no hint
        // language passes them to the name as they are, without the script and language defaulting
        // below.
        NameBuilder that = new NameBuilder()
            .unsafeFastSetup(name.getEntityType(), name.getScript(), name.getLanguage(), name.getLanguageOfOrigin(), name.derivedLanguageOfOrigin())
            .uid(name.getUID())
            .entityUid(name.getEntityUID())
            .extra(name.getExtra())
            .fieldTypes(name.getFieldTypes());

        // The null checks leave the builder fields null, so build() takes whichever branch matches
        // the source name.
        if (name.getData() != null) {
            that.setData(name.getData());
        }
        if (name.getFieldedData() != null) {
            that.setFieldedData(name.getFieldedData());
        }

        return that;
    }

    /**
     * Create a name builder with a place holder for a non-fielded data map.
     *
     * @param nameData name data to set
     * @return the name builder now with a place holder for a non-fielded data map.
     */
    public static NameBuilder data(String nameData) {
        NameBuilder that = new NameBuilder();
        that.data = nameData;
        return that;
    }

    /**
     * Guess the language of the name data.
     *
     * @param nameData the non-fielded name to guess
     * @return the language code to apply to the name.
     */
    public static LanguageCode guessLanguage(String nameData) {

        // Null is treated as empty text, so the script guess gives Zzzz and the identifier is
        // still called, with no exception.
        if (nameData == null) {
            nameData = "";
        }
        ISO15924 script = guessScript(nameData);

        return LanguageOfUseIdentifier.getInstance().identifyLanguage(script, nameData);
    }

    /**
     * Guess the script of the name data.
     *
     * @param nameData the non-fielded name to guess
     * @return the script to apply to the name.
     */
    public static ISO15924 guessScript(String nameData) {

        if (nameData == null) {
            nameData = "";
        }
        // Empty text keeps Zzzz, but any non-empty text with no identifiable script becomes Latn;
        // for example "123" gives Latn.
        ISO15924 icuGuess = ISO15924Utils.scriptForString(nameData);

        // Non-empty text with no identifiable script is treated as Latin
        if (icuGuess == ISO15924.Zzzz && nameData.length() > 0) {
            icuGuess = ISO15924.Latn;
        }

        return icuGuess;
    }

    /**
     * Set the non-fielded name data value. If the data is a fielded name then
     * use setFieldedData instead.
     *
     * @param nameData non-fielded name data value to set.
     * @return the name builder now with non-fielded name data
     */
    public NameBuilder setData(String nameData) {

        this.data = nameData;
        return this;
    }

    /**
     * Get the non-fielded name data.
     *
     * @return the non-fielded name data value previously set.
     */
    public String data() {
        return this.data;
    }

    /**
     * Create a name builder with a place holder for a fielded data map.
     *
     * @param fieldedNameData the fielded data to set
     * @return the name builder now with a place holder for a fielded data map.
     */
    public static NameBuilder fieldedData(String[] fieldedNameData) {
        // Only this factory checks the count; setFieldedData accepts any length, including zero or
        // more than five.
        if (fieldedNameData.length == 0 || fieldedNameData.length > 5) {
            throw new InvalidNameException("Name may only contain one to five fields.");
        }

        NameBuilder that = new NameBuilder();
        that.fieldedData = fieldedNameData;
        return that;
    }

    /**
     * Set the fielded name data values. If the name is not fielded then
     * use setData instead.
     *
     * @param fieldedNameData Fielded data value to set.
     * @return the name builder now with field data.
     */
    public NameBuilder setFieldedData(String[] fieldedNameData) {

        // Unlike the factory, this setter does no length check.
        this.fieldedData = fieldedNameData;
        return this;
    }

    /**
     * Get the fielded name data.
     *
     * @return the fielded name data value previously set.
     */
    public String[] fieldedData() {
        return this.fieldedData;
    }

    /**
     * Sets the field types for the supplied fielded data.
     *
     * @param fieldTypes field data types
     * @return the name builder, now with field types.
     */
    public NameBuilder fieldTypes(FieldType[] fieldTypes) {
        this.fieldTypes = fieldTypes;
        return this;
    }

    /**
     * Get the field data types.
     *
     * @return the field data types previously set.
     */
    public FieldType[] fieldTypes() {
        return this.fieldTypes;
    }

    /**
     * Sets the language attribute on the name. Application developers should
     * use the language when they have confidence in its value (e.g. the text
     * input field is attributed with the intended language).
     *
     * Setting both a known language and a hint language makes build() fail.
     *
     * @param language Intended language of use code to set.
     * @return the name builder, now with a language code.
     */
    public NameBuilder language(LanguageCode language) {

        this.language = language;
        return this;

    }

    /**
     * Gets the language attribute set on the name.
     *
     * @return the language code previously set.
     */
    public LanguageCode language() {
        return this.language;
    }

    /**
     * Sets the hint language for the name. This should be used when the
     * language information is known to some extent (e.g. the text input field
     * indicates a bias towards Arabic, but may have other names embedded).
     *
     * @param hintLanguage Hint language to set.
     * @return the name builder, now with hint language
     */
    public NameBuilder hintLanguage(LanguageCode hintLanguage) {

        this.hintLanguage = hintLanguage;
        return this;
    }

    /**
     * Gets the hint language set on the name.
     *
     * @return the previously set hint language
     */
    public LanguageCode hintLanguage() {
        return this.hintLanguage;
    }

    /**
     * Set the language of origin on the name.
     *
     * @param language Intended language of origin code to set.
     * @return the name builder, now with language of origin
     */
    public NameBuilder languageOfOrigin(LanguageCode language) {

        this.originalLanguageOfOrigin = language;
        return this;
    }

    /**
     * Gets the language of origin set on the name.
     *
     * @return the language of origin code previously set.
     */
    public LanguageCode languageOfOrigin() {
        return this.originalLanguageOfOrigin;
    }

    /**
     * Set a derived language of origin on the name.
     *
     * @param language Intended language of origin code to set.
     * @return the name builder, now with a derived language of origin
     */
    public NameBuilder derivedLanguageOfOrigin(LanguageCode language) {

        this.derivedLanguageOfOrigin = language;
        return this;
    }

    /**
     * Get the derived language of origin on the name.
     *
     * @return derived language of origin code previously set
     */
    public LanguageCode derivedLanguageOfOrigin() {
        return this.derivedLanguageOfOrigin;
    }

    /**
     * Set the script code for the name. The ISO 15924 defines a series of
     * scripts for the identification and coding of character sets used in
     * written languages. The list of scripts can be found at the
     * <a href='http://www.unicode.org/iso15924/iso15924-codes.html'>ISO 15924</a>
     * website.
     *
     * If no script is set, build() uses ISO15924.Zyyy.
     *
     * @param script script code to set.
     * @return the name builder, now with script code
     */
    public NameBuilder script(ISO15924 script) {

        this.script = script;
        return this;
    }

    /**
     * Get the script code for the name.
     *
     * @return the previously set script code
     */
    public ISO15924 script() {
        return this.script;
    }

    /**
     * Set a user id on the name. This is the global id of the name.
     *
     * @param uid uid to set
     * @return the name builder
     */
    public NameBuilder uid(String uid) {
        this.uid = uid;
        return this;
    }

    /**
     * Get the user defined uid set on the name.
     *
     * @return the uid previously set
     */
    public String uid() {
        return this.uid;
    }

    /**
     * Sets the entity type specification of the name.
     *
     * @param entityType the entity type to set
     * @return the name builder, now with a entity type
     */
    public NameBuilder entityType(int entityType) {
        this.entityType = entityType;
        return this;
    }

    /**
     * Gets the entity type relationship attribute.
     *
     * @return the entity type attribute previously set.
     */
    public int entityType() {
        return this.entityType;
    }

    /**
     * Attach an entity id to the name. Alias names should all have the same
     * entity UID.
     *
     * @param entityUid the entity UID
     * @return the name builder
     */
    public NameBuilder entityUid(String entityUid) {
        this.entityUid = entityUid;
        return this;
    }

    /**
     * Get user defined entity UID on the name.
     *
     * @return the entity UID previously set
     */
    public String entityUid() {
        return this.entityUid;
    }

    /**
     * Set an extra value on the name.
     *
     * @param extra The extra value to set.
     * @return the name builder
     */
    public NameBuilder extra(String extra) {
        this.extra = extra;
        return this;
    }

    /**
     * Get the extra value set on the name.
     *
     * @return the extra value previously set
     */
    public String extra() {
        return this.extra;
    }

    /**
     * Sets full attributes on name - entity type, script, language, language of origin, derived language of origin.
     * @param entityType the entity type
     * @param script the script
     * @param language the language
     * @param originalLanguageOfOrigin the original language of origin
     * @param derivedLanguageOfOrigin the derived language of origin
     * @return the name builder
     */
    NameBuilder unsafeFastSetup(int entityType, ISO15924 script, LanguageCode language, LanguageCode originalLanguageOfOrigin, LanguageCode derivedLanguageOfOrigin) {
        this.entityType = entityType;
        this.script = script;
        this.language = language;
        this.originalLanguageOfOrigin = originalLanguageOfOrigin;
        this.derivedLanguageOfOrigin = derivedLanguageOfOrigin;
        // This flag makes build() copy these values as given, with no defaulting or language
        // checks, unless a hint language is also set.
        this.unsafeFastSetup = true;
        return this;
    }

    /**
     * Builds a Name instance based on the values previously set.
     *
     * @return a Name object that represents the data and attributes set by
     * this builder.
     */
    public Name build() {

        Name name = new Name();

        // 0. Set data
        if (this.data != null) {
            if (this.fieldedData != null) {
                // Data and fielded data are mutually exclusive; field types are only allowed
                // together with fielded data.
                throw new InvalidNameException("Both data and fielded data specified.");
            }
            if (this.fieldTypes != null) {
                throw new InvalidNameException("Field types provided without fields..");
            }
            name.setData(this.data);
        } else if (this.fieldedData != null) {
            // Field types are optional, but when given there must be one type per field; for
            // example 3 fields with 2 types throws.
            if ((this.fieldTypes != null) && (this.fieldTypes.length != this.fieldedData.length)) {
                throw new InvalidNameException(String.format("%d fields does not match %d field types.", fieldedData.length, fieldTypes.length));
            }
            name.setFieldedData(this.fieldedData);
            if (this.fieldTypes != null) {
                name.setFieldTypes(this.fieldTypes);
            }
        }

        // 1. script, hintLanguage, language, entityType
        if (this.unsafeFastSetup && this.hintLanguage == null) {
            // This fast path skips the Zyyy script default, the -1 entity type check and the
            // language conflict test, so null values pass through to the name unchanged.
            name.unsafeFastSetup(this.entityType, this.script, this.language, this.originalLanguageOfOrigin, this.derivedLanguageOfOrigin);
        } else {

            if (this.script != null) {
                name.setScript(this.script);
            } else {
                // With no script set, Zyyy is used so the name always has a script before the hint
                // language is checked against it.
                name.setScript(ISO15924.Zyyy);
            }
            // The value -1 means the entity type was never set, so the name keeps its own default.
            if (this.entityType != -1) {
                name.setEntityType(this.entityType);
            }

            // 1b. language vs hint-language
            if (this.language != null && this.language != LanguageCode.UNKNOWN) {
                // A known language together with a hint language throws; an UNKNOWN language
                // counts as not set, so a hint can then still apply.
                if (this.hintLanguage != null) {
                    throw new InvalidNameException("Both language and hint language specified");
                }
                name.setLanguage(this.language);
            } else {
                // A script and hint language.
                if (this.hintLanguage != null
                        && SupportedDomainPairs.isScriptLanguageSupported(name.script, this.hintLanguage)) {
                    // The hint language is supported in this script
                    name.setLanguage(this.hintLanguage);
                } else {
                    name.setLanguage(LanguageCode.UNKNOWN);
                }
            }

            // 2. languageOfOrigin and/or derivedLanguageOfOrigin
            if (this.originalLanguageOfOrigin != null && this.originalLanguageOfOrigin != this.derivedLanguageOfOrigin) {
                // Only set those bits if they are different.
                name.setLanguageOfOrigin(this.originalLanguageOfOrigin);
                if (this.derivedLanguageOfOrigin != null) {
                    // The derived value is applied after the original one, so both are recorded
                    // when they differ.
                    name.updateLanguageOfOrigin(this.derivedLanguageOfOrigin);
                }
            } else if (this.derivedLanguageOfOrigin != null) {
                name.setLanguageOfOrigin(this.derivedLanguageOfOrigin);
            } else {
                // With neither value given, the language of origin is set explicitly to UNKNOWN
                // rather than left unset.
                name.setLanguageOfOrigin(LanguageCode.UNKNOWN);
            }
        }

        // 3. Set other tags.
        if (this.uid != null) {
            name.setUID(this.uid);
        }
        if (this.entityUid != null) {
            name.setEntityUID(this.entityUid);
        }
        if (this.extra != null) {
            name.setExtra(this.extra);
        }

        return name;
    }

    /**
     * Builds a Name instance based on the values previously set and returns
     * its completed form.
     *
     * @return the completed Name object that represents the data and
     * attributes set by this builder.
     * @throws ImpossibleNameContentException if an error occurs when completing the name
     */
    public Name buildAndComplete() throws ImpossibleNameContentException {

        // build() runs first, so any InvalidNameException from the checks above is thrown before
        // completion is tried.
        return this.build().obtainCompletedName();

    }

}
