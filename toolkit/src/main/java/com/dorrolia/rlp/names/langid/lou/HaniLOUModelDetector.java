/*
 * Decides whether a Han-script name is Chinese, Japanese or Korean using one of two categorizer
 * models, chosen per call by entity type. The constructor reads two static boolean parameters to
 * pick default or alternate model directories, one for organizations and one for all other names,
 * and loads both categorizers up front. identifyLanguage splits an organization name into single
 * characters and any other name with the normal tokenizer, then attaches running offsets to the
 * tokens. It maps the chosen model's top label to a LanguageCode. Any label other than Japanese or
 * Korean yields Chinese, so UNKNOWN is returned only for a non-Hani script.
 */
package com.dorrolia.rlp.names.langid.lou;

import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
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
 * Detects the language of use of a Hani name by invoking a model. Organization names are split
 * into single-character tokens and use a separate model.
 */
public class HaniLOUModelDetector extends ModelLanguageIdentifier {
    /**
     * Parameter name read into Params.useAlternateHaniLouIdentifierModel; when true, the
     * non-organization model loads from the alternate directory.
     */
    public static final String ALTERNATE_HANI_LOU_IDENTIFIER_MODEL_PARAM_NAME = 
    		                                            "useAlternateHaniLouIdentifierModel";
    /**
     * Parameter name read into Params.useAlternateHaniLouIdentifierModelOrg; the parameter name
     * ends in "Orgs" while the field ends in "Org".
     */
    public static final String ALTERNATE_HANI_LOU_IDENTIFIER_MODEL_PARAM_NAME_ORG = 
	                                        "useAlternateHaniLouIdentifierModelOrgs";

    /**
     * Static, so both flags are fixed for the class and every constructor call picks model paths
     * from the same values.
     */
    private static final Params PARAM = ParameterProfile.getStaticParameterSet(Params.class);
    private static final Logger LOG = LoggerFactory.getLogger(HaniLOUModelDetector.class);
    /**
     * Zero-width lookahead matching the empty position before every character except the first;
     * splitting on it gives one token per character, e.g. a four-character name gives four tokens
     * and no leading empty token.
     */
    private static final Pattern SPLIT_CHARS = Pattern.compile("(?!^)");
    private static final String DEFAULT_MODEL_PATH_NON_ORG = 
    		                                          "/rlpnc/data/analysis/language_of_use/hani_model";
    private static final String ALTERNATE_MODEL_PATH_NON_ORG = 
                                     "/rlpnc/data/analysis/language_of_use/hani_model_alternate";
    private static final String ALTERNATE_MODEL_PATH_ORG = 
            		               "/rlpnc/data/analysis/language_of_use/hani_orgs_model_alternate";
    private static final String DEFAULT_MODEL_PATH_ORG = 
    		                           "/rlpnc/data/analysis/language_of_use/hani_orgs_model";        
    /**
     * Only these three languages can come back for a Hani name, because every label other than
     * Japanese or Korean falls back to Chinese.
     */
    private static final Set<LanguageCode> DETECTABLE_LANGUAGES = EnumSet.of(
            LanguageCode.CHINESE, LanguageCode.JAPANESE, LanguageCode.KOREAN);
    private final Categorizer nonOrgCategorizer;
    /**
     * Both categorizers are loaded in the constructor, whichever entity types callers later pass.
     */
    private final Categorizer orgCategorizer;

    /**
     * Params for the LOU Parameter.
     */
    public static class Params extends StaticParameterSet {
        boolean useAlternateHaniLouIdentifierModel;
        boolean useAlternateHaniLouIdentifierModelOrg;
    
        @Override
        protected void setUp() {
            // Each flag is read by its parameter name through getBoolean when the parameter set is
            // set up.
            useAlternateHaniLouIdentifierModel = getBoolean(
            		ALTERNATE_HANI_LOU_IDENTIFIER_MODEL_PARAM_NAME);
            useAlternateHaniLouIdentifierModelOrg = getBoolean(
            		ALTERNATE_HANI_LOU_IDENTIFIER_MODEL_PARAM_NAME_ORG);
        }
    }

    /**
     * Constructs a Hani language of use model detector with default options.
     */
    public HaniLOUModelDetector() {
        this(DEFAULT_OPTIONS);
    }

    /**
     * Constructs a Hani language of use model detector with the given options.
     * 
     * @param options the options for this LOU detector
     */
    public HaniLOUModelDetector(EnumSet<CategorizerOption> options) {
        // Based on the parameters choose the model file locations
        String nonOrgModelPathToUse = PARAM.useAlternateHaniLouIdentifierModel
        		                          ? ALTERNATE_MODEL_PATH_NON_ORG
                                          : DEFAULT_MODEL_PATH_NON_ORG;
        
        String orgModelPathToUse = PARAM.useAlternateHaniLouIdentifierModelOrg 
        		                          ? ALTERNATE_MODEL_PATH_ORG 
        		                          : DEFAULT_MODEL_PATH_ORG;
                       
        // The overlay root is read once for both paths, and each path constant starts with a slash
        // so concatenation forms the directory.
        String overlayRoot = Pathnames.getOverlayRootDirectory();
        Path nonOrgModelLocation = Paths.get(overlayRoot + nonOrgModelPathToUse);
        Path orgModelLocation = Paths.get(overlayRoot + orgModelPathToUse);
        
        // A load failure in either model makes the whole constructor throw, so no instance exists
        // with only one categorizer.
        try {
            nonOrgCategorizer = CategorizerFactory.newInstance(nonOrgModelLocation, options);
            orgCategorizer = CategorizerFactory.newInstance(orgModelLocation, options);           
        } catch (IOException e) {
            throw new RosetteRuntimeException("Error creating the Hani LOU categorizer: ", e);
        }
    }

    @Override
    public LanguageCode identifyLanguage(ISO15924 script, int entityType, String name) {
        // Checked before the entity type, so a non-Hani name of any type returns UNKNOWN with a
        // warning.
        if (script != ISO15924.Hani) {
            LOG.warn("Cannot identify a non-Hani name with the Hani detection model");
            return LanguageCode.UNKNOWN;
        }
        Categorizer categorizer;
        String[] tokenized;
        // Only ORGANIZATION takes this branch; NONE, PERSON and every other type use the normal
        // tokenizer and the non-organization model.
        if (entityType == NEConstants.NE_TYPE_ORGANIZATION) {
            // ORG Entity
            // Tokenize into single characters
            tokenized = NameStringNormalizer.tokenizeRegex(name, SPLIT_CHARS);
            // Use ORG categorizer
            categorizer = orgCategorizer;
        } else {
            // Non-ORG Entity
            tokenized = NameStringNormalizer.tokenize(name);
            // Use Non-ORG categorizer
            categorizer = nonOrgCategorizer;        
        }
                    
        List<Token> tokens = new ArrayList<Token>(tokenized.length);
        // Offsets are running sums of token lengths, not positions in the name: tokens "AB" and
        // "C" get spans 0-2 and 2-3, and characters that tokenization drops are not counted.
        int loc = 0;
        for (String tok : tokenized) {
            tokens.add(new Token(tok, tok, loc, (loc + tok.length())));
            loc += tok.length();
        }
        List<Result> results = categorizer.categorize(new CategorizerInput(tokens, name));
        // The first result's label is taken as the answer; this step relies on categorize
        // returning at least one result.
        String language = results.get(0).getLabel();
        LanguageCode languageCode;
        switch (language) {
        case "jpn":
            languageCode = LanguageCode.JAPANESE;
            break;
        case "kor":
            languageCode = LanguageCode.KOREAN;
            break;
        // "zho", the literal label "UNKNOWN" and any unexpected label all fall through to Chinese,
        // so the model's uncertainty never becomes LanguageCode.UNKNOWN.
        case "zho":                
        case "UNKNOWN":
        default:
            // Hani characters are assumed to be Chinese if no other hypothesis
            languageCode = LanguageCode.CHINESE;
        }
        return languageCode;
    }

    @Override
    public Set<LanguageCode> getDetectableLanguages() {
        // Reports the three languages the label switch can produce; UNKNOWN, returned for non-Hani
        // scripts, is not included.
        return DETECTABLE_LANGUAGES;
    }
}
