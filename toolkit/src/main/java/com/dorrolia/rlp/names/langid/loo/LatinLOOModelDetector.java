/*
 * Identifies which of seven languages a Latin-script name comes from. It tokenizes the name and
 * passes the tokens to a categorizer model, loaded once per instance from the overlay data
 * directory. The constructor builds the categorizer, and each identifyLanguage call reuses it. A
 * name in another script, or with an entity type other than NONE or PERSON, returns UNKNOWN before
 * the model is consulted. Otherwise the model's top label is mapped to a LanguageCode, and
 * getDetectableLanguages reports the same seven languages that this mapping can produce.
 */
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects the language of origin of a (Latin) name by invoking a model.
 */
public class LatinLOOModelDetector extends ModelLanguageIdentifier {
    private static final Logger LOG = LoggerFactory.getLogger(LatinLOOModelDetector.class);
    private static final String DEFAULT_MODEL_PATH = "/rlpnc/data/analysis/language_of_origin/latn_model";
    /**
     * Holds exactly the seven languages that the label switch in identifyLanguage can return;
     * UNKNOWN is not listed even though identifyLanguage can return it.
     */
    private static final Set<LanguageCode> DETECTABLE_LANGUAGES = EnumSet.of(
            LanguageCode.ARABIC,
            LanguageCode.CHINESE,
            LanguageCode.ENGLISH,
            LanguageCode.HUNGARIAN,
            LanguageCode.JAPANESE,
            LanguageCode.KOREAN,
            LanguageCode.SPANISH);
    /**
     * Built once in the constructor and shared by every identifyLanguage call on this instance.
     */
    private final Categorizer categorizer;

    /**
     * Constructs a Latin language of origin model detector with default options.
     */
    public LatinLOOModelDetector() {
        this(DEFAULT_OPTIONS);
    }

    /**
     * Constructs a Latin language of origin model detector with the given options.
     * 
     * @param options the options for this LOO detector
     */
    public LatinLOOModelDetector(EnumSet<CategorizerOption> options) {
        // The path constant begins with a slash, so plain string concatenation onto the overlay
        // root forms the model directory.
        Path modelLocation = Paths.get(Pathnames.getOverlayRootDirectory() + DEFAULT_MODEL_PATH);
        try {
            categorizer = CategorizerFactory.newInstance(modelLocation, options);
        } catch (IOException e) {
            // Wraps the checked IOException, so a missing or unreadable model makes construction
            // fail with a runtime exception rather than produce a detector without a categorizer.
            throw new RosetteRuntimeException("Error creating the latin LOO categorizer: ", e);
        }
    }

    @Override
    public LanguageCode identifyLanguage(ISO15924 script, int entityType, String name) {
        // The script check comes first, so a non-Latin name returns UNKNOWN with a warning
        // whatever its entity type.
        if (script != ISO15924.Latn) {
            LOG.warn("Cannot identify a non-Latin name with the Latin model");
            return LanguageCode.UNKNOWN;
        }
        // Only NONE and PERSON entity types are supported
        if (entityType != NEConstants.NE_TYPE_NONE && entityType != NEConstants.NE_TYPE_PERSON) {
            LOG.debug("Latin LOO model can only be applied to NONE and PERSON names");
            return LanguageCode.UNKNOWN;
        }
        String[] tokenized = NameStringNormalizer.tokenize(name);
        // Each token is given a null second field and zero start and end offsets, so only the
        // token text and the full name carry information to the model.
        List<Token> tokens = new ArrayList<Token>(tokenized.length);
        for (String tok : tokenized) {
            tokens.add(new Token(tok, null, 0, 0));
        }
        List<Result> results = categorizer.categorize(new CategorizerInput(tokens, name));
        // The first result's label is taken as the model's answer; this step relies on categorize
        // returning at least one result.
        String language = results.get(0).getLabel();

        // Only these seven labels map to a language. Any other label gives UNKNOWN.
        switch (language) {
        case "ara":
            return LanguageCode.ARABIC;
        case "eng":
            return LanguageCode.ENGLISH;
        case "hun":
            return LanguageCode.HUNGARIAN;
        case "spa":
            return LanguageCode.SPANISH;
        case "jpn":
            return LanguageCode.JAPANESE;
        case "kor":
            return LanguageCode.KOREAN;
        case "zho":
            return LanguageCode.CHINESE;

        default:
            return LanguageCode.UNKNOWN;
        }
    }

    @Override
    public Set<LanguageCode> getDetectableLanguages() {
        return DETECTABLE_LANGUAGES;
    }
}
