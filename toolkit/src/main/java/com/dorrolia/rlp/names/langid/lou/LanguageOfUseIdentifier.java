package com.dorrolia.rlp.names.langid.lou;

import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.names.util.DataFileConfiguration;
import com.dorrolia.names.util.TSVFile;
import com.dorrolia.rlp.Pair;
import com.dorrolia.rlp.names.classifier.CharacterNgramLM;
import com.dorrolia.rlp.names.classifier.TrieModel;
import com.dorrolia.rlp.names.langid.ILanguageIdentifier;
import com.dorrolia.rlp.names.langid.ModelLanguageIdentifier;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A language identifier that can use rule-based or model-based detectors to identify a language from a name string.
 * The language identification follows the "Language of Use" (LoU) approach: the LoU of a name is an estimation of the
 * language that native users of the script most often use to pronounce this name. Consequently, this approach does
 * not bother much about foreign words or acronyms within the name.
 * If no language has been identified for a given script, the default ones for the assumption of the LoU from script
 * will be used.
 */
public final class LanguageOfUseIdentifier implements ILanguageIdentifier {
    /**
     * Read once at class load. The bt.langid.path system property replaces the default data-file
     * path for the script models, so it must be set before this class is first used.
     */
    private static final String LANGID_PATH = System.getProperty("bt.langid.path", "rlpnc/data/analysis/language_of_use/ref/conf/langid.datafiles");
    private static final Logger LOG = LoggerFactory.getLogger(LanguageOfUseIdentifier.class);
    /**
     * Any three lowercase letters matched in an override file key are taken as the ISO 639 code
     * for every name in that file.
     */
    private static final Pattern LANGUAGE_KEYS = Pattern.compile("([a-z]{3})");
    private static final Params PARAM = ParameterProfile.getStaticParameterSet(Params.class);
    /**
     * Script-to-language fallback used when no detector decides. It is filled and then adjusted in
     * the static block below.
     */
    private static final Map<ISO15924, LanguageCode> DEFAULT_LANGUAGE = new EnumMap<>(ISO15924.class);
    // Private maps of detectors
    private static final Map<ISO15924, Set<ILanguageIdentifier>> RULE_DETECTORS = new HashMap<>();
    private static final Map<ISO15924, ModelLanguageIdentifier> MODEL_DETECTORS = new HashMap<>();

    // Language Codes for which we should override the default for the script.
    private final Map<String, LanguageCode> languageCodeOverrides;


    /**
     * Parameters for the language of use identifier.
     */
    public static class Params extends StaticParameterSet {
        Set<LanguageCode> detectableLanguagesRuleBased;
        Set<LanguageCode> detectableLanguagesModelBased;

        @Override
        protected void setUp() {
            detectableLanguagesRuleBased = getLanguageSet("detectableLanguagesRuleBased");
            detectableLanguagesModelBased = getLanguageSet("detectableLanguagesModelBased");
        }
    }

    // Static initialization
    static {
        // default languages when detection is not supported for a given script
        Set<ISO15924> notUnique = EnumSet.of(ISO15924.Zxxx, ISO15924.Zyyy, ISO15924.Zzzz);
        // A script claimed by two or more languages is removed and marked not unique, so a third
        // language cannot put it back. The three Z scripts never get a default from this loop. The
        // fixed entries must stay after the loop, or the loop would treat them as shared and
        // remove them.
        for (LanguageCode lang : LanguageCode.values()) {
            ISO15924 script = lang.getDefaultScript();
            if (!notUnique.contains(script)) {
                if (DEFAULT_LANGUAGE.containsKey(script)) {
                    notUnique.add(script);
                    DEFAULT_LANGUAGE.remove(script);
                } else {
                    DEFAULT_LANGUAGE.put(script, lang);
                }
            }
        }
        // Fix some specific cases
        DEFAULT_LANGUAGE.put(ISO15924.Latn, LanguageCode.ENGLISH);
        DEFAULT_LANGUAGE.put(ISO15924.Arab, LanguageCode.ARABIC);
        DEFAULT_LANGUAGE.put(ISO15924.Hani, LanguageCode.CHINESE);
        DEFAULT_LANGUAGE.put(ISO15924.Hans, LanguageCode.CHINESE);
        DEFAULT_LANGUAGE.put(ISO15924.Hant, LanguageCode.CHINESE);
        DEFAULT_LANGUAGE.put(ISO15924.Hang, LanguageCode.KOREAN);
        DEFAULT_LANGUAGE.put(ISO15924.Kore, LanguageCode.KOREAN);
        DEFAULT_LANGUAGE.put(ISO15924.Kana, LanguageCode.JAPANESE);
        DEFAULT_LANGUAGE.put(ISO15924.Hira, LanguageCode.JAPANESE);
        DEFAULT_LANGUAGE.put(ISO15924.Hrkt, LanguageCode.JAPANESE);
        DEFAULT_LANGUAGE.put(ISO15924.Jpan, LanguageCode.JAPANESE);
        DEFAULT_LANGUAGE.put(ISO15924.Cyrl, LanguageCode.RUSSIAN);
        DEFAULT_LANGUAGE.put(ISO15924.Thai, LanguageCode.THAI);
        DEFAULT_LANGUAGE.put(ISO15924.Grek, LanguageCode.GREEK);
        DEFAULT_LANGUAGE.put(ISO15924.Hebr, LanguageCode.HEBREW);
        DEFAULT_LANGUAGE.put(ISO15924.Mymr, LanguageCode.BURMESE);
        DEFAULT_LANGUAGE.put(ISO15924.Khmr, LanguageCode.KHMER);
        DEFAULT_LANGUAGE.put(ISO15924.Deva, LanguageCode.HINDI);

        // Rule-based detectors for Latin script
        HashSet<ILanguageIdentifier> languageIdentifiersSet = new HashSet<>();
        // Both detectors sit in a HashSet, so when a name holds letters of both, which language
        // wins is not defined.
        languageIdentifiersSet.add(new TurkishLOURuleDetector());
        languageIdentifiersSet.add(new VietnameseLOURuleDetector());
        RULE_DETECTORS.put(ISO15924.Latn, languageIdentifiersSet);
    }

    /**
     * Per-script language models, each paired with its weight. These are loaded for Arab and Hani
     * in the constructor.
     */
    private final Map<ISO15924, Map<LanguageCode, Pair<CharacterNgramLM, Double>>> scriptModels =
            new EnumMap<>(ISO15924.class);
    private final HaniLOUModelDetector haniModelDetector;


    /**
     * Constructor.
     */
    private LanguageOfUseIdentifier() {
        // Language Codes for which we should override the default for the script.
        try {
            languageCodeOverrides = new HashMap<>();
            DataFileConfiguration langidOverridesDfc = DataFileConfiguration.getConfiguration(Pathnames.getOverlayRootDirectory(),
                    "rlpnc/data/rnt/ref/override/lang_of_use.datafiles");
            // Each override file maps exact name strings to the language of its key. Lines with no
            // fields are skipped, and a name listed twice keeps the last language read.
            for (DataFileConfiguration.Result r : langidOverridesDfc.lookup(LANGUAGE_KEYS)) {
                LanguageCode currentLanguageCode = LanguageCode.lookupByISO639(r.getMatch().group());
                for (TSVFile.Line line: r.iterate(1, "#")) {
                    String[] currentLineData = line.getData();
                    if (currentLineData.length == 0) {
                        continue;
                    }
                    languageCodeOverrides.put(currentLineData[0], currentLanguageCode);
                }
            }
        } catch (IOException e) {
            throw new RosetteRuntimeException("LanguageOfUseIdentifier encountered IOException ", e);
        }

        // Find configuration file for the models
        DataFileConfiguration dfc = DataFileConfiguration.getConfiguration(Pathnames.getOverlayRootDirectory(),
                LANGID_PATH);

        // Detectors
        // Load all model-based detectors
        // Note: We could make some init more lazy (i.e., at calling time instead) and possibly filter models according
        // to PARAM but it is unlikely that we will have many model-based detectors anyway.
        for (ISO15924 script : new ISO15924[] {ISO15924.Arab, ISO15924.Hani}) {
            try {
                // Each script needs an entry in the langid data files, or loadModels throws and
                // construction fails.
                scriptModels.put(script, loadModels(script, dfc));
            } catch (IOException e) {
                throw new RosetteRuntimeException("Incorrect path to Overlay Root Directory", e);
            }
        }

        // Only Latin has a model-based detector, so every other script gets UNKNOWN from that
        // stage.
        MODEL_DETECTORS.put(ISO15924.Latn, new LatinLOUModelDetector());

        haniModelDetector = new HaniLOUModelDetector();
    }

    /**
     * Class to hold static values.
     */
    protected static final class LazyHolder {
        static {
            // The instance is built on the first getInstance call, and class initialization makes
            // that happen once. A failure is logged and rethrown, and any later access to the
            // holder then fails with NoClassDefFoundError.
            try {
                INSTANCE = new LanguageOfUseIdentifier();
            } catch (Throwable t) {
                LOG.error("Failure during static initialization", t);
                throw t;
            }
        }

        public static final LanguageOfUseIdentifier INSTANCE;

        private LazyHolder() {
        }
    }

    /**
     * Get the resources for the LoU identification.
     *
     * @return instance
     */
    public static LanguageOfUseIdentifier getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Estimate the language of use of the name provided.
     *
     * @param script the script.
     * @param entityType the entity type.
     * @param name the name string for which to guess the language.
     * @return returns the best guess for the LoU.
     */
    @Override
    public LanguageCode identifyLanguage(ISO15924 script, int entityType, String name) {
        // Overrides match the whole name exactly and are checked before any script handling, so
        // they win over every detector.
        LanguageCode overrideLookup = languageCodeOverrides.get(name);
        if (overrideLookup != null) {
            return overrideLookup;
        }
        // Common-script input gets a script guessed from the name itself before detectors are
        // chosen.
        if (script == ISO15924.Zyyy) {
            script = guessScript(name);
        }

        LanguageCode langResult;

        // Rule-based detector
        if (!PARAM.detectableLanguagesRuleBased.isEmpty()) {
            langResult = identifyLanguageWithRuleBasedDetector(name, script);
            if (langResult != LanguageCode.UNKNOWN) {
                return langResult;
            }
        }
        // Model-based detector
        if (!PARAM.detectableLanguagesModelBased.isEmpty()) {
            langResult = identifyLanguageWithModelBasedDetector(name, entityType, script);
            if (langResult != LanguageCode.UNKNOWN) {
                return langResult;
            }
        }

        // Fall back on HaniLOUModelDetector, the script models or default languages for scripts without detectors
        if (script == ISO15924.Hani) {
            // Hani names always end here, whatever the Hani detector returns.
            return haniModelDetector.identifyLanguage(script, entityType, name);
        }

        // A script with neither a unique default nor a loaded model yields UNKNOWN.
        langResult = DEFAULT_LANGUAGE.getOrDefault(script, LanguageCode.UNKNOWN);
        if (!scriptModels.containsKey(script)) {
            return langResult;
        }

        // Each score is the model score times its weight, e.g. 0.2 with weight 0.5 gives 0.1. Only
        // a score above zero replaces the default, and a tie keeps the language that comes first
        // in enum order.
        double maxProb = 0d;
        for (Map.Entry<LanguageCode, Pair<CharacterNgramLM, Double>> model : scriptModels.get(script).entrySet()) {
            double prob = model.getValue().getFirst().evaluate(name) * model.getValue().getSecond();
            if (prob > maxProb) {
                maxProb = prob;
                langResult = model.getKey();
            }
        }

        return langResult;
    }

    /**
     * Identify language for input name with RuleBasedDetector, which consists in handling special symbols related to a language.
     * @param name input name string
     * @param script the name's script
     * @return resulted language after processing by RuleBasedDetector,
     * or UNKNOWN if cannot apply RuleBasedDetector
     */
    LanguageCode identifyLanguageWithRuleBasedDetector(String name, ISO15924 script) {
        // A detector returns null for no match. A hit counts only if its language is enabled for
        // rule-based detection.
        Set<ILanguageIdentifier> languageDetectors = RULE_DETECTORS.getOrDefault(script, new HashSet<>());
        for (ILanguageIdentifier detector: languageDetectors) {
            LanguageCode detected = detector.identifyLanguage(script, name);
            if (detected != null && PARAM.detectableLanguagesRuleBased.contains(detected)) {
                return detected;
            }
        }
        return LanguageCode.UNKNOWN;
    }

    /**
     * Identify language for input name with model-based detector.
     *
     * @param name       input name string
     * @param type       the entity type
     * @param script     the name's script
     * @return resulted language after processing by ModelBasedDetector,
     * or UNKNOWN if cannot apply ModelBasedDetector
     */
    LanguageCode identifyLanguageWithModelBasedDetector(String name, int type, ISO15924 script) {
        ModelLanguageIdentifier detector = MODEL_DETECTORS.get(script);
        if (detector != null) {
            // The detector runs if any one of its languages is enabled, and its answer is returned
            // without being checked against that set.
            for (LanguageCode lang : detector.getDetectableLanguages()) {
                if (PARAM.detectableLanguagesModelBased.contains(lang)) {
                    return detector.identifyLanguage(script, type, name);
                }
            }
        }
        return LanguageCode.UNKNOWN;
    }

    /**
     * Load all models available for a given script into a map of language->model.
     *
     * @param script the Unicode script for which we load the models.
     * @param dfc    the configuration data file.
     * @return the map of language->model.
     * @throws IOException from the underlying model.
     */
    private Map<LanguageCode, Pair<CharacterNgramLM, Double>> loadModels(ISO15924 script,
                                                                         DataFileConfiguration dfc) throws IOException {
        File confFile = dfc.lookup(script.code4());
        if (confFile == null) {
            throw new RosetteRuntimeException("No model for script: " + script);
        }

        // Each line holds model file name, weight and n-gram order, separated by tabs. The fourth
        // underscore-separated field of the file name must be the ISO 639 code. No line is
        // skipped, so blank or comment lines are not accepted, and a language seen twice keeps its
        // last model.
        Map<LanguageCode, Pair<CharacterNgramLM, Double>> models = new EnumMap<>(LanguageCode.class);
        try (BufferedReader conf = new BufferedReader(new InputStreamReader(new FileInputStream(confFile)))) {
            String line;
            while ((line = conf.readLine()) != null) {
                String[] args = line.split("\t");
                String[] parts = args[0].split("_");
                LanguageCode code = LanguageCode.lookupByISO639(parts[3]);
                int order = Integer.parseInt(args[2]);
                CharacterNgramLM model = new TrieModel(order);
                // Model files are resolved relative to the configuration file's directory.
                model.loadFromFile(confFile.getParent() + "/" + args[0], order);
                models.put(code, new Pair<>(model, Double.parseDouble(args[1])));
            }
        }
        return models;
    }

}
