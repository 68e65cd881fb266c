package com.dorrolia.rni.index;

import com.dorrolia.names.parameters.internal.ParameterProfile;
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
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class enables storage and lookup of names in an index.
 */
public class StandardNameIndex extends AbstractNameIndex implements INameIndex {
    private static final Logger LOG = LoggerFactory.getLogger(StandardNameIndex.class);

    // Scripts whose initials are computed from the completed native data rather than from the Latin data.
    private static final Set<ISO15924> INDEX_NATIVE_INITIALS_SCRIPTS = EnumSet.copyOf(UnigramService.INITIALS_SCRIPTS);
    // Latin initials are taken from the Latin data instead.
    static {
        // The set is a copy, so removing Latin here leaves UnigramService.INITIALS_SCRIPTS
        // unchanged.
        INDEX_NATIVE_INITIALS_SCRIPTS.remove(ISO15924.Latn);
    }


    private static final Params PARAM = ParameterProfile.getStaticParameterSet(Params.class);
    public static class Params extends StaticParameterSet {
        int minimumOrganizationInitialismLength;
        int maximumOrganizationInitialismLength;
        int minimumPersonInitialismLength;
        int maximumPersonInitialismLength;
        boolean doQueryPersonInitialisms;
        boolean caseSensitiveData;

        @Override
        protected void setUp() {
            doQueryPersonInitialisms = this.getBoolean("doQueryPersonInitialisms");
            minimumOrganizationInitialismLength = this.getInt("minimumOrganizationInitialismLength");
            maximumOrganizationInitialismLength = this.getInt("maximumOrganizationInitialismLength");
            minimumPersonInitialismLength = this.getInt("minimumPersonInitialismLength");
            maximumPersonInitialismLength = this.getInt("maximumPersonInitialismLength");
            caseSensitiveData = this.getBoolean("caseSensitiveData");
        }
    };

    /**
     * The store for this name index instance.
     */
    private INameIndexStore store;

    /**
     * This is the helper class that performs main query logic, given
     * the index keys.
     */
    private INameIndexFilter filter;

    /**
     * Whether close() has been called.
     */
    private boolean isClosed;


    /**
     * Constructs an index over the given store.
     * @param store the data store.
     */
    protected StandardNameIndex(INameIndexStore store) {
        // Getting the helper singleton here makes its setup happen at construction rather than on
        // the first completion or query.
        this.store = store;

        // Initialize the helper singleton eagerly.
        StandardNameIndexHelperSingleton.getInstance();
    }

    /**
     * Constructs an index over the given store.
     * @param store the data store.
     * @param filter set the filter on construction.
     */
    protected StandardNameIndex(INameIndexStore store, INameIndexFilter filter) {
        this.store = store;
        // The helper singleton is initialized before the filter is set, as in the other
        // constructor.
        StandardNameIndexHelperSingleton.getInstance();
        setFilter(filter);
    }

    /**
     * Create a new name index.
     * @param indexPathname Full pathname of the index directory.
     * @param dataModelFlags Flags controlling index data model.
     * @return A new name index
     * @throws NameIndexStoreException if the new name index cannot be created.
     */
    public static INameIndex create(String indexPathname, IndexStoreDataModelFlags dataModelFlags) throws NameIndexStoreException {
        INameIndexStore lnis = LuceneNameIndexStore.create(indexPathname, dataModelFlags);
        StandardNameIndexFilter filter;
        // If the filter cannot be built, the already-created store is closed before the exception
        // is rethrown, so no open store is left behind.
        try {
            filter = new StandardNameIndexFilter();
        } catch (Exception e) {
            lnis.close();
            throw e;
        }
        return new StandardNameIndex(lnis, filter);
    }

    /**
     * Create a new name index.
     * @param indexPathname Full pathname of the index directory.
     * @param description a description of the index.
     * @param dataModelFlags Flags controlling index data model.
     * @return A new name index
     * @throws NameIndexStoreException if the new name index cannot be created.
     */
    public static INameIndex create(String indexPathname, String description,
            IndexStoreDataModelFlags dataModelFlags) throws NameIndexStoreException {
        INameIndexStore lnis = LuceneNameIndexStore.create(indexPathname, description, dataModelFlags);
        StandardNameIndexFilter filter;
        // Same cleanup as the other create: the store is closed if filter construction fails.
        try {
            filter = new StandardNameIndexFilter();
        } catch (Exception e) {
            lnis.close();
            throw e;
        }
        return new StandardNameIndex(lnis, filter);
    }

    /**
     * Create a new name index with the given filter.
     * @param indexPathname Full pathname of the index directory.
     * @param dataModelFlags Flags controlling index data model.
     * @param filter the filter to use with this index.
     * @return A new name index
     * @throws NameIndexStoreException if the new name index cannot be created.
     */
    public static INameIndex createWithFilter(String indexPathname,
                                     IndexStoreDataModelFlags dataModelFlags, INameIndexFilter filter) throws NameIndexStoreException {
        INameIndexStore lnis = LuceneNameIndexStore.create(indexPathname, dataModelFlags);
        return new StandardNameIndex(lnis, filter);
    }

    /**
     * Create an in-memory index.
     *
     * @param dataModelFlags flags controlling the content of the index.
     * @throws NameIndexStoreException if the new name index cannot be created.
     * @return the index;
     */
    public static INameIndex createMemory(IndexStoreDataModelFlags dataModelFlags) throws NameIndexStoreException {
        INameIndexStore lnis = LuceneNameIndexStore.createMemory(dataModelFlags);
        return new StandardNameIndex(lnis, new StandardNameIndexFilter());
    }

    /**
     * Create an in-memory name index.
     * @param dataModelFlags The data model flags for this index.
     * @param filter the filter to be used wth this index
     * @return the index;
     *
     * @throws NameIndexStoreException if the name index cannot be created.
     */
    public static INameIndex createMemory(IndexStoreDataModelFlags dataModelFlags, INameIndexFilter filter)
            throws NameIndexStoreException {
        INameIndexStore lnis = LuceneNameIndexStore.createMemory(dataModelFlags);
        return new StandardNameIndex(lnis, filter);
    }


    /**
     * Open the index instance at the specified path.
     * @param indexPathname The path to the index directory.
     * @return the index;
     * @throws NameIndexStoreException if the index cannot be opened.
     */
    public static INameIndex open(String indexPathname)
            throws NameIndexStoreException {
        INameIndexStore lnis = LuceneNameIndexStore.open(indexPathname);
        return new StandardNameIndex(lnis, new StandardNameIndexFilter());
    }

    /**
     * Open the index instance at the specified path, using the provided filter.
     * @param indexPathname The path to the index directory.
     * @param filter The filter to be used with this index
     * @return the index;
     * @throws NameIndexStoreException if the index cannot be opened.
     */
    public static INameIndex openWithFilter(String indexPathname, INameIndexFilter filter)
            throws NameIndexStoreException {
        INameIndexStore lnis = LuceneNameIndexStore.open(indexPathname);
        return new StandardNameIndex(lnis, filter);
    }

    /**
     * Delete an index.
     *
     * @param indexPathname Full pathname of the index directory.
     * @throws NameIndexStoreException if the index cannot be deleted.
     */
    public static void delete(String indexPathname)
            throws NameIndexStoreException {
        LuceneNameIndexStore.delete(indexPathname);
    }

    /**
     * Generate high recall search keys for a completed name.
     *
     * This method doesn't change name.
     *
     * @return search keys; should never be null
     */
    private static HighRecallKeys generateHighRecallKeys(Name name) throws NameIndexException {
        HighRecallKeys indexKeys = new HighRecallKeys();
        indexKeys.setNormalized(NameStringNormalizer.tokenize(name.getNormalizedData()));
        indexKeys.setCompleted(computeTokens(name.readCompletedDataAlternatives()));
        // Latin-script names get no translation tokens; the translation key stays unset for them.
        if (name.getScript() != ISO15924.Latn) {
            indexKeys.setTranslation(computeTokens(name.readLatnDataAlternatives()));
        }

        // Primary and alternate encodings are both kept, and the bigrams are computed from the two
        // together.
        String[][] dmphKeys = generatePhoneticHighRecallKey(name, false, false);
        String[][] dmphAltKeys = generatePhoneticHighRecallKey(name, false, true);
        indexKeys.setDoubleMetaphone(dmphKeys);
        indexKeys.setAltDoubleMetaphone(dmphAltKeys);
        indexKeys.setBigrams(StringUtils.computeBigramsForDoubleMetaphones(dmphKeys, dmphAltKeys));

        indexKeys.setRealWorldIds(name.getRealWorldIds());

        // Scripts in the native set take initials from the completed native data. Every other
        // script, including Latin, takes them from the Latin data alternatives.
        if (INDEX_NATIVE_INITIALS_SCRIPTS.contains(name.getScript())) {
            String[][] initials = computeInitials(name.readCompletedDataAlternatives(), name.getLanguage());
            indexKeys.setInitials(initials);
        } else {
            // otherwise take the initials from the Latin data alternatives.
            indexKeys.setInitials(computeInitials(name.readLatnDataAlternatives(), name.getLanguage()));
        }
        // Found and derived initialism keys are generated only when data is case-sensitive and the
        // name is an organization, or a person with person initialisms enabled. Otherwise those
        // keys stay unset.
        if (PARAM.caseSensitiveData) {
            if (NEConstants.isORGANIZATION(name.getEntityType()) ||
                    PARAM.doQueryPersonInitialisms && NEConstants.isPERSON(name.getEntityType())) {
                indexKeys.setFoundInitialisms(findInitialisms(name));
                indexKeys.setDerivedInitialisms(deriveInitialisms(name));
            }
        }
        return indexKeys;
    }

    /**
     * call {@link NameStringNormalizer#tokenize} on each of the datas.
     * @param alternatives arbitrary-size list of strings
     * @return list of token lists.
     */
    private static String[][] computeTokens(String[] alternatives) {
        String[][] rv = new String[alternatives.length][];
        for (int i = 0; i < alternatives.length; i++) {
            rv[i] = NameStringNormalizer.tokenize(alternatives[i]);
        }
        return rv;
    }


    private static String[][] computeInitials(String[] alternatives, LanguageCode lang) {
        String[][] rv = new String[alternatives.length][];
        for (int i = 0; i < alternatives.length; i++) {
            List<String> initials = new ArrayList<>();
            for (String latinNameComponent : NameStringNormalizer.tokenize(alternatives[i])) {
                // Empty tokens are skipped so that charAt(0) is always in range.
                if (latinNameComponent.length() > 0) {
                    // Hungarian names may begin with a multi-letter initial, so they take a prefix
                    // rather than a single character.
                    if (lang == LanguageCode.HUNGARIAN) {
                        initials.add(findHunInitials(latinNameComponent));
                    } else {
                        initials.add(Character.toString(latinNameComponent.charAt(0)));
                    }
                }
            }
            // Each inner array is built per alternative, so it may be shorter than the token count
            // when empty tokens were skipped.
            rv[i] = initials.toArray(new String[initials.size()]);
        }
        return rv;
    }

    private static String findHunInitials(String name) {
        // The three-letter prefix is tried before the two-letter one, so the longest multi-letter
        // initial in the set wins. The length checks keep substring in range, and a one-letter
        // name falls through to its single character.
        if (name.length() > 2 &&
                UnigramService.HUN_MULTI_LETTER_INITIALS.contains(name.substring(0, 3))) {
             return name.substring(0, 3);
        } else if (name.length() > 1 &&
            UnigramService.HUN_MULTI_LETTER_INITIALS.contains(name.substring(0, 2))) {
            return name.substring(0, 2);
        } else {
            return Character.toString(name.charAt(0));
        }
    }

    // Find initialisms already in the name, e.g. INS in Ministry of Immigrant and Naturalisation Services
    // ICPO in Interpol ICPO-Interpol
    private static String[] findInitialisms(Name name) {
        List<String> intialisms = new ArrayList<>();

        String original = name.getData();
        String normalized = name.getNormalizedData();
        NormalizationResults nr = new NormalizationResults(original, normalized);
        // these will appear in the same order
        String[] tokens = NameStringNormalizer.tokenizeNoEmpties(normalized);
        Span[] spans = NameStringNormalizer.findTokenSpans(nr);
        // Tokens and spans are matched by index, so both must come from the same normalized text
        // in the same order.
        assert tokens.length == spans.length;
        for (int i = 0; i < spans.length; i++) {
            Span span = spans[i];
            String token = tokens[i];
            if (UnigramService.possibleInitialism(original, span.getStart(), span.getEnd(), name.getLanguage())) {
                // Only spans that possibleInitialism accepts in the original text are kept.
                // Organization and person tokens each use their own length bounds, and every
                // accepted token is stored in lower case.
                if (NEConstants.isORGANIZATION(name.getEntityType()) &&
                        token.length() >= PARAM.minimumOrganizationInitialismLength &&
                        token.length() <= PARAM.maximumOrganizationInitialismLength) {
                    intialisms.add(token.toLowerCase());
                } else {
                    if (PARAM.doQueryPersonInitialisms && NEConstants.isPERSON(name.getEntityType()) &&
                            token.length() >= PARAM.minimumPersonInitialismLength &&
                            token.length() <= PARAM.maximumPersonInitialismLength) {
                        intialisms.add(token.toLowerCase());
                    }
                }
            }
        }

        return intialisms.toArray(new String[intialisms.size()]);
    }

    // Derive initialisms from componant pieces of a long name that would otherwise
    // not match if only searched for by the full name.
    private static String[] deriveInitialisms(Name name) {
        String normalized = name.getNormalizedData();
        // these will appear in the same order
        String[] tokens = NameStringNormalizer.tokenizeNoEmpties(normalized);

        // too few name components to form an initialism
        if (NEConstants.isORGANIZATION(name.getEntityType()) &&
                tokens.length < PARAM.minimumOrganizationInitialismLength ||
                PARAM.doQueryPersonInitialisms && NEConstants.isPERSON(name.getEntityType()) &&
                        tokens.length < PARAM.minimumPersonInitialismLength) {
            return new String [] {};
        }

        List<String> listToReturn = new ArrayList<>();
        // generate two letter combonations of adjacent tokens that might hit,
        // e.g. when a person name is cut off or its parts are combined differently
        if (PARAM.doQueryPersonInitialisms && NEConstants.isPERSON(name.getEntityType())) {
            // Adjacent first-letter pairs are added even when the full initialism is later
            // rejected. For example, "john paul smith" gives "jp" and "ps". Fewer than two tokens
            // gives no pairs.
            for (int tokenNum = 0; tokenNum <= tokens.length - 2; tokenNum++) {
                // tokens[tokenNum + 1] stays in range because the loop stops at length - 2.
                String initialism = tokens[tokenNum].substring(0, 1) + tokens[tokenNum + 1].substring(0, 1);
                listToReturn.add(initialism);
            }
        }

        // don't bother trying to work out initials if there are more non-optional tokens
        // than the maximum initialism length.
        int numberOfAcronymOptionalTokens = 0;  // count them so we can check if all-count-optional-removed is below maximum
        for (String token : tokens) {
            if (InitialSubNameScorer.isAcronymOptional(token)) {
                numberOfAcronymOptionalTokens++;
            }
        }
        // Only tokens that are not acronym-optional count toward the maximum. For example, with an
        // organization maximum of 6, eight tokens of which two are optional gives 6, so derivation
        // continues; nine such tokens returns early.
        if (NEConstants.isORGANIZATION(name.getEntityType()) &&
                (tokens.length - numberOfAcronymOptionalTokens) > PARAM.maximumOrganizationInitialismLength ||
                PARAM.doQueryPersonInitialisms && NEConstants.isPERSON(name.getEntityType()) &&
                        (tokens.length - numberOfAcronymOptionalTokens) > PARAM.maximumPersonInitialismLength) {
            return listToReturn.toArray(new String[listToReturn.size()]);
        }

        String original = name.getData();
        NormalizationResults nr = new NormalizationResults(original, normalized);
        Span[] spans = NameStringNormalizer.findTokenSpans(nr);
        assert tokens.length == spans.length;
        String initialism = "";
        for (int i = 0; i < spans.length; i++) {
            Span span = spans[i];
            String token = tokens[i];
            char c = token.charAt(0);

            // Derivation continues only while every token starts with a lower-case letter. The
            // first token starting with an upper-case letter, digit or other non-lower-case
            // character ends the method, which then returns only the two-letter person pairs built
            // so far.
            if (!Character.isLowerCase(c)) {
                return listToReturn.toArray(new String[listToReturn.size()]);

            } else {

                // stop if this token already is an initialism
                if (NEConstants.isORGANIZATION(name.getEntityType()) &&
                        token.length() >= PARAM.minimumOrganizationInitialismLength &&
                        token.length() <= PARAM.maximumOrganizationInitialismLength &&
                        UnigramService.possibleInitialism(original, span.getStart(), span.getEnd(), name.getLanguage())) {
                    return listToReturn.toArray(new String[listToReturn.size()]);
                }

                initialism += c;
                if (InitialSubNameScorer.isAcronymOptional(token)) {
                    numberOfAcronymOptionalTokens++;
                }
            }
        }
        // Organization bounds are tested first. A person initialism is added only when person
        // initialisms are enabled and its length is within the person bounds; other entity types
        // add nothing.
        if (NEConstants.isORGANIZATION(name.getEntityType()) &&
                initialism.length() >= PARAM.minimumOrganizationInitialismLength &&
                initialism.length() <= PARAM.maximumOrganizationInitialismLength) {
            listToReturn.add(initialism);
        } else {
            if (PARAM.doQueryPersonInitialisms && NEConstants.isPERSON(name.getEntityType()) &&
                    initialism.length() >= PARAM.minimumPersonInitialismLength &&
                    initialism.length() <= PARAM.maximumPersonInitialismLength) {
                listToReturn.add(initialism);
            }
        }

        // add an alternate initialism with the acronym-optional tokens left out
        if (numberOfAcronymOptionalTokens > 0) {
            String initialism2 = "";
            for (int i = 0; i < spans.length; i++) {
                String token = tokens[i];
                char c = token.charAt(0);
                if (!InitialSubNameScorer.isAcronymOptional(token)) {
                    initialism2 += c;
                }
            }
            if (NEConstants.isORGANIZATION(name.getEntityType()) &&
                    initialism2.length() >= PARAM.minimumOrganizationInitialismLength &&
                    initialism2.length() <= PARAM.maximumOrganizationInitialismLength) {
                listToReturn.add(initialism2);
            } else {
                if (PARAM.doQueryPersonInitialisms && NEConstants.isPERSON(name.getEntityType()) &&
                        initialism2.length() >= PARAM.minimumPersonInitialismLength &&
                        initialism2.length() <= PARAM.maximumPersonInitialismLength) {
                    listToReturn.add(initialism2);
                }
            }
        }

        return listToReturn.toArray(new String[listToReturn.size()]);
    }

    /**
     * Generate high recall index keys for a name. The name is completed first.
     *
     * This method doesn't change name.
     * @param name The name to be indexed.
     *
     * @return search keys; should never be null
     * @throws NameIndexException if the keys cannot be computed.
     */
     public static HighRecallKeys generateHighRecallIndexKeys(Name name) throws NameIndexException {
        // The name is completed before keys are built, so the derived data alternatives are
        // available; the caller's name is not modified.
        return generateHighRecallKeys(name.obtainCompletedName());
    }

    /**
     * Create an object full of name-related queries with various bells and whistles
     * that one might use to get high rcl.
     * @param name query name
     * @return object full of precomputed goodies
     * @throws NameIndexException if the keys cannot be computed.
     */
    public static HighRecallKeys generateHighRecallQueryKeys(Name name) throws NameIndexException {
        Name completeName = name.obtainCompletedName();
        LanguageCode lang = completeName.getLanguage();
        int type = completeName.getEntityType();

        // Query keys start from the same base keys as index keys, so both sides are computed
        // alike; the override expansions are then added on top.
        HighRecallKeys queryKeys = generateHighRecallKeys(completeName);

        TokenScoreOverride tokenOverride = TokenScoreOverride.get(null);
        SubNameScoreOverride multiTokenOverride = tokenOverride.getSubNameScoreOverride();
        String[] alternativeCompletions = completeName.readCompletedDataAlternatives();
        // The outer index is the completion alternative and the middle index is the token within
        // it. The innermost array holds that token's override expansions.
        String[][][] overrides = new String[alternativeCompletions.length][][];
        String[][] multiOverrides = new String[alternativeCompletions.length][];
        for (int i = 0; i < alternativeCompletions.length; i++) {
            String[] nameComponents = NameStringNormalizer.tokenize(alternativeCompletions[i]);
            overrides[i] = new String[nameComponents.length][];
            for (int j = 0; j < nameComponents.length; j++) {
                List<String> tokenOverrideList = new ArrayList<>();
                for (OverrideTable.Text<String> text : tokenOverride.expand(nameComponents[j], lang, type)) {
                    // Each expansion is prefixed with its ISO 639-3 language code, so the same
                    // text in different languages gives distinct keys.
                    tokenOverrideList.add(text.getLanguage().ISO639_3() + text.getData());
                }
                overrides[i][j] = tokenOverrideList.toArray(new String[tokenOverrideList.size()]);
            }
            List<String> multiOverrideList = new ArrayList<>();
            for (OverrideTable.Text<String> text : multiTokenOverride.expandSubNames(nameComponents, lang, type)) {
                multiOverrideList.add(text.getLanguage().ISO639_3() + text.getData());
            }
            multiOverrides[i] = multiOverrideList.toArray(new String[multiOverrideList.size()]);
        }
        queryKeys.setTokenOverrides(overrides);
        queryKeys.setMultiTokenOverrides(multiOverrides);
        /*
         * Now, the fullname override expansions.
         */
        FullnameScoreOverride fullnames = FullnameScoreOverride.get(null);
        List<String> fnOverrides = new ArrayList<>();
        // Full-name overrides are looked up on the normalized tokens glued back into a single
        // string, not on each token separately.
        for (OverrideTable.Text<String> extra : fullnames.expand(
                NameStringNormalizer.glueTokens(queryKeys.getNormalized()), lang, type)) {
            fnOverrides.add(extra.getLanguage().ISO639_3() + extra.getData());
        }
        LOG.debug("FullNameOverrides({}) = {}", completeName, fnOverrides);
        queryKeys.setFullNameOverrides(fnOverrides.toArray(new String[fnOverrides.size()]));

        return queryKeys;
    }

    /**
     * Lookup an in-memory collection of Name instances based on a specified query.
     * @param queryName The query name.
     * @param queryNameList A list of Name.
     * @return A list of NameIndexLookupResult instances. If no similar names were found,
     * the list will be empty.
     * @throws NameIndexException if the comparison fails.
     * @deprecated
     */
    @Deprecated
    public static List<NameIndexLookupResult> lookupInList(Name queryName, List<Name> queryNameList) throws NameIndexException {
        List<NameIndexQueryResult> results = queryList(queryName, queryNameList);
        List<NameIndexLookupResult> lookupResults = new ArrayList<>();
        for (NameIndexQueryResult result : results) {
            lookupResults.add(new NameIndexLookupResult(result.getName(), result.getMatchScore()));
        }
        return lookupResults;
    }

    /**
     * Compare a query name to a list. There may be duplicates in the query list and that is OK.
     *
     * @param queryName query name
     * @param queryNameList list of names to compare it to
     * @return list of results.
     * @throws NameIndexException if the comparison fails.
     */
    public static List<NameIndexQueryResult> queryList(Name queryName, List<Name> queryNameList) throws NameIndexException {
        // Try-with-resources closes the filter after each call, so every call builds and releases
        // its own filter.
        try (StandardNameIndexFilter filter = new StandardNameIndexFilter()) {
            return filter.filterCollection(queryName, queryNameList);
        }

    }

    /**
     * Check if the index exists or not.
     * @param indexPathname Full pathname of the index directory.
     * @return true if index exists; false otherwise.
     */
    public static boolean exists(String indexPathname) {
        // Both a missing index and an invalid one report false; any other exception from
        // validation propagates to the caller.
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
     * Complete a name by calculating as many derived fields as possible.
     * @param name The name to be completed.
     * @param forQuery true if the name comes from a query; false otherwise. Not used.
     * @throws NameIndexException if the complete name cannot be computed.
     */
    @Deprecated
    public void completeName(Name name, boolean forQuery) throws NameIndexException {
        StandardNameIndexHelperSingleton.getInstance().completeName(name);
    }

    /**
     * Request double metaphone high recall search keys for a name.
     * @param name The query name.
     * @param forQuery true if the name comes from a query; false otherwise.
     * @param alternate true if alternate keys are to be returned; false otherwise.
     * @return A set (array) of keys; the outer set corresponds to the Latin
     * alternatives; the inner set is tokens.
     */
    public static String[][] generatePhoneticHighRecallKey(Name name, boolean forQuery, boolean alternate) {
        return encodeName(name, forQuery, alternate);
    }

    /**
     * Calculate the primary double metaphone encodings, one key for each non-initial in
     * the name. More precisely a non-initial is any token not detected as an initial
     * by {@link UnigramService#isInitial(String, Name)}.
     *
     * @param name a name, presumably in Latin, at least with a Latin translation.
     * @param forQuery true if this is for a query name.
     *
     * @return a set (array) of keys; the outer set corresponds to
     * the Latin alternatives; the inner set is tokens.
     */
    public static String[][] generatePhoneticHighRecallKey(Name name, boolean forQuery) {
        return generatePhoneticHighRecallKey(name, forQuery, false);
    }

    /**
     * Request double metaphone high recall search keys for a name.
     * @param name The query name.
     * @param forQuery true if the name comes from a query; false otherwise.
     * @param alternate true if alternate keys are to be returned; false otherwise.
     * @return A set (array) of keys; the outer set corresponds to the Latin
     * alternatives; the inner set is tokens.
     */
    public static String[][] encodeName(Name name, boolean forQuery, boolean alternate) {
        List<String[]> rv = new ArrayList<>();
        LanguageCode lang = name.getLanguage();
        // There is one outer entry per Latin data alternative, in the same order as the
        // alternatives.
        for (String latn : name.readLatnDataAlternatives()) {
            String tx = MetaphoneEncoder.postprocessLatin(latn, lang);
            List<String> encodeds = new ArrayList<>();
            // The text is trimmed before tokenizing. Tokens judged to be initials are skipped and
            // null encodings are dropped, so an inner array can be shorter than the token count,
            // or empty.
            for (String tok : NameStringNormalizer.tokenize(tx.trim())) {
                if (!UnigramService.isInitial(tok, name)) {
                    String encoded = MetaphoneEncoder.encode(tok, alternate);
                    if (encoded != null) {
                        encodeds.add(encoded);
                    }
                }
            }
            rv.add(encodeds.toArray(new String[encodeds.size()]));
        }
        return rv.toArray(new String[rv.size()][]);
    }

    /**
     * Do primary doublemetaphone encoding on a name.
     * @param name A name
     * @param forQuery true if it's a query name, false if it's one to go in the index
     * @return A set (array) of keys; the outer set corresponds to the Latin
     * alternatives; the inner set is tokens.
     */
    public static String[][] encodeName(Name name, boolean forQuery) {
        return encodeName(name, forQuery, false);
    }

    @Override
    public void close() throws NameIndexException {
        // Both store and filter may be null, so each is checked before it is closed.
        if (store != null) {
            store.close();
        }
        if (filter != null) {
            filter.close();
        }
        // isClosed is set only after both closes return; if either close throws, the flag stays
        // false.
        isClosed = true;
    }

    @Override
    protected void finalize() throws Throwable {
        // Close the index if it is garbage collected without having been closed.
        try {
            // Finalization closes the index only when close() was never called, so an index that
            // was already closed is not closed a second time.
            if (!isClosed) {
                LOG.debug("GCing an unclosed StandardNameIndex(store: {}).\n" +
                        "         Closing this one, but any instances which are not " +
                        "finalized before GC are leaking native resources.\n",
                        store == null ? "null" : store.toString());
                this.close();
            }
        } finally {
            // super.finalize() runs even when close() throws.
            super.finalize();
        }
    }

    /**
     * Return the data model flags associated with the index.
     * @return Data model flags.
     */
    @Override
    public IndexStoreDataModelFlags getDataModelFlags() {
        // Each call wraps the store's flags in a new IndexStoreDataModelFlags object.
        return new IndexStoreDataModelFlags(store.getDataModelFlags());
    }

    public INameIndexFilter getFilter() {
        return filter;
    }

    /**
     * This setter is final because the constructor calls it; a subclass override would otherwise
     * run before the subclass is initialized.
     */
    final public void setFilter(INameIndexFilter filter) {
        this.filter = filter;
    }

    /**
     * If you're using this you are skipping both the normalization and completion phases.
     * @return the store.
     * @deprecated
     */
    @Deprecated
    public INameIndexStore getStore() {
        return store;
    }

    @Override
    public INameIndexSession openSession() throws NameIndexException {
        NameIndexSession nis = new NameIndexSession(this);
        return nis;
    }

    private static String[] concatenate(String [] a, String [] b) {
        String [] rv = new String[a.length + b.length];
        int i = 0;
        for (String x : a) {
            rv[i++] = x;
        }
        for (String y : b) {
            rv[i++] = y;
        }
        // Both arrays are copied in order, a first and then b, so every slot is filled.
        assert i == a.length + b.length;
        return rv;
    }
}
