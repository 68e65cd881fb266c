/*
 * Builds RNTAnnotator instances around translators chosen by language, text domain or a component
 * configuration. The first constructor call in the JVM creates the shared RNTEnvironment. Each
 * constructor fills the static defaultRules with one rule per supported source language, going
 * from that language's default pair into English. setDefaultSchemeMap copies those rules into this
 * instance's rules list, can retarget them to a chosen transliteration scheme, and records the
 * scheme map. The to-English overloads wrap rules in a RuleSetTranslator, so they see only rules
 * added by earlier setDefaultSchemeMap calls. The language-pair overloads and the configuration
 * overload consult the recorded scheme map instead.
 */
package com.dorrolia.rnt;

import com.dorrolia.rnt.options.CompleteOrthographyOption;
import com.dorrolia.rnt.osgi.config.RNTAnnotatorComponentConfiguration;
import com.dorrolia.rosette.RosetteIllegalArgumentException;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.RosetteUnsupportedLanguageException;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.Pathnames;
import com.dorrolia.util.TextDomain;
import com.dorrolia.util.TransliterationScheme;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RNTAnnotatorFactory {

    /**
     * Shared by every factory in the JVM. Only the first constructor creates it, and later
     * factories reuse it even when given another root directory. Nothing in this class closes it.
     */
    private static RNTEnvironment rntEnvironment = null;

    // default rules are used to establish the mapping from each language to Latn script
    private static Map<LanguageCode, TranslationRule> defaultRules = new HashMap<LanguageCode, TranslationRule>();
    /**
     * Null until setDefaultSchemeMap receives a non-null map. After that it is keyed by source
     * language and picks the target transliteration scheme in the language-pair overload and the
     * configuration overload.
     */
    private Map<LanguageCode, TransliterationScheme> configSchemeMap;
    /**
     * Rules in the order RuleSetTranslator will search them. Each setDefaultSchemeMap call appends
     * one rule per defaultRules entry without clearing rules added earlier.
     */
    private List<TranslationRule> rules = new ArrayList<TranslationRule>();

    public RNTAnnotatorFactory(File rootDirectory) {
        this(rootDirectory.toPath());
    }

    public RNTAnnotatorFactory(Path rootDirectory) {
        // Set before the environment is built, because RNTEnvironment's constructor reads the root
        // back through Pathnames when it initialises the native libraries.
        Pathnames.setBTRootDirectory(rootDirectory.toAbsolutePath().toString());

        if (rntEnvironment == null) {
            rntEnvironment = new RNTEnvironment();
        }

        for (TextDomain sourceDomain : BasicTranslatorFactory.getMapOfSupportedTranslationPairs().keySet()) {
            LanguageCode sourceLang = sourceDomain.getLanguage();

            // defaultRules is static and several domains can share one language. Only the first
            // domain seen for a language produces a rule, and later factories skip languages
            // already present.
            if (!defaultRules.containsKey(sourceLang)) {
                try {
                    TranslationPair tp = DefaultTranslationPairs.getTranslationPair(sourceLang, LanguageCode.ENGLISH);
                    defaultRules.put(sourceLang, new TranslationRule(tp.getSource(), 0, tp.getTarget()));
                } catch (RNTException ex) {
                    // One unsupported language aborts the constructor, but rules already put into
                    // the static map stay there for later factories.
                    throw new RosetteUnsupportedLanguageException(sourceLang,
                            "Error initializing RNTAnnotatorFactory", ex);
                }
            }
        }
    }

    /**
     * Always applies both limits. For English the translator is a RuleSetTranslator over rules,
     * which for each name prefers a matching rule whose source script equals the name's script.
     * Any other target gets a single English-to-target basic translator.
     */
    public RNTAnnotator createAnnotator(
            final LanguageCode toLang,
            final double minimumConfidence,
            final int maximumResults) {

        CommonTranslator translator;

        try {
            if (toLang == LanguageCode.ENGLISH) {
                translator = new RuleSetTranslator(rules);
            } else {
                translator = BasicTranslatorFactory.create(LanguageCode.ENGLISH, toLang);
            }
        } catch (UnsupportedBasicTranslatorException ue) {
            // An unsupported target is reported against toLang, and any other RNT failure becomes
            // an unchecked runtime exception.
            throw new RosetteUnsupportedLanguageException(toLang, "Error creating RNT translator. ", ue);
        } catch (RNTException re) {
            throw new RosetteRuntimeException("Error creating RNT translator. ", re);
        }

         // RuleSetTranslator passes its maximumResults field into the matched rule's translator on
         // each translate call, so the limit reaches whichever rule is chosen.
         translator.setMinimumConfidence(minimumConfidence);
         translator.setMaximumResults(maximumResults);

        return new RNTAnnotator(translator, toLang);
    }

    /**
     * Boxed variant used by the configuration overload. A null limit keeps the translator's own
     * default, and a null orthography flag leaves that option unset.
     */
    public RNTAnnotator createAnnotator(
            final LanguageCode toLang,
            final Double minimumConfidence,
            final Integer maximumResults,
            final Boolean completeOrthographyOption) {
        CommonTranslator translator;

        try {
            if (toLang == LanguageCode.ENGLISH) {
                translator = new RuleSetTranslator(rules);
            } else {
                translator = BasicTranslatorFactory.create(LanguageCode.ENGLISH, toLang);
            }

            // Only set the completeOrthographyOption if it was specified
            if (translator.getSupportedOptions().contains(CompleteOrthographyOption.class) &&
                    completeOrthographyOption != null) {
                translator.setOption(new CompleteOrthographyOption(completeOrthographyOption.booleanValue()));
            }
        } catch (UnsupportedBasicTranslatorException ue) {
            throw new RosetteUnsupportedLanguageException(toLang, "Error creating RNT translator. ", ue);
        } catch (RNTException re) {
            throw new RosetteRuntimeException("Error creating RNT translator. ", re);
        }

        // Replace the default min conf and max results values with those supplied
        // by the configuration, if they have been
        if (minimumConfidence != null) {
            translator.setMinimumConfidence(minimumConfidence);
        }

        if (maximumResults != null) {
            translator.setMaximumResults(maximumResults);
        }

        return new RNTAnnotator(translator, toLang);
    }

    /**
     * A scheme recorded by setDefaultSchemeMap for fromLang overrides the default scheme. Any RNT
     * failure, even one caused by toLang, is reported as an unsupported fromLang.
     */
    public RNTAnnotator createAnnotator(
            final LanguageCode fromLang,
            final LanguageCode toLang,
            final double minimumConfidence,
            final int maximumResults) {

        BasicTranslator bt;

        try {
            if (configSchemeMap != null && configSchemeMap.containsKey(fromLang)) {
                bt = BasicTranslatorFactory.create(fromLang, toLang, configSchemeMap.get(fromLang));
            } else {
                bt = BasicTranslatorFactory.create(fromLang, toLang);
            }
        } catch (RNTException e) {
            throw new RosetteUnsupportedLanguageException(fromLang, "Error creating RNTAnnotator. ", e);
        }
        bt.setMinimumConfidence(minimumConfidence);
        bt.setMaximumResults(maximumResults);
        return new RNTAnnotator(bt);
    }

    /**
     * The scheme comes from the caller, and configSchemeMap is ignored.
     */
    public RNTAnnotator createAnnotator(
            final LanguageCode fromLang,
            final LanguageCode toLang,
            final TransliterationScheme toScheme,
            final double minimumConfidence,
            final int maximumResults) {

        try {
            BasicTranslator bt = BasicTranslatorFactory.create(fromLang, toLang, toScheme);
            bt.setMinimumConfidence(minimumConfidence);
            bt.setMaximumResults(maximumResults);
            return new RNTAnnotator(bt);
        } catch (RNTException e) {
            throw new RosetteUnsupportedLanguageException(fromLang, "Error creating RNTAnnotator. ", e);
        }
    }

    /**
     * Uses the full source and target domains, so script, language and scheme all come from the
     * caller. Failures name the source domain's language.
     */
    public RNTAnnotator createAnnotator(
            final TextDomain fromDomain,
            final TextDomain toDomain,
            final double minimumConfidence,
            final int maximumResults) {

        try {
            BasicTranslator bt = BasicTranslatorFactory.create(fromDomain, toDomain);
            bt.setMinimumConfidence(minimumConfidence);
            bt.setMaximumResults(maximumResults);
            return new RNTAnnotator(bt);
        } catch (RNTException e) {
            throw new RosetteUnsupportedLanguageException(fromDomain.getLanguage(), "Error creating RNTAnnotator. ", e);
        }
    }

    /**
     * Resolves the configuration to one of the other paths. With no source language and no scheme,
     * it falls through to the boxed toLang overload, which uses the rule set when the target is
     * English. With a source language, it picks a basic translator by what the target domain
     * specifies, most specific first. For example, a source language present in configSchemeMap
     * with a target scheme of UNKNOWN reaches the map lookup.
     */
    public RNTAnnotator createAnnotator(RNTAnnotatorComponentConfiguration config) {
        // Both domains must be non-null, but their languages may still be UNKNOWN and are checked
        // below.
        if ((config.getFromDomain() == null) || (config.getToDomain() == null)) {
            throw new RosetteIllegalArgumentException("Component configuration does not supply to/from domains");
        }

        TextDomain source = config.getFromDomain();
        LanguageCode sourceLanguage = source.getLanguage();

        TextDomain target = config.getToDomain();
        LanguageCode targetLanguage = target.getLanguage();
        TransliterationScheme targetScheme = target.getTransliterationScheme();

        // Null and UNKNOWN are both treated as missing, so a target domain with UNKNOWN language
        // is rejected here.
        if (!isLangSpecified(targetLanguage)) {
            throw new RosetteIllegalArgumentException("The target language to translate into must be specified");
        }

        // Check what components of the translation pair have been submitted

        // If no source language is given
        if (!isLangSpecified(sourceLanguage)) {
            if (isSchemeSpecified(targetScheme)) {
                // A scheme alone cannot pick a translator without a source language, so this
                // combination is refused rather than ignored.
                throw new RosetteIllegalArgumentException("A target transliteration scheme cannot be specified without also including a source language");
            } else {
                // There can also be a default scheme map specified that is attempted.
                return createAnnotator(targetLanguage, config.getMinConfidence(), config.getMaximumResults(),
                        config.getCompleteOrthographyOption());
            }
            // If a source language is specified
        } else {
            try {
                // Every branch below either assigns this or throws, so it is non-null when the
                // limits are applied.
                BasicTranslator translator = null;

                // If a target scheme has been supplied
                if (isSchemeSpecified(targetScheme) == true) {
                    // If a target script is supplied, use the full source and target domains
                    if (isScriptSpecified(target.getScript()) == true) {
                        // With both script and scheme given, the source domain's script and scheme
                        // are used as well as its language.
                        translator = BasicTranslatorFactory.create(source, target);
                        // Else, just use the target language and transliteration scheme
                    } else {
                        // The target script is null or Zyyy, so only the target language and
                        // scheme are passed.
                        translator = BasicTranslatorFactory.create(sourceLanguage, targetLanguage, targetScheme);
                    }
                    // If no target scheme is given, but a default scheme map is supplied, use that
                } else {
                    if (configSchemeMap != null && configSchemeMap.containsKey(sourceLanguage)) {
                        translator = BasicTranslatorFactory.create(sourceLanguage, targetLanguage, configSchemeMap.get(sourceLanguage));
                        // Lastly, just use the source and target languages, allowing the component to attempt
                        // use the default mapping scheme
                    } else {
                        translator = BasicTranslatorFactory.create(sourceLanguage, targetLanguage);
                    }
                }

                // Use the defaults or replace them with the components values
                // for min conf and max results, if they have been supplied by configuration
                Double minimumConfidence = config.getMinConfidence();
                Integer maximumResults = config.getMaximumResults();

                if (minimumConfidence != null) {
                    translator.setMinimumConfidence(minimumConfidence);
                }

                if (maximumResults != null) {
                    translator.setMaximumResults(maximumResults);
                }

                // Only set the completeOrthographyOption if it was specified
                if (translator.getSupportedOptions().contains(CompleteOrthographyOption.class) &&
                        config.getCompleteOrthographyOption() != null) {
                    translator.setOption(new CompleteOrthographyOption(config.
                            getCompleteOrthographyOption().booleanValue()));
                }

                return new RNTAnnotator(translator);
            } catch (RNTException e) {
                // Any failure, including one caused by the target side, is reported against the
                // source language.
                throw new RosetteUnsupportedLanguageException(sourceLanguage, "Error creating RNTAnnotator", e);
            }
        }
    }

    /**
     * UNKNOWN counts as unspecified, the same as null.
     */
    private boolean isLangSpecified(LanguageCode lang) {
        return lang != null && lang != LanguageCode.UNKNOWN;
    }

    private boolean isScriptSpecified(ISO15924 script) {
        // Zyyy, the ISO 15924 code for the Common script, counts as no script choice.
        return script != null && script != ISO15924.Zyyy;
    }

    /**
     * UNKNOWN counts as no scheme choice.
     */
    private boolean isSchemeSpecified(TransliterationScheme script) {
        return script != null && script != TransliterationScheme.UNKNOWN;
    }

    /**
     * Goes through a static setter on RNTEnvironment, so the license is not tied to this factory
     * instance.
     */
    public void setLicense(String licenseString) {
        RNTEnvironment.setLicenseXML(licenseString);
    }

    /**
     * A null map copies every default rule unchanged. A non-null map also becomes configSchemeMap
     * and retargets the rules of the languages it names. Rule order follows HashMap iteration over
     * defaultRules, which is unspecified, and RuleSetTranslator searches rules in that order.
     */
    public void setDefaultSchemeMap(Map<LanguageCode, TransliterationScheme> schemeMap) {
        // If the default scheme map is null, go with the default translation rules for every language supported
        if (schemeMap == null ) {
            rules.addAll(defaultRules.values());
            // If a scheme map were supplied, make sure to replace the Latn intermediate in each rule with
            // the desired transliteration scheme
        } else {
            // Make sure a default mapping for English isn't being set.
            if (schemeMap.containsKey(LanguageCode.ENGLISH)) {
                // Thrown before configSchemeMap or rules change, so a rejected map leaves the
                // factory as it was.
                throw new RosetteIllegalArgumentException(
                        "Cannot set a default transliteration scheme for English: '"
                        + LanguageCode.ENGLISH
                        + " : "
                        + schemeMap.get(LanguageCode.ENGLISH)
                        + "'");
            }

            // Stored by reference, so later changes to the caller's map are seen by the
            // createAnnotator lookups.
            configSchemeMap = schemeMap;

            for (Map.Entry<LanguageCode, TranslationRule> source : defaultRules.entrySet()) {
                // Map keys with no default rule add nothing here, but they are still used by the
                // configSchemeMap lookups.
                if (schemeMap.containsKey(source.getKey())) {
                    TranslationRule current = source.getValue();
                    // Keeps the source domain and entity type but swaps the target for Latn-script
                    // English in the mapped scheme. For a map {L: S}, L's rule becomes L's source
                    // domain to (Latn, ENGLISH, S).
                    rules.add(new TranslationRule(
                            current.getSourceTextDomain(),
                            current.getEntityType(),
                            new TextDomain(
                                    ISO15924.Latn, LanguageCode.ENGLISH, schemeMap.get(source.getKey()))));
                } else {
                    rules.add(source.getValue());
                }
            }
        }
    }
}
