package com.dorrolia.rni.match;

import com.dorrolia.internal.util.ISO15924Utils;
import com.dorrolia.rlp.names.langid.lou.LanguageOfUseIdentifier;
import com.dorrolia.rni.index.ImpossibleNameContentException;
import com.dorrolia.rni.index.SupportedDomainPairs;
import com.dorrolia.rni.index.internal.LicenseChecker;
import com.dorrolia.rni.match.internal.ExplicitGender;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;

/**
 * A NameBuilder is an object used to create a name descriptor
 * from name data.
 *
 * The following examples show the use of a name builder to generate objects of type Name:
 * <pre>{@code
 *     // create a Name object with a minimal invocation of a NameBuilder
 *     Name name1 = NameBuilder.data(nameString).build();
 *
 *     // create a Name object with various attributes specified
 *     Name name2 = NameBuilder.data(nameString).language(LanguageCode.KOREAN)
 *               .languageOfOrigin(LanguageCode.JAPANESE)
 *               .build();
 *
 *     // create a name object with fields and field data
 *     FieldType[] fts = { FieldType.GIVEN, FieldType.SURNAME };
 *     Name name3 = NameBuilder.fieldedData(fields)
 *               .fieldTypes(fts)
 *               .build();
 * }</pre>
 *
 * {@link #buildAndComplete()} builds the name and then completes it.
 */
public final class NameBuilder {
    private String data;
    private String[] fieldedData;
    private LanguageCode language;
    private LanguageCode hintLanguage;
    private ISO15924 script;
    private String uid;
    /**
     * Passed to the name unchanged, since build only skips setting the entity type when it is -1.
     */
    private int entityType = NEConstants.NE_TYPE_PERSON;
    private String entityUid;
    private LanguageCode originalLanguageOfOrigin;
    private LanguageCode derivedLanguageOfOrigin;
    private String originalRegionOfOrigin;
    private String derivedRegionOfOrigin;
    private String extra;
    private FieldType[] fieldTypes;
    /**
     * Set only by unsafeFastSetup. It makes build take the fast path unless a hint language is
     * also given.
     */
    private boolean unsafeFastSetup;

    private ExplicitGender gender;

    private NameBuilder() {

    }

    /**
     * Fielded data is preferred over plain data, so the builder never holds both.
     */
    public static NameBuilder fromName(Name name) {
        NameBuilder that = new NameBuilder().unsafeFastSetup(name.getEntityType(), name.getScript(),
                name.getLanguage(), name.getLanguageOfOrigin(), name.derivedLanguageOfOrigin(),
                name.getRegionOfOrigin(), name.derivedRegionOfOrigin())
                .uid(name.getUID())
                .entityUid(name.getEntityUID())
                .extra(name.getExtra())
                .fieldTypes(name.getFieldTypes())
                .gender(name.getGender());
        if (name.getFieldedData() != null) {
            that.setFieldedData(name.getFieldedData());
        } else if (name.getData() != null) {
            that.setData(name.getData());
        }

        return that;
    }

    public static NameBuilder data(String nameData) {
        NameBuilder that = new NameBuilder();
        that.data = nameData;
        return that;
    }

    /**
     * Identify the most likely language given the string and a guess as to the script.
     *
     * @param nameData the name data string
     * @return a language code.
     */
    public static LanguageCode guessLanguage(String nameData) {
        // Null is treated as the empty string.
        if (nameData == null) {
            nameData = "";
        }
        return LanguageOfUseIdentifier.getInstance().identifyLanguage(guessScript(nameData), nameData);
    }

    /**
     * Identify the script. If no script can be determined for non-empty data, Latin is assumed.
     *
     * @param nameData the raw data.
     * @return ISO15924
     */
    public static ISO15924 guessScript(String nameData) {
        if (nameData == null) {
            nameData = "";
        }
        ISO15924 icuGuess = ISO15924Utils.scriptForString(nameData);
        // Only non-empty text falls back to Latin. An empty string keeps whatever scriptForString
        // returns.
        if (icuGuess == ISO15924.Zzzz && nameData.length() > 0) {
            icuGuess = ISO15924.Latn;
        }
        return icuGuess;
    }

    public NameBuilder setData(String nameData) {
        this.data = nameData;
        return this;
    }
    public String data() {
        return this.data;
    }

    public static NameBuilder fieldedData(String[] fieldedNameData) {
        // Allows one to five fields. setFieldedData does not repeat this check.
        if (fieldedNameData.length == 0 || fieldedNameData.length > Name.FIELD_COUNT_LIMIT) {
            throw new InvalidNameException("Name may only contain one to five fields.");
        }
        NameBuilder that = new NameBuilder();
        that.fieldedData = fieldedNameData;
        return that;
    }
    public NameBuilder setFieldedData(String[] fieldedNameData) {
        this.fieldedData = fieldedNameData;
        return this;
    }
    public String[] fieldedData() {
        return this.fieldedData;
    }
    public NameBuilder fieldTypes(FieldType[] fieldTypes) {
        this.fieldTypes = fieldTypes;
        return this;
    }
    public FieldType[] fieldTypes() {
        return this.fieldTypes;
    }
    public NameBuilder language(LanguageCode language) {
        this.language = language;
        return this;
    }
    public LanguageCode language() {
        return this.language;
    }
    public NameBuilder hintLanguage(LanguageCode hintLanguage) {
        this.hintLanguage = hintLanguage;
        return this;
    }
    public LanguageCode hintLanguage() {
        return this.hintLanguage;
    }
    public NameBuilder languageOfOrigin(LanguageCode language) {
        this.originalLanguageOfOrigin = language;
        return this;
    }
    public LanguageCode languageOfOrigin() {
        return originalLanguageOfOrigin;
    }

    public NameBuilder derivedLanguageOfOrigin(LanguageCode language) {
        this.derivedLanguageOfOrigin = language;
        return this;
    }
    public LanguageCode derivedLanguageOfOrigin() {
        return derivedLanguageOfOrigin;
    }

    public NameBuilder regionOfOrigin(String region) {
        this.originalRegionOfOrigin = region;
        return this;
    }
    public String regionOfOrigin() {
        return originalRegionOfOrigin;
    }

    public NameBuilder derivedRegionOfOrigin(String region) {
        this.derivedRegionOfOrigin = region;
        return this;
    }
    public String derivedRegionOfOrigin() {
        return derivedRegionOfOrigin;
    }

    public NameBuilder script(ISO15924 script) {
        this.script = script;
        return this;
    }
    public ISO15924 script() {
        return script;
    }
    public NameBuilder uid(String uid) {
        this.uid = uid;
        return this;
    }
    public String uid() {
        return uid;
    }
    public NameBuilder entityType(int entityType) {
        this.entityType = entityType;
        return this;
    }
    public int entityType() {
        return entityType;
    }
    public NameBuilder entityUid(String entityUid) {
        this.entityUid = entityUid;
        return this;
    }
    public String entityUid() {
        return entityUid;
    }

    public NameBuilder extra(String extra) {
        this.extra = extra;
        return this;
    }
    public String extra() {
        return extra;
    }

    public NameBuilder gender(ExplicitGender gender) {
        this.gender = gender;
        return this;
    }

    public ExplicitGender gender() {
        return gender;
    }

    /**
     * Quickly create a name, bypassing normal checking.
     *
     * @param entityType entity type
     * @param script script
     * @param language language
     * @param originalLanguageOfOrigin orig language of origin
     * @param derivedLanguageOfOrigin derived language of origin
     * @param originalRegionOfOrigin orig region of origin
     * @param derivedRegionOfOrigin derived region of origin
     * @return an updated NameBuilder
     */
    NameBuilder unsafeFastSetup(int entityType, ISO15924 script, LanguageCode language,
                                LanguageCode originalLanguageOfOrigin, LanguageCode derivedLanguageOfOrigin,
                                String originalRegionOfOrigin,
                                String derivedRegionOfOrigin) {
        this.entityType = entityType;
        this.script = script;
        this.language = language;
        this.originalLanguageOfOrigin = originalLanguageOfOrigin;
        this.derivedLanguageOfOrigin = derivedLanguageOfOrigin;
        this.originalRegionOfOrigin = originalRegionOfOrigin;
        this.derivedRegionOfOrigin = derivedRegionOfOrigin;
        this.unsafeFastSetup = true;
        return this;
    }

    /**
     * Build a new name based on this builder.
     *
     * @return a new Name.
     */
    public Name build() {
        Name name = new Name();

        // Plain data and fielded data are exclusive, and field types are allowed only with fielded
        // data, one type per field.
        if (data != null) {
            if (fieldedData != null) {
                // One or the other, not both
                throw new InvalidNameException("Both data and fielded data specified.");
            }
            if (fieldTypes != null) {
                throw new InvalidNameException("Field types provided without fields..");
            }

            name.setData(data);
        } else if (fieldedData != null) {
            if (fieldTypes != null && fieldTypes.length != fieldedData.length) {
                throw new InvalidNameException(String.format("%d fields does not match %d field types.",
                        fieldedData.length, fieldTypes.length));
            }
            name.setFieldedData(fieldedData);
            if (fieldTypes != null) {
                name.setFieldTypes(fieldTypes);
            }
        }

        // A hint language forces the full path, because the hint is used only after a
        // script-support check.
        if (unsafeFastSetup && hintLanguage == null) {
            name.unsafeFastSetup(entityType, script, language, originalLanguageOfOrigin, derivedLanguageOfOrigin);
        } else {
            if (script != null) {
                name.setScript(script);
            } else {
                // With no script given, Zyyy is used.
                name.setScript(ISO15924.Zyyy);
            }
            // -1 means leave the name's entity type as it is.
            if (entityType != -1) {
                name.setEntityType(entityType);
            }
            // An explicit language other than UNKNOWN takes priority, and giving a hint as well is
            // an error. A hint is used only if its script pairing is supported; otherwise the
            // language becomes UNKNOWN.
            if (language != null && language != LanguageCode.UNKNOWN) {
                if (hintLanguage != null) {
                    throw new InvalidNameException("Both language and hint language specified");
                }
                name.setLanguage(language);
            } else if (hintLanguage != null && SupportedDomainPairs.isScriptLanguageSupported(name.script, hintLanguage)) {
                name.setLanguage(hintLanguage);
            } else {
                name.setLanguage(LanguageCode.UNKNOWN);
            }
            // Runs only on the full path; the fast path skips this check.
            if (LicenseChecker.isLimitedEdition() && !SupportedDomainPairs.isLanguageSupportedInLimitedEdition(name.getLanguage())) {
                throw new LimitedEditionException(String.format("Language %s is not supported in the Trial Edition", name.getLanguage().languageName()));
            }
            // If there is no original language of origin, or it equals the derived one, only the
            // derived value (or UNKNOWN) is set. Otherwise the original is set first and the
            // derived one is applied on top.
            if (originalLanguageOfOrigin == null || originalLanguageOfOrigin == derivedLanguageOfOrigin) {
                if (derivedLanguageOfOrigin != null) {
                    name.setLanguageOfOrigin(derivedLanguageOfOrigin);
                } else {
                    name.setLanguageOfOrigin(LanguageCode.UNKNOWN);
                }
            } else {
                name.setLanguageOfOrigin(originalLanguageOfOrigin);
                if (derivedLanguageOfOrigin != null) {
                    name.updateLanguageOfOrigin(derivedLanguageOfOrigin);
                }
            }
        }

        // Same rule as for language of origin, and it runs on both paths. With neither region
        // given, the region is null.
        if (originalRegionOfOrigin == null || originalRegionOfOrigin.equals(derivedRegionOfOrigin)) {
            if (derivedRegionOfOrigin != null) {
                name.setRegionOfOrigin(derivedRegionOfOrigin);
            } else {
                name.setRegionOfOrigin(null);
            }
        } else {
            name.setRegionOfOrigin(originalRegionOfOrigin);
            if (derivedRegionOfOrigin != null) {
                name.updateRegionOfOrigin(derivedRegionOfOrigin);
            }
        }

        if (uid != null) {
            name.setUID(uid);
        }
        if (entityUid != null) {
            name.setEntityUID(entityUid);
        }
        if (extra != null) {
            name.setExtra(extra);
        }
        if (gender != null) {
            name.setGender(gender);
        }
        return name;
    }

    /**
     * A combination of the {@link NameBuilder#build} and {@link Name#obtainCompletedName} methods.
     *
     * A convenience method to create and complete a name
     *
     * @return A complete name
     * @throws ImpossibleNameContentException may be thrown by the completion
     */
    public Name buildAndComplete() throws ImpossibleNameContentException {
        return build().obtainCompletedName();
    }

}
