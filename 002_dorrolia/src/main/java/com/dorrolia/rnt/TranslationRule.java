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
 * RNT name translation rule.
 *
 */
public class TranslationRule {

    // The translation source.
    private TextDomain sourceTextDomain;

    // The integer class of the entity type
    private int entityType;


    // The translation output.
    private TextDomain targetTextDomain;

    // translation options
    private List<Option<?>> options;

    /** Constructs a TranslationRule. */
    public TranslationRule() {
        // Defaults use script Zxxx and UNKNOWN language, which matches only names reporting that
        // same language and script in matches().
        this.sourceTextDomain = new TextDomain(ISO15924.Zxxx, LanguageCode.UNKNOWN, TransliterationScheme.NATIVE);
        this.targetTextDomain = new TextDomain(ISO15924.Zxxx, LanguageCode.UNKNOWN, TransliterationScheme.NATIVE);
        // Entity type 0 acts as a wildcard in matches(), so a default rule accepts any entity
        // type.
        this.entityType = 0x00;
        setOptions(new ArrayList<Option<?>>());
    }

    /**
     * Constructs a rule for transliteration-derived sources from the names of its parts.
     *
     * @param language
     * @param script
     * @param entityType
     * @param scheme The {@link TransliterationScheme} enumeration represents a scheme.
     * @throws InvalidNamedEntityTypeNameException if the entity type name is bad.
     */
    public TranslationRule(String language, String script, String entityType, String scheme) throws InvalidNamedEntityTypeNameException {
        // Each name is resolved through its lookup; an unparsable entity type name raises
        // InvalidNamedEntityTypeNameException.
        this(LanguageCode.lookupByISO639(language),
                ISO15924.lookupByCode4(script),
                NEConstants.parse(entityType),
                TransliterationScheme.getObjectByName(scheme));
    }

    /**
     * Constructs a rule for transliteration-derived sources. The source is native in the given script,
     * the target is Latn in the given scheme; both use the normalized language.
     *  @param language
     * @param script
     * @param entityType
     * @param scheme The {@link TransliterationScheme} enumeration represents a scheme.
     */
    public TranslationRule(LanguageCode language, ISO15924 script, int entityType, TransliterationScheme scheme) {
        // Both domains share the normalized language, so matches() compares names against the
        // normalized code, not the one passed in.
        LanguageCode normalizedLanguage = LanguageCode.normalizeNonStandard(language);
        this.sourceTextDomain = new TextDomain(script, normalizedLanguage, TransliterationScheme.NATIVE);
        // The target is always Latin script in the given scheme; only the source takes the given
        // script.
        this.targetTextDomain = new TextDomain(ISO15924.Latn, normalizedLanguage, scheme);
        this.entityType = entityType;
        options = new ArrayList<Option<?>>();
    }


    /**
     * Constructs a rule from explicit source and target domains.
     *
     * @param sourceDomain
     * @param entityType
     * @param targetDomain
     */
    public TranslationRule(TextDomain sourceDomain, int entityType, TextDomain targetDomain) {
        setSourceTextDomain(sourceDomain);
        this.targetTextDomain = targetDomain;
        this.entityType = entityType;
        // Starts with an empty mutable list so getOptions never returns null for this constructor.
        options = new ArrayList<Option<?>>();
    }

    /**
    *
    * @param sourceDomain
    * @param entityType
    * @param targetDomain
    * @param options
    */
   public TranslationRule(TextDomain sourceDomain, int entityType, TextDomain targetDomain, List<Option<?>> options) {
       this(sourceDomain, entityType, targetDomain);
       // Replaces the empty list made by the delegated constructor; the passed list is kept as
       // given, so later changes to it show here.
       this.options = options;
   }

    /**
     *
     * @return the entity type
     */
    public int getEntityType() {
        return this.entityType;
    }


    /**
     *
     * @param name The name to match.
     * @return true only if this rule matches the name.
     */
    public boolean matches(ITranslatable name) {
        // Rules with a Japanese/Jpan or Korean/Kore source match regardless of the name's script.
        boolean validScript =
                (this.sourceTextDomain.getScript() == name.getScript()) ||
                (this.sourceTextDomain.getLanguage() == LanguageCode.JAPANESE && this.sourceTextDomain.getScript() == ISO15924.Jpan) ||
                (this.sourceTextDomain.getLanguage() == LanguageCode.KOREAN && this.sourceTextDomain.getScript() == ISO15924.Kore);
        // Language must match exactly, and entity type matches either exactly or when this rule's
        // type is 0.
        return (getEntityType() == name.getEntityType() || getEntityType() == 0x00) &&
                this.sourceTextDomain.getLanguage() == name.getLanguage() &&
                validScript;
    }

    /**
     * Stores the specified type into this rule.
     *
     * @param type
     *            A type name understood by {@link NEConstants#parse}.
     */
    public void setEntityTypeName(String type) throws InvalidNamedEntityTypeNameException {
        this.entityType = NEConstants.parse(type);
    }

    /**
     * Sets the entity type.
     *
     * @param type The integer representing the type
     */
    public void setEntityType(int type) {
        this.entityType = type;
    }

    /**
     * Returns the source text domain.
     *
     * @return A text domain with a language code and ISO 15924 script.
     */
    public TextDomain getSourceTextDomain() {
        return this.sourceTextDomain;
    }

    /**
     * Sets the source text domain
     *
     * @param sourceTextDomain
     */
    public void setSourceTextDomain(TextDomain sourceTextDomain) {
         this.sourceTextDomain = sourceTextDomain;
    }

    /**
     * Returns the translation text domain.
     *
     * @return A text domain with a language code and ISO 15924 script.
     */
    public TextDomain getTargetTextDomain() {
        return this.targetTextDomain;
    }

    /**
     * Sets the target text domain
     *
     * @param targetTextDomain
     */
    public void setTargetTextDomain(TextDomain targetTextDomain) {
         this.targetTextDomain = targetTextDomain;
    }

    /**
     * Sets the options.
     *
     * @param options
     */
    public void setOptions(List<Option<?>> options) {
        this.options = options;
    }

    /**
     * Gets the options.
     *
     * @return the options.
     */
    public List<Option<?>> getOptions() {
        return options;
    }

    /**
     * Options are left out of equality and hashing, so rules differing only in options are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TranslationRule)) {
            return false;
        }
        TranslationRule other = (TranslationRule) obj;
        return this.sourceTextDomain.equals(other.getSourceTextDomain()) &&
                this.targetTextDomain.equals(other.getTargetTextDomain()) &&
                this.entityType == other.entityType;
    }

    @Override
    public int hashCode() {
        // Entity type is mixed in first, then source, then target; the order changes the hash
        // value.
        int hashCode = 37 * entityType;
        hashCode = 37 * hashCode + sourceTextDomain.hashCode();
        hashCode = 37 * hashCode + targetTextDomain.hashCode();
        return hashCode;
    }

}
