package com.dorrolia.rnt;

import com.dorrolia.rnt.options.Option;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.InvalidNamedEntityTypeNameException;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;
import com.dorrolia.util.TextDomain;
import com.dorrolia.util.TransliterationScheme;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is the rule class. It has Text Domain information for the source and target as well as an entity type for the rule as well.
 */
public class TranslationRule {
    /**
     * The source text domain to match on.
     */
    private TextDomain sourceTextDomain;
    /**
     * The entity type tag.
     */
    private int entityType;
    /**
     * The target text domain to set on the result if this rule matches.
     */
    private TextDomain targetTextDomain;
    /**
     * What options are sent around with this rule.
     */
    private List<Option<?>> options;

    /** Construct a blank rule that will basically represent all values. */
    public TranslationRule() {
        // A type-0 rule matches any entity type in matches(), but language and script are still
        // compared.
        sourceTextDomain = new TextDomain(ISO15924.Zxxx, LanguageCode.UNKNOWN,
                TransliterationScheme.NATIVE);
        targetTextDomain = new TextDomain(ISO15924.Zxxx, LanguageCode.UNKNOWN,
                TransliterationScheme.NATIVE);
        entityType = 0;
        setOptions(new ArrayList<Option<?>>());
    }

    /**
     * Contruct a rule using ISO-639 values.
     * @param language ISO-639 variant
     * @param script an ISO-15924 4 letter name
     * @param entityType a string representation of a named entity type
     * @param scheme a string describing a transliteration scheme
     * @throws InvalidNamedEntityTypeNameException for unknown entity types
     */
    public TranslationRule(String language,
                           String script,
                           String entityType,
                           String scheme) throws InvalidNamedEntityTypeNameException {
        // Each string is looked up in its own table; NEConstants.parse throws for an unknown
        // entity type name.
        this(LanguageCode.lookupByISO639(language),
                ISO15924.lookupByCode4(script),
                NEConstants.parse(entityType),
                TransliterationScheme.getObjectByName(scheme));
    }

    /**
     * @param language objecyt
     * @param script object
     * @param entityType tag
     * @param scheme object
     */
    public TranslationRule(LanguageCode language,
                           ISO15924 script,
                           int entityType,
                           TransliterationScheme scheme) {
        // Normalize non-standard language codes.
        LanguageCode normalizedLanguage = LanguageCode.normalizeNonStandard(language);
        // The source is always NATIVE in the given script. The target is always Latn with the
        // given scheme, and both share the normalized language.
        this.sourceTextDomain = new TextDomain(script, normalizedLanguage, TransliterationScheme.NATIVE);
        this.targetTextDomain = new TextDomain(ISO15924.Latn, normalizedLanguage, scheme);
        this.entityType = entityType;
        this.options = new ArrayList<Option<?>>();
    }

    /**
     * @param sourceDomain a source domain
     * @param entityType a type tag
     * @param targetDomain a target domain
     */
    public TranslationRule(TextDomain sourceDomain,
                           int entityType,
                           TextDomain targetDomain) {
        this.setSourceTextDomain(sourceDomain);
        this.targetTextDomain = targetDomain;
        this.entityType = entityType;
        this.options = new ArrayList<Option<?>>();
    }

    /**
     * @param sourceDomain source domain object
     * @param entityType the entity type tag
     * @param targetDomain destination domain object
     * @param options other options in effect for this rule
     */
    public TranslationRule(TextDomain sourceDomain,
                           int entityType,
                           TextDomain targetDomain, List<Option<?>> options) {
        this(sourceDomain, entityType, targetDomain);
        // The list is stored as passed, not copied, so later changes by the caller show up in this
        // rule.
        this.options = options;
    }

    /**
     * @return the numeric type tag
     */
    public int getEntityType() {
        return entityType;
    }

    /**
     * Determine whether this rule applies to the given name.
     *
     * @param name a named thing to potentially translate
     * @return True if the entity types match (or the rule has type 0), the languages match,
     *         and the scripts match (Japanese/Jpan and Korean/Kore rules accept any script).
     */
    public boolean matches(ITranslatable name) {
        // Script is ignored only for a Japanese rule whose script is Jpan or a Korean rule whose
        // script is Kore. Those accept a name in any script, but the language must still match.
        boolean validScript = sourceTextDomain.getScript() == name.getScript()
                || (sourceTextDomain.getLanguage() == LanguageCode.JAPANESE
                && sourceTextDomain.getScript() == ISO15924.Jpan)
                || (sourceTextDomain.getLanguage() == LanguageCode.KOREAN
                && sourceTextDomain.getScript() == ISO15924.Kore);
        // A rule type of 0 matches every name type. Languages are compared by reference, not with
        // equals.
        return (getEntityType() == name.getEntityType() || getEntityType() == 0)
                && this.sourceTextDomain.getLanguage() == name.getLanguage() && validScript;

    }

    /**
     * Set the entity type from a string value.
     *
     * @param type to convert to a type tag
     * @throws InvalidNamedEntityTypeNameException for unknown entity types
     */
    public void setEntityTypeName(String type) throws InvalidNamedEntityTypeNameException {
        entityType = NEConstants.parse(type);
    }

    /**
     * @param type set the type from an integer value
     */
    public void setEntityType(int type) {
        this.entityType = type;
    }

    public TextDomain getSourceTextDomain() {
        return sourceTextDomain;
    }

    public void setSourceTextDomain(TextDomain sourceTextDomain) {
        this.sourceTextDomain = sourceTextDomain;
    }

    public TextDomain getTargetTextDomain() {
        return targetTextDomain;
    }

    public void setTargetTextDomain(TextDomain targetTextDomain) {
        this.targetTextDomain = targetTextDomain;
    }

    /**
     * Stored as given; the constructors set a fresh empty list unless one is passed in.
     */
    public void setOptions(List<Option<?>> options) {
        this.options = options;
    }

    public List<Option<?>> getOptions() {
        return options;
    }


    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TranslationRule)) {
            return false;
        }
        TranslationRule other = (TranslationRule) obj;
        // Options take no part in equality, so rules differing only in options are equal.
        return this.sourceTextDomain.equals(other.getSourceTextDomain())
                && this.targetTextDomain.equals(other.getTargetTextDomain())
                && this.entityType == other.entityType;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals, with 37 as the multiplier at each step.
        int hashCode = 37 * entityType;
        hashCode = 37 * hashCode + sourceTextDomain.hashCode();
        hashCode = 37 * hashCode + targetTextDomain.hashCode();
        return hashCode;
    }
}
