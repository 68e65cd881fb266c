/*
 * Picks a language for a name. It guesses the script, starts from that script's default language,
 * lets spot detectors override the default within the configured detectable languages, and
 * finally, when models for the script are loaded, chooses the language whose n-gram score times
 * weight is highest. A static block builds the default table and the detector table and loads the
 * parameters. Subclasses pass in scripts and a data path, and the constructor loads one model set
 * per script from a configuration file found there.
 */
package com.dorrolia.rlp.names.langid;

import com.dorrolia.internal.util.ISO15924Utils;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.names.util.DataFileConfiguration;
import com.dorrolia.rlp.Pair;
import com.dorrolia.rlp.names.classifier.CharacterNgramLM;
import com.dorrolia.rlp.names.classifier.TrieModel;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.names.internal.Pathnames;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Base class for language identifiers that use per-script character n-gram models.
 * 
 */
public abstract class LanguageIdentifier implements ILanguageIdentifier {
    /**
     * Default language (where the script is unique)
     */
    private static final Map<ISO15924, LanguageCode> DEFAULT_LANGUAGE = new EnumMap<ISO15924, LanguageCode>(ISO15924.class);

    /**
     * Additional "spot" language detectors
     */
    private static final Map<ISO15924, Set<ILanguageIdentifier>> LANGUAGE_DETECTORS = new HashMap<ISO15924, Set<ILanguageIdentifier>>();

      /**
     * The static parameters for this class
     */
    public static class Params extends StaticParameterSet {

      /**
       * Languages a spot detector is allowed to return; when empty, spot detection is skipped
       * entirely.
       */
      Set<LanguageCode> detectableLanguages;

      @Override
      protected void setUp() {
        detectableLanguages = getLanguageSet("detectableLanguages");
      }
    }

    private static final Params PARAM;
    //
    // Hardwire the language for the repeatable scripts. This way we don't
    // bother trying to distinguish between the Chinese languages, or Korean
    // vs Korean (Old Hangul). Also wire the non-unique scripts to a prototypical language.
    //
    static {
        // figure out what the non-unique scripts are
        Set<ISO15924> notUnique = EnumSet.of(ISO15924.Zxxx, ISO15924.Zyyy, ISO15924.Zzzz);
        // A script that is the default of exactly one language maps to that language. A second
        // language with the same script removes the entry and marks the script not unique, so a
        // third cannot add it back.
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
        // These puts come after the loop, so they override its result and map shared scripts to a
        // chosen language.
        DEFAULT_LANGUAGE.put(ISO15924.Latn, LanguageCode.ENGLISH);
        // Compatibility script repertoires (so far)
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

        // Set the "spot" language detectors
        LANGUAGE_DETECTORS.put(ISO15924.Latn,
                new HashSet<ILanguageIdentifier>(Collections.<ILanguageIdentifier>singletonList(new VietnameseLanguageIdentifier())));

          // Parameters load last in the static block; identifyLanguage reads
          // PARAM.detectableLanguages.
          PARAM = ParameterProfile.getStaticParameterSet(Params.class);
    }

    /**
     * For each script, maps each language to its model and a weight that multiplies the model's
     * score.
     */
    private Map<ISO15924, Map<LanguageCode, Pair<CharacterNgramLM, Double>>> scriptModels;

    protected LanguageIdentifier(ISO15924[] scripts, String datapath) {
        scriptModels = new EnumMap<ISO15924, Map<LanguageCode, Pair<CharacterNgramLM, Double>>>(ISO15924.class);

        DataFileConfiguration dfc = DataFileConfiguration.getConfiguration(
                new Pathnames().getBTRootDirectory(), datapath);
        for (ISO15924 s : scripts) {
            try {
                // loadModels itself throws a RuntimeException when a script has no configuration;
                // an IOException is wrapped here.
                scriptModels.put(s, loadModels(s, dfc));
            } catch (IOException ex) {
                throw new RuntimeException("Incorrect path to BTRootDirectory", ex);
            }
        }
    }

    /*
     * Given a name, try to guess the script of the name.
     */
    private ISO15924 guessScript(String name) {
        ISO15924 script = ISO15924Utils.scriptForString(name);
        // A name whose script is Zzzz is treated as Latin.
        if (script == ISO15924.Zzzz) {
            script = ISO15924.Latn;
        }
        return script;
    }

    public LanguageCode identifyLanguage(String name) {
        ISO15924 script = guessScript(name);
        return identifyLanguage(script, name);
    }

    public LanguageCode identifyLanguage(String name, int entityType) {
        ISO15924 script = guessScript(name);
        return identifyLanguage(script, entityType, name);
    }

    public LanguageCode identifyLanguage(ISO15924 script, String name) {
        // A caller-supplied Zyyy is re-guessed from the name, with the same Latin fallback as
        // guessScript.
        if (script == ISO15924.Zyyy) {
            script = ISO15924Utils.scriptForString(name);
            if (script == ISO15924.Zzzz) {
                script = ISO15924.Latn;
            }
        }
        // Scripts with no default give UNKNOWN.
        LanguageCode langResult = DEFAULT_LANGUAGE.getOrDefault(script, LanguageCode.UNKNOWN);
        if (!PARAM.detectableLanguages.isEmpty()) {
            // try some spot detection
            Set<ILanguageIdentifier> languageDetectors = LANGUAGE_DETECTORS.getOrDefault(script, new HashSet<ILanguageIdentifier>());
            for (ILanguageIdentifier detector : languageDetectors) {
                LanguageCode detected = detector.identifyLanguage(name);
                if (detected != null && PARAM.detectableLanguages.contains(detected)) {
                    langResult = detected;
                    break;
                }
            }
        }

        // When no models exist for the script, the default or spot result is returned.
        if (!scriptModels.containsKey(script)) {
            return langResult;
        }
        // The result changes only on a score strictly above 0, so any positive score overrides the
        // spot result. Ties keep the earlier entry in LanguageCode order: 0.2×1.0 beats
        // 0.3×0.5=0.15.
        double maxProb = 0.0;
        for (Map.Entry<LanguageCode, Pair<CharacterNgramLM, Double>> model : scriptModels.get(script).entrySet()) {
            double prob = model.getValue().getFirst().evaluate(name)
                    * model.getValue().getSecond();
            if (prob > maxProb) {
                maxProb = prob;
                langResult = model.getKey();
            }
        }
        return langResult;
    }

    private Map<LanguageCode, Pair<CharacterNgramLM, Double>> loadModels(ISO15924 script, DataFileConfiguration dfc)
            throws IOException {
        // The configuration file is looked up by the script's four-letter code.
        File confFile = dfc.lookup(script.code4());
        if (confFile == null) {
            throw new RuntimeException("No model for script: " + script);
        }
        Map<LanguageCode, Pair<CharacterNgramLM, Double>> models =
                new EnumMap<LanguageCode, Pair<CharacterNgramLM, Double>>(LanguageCode.class);
        try (BufferedReader conf =
                new BufferedReader(new InputStreamReader(new FileInputStream(confFile)))) {
            String line;
            while ((line = conf.readLine()) != null) {
                // Each line holds a model file name, a weight and an n-gram order, separated by
                // tabs. The fourth underscore-separated piece of the file name is looked up as an
                // ISO 639 code. The model file is resolved next to the configuration file, and a
                // repeated language replaces the earlier entry.
                String[] args = line.split("\t");
                String[] parts = args[0].split("_");
                LanguageCode code = LanguageCode.lookupByISO639(parts[3]);
                int order = Integer.parseInt(args[2]);
                CharacterNgramLM model = new TrieModel(order);
                model.loadFromFile(confFile.getParent() + "/" + args[0], order);
                models.put(code, new Pair<CharacterNgramLM, Double>(model, Double.parseDouble(args[1])));
            }
        }
        return models;
    }
}
