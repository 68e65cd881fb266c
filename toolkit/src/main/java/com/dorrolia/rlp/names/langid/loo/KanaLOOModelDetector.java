package com.dorrolia.rlp.names.langid.loo;

import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.rlp.names.langid.ModelLanguageIdentifier;
import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal.Categorizer;
import com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal.CategorizerFactory;
import com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal.CategorizerInput;
import com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal.CategorizerOption;
import com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal.Result;
import com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal.Token;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects the language of origin of a name written in Kana script.
 * Heuristics recognize character sequences typical of English loan words. Subsequently, a model is
 * invoked to determine the origin of the name.
 */
public class KanaLOOModelDetector extends ModelLanguageIdentifier {
    private static final Logger LOG = LoggerFactory.getLogger(KanaLOOModelDetector.class);
    private static final String DEFAULT_MODEL_PATH = "/rlpnc/data/analysis/language_of_origin/kana_model";
    /**
     * Matches Kana sequences the heuristic treats as marking an English loan word. One hit
     * anywhere in the name settles the result before the model runs.
     */
    private static final Pattern KANA_IS_ENG = Pattern.compile(
            "[\\u30FB\\u30FC]|" + // Katakana Middle Dot + Katakana-Hiragana Prolonged Sound Mark
            "\\u30A6\\u3099[\\u30A1\\u30A3\\u30A7\\u30A9]|" + // U + Dakuten + A/I/E/O
            "\\u30A6\\u30A3|" + // U + I
            "\\u30C1\\u30A7|" + // Chi + E
            "\\u30C6\\u3099\\u30A3|" + // Te + Dakuten + I
            "\\u30C6\\u30A3|" + // Te + I
            "\\u30D5[\\u30A1\\u30A3\\u30A7\\u30A9]"); // Fu + A/I/E/O
    private static final Set<LanguageCode> SUPPORTED_LANGUAGES = EnumSet.of(
            LanguageCode.ENGLISH,
            LanguageCode.JAPANESE);
    private final Categorizer categorizer;

    /**
     * Constructs a Kana language of origin model detector with default options.
     */
    public KanaLOOModelDetector() {
        this(DEFAULT_OPTIONS);
    }

    /**
     * Constructs a Kana language of origin model detector with the given options.
     * 
     * @param options the options for this LOO detector
     */
    public KanaLOOModelDetector(EnumSet<CategorizerOption> options) {
        Path modelLocation = Paths.get(Pathnames.getOverlayRootDirectory()
            + DEFAULT_MODEL_PATH);
        try {
            categorizer = CategorizerFactory.newInstance(modelLocation, options);
        } catch (IOException e) {
            throw new RosetteRuntimeException("Error creating the Kana LOO categorizer: ", e);
        }
    }

    @Override
    public LanguageCode identifyLanguage(ISO15924 script, int entityType, String name) {
        // The heuristic and the model are Kana-only, so other scripts get UNKNOWN instead of a
        // guess.
        if (script != ISO15924.Kana) {
            LOG.warn("Cannot identify a non-Kana name with the Kana model");
            return LanguageCode.UNKNOWN;
        }
        // This check runs before the entity-type check, so a name of any entity type that contains
        // one of these sequences is reported as English.
        if (KANA_IS_ENG.matcher(name).find()) {
            return LanguageCode.ENGLISH;
        }
        // Only NONE and PERSON entity types are supported
        if (entityType != NEConstants.NE_TYPE_PERSON && entityType != NEConstants.NE_TYPE_NONE) {
            LOG.debug("Kana LOO model can only be applied to NONE and PERSON names");
            return LanguageCode.UNKNOWN;
        }
        String[] tokenized = NameStringNormalizer.tokenize(name);
        List<Token> tokens = new ArrayList<Token>(tokenized.length);
        for (String tok : tokenized) {
            // Tokens carry only their text. The second argument is null and both offsets are 0 for
            // every token.
            tokens.add(new Token(tok, null, 0, 0));
        }
        List<Result> results = categorizer.categorize(new CategorizerInput(tokens, name));
        // Only the first result is used, so categorize is expected to return at least one result.
        String language = results.get(0).getLabel();

        // Any label other than eng and jpn maps to UNKNOWN.
        switch (language) {
        case "eng":
            return LanguageCode.ENGLISH;
        case "jpn":
            return LanguageCode.JAPANESE;
        default:
            return LanguageCode.UNKNOWN;
        }
    }

    @Override
    public Set<LanguageCode> getDetectableLanguages() {
        // Returns the shared static set itself, so a caller that changes it changes it for every
        // instance.
        return SUPPORTED_LANGUAGES;
    }
}
