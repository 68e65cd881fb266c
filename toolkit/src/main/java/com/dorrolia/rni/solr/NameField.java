/*
 * Turns a name value into a family of Solr sub-fields named "<field>__<subfield>", one for each
 * IndexFields constant, plus a sorted doc-values entry under the parent name that holds the names
 * as JSON. init collects the IndexFields constants and moves any schema arguments into default
 * name properties; inform, which depends on that list, then registers a SchemaField for each
 * sub-field of each field declared with this type. At index time createFields parses strings of
 * the form name~prop=val,... with parseNameString, derives FieldSpecs through the helper and emits
 * Lucene fields. At query time getFieldQuery parses the same syntax, completes the name, caches
 * its JSON in the request context and turns a QuerySpec into a Lucene query with a visitor.
 * deriveNamesFromDoc reads names back from the stored NAME_STORE sub-field.
 */
package com.dorrolia.rni.solr;

import com.dorrolia.rni.index.NameIndexQuery;
import com.dorrolia.rni.index.NameIndexStoreException;
import com.dorrolia.rni.index.internal.FieldSpec;
import com.dorrolia.rni.index.internal.IndexFieldType;
import com.dorrolia.rni.index.internal.IndexFields;
import com.dorrolia.rni.index.internal.LuceneNameIndexStoreSessionHelper;
import com.dorrolia.rni.index.internal.QuerySpec;
import com.dorrolia.rni.index.internal.StandardNameIndexHelperSingleton;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameBuilder;
import com.dorrolia.shaded.com.fasterxml.jackson.core.JsonProcessingException;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.queries.function.ValueSource;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.SortField;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.Version;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.response.TextResponseWriter;
import org.apache.solr.schema.FieldType;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.schema.SchemaAware;
import org.apache.solr.schema.SchemaField;
import org.apache.solr.schema.StrFieldSource;
import org.apache.solr.search.QParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NameField extends FieldType implements SchemaAware {
    /**
     * Joins a parent field name to each sub-field name, so a field "person" yields sub-fields
     * named "person__" followed by the IndexFields fieldName.
     */
    static final String SEPARATOR = "__";
    private static final Logger LOG = LoggerFactory.getLogger(NameField.class);
    private static final ObjectMapper NAME_MAPPER = LuceneNameIndexStoreSessionHelper.getNameObjectMapper();
    /**
     * Only triggers a warning in createDocValues; the hard rejection there rests on the encoded
     * byte length, not on this count.
     */
    private static final int NAME_LIMIT = 50;
    /**
     * Kept so concatTokenStreamsWithPosWindow can build analyzers with the schema's default Lucene
     * match version.
     */
    private IndexSchema schema;
    private SolrUtils solrUtils;
    private List<IndexFields> rniFields;
    /**
     * Stays null when the schema gives no arguments; parseNameString skips a null map, so no
     * defaults are applied then.
     */
    Map<String, String> rniDefaultParams;


    @Override
    protected void init(IndexSchema schema, Map<String, String> args) {
        super.init(schema, args);
        this.schema = schema;
        solrUtils = new SolrUtils();
        rniFields = new ArrayList<IndexFields>();
        for (IndexFields rniField : IndexFields.values()) {
            rniFields.add(rniField);
        }
        // Arguments still present after super.init are treated as default name properties for
        // every value of this field type.
        if (!args.isEmpty()) {
            setNameProperties(args);
        }
    }

    private void setNameProperties(Map<String, String> args) {
        // Iterating the key set of the copy while removing from args avoids modifying the map
        // being iterated; afterwards args no longer holds these keys.
        rniDefaultParams = new HashMap<>(args);
        for (String key : rniDefaultParams.keySet()) {
            args.remove(key);
        }
    }

    /**
     * Creates dynamic fields for the various stages of processing.
     */
    @Override
    public void inform(IndexSchema schemaIn) {
        //create fields from schema
        Map<String, SchemaField> fieldMap = schemaIn.getFields();
        List<SchemaField> fields = new ArrayList<>(fieldMap.values()); //iterate through copy to avoid concurrent modification
        for (SchemaField field : fields) {
            // Identity comparison, so only fields declared with this exact FieldType instance get
            // sub-fields.
            if (field.getType() == this) {
                String prefix = getFieldPrefix(field.getName());
                for (IndexFields rniField : rniFields) {
                    // Each sub-field inherits the parent's multiValued flag, e.g. multivalued
                    // "aliases" gets "aliases__" plus fieldName for every IndexFields constant.
                    SchemaField subField = getSchemaFieldType(prefix + rniField.fieldName(), rniField, field.multiValued(),
                            schemaIn.getDefaultLuceneMatchVersion());
                    LOG.debug("Type of {} is {}", rniField.fieldName(), subField);
                    // Written into the schema's live map, not the copy, so the new sub-fields
                    // become part of the schema.
                    fieldMap.put(subField.getName(), subField);
                }
            }
        }
    }

    @Override
    public final Field createField(SchemaField field, Object val, float boost) {
        // Because isPolyField returns true, a single Field can't hold all the sub-fields, so this
        // path always throws.
        throw new IllegalStateException("instead call createFields() because isPolyField() is true");
    }

    @Override
    public List<IndexableField> createFields(SchemaField field, Object val, float boost) {
        List<IndexableField> rv = new ArrayList<>();
        // if the field is indexed split, else simply fill in the optional store field before returning
        if (field.indexed()) {
            if (field.multiValued()) {
                // The value is cast to String, so a non-String value here fails with
                // ClassCastException before the format check.
                if (!MultiValueNameWrapper.checkValue((String) val)) {
                    LOG.error("Field is multivalued but value is not a MultiValueNameWrapper. Possible misconfiguration: " + val);
                    throw new IllegalArgumentException("Field is multivalued but value is not a MultiValueNameWrapper. Possible misconfiguration: " + val);

                }
                String[] nameStrings = MultiValueNameWrapper.parseValue((String) val);
                Name[] names = new Name[nameStrings.length];
                for (int i = 0; i < nameStrings.length; i++) {
                    // Index-time parsing passes no Solr params, so only schema defaults and the
                    // inline ~prop=val list shape each name.
                    names[i] = parseNameString(nameStrings[i], null, rniDefaultParams);
                }
                //generate keys from rni for each field specified in schema for each name
                rv = createFieldsMultiValue(field, names, rv);

            } else {
                Name name;
                // A prebuilt Name is used as is; only strings go through the ~ parameter syntax.
                if (val instanceof Name) {
                    name = (Name) val;
                } else if (val instanceof String) {
                    name = parseNameString((String) val, null, rniDefaultParams);
                } else {
                    LOG.error("Not a Name or a String: " + val);
                    throw new IllegalArgumentException("Not a Name or a String: " + val);
                }
                rv = createFieldsSingleValue(field, name, rv);
            }
        }
        if (field.stored()) {
            // Each value produced by parseValue is stored as its raw string, including any ~
            // parameters, under the parent field name.
            for (String v : MultiValueNameWrapper.parseValue((String) val)) {
                rv.add(new Field(field.getName(), v, StoredField.TYPE));
            }
        }
        return rv;
    }

    /**
     * Adds one Lucene field per FieldSpec, then doc values wrapping the single name in a
     * one-element array so both paths serialize an array of names.
     */
    private List<IndexableField> createFieldsSingleValue(SchemaField field, Name name, List<IndexableField> rv) {
        Collection<FieldSpec> fieldSpecs = getFieldSpecs(name);
        for (FieldSpec fs : fieldSpecs) {
            IndexFields f = fs.getField();
            //create solr fields
            rv.add(new Field(getFieldPrefix(field.getName()) + f.fieldName(), SolrUtils.getSolrValue(fs), FieldTypes.getLuceneFieldType(f, false)));
        }
        rv.add(createDocValues(field.getName(), new Name[]{name}));
        return rv;
    }

    private SortedDocValuesField createDocValues(String fieldName, Name[] names) {
        if (names.length > NAME_LIMIT) {
            // The byte limitation below is only checked once the names are encoded,
            // so warn early about a large number of names.
            LOG.warn("Attempting to index more than " + NAME_LIMIT + " names in a multivalued " +
                "name field may cause an error");
        }
        BytesRef bytes;
        try {
            // The whole array is serialized to one JSON string, so the doc-values size grows with
            // both the number and the size of the names.
            bytes = new BytesRef(NAME_MAPPER.writeValueAsString(names));
        } catch (JsonProcessingException e) {
            LOG.error("Failed to store Name object in DocValues", e);
            throw new IllegalArgumentException("Failed to store Name object in DocValues", e);
        }
        // docvalues in Lucene have a bytes limitation
        if (bytes.length > 32766) {
            LOG.error("Number and/or size of names in " + fieldName + " is too large to index.");
            throw new IllegalArgumentException("Number and/or size of names in field '" +
                    fieldName + "' is too large to index.");
        }
        // The doc values live under the parent field name itself, which is the field
        // getValueSource reads.
        return new SortedDocValuesField(fieldName, bytes);
    }

    private List<IndexableField> createFieldsMultiValue(SchemaField field, Name[] names, List<IndexableField> rv) {
        //create fieldSpecs for every name
        Map<IndexFields, List<String>> fieldSpecs = new HashMap<>();
        for (Name name : names) {
            for (FieldSpec fieldSpec : getFieldSpecs(name)) {
                List<String> values = fieldSpecs.get(fieldSpec.getField());
                if (values == null) {
                    values = new ArrayList<>();
                    fieldSpecs.put(fieldSpec.getField(), values);
                }
                values.add(SolrUtils.getSolrValue(fieldSpec));
            }
        }
        //create fields with the solr mvName__field format. stored one at a time, indexed as a stream
        for (Map.Entry<IndexFields, List<String>> fs : fieldSpecs.entrySet()) {
            IndexFields f = fs.getKey();
            // Sub-fields with IndexOptions.NONE get one Field per value; every indexed sub-field
            // instead gets a single Field fed by one token stream over all its values.
            if (f.fieldType().indexOptions() == com.dorrolia.shaded.org.apache.lucene.index.IndexOptions.NONE) {//store one at a time
                for (String value : fs.getValue()) {
                    rv.add(new Field(
                            getFieldPrefix(field.getName()) + f.fieldName(),
                            value,
                            FieldTypes.getLuceneFieldType(f, true)));
                }
            } else {
                // The token stream analyzes the grouped values with the sub-field's multivalued
                // index analyzer.
                TokenStream tokenStream = concatTokenStreamsWithPosWindow(f, fs.getValue());
                rv.add(new Field(
                        getFieldPrefix(field.getName()) + f.fieldName(),
                        tokenStream,
                        FieldTypes.getLuceneFieldType(f, true)
                ));
            }
        }
        rv.add(createDocValues(field.getName(), names));
        return rv;
    }

    private Collection<FieldSpec> getFieldSpecs(Name name) {
        try {
            // The checked NameIndexStoreException is rethrown unchecked, so any derivation failure
            // aborts the whole createFields call.
            return solrUtils.getHelper().deriveFieldsForName(name);
        } catch (NameIndexStoreException e) {
            LOG.error("Failed to generate fields for name: " + name, e);
            throw new RuntimeException("Failed to generate fields for name: " + name, e);
        }
    }

    /**
     * Only \~ and \\ are valid escapes; the first unescaped ~ splits name text from parameters and
     * any later unescaped ~ is kept literally. For a\~b~x=1 the name is "a~b" and the parameter
     * list is "x=1". Properties apply in order: schema defaults, then bt.-prefixed request params,
     * then the inline list, each passed to updateBuilder after the previous one.
     */
    static Name parseNameString(String nameString, SolrParams solrParams, Map<String, String> defaultParams) {
        //only the text before the ~ is the name object.  rest after the ~ is param list
        //the text is split by commas then each element is split by =
        int len = nameString.length();
        StringBuilder unescapedName = new StringBuilder(len);
        int delim = -1;
        for (int i = 0; i < len; i++) {
            char c = nameString.charAt(i);
            switch (c) {
                case '\\':
                    // A backslash as the final character has nothing to escape and is rejected.
                    if (++i >= len) {
                        throw new IllegalArgumentException("Badly formatted name string.  Ends with a \\.");
                    }
                    c = nameString.charAt(i);
                    switch (c) {
                        case '~':
                        case '\\':
                            unescapedName.append(c);
                            break;
                        default:
                            throw new IllegalArgumentException("Badly formatted name string.  Illegal \\ sequence.");
                    }
                    break;
                case '~':
                    if (delim < 0) {
                        // Records where the parameters start in the unescaped text; the ~ itself
                        // is not appended.
                        delim = unescapedName.length();
                    } else {
                        unescapedName.append(c);
                    }
                    break;
                default:
                    unescapedName.append(c);
                    break;
            }
        }
        String[] params = null;
        NameBuilder nb;
        if (delim < 0) {
            nb = NameBuilder.data(unescapedName.toString());
        } else {
            nb = NameBuilder.data(unescapedName.substring(0, delim));
            // Commas can't be escaped, so no parameter value can contain a comma; a string ending
            // in a bare ~ yields one empty parameter, which fails the pair check below.
            params = unescapedName.substring(delim).split(",");
        }
        if (defaultParams != null) {
            //copy in default params from defaultNameParams
            for (String key : defaultParams.keySet()) {
                String v = defaultParams.get(key);
                // Default entries with a null value are skipped rather than applied.
                if (v == null) continue;
                nb = NameProperty.lookupByName(key).updateBuilder(nb, v);
            }
        }
        if (solrParams != null) {
            //copy in default params from solr query params
            for (Map.Entry<String, Object> e : solrParams.toNamedList()) {
                String key = e.getKey();
                // Only keys longer than three characters starting with "bt." count, and the prefix
                // is stripped, so "bt.language" sets the "language" property; the value is cast to
                // String.
                if (key != null && key.length() > 3 && key.substring(0, 3).equals("bt.")) {
                    nb = NameProperty.lookupByName(key.substring(3)).updateBuilder(nb, (String) e.getValue());
                }
            }
        }
        if (params != null) {
            //copy in params from name config options
            for (String param : params) {
                // The limit of 2 keeps any further '=' inside the value; key and value are trimmed
                // before lookup.
                String[] pair = param.split("=", 2);
                if (pair.length != 2) {
                    LOG.error("Badly formatted name string.  Expected format: name string~prop=val,prop=val,...");
                    throw new IllegalArgumentException("Badly formatted name string.  Expected format: name string~prop=val,prop=val,...");
                }
                nb = NameProperty.lookupByName(pair[0].trim()).updateBuilder(nb, pair[1].trim());
            }
        }
        return nb.build();
    }

    private TokenStream concatTokenStreamsWithPosWindow(IndexFields f, List<String> values) {
        FieldType fieldType = FieldTypes.getSolrFieldType(f, true, schema.getDefaultLuceneMatchVersion());
        Analyzer analyzer = fieldType.getIndexAnalyzer();
        return new MultiValueNameTokenStream(f.fieldName(), analyzer, values);
    }

    @Override
    public Query getFieldQuery(QParser parser, SchemaField field, String externalVal) {
        // Query-time parsing also receives the request params, so bt.* params can change the query
        // name.
        Name name = parseNameString(externalVal, parser.getParams(), rniDefaultParams);
        //generate querySpec
        QuerySpec querySpec = null;
        try {
            // Locking the request's context object serializes completing the name and writing the
            // cache entry among parsers that share the request.
            synchronized (parser.getReq().getContext()) {
                StandardNameIndexHelperSingleton.getInstance().completeName(name);
                //store the serialized name in the request context, keyed by the query string
                parser.getReq().getContext().put(externalVal, NAME_MAPPER.writeValueAsString(name));
            }
            // The query spec is built from the completed name, after completeName has run on it.
            querySpec = solrUtils.getHelper().buildQuerySpec(new NameIndexQuery(name));
        } catch (Exception e) {
            LOG.error("Failed to process the query name:", e);
            throw new RuntimeException("Failed to process the query name:", e);
        }

        //process querySpec
        if (field.multiValued()) {
            return querySpec.accept(new SolrMultiQueryVisitor(getFieldPrefix(field.getName())));
        } else {
            return querySpec.accept(new SolrQueryVisitor(getFieldPrefix(field.getName())));
        }
    }


    /**
     * Reads each stored NAME_STORE value as JSON into a Name; this needs that sub-field to be
     * stored and returned in the document, and a non-String value fails its cast.
     */
    public static List<Name> deriveNamesFromDoc(SolrDocument sd, String fieldName) {
        //pull name_store field
        try {
            List<Name> names = new ArrayList<>();
            // This reads the NAME_STORE sub-field of the document. If that field is absent,
            // an empty list is returned.
            Collection<Object> storedValues = sd.getFieldValues(getFieldPrefix(fieldName) + IndexFields.NAME_STORE.fieldName());
            if (storedValues == null) {
                return names;
            }
            for (Object value : storedValues) {
                names.add(NAME_MAPPER.readValue((String) value, Name.class));
            }
            return names;
        } catch (IOException e) {
            LOG.error("Missing stored name data, possibly due to corrupt index.", e);
            throw new RuntimeException("Missing stored name data, possibly due to corrupt index.", e);
        }

    }


    /**
     * Does no validation, so an empty or null field name still gets the separator appended.
     */
    static String getFieldPrefix(String fieldName) {
        return fieldName + SEPARATOR;
    }

    @Override
    public final boolean isPolyField() {
        return true;
    }

    @Override
    public ValueSource getValueSource(SchemaField field, QParser parser) {
        // The field-cache check runs only for single-valued fields; multivalued ones go straight
        // to the string source.
        if (!field.multiValued()) {
            field.checkFieldCacheSource(parser);
        }
        // Reads the parent field, where createDocValues put the JSON names, not any sub-field.
        return new StrFieldSource(field.getName());
    }

    @Override
    public void write(TextResponseWriter writer, String name, IndexableField f) throws IOException {
        // Writes the stored raw string, with any ~ parameters, as a string value in the response.
        writer.writeStr(name, f.stringValue(), true);
    }

    @Override
    public SortField getSortField(SchemaField field, boolean top) {
        return null;
    }

    /**
     * Maps each IndexFieldType to SchemaField property bits; the parent's multivalued bit is set
     * first, so STORED_ONLY on a multivalued parent gives STORED|MULTIVALUED, while the
     * *_MULTIVALUED cases set MULTIVALUED even for a single-valued parent. The WITH_NORMS cases
     * get the same bits as their plain twins, and any unlisted type throws.
     */
    private SchemaField getSchemaFieldType(String name, IndexFields field, boolean multivalued, Version version) {
        FieldType solrField = FieldTypes.getSolrFieldType(field, multivalued, version);
        int props = 0;
        if (multivalued) {
            props |= SchemaField.MULTIVALUED;
        }
        IndexFieldType ft = field.getFieldType();
        switch (ft) {
            case STRING_INDEXED_NOT_TOKENIZED_NOT_STORED_WITH_NORMS:
            case STRING_INDEXED_NOT_TOKENIZED_NOT_STORED:
            case INT_INDEXED_NOT_STORED:
                props |= SchemaField.INDEXED;
                break;
            case STRING_INDEXED_NOT_TOKENIZED_NOT_STORED_MULTIVALUED:
                props |= SchemaField.INDEXED
                        | SchemaField.MULTIVALUED;
                break;
            case STRING_INDEXED_TOKENIZED_NOT_STORED_WITH_NORMS:
            case STRING_INDEXED_TOKENIZED_NOT_STORED:
                props |= SchemaField.INDEXED
                        | SchemaField.TOKENIZED;
                break;
            case STRING_INDEXED_TOKENIZED_NOT_STORED_MULTIVALUED:
                props |= SchemaField.INDEXED
                        | SchemaField.TOKENIZED
                        | SchemaField.MULTIVALUED;
                break;
            case STRING_INDEXED_TOKENIZED_STORED_MULTIVALUED:
                props |= SchemaField.INDEXED
                        | SchemaField.TOKENIZED
                        | SchemaField.STORED
                        | SchemaField.MULTIVALUED;
                break;
            case STRING_INDEXED_NOT_TOKENIZED_STORED_WITH_NORMS:
            case STRING_INDEXED_NOT_TOKENIZED_STORED:
                props |= SchemaField.INDEXED
                        | SchemaField.STORED;
                break;
            case STRING_INDEXED_TOKENIZED_STORED_WITH_NORMS:
            case STRING_INDEXED_TOKENIZED_STORED:
                props |= SchemaField.INDEXED
                        | SchemaField.TOKENIZED
                        | SchemaField.STORED;
                break;
            case STORED_ONLY:
            case BINARY:
                props |= SchemaField.STORED;
                break;
            default:
                throw new RuntimeException("Unsupported IndexFieldType");
        }
        return new SchemaField(name, solrField, props, null);
    }

}
