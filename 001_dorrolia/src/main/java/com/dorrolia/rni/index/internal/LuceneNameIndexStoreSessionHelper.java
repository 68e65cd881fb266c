/*
 * Turns names and entities into Lucene documents, and name queries into Lucene queries.
 * deriveFieldsForName completes a name and generates its high-recall keys. It then emits one
 * FieldSpec per indexed value, and deriveDocForName copies those specs into a Document. On the
 * query side, buildQuerySpec joins buildQueryClauses (scoring clauses from the query's own keys)
 * with buildFilterClauses (must-clauses on the whole-name fields) into a QuerySpec tree.
 * buildQuery or buildOldQuery then turn that tree into a Lucene Query by applying a
 * LuceneQueryVisitor. All switches and boosts come from the static PARAM set, while the instance's
 * indexStoreFlags decides whether entities and name extras are indexed.
 */
package com.dorrolia.rni.index.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.rni.index.HighRecallKeys;
import com.dorrolia.rni.index.IndexStoreDataModelFlags;
import com.dorrolia.rni.index.InvalidIndexStorageException;
import com.dorrolia.rni.index.NameIndexException;
import com.dorrolia.rni.index.NameIndexQuery;
import com.dorrolia.rni.index.NameIndexStoreException;
import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.rni.index.StandardNameIndex;
import com.dorrolia.rni.index.SupportedDomainPairs;
import com.dorrolia.rni.index.internal.QueryVisitor.ClauseSpec;
import com.dorrolia.rni.match.Entity;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.internal.UnigramService;
import com.dorrolia.shaded.org.apache.lucene.document.Document;
import com.dorrolia.shaded.org.apache.lucene.document.Field;
import com.dorrolia.shaded.org.apache.lucene.document.FieldType;
import com.dorrolia.shaded.org.apache.lucene.index.Term;
import com.dorrolia.shaded.org.apache.lucene.search.Query;
import com.dorrolia.shaded.org.apache.lucene.search.Sort;
import com.dorrolia.shaded.org.apache.lucene.search.SortField;
import com.dorrolia.shaded.org.apache.lucene.search.TermQuery;
import com.dorrolia.shaded.org.apache.lucene.util.BytesRef;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;
import com.dorrolia.util.TextDomain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Some common pieces of NameIndexStoreSession that use Lucene.
 * 
 */
public class LuceneNameIndexStoreSessionHelper {

    private static final Logger LOG = LoggerFactory.getLogger(LuceneNameIndexStoreSessionHelper.class);

    // Number of keys to compute for each name.
    private static final int NUMBER_OF_STORED_ALTERNATIVES = IndexFields.NAME_INDEX_FIELDS.length;

    /**
     * Settings read once from the parameter profile through setUp; they are reached only through
     * the static PARAM instance below, so every helper and every static query builder sees the
     * same values.
     */
    public static class Params extends StaticParameterSet {
        boolean debuggableIndex;
        boolean doQueryBigrams;
        boolean doQueryCompleted;
        boolean doQueryFullnameOverrides;
        boolean doQueryGlued;
        boolean doQueryRealWorldIds;
        boolean doQueryRegionOfOrigin;
        boolean doQueryIndexKeys;
        boolean doQueryFuzzy;
        boolean doQueryPhrase;
        boolean doQueryInitials;
        boolean doQueryNormalized;
        boolean doQueryTokenOverrides;
        boolean doQueryTranslated;
        boolean doStripHyphensFirstPass;
        boolean doQueryPersonInitialisms;

        /**
         * Languages whose queries use every key alternative in the metaphone dismax; for any other
         * language only the first alternative is queried.
         */
        Set<LanguageCode> queryAlternativeOriginLanguages;

        float nameGluedQueryBoost;
        float nameRealWorldIdQueryBoost;
        float nameBigramQueryBoost;
        float nameInitialQueryBoost;
        float nameDoubleMetaphoneQueryBoost;
        int maxIdentifierEditDistance;
        float nameRegionOfOriginQueryBoost;
        boolean allLanguageSupport;

        @Override
        protected void setUp() {
            // The order matters: engEngFastMode is checked after doQueryInitials and
            // doQueryIndexKeys are read, so it can force both off; moving that check earlier would
            // let these reads overwrite it.
            debuggableIndex = getBoolean("debuggableIndex");
            doQueryBigrams = getBoolean("doQueryBigrams");
            doQueryCompleted = getBoolean("doQueryCompleted");
            doQueryFullnameOverrides = getBoolean("doQueryFullnameOverrides");
            doQueryGlued = getBoolean("doQueryGlued");
            doQueryRealWorldIds = getBoolean("doQueryRealWorldIds");
            doQueryRegionOfOrigin = getBoolean("doQueryRegionOfOrigin");
            doQueryIndexKeys = getBoolean("doQueryIndexKeys");
            doQueryFuzzy = getBoolean("doQueryFuzzy");
            doQueryPhrase = getBoolean("doQueryPhrase");
            doQueryInitials = getBoolean("doQueryInitials");
            doQueryNormalized = getBoolean("doQueryNormalized");
            doQueryTokenOverrides = getBoolean("doQueryTokenOverrides");
            doQueryTranslated = getBoolean("doQueryTranslated");
            doQueryPersonInitialisms = getBoolean("doQueryPersonInitialisms");

            queryAlternativeOriginLanguages = getLanguageSet("queryAlternativeOriginLanguages");

            doStripHyphensFirstPass = getBoolean("doStripHyphensFirstPass");

            // Scale factor applied to every configured query boost.
            final float boostFactor = (float) 1.2;

            nameGluedQueryBoost = boostFactor * (float) getDouble("nameGluedQueryBoost", 1e-99,
                                                                                          1e99,
                                                                                          0.538, 10);
            nameRealWorldIdQueryBoost = boostFactor * (float) getDouble("nameRealWorldIdQueryBoost", 1e-99,
                                                                                                     1e99,
                                                                                                     35.0, 100);
            nameBigramQueryBoost = boostFactor * (float) getDouble("nameBigramQueryBoost", 1e-99,
                                                                                           1e99,
                                                                                           0.776, 10);
            nameDoubleMetaphoneQueryBoost = boostFactor * (float) getDouble("nameDoubleMetaphoneQueryBoost", 1e-99,
                                                                                                                1e99,
                                                                                                                0.675, 10);
            nameInitialQueryBoost = boostFactor * (float) getDouble("nameInitialQueryBoost", 1e-99,
                                                                                            1e99,
                                                                                            0.149, 10);
            nameRegionOfOriginQueryBoost = boostFactor * (float) getDouble("nameRegionOfOriginQueryBoost", 1e-99,
                                                                                                            1e99,
                                                                                                            0.1, 10);

            // Edit distance handed to the fuzzy queries built for identifier-type names in
            // buildQueryClauses; it does not affect the fuzzy metaphone clauses, which derive
            // their own distance from token length.
            maxIdentifierEditDistance = getInt("maxIdentifierEditDistance", 0);
            // Fast mode switches off the initials and initialism clauses and every metaphone
            // index-key clause, whatever doQueryInitials and doQueryIndexKeys were set to.
            if (getBoolean("engEngFastMode")) {
                doQueryInitials = false;
                doQueryIndexKeys = false;         
            }
            allLanguageSupport = getBoolean("allLanguageSupport");
        }
    }

    /**
     * Loaded once when the class initializes and shared by all instances and all static methods
     * here, so index-time and query-time code read the same switches.
     */
    private static final Params PARAM = ParameterProfile.getStaticParameterSet(Params.class);

    /**
     * Decides whether deriveDocForEntity may run and whether a name's extra text gets its own
     * field.
     */
    private final IndexStoreDataModelFlags indexStoreFlags;

    /**
     * @param indexStoreFlags tells whether entities are indexed
     */
    public LuceneNameIndexStoreSessionHelper(IndexStoreDataModelFlags indexStoreFlags) {
        this.indexStoreFlags = indexStoreFlags;
    }

    /**
     * With debuggableIndex set, the debugging variant of the field type is used; addFieldSpecToDoc
     * makes the same choice, so both paths write a field with the same type choice.
     */
    private static void addField(Document doc, IndexFields fieldId, String value) {
        FieldType ft = PARAM.debuggableIndex ? fieldId.debuggingFieldType() : fieldId.fieldType();
        doc.add(new Field(fieldId.fieldName(), value, ft));
    }

    private static void addField(Document doc, FieldSpec f) {
        addFieldSpecToDoc(doc, f, f.getField().fieldName());
    }

    /**
     * Add a field spec to a document under a given field name. This allows versioning of the uid.
     * 
     * @param doc The document to add the field to
     * @param spec The field spec object containing the data
     * @param fieldName The name of the field. This *may* include a version suffix.
     */
    static void addFieldSpecToDoc(Document doc, FieldSpec spec, String fieldName) {
        // The field's isBinary flag picks which value of the spec is written, so a spec must carry
        // the value matching its field's kind, for example the stored name that deriveNameFromDoc
        // later reads back as binary.
        IndexFields field = spec.getField();
        FieldType type = PARAM.debuggableIndex ? field.debuggingFieldType() : field.fieldType();
        if (field.isBinary()) {
            doc.add(new Field(fieldName,
                    spec.getBinaryValue(), type));
        } else {
            doc.add(new Field(fieldName,
                    spec.getStringValue(), type));
        }
    }

    /**
     * These two overloads only collect FieldSpecs. That lets deriveFieldsForName return the values
     * without a Document, and deriveDocForName converts them afterwards.
     */
    private static void addField(Collection<FieldSpec> pairs, IndexFields field, String value) {
        pairs.add(new FieldSpec(field, value));
    }

    private static void addField(Collection<FieldSpec> pairs, IndexFields field, byte[] value) {
        pairs.add(new FieldSpec(field, value));
    }

    /**
     * @param entity an entity
     * @return a document representing it
     * @throws NameIndexStoreException if there's an index error
     * @throws InvalidIndexStorageException if we are not storing entitys.
     */
    Document deriveDocForEntity(Entity entity) throws NameIndexStoreException,
            InvalidIndexStorageException {
        // The check comes before any field is built, so a store that does not keep entities gets
        // the exception and no partial document.
        if (!indexStoreFlags.isStoringEntities()) {
            throw new InvalidIndexStorageException(
                    "addEntity call on index that does not store entities.");
        }
        Document doc = new Document();
        addField(doc, IndexFields.ENTITY_KEY_FIELD, entity.getUID());
        addField(doc, IndexFields.ENTITY_TYPE_FIELD, Integer.toString(entity.getEntityType()));
        // The data field is written only when the entity has associated data; deriveEntityFromDoc
        // treats a missing value as no data.
        if (null != entity.getAssociatedData()) {
            addField(doc, IndexFields.ENTITY_DATA_FIELD, entity.getAssociatedData());
        }
        return doc;
    }

    /**
     * @param name a name
     * @return The document.
     * @throws NameIndexStoreException if we're unable to derive the keys
     */
    public Document deriveDocForName(Name name) throws NameIndexStoreException {
        Document doc = new Document();
        for (FieldSpec f : deriveFieldsForName(name)) {
            addField(doc, f);
        }
        return doc;
    }

    /**
     * @param name a name
     * @return The Fields.
     * @throws NameIndexStoreException if we're unable to derive the keys
     */
    public Collection<FieldSpec> deriveFieldsForName(Name name) throws NameIndexStoreException {
        // The name is replaced by its completed form before keys are generated, so the serialized
        // name, completed data and all keys below come from the completed name. A
        // NameIndexException from either step is rethrown wrapped in NameIndexStoreException.
        HighRecallKeys keys;
        try {
            name = name.obtainCompletedName();
            keys = StandardNameIndex.generateHighRecallIndexKeys(name);
        } catch (NameIndexException e) {
            throw new NameIndexStoreException(e);
        }
        Collection<FieldSpec> doc = new ArrayList<>();

        // Stores the serialized completed name; deriveNameFromDoc reads it back, so this field
        // must stay present in every name document.
        addField(doc, IndexFields.NAME_STORE, name.serialize());

        String[][] dmph = keys.getDoubleMetaphone();
        // For Japanese, double-metaphone row i goes to NAME_INDEX_FIELDS[i]. For other languages
        // only the first regular key goes to field 0, and the first alternate key goes to field 1.
        // Example: regular {"SM","JN"} and an identical alternate give only field 0, while
        // alternate {"SM","KN"} also fills field 1.
        if (name.getLanguage() == LanguageCode.JAPANESE) {
            for (int i = 0; i < dmph.length; i++) {
                addField(doc,
                        IndexFields.NAME_INDEX_FIELDS[i],
                        NameStringNormalizer.glueTokens(dmph[i]));
            }
        } else {
            if (dmph.length > 0) {
                addField(doc,
                        IndexFields.NAME_INDEX_FIELDS[0],
                        NameStringNormalizer.glueTokens(dmph[0]));
            }
            String[][] altDmph = keys.getAltDoubleMetaphone();
            if (altDmph.length > 0) {
                if (dmph.length == 0 || !sameTokens(dmph[0], altDmph[0])) {
                    addField(doc,
                            IndexFields.NAME_INDEX_FIELDS[1],
                            NameStringNormalizer.glueTokens(altDmph[0]));
                }
            }
        }

        // An empty normalized form falls back to the raw name data, so the normalized field always
        // receives some text.
        String normalizedData = name.getNormalizedData();
        if (normalizedData.isEmpty()) {
            normalizedData = name.getData();
        }
        // Hyphen stripping here follows doStripHyphensFirstPass, and the completed-data field
        // below gets the same treatment, so both fields agree in form.
        addField(
                doc,
                IndexFields.NORMALIZED_DATA_FIELD,
                PARAM.doStripHyphensFirstPass
                ? NameStringNormalizer.removeHyphens(normalizedData)
                : normalizedData);
        // The override key is the ISO 639-3 code of the name's language, directly followed by the
        // glued normalized tokens, so the same tokens in different languages give different keys.
        addField(
                doc,
                IndexFields.FULLNAME_OVERRIDES_FIELD,
                name.getLanguage().ISO639_3() + NameStringNormalizer.glueTokens(keys.getNormalized()));
        // Tokens are joined with no separator, e.g. {"john","smith"} becomes "johnsmith";
        // buildQueryClauses joins the query's normalized tokens the same way for the glued clause.
        addField(doc,
                IndexFields.FULLNAME_GLUED_FIELD,
                String.join("", keys.getNormalized()));

        // Each real-world id becomes a separate value of the same field, so a query id matches any
        // one of them.
        for (String id : keys.getRealWorldIds()) {
            addField(doc, IndexFields.REAL_WORLD_ID_FIELD, id);
        }

        // same thing here
        addField(doc, IndexFields.COMPLETED_DATA_FIELD, PARAM.doStripHyphensFirstPass
                                                        ? NameStringNormalizer.removeHyphens(name.getCompletedData())
                                                        : name.getCompletedData());

        // The translation may be null or contain null rows; both are skipped, and each token of
        // every remaining alternative is added as its own value.
        if (keys.getTranslation() != null) {
            String[][] latnDataAlternatives = keys.getTranslation();
            for (String[] latnDataAlternative : latnDataAlternatives) {
                if (latnDataAlternative != null) {
                    for (String aLatnDataAlternative : latnDataAlternative) {
                        addField(doc, IndexFields.TRANSLATED_DATA_FIELD, aLatnDataAlternative);
                    }
                }
            }
        }

        // Unlike the full-name override key, the completed tokens are glued here with the language
        // code passed as a second argument to glueTokens.
        addField(doc,
                IndexFields.TOKEN_OVERRIDES_FIELD,
                NameStringNormalizer.glueTokens(keys.getCompleted(), name.getLanguage().ISO639_3()));
        // The raw data is kept so allLanguageSupport queries, and queries with no completed
        // tokens, can still match on the original text.
        addField(doc, IndexFields.ORIGINAL_NAME_FIELD, name.getData());

        String[] keyBigramsText = keys.getBigrams();
        if (keyBigramsText.length > 0) {
            addField(doc, IndexFields.KEY_BIGRAMS_FIELD,
                    NameStringNormalizer.glueTokens(keyBigramsText));
        }

        // Initials fields are written only for scripts in INITIALS_SCRIPTS. Found initials are
        // padded with "0" up to the normalized token count, e.g. normalized {"j","smith"} gives
        // found ["j"] padded to ["j","0"]. Nothing is padded or written when no token is an
        // initial.
        if (supportsInitials(name)) {
            addField(doc, IndexFields.DERIVED_INITIALS_FIELD,
                    NameStringNormalizer.glueTokens(keys.getInitials()));
            List<String> foundInitials = findInitials(keys.getNormalized(), name.getLanguage());
            if (foundInitials.size() > 0) {
                while (foundInitials.size() < keys.getNormalized().length) {
                    foundInitials.add("0"); // keep the padding consistent
                }
                addField(doc, IndexFields.FOUND_INITIALS_FIELD,
                        NameStringNormalizer.glueTokens(foundInitials.toArray(new String[foundInitials.size()])));
            }
        }

        // Found and derived initialisms go to separate fields; the query side crosses them,
        // matching its derived initialisms against this found-initialism field and vice versa.
        String[] foundInitialisms = keys.getFoundInitialisms();
        if (foundInitialisms.length > 0) {
            addField(doc, IndexFields.INDEX_INITIALISM_FIELD,
                    NameStringNormalizer.glueTokens(foundInitialisms));
        }
        String[] derivedInitialisms = keys.getDerivedInitialisms();
        if (derivedInitialisms.length > 0) {
            addField(doc, IndexFields.QUERY_INITIALISM_FIELD,
                    NameStringNormalizer.glueTokens(derivedInitialisms));
        }

        // The following fields are not flattened names. Matching on them is valid for a whole name block.
        addField(doc, IndexFields.NAME_KEY_FIELD, name.getUID());
        // These whole-name fields are what buildFilterClauses and addDomainQuery require with
        // must-clauses, so their value formats (ISO 639-3 codes, script enum names, decimal entity
        // type) must match those builders.
        addField(doc, IndexFields.NAME_LANGUAGE_FIELD, name.getLanguage().ISO639_3());
        addField(doc, IndexFields.NAME_SCRIPT_FIELD, name.getScript().name());
        addField(doc, IndexFields.NAME_ORIGIN_LANGUAGE_FIELD, name.getLanguageOfOrigin().ISO639_3());
        addField(doc, IndexFields.NAME_TYPE_FIELD, Integer.toString(name.getEntityType()));
        // The region is indexed only when non-null and non-empty, the same condition
        // buildQueryClauses uses before querying it.
        if (name.getRegionOfOrigin() != null && !name.getRegionOfOrigin().isEmpty()) {
            addField(doc, IndexFields.NAME_REGION_OF_ORIGIN_FIELD, name.getRegionOfOrigin());
        }
        // Extra text is indexed only when non-empty and when the store flags ask for it.
        if (name.getExtra().length() != 0 && indexStoreFlags.isIndexingNameExtra()) {
            addField(doc, IndexFields.NAME_EXTRA_FIELD, name.getExtra());
        }
        // Only primary names get this field, with the value "true"; non-primary names lack it, so
        // the primary filter matches primary names alone.
        if (name.isPrimary()) {
            addField(doc, IndexFields.NAME_PRIMARY_FIELD, "true");
        }
        // Names with an empty entity UID get no entity-UID field, so an entity-UID filter cannot
        // match them.
        if (name.getEntityUID().length() != 0) {
            addField(doc, IndexFields.NAME_ENTITY_UID_FIELD, name.getEntityUID());
        }
        return doc;
    }

    /**
     * Wraps the value in a boosted FieldSpec before handing it to QueryUtils as an optional
     * clause.
     */
    private static void addShouldClause(List<ClauseSpec> clauses, IndexFields field, String value, float boost) {
        QueryUtils.addShouldClause(clauses, new FieldSpec(field, value, boost));
    }

    /**
     * Builds no Lucene object itself: the anonymous QuerySpec hands its disjuncts and tie-breaker
     * to whichever visitor is applied, so the same tree can be rendered by LuceneQueryVisitor or
     * another visitor. Every caller here passes 0 as tie-breaker.
     */
    private static QuerySpec makeDisjunctionMaxQuery(final Collection<QuerySpec> disjuncts,
            final float tieBreakerMultiplier) {
        return new QuerySpec(false) {
            @Override
            public <T> T accept(QueryVisitor<T> qv) {
                return qv.disjunctionMaxQuery(this, disjuncts, tieBreakerMultiplier);
            }
        };
    }

    /**
     * Initials are handled only for scripts listed in UnigramService.INITIALS_SCRIPTS; other
     * scripts skip both the indexed and the queried initials.
     */
    private static boolean supportsInitials(Name name) {

        return UnigramService.INITIALS_SCRIPTS.contains(name.getScript());
    }

    /**
     * Keeps the initials in token order and keeps duplicates, which the index side relies on when
     * padding the list to the token count.
     */
    private static List<String> findInitials(String[] queryTokens, LanguageCode lang) {

        List<String> inits = new ArrayList<>();
        for (String token : queryTokens) {
            if (isInitial(token, lang)) {
                inits.add(token);
            }
        }
        return inits;
    }

    /**
     * A one-character token is always an initial. A longer token counts only for Hungarian, and
     * only when listed in HUN_MULTI_LETTER_INITIALS. An empty token is never an initial.
     */
    private static boolean isInitial(String token, LanguageCode lang) {
        return (token.length() == 1)
               || (token.length() > 1
                   && lang == LanguageCode.HUNGARIAN
                   && UnigramService.HUN_MULTI_LETTER_INITIALS.contains(token));
    }

    /**
     * Dumb array comparison.
     * 
     * @param x one array of strings
     * @param y another array of strings
     * @return true if they are the same by value. False otherwise.
     */
    private static boolean sameTokens(String[] x, String[] y) {
        // Lengths are compared first; elements are then compared from the end with equals. The
        // result matches Arrays.equals for non-null elements, while a null element in x throws.
        if (x.length != y.length) {
            return false;
        }
        for (int i = x.length - 1; i >= 0; i--) {
            if (!x[i].equals(y[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param query an original style query.
     * @return a query for use with Lucene
     * @throws NameIndexStoreException if we're unable to generate keys.
     */
    public Query buildQuery(NameIndexQuery query) throws NameIndexStoreException {

        // Passes the query's computeMaximumNamesToConsider(-1) result to the visitor's
        // constructor; buildOldQuery builds the same spec but applies a visitor made with no
        // arguments.
        return buildQuerySpec(query).accept(new LuceneQueryVisitor(query.computeMaximumNamesToConsider(-1)));
    }

    /**
     * @param query an original style query.
     * @return a query for use with Lucene
     * @throws NameIndexStoreException if we're unable to generate keys.
     */
    public Query buildOldQuery(NameIndexQuery query) throws NameIndexStoreException {
        return buildQuerySpec(query).accept(new LuceneQueryVisitor());
    }

    /**
     * @param query an original style query.
     * @return a query for use with Lucene
     * @throws NameIndexStoreException if we're unable to generate keys.
     */
    public QuerySpec buildQuerySpec(NameIndexQuery query) throws NameIndexStoreException {

        // When the query tests name data, scoring clauses are built and all filter clauses are
        // attached as one filter clause holding a boolean query over them. Otherwise only filter
        // constraints are returned, even if that list is empty.
        if (query.isTestNameData()) {
            List<ClauseSpec> queryClauses = buildQueryClauses(query);
            List<ClauseSpec> filterClauses = buildFilterClauses(query);
    
            if (filterClauses.size() != 0) {
                QueryUtils.addFilterClause(queryClauses, QueryUtils.makeBooleanQuery(filterClauses));
            }
    
            return QueryUtils.makeBooleanRootQuery(queryClauses, 1);
        }
        // Only supply filter constraints
        return QueryUtils.makeBooleanQuery(buildFilterClauses(query));
    }

    /**
     * Collects optional clauses in a fixed order: bigrams, normalized tokens, completed tokens
     * with overrides, full-name overrides, glued name, real-world ids, region, initials and
     * initialisms, then the metaphone dismax. Each group depends on its own PARAM switch.
     */
    private static List<ClauseSpec> buildQueryClauses(NameIndexQuery query) throws NameIndexStoreException {
        List<ClauseSpec> clauses = new ArrayList<>();

        HighRecallKeys queryKeys = generateHighRecallKeys(query);

        boolean domainSupported = SupportedDomainPairs.isScriptLanguageSupported(
                query.getName().getScript(),
                query.getName().getLanguage());

        // Bigram clauses are grouped into one subquery instead of being added one by one; empty
        // bigram strings are skipped.
        if (PARAM.doQueryBigrams) {
            // TODO: deal with variations in bigram tokenizing
            String[] bitokens = queryKeys.getBigrams();
            List<QuerySpec> specs = new ArrayList<>();
            for (String bitoken : bitokens) {
                if (bitoken.length() > 0) {
                    QueryUtils.addQuerySpec(specs, IndexFields.KEY_BIGRAMS_FIELD, bitoken, PARAM.nameBigramQueryBoost);
                }
            }
            QueryUtils.addShouldClausesAsSubQuery(clauses, specs);
        }

        String[] normalizedTokens = queryKeys.getNormalized();
        int entityType = query.getName().getEntityType();
        if (PARAM.doQueryNormalized) {
            String[] normToks = normalizedTokens;
            // A single empty normalized token means the keys held no normalized form, so the raw
            // data is tokenized instead, e.g. raw "Acme 42" yields the tokens from
            // NameStringNormalizer.tokenize.
            if (normToks.length == 1 && normToks[0].isEmpty()) {
                // Just in case somebody fed in normalized data
                normToks = NameStringNormalizer.tokenize(query.getName().getData());
            }
            // TODO: code the tokens against the documents for generically valid codes.
            if (NEConstants.isIDENTIFIER(entityType)) {
                // For identifier entity types each non-empty token becomes a fuzzy query on the
                // normalized field, allowing up to maxIdentifierEditDistance edits.
                for (final String normTok : normToks) {
                    if (normTok.length() > 0) {
                        QueryUtils.addShouldClause(clauses, new QuerySpec(true) {
                            @Override
                            public <T> T accept(QueryVisitor<T> qv) {
                                return qv.fuzzyQuery(
                                        this, IndexFields.NORMALIZED_DATA_FIELD, normTok,
                                        PARAM.maxIdentifierEditDistance);
                            }
                        });
                    }
                }
            } else if (!Arrays.equals(normToks, queryKeys.getCompleted())) {
                for (String normTok : normToks) {
                    if (normTok.length() > 0) {
                        QueryUtils.addShouldClause(clauses, IndexFields.NORMALIZED_DATA_FIELD, normTok);
                    }
                }
            }
        }

        addCompletedNameAndTokenOverrides(clauses, queryKeys, query.getName(), domainSupported);

        addFullNameOverrides(clauses, queryKeys);

        if (PARAM.doQueryGlued) {
            // Matches the indexed glued field, which joins the same normalized tokens without a
            // separator.
            addShouldClause(clauses, IndexFields.FULLNAME_GLUED_FIELD, String.join("", queryKeys.getNormalized()), PARAM.nameGluedQueryBoost);
        }

        if (PARAM.doQueryRealWorldIds) {
            for (String id : queryKeys.getRealWorldIds()) {
                addShouldClause(clauses, IndexFields.REAL_WORLD_ID_FIELD, id, PARAM.nameRealWorldIdQueryBoost);
            }
        }

        // Region is queried only when switched on and the query name has a non-empty region,
        // mirroring the indexing condition.
        if (PARAM.doQueryRegionOfOrigin && query.getName().getRegionOfOrigin() != null && !query.getName().getRegionOfOrigin().isEmpty()) {
            addShouldClause(clauses, IndexFields.NAME_REGION_OF_ORIGIN_FIELD, query.getName().getRegionOfOrigin(), PARAM.nameRegionOfOriginQueryBoost);
        }

        // Initials are matched crosswise. The query's found initials are matched against
        // documents' derived initials, so "j" can match "John". The query's derived initials that
        // are not also found initials are matched against documents' found initials with a fixed
        // 0.6 boost.
        if (PARAM.doQueryInitials) {
            if (supportsInitials(query.getName())) {
                List<String> foundInitials = findInitials(normalizedTokens, query.getName().getLanguage());
                List<QuerySpec> specs = new ArrayList<>();
                for (String init : foundInitials) {
                    QueryUtils.addQuerySpec(specs, IndexFields.DERIVED_INITIALS_FIELD, init, PARAM.nameInitialQueryBoost);
                }
                QueryUtils.addShouldClausesIndividually(clauses, specs);
                String[] derivedInitials = queryKeys.getInitials();
                specs = new ArrayList<>();
                for (String init : derivedInitials) {
                    if (!foundInitials.contains(init)) {
                        QueryUtils.addQuerySpec(specs, IndexFields.FOUND_INITIALS_FIELD, init, 0.6f);
                    }
                }
                QueryUtils.addShouldClausesAsSubQuery(clauses, specs);
            }

            // Initialisms sit inside the doQueryInitials switch, so fast mode also disables them.
            // Organizations always use them, and persons only with doQueryPersonInitialisms.
            // Derived and found initialisms are matched against the opposite indexed field.
            if (NEConstants.isORGANIZATION(query.getName().getEntityType())
                || (PARAM.doQueryPersonInitialisms && NEConstants.isPERSON(query.getName().getEntityType()))) {
                for (String initialism : queryKeys.getDerivedInitialisms()) {
                    QueryUtils.addShouldClause(clauses, IndexFields.INDEX_INITIALISM_FIELD, initialism);
                }
                for (String initialism : queryKeys.getFoundInitialisms()) {
                    QueryUtils.addShouldClause(clauses, IndexFields.QUERY_INITIALISM_FIELD, initialism);
                }
            }
        }

        //the multiple metaphone keys only apply when we have foreign origin language, so check for that here:
        int nAlts = 1;
        // Only languages listed in queryAlternativeOriginLanguages use all key alternatives, via
        // countAlternatives; every other query uses alternative 0, so the metaphone arrays need at
        // least nAlts rows.
        if (PARAM.queryAlternativeOriginLanguages.contains(query.getName().getLanguage())) {
            nAlts = queryKeys.countAlternatives();
        }

        //Metaphone keys are computed from transliterated names, so only query there where that is known to be useful.
        if (domainSupported) {
            // models each query alternative separately, but each alternative including multiple metaphone keys as dismax group
            Collection<QuerySpec> caseQueries = new ArrayList<>();
            // Builds one boolean subquery per pairing of query alternative and stored field. For
            // example, 2 alternatives and 3 stored fields give 6 subqueries. They are then
            // combined in a dismax with tie-breaker 0 so the pairings are alternatives, not
            // summed.
            for (int queryIndex = 0; queryIndex < nAlts; queryIndex++) {
                for (int storedIndex = 0; storedIndex < NUMBER_OF_STORED_ALTERNATIVES; storedIndex++) {
                    List<ClauseSpec> subClauses = new ArrayList<>();
                    extendQueryWithAlternatives(subClauses, queryKeys, queryIndex, storedIndex);
                    caseQueries.add(QueryUtils.makeBooleanQuery(subClauses));
                }
            }
            QueryUtils.addShouldClause(clauses, makeDisjunctionMaxQuery(caseQueries, 0f));
        }
        return clauses;
    }

    /**
     * Only metaphone tokens feed each pairing; the completed name is deliberately left out here.
     */
    private static void extendQueryWithAlternatives(List<ClauseSpec> clauses, HighRecallKeys queryKeys, int queryIndex, int storedIndex) {
        extendQueryWithDMPHTokens(clauses, queryKeys, queryIndex, storedIndex);
        // if we want to do fuzzy matching on normalized data, we'd need to do it unfielded
        // do not use the completed name
    }

    /**
     * Each full-name override key becomes its own optional term clause on the overrides field;
     * nothing is added when the switch is off.
     */
    private static void addFullNameOverrides(List<ClauseSpec> clauses, HighRecallKeys queryKeys) {
        if (!PARAM.doQueryFullnameOverrides) {
            return;
        }
        String[] fullnameOverrides = queryKeys.getFullNameOverrides();
        for (String fullnameOverride : fullnameOverrides) {
            QueryUtils.addShouldClause(clauses, IndexFields.FULLNAME_OVERRIDES_FIELD, fullnameOverride);
        }
    }

    /**
     * Adds the completed-token and translation clauses. With allLanguageSupport the raw data is
     * always queried against the original-name field. The no-completed-tokens branch therefore
     * adds that clause only when allLanguageSupport is off, so it is never added twice.
     */
    private static void addCompletedNameAndTokenOverrides(List<ClauseSpec> clauses, HighRecallKeys queryKeys,
            Name name, boolean domainSupported) {

        String[] completedTokens = queryKeys.getCompleted();
        String[][] tokenOverrides = queryKeys.getTokenOverrides();
        String[][] latnAlts = queryKeys.getTranslation();
        
        if (PARAM.allLanguageSupport) {
            // Search all names against every language documents.
            QueryUtils.addShouldClause(clauses, IndexFields.ORIGINAL_NAME_FIELD, name.getData());
        }

        if (completedTokens.length == 0) {
            if (PARAM.doQueryTranslated && domainSupported && !PARAM.allLanguageSupport) {
                // If we skip query transformation, still compare against non-latn
                QueryUtils.addShouldClause(clauses, IndexFields.ORIGINAL_NAME_FIELD, name.getData());
            }
        } else {
            // With completed tokens present, per-token alternatives are built first; translation
            // alternatives follow only when translated querying is on and a non-empty translation
            // exists.
            disjunctiveSubqueryOverrides(clauses,
                    completedTokens,
                    tokenOverrides,
                    queryKeys,
                    name);

            if (PARAM.doQueryTranslated && latnAlts != null && latnAlts.length > 0) {
                // allow query matches that disagree with the given translation
                addTranslatedTokens(clauses, latnAlts);
            }
        }
    }

    /**
     * Each completed token gets a dismax over its alternatives: the completed-data term, a
     * translated-data term and its token overrides. Those per-token dismaxes form one boolean
     * subquery, so a name scores by how many tokens find some alternative. tokenOverrides needs a
     * row for every completed token.
     */
    private static void disjunctiveSubqueryOverrides(List<ClauseSpec> clauses,
            String[] completedTokens, String[][] tokenOverrides,
            HighRecallKeys queryKeys, Name name) {

        List<ClauseSpec> acrossTerms = new ArrayList<>();

        for (int tx = 0; tx < completedTokens.length; tx++) {

            Collection<QuerySpec> nameQueries = new ArrayList<>();

            // The completed-data term is skipped for tokens that are initials in an
            // initials-supporting script, since the initials clauses cover those. In other scripts
            // a non-empty initial is still queried as a completed token.
            if ((!isInitial(completedTokens[tx], name.getLanguage())
                    || (!supportsInitials(name) && completedTokens[tx].length() > 0))
                && PARAM.doQueryCompleted) {
                nameQueries.add(new FieldSpec(IndexFields.COMPLETED_DATA_FIELD, completedTokens[tx]));
            }

            // A Latin-script query with no translation also tries its completed token against
            // documents' translated data, so it can match names whose own translation disagrees.
            if (PARAM.doQueryTranslated && queryKeys.getTranslation() == null && name.getScript() == ISO15924.Latn) {
                // allow query matches that agree with the query scriptcode
                // but disagree with the query's own translation
                nameQueries.add(new FieldSpec(IndexFields.TRANSLATED_DATA_FIELD, completedTokens[tx]));
            }

            if (PARAM.doQueryTokenOverrides) {
                for (int nx = 0; nx < tokenOverrides[tx].length; nx++) {
                    // Empty override strings are skipped, so a token whose overrides are all empty
                    // contributes only its completed and translated terms.
                    if (tokenOverrides[tx][nx].length() > 0) {
                        nameQueries.add(new FieldSpec(IndexFields.TOKEN_OVERRIDES_FIELD, tokenOverrides[tx][nx]));
                    }
                }
            }

            QueryUtils.addShouldClause(acrossTerms, makeDisjunctionMaxQuery(nameQueries, 0f));
        }

        QueryUtils.addShouldClause(clauses, QueryUtils.makeBooleanQuery(acrossTerms));

        // Multi-token overrides span several tokens, so they form a separate boolean subquery
        // beside the per-token one; none is added when there are none.
        String[] multiTokenOverrides = queryKeys.getMultiTokenOverrides();
        if (multiTokenOverrides.length > 0) {
            List<ClauseSpec> mtoClauses = new ArrayList<>();
            for (String mto : multiTokenOverrides) {
                QueryUtils.addShouldClause(mtoClauses, IndexFields.TOKEN_OVERRIDES_FIELD, mto);
            }
            QueryUtils.addShouldClause(clauses, QueryUtils.makeBooleanQuery(mtoClauses));
        }
    }

    /**
     * Each translation alternative becomes one boolean query matching its non-empty tokens against
     * both completed and translated data. The alternatives sit under a dismax with tie-breaker 0,
     * so the best alternative decides the score.
     */
    private static void addTranslatedTokens(List<ClauseSpec> clauses, String[][] latnTokens) {
        // Disjunctive overrides. Not sure about this one.
        Collection<QuerySpec> nameQueries = new ArrayList<>();
        for (String[] latnToken : latnTokens) {
            List<ClauseSpec> tobq = new ArrayList<>();
            for (String aLatnToken : latnToken) {
                if (aLatnToken.length() > 0) {
                    QueryUtils.addShouldClause(tobq, IndexFields.COMPLETED_DATA_FIELD, aLatnToken);
                    QueryUtils.addShouldClause(tobq, IndexFields.TRANSLATED_DATA_FIELD, aLatnToken);
                }
            }
            nameQueries.add(QueryUtils.makeBooleanQuery(tobq));
        }
        QueryUtils.addShouldClause(clauses, makeDisjunctionMaxQuery(nameQueries, 0f));
    }

    /**
     * Wraps the key-generation failure so callers see only NameIndexStoreException.
     */
    private static HighRecallKeys generateHighRecallKeys(NameIndexQuery query)
            throws NameIndexStoreException {
        try {
            return StandardNameIndex.generateHighRecallQueryKeys(query);
        } catch (NameIndexException e) {
            throw new NameIndexStoreException(e);
        }
    }

    /**
     * @param query a query against the non-name fields
     * @return a filter for use with Lucene, or null if there is no restriction
     * @throws NameIndexStoreException if the filter cannot be built
     */
    public Query buildFilterQuery(NameIndexQuery query) throws NameIndexStoreException {
        // A null spec means no filter applies, and null is passed through instead of building an
        // empty query.
        QuerySpec querySpec = buildFilterQuerySpec(query);
        if (querySpec == null) {
            return null;
        }
        return querySpec.accept(new LuceneQueryVisitor());
    }

    /**
     * @param query a query against the non-name fields
     * @return a filter for use with Lucene, or null if there is no restriction
     * @throws NameIndexStoreException if the filter cannot be built
     */
    private QuerySpec buildFilterQuerySpec(NameIndexQuery query) throws NameIndexStoreException {
        List<ClauseSpec> clauses = buildFilterClauses(query);
        if (clauses.size() > 0) {
            return QueryUtils.makeBooleanQuery(clauses);
        }
        return null;
    }

    /**
     * Each enabled test adds one must-clause on a whole-name field; the values use the same
     * formats deriveFieldsForName writes, such as ISO 639-3 codes, script enum names and decimal
     * entity types.
     */
    private static List<ClauseSpec> buildFilterClauses(NameIndexQuery query) {
        // filter query restricts result set
        List<ClauseSpec> clauses = new ArrayList<>();

        // Only test for valid inclusions. Allow invalid matches through to filter later.
        if (query.isTestNameUID()) {
            QueryUtils.addMustClause(clauses, IndexFields.NAME_KEY_FIELD, query.getName().getUID());
        }

        if (query.isTestTargetNameLanguage()) {
            // Language and script filters use the query's target values, not the language or
            // script of the query name.
            QueryUtils.addMustClause(clauses, IndexFields.NAME_LANGUAGE_FIELD, query.getTargetNameLanguage().ISO639_3());
        }

        if (query.isTestEntityType()) {
            QueryUtils.addMustClause(clauses, IndexFields.NAME_TYPE_FIELD, Integer.toString(query.getName().getEntityType()));
        }

        if (query.isTestTargetNameScript() ) {
            QueryUtils.addMustClause(clauses, IndexFields.NAME_SCRIPT_FIELD, query.getTargetNameScript().name());
        }

        // The domain filter is added only when testing is on and at least one target domain is
        // given; a null or empty domain set adds no clause.
        if (query.isTestTargetNameDomain() && query.getTargetNameDomains() != null && query.getTargetNameDomains().size() > 0) {
            addDomainQuery(query, clauses);
        }

        if (query.isTestEntityUID()) {
            QueryUtils.addMustClause(clauses, IndexFields.NAME_ENTITY_UID_FIELD, query.getName().getEntityUID());
        }

        if (query.isTestNameExtra()) {
            QueryUtils.addMustClause(clauses, IndexFields.NAME_EXTRA_FIELD, query.getName().getExtra());
        }

        if (query.isTestNamePrimary()) {
            QueryUtils.addMustClause(clauses, IndexFields.NAME_PRIMARY_FIELD, "true");
        }
        return clauses;
    }

    /**
     * Builds one must-clause that is an OR over domains, each an AND of language and script.
     * Example: domains eng/Latn and ara/Arab require (language eng and script Latn) or (language
     * ara and script Arab).
     */
    private static void addDomainQuery(NameIndexQuery query, List<ClauseSpec> clauses) {
        List<QuerySpec> qDomains = new ArrayList<>();
        for (TextDomain domain : query.getTargetNameDomains()) {
            List<QuerySpec> qDomain = new ArrayList<>();
            qDomain.add(new FieldSpec(IndexFields.NAME_LANGUAGE_FIELD, domain.getLanguage().ISO639_3()));
            qDomain.add(new FieldSpec(IndexFields.NAME_SCRIPT_FIELD, domain.getScript().name()));
            qDomains.add(QueryUtils.makeAndQuery(qDomain));
        }

        QueryUtils.addMustClause(clauses, QueryUtils.makeOrQuery(qDomains));
    }

    private static void extendQueryWithDMPHTokens(List<ClauseSpec> clauses,
            HighRecallKeys queryKeys,
            int queryIndex,
            int storedIndex) {
        // With index keys off nothing is added, so each pairing subquery in buildQueryClauses
        // stays empty.
        if (!PARAM.doQueryIndexKeys) {
            return;
        }
        // Both regular and alternate keys of the chosen alternative are queried, but the alternate
        // only when it differs, so identical keys are not counted twice.
        String[] reg = queryKeys.getDoubleMetaphone()[queryIndex];
        String[] alt = queryKeys.getAltDoubleMetaphone()[queryIndex];
        extendQueryWithGivenDMPHTokens(clauses, storedIndex, reg);
        if (!sameTokens(reg, alt)) {
            extendQueryWithGivenDMPHTokens(clauses, storedIndex, alt);
        }
    }

    private static void extendQueryWithGivenDMPHTokens(List<ClauseSpec> clauses, int storedIndex,
            final String[] encodedTokens) {
        // The stored field is fixed by storedIndex, so each call targets one indexed metaphone
        // field.
        final IndexFields field = IndexFields.NAME_INDEX_FIELDS[storedIndex];
        for (final String encodedToken : encodedTokens) {
            assert encodedToken.length() > 0;
            float dmphbaseBoost = PARAM.nameDoubleMetaphoneQueryBoost;
            // Tokens longer than 3 characters become fuzzy queries with distance floor(0.3 ×
            // length). For example, length 4 gives 1, length 7 gives 2 and length 10 gives 3.
            // Shorter tokens, or all tokens when fuzzy is off, get exact boosted term clauses,
            // since the fuzzy branch carries no metaphone boost.
            if (PARAM.doQueryFuzzy && encodedToken.length() > 3) {

                int editDistance = (int) (0.30000000000000004 * encodedToken.length());
                QueryUtils.addShouldClause(clauses, new QuerySpec(true) {

                    @Override
                    public <T> T accept(QueryVisitor<T> qv) {
                        return qv.fuzzyQuery(
                                this, field, encodedToken, editDistance);
                    }
                });

            } else {
                addShouldClause(clauses, field, encodedToken, dmphbaseBoost);
            }
        }

        // may need more qualification for order and such
        if (PARAM.doQueryPhrase && encodedTokens.length > 1) {
            List<FieldSpec> fields = new ArrayList<>();
            for (String encodedToken : encodedTokens) {
                fields.add(new FieldSpec(field, encodedToken));
            }
            final int slop = encodedTokens.length - 1;
            QueryUtils.addShouldClause(clauses, new QuerySpec(true) {

                @Override
                public <T> T accept(QueryVisitor<T> qv) {
                    return qv.phraseQuery(
                            this, fields, slop);
                }
            });
        }
    }

    /**
     * @param doc was built from a name
     * @return matching serialized name
     */
    public Name deriveNameFromDoc(Document doc) {
        // Reads the stored name back as binary and throws a RuntimeException when the stored value
        // has no binary content.
        BytesRef nameBytes = doc.getField(IndexFields.NAME_STORE.fieldName()).binaryValue();
        if (nameBytes == null) {
            throw new RuntimeException("Missing stored name data.");
        }
        return Name.deserialize(nameBytes.bytes);
    }

    /**
     * Names are deleted by their UID in the name-key field, the same value deriveFieldsForName
     * writes for each name.
     */
    static Term getDeleteNameTerm(String key) {
        return new Term(IndexFields.NAME_KEY_FIELD.fieldName(), key);
    }

    /**
     * @return sort, sort of.
     */
    public static Sort getSort() {
        //the default Lucene score is pretty much what we want to do.
        return new Sort(SortField.FIELD_SCORE);
    }

    /**
     * Rebuilds an entity from the fields deriveDocForEntity writes; the type is parsed back from
     * its decimal string, and a non-numeric value would throw NumberFormatException.
     */
    static Entity deriveEntityFromDoc(Document doc) {
        Entity entity = new Entity();
        // associated data is only indexed when the entity has some
        String associatedData = doc.get(IndexFields.ENTITY_DATA_FIELD.fieldName());
        if (associatedData != null) {
            entity.setAssociatedData(associatedData);
        }
        entity.setUID(doc.getField(IndexFields.ENTITY_KEY_FIELD.fieldName()).stringValue());
        entity.setEntityType(Integer.parseInt(doc.getField(IndexFields.ENTITY_TYPE_FIELD.fieldName()).stringValue()));
        return entity;
    }

    /**
     * Looks up an entity by exact UID in the entity-key field written by deriveDocForEntity.
     */
    static TermQuery buildQueryForEntity(String entityUID) {
        Term t = new Term(IndexFields.ENTITY_KEY_FIELD.fieldName(), entityUID);
        return new TermQuery(t);
    }

    /**
     * Uses the same entity-key field as the lookup query, so deleting removes exactly the
     * documents that lookup would find.
     */
    static Term getDeleteEntityTerm(String entityUID) {
        return new Term(IndexFields.ENTITY_KEY_FIELD.fieldName(), entityUID);
    }
}
