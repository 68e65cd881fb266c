package com.dorrolia.rlp.names.langid.lou;

import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.rlp.names.langid.ModelLanguageIdentifier;
import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal.Categorizer;
import com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal.CategorizerFactory;
import com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal.CategorizerInput;
import com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal.CategorizerOption;
import com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal.Token;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Model-based language-of-use detector for Latin-script names, backed by a categorizer loaded from
 * the overlay root at construction.
 */
public class LatinLOUModelDetector extends ModelLanguageIdentifier {
    private static final Logger LOG = LoggerFactory.getLogger(LatinLOUModelDetector.class);
    private static final String DEFAULT_MODEL_PATH = "/rlpnc/data/analysis/language_of_use/latn_model";
    // languages this model can detect
    private static final Set<LanguageCode> DETECTABLE_LANGUAGES =
            EnumSet.of(LanguageCode.HUNGARIAN, LanguageCode.STANDARD_MALAY,
                    LanguageCode.TURKISH, LanguageCode.VIETNAMESE);

    private final Categorizer categorizer;

    /**
     * Constructor (default options).
     */
    public LatinLOUModelDetector() {
        this(DEFAULT_OPTIONS);
    }

    /**
     * Constructor (specified options).
     *
     * @param options Options to pass to underlying categorizer model
     */
    public LatinLOUModelDetector(EnumSet<CategorizerOption> options) {
        // The model path is the overlay root plus a fixed suffix. An unreadable model fails
        // construction with a runtime exception.
        Path modelLocation = Paths.get(Pathnames.getOverlayRootDirectory()
                + DEFAULT_MODEL_PATH);
        try {
            categorizer = CategorizerFactory.newInstance(modelLocation, options);
        } catch (IOException e) {
            throw new RosetteRuntimeException("Error creating the Latin LOU categorizer: ", e);
        }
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
        // this model works only for Latin script
        if (script != ISO15924.Latn) {
            // This warning is logged on every non-Latin call. LanguageOfUseIdentifier registers
            // this detector for Latin only.
            LOG.warn("Cannot identify a non-Latin name with the Latin model");
            return LanguageCode.UNKNOWN;
        }

        String[] tokenized = NameStringNormalizer.tokenize(name);
        List<Token> tokens = new ArrayList<>(tokenized.length);
        for (String tok : tokenized) {
            tokens.add(new Token(tok, null, 0, 0));
        }
        categorizer.categorize(new CategorizerInput(tokens, name));

        // The categorizer output is not mapped to a language; English is always returned.
        LanguageCode detected = LanguageCode.ENGLISH;
        return detected;
    }

    @Override
    public Set<LanguageCode> getDetectableLanguages() {
        // LanguageOfUseIdentifier calls this detector only if one of these languages is enabled in
        // its parameters. This returns the shared constant set itself.
        return DETECTABLE_LANGUAGES;
    }
}
