/*
 * Rewrites an incoming Solr search into a name index query. prepare widens the returned fields and
 * the optional first-pass sort, lets the stock QueryComponent parse the request, then either reads
 * a NameIndexQuery from the RNIJS parameter as JSON or builds one from the field/value terms of
 * the parsed query. The resulting query is written back into the request params as JSON. The
 * SolrUtils helper turns it into a main query and sometimes a filter query, and the convert
 * methods rebuild these recursively, moving them from the shaded Lucene classes to the ones Solr
 * runs. When the parsed query yields nothing to test, the original params are restored and the
 * stock preparation runs again.
 */
package com.dorrolia.rni.solr;

import com.dorrolia.rni.index.ImpossibleNameContentException;
import com.dorrolia.rni.index.NameIndexQuery;
import com.dorrolia.rni.index.NameIndexStoreException;
import com.dorrolia.rni.index.internal.IndexFields;
import com.dorrolia.rni.match.InvalidNameException;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameBuilder;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonInclude;
import com.dorrolia.shaded.com.fasterxml.jackson.core.JsonFactory;
import com.dorrolia.shaded.com.fasterxml.jackson.core.JsonGenerator;
import com.dorrolia.shaded.com.fasterxml.jackson.core.JsonParser;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.MappingJsonFactory;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import com.dorrolia.shaded.org.apache.lucene.search.Query;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.handler.component.QueryComponent;
import org.apache.solr.handler.component.ResponseBuilder;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.schema.SchemaField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Query component that builds a name index query out of the incoming
 * name fields and rewrites the query to execute RNI phase 1.
 *
 */
@Deprecated
public class NameIndexingQueryComponent extends QueryComponent {
    /**
     * Document field names read by this component; the name script, language and entity type names
     * are taken from NameIndexingUpdateRequestProcessor's input field constants.
     */
    static final String ENTITY_DATA_FIELD = "bt_rni_Entity_Data";
    static final String ENTITY_KEY_FIELD = "bt_rni_Entity_Key";
    static final String FIELDED_NAME_FIELD_PREFIX = "bt_rni_Name_Field";
    /**
     * These three are request parameters, not document fields: buildNameIndexQuery reads them as a
     * double and two ints and overrides the query's defaults only when they are present.
     */
    static final String MIN_MATCH_SCORE_PARAM = "btrni.minScore";
    static final String MAX_NAMES_TO_CHECK_PARAM = "btrni.maxCheck";
    static final String MAX_NAMES_TO_CONSIDER_PARAM = "btrni.maxConsider";
    static final String NAME_ENTITY_TYPE_FIELD = NameIndexingUpdateRequestProcessor.INPUT_ENTITY_TYPE_FIELD;
    static final String NAME_FIELD = "bt_rni_name";
    static final String NAME_LANGUAGE_FIELD = NameIndexingUpdateRequestProcessor.INPUT_LANGUAGE_FIELD;
    static final String NAME_SCRIPT_FIELD = NameIndexingUpdateRequestProcessor.INPUT_SCRIPT_FIELD;
    static final String TARGET_LANGUAGE_FIELD = "bt_rni_targetLanguage";
    static final String TARGET_SCRIPT_FIELD = "bt_rni_targetScript";

    /**
     * prepareParams appends these to the caller's fl list, so each result row carries the score,
     * the name text and fielded parts, script, language, entity type and name key along with
     * whatever the caller asked for.
     */
    static final String[] INNER_RETURNED_FIELDS =
            {"score", NAME_FIELD, "bt_rni_Name_Field1", "bt_rni_Name_Field2",
                    "bt_rni_Name_Field3", "bt_rni_Name_Field4",
                    "bt_rni_Name_Field5",
                    NAME_SCRIPT_FIELD, NAME_LANGUAGE_FIELD,
                    NAME_ENTITY_TYPE_FIELD,
                    IndexFields.NAME_KEY_FIELD.fieldName()
            };
    /**
     * Holds the same names as INNER_RETURNED_FIELDS, filled once by the static block below when
     * the class loads.
     */
    static final Set<String> INNER_RETURNED_FIELDS_SET = new HashSet<>();

    static {
        for (String f : INNER_RETURNED_FIELDS) {
            INNER_RETURNED_FIELDS_SET.add(f);
        }
    }

    /**
     * The free-text name field followed by the five fielded parts; buildNameIndexQuery reads the
     * parts under the same names, Field1 to Field5.
     */
    static final String[] RNI_FIELDS = {NAME_FIELD, "bt_rni_Name_Field1",
            "bt_rni_Name_Field2",
            "bt_rni_Name_Field3", "bt_rni_Name_Field4",
            "bt_rni_Name_Field5"
    };
    /**
     * Set form of RNI_FIELDS, filled by the static block below.
     */
    static final Set<String> RNI_FIELDS_SET = new HashSet<>();

    static {
        for (String f : RNI_FIELDS) {
            RNI_FIELDS_SET.add(f);
        }
    }
    private static final Logger LOG = LoggerFactory.getLogger(
            NameIndexingQueryComponent.class);
    /**
     * Gives access to the helper that turns a NameIndexQuery into queries; if the SolrUtils
     * constructor throws, the error is only logged and the field stays null.
     */
    private SolrUtils solrUtil;

    @Deprecated
    public NameIndexingQueryComponent() {
        try {
            solrUtil = new SolrUtils();
        } catch (Throwable e) {
            LOG.error("Error setting up", e);
        }
    }

    /**
     * Copies the request params and widens the copy for the first pass: fl gets
     * INNER_RETURNED_FIELDS and the schema's unique key appended, and any bt_rni_1stpass_sort
     * values replace sort. The original params object is left untouched, which lets prepare
     * restore it later.
     */
    private ModifiableSolrParams prepareParams(SolrQueryRequest req) {
        SolrParams params = req.getParams();
        ModifiableSolrParams newParams = new ModifiableSolrParams(params);
        String fields = params.get("fl");
        // Example: fl "id title" becomes "id title ", then after the loop "id title score
        // bt_rni_name ... " followed by the unique key name; with no fl the list starts from the
        // inner fields alone.
        if (fields != null && !"".equals(fields)) {
            fields = fields + " ";
        } else {
            fields = "";
        }
        for (String f : INNER_RETURNED_FIELDS) {
            fields += f;
            fields += " ";
        }
        //
        // Make sure the unique key field, if the schema has one,
        // is requested as well.
        //
        SchemaField uniqueKey = req.getSchema().getUniqueKeyField();
        // With no unique key the list ends in the trailing space left by the loop.
        if (uniqueKey != null) {
            fields += uniqueKey.getName();
        }
        newParams.set("fl", new String[]{fields});

        StringBuilder sb = new StringBuilder();
        // Each value is one sort clause; they are joined by commas and the last comma is cut off,
        // so the values "score desc" and "id asc" give sort "score desc,id asc".
        if (params.getParams("bt_rni_1stpass_sort") != null) {
            for (String fs : params.getParams("bt_rni_1stpass_sort")) {
                sb.append(fs);
                sb.append(",");
            }
            String[] firstpassSort = {sb.substring(0, sb.length() - 1)};
            newParams.set("sort", firstpassSort);
        }
        return newParams;
    }

    /**
     * Replaces the parsed query with a name index query. Order matters: the widened params go in
     * before super.prepare so Solr parses with the new fl and sort, getQueryFields needs the query
     * that super.prepare produced, and the JSON, filter and main query are set only after that
     * parse so it cannot overwrite them.
     */
    @Override
    @Deprecated
    public void prepare(ResponseBuilder rb) throws IOException {
        SolrQueryRequest req = rb.req;
        SolrParams params = req.getParams();
        // query=false turns the component off for this request, leaving the response builder as it
        // was.
        if (!params.getBool("query", true)) {
            return;
        }
        boolean niqProvided = false;
        NameIndexQuery niq = null;
        Map<String, String> queryFields = new HashMap<>();
        // RNIJS carries a complete NameIndexQuery as JSON; when present, the query terms are not
        // inspected and the query string becomes *:* so Solr's parser has valid input before
        // rb.setQuery replaces the result at the end.
        String jsQuery = req.getParams().get("RNIJS");
        if (jsQuery != null) {
            niqProvided = true;
            JsonFactory f = new MappingJsonFactory();
            JsonParser jp = f.createJsonParser(jsQuery);
            niq = jp.readValueAs(NameIndexQuery.class);
            rb.setQueryString("*:*");
        }
        // newParams is installed on the request and kept by reference, so setting bt.rni.niq on it
        // later reaches the request too; savedParams keeps the original for the fallback.
        ModifiableSolrParams newParams = prepareParams(req);
        SolrParams savedParams = req.getParams();
        req.setParams(newParams);

        // OK, let solr take a crack at this. Since it knows all
        // about the configuration, it can correctly decide which
        // parser to use.
        super.prepare(rb);

        if (!niqProvided) {
            try {
                getQueryFields(rb, queryFields);
                niq = buildNameIndexQuery(rb, queryFields);
                // A null query means none of the recognised fields was found; the original params
                // go back and the stock preparation runs again, so the request behaves as a plain
                // search with the caller's own fl and sort.
                if (niq == null) {
                    req.setParams(savedParams);
                    super.prepare(rb);
                    return;
                }
            } catch (ImpossibleNameContentException e) {
                LOG.error("Failed to prepare name index query from query fields", e);
                throw new IOException("Failed to prepare name index query from query fields");
            } catch (InvalidNameException e) {
                LOG.error("Failed to build a name", e);
                throw new IOException("Failed to build a name");
            }
        }
        // Stash the NIQ as JSON in the request params.
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.addMixInAnnotations(Name.class, NameJacksonMixin.class);
        JsonFactory jsonFactory = new MappingJsonFactory(mapper);
        StringWriter niqJsonWriter = new StringWriter();
        JsonGenerator jsonGen = jsonFactory.createJsonGenerator(niqJsonWriter);
        jsonGen.writeObject(niq);
        jsonGen.close();
        newParams.set("bt.rni.niq", new String[]{niqJsonWriter.toString()});

        // And the filter query.

        if (niq.isTestNameData()) {
            try {
                Query luceneFilterQuery = solrUtil.getHelper().buildFilterQuery(niq);
                if (luceneFilterQuery != null) {
                    org.apache.lucene.search.Query fq = convertQuery(luceneFilterQuery);
                    // Filters already present are kept and the new one is appended; with none, a
                    // one-element list is set.
                    if (rb.getFilters() != null) {
                        rb.getFilters().add(fq);
                    } else {
                        rb.setFilters(Collections.singletonList(fq));
                    }
                }
            } catch (NameIndexStoreException e) {
                LOG.error("Failed to construct filter string", e);
                throw new IOException("Failed to construct filter string");
            }
        }


        try {
            // The helper's query is built from shaded classes and must be converted before Solr
            // can run it; it replaces whatever super.prepare parsed, including the *:* used with
            // RNIJS.
            org.apache.lucene.search.Query mainQ = convertQuery(solrUtil.getHelper().buildQuery(niq));
            rb.setQuery(mainQ);
        } catch (NameIndexStoreException e) {
            LOG.error("Failed to construct query string", e);
            throw new IOException("Failed to construct query string");
        }
    }

    @Override
    @Deprecated
    public String getDescription() {
        return super.getDescription() + " - Rewrite queries to execute RNI phase 1";
    }

    /**
     * Maps the collected field/value pairs onto a Name and a NameIndexQuery, turning on one test
     * flag for each kind of value found and copying limits from request params. Returns null when
     * no flag is set, which prepare treats as the signal to fall back; a map holding only the
     * entity key field sets just testEntityUID and returns a query.
     */
    private NameIndexQuery buildNameIndexQuery(ResponseBuilder rb, Map<String, String> fields)
            throws ImpossibleNameContentException {
        SolrQueryRequest req = rb.req;
        SolrParams params = req.getParams();
        String inputName = fields.get(NAME_FIELD);
        List<String> values = new ArrayList<>();
        // Fielded parts are read from Field1 upward and stop at the first missing one: with Field1
        // and Field3 set but no Field2, only Field1 is used.
        for (int x = 1; x < 6; x++) {
            String fieldName = "bt_rni_Name_Field" + Integer.toString(x);
            String fv = fields.get(fieldName);
            if (fv == null) {
                break;
            }
            values.add(fv);
        }
        String[] fieldedInputName = null;
        if (values.size() > 0) {
            fieldedInputName = values.toArray(new String[values.size()]);
        }

        String scriptStr = fields.get(NAME_SCRIPT_FIELD);
        String languageStr = fields.get(NAME_LANGUAGE_FIELD);
        // Defaults apply when the terms omit a value: entity type 0, script Zyyy, language
        // UNKNOWN. An entity type that is present must parse as an int, or Integer.parseInt throws
        // NumberFormatException.
        Integer entityType = 0;
        boolean testEntityType = false;
        if (fields.containsKey(IndexFields.NAME_TYPE_FIELD.fieldName())) {
            testEntityType = true;
            entityType = Integer.parseInt(fields.get(IndexFields.NAME_TYPE_FIELD.fieldName()));
        }

        ISO15924 script = ISO15924.Zyyy;
        if (scriptStr != null) {
            script = ISO15924.lookupByCode4(scriptStr);
        }

        LanguageCode language = LanguageCode.UNKNOWN;
        if (languageStr != null) {
            language = LanguageCode.lookupByISO639(languageStr);
        }

        Name name;
        // Fielded data wins over the free-text name when both are given; the free text then only
        // feeds the testNameData flag.
        if (fieldedInputName != null) {
            name = NameBuilder.fieldedData(fieldedInputName).language(language).script(script).entityType(entityType).build();
        } else {
            name = NameBuilder.data(inputName).language(language).script(script).entityType(entityType).build();
        }
        String entityUid = fields.get(ENTITY_KEY_FIELD);
        if (entityUid != null) {
            name.setEntityUID(entityUid);
        }
        String nameUid = fields.get(IndexFields.NAME_KEY_FIELD.fieldName());
        if (nameUid != null) {
            name.setUID(nameUid);
        }
        String nameExtra = fields.get(IndexFields.NAME_EXTRA_FIELD.fieldName());
        if (nameExtra != null) {
            name.setExtra(nameExtra);
        }
        Boolean primary = null;
        if (fields.containsKey(IndexFields.NAME_PRIMARY_FIELD.fieldName())) {
            // Only the exact lower-case text "true" counts as primary; any other value, "TRUE"
            // included, sets primary to false but still turns the primary test on.
            primary = "true".equals(fields.get(IndexFields.NAME_PRIMARY_FIELD.fieldName()));
            name.setPrimary(primary);
        }
        // Now construct the NIQ.
        NameIndexQuery niq = new NameIndexQuery(name);
        niq.setTestNameUID(nameUid != null);
        niq.setTestNameData(inputName != null || fieldedInputName != null);
        niq.setTestNameExtra(nameExtra != null);
        niq.setTestEntityType(testEntityType);
        niq.setTestEntityUID(entityUid != null);
        niq.setTestNamePrimary(primary != null);
        // Each target value found sets both the value and its test flag; tl is reused for the
        // script lookup below.
        String tl = fields.get(TARGET_LANGUAGE_FIELD);
        if (tl != null) {
            niq.setTargetNameLanguage(LanguageCode.lookupByISO639(tl));
            niq.setTestTargetNameLanguage(true);
        }
        tl = fields.get(TARGET_SCRIPT_FIELD);
        if (tl != null) {
            niq.setTargetNameScript(ISO15924.lookupByCode4(tl));
            niq.setTestTargetNameScript(true);
        }

        // Missing params leave the NameIndexQuery defaults in place.
        Double d = params.getDouble(MIN_MATCH_SCORE_PARAM);
        if (d != null) {
            niq.setMinimumScoreToCheck(d);
        }
        Integer maxToCheck = params.getInt(MAX_NAMES_TO_CHECK_PARAM);
        if (maxToCheck != null) {
            niq.setMaximumNamesToCheck(maxToCheck);
        }
        Integer maxToConsider = params.getInt(MAX_NAMES_TO_CONSIDER_PARAM);
        if (maxToConsider != null) {
            niq.setMaximumNamesToConsider(maxToConsider);
        }
        // Nothing to test at all: return null so the caller falls back
        // to the original query.
        if (!niq.isTestEntityType() &&
                !niq.isTestEntityUID() &&
                !niq.isTestNameData() &&
                !niq.isTestNameExtra() &&
                !niq.isTestNamePrimary() &&
                !niq.isTestNameUID() &&
                !niq.isTestTargetNameLanguage() &&
                !niq.isTestTargetNameScript()) {
            return null;
        } else {
            return niq;
        }
    }

    // Collects field/value pairs from a term query or a boolean query of term queries.
    private void getQueryFields(ResponseBuilder rb, Map<String, String> fields) {
        // Reads the query that super.prepare parsed, so it must run after it. Clauses are
        // collected whatever their Occur, so MUST_NOT terms count like the rest, and a repeated
        // field keeps the last value seen; any other query type leaves the map empty, which sets
        // no test flags.
        org.apache.lucene.search.Query query = rb.getQuery();
        if (query instanceof TermQuery) {
            TermQuery tq = (TermQuery) query;
            fields.put(tq.getTerm().field(), tq.getTerm().text());
        } else if (query instanceof BooleanQuery) {
            BooleanQuery bq = (BooleanQuery) query;
            BooleanClause[] clauses = bq.getClauses();
            for (BooleanClause bc : clauses) {
                if (!(bc.getQuery() instanceof TermQuery)) {
                    // Not a flat query of terms: collect nothing so the original query is used.
                    fields.clear();
                    return;
                }
                TermQuery tq = (TermQuery) bc.getQuery();
                fields.put(tq.getTerm().field(), tq.getTerm().text());
            }
        }
    }

    /** Deep copy of query from shaded to unshaded.
     * @param input query to convert
     * @return converted query.
     */
    private org.apache.lucene.search.Query convertQuery(com.dorrolia.shaded.org.apache.lucene.search.Query input) {
        // Dispatches on the runtime type and recurses through composite queries; any type not
        // listed, a top-level span term query included, raises a RuntimeException that escapes
        // prepare unchecked.
        if (input instanceof com.dorrolia.shaded.org.apache.lucene.search.BooleanQuery) {
            return convertBooleanQuery((com.dorrolia.shaded.org.apache.lucene.search.BooleanQuery) input);
        } else if (input instanceof com.dorrolia.shaded.org.apache.lucene.search.TermQuery) {
            return convertTermQuery((com.dorrolia.shaded.org.apache.lucene.search.TermQuery) input);
        } else if (input instanceof com.dorrolia.shaded.org.apache.lucene.search.DisjunctionMaxQuery) {
            return convertDisjunctionQuery((com.dorrolia.shaded.org.apache.lucene.search.DisjunctionMaxQuery) input);
        } else if (input instanceof com.dorrolia.shaded.org.apache.lucene.search.PhraseQuery) {
            return convertPhraseQuery((com.dorrolia.shaded.org.apache.lucene.search.PhraseQuery) input);
        } else if (input instanceof com.dorrolia.shaded.org.apache.lucene.search.FuzzyQuery) {
            return convertFuzzyQuery((com.dorrolia.shaded.org.apache.lucene.search.FuzzyQuery) input);
        } else if (input instanceof com.dorrolia.shaded.org.apache.lucene.search.spans.SpanNearQuery) {
            return convertSpanNearQuery((com.dorrolia.shaded.org.apache.lucene.search.spans.SpanNearQuery) input);
        } else if (input instanceof com.dorrolia.shaded.org.apache.lucene.search.BoostQuery) {
            // Lucene 6 carries a boost as a BoostQuery around the query; Lucene 4 sets it on the query.
            com.dorrolia.shaded.org.apache.lucene.search.BoostQuery boosted = (com.dorrolia.shaded.org.apache.lucene.search.BoostQuery) input;
            // The boost is multiplied in rather than set, so nested wrappers compound: a
            // BoostQuery of 2 around a BoostQuery of 3 around a term gives the term a boost of 6,
            // starting from the default of 1.
            org.apache.lucene.search.Query q = convertQuery(boosted.getQuery());
            q.setBoost(q.getBoost() * boosted.getBoost());
            return q;
        } else {
            throw new RuntimeException("Cannot handle " + input);
        }
    }

    /**
     * Supports only SpanTermQuery and nested SpanNearQuery clauses; the recursion keeps the
     * nesting shape and the clause order.
     */
    private org.apache.lucene.search.spans.SpanNearQuery
    convertSpanNearQuery(com.dorrolia.shaded.org.apache.lucene.search.spans.SpanNearQuery input) {
        List<SpanQuery> clauses = new ArrayList<>();
        for (com.dorrolia.shaded.org.apache.lucene.search.spans.SpanQuery sq : input.getClauses()) {
            if (sq instanceof com.dorrolia.shaded.org.apache.lucene.search.spans.SpanTermQuery) {
                clauses.add(convertSpanTermQuery((com.dorrolia.shaded.org.apache.lucene.search.spans.SpanTermQuery) sq));
            } else if (sq instanceof com.dorrolia.shaded.org.apache.lucene.search.spans.SpanNearQuery) {
                clauses.add(convertSpanNearQuery((com.dorrolia.shaded.org.apache.lucene.search.spans.SpanNearQuery) sq));
            } else {
                throw new RuntimeException("Cannot handle SpanQuery: " + input);
            }
        }
        // Slop and order are copied over so that span matching and scoring stay as they were.
        org.apache.lucene.search.spans.SpanNearQuery snq =
                new org.apache.lucene.search.spans.SpanNearQuery(clauses.toArray(new SpanQuery[clauses.size()]),
                        input.getSlop(), input.isInOrder());
        return snq;
    }

    private org.apache.lucene.search.spans.SpanTermQuery
    convertSpanTermQuery(com.dorrolia.shaded.org.apache.lucene.search.spans.SpanTermQuery input) {
        org.apache.lucene.search.spans.SpanTermQuery stq =
                new org.apache.lucene.search.spans.SpanTermQuery(convertTerm(input.getTerm()));
        return stq;
    }

    /**
     * Rebuilds the term from its field and text strings; convertTermQuery does the same mapping
     * inline.
     */
    private org.apache.lucene.index.Term convertTerm(com.dorrolia.shaded.org.apache.lucene.index.Term term) {
        return new Term(term.field(), term.text());
    }

    /**
     * Every clause is converted first, so an unsupported nested query throws before the new query
     * exists; minimumNumberShouldMatch is carried across, so three SHOULD clauses needing two
     * still need two.
     */
    private org.apache.lucene.search.Query convertBooleanQuery(com.dorrolia.shaded.org.apache.lucene.search.BooleanQuery input) {
        List<BooleanClause> newClauses = new ArrayList<>();
        for (com.dorrolia.shaded.org.apache.lucene.search.BooleanClause clause : input.clauses()) {
            newClauses.add(convertClause(clause));
        }
        BooleanQuery bq = new BooleanQuery();
        bq.setMinimumNumberShouldMatch(input.getMinimumNumberShouldMatch());
        for (BooleanClause clause : newClauses) {
            bq.add(clause);
        }
        return bq;
    }

    /**
     * Slop and terms are copied; each add places its term at the next position, in the order
     * getTerms returns them.
     */
    private org.apache.lucene.search.PhraseQuery convertPhraseQuery(
            com.dorrolia.shaded.org.apache.lucene.search.PhraseQuery input) {
        org.apache.lucene.search.PhraseQuery pq = new org.apache.lucene.search.PhraseQuery();
        pq.setSlop(input.getSlop());
        for (com.dorrolia.shaded.org.apache.lucene.index.Term term : input.getTerms()) {
            pq.add(convertTerm(term));
        }
        return pq;
    }

    /**
     * Prefix length is copied; max expansions is set to Integer.MAX_VALUE and transpositions are
     * off, so a swap of two letters counts as two edits.
     */
    private org.apache.lucene.search.FuzzyQuery convertFuzzyQuery(
            com.dorrolia.shaded.org.apache.lucene.search.FuzzyQuery input) {
        // maxEdits can't be retrieved from the input, so defaultMaxEdits is used.
        org.apache.lucene.search.FuzzyQuery fq =
                new org.apache.lucene.search.FuzzyQuery(convertTerm(input.getTerm()),
                        org.apache.lucene.search.FuzzyQuery.defaultMaxEdits, input.getPrefixLength(),
                        Integer.MAX_VALUE, false);
        return fq;
    }

    private org.apache.lucene.search.BooleanClause
    convertClause(com.dorrolia.shaded.org.apache.lucene.search.BooleanClause input) {
        // Occur is mapped by constant name. Lucene 4 has no FILTER: a filter clause becomes a MUST
        // clause that adds nothing to the score.
        org.apache.lucene.search.Query q = convertQuery(input.getQuery());
        if (input.getOccur() == com.dorrolia.shaded.org.apache.lucene.search.BooleanClause.Occur.FILTER) {
            q = new org.apache.lucene.search.ConstantScoreQuery(q);
            q.setBoost(0f);
            return new BooleanClause(q, BooleanClause.Occur.MUST);
        }
        // MUST, SHOULD and MUST_NOT map to the constants of the same name; valueOf throws
        // IllegalArgumentException for a name the target enum lacks.
        BooleanClause.Occur occur = BooleanClause.Occur.valueOf(input.getOccur().name());
        return new BooleanClause(q, occur);
    }

    /**
     * Builds a fresh Term from field and text, just as convertTerm does.
     */
    private TermQuery convertTermQuery(com.dorrolia.shaded.org.apache.lucene.search.TermQuery input) {
        Term term = new Term(input.getTerm().field(), input.getTerm().text());
        TermQuery tq = new TermQuery(term);
        return tq;
    }

    /**
     * The tie-breaker is fixed at 0, so a document scores as its best disjunct alone; each
     * disjunct is converted recursively in iteration order.
     */
    private org.apache.lucene.search.DisjunctionMaxQuery convertDisjunctionQuery(
            com.dorrolia.shaded.org.apache.lucene.search.DisjunctionMaxQuery input) {
        org.apache.lucene.search.DisjunctionMaxQuery dq = new org.apache.lucene.search.DisjunctionMaxQuery(0.0f);
        for (com.dorrolia.shaded.org.apache.lucene.search.Query oq : input) {
            dq.add(convertQuery(oq));
        }
        return dq;
    }

}
