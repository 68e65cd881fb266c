package com.dorrolia.rni.index;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterSet;
import com.dorrolia.names.parameters.internal.RuntimeParameterException;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.rni.index.internal.FullnameScoreOverride;
import com.dorrolia.rni.index.internal.INameIndexStore;
import com.dorrolia.rni.index.internal.LuceneNameIndexStore;
import com.dorrolia.rni.index.internal.MetaphoneEncoder;
import com.dorrolia.rni.index.internal.NameIndexSession;
import com.dorrolia.rni.index.internal.OverrideTable;
import com.dorrolia.rni.index.internal.StandardNameIndexHelperSingleton;
import com.dorrolia.rni.index.internal.SubNameScoreOverride;
import com.dorrolia.rni.index.internal.TokenScoreOverride;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.Span;
import com.dorrolia.rni.match.internal.InitialSubNameScorer;
import com.dorrolia.rni.match.internal.StringUtils;
import com.dorrolia.rni.match.internal.UnigramService;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of the INameIndex. You use this class by calling the static create or open methods to get
 * a StandardNameIndex instance.
 */
public class StandardNameIndex extends AbstractNameIndex implements INameIndex {
    private static final Logger LOG = LoggerFactory.getLogger(StandardNameIndex.class);
    
    /**
     * Scripts we handle natively with initials.
     * This excludes Latin, which is handled separately.
     */
    private static final Set<ISO15924> INDEX_NATIVE_INITIALS_SCRIPTS = EnumSet.copyOf(UnigramService.INITIALS_SCRIPTS);
    static {
        // EnumSet.copyOf gives this class its own set, so removing Latin here leaves
        // UnigramService.INITIALS_SCRIPTS unchanged. Latin names get their initials from the
        // Latn-alternative branch in generateHighRecallKeys instead.
        INDEX_NATIVE_INITIALS_SCRIPTS.remove(ISO15924.Latn);
    }
    
    /**
     * Read once into the static PARAM below. Per-query settings belong in NonStaticParams, which
     * is looked up for each query's universe.
     */
    public static class Params extends StaticParameterSet {
        // Allowed length range of an organization initialism.
        int minimumOrganizationInitialismLength;
        int maximumOrganizationInitialismLength;

        // Allowed length range of a person initialism.
        int minimumPersonInitialismLength;
        int maximumPersonInitialismLength;

        // Whether initialisms are generated for person names.
        boolean doQueryPersonInitialisms;

        // Names are stored and matched case-sensitively.
        boolean caseSensitiveData;

        // Strip hyphens in the first pass.
        boolean doStripHyphensFirstPass;

        @Override
        protected void setUp() {
            doQueryPersonInitialisms = getBoolean("doQueryPersonInitialisms");
            minimumOrganizationInitialismLength = getInt("minimumOrganizationInitialismLength");
            maximumOrganizationInitialismLength = getInt("maximumOrganizationInitialismLength");
            minimumPersonInitialismLength = getInt("minimumPersonInitialismLength");
            maximumPersonInitialismLength = getInt("maximumPersonInitialismLength");
            caseSensitiveData = getBoolean("caseSensitiveData");
            doStripHyphensFirstPass = getBoolean("doStripHyphensFirstPass");
        }
    }

    public static class NonStaticParams extends ParameterSet {
        // Selects which overrides to use in the query.
        String overrideSelector;

        @Override
        protected void setUp() {
            overrideSelector = getString("overrideSelector");
        }
    }
        
    /**
     * Loaded once when the class is initialized and shared by every instance and by all the static
     * key-generation methods.
     */
    private static final Params PARAM = ParameterProfile.getStaticParameterSet(Params.class);

    private INameIndexStore store;
    private INameIndexFilter filter;

    /**
     * Create a new StandardNameIndex, initialized using the lower-level NameIndexStore. This class takes ownership of
     * the NameIndexStore.
     * 
     * @param nameIndexStore store to use
     */
    protected StandardNameIndex(INameIndexStore nameIndexStore) {
        // No filter is set on this path, so filter stays null until setFilter is called. close()
        // allows for that.
        store = nameIndexStore;
        // Pull up all the lazy paths.
        StandardNameIndexHelperSingleton.getInstance();
    }

    /**
     * Create a new StandardNameIndex, initialized using the lower-level NameIndexStore and the supplied NameIndexFilter.
     * This class takes ownership of the NameIndexStore.
     * 
     * @param nameIndexStore store to use
     * @param filter the filter to use
     */
    protected StandardNameIndex(INameIndexStore nameIndexStore, INameIndexFilter filter) {
        store = nameIndexStore;
        // Pull up all the lazy paths.
        StandardNameIndexHelperSingleton.getInstance();
        // setFilter is final, so calling it from the constructor cannot dispatch to a subclass
        // override that sees a half-built object.
        setFilter(filter);
    }

    /**
     * Create a new StandardNameIndex persisted to the file system under the specified pathname using the specified
     * data model flags.
     * 
     * @param indexPathname path to the directory holding the index
     * @param dataModelFlags the parameters that define the data model for the index
     * @return a NameIndex instance configured for the requested platform
     * @throws NameIndexStoreException if an error occurs during initial creation of the index
     */
    public static INameIndex create(String indexPathname, IndexStoreDataModelFlags dataModelFlags) throws NameIndexStoreException {
        INameIndexStore lnis = LuceneNameIndexStore.create(indexPathname, dataModelFlags);
        StandardNameIndexFilter filter = null;
        // If building the default filter fails, the store opened above is closed before
        // rethrowing. Otherwise the caller would get no handle through which to close it.
        try {
            filter = new StandardNameIndexFilter();
        } catch (Exception e) {
            lnis.close();
            throw e;
        }
        return new StandardNameIndex(lnis, filter);
    }

    /**
     * Create a new StandardNameIndex persisted to the file system under the specified pathname using the specified data
     * model flags and description.
     * 
     * @param indexPathname     the filesystem path for the index
     * @param description       the description for the index
     * @param dataModelFlags    the parameters that define the data model for the index
     * @return a NameIndex instance
     * @throws NameIndexStoreException if an error occurs during initial creation of the index
     */
    public static INameIndex create(String indexPathname, String description, IndexStoreDataModelFlags dataModelFlags) throws NameIndexStoreException {
        INameIndexStore lnis = LuceneNameIndexStore.create(indexPathname, description, dataModelFlags);
        StandardNameIndexFilter filter = null;
        try {
            filter = new StandardNameIndexFilter();
        } catch (Exception e) {
            lnis.close();
            throw e;
        }
        return new StandardNameIndex(lnis, filter);
    }

    /**
     * Create a new StandardNameIndex persisted to the file system under the specified pathname, using the specified
     * data model flags and a filter of your choice.
     * 
     * @param indexPathname     path to the directory holding the index
     * @param dataModelFlags    the parameters that define the data model for the index
     * @param filter            a name index filter
     * @return  a NameIndex instance configured for the requested platform
     * @throws  NameIndexStoreException if an error occurs during initial creation of the index
     */
    public static INameIndex createWithFilter(String indexPathname, IndexStoreDataModelFlags dataModelFlags, INameIndexFilter filter) throws NameIndexStoreException {
        // Any filter is accepted as given, including null. close() skips a null filter.
        INameIndexStore lnis = LuceneNameIndexStore.create(indexPathname, dataModelFlags);
        return new StandardNameIndex(lnis, filter);
    }

    /**
     * Create a new StandardNameIndex persisted to memory only, using the specified data model flags.
     * 
     * @param dataModelFlags the parameters that define the data model for the index
     * @return a NameIndex instance configured for the requested platform
     * @throws NameIndexStoreException if an error occurs during initial creation of the index
     */
    public static INameIndex createMemory(IndexStoreDataModelFlags dataModelFlags) throws NameIndexStoreException {
        INameIndexStore lnis = LuceneNameIndexStore.createMemory(dataModelFlags);
        return new StandardNameIndex(lnis, new StandardNameIndexFilter());
    }

    /**
     * Create a new StandardNameIndex persisted to memory only, using the specified data model flags and filter.
     * 
     * @param dataModelFlags    the parameters that define the data model for the index
     * @param filter            a name index filter
     * @return a NameIndex instance configured for the requested platform
     * @throws NameIndexStoreException if an error occurs during initial creation of the index
     */
    public static INameIndex createMemory(IndexStoreDataModelFlags dataModelFlags, INameIndexFilter filter) throws NameIndexStoreException {
        INameIndexStore lnis = LuceneNameIndexStore.createMemory(dataModelFlags);
        return new StandardNameIndex(lnis, filter);
    }

    /**
     * Open an existing StandardNameIndex persisted to the file system under the specified pathname.
     * It uses the default filter.
     * 
     * @param indexPathname path to the directory holding the index
     * @return an open index
     * @throws NameIndexStoreException if an error occurs during opening the index
     */
    public static INameIndex open(String indexPathname) throws NameIndexStoreException {
        INameIndexStore lnis = LuceneNameIndexStore.open(indexPathname);
        return new StandardNameIndex(lnis, new StandardNameIndexFilter());
    }

    /**
     * Open an existing StandardNameIndex persisted to the file system under the specified pathname, using the
     * specified filter.
     * 
     * @param indexPathname     path to the directory holding the index
     * @param filter            a name index filter
     * @return an open index
     * @throws NameIndexStoreException if an error occurs during opening the index
     */
    public static INameIndex openWithFilter(String indexPathname, INameIndexFilter filter) throws NameIndexStoreException {
        INameIndexStore lnis = LuceneNameIndexStore.open(indexPathname);
        return new StandardNameIndex(lnis, filter);
    }

    /**
     * Delete an existing StandardNameIndex persisted to the file system under the specified pathname.
     * 
     * @param indexPathname path to the directory holding the index
     * @throws NameIndexStoreException if the index cannot be deleted
     */
    public static void delete(String indexPathname) throws NameIndexStoreException {
        LuceneNameIndexStore.delete(indexPathname);
    }

    /*
     * Builds the high recall keys (tokens, phonetic keys, initials and initialisms) for a completed name.
     */
    private static HighRecallKeys generateHighRecallKeys(Name name) {
        final HighRecallKeys indexKeys = new HighRecallKeys();
        // Phonetic keys and bigrams are produced only for supported script/language pairs. Token
        // and initial keys are produced for every name.
        final boolean supportedDomain = SupportedDomainPairs.isScriptLanguageSupported(name.getScript(), name.getLanguage());

        // Hyphen handling here must match computeTokens and the tokenization in
        // generateHighRecallQueryKeys, so that query and index tokens compare alike.
        indexKeys.setNormalized(NameStringNormalizer.tokenize(
                PARAM.doStripHyphensFirstPass ? NameStringNormalizer.removeHyphens(name.getNormalizedData()) : name.getNormalizedData()));
        indexKeys.setCompleted(computeTokens(name.readCompletedDataAlternatives(), PARAM.doStripHyphensFirstPass));
        if (supportedDomain) {
            if (name.getScript() != ISO15924.Latn) {
                // Only non-Latin names get a translation row. For Latin script the completed
                // tokens already serve that role.
                indexKeys.setTranslation(computeTokens(name.readLatnDataAlternatives(), false));
            }

            String[][] dmphKeys = generatePhoneticHighRecallKey(name, false, false);
            String[][] dmphAltKeys = generatePhoneticHighRecallKey(name, false, true);
            indexKeys.setDoubleMetaphone(dmphKeys);
            indexKeys.setAltDoubleMetaphone(dmphAltKeys);
            indexKeys.setBigrams(StringUtils.computeBigramsForDoubleMetaphones(dmphKeys, dmphAltKeys));
        } else {
            // Unsupported domains get zero rows of phonetic keys, but the bigrams get one empty
            // row. Keep that shape if this changes.
            indexKeys.setDoubleMetaphone(new String[0][0]);
            indexKeys.setAltDoubleMetaphone(new String[0][0]);
            indexKeys.setBigrams(new String[1][0]);
        }

        indexKeys.setRealWorldIds(name.getRealWorldIds());
        
        // Scripts with their own initials rules take initials from the completed native text. All
        // other scripts, Latin included, take them from the Latn alternatives.
        if (INDEX_NATIVE_INITIALS_SCRIPTS.contains(name.getScript())) {
            String[][] initials = computeInitials(name.readCompletedDataAlternatives(), name.getLanguage());
            indexKeys.setInitials(initials);
        } else {
            // This covers the scripts without their own initials rules, and the case of transliterations for those
            // which do.
            indexKeys.setInitials(computeInitials(name.readLatnDataAlternatives(), name.getLanguage()));
        }
        
        // We create a list of initialisms that people do, or could, query
        // with…
        if (PARAM.caseSensitiveData
                && ((NEConstants.isORGANIZATION(name.getEntityType())) || PARAM.doQueryPersonInitialisms
                        && NEConstants.isPERSON(name.getEntityType()))) {
            // We do this for two categories:

            // 1. Initialisms found in the name like “IBM” and “GE”
            indexKeys.setFoundInitialisms(findInitialisms(name));

            // 2. Initialisms derived from the first letters of the words in
            // the name
            indexKeys.setDerivedInitialisms(deriveInitialisms(name));
        }

        return indexKeys;
    }

    /**
     * One row per alternative, in the same order. An empty alternatives array gives an empty
     * result.
     */
    private static String[][] computeTokens(String[] alternatives, boolean normalizeHyphens) {
        String[][] rv = new String[alternatives.length][];
        for (int i = 0; i < alternatives.length; i++) {
            rv[i] = NameStringNormalizer
                    .tokenize(normalizeHyphens ? NameStringNormalizer.removeHyphens(alternatives[i]) : alternatives[i]);
        }
        return rv;
    }

    private static String[][] computeInitials(String[] alternatives, LanguageCode lang) {
        String[][] rv = new String[alternatives.length][];
        for (int i = 0; i < alternatives.length; i++) {
            List<String> initials = new ArrayList<>();
            for (String latinNameComponent : NameStringNormalizer.tokenize(
                    PARAM.doStripHyphensFirstPass ? NameStringNormalizer.removeHyphens(alternatives[i]) : alternatives[i])) {
                // Empty tokens are skipped because charAt(0) would throw on them.
                if (latinNameComponent.length() > 0) {
                    if (lang == LanguageCode.HUNGARIAN) {
                        initials.add(findHunInitials(latinNameComponent));
                    }  else {
                        initials.add(Character.toString(latinNameComponent.charAt(0)));
                    }
                }
            }
            rv[i] = initials.toArray(new String[initials.size()]);
        }

        return rv;
    }

    // Hungarian initials may consist of up to three letters.
    private static String findHunInitials(String name) {
        // Longest prefix wins: a three-letter entry is tried first, then a two-letter one, then
        // the first character. Each length check comes before its substring so short tokens cannot
        // overflow. The caller guarantees that the name is non-empty.
        if (name.length() > 2 && UnigramService.HUN_MULTI_LETTER_INITIALS.contains(name.substring(0,3))) {
            return name.substring(0, 3);
        } else if (name.length() > 1 && UnigramService.HUN_MULTI_LETTER_INITIALS.contains(name.substring(0,2))) {
           return name.substring(0, 2);
        } else {
           return Character.toString(name.charAt(0));
        }
    }
    
    /*
     * Finds initialisms written in the name, like “IBM” and “USX”, whose
     * length is within the allowed range for the entity type, and returns
     * them lowercased.
     */
    private static String[] findInitialisms(Name name) {
        List<String> intialisms = new ArrayList<>();
        final String original = name.getData();
        final String normalized = name.getNormalizedData();
        // Creating some normalization results so we can locate the tokens in the original
        final NormalizationResults nr = new NormalizationResults(original, normalized);
        final String[] tokens = NameStringNormalizer.tokenize(normalized);
        final Span[] spans = NameStringNormalizer.findTokenSpans(nr);
        // Tokens and spans are parallel arrays. The assert only runs with assertions enabled.
        assert tokens.length == spans.length;
        for (int i = 0; i < spans.length; i++) {
            Span span = spans[i];
            String token = tokens[i];

            if (UnigramService.possibleInitialism(original, span.getStart(), span.getEnd(), name.getLanguage())) {
                // An organization is tested against the organization range only. A person is
                // tested only when person initialisms are enabled.
                if (NEConstants.isORGANIZATION(name.getEntityType())
                        && token.length() >= PARAM.minimumOrganizationInitialismLength
                        && token.length() <= PARAM.maximumOrganizationInitialismLength) {
                    // Locale.ROOT keeps lowercasing independent of the default locale, for example
                    // the Turkish dotless i.
                    intialisms.add(token.toLowerCase(Locale.ROOT));
                } else if (PARAM.doQueryPersonInitialisms && NEConstants.isPERSON(name.getEntityType())
                        && token.length() >= PARAM.minimumPersonInitialismLength
                        && token.length() <= PARAM.maximumPersonInitialismLength) {
                    intialisms.add(token.toLowerCase(Locale.ROOT));
                }
            }
        }

        return intialisms.toArray(new String[intialisms.size()]);
    }

    /*
     * Derives initialisms from the first letters of the tokens of the name.
     * For person names (when enabled) the pairs of first letters of adjacent
     * tokens are added. Then the initialism of all tokens is added and, if the
     * name contains acronym-optional tokens, also the initialism built without
     * those tokens. Only initialisms within the allowed length range for the
     * entity type are returned.
     */
    private static String[] deriveInitialisms(Name name) {
        String normalized = PARAM.doStripHyphensFirstPass ? NameStringNormalizer.removeHyphens(name.getNormalizedData())
                : name.getNormalizedData();
        String[] tokens = NameStringNormalizer.tokenize(normalized);
        int numberOfAcronymOptionalTokens = 0;
        // Too few tokens for the minimum length means no initialism can reach it. With a minimum
        // of 2, a one-token organization returns an empty array.
        if ((NEConstants.isORGANIZATION(name.getEntityType()) && tokens.length < PARAM.minimumOrganizationInitialismLength)
                || (PARAM.doQueryPersonInitialisms && NEConstants.isPERSON(name.getEntityType()) && tokens.length < PARAM.minimumPersonInitialismLength)) {

            // Too few tokens - don't add any 
            return new String[0];
        }

        List<String> listToReturn = new ArrayList<>();
        if (PARAM.doQueryPersonInitialisms
                && NEConstants.isPERSON(name.getEntityType())) {
            // Initialisms from the first letters of each pair of adjacent tokens.
            for (int tokenNum = 0; tokenNum <= tokens.length - 2; tokenNum++) {
                String initialism = tokens[tokenNum].substring(0, 1) + tokens[tokenNum + 1].substring(0, 1);
                listToReturn.add(initialism);
            }
        }

        // This count lets optional tokens be discounted from the phrase-length test below.
        for (String token : tokens) {
            if (InitialSubNameScorer.isAcronymOptional(token)) {
                numberOfAcronymOptionalTokens++;
            }

        }

        // If there are too many tokens in the name, then what
        // we have here is a phrase. So we don't want to make
        // initialisms for it.
        if (((NEConstants.isORGANIZATION(name.getEntityType())) && tokens.length
                - numberOfAcronymOptionalTokens > PARAM.maximumOrganizationInitialismLength)
                || (PARAM.doQueryPersonInitialisms && NEConstants.isPERSON(name.getEntityType())
                        && tokens.length - numberOfAcronymOptionalTokens > PARAM.maximumPersonInitialismLength)) {
            return listToReturn.toArray(new String[listToReturn.size()]);
        }

        final String original = name.getData();

        // Creating some normalization results so we can locate the tokens in the original
        final NormalizationResults nr = new NormalizationResults(original, normalized);

        // Spans map each normalized token back to the original text for the possibleInitialism
        // check.
        final Span[] spans = NameStringNormalizer.findTokenSpans(nr);
        assert tokens.length == spans.length;

        String initialism = "";
        for (int i = 0; i < spans.length; i++) {
            Span span = spans[i];
            String token = tokens[i];

            // The first character of the token is used in the initialism.
            char c = token.charAt(0);

            // We are only interested in making initialisms from
            // lowercase tokens.
            if (Character.isLowerCase(c)) {
                // If any token of an organization already looks like an in-range initialism, no
                // whole-name initialism is derived. For organizations the returned list is then
                // empty, since pairs are only built for persons.
                if ((NEConstants.isORGANIZATION(name.getEntityType()))
                        && (token.length() >= PARAM.minimumOrganizationInitialismLength)
                        && (token.length() <= PARAM.maximumOrganizationInitialismLength)
                        && UnigramService.possibleInitialism(original, span.getStart(), span.getEnd(), name.getLanguage())) {
                    // This token is a possible acronym and the
                    // acronym length is between the accepted range for
                    // organization initialisms, so no initialism of the
                    // whole name is derived.
                    return listToReturn.toArray(new String[listToReturn.size()]);
                }
                initialism += c;
                if (InitialSubNameScorer.isAcronymOptional(token)) {
                    numberOfAcronymOptionalTokens++;
                }
            } else {
                return listToReturn.toArray(new String[listToReturn.size()]);
            }
        }
        // Check that the length of the initialism that we built up
        // matches the allowed lengths for the entity type.
        if ((NEConstants.isORGANIZATION(name.getEntityType()))
                && (initialism.length() >= PARAM.minimumOrganizationInitialismLength)
                && (initialism.length() <= PARAM.maximumOrganizationInitialismLength)) {
            listToReturn.add(initialism);
        } else if (PARAM.doQueryPersonInitialisms && NEConstants.isPERSON(name.getEntityType())
                && initialism.length() >= PARAM.minimumPersonInitialismLength
                && initialism.length() <= PARAM.maximumPersonInitialismLength) {
            // A two-token person name yields the same string both as its single pair and here, so
            // the list can hold duplicates.
            listToReturn.add(initialism);
        }
        // Also build the initialism without the acronym-optional tokens.
        if (numberOfAcronymOptionalTokens > 0) {
            String initialism2 = "";
            for (int i = 0; i < spans.length; i++) {
                String token = tokens[i];
                char c = token.charAt(0);
                if (!InitialSubNameScorer.isAcronymOptional(token)) {
                    initialism2 += c;
                }
            }
            // It needs to be within the min/max range for initialisms.
            if ((NEConstants.isORGANIZATION(name.getEntityType()))
                    && (initialism2.length() >= PARAM.minimumOrganizationInitialismLength)
                    && (initialism2.length() <= PARAM.maximumOrganizationInitialismLength)) {
                listToReturn.add(initialism2);
            } else if (PARAM.doQueryPersonInitialisms && NEConstants.isPERSON(name.getEntityType())
                    && initialism2.length() >= PARAM.minimumPersonInitialismLength
                    && initialism2.length() <= PARAM.maximumPersonInitialismLength) {
                listToReturn.add(initialism2);
            }
        }
        // The list may contain more than one possible initialism.
        return listToReturn.toArray(new String[listToReturn.size()]);
    }

    /**
     * Generate high recall index key for a given name.
     * 
     * @param name the name to complete and has the keys generated for.
     * @return a list of generated keys for the name.
     * @throws NameIndexException if something goes wrong
     */
    public static HighRecallKeys generateHighRecallIndexKeys(Name name) throws NameIndexException {
        // Index keys are always built from the completed name, never from the raw input.
        Name completeName = name.obtainCompletedName();
        return generateHighRecallKeys(completeName);
    }

    /**
     * Generate high recall query key for a given name. This cleans up the name before generating.
     * 
     * @param name the name to complete and has the keys generated for.
     * @return a list of generated keys for the name.
     * @throws NameIndexException if something goes wrong
     */
    public static HighRecallKeys generateHighRecallQueryKeys(Name name) throws NameIndexException {
        return generateHighRecallQueryKeys(new NameIndexQuery(name));
    }

    /**
     * Generate high recall query keys for the given nameQuery, including the token, multi-token and full name
     * overrides. This cleans up the name before generating keys.
     *
     * @param nameQuery the name query to complete and generate keys for.
     * @return a list of high recall query keys.
     * @throws NameIndexException if something goes wrong
     */
    public static HighRecallKeys generateHighRecallQueryKeys(NameIndexQuery nameQuery) throws NameIndexException {
        // Overrides are looked up under the query's parameter universe plus "/any". An unknown
        // universe is logged and falls back to the default profile rather than failing the query.
        String overrideScope = nameQuery.getParameterUniverse() + "/any";
        ParameterProfile parameterProfile = null;
        try {
            parameterProfile = ParameterProfile.lookup(overrideScope);
        } catch (final RuntimeParameterException runtimeParameterException) {
            LOG.warn("Unable to create a parameter profile for the specified universe.  Falling back to default universe", runtimeParameterException);
            parameterProfile = ParameterProfile.defaultProfile();
        }

        // Unlike PARAM, these settings are fetched for each query, so different universes can
        // select different overrides.
        final NonStaticParams overrideScopeParam = parameterProfile.getParameterSet(NonStaticParams.class);
        final String overrideSelector = overrideScopeParam.overrideSelector;

        final Name completeName = nameQuery.getName().obtainCompletedName();

        final LanguageCode lang = completeName.getLanguage();
        final int type = completeName.getEntityType();
        final HighRecallKeys queryKeys = generateHighRecallKeys(completeName);

        final TokenScoreOverride tokenOverride = TokenScoreOverride.get(null);
        final SubNameScoreOverride multiTokenOverride = tokenOverride.getSubNameScoreOverride();

        // For each completed name alternative, get overrides on the nameParts and on subparts
        final String[] alternativeCompletions = completeName.readCompletedDataAlternatives();
        final String[][][] overrides = new String[alternativeCompletions.length][][];
        final String[][] multiOverrides = new String[alternativeCompletions.length][];
        for (int i = 0; i < alternativeCompletions.length; i++) {
            // This tokenization must match computeTokens with the same hyphen flag. That keeps
            // overrides[i][j] aligned with completed token j of alternative i.
            String[] nameComponents = PARAM.doStripHyphensFirstPass
                    ? NameStringNormalizer.tokenize(NameStringNormalizer.removeHyphens(alternativeCompletions[i]))
                    : NameStringNormalizer.tokenize(alternativeCompletions[i]);
            overrides[i] = new String[nameComponents.length][];
            for (int j = 0; j < nameComponents.length; j++) {
                List<String> tokenOverrideList = new ArrayList<>();
                for (OverrideTable.Text<String> text : tokenOverride.expand(nameComponents[j], lang, type, overrideSelector)) {
                    // Prefixing the ISO 639-3 code keeps identical override text in different
                    // languages as distinct keys, for example "eng" + "bob" gives "engbob".
                    tokenOverrideList.add(text.getLanguage().ISO639_3() + text.getData()); // This one concats ISO codes with overrides.
                }
                overrides[i][j] = tokenOverrideList.toArray(new String[tokenOverrideList.size()]);
            }
            // And for multiSubName overrides...
            List<String> multiOverrideList = new ArrayList<>();
            // Multi-token overrides are expanded over all tokens of the alternative at once,
            // giving one flat row per alternative.
            for (OverrideTable.Text<String> text : multiTokenOverride.expandSubNames(nameComponents, lang, type, overrideSelector)) {
                multiOverrideList.add(text.getLanguage().ISO639_3() + text.getData());
            }
            multiOverrides[i] = multiOverrideList.toArray(new String[multiOverrideList.size()]);
        }
        queryKeys.setTokenOverrides(overrides);
        queryKeys.setMultiTokenOverrides(multiOverrides);
        
        final FullnameScoreOverride fullnames = FullnameScoreOverride.get(null);
        final List<String> fnOverrides = new ArrayList<>();
        // Full-name overrides are keyed on the glued first-pass normalized tokens, not on the
        // completed alternatives, and take no override selector.
        for (final OverrideTable.Text<String> extra : fullnames.expand(NameStringNormalizer.glueTokens(queryKeys.getNormalized()), lang, type)) {
            fnOverrides.add(extra.getLanguage().ISO639_3() + extra.getData());
        }
        LOG.debug("FullNameOverrides({}) = {}", completeName, fnOverrides);

        queryKeys.setFullNameOverrides(fnOverrides.toArray(new String[fnOverrides.size()]));
        
        return queryKeys;
    }
    
    /**
     * Lookup the given query name in the given name list.
     * 
     * @param nameQuery the query name
     * @param names the names to search
     * @return list of name index lookup results
     * @throws NameIndexException if there's an error inside any of it 
     */
    @Deprecated(forRemoval = true, since = "7.39.0")
    public static List<NameIndexLookupResult> lookupInList(Name nameQuery, List<Name> names) throws NameIndexException {
        List<NameIndexQueryResult> queryResults = queryList(nameQuery, names);
        List<NameIndexLookupResult> lookupResults = new ArrayList<>();
        
        for (NameIndexQueryResult queryResult : queryResults) {
            lookupResults.add(new NameIndexLookupResult(queryResult.getName(), queryResult.getMatchScore()));
        }

        return lookupResults;
    }

    /**
     * Find name list candidates for the given name query.
     * 
     * @param nameQuery the query name
     * @param names the names to search
     * @return list of name index query results
     * @throws NameIndexException if the error occurred while filtering
     */
    public static List<NameIndexQueryResult> queryList(Name nameQuery, List<Name> names) throws NameIndexException {
        // A temporary filter is built for each call, and try-with-resources closes it even when
        // filtering throws.
        try (StandardNameIndexFilter filter = new StandardNameIndexFilter()) {
            return filter.filterCollection(nameQuery, names);
        }
    }
    
    /**
     * Check if a name index already exists at the given path.
     * 
     * @param indexPathname path to the index
     * @return true if a valid index exists, false if not
     */
    public static boolean exists(String indexPathname) {
        // Both a missing and an invalid index count as absent. Any other exception from validation
        // propagates.
        try {
            LuceneNameIndexStore.validateSentinel(indexPathname);
        } catch (IndexNotFoundException e) {
            return false;
        } catch (InvalidIndexException e) {
            return false;
        }
        return true;
    }

    /**
     * For a given name, fill in all the fields that are related to being complete.
     * The forQuery flag is not used.
     * 
     * @param name complete name object
     * @param forQuery not used
     * @throws NameIndexException if something goes wrong
     */
    @Deprecated(forRemoval = true, since = "7.39.0")
    public void completeName(Name name, boolean forQuery) throws NameIndexException {
        StandardNameIndexHelperSingleton.getInstance().completeName(name);
    }
    public static String[][] generatePhoneticHighRecallKey(Name name, boolean forQuery, boolean alternate) {
        return encodeName(name, forQuery, alternate);
    }
    
    public static String[][] generatePhoneticHighRecallKey(Name name, boolean forQuery) {
        return generatePhoneticHighRecallKey(name, forQuery, false);
        
    }   
    
    /**
     * Generates the phonetic encoding of each Latin alternative of the supplied name. Tokens that are initials
     * get no encoding.
     * 
     * @param name the name to generate the high recall key for.
     * @param forQuery not used.
     * @param alternate Some encoders has a principal encoding and an alternate one. This controls which one to use.
     * @return the encoding.
     */
    public static String[][] encodeName(Name name, boolean forQuery, boolean alternate) {
        List<String[]> rv = new ArrayList<>();
        LanguageCode lang = name.getLanguage();
        String[] latnNames = name.readLatnDataAlternatives();
        for (String latn : latnNames) {
            // Language-specific Latin post-processing runs before tokenizing, so the encoder sees
            // the processed tokens.
            String tx = MetaphoneEncoder.postprocessLatin(latn, lang);
            List<String> encodeds = new ArrayList<>();
            // Initials are skipped.
            for (String tok : NameStringNormalizer.tokenize(tx.trim())) {
                if (!UnigramService.isInitial(tok, name)) {
                    String encoded = MetaphoneEncoder.encode(tok, alternate);
                    // Tokens with no encoding are dropped. A row can therefore be shorter than the
                    // token list, and its positions need not line up with tokens.
                    if (encoded != null) {
                        encodeds.add(encoded);
                    } 
                }
            } 
            // Each Latn alternative gets one row, even when it is empty, so row i matches
            // alternative i.
            rv.add(encodeds.toArray(new String[encodeds.size()]));
        }
        return rv.toArray(new String[rv.size()][]);
    }     

    public static String[][] encodeName(Name name, boolean forQuery) {
        return encodeName(name, forQuery, false);
    }

    @Override
    public void close() throws NameIndexException {
        // Both resources may be null (no filter given, or setFilter(null)). The store is closed
        // before the filter.
        if (null != store) {
            store.close();
        }
        if (filter != null) {
            filter.close();
        }
    }

    @Override
    public IndexStoreDataModelFlags getDataModelFlags() {
        // A new flags object is built on every call around what the store reports.
        return new IndexStoreDataModelFlags(store.getDataModelFlags());
    }

    public INameIndexFilter getFilter() {
        return filter;
    }

    /**
     * Allow Name index filter to be set post construction.
     * 
     * @param filter name index filter
     */
    public final void setFilter(INameIndexFilter filter) {
        this.filter = filter;
    }

    @Deprecated
    public INameIndexStore getStore() {
        return store;
    }

    @Override
    public INameIndexSession openSession() throws NameIndexException {
        // Each call returns a new session bound to this index. Sessions are not pooled here.
        return new NameIndexSession(this);
    }

    private static String[] concatenate(String[] first, String[] second) {
        String[] rv = new String[first.length + second.length];
        int i = 0;
        for (String x : first) {
            rv[i++] = x;
        }
        for (String y : second) {
            rv[i++] = y;
        }
        assert (i == first.length + second.length);
        return rv;
    }
}
