/*
 * Turns names and entities into Lucene documents for indexing, rebuilds names and entities from
 * stored documents or JSON, and builds the Lucene queries that search for names. On the indexing
 * side, deriveFieldsForName completes a name, generates its high-recall keys and emits a list of
 * FieldSpec values, which deriveDocForName copies into a Document. On the query side,
 * buildQuerySpec combines scoring clauses from buildQueryClauses, which draws on the high-recall
 * query keys, with exact-match filter clauses from buildFilterClauses into a tree of QuerySpec
 * objects, and a LuceneQueryVisitor turns that tree into a Lucene Query. The static PARAM settings
 * are shared by every instance and switch each indexing and query feature on or off, while the
 * per-instance IndexStoreDataModelFlags decide what the store keeps.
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
import com.dorrolia.rni.match.Entity;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.internal.UnigramService;
import com.dorrolia.rni.solr.NameJacksonMixin;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonInclude;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.ObjectMapper;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.dorrolia.rni.index.internal.IndexFields.*;

/**
 * Helper for Lucene-based NameIndexStore and NameIndexQuerySession.
 */
public class LuceneNameIndexStoreSessionHelper {
    private static final Logger LOG = LoggerFactory.getLogger(LuceneNameIndexStoreSessionHelper.class);
    /**
     * Number of double-metaphone slots a stored document can fill; the query side tries each query
     * alternative against each of these slots.
     */
    private static final int NUMBER_OF_STORED_ALTERNATIVES = IndexFields.NAME_INDEX_FIELDS.length;
    /**
     * Default boost for should clauses that are given no explicit boost; it also scales every
     * configured boost in Params.
     */
    private static final float USUAL_BOOST = 1.2f;

    /**
     * Loaded once when the class loads and shared by all instances, so every indexing and query
     * switch below comes from this one parameter set.
     */
    private static final Params PARAM = ParameterProfile.getStaticParameterSet(Params.class);
    /**
     * Built once and reused by deriveNameFromJson for every call.
     */
    private static final ObjectMapper NAME_MAPPER = getNameObjectMapper();

    /**
     * Tunable indexing and query parameters.
     */
    public static class Params extends StaticParameterSet {
        /**
         * When set, addField uses each field's debugging field type instead of its normal one.
         */
        boolean debuggableIndex;
        /**
         * Each doQuery flag gates one group of clauses in buildQueryClauses or in the helpers it
         * calls; a false flag adds nothing for that group.
         */
        boolean doQueryBigrams;
        boolean doQueryCompleted;
        boolean doQueryFullnameOverrides;
        boolean doQueryGlued;
        boolean doQueryRealWorldIds;
        boolean doQueryIndexKeys;
        boolean doQueryFuzzy;
        boolean doQueryPhrase;
        boolean doQueryInitials;
        boolean doQueryNormalized;
        boolean doQueryTokenOverrides;
        boolean doQueryTranslated;
        boolean doQueryPersonInitialisms;
        /**
         * For query names in these languages, every double-metaphone alternative of the query is
         * tried, not only the first one.
         */
        Set<LanguageCode> queryAlternativeOriginLanguages;
        /**
         * The boosts hold the configured value already multiplied by USUAL_BOOST.
         */
        float nameGluedQueryBoost;
        float nameBigramQueryBoost;
        float nameInitialQueryBoost;
        float nameDoubleMetaphoneQueryBoost;
        /**
         * Edit distance for the fuzzy per-token queries that buildQueryClauses uses when the query
         * name is an identifier.
         */
        int maxIdentifierEditDistance;
        @Override
        protected void setUp() {
            debuggableIndex = getBoolean("debuggableIndex");
            doQueryBigrams = getBoolean("doQueryBigrams");
            doQueryCompleted = getBoolean("doQueryCompleted");
            doQueryFullnameOverrides = getBoolean("doQueryFullnameOverrides");
            doQueryGlued = getBoolean("doQueryGlued");
            doQueryRealWorldIds = getBoolean("doQueryRealWorldIds");
            doQueryIndexKeys = getBoolean("doQueryIndexKeys");
            doQueryFuzzy = getBoolean("doQueryFuzzy");
            doQueryPhrase = getBoolean("doQueryPhrase");
            doQueryInitials = getBoolean("doQueryInitials");
            doQueryNormalized = getBoolean("doQueryNormalized");
            doQueryTokenOverrides = getBoolean("doQueryTokenOverrides");
            doQueryTranslated = getBoolean("doQueryTranslated");
            doQueryPersonInitialisms = getBoolean("doQueryPersonInitialisms");
            queryAlternativeOriginLanguages = getLanguageSet("queryAlternativeOriginLanguages");
            // The value read here is multiplied by USUAL_BOOST, so a configured 0.5 is stored as
            // 0.6 and a configured 0.776 as about 0.931.
            nameGluedQueryBoost = USUAL_BOOST * (float) getDouble("nameGluedQueryBoost", 1e-99, 1E99, 0.538, 10.0);
            nameBigramQueryBoost = USUAL_BOOST * (float) getDouble("nameBigramQueryBoost", 1e-99, 1E99, 0.776, 10.0);
            nameDoubleMetaphoneQueryBoost = USUAL_BOOST * (float) getDouble("nameDoubleMetaphoneQueryBoost", 1e-99, 1E99, 0.675, 10.0);
            nameInitialQueryBoost = USUAL_BOOST * (float) getDouble("nameInitialQueryBoost", 1e-99, 1E99, 0.149, 10.0);
            maxIdentifierEditDistance = getInt("maxIdentifierEditDistance", 0);
            // This check runs after doQueryInitials and doQueryIndexKeys have been read, so the
            // fast mode overrides their own settings; moving it above those reads would stop it
            // from taking effect.
            if (getBoolean("engEngFastMode")) {
                doQueryInitials = false;
                doQueryIndexKeys = false;
            }
        }
    }

    /**
     * Decides whether this store may hold entities and whether a name's extra data is indexed.
     */
    private final IndexStoreDataModelFlags indexStoreFlags;

    public LuceneNameIndexStoreSessionHelper(IndexStoreDataModelFlags indexStoreFlags) {
        this.indexStoreFlags = indexStoreFlags;
    }

    /**
     * Lucene Field Helper.
     *
     * Generates Fields with the given values, and bundles them
     * together with the Document.
     * @param doc document
     * @param fieldId how to treat the data.
     * @param value the value to put in the field.
     */
    private static void addField(Document doc, IndexFields fieldId, String value) {
        // The field type comes from PARAM.debuggableIndex, so every document written under one
        // parameter set uses the same kind of field.
        FieldType ft = PARAM.debuggableIndex ? fieldId.debuggingFieldType() : fieldId.fieldType();
        doc.add(new Field(fieldId.fieldName(), value, ft));
    }
    /**
     * Writes a collected FieldSpec; binary fields take the spec's byte value and all other fields
     * take its string value.
     */
    private static void addField(Document doc, FieldSpec f) {
        IndexFields fieldId = f.getField();
        FieldType ft = PARAM.debuggableIndex ? fieldId.debuggingFieldType() : fieldId.fieldType();
        if (fieldId.isBinary()) {
            doc.add(new Field(fieldId.fieldName(), f.getBinaryValue(), ft));
        } else {
            doc.add(new Field(fieldId.fieldName(), f.getStringValue(), ft));
        }
    }
    /**
     * Only collects the field, so deriveFieldsForName can build a name's fields without a
     * Document; deriveDocForName adds them later.
     */
    private static void addField(Collection<FieldSpec> pairs, IndexFields field, String value) {
        pairs.add(new FieldSpec(field, value));
    }
    private static void addField(Collection<FieldSpec> pairs, IndexFields field, byte[] value) {
        pairs.add(new FieldSpec(field, value));
    }
    /**
     * Create a Lucene document object to represent the specified index entity during indexing
     * @param entity description
     * @return corresponding document
     * @throws NameIndexStoreException if there is a problem
     * @throws InvalidIndexStorageException if we are not storing entities
     */
    Document deriveDocForEntity(Entity entity) throws NameIndexStoreException, InvalidIndexStorageException {
        // Rejects the call before any document is built when the store flags say entities are not
        // kept.
        if (!indexStoreFlags.isStoringEntities()) {
            throw new InvalidIndexStorageException("addEntity call on index that does not store entities.");
        }

        Document doc = new Document();

        // The entity UID goes in the same field that buildQueryForEntity and getDeleteEntityTerm
        // look up.
        addField(doc, IndexFields.ENTITY_KEY_FIELD, entity.getUID());
        // The type is stored as a decimal string, which deriveEntityFromDoc parses back with
        // Integer.parseInt.
        addField(doc, IndexFields.ENTITY_TYPE_FIELD, Integer.toString(entity.getEntityType()));
        // Associated data is optional, so this field is missing from some entity documents.
        if (null != entity.getAssociatedData()) {
            addField(doc, IndexFields.ENTITY_DATA_FIELD, entity.getAssociatedData());
        }
        return doc;
    }

    /**
     * Create a Lucene document object to represent the specified name during indexing
     * @param name name to be written
     * @return a document
     * @throws NameIndexStoreException if the index keys cannot be generated
     */
    public Document deriveDocForName(Name name) throws NameIndexStoreException {
        Document doc = new Document();
        // Each FieldSpec becomes one Lucene field, in the order deriveFieldsForName produced them.
        for (FieldSpec f : deriveFieldsForName(name)) {
            addField(doc, f);
        }
        return doc;
    }

    /**
     * Generate the doc data in the form of {@link FieldSpec} elements.
     */
    public Collection<FieldSpec> deriveFieldsForName(Name name) throws NameIndexStoreException {
        // Complete the name before generating its index keys.

        HighRecallKeys keys;
        try {
            // The parameter is replaced by the completed name, so every field below, the stored
            // serialized form included, is taken from the completed name.
            name = name.obtainCompletedName();
            keys = StandardNameIndex.generateHighRecallIndexKeys(name);
        } catch (NameIndexException nie) {
             // Key-generation failures reach callers only as NameIndexStoreException.
             throw new NameIndexStoreException(nie);
        }

        Collection<FieldSpec> doc = new ArrayList<>();

        // deriveNameFromDoc reads this field back to rebuild the Name.
        addField(doc, IndexFields.NAME_STORE, name.serialize());

        String[][] dmph = keys.getDoubleMetaphone();

        // Japanese names write each double-metaphone alternative i into slot i, which relies on
        // there being no more alternatives than NAME_INDEX_FIELDS has slots.
        if (name.getLanguage() == LanguageCode.JAPANESE) {
            for (int i = 0; i < dmph.length; i++) {
                addField(doc, IndexFields.NAME_INDEX_FIELDS[i], NameStringNormalizer.glueTokens(dmph[i]));
            }
        } else {
            // Other languages fill at most two slots: slot 0 holds the first primary encoding and
            // slot 1 the first alternative encoding.
            if (dmph.length > 0) {
                addField(doc, IndexFields.NAME_INDEX_FIELDS[0], NameStringNormalizer.glueTokens(dmph[0]));
            }

            // Index the alternative encoding only when it differs from the primary one.
            String[][] altDmph = keys.getAltDoubleMetaphone();
            // With dmph[0] = ["A","B"] and altDmph[0] = ["A","B"], slot 1 stays empty; with
            // altDmph[0] = ["A","C"], it gets the glued alternative; when dmph is empty, any
            // alternative is written.
            if (altDmph.length > 0 && (dmph.length == 0 || !sameTokens(dmph[0], altDmph[0]))) {
                addField(doc, IndexFields.NAME_INDEX_FIELDS[1], NameStringNormalizer.glueTokens(altDmph[0]));
            }
        }
        String normalizedData = name.getNormalizedData();
        // When normalization leaves nothing, the raw name data is indexed so the normalized field
        // is never empty for a name that has data.
        if (normalizedData.isEmpty()) {
            normalizedData = name.getData();
        }
        addField(doc, IndexFields.NORMALIZED_DATA_FIELD, normalizedData);
        // The ISO 639-3 language code is prefixed directly onto the glued normalized tokens, so
        // the same tokens under another language give a different term.
        addField(doc, IndexFields.FULLNAME_OVERRIDES_FIELD,
                 name.getLanguage().ISO639_3() + NameStringNormalizer.glueTokens(keys.getNormalized()));
        // The normalized tokens are joined with no separator, so ["john","smith"] is stored as
        // "johnsmith"; the glued query in buildQueryClauses is built the same way.
        addField(doc, IndexFields.FULLNAME_GLUED_FIELD,
                String.join("", keys.getNormalized()));
        // Each real-world id becomes its own field value, so any single id can match.
        for (String id : keys.getRealWorldIds()) {
            addField(doc, IndexFields.REAL_WORLD_ID_FIELD, id);
        }
        addField(doc, IndexFields.COMPLETED_DATA_FIELD, name.getCompletedData());
        // getTranslation may be null
        if (keys.getTranslation() != null) {
            String[][] latnDataAlternatives = keys.getTranslation();
            // Each translation alternative is indexed token by token; null alternatives are
            // skipped.
            for (String[] latnDataAlternative : latnDataAlternatives) {
                if (latnDataAlternative != null) {
                    for (String aLatnDataAlternative : latnDataAlternative) {
                        addField(doc, IndexFields.TRANSLATED_DATA_FIELD, aLatnDataAlternative);
                    }
                }
            }
        }
        // Unlike the full-name overrides field, the language code is passed to glueTokens here
        // rather than prefixed to the glued result.
        addField(doc, IndexFields.TOKEN_OVERRIDES_FIELD,
                 NameStringNormalizer.glueTokens(keys.getCompleted(), name.getLanguage().ISO639_3()));

        addField(doc, IndexFields.ORIGINAL_NAME_FIELD, name.getData());
        String[] keyBigramsText = keys.getBigrams();
        // The bigrams field is written only when the keys hold at least one bigram.
        if (keyBigramsText.length > 0) {
            addField(doc, IndexFields.KEY_BIGRAMS_FIELD, NameStringNormalizer.glueTokens(keyBigramsText));
        }
        // Both initials fields are written only for scripts listed in
        // UnigramService.INITIALS_SCRIPTS.
        if (supportsInitials(name)) {
            addField(doc, IndexFields.DERIVED_INITIALS_FIELD, NameStringNormalizer.glueTokens(keys.getInitials()));
            // Found initials are the normalized tokens that isInitial accepts: single characters,
            // or listed multi-letter initials in Hungarian.
            List<String> foundInitials = findInitials(keys.getNormalized(), name.getLanguage());
            if (foundInitials.size() > 0) {
                // Stretch found initials vector to match
                // token count with a "0" standing for "no token".
                while (foundInitials.size() < keys.getNormalized().length) {
                    // With normalized tokens ["j","smith","k"], found initials ["j","k"] are
                    // padded at the end to ["j","k","0"], giving three entries for three tokens.
                    foundInitials.add("0");
                }

                addField(doc, IndexFields.FOUND_INITIALS_FIELD,
                        NameStringNormalizer.glueTokens(foundInitials.toArray(new String[foundInitials.size()])));
            }
        }

        String[] foundInitialisms = keys.getFoundInitialisms();
        if (foundInitialisms.length > 0) {
            // Initialisms found in the name go into INDEX_INITIALISM_FIELD; buildQueryClauses
            // matches a query's derived initialisms against this field.
            addField(doc, IndexFields.INDEX_INITIALISM_FIELD, NameStringNormalizer.glueTokens(foundInitialisms));
        }
        String[] derivedInitialisms = keys.getDerivedInitialisms();
        if (derivedInitialisms.length > 0) {
            // Derived initialisms go into QUERY_INITIALISM_FIELD, which buildQueryClauses matches
            // against a query's found initialisms, so the two kinds cross over.
            addField(doc, IndexFields.QUERY_INITIALISM_FIELD, NameStringNormalizer.glueTokens(derivedInitialisms));
        }

        // The name UID field is what getDeleteNameTerm and the UID filter in buildFilterClauses
        // match exactly.
        addField(doc, IndexFields.NAME_KEY_FIELD, name.getUID());
        addField(doc, IndexFields.NAME_LANGUAGE_FIELD, name.getLanguage().ISO639_3());
        addField(doc, IndexFields.NAME_SCRIPT_FIELD, name.getScript().name());
        addField(doc, IndexFields.NAME_ORIGIN_LANGUAGE_FIELD, name.getLanguageOfOrigin().ISO639_3());
        addField(doc, IndexFields.NAME_TYPE_FIELD, Integer.toString(name.getEntityType()));
        // Extra data is indexed only when it is non-empty and the store flags ask for it, so
        // extra-data filters find only names indexed that way.
        if (name.getExtra().length() != 0 && indexStoreFlags.isIndexingNameExtra()) {
            addField(doc, IndexFields.NAME_EXTRA_FIELD, name.getExtra());
        }
        if (name.isPrimary()) {
            // Only primary names get this field, holding the literal "true" that the primary
            // filter in buildFilterClauses matches.
            addField(doc, IndexFields.NAME_PRIMARY_FIELD, "true");
        }
        if (name.getEntityUID().length() != 0) {
            // The entity UID is written only when non-empty; the entity-UID filter matches it
            // exactly.
            addField(doc, IndexFields.NAME_ENTITY_UID_FIELD, name.getEntityUID());
        }
        return doc;
    }

    /**
     * Each clause helper adds a ClauseSpec callback that, when visited, hands its QuerySpec to the
     * visitor method for that clause kind, so the visitor decides how each kind is built.
     */
    private static void addMustClause(List<QueryVisitor.ClauseSpec> clauses, IndexFields field, String value) {
        addMustClause(clauses, new FieldSpec(field, value));
    }

    private static void addMustClause(List<QueryVisitor.ClauseSpec> clauses, QuerySpec querySpec) {
        clauses.add(new QueryVisitor.ClauseSpec() {
            @Override
            public void accept(QueryVisitor.ClauseVisitor cv) {
                cv.mustClause(querySpec);
            }
        });
    }

    /**
     * Must-not variants mirror the must helpers and add excluding clauses.
     */
    private static void addMustNotClause(List<QueryVisitor.ClauseSpec> clauses, IndexFields field, String value) {
        addMustNotClause(clauses, new FieldSpec(field, value));
    }

    private static void addMustNotClause(List<QueryVisitor.ClauseSpec> clauses, QuerySpec querySpec) {
        clauses.add(new QueryVisitor.ClauseSpec() {
            @Override
            public void accept(QueryVisitor.ClauseVisitor cv) {
                cv.mustNotClause(querySpec);
            }
        });
    }

    private static void addShouldClause(List<QueryVisitor.ClauseSpec> clauses, IndexFields field, String value) {
        // Should clauses given no boost get USUAL_BOOST, while must clauses built from a field and
        // value carry no boost.
        addShouldClause(clauses, new FieldSpec(field, value, USUAL_BOOST));
    }

    private static void addShouldClause(List<QueryVisitor.ClauseSpec> clauses, IndexFields field, String value, float boost) {
        addShouldClause(clauses, new FieldSpec(field, value, boost));
    }

    private static void addShouldClause(List<QueryVisitor.ClauseSpec> clauses, QuerySpec querySpec) {
        clauses.add(new QueryVisitor.ClauseSpec() {
            @Override
            public void accept(QueryVisitor.ClauseVisitor cv) {
                cv.shouldClause(querySpec);
            }
        });
    }

    private static void addQuerySpec(List<QuerySpec> specs, IndexFields field, String value) {
        // Collects a boosted term spec without turning it into a clause yet, so the caller can
        // pick how the group is combined.
        specs.add(new FieldSpec(field, value, USUAL_BOOST));
    }

    private static void addQuerySpec(List<QuerySpec> specs, IndexFields field, String value, float boost) {
        specs.add(new FieldSpec(field, value, boost));
    }

    private static void addShouldClausesAsSubQuery(List<QueryVisitor.ClauseSpec> clauses, List<QuerySpec> disjuncts) {
        // Wraps the disjuncts in one OR subquery, so the group counts as a single should clause;
        // an empty list adds nothing.
        if (!disjuncts.isEmpty()) {
            addShouldClause(clauses, makeOrQuery(disjuncts));
        }
    }

    private static void addShouldClausesIndividually(List<QueryVisitor.ClauseSpec> clauses, List<QuerySpec> disjuncts) {
        // Adds every disjunct as its own should clause, so each match scores separately in the
        // enclosing query.
        for (QuerySpec disjunct : disjuncts) {
            addShouldClause(clauses, disjunct);
        }
    }

    /**
     * Filter clauses are passed to the visitor's filterClause method, keeping them apart from the
     * scoring clauses.
     */
    private static void addFilterClause(List<QueryVisitor.ClauseSpec> clauses, QuerySpec querySpec) {
        clauses.add(new QueryVisitor.ClauseSpec() {
            @Override
            public void accept(QueryVisitor.ClauseVisitor cv) {
                cv.filterClause(querySpec);
            }
        });
    }

    /**
     * Computes whether every clause of a boolean query is dismax-free by ANDing each spec's flag;
     * with no clauses it stays true.
     */
    private static final class DisMaxFreeClauseVisitor implements QueryVisitor.ClauseVisitor {
        boolean free = true;

        @Override
        public void mustClause(QuerySpec spec) {
            free = free && spec.isDisMaxFree();
        }

        @Override
        public void mustNotClause(QuerySpec spec) {
            free = free && spec.isDisMaxFree();
        }

        @Override
        public void shouldClause(QuerySpec spec) {
            free = free && spec.isDisMaxFree();
        }

        @Override
        public void filterClause(QuerySpec spec) {
            free = free && spec.isDisMaxFree();
        }
    }

    private static QuerySpec makeBooleanQuery(List<QueryVisitor.ClauseSpec> clauseSpecs) {
        // Nested boolean queries default to no minimum match count and are not the root query.
        return makeBooleanQuery(clauseSpecs, 0, false);
    }

    private static QuerySpec makeBooleanQuery(final List<QueryVisitor.ClauseSpec> clauseSpecs, final int minMatches, final boolean rootQuery) {
        // The dismax-free flag is worked out once, here, from the clause list as it stands; the
        // list is captured by reference, so clauses added after this call are not counted in the
        // flag.
        DisMaxFreeClauseVisitor cv = new DisMaxFreeClauseVisitor();
        for (QueryVisitor.ClauseSpec clauseSpec : clauseSpecs) {
            clauseSpec.accept(cv);
        }
        return new QuerySpec(cv.free) {
            @Override
            public <T> T accept(QueryVisitor<T> qv) {
                return qv.booleanQuery(this, clauseSpecs, minMatches, rootQuery);
            }
        };
    }

    private static QuerySpec makeAndQuery(final List<QuerySpec> conjuncts) {
        // A single conjunct is returned unchanged instead of being wrapped in a one-clause boolean
        // query; an empty list gives an empty boolean query.
        if (conjuncts.size() == 1) {
            return conjuncts.get(0);
        }
        List<QueryVisitor.ClauseSpec> clauses = new ArrayList<>();
        for (QuerySpec conjunct : conjuncts) {
            addMustClause(clauses, conjunct);
        }
        return makeBooleanQuery(clauses);
    }

    private static QuerySpec makeOrQuery(List<QuerySpec> disjuncts) {
        // Same shortcut as makeAndQuery: one disjunct is returned as is, otherwise each becomes a
        // should clause.
        if (disjuncts.size() == 1) {
            return disjuncts.get(0);
        }
        List<QueryVisitor.ClauseSpec> clauses = new ArrayList<>();
        for (QuerySpec disjunct : disjuncts) {
            addShouldClause(clauses, disjunct);
        }
        return makeBooleanQuery(clauses);
    }

    private static QuerySpec makeDisjunctionMaxQuery(final Collection<QuerySpec> disjuncts, final float tieBreakerMultiplier) {
        // A disjunction-max spec is always marked not dismax-free, so any boolean query containing
        // one is not dismax-free either.
        return new QuerySpec(false) {
            @Override
            public <T> T accept(QueryVisitor<T> qv) {
                return qv.disjunctionMaxQuery(this, disjuncts, tieBreakerMultiplier);
            }
        };
    }


    private static boolean supportsInitials(Name name) {
        // Initials are supported only for scripts in UnigramService.INITIALS_SCRIPTS.
        return UnigramService.INITIALS_SCRIPTS.contains(name.getScript());
    }

    private static List<String> findInitials(String[] queryTokens, LanguageCode lang) {
        // Keeps the initials in token order; tokens that are not initials are dropped rather than
        // marked.
        List<String> inits = new ArrayList<>();

        for (String token : queryTokens) {
            if (isInitial(token, lang)) {
                inits.add(token);
            }
        }
        return inits;
    }

    private static boolean isInitial(String token, LanguageCode lang) {
        // A token is an initial if it has exactly one character, or if the language is Hungarian
        // and the token is in the multi-letter initials set.
        return token.length() == 1
                || (token.length() > 1 && lang == LanguageCode.HUNGARIAN
                && UnigramService.HUN_MULTI_LETTER_INITIALS.contains(token));
    }

    /**
     * Compares two token arrays element by element.
     * @param x first collection of strings
     * @param y second collection of strings
     * @return true if the two String collections hold the same strings in the same order, else false
     */
    private static boolean sameTokens(String[] x, String[] y) {
        if (x.length != y.length) {
            return false;
        }
        // Checked from last to first; the order does not change the result, and null arrays or
        // elements would throw.
        for (int i = x.length - 1; i >= 0; i--) {
            if (!x[i].equals(y[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Build a Lucene Query object for the given name query.
     * @param query the name to query for
     * @return the query representing a name
     * @throws NameIndexStoreException if there's a problem building the query
     */
    public Query buildQuery(NameIndexQuery query) throws NameIndexStoreException {
        // The visitor is given the query's maximum number of names to consider, computed with -1
        // as the argument.
        return buildQuerySpec(query).accept(new LuceneQueryVisitor(query.computeMaximumNamesToConsider(-1)));
    }

    public Query buildOldQuery(NameIndexQuery query) throws NameIndexStoreException {
        // Same query tree as buildQuery, turned into a Query by a visitor built with no limit
        // argument.
        return buildQuerySpec(query).accept(new LuceneQueryVisitor());
    }

    public QuerySpec buildQuerySpec(NameIndexQuery query) throws NameIndexStoreException {
        // When the name data is tested, the scoring clauses and filters form a root query;
        // otherwise the result holds the filter clauses only, even when there are none.
        if (query.isTestNameData()) {
            List<QueryVisitor.ClauseSpec> queryClauses = buildQueryClauses(query);
            List<QueryVisitor.ClauseSpec> filterClauses = buildFilterClauses(query);
            if (filterClauses.size() != 0) {
                // All filters are wrapped in one boolean query and added as a single filter clause
                // beside the scoring clauses.
                addFilterClause(queryClauses, makeBooleanQuery(filterClauses));
            }
            // The root query asks for at least one matching clause.
            return makeBooleanQuery(queryClauses, 1, true);
        } else {
            return makeBooleanQuery(buildFilterClauses(query));
        }
    }

    private static List<QueryVisitor.ClauseSpec> buildQueryClauses(NameIndexQuery query) throws NameIndexStoreException {
        List<QueryVisitor.ClauseSpec> clauses = new ArrayList<>();
        // Query keys come from the query-side key generator, not the one used when indexing.
        HighRecallKeys queryKeys = generateHighRecallKeys(query);
        if (PARAM.doQueryBigrams) {
            String[] bitokens = queryKeys.getBigrams();
            List<QuerySpec> specs = new ArrayList<>();
            for (String bitoken : bitokens) {
                // Empty bigram tokens are skipped; the rest are grouped into one OR subquery with
                // the bigram boost.
                if (bitoken.length() > 0) {
                    addQuerySpec(specs, IndexFields.KEY_BIGRAMS_FIELD, bitoken, PARAM.nameBigramQueryBoost);
                }
            }
            addShouldClausesAsSubQuery(clauses, specs);
        }

        String[] normalizedTokens = queryKeys.getNormalized();

        int entityType = query.getName().getEntityType();

        if (PARAM.doQueryNormalized) {
            String[] normToks = normalizedTokens;
            // If normalization leaves one empty token, the raw name data is tokenized instead, so
            // the normalized clauses still have something to match.
            if (normToks.length == 1 && normToks[0].isEmpty()) {
                normToks = NameStringNormalizer.tokenize(query.getName().getData());
            }
            // Identifier queries match each non-empty token fuzzily against the normalized field,
            // up to maxIdentifierEditDistance edits.
            if (NEConstants.isIDENTIFIER(entityType)) {
                for (final String normTok : normToks) {
                    if (normTok.length() > 0) {
                        addShouldClause(clauses, new QuerySpec(true) {
                            @Override
                            public <T> T accept(QueryVisitor<T> qv) {
                                return qv.fuzzyQuery(this, NORMALIZED_DATA_FIELD, normTok, PARAM.maxIdentifierEditDistance);
                            }
                        });
                    }
                }
            } else if (!Arrays.equals(normToks, queryKeys.getCompleted())) {
                for (String normTok : normToks) {
                    if (normTok.length() > 0) {
                        addShouldClause(clauses, NORMALIZED_DATA_FIELD, normTok);
                    }
                }
            }
        }
        // Completed-token and token-override clauses are added whatever doQueryNormalized says;
        // their own flags are checked inside.
        addCompletedNameAndTokenOverrides(clauses, queryKeys, query.getName());
        addFullNameOverrides(clauses, queryKeys);
        if (PARAM.doQueryGlued) {
            // The glued value is built exactly as deriveFieldsForName stores FULLNAME_GLUED_FIELD,
            // so a name split into tokens differently can still match as a whole.
            addShouldClause(clauses, FULLNAME_GLUED_FIELD, String.join("", queryKeys.getNormalized()), PARAM.nameGluedQueryBoost);
        }
        if (PARAM.doQueryRealWorldIds) {
            for (String id : queryKeys.getRealWorldIds()) {
                addShouldClause(clauses, REAL_WORLD_ID_FIELD, id);
            }
        }

        if (PARAM.doQueryInitials) {
            if (supportsInitials(query.getName())) {
                // Initials found in the query are matched against the index's derived initials,
                // each as its own should clause.
                List<String> foundInitials = findInitials(normalizedTokens, query.getName().getLanguage());
                List<QuerySpec> specs = new ArrayList<>();
                for (String init : foundInitials) {
                    addQuerySpec(specs, DERIVED_INITIALS_FIELD, init, PARAM.nameInitialQueryBoost);
                }
                addShouldClausesIndividually(clauses, specs);

                String[] derivedInitials = queryKeys.getInitials();
                specs = new ArrayList<>();
                for (String init : derivedInitials) {
                    // Derived query initials that are not already found initials are matched
                    // against the index's found initials with a fixed boost of 0.6, grouped in one
                    // OR subquery.
                    if (!foundInitials.contains(init)) {
                        addQuerySpec(specs, FOUND_INITIALS_FIELD, init, 0.6f);
                    }
                }
                addShouldClausesAsSubQuery(clauses, specs);
            }
            // && binds tighter than ||, so organizations always reach this block and persons only
            // when doQueryPersonInitialisms is set.
            if (NEConstants.isORGANIZATION(query.getName().getEntityType())
                    || PARAM.doQueryPersonInitialisms
                       && NEConstants.isPERSON(query.getName().getEntityType())) {
                // Matching crosses over: derived query initialisms look in the field holding the
                // index's found initialisms, and found ones in the field holding derived ones.
                for (String initialism : queryKeys.getDerivedInitialisms()) {
                    addShouldClause(clauses, INDEX_INITIALISM_FIELD, initialism);
                }
                for (String initialism : queryKeys.getFoundInitialisms()) {
                    addShouldClause(clauses, QUERY_INITIALISM_FIELD, initialism);
                }
            }
        }

        // consider all stored double metaphones for a given double metaphone or all alt double metaphones if reference language selected
        int nAlts = 1;
        if (PARAM.queryAlternativeOriginLanguages.contains(query.getName().getLanguage())) {
            // countAlternatives is used only for languages in queryAlternativeOriginLanguages;
            // otherwise only alternative 0 is tried.
            nAlts = queryKeys.countAlternatives();
        }
        Collection<QuerySpec> caseQueries = new ArrayList<>();
        // Each pair of query alternative and stored slot gets its own boolean subquery; with 2
        // query alternatives and 3 stored slots that gives 6 subqueries.
        for (int queryIndex = 0; queryIndex < nAlts; queryIndex++) {
            for (int storedIndex = 0; storedIndex < NUMBER_OF_STORED_ALTERNATIVES; storedIndex++) {
                List<QueryVisitor.ClauseSpec> subClauses = new ArrayList<>();
                extendQueryWithAlternatives(subClauses, queryKeys, queryIndex, storedIndex);
                // With doQueryIndexKeys off, each subquery here is an empty boolean query.
                caseQueries.add(makeBooleanQuery(subClauses));
            }
        }
        // The case subqueries go into one disjunction-max query with a tie-breaker of 0.
        addShouldClause(clauses, makeDisjunctionMaxQuery(caseQueries, 0f));
        return clauses;
    }

    private static void extendQueryWithAlternatives(List<QueryVisitor.ClauseSpec> clauses, HighRecallKeys queryKeys, int queryIndex, int storedIndex) {
        // Only the double-metaphone tokens are added per alternative pair.
        extendQueryWithDMPHTokens(clauses, queryKeys, queryIndex, storedIndex);
    }

    private static void addFullNameOverrides(List<QueryVisitor.ClauseSpec> clauses, HighRecallKeys queryKeys) {
        // Full-name overrides are added only when doQueryFullnameOverrides is set.
        if (!PARAM.doQueryFullnameOverrides) {
            return;
        }
        // adding composite meaning for full name
        String[] fullnameOverrides = queryKeys.getFullNameOverrides();
        for (String fn : fullnameOverrides) {
            // Each override is its own should clause, matched against values the index writes as
            // language code plus glued tokens.
            addShouldClause(clauses, FULLNAME_OVERRIDES_FIELD, fn);
        }
    }

    private static void addCompletedNameAndTokenOverrides(List<QueryVisitor.ClauseSpec> clauses, HighRecallKeys queryKeys, Name name) {
        String[] completedTokens = queryKeys.getCompleted();
        String[][] tokenOverrides = queryKeys.getTokenOverrides();
        String[][] latnAlts = queryKeys.getTranslation();   // can be null
        // With no completed tokens, the only clause possible is a match on the original name, and
        // only when translated querying is on.
        if (completedTokens.length == 0) {
            if (PARAM.doQueryTranslated) {
                addShouldClause(clauses, ORIGINAL_NAME_FIELD, name.getData());
            }

        } else {
            // Per-token clauses are always built here; translated alternatives are added only when
            // they exist and translated querying is on.
            disjunctiveSubqueryOverrides(clauses, completedTokens, tokenOverrides, queryKeys, name);
            if (PARAM.doQueryTranslated) {
                if (latnAlts != null && latnAlts.length > 0) {
                    addTranslatedTokens(clauses, latnAlts);
                }
            }
        }
    }

    private static void disjunctiveSubqueryOverrides(List<QueryVisitor.ClauseSpec> clauses, String[] completedTokens,
                                                     String[][] tokenOverrides, HighRecallKeys queryKeys, Name name) {
        // Collects one disjunction-max query per completed token, so each token scores by its
        // best-matching field.
        List<QueryVisitor.ClauseSpec> acrossTerms = new ArrayList<>();
        for (int tx = 0; tx < completedTokens.length; tx++) {
            Collection<QuerySpec> nameQueries = new ArrayList<>();

            // Initials are left out of the completed-data query when the script supports initials.
            if ((!isInitial(completedTokens[tx], name.getLanguage())
                    || !supportsInitials(name) && completedTokens[tx].length() > 0) && PARAM.doQueryCompleted) {
                nameQueries.add(new FieldSpec(COMPLETED_DATA_FIELD, completedTokens[tx]));
            }
            // Completed tokens are also tried on the translated field, but only for Latin-script
            // names whose keys hold no translation.
            if (PARAM.doQueryTranslated && (queryKeys.getTranslation() == null
                            && name.getScript() == ISO15924.Latn)) {
                nameQueries.add(new FieldSpec(TRANSLATED_DATA_FIELD, completedTokens[tx]));
            }

            if (PARAM.doQueryTokenOverrides) {
                // tokenOverrides is indexed by token position, so it must have a row for every
                // completed token.
                for (int nx = 0; nx < tokenOverrides[tx].length; nx++) {
                    if (tokenOverrides[tx][nx].length() > 0) {
                        nameQueries.add(new FieldSpec(TOKEN_OVERRIDES_FIELD, tokenOverrides[tx][nx]));
                    }
                }
            }
            // A token with no queries still adds an empty disjunction-max clause.
            addShouldClause(acrossTerms, makeDisjunctionMaxQuery(nameQueries, 0f));
        }
        // All per-token queries are wrapped in one boolean should clause.
        addShouldClause(clauses, makeBooleanQuery(acrossTerms));

        String[] multiTokenOverrides = queryKeys.getMultiTokenOverrides();
        // Multi-token overrides form their own boolean should clause, separate from the per-token
        // ones.
        if (multiTokenOverrides.length > 0) {
            List<QueryVisitor.ClauseSpec> mtoClauses = new ArrayList<>();

            for (String mto : multiTokenOverrides) {
                addShouldClause(mtoClauses, TOKEN_OVERRIDES_FIELD, mto);
            }
            addShouldClause(clauses, makeBooleanQuery(mtoClauses));
        }
    }

    private static void addTranslatedTokens(List<QueryVisitor.ClauseSpec> clauses, String[][] latnTokens) {
        Collection<QuerySpec> nameQueries = new ArrayList<>();
        // Each translation alternative becomes one boolean query that matches its non-empty tokens
        // on both the completed and translated fields.
        for (String[] latnToken : latnTokens) {
            List<QueryVisitor.ClauseSpec> tobq = new ArrayList<>();

            for (String aLatnToken : latnToken) {
                if (aLatnToken.length() > 0) {
                    addShouldClause(tobq, COMPLETED_DATA_FIELD, aLatnToken);
                    addShouldClause(tobq, TRANSLATED_DATA_FIELD, aLatnToken);
                }
            }
            nameQueries.add(makeBooleanQuery(tobq));
        }
        // A disjunction-max query over the alternatives lets the best-matching translation decide
        // the score.
        addShouldClause(clauses, makeDisjunctionMaxQuery(nameQueries, 0f));
    }
    private static HighRecallKeys generateHighRecallKeys(NameIndexQuery query)
                    throws NameIndexStoreException {
        try {
            // Key-generation failures are wrapped the same way as on the indexing side.
            return StandardNameIndex.generateHighRecallQueryKeys(query.getName());
        } catch (NameIndexException nie) {
            throw new NameIndexStoreException(nie);
        }
    }

    /**
     * Build a Lucene Query object holding only the filter clauses of the given query.
     *
     * @param query the name query
     * @return the filter query, or null if the query has no filter clauses
     * @throws NameIndexStoreException if something fails in the name store
     */
    public Query buildFilterQuery(NameIndexQuery query) throws NameIndexStoreException {
        QuerySpec querySpec = buildFilterQuerySpec(query);
        // Null here means the query has no filter clauses; callers must handle a null result.
        if (querySpec == null) {
            return null;
        }
        return querySpec.accept(new LuceneQueryVisitor());
    }

    private QuerySpec buildFilterQuerySpec(NameIndexQuery query) throws NameIndexStoreException {
        List<QueryVisitor.ClauseSpec> clauses = buildFilterClauses(query);
        // An empty clause list yields null rather than an empty boolean query.
        if (clauses.size() > 0) {
            return makeBooleanQuery(clauses);
        }
        return null;
    }

    private static List<QueryVisitor.ClauseSpec> buildFilterClauses(NameIndexQuery query) {
        List<QueryVisitor.ClauseSpec> clauses = new ArrayList<>();

        // Each enabled test adds a must clause matching the value exactly as deriveFieldsForName
        // stored it.
        if (query.isTestNameUID()) {
            addMustClause(clauses, NAME_KEY_FIELD, query.getName().getUID());
        }
        if (query.isTestTargetNameLanguage()) {
            addMustClause(clauses, NAME_LANGUAGE_FIELD, query.getTargetNameLanguage().ISO639_3());
        }
        if (query.isTestEntityType()) {
            addMustClause(clauses, NAME_TYPE_FIELD, Integer.toString(query.getName().getEntityType()));
        }
        if (query.isTestTargetNameScript()) {
            addMustClause(clauses, NAME_SCRIPT_FIELD, query.getTargetNameScript().name());
        }
        if (query.isTestTargetNameDomain()) {
            // A domain test with a null or empty domain list adds no clause at all.
            if (query.getTargetNameDomains() != null
                    && query.getTargetNameDomains().size() > 0) {
                addDomainQuery(query, clauses);
            }
        }

        if (query.isTestEntityUID()) {
            addMustClause(clauses, NAME_ENTITY_UID_FIELD, query.getName().getEntityUID());
        }
        if (query.isTestNameExtra()) {
            addMustClause(clauses, NAME_EXTRA_FIELD, query.getName().getExtra());
        }
        if (query.isTestNamePrimary()) {
            // Matches the literal "true" that only primary names carry.
            addMustClause(clauses, NAME_PRIMARY_FIELD, "true");
        }
        return clauses;
    }

    private static void addDomainQuery(NameIndexQuery query, List<QueryVisitor.ClauseSpec> clauses) {
        List<QuerySpec> qDomains = new ArrayList<>();
        // Each domain becomes a language-AND-script pair, and the pairs are joined with OR into
        // one must clause; two domains give should(and(lang1,script1), and(lang2,script2)).
        for (TextDomain domain : query.getTargetNameDomains()) {

            List<QuerySpec> qDomain = new ArrayList<>();
            qDomain.add(new FieldSpec(NAME_LANGUAGE_FIELD, domain.getLanguage().ISO639_3()));
            qDomain.add(new FieldSpec(NAME_SCRIPT_FIELD, domain.getScript().name()));

            qDomains.add(makeAndQuery(qDomain));
        }
        addMustClause(clauses, makeOrQuery(qDomains));
    }

    /**
     * Add one query for each double metaphone token; these are expected to be
     * OR'ed together into a SHOULD query.
     * @param clauses set of clauses
     * @param queryKeys the tokens and other search terms
     * @param queryIndex which alternative index in the query
     * @param storedIndex which alternative in the stored name
     */
    private static void extendQueryWithDMPHTokens(List<QueryVisitor.ClauseSpec> clauses, HighRecallKeys queryKeys, int queryIndex, int storedIndex) {
        // With index-key querying off, no double-metaphone clauses are added at all.
        if (!PARAM.doQueryIndexKeys) {
            return;
        }
        // queryIndex must be a valid index in both the primary and the alternative encoding
        // arrays.
        String[] reg = queryKeys.getDoubleMetaphone()[queryIndex];
        String[] alt = queryKeys.getAltDoubleMetaphone()[queryIndex];

        extendQueryWithGivenDMPHTokens(clauses, storedIndex, reg);
        // The alternative encoding is queried only when it differs from the primary one, matching
        // how deriveFieldsForName skips writing identical alternatives.
        if (!sameTokens(reg, alt)) {
            extendQueryWithGivenDMPHTokens(clauses, storedIndex, alt);
        }
    }
    private static void extendQueryWithGivenDMPHTokens(List<QueryVisitor.ClauseSpec> clauses, int storedIndex, final String[] encodedTokens) {
        // All clauses built here target the single stored slot picked by storedIndex.
        final IndexFields field = NAME_INDEX_FIELDS[storedIndex];
        for (final String encodedToken : encodedTokens) {
            assert encodedToken.length() > 0;
            // Tokens longer than 3 characters are matched fuzzily, with no boost, at edit distance
            // floor(0.3 × length): 4 gives 1, 7 gives 2, 10 gives 3; shorter tokens get an exact
            // boosted term query.
            if (PARAM.doQueryFuzzy && encodedToken.length() > 3) {
                final int editDistance = (int) (0.30000000000000004 * encodedToken.length());
                addShouldClause(clauses, new QuerySpec(true) {
                        @Override
                        public <T> T accept(QueryVisitor<T> qv) {
                            return qv.fuzzyQuery(this, field, encodedToken, editDistance);
                        }
                    });
            } else {
                addShouldClause(clauses, field, encodedToken, PARAM.nameDoubleMetaphoneQueryBoost);
            }
        }
        // When there are several tokens, a phrase query is added with slop tokens minus one, so 3
        // tokens allow a slop of 2.
        if (PARAM.doQueryPhrase && encodedTokens.length > 1) {
            List<FieldSpec> fields = new ArrayList<>();
            for (String encodedToken : encodedTokens) {
                fields.add(new FieldSpec(field, encodedToken));
            }
            final int slop = encodedTokens.length - 1;
            addShouldClause(clauses, new QuerySpec(true) {
                    @Override
                    public <T> T accept(QueryVisitor<T> qv) {
                        return qv.phraseQuery(this, fields, slop);
                    }
                });
        }
    }


    /**
     * Rebuild the original name from the Lucene index document.
     * @param doc the Lucene Document entity
     * @return the name object
     */
    public Name deriveNameFromDoc(Document doc) {
        // Reads the bytes that deriveFieldsForName stored in NAME_STORE.
        BytesRef nameBytes = doc.getField(NAME_STORE.fieldName()).binaryValue();
        if (nameBytes == null) {
            throw new RuntimeException("Missing stored name data.");
        }

        // Passes the BytesRef's backing byte array to Name.deserialize.
        return Name.deserialize(nameBytes.bytes);
    }

    /**
     * A mapper that writes names as JSON and reads them back; the derived forms of a name are
     * left out (see {@link NameJacksonMixin}).
     * @return a new mapper
     */
    public static ObjectMapper getNameObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // Properties with null values are left out of the JSON.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        return mapper.addMixIn(Name.class, NameJacksonMixin.class);
    }

    /**
     * Rebuild a name from the JSON written by the {@link #getNameObjectMapper()} mapper.
     * @param json the name as JSON
     * @return the name object
     * @throws NameIndexStoreException if the JSON cannot be read as a name
     */
    public Name deriveNameFromJson(String json) throws NameIndexStoreException {
        try {
            // Read failures are wrapped so callers see only NameIndexStoreException.
            return NAME_MAPPER.readValue(json, Name.class);
        } catch (IOException e) {
            throw new NameIndexStoreException(e);
        }
    }

    static Term getDeleteNameTerm(String key) {
        // Deletes by the name UID field that deriveFieldsForName writes.
        return new Term(NAME_KEY_FIELD.fieldName(), key);
    }
    /**
     * @return a Sort object ordering by score
     */
    public static Sort getSort() {
        // Orders hits by relevance score only.
        return new Sort(SortField.FIELD_SCORE);
    }
    /**
     * Rebuild the original entity from the Lucene index document.
     * @param doc the fetched document
     * @return entity extracted from doc
     */
    static Entity deriveEntityFromDoc(Document doc) {
        Entity entity = new Entity();
        // associated data is only stored when present
        entity.setAssociatedData(doc.get(IndexFields.ENTITY_DATA_FIELD.fieldName()));
        // The UID and type fields are required here; the type is parsed back from the decimal
        // string deriveDocForEntity wrote.
        entity.setUID(doc.getField(IndexFields.ENTITY_KEY_FIELD.fieldName()).stringValue());
        entity.setEntityType(Integer.parseInt(doc.getField(IndexFields.ENTITY_TYPE_FIELD.fieldName()).stringValue()));
        return entity;
    }

    static TermQuery buildQueryForEntity(String entityUID) {
        // Exact match on the entity UID field written by deriveDocForEntity.
        Term t = new Term(IndexFields.ENTITY_KEY_FIELD.fieldName(), entityUID);
        return new TermQuery(t);
    }

    static Term getDeleteEntityTerm(String entityUID) {
        // Same field as buildQueryForEntity, so a delete removes exactly the documents that query
        // finds.
        return new Term(IndexFields.ENTITY_KEY_FIELD.fieldName(), entityUID);
    }
}
