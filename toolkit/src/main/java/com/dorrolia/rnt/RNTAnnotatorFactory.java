package com.dorrolia.rnt;

import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.rni.index.internal.LicenseChecker;
import com.dorrolia.rnt.options.CompleteOrthographyOption;
import com.dorrolia.rnt.osgi.config.RNTAnnotatorComponentConfiguration;
import com.dorrolia.rosette.RosetteIllegalArgumentException;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.RosetteUnsupportedLanguageException;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.TextDomain;
import com.dorrolia.util.TransliterationScheme;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides methods to create {@link RNTAnnotator} instances, with validation and helpful messages.
 * An initial static default ruleset is created to translate into English from all supported languages. Unless
 * it is modified, creating an annotator from one of these languages will produce a translator which translates
 * using this set of default rules. The default rule for each source language is defined by {@link
 * DefaultTranslationPairs}.
 */
public final class RNTAnnotatorFactory {


    /**
     * Shared by every factory instance and created only by the first constructor that finds it
     * null. Later factories reuse it even if they pass a different root directory.
     */
    private static RNTEnvironment rntEnvironment;

    /**
     * One default rule per source language, with entity type 0, for translation into English.
     */
    private static Map<LanguageCode, TranslationRule> defaultRules = new HashMap<LanguageCode, TranslationRule>();

    /**
     * The default target transliteration scheme per source language.
     */
    private Map<LanguageCode, TransliterationScheme> configSchemeMap;


    /**
     * The current ruleset. The static defaultRules are combined with the rules defined by the default scheme map.
     */
    private List<TranslationRule> rules = new ArrayList<TranslationRule>();


    /**
     * Initializes all translation pairs for English. The list of these pairs is defined by {@link BasicTranslatorFactory#getMapOfSupportedTranslationPairs()}.
     *
     * @param rootDirectory root directory of RNT native components.
     */
    public RNTAnnotatorFactory(File rootDirectory) {
        this(rootDirectory.toPath());
    }

    public RNTAnnotatorFactory(Path rootDirectory) {
        // This runs on every construction, before the environment is created. RNTEnvironment's
        // constructor initializes the native side from Pathnames' overlay root directory, so the
        // root must already be set at that point.
        Pathnames.setBTRootDirectory(rootDirectory.toAbsolutePath().toString());
        if (rntEnvironment == null) {
            rntEnvironment = new RNTEnvironment();
        }

        // defaultRules is static and only gains languages it does not already hold. A second
        // factory adds no new rules, and the first rule stored for a language is kept.
        for (TextDomain sourceDomain : BasicTranslatorFactory.getMapOfSupportedTranslationPairs().keySet()) {
            LanguageCode sourceLang = sourceDomain.getLanguage();
            // in limited edition, no default rule is created for an unknown source language
            boolean notUnknownInLimitedEdition = !LicenseChecker.isLimitedEdition() || sourceLang != LanguageCode.UNKNOWN;
            // With a limited-edition license, UNKNOWN never gets a default rule. Every other
            // supported source language gets one rule into English.
            if (notUnknownInLimitedEdition && !defaultRules.containsKey(sourceLang)) {
                try {
                    TranslationPair tp = DefaultTranslationPairs.getTranslationPair(sourceLang, LanguageCode.ENGLISH);
                    defaultRules.put(sourceLang, new TranslationRule(tp.getSource(), 0, tp.getTarget()));
                } catch (RNTException ex) {
                    // Not expected
                    throw new RosetteUnsupportedLanguageException(sourceLang, "Error initializing RNTAnnotatorFactory", ex);
                }
            }
        }
    }

    /**
     * Create an {@link RNTAnnotator} that translates into the target language. For English the current
     * ruleset is used; for any other language a translator from English is created.
     *
     * @param toLang            the target language.
     * @param minimumConfidence the minimum confidence.
     * @param maximumResults    the maximum number of results.
     * @return the annotator.
     */
    public RNTAnnotator createAnnotator(LanguageCode toLang, double minimumConfidence, int maximumResults) {
        CommonTranslator translator;
        try {
            // The English path uses a snapshot of rules taken when the translator is built. rules
            // stays empty until setDefaultSchemeMap is called, so an annotator created earlier has
            // no rules: it either returns empty lists or throws UntranslatableException, depending
            // on allLanguageSupport.
            if (toLang == LanguageCode.ENGLISH) {
                translator = new RuleSetTranslator(rules);
            }
            else {
                // Any other target is always translated from English, whatever the input language.
                translator = BasicTranslatorFactory.create(LanguageCode.ENGLISH, toLang);
            }
        }
        catch (UnsupportedBasicTranslatorException ue) {
            // Kept ahead of the general RNTException handler so that an unsupported target is
            // reported as a language error, not a runtime error.
            throw new RosetteUnsupportedLanguageException(toLang, "Error creating RNT translator. ", ue);
        }
        catch (RNTException re) {
            throw new RosetteRuntimeException("Error creating RNT translator. ", re);
        }
        translator.setMinimumConfidence(minimumConfidence);
        translator.setMaximumResults(maximumResults);
        return new RNTAnnotator(translator, toLang);
    }

    /**
     * Create an {@link RNTAnnotator} that translates into the target language. For English the current
     * ruleset is used; for any other language a translator from English is created. Null arguments leave
     * the translator's defaults in place.
     *
     * @param toLang                     the target language.
     * @param minimumConfidence          the minimum confidence, or null.
     * @param maximumResults             the maximum number of results, or null.
     * @param completeOrthographyOption  whether to use the complete orthography, if the translator supports it, or null.
     * @return the annotator.
     */
    public RNTAnnotator createAnnotator(LanguageCode toLang, Double minimumConfidence, Integer maximumResults, Boolean completeOrthographyOption) {
        CommonTranslator translator;
        try {
            if (toLang == LanguageCode.ENGLISH) {
                translator = new RuleSetTranslator(rules);
            }
            else {
                translator = BasicTranslatorFactory.create(LanguageCode.ENGLISH, toLang);
            }

            // The option is applied only when the translator supports it and a value is given. In
            // every other case it is silently ignored.
            if (translator.getSupportedOptions().contains(CompleteOrthographyOption.class) && completeOrthographyOption != null) {
                translator.setOption(new CompleteOrthographyOption(completeOrthographyOption));
            }
        }
        catch (UnsupportedBasicTranslatorException ue) {
            throw new RosetteUnsupportedLanguageException(toLang, "Error creating RNT translator. ", ue);
        }
        catch (RNTException re) {
            throw new RosetteRuntimeException("Error creating RNT translator. ", re);
        }
        // A null value leaves the translator's own default in place.
        if (minimumConfidence != null) {
            translator.setMinimumConfidence(minimumConfidence);
        }
        if (maximumResults != null) {
            translator.setMaximumResults(maximumResults);
        }
        return new RNTAnnotator(translator, toLang);
    }


    /**
     * Creates an annotator to translate between two languages, throwing a {@link RosetteUnsupportedLanguageException}
     * if these languages cannot be handled by RNT. If a default output scheme has been configured for the source
     * language, that scheme is used.
     *
     * @param fromLang           source language
     * @param toLang             target language
     * @param minimumConfidence  confidence threshold for returned results
     * @param maximumResults     maximum number of results to return
     * @return                   the annotator
     */
    public RNTAnnotator createAnnotator(LanguageCode fromLang, LanguageCode toLang, double minimumConfidence, int maximumResults) {
        BasicTranslator bt;
        try {
            // configSchemeMap is null until setDefaultSchemeMap is called with a non-null map.
            // Until then the factory's default scheme is used.
            if (configSchemeMap != null && configSchemeMap.containsKey(fromLang)) {
                bt = BasicTranslatorFactory.create(fromLang, toLang, configSchemeMap.get(fromLang));
            }
            else {
                bt = BasicTranslatorFactory.create(fromLang, toLang);
            }
        }
        catch (RNTException e) {
            // The error always names fromLang, even when toLang is the cause.
            throw new RosetteUnsupportedLanguageException(fromLang, "Error creating RNTAnnotator. ", e);
        }
        bt.setMinimumConfidence(minimumConfidence);
        bt.setMaximumResults(maximumResults);
        return new RNTAnnotator(bt);
    }

    /**
     * Creates a {@link RNTAnnotator} to translate between two languages and transliteration scheme,
     * throwing a {@link RosetteUnsupportedLanguageException} if the task cannot be performed.
     *
     * @param fromLang           the language to translate from
     * @param toLang             the language to translate to
     * @param toScheme           the scheme to translate to
     * @param minimumConfidence  confidence threshold for returned results
     * @param maximumResults     maximum number of results to return
     * @return            the annotator
     */
    public RNTAnnotator createAnnotator(LanguageCode fromLang, LanguageCode toLang, TransliterationScheme toScheme, double minimumConfidence, int maximumResults){
        try {
            BasicTranslator bt = BasicTranslatorFactory.create(fromLang, toLang, toScheme);
            bt.setMinimumConfidence(minimumConfidence);
            bt.setMaximumResults(maximumResults);
            return new RNTAnnotator(bt);
        }
        catch (RNTException e) {
            throw new RosetteUnsupportedLanguageException(fromLang, "Error creating RNTAnnotator. ", e);
        }
    }


    /**
     * Creates an annotator to translate between two {@link TextDomain}s.
     *
     * @param fromDomain         the domain to translate from
     * @param toDomain           the domain to translate to
     * @param minimumConfidence  confidence threshold for returned results
     * @param maximumResults     maximum number of results to return
     * @return                   the annotator
     */
    public RNTAnnotator createAnnotator(TextDomain fromDomain, TextDomain toDomain, double minimumConfidence, int maximumResults) {
        try {
            BasicTranslator bt = BasicTranslatorFactory.create(fromDomain, toDomain);
            bt.setMinimumConfidence(minimumConfidence);
            bt.setMaximumResults(maximumResults);
            return new RNTAnnotator(bt);
        }

        catch (RNTException e) {
            throw new RosetteUnsupportedLanguageException(fromDomain.getLanguage(), "Error creating RNTAnnotator. ", e);
        }
    }

    /**
     * Creates a {@link RNTAnnotator} from a component configuration, throwing a
     * {@link RosetteIllegalArgumentException} if the configuration is incomplete or a
     * {@link RosetteUnsupportedLanguageException} if the task cannot be performed. When a source language
     * is given, the BasicTranslatorFactory methods that check for mixed script input are used.
     *
     * @param config the component configuration
     * @return            the annotator
     */
    public RNTAnnotator createAnnotator(RNTAnnotatorComponentConfiguration config) {
        // Both domains are required, even for the path that ignores the source language.
        if (config.getFromDomain() == null || config.getToDomain() == null) {
            throw new RosetteIllegalArgumentException("Component configuration does not supply to/from domains");
        }
        TextDomain source = config.getFromDomain();
        LanguageCode sourceLanguage = source.getLanguage();
        TextDomain target = config.getToDomain();
        LanguageCode targetLanguage = target.getLanguage();
        TransliterationScheme targetScheme = target.getTransliterationScheme();
        if (!isLangSpecified(targetLanguage)) {
            throw new RosetteIllegalArgumentException("The target language to translate into must be specified");
        }
        // Without a source language, this falls back to the target-only overload: the rule set for
        // English, otherwise a translator from English. That path cannot honor a target scheme, so
        // a scheme is rejected.
        if (!isLangSpecified(sourceLanguage)) {
            if (isSchemeSpecified(targetScheme)) {
                throw new RosetteIllegalArgumentException("A target transliteration scheme cannot be specified " +
                        "without also including a source language");
            }
            return createAnnotator(targetLanguage, config.getMinConfidence(), config.getMaximumResults(),
                    config.getCompleteOrthographyOption());
        }
        try {
            BasicTranslator translator;
            // No scheme given: the configured default scheme for the source language is used if
            // one exists, otherwise the factory default. With a scheme, the full domains are used
            // only when the target script is also specified. Otherwise only the languages plus the
            // scheme are used.
            if (!isSchemeSpecified(targetScheme)) {
                if (configSchemeMap != null && configSchemeMap.containsKey(sourceLanguage)) {
                    translator = BasicTranslatorFactory.createAndCheckForMixedScript(sourceLanguage, targetLanguage, configSchemeMap.get(sourceLanguage));
                }
                else translator = BasicTranslatorFactory.createAndCheckForMixedScript(sourceLanguage, targetLanguage);
            }
            else if (isScriptSpecified(target.getScript())) {
                translator = BasicTranslatorFactory.createAndCheckForMixedScript(source, target);
            } else {
                translator = BasicTranslatorFactory.createAndCheckForMixedScript(sourceLanguage, targetLanguage, targetScheme);
            }
            Double minimumConfidence = config.getMinConfidence();
            Integer maximumResults = config.getMaximumResults();
            if (minimumConfidence != null) {
                translator.setMinimumConfidence(minimumConfidence);
            }
            if (maximumResults != null) {
                translator.setMaximumResults(maximumResults);
            }
            // The option is applied only if the translator supports it and the configuration sets
            // it. Otherwise it is skipped without error.
            if (translator.getSupportedOptions().contains(CompleteOrthographyOption.class) && config.getCompleteOrthographyOption() != null) {
                translator.setOption(new CompleteOrthographyOption(config.getCompleteOrthographyOption()));
            }
            return new RNTAnnotator(translator);
        }
        catch (RNTException e) {
            throw new RosetteUnsupportedLanguageException(sourceLanguage, "Error creating RNTAnnotator", e);
        }
    }

    /**
     * Verifies that a target language (which may be to or from based on context) has been supplied
     * @param lang the supposed target language
     * @return whether the language has been specified succesfully
     */
    private boolean isLangSpecified(LanguageCode lang) {
        // UNKNOWN counts as unspecified, the same as null.
        return lang != null && lang != LanguageCode.UNKNOWN;
    }

    /**
     * Verifies that a script has been specified
     * @param script the script belonging to either the source or the target text domain
     * @return whether the script has been specified successfully
     */
    private boolean isScriptSpecified(ISO15924 script) {
        // Zyyy counts as unspecified, the same as null.
        return script != null && script != ISO15924.Zyyy;
    }

    /**
     * Verifies that a transliteration scheme has been supplied
     * @param script the transliteration scheme belonging to the target text domain
     * @return whether the transliteration scheme has been specified successfully
     */
    private boolean isSchemeSpecified(TransliterationScheme script) {
        // TransliterationScheme.UNKNOWN counts as unspecified, the same as null.
        return script != null && script != TransliterationScheme.UNKNOWN;
    }

    /**
     * Sets the license from an XML string.
     *
     * @param licenseString the XML as a string
     */
    public void setLicense(String licenseString) {
        // The license is stored statically, so it affects every factory and environment, not just
        // this instance.
        RNTEnvironment.setLicenseXML(licenseString);
    }


    /**
     * Defines the default target transliteration scheme for translations into English from each source language.
     * The map cannot contain English as a key. If the map is null, the default rules are added to the ruleset
     * unchanged. Otherwise, for each default rule whose source language is in the map, a rule with the same source
     * domain and entity type, translating into Latin-script English in the mapped scheme, is added; the other
     * default rules are added unchanged.
     *
     * @param schemeMap a mapping of source languages to target transliteration schemes, or null
     * @throws RosetteIllegalArgumentException if the mapping contains English.
     */
    public void setDefaultSchemeMap(Map<LanguageCode, TransliterationScheme> schemeMap) {

        // Each call appends to rules instead of replacing them, so calling this twice duplicates
        // the default rules. A null map leaves configSchemeMap unchanged.
        if (schemeMap == null) {
            rules.addAll(defaultRules.values());
            return;
        }

        // Checked before any state changes, so a rejected map leaves both rules and
        // configSchemeMap untouched.
        if (schemeMap.containsKey(LanguageCode.ENGLISH)) {
            throw new RosetteIllegalArgumentException("Cannot set a default transliteration scheme for English: '"
                    + LanguageCode.ENGLISH + " : " + schemeMap.get(LanguageCode.ENGLISH) + "'");
        }
        // The caller's map is kept by reference. Later changes to it affect scheme selection in
        // createAnnotator but not rules already built here.
        configSchemeMap = schemeMap;

        for (Map.Entry<LanguageCode, TranslationRule> source : defaultRules.entrySet()) {
            if (schemeMap.containsKey(source.getKey())) {
                TranslationRule current = source.getValue();
                // Source domain and entity type are kept, and the target becomes Latin-script
                // English in the mapped scheme. A mapped language with no default rule only
                // affects configSchemeMap.
                rules.add(new TranslationRule(current.getSourceTextDomain(), current.getEntityType(), new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH, schemeMap.get(source.getKey()))));
            }
            else {
                rules.add(source.getValue());
            }
        }
    }


}
