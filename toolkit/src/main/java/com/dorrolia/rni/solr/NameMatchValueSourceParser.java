/*
 * Parses rniMatch(field, 'query') function queries into a NameMatchFunction. The first argument
 * supplies the indexed names, and the second must be a literal string. That text is either a
 * request-context key holding a Name as JSON, or a name string parsed with the request parameters.
 * When the field's type is NameField, the parse also uses that field's defaults. A cached scorer
 * for the query name is built once per parse.
 */
package com.dorrolia.rni.solr;

import com.dorrolia.rni.index.internal.LuceneNameIndexStoreSessionHelper;
import com.dorrolia.rni.match.MatchScorer;
import com.dorrolia.rni.match.Name;

import java.util.List;

import org.apache.lucene.queries.function.ValueSource;
import org.apache.lucene.queries.function.valuesource.FieldCacheSource;
import org.apache.lucene.queries.function.valuesource.LiteralValueSource;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.schema.FieldType;
import org.apache.solr.search.FunctionQParser;
import org.apache.solr.search.SyntaxError;
import org.apache.solr.search.ValueSourceParser;

public class NameMatchValueSourceParser extends ValueSourceParser {
    private MatchScorer ms;

    @Override
    public void init(@SuppressWarnings("rawtypes") NamedList args) {
        // The MatchScorer is created once when the parser is initialized and is shared by every
        // parse.
        ms = new MatchScorer();
    }

    @Override
    public ValueSource parse(FunctionQParser fp) throws SyntaxError {
        List<ValueSource> sources = fp.parseValueSourceList();
        // Arguments after the second are accepted and ignored.
        if(sources.size() < 2) {
            throw new SyntaxError("rniMatch - invalid parameters:" + sources);
        }

        ValueSource iSrc = sources.get(0);
        ValueSource qSrc = sources.get(1);

        if(!(qSrc instanceof LiteralValueSource)) {
            throw new SyntaxError("rniMatch - invalid parameters:" + sources);
        }

        String qStr = ((LiteralValueSource)qSrc).getValue();

        MatchScorer.CachedScorer cs = null;
        try {
            Name qName;

            // A context entry stored under the literal's text takes precedence over parsing the
            // text itself.
            if (fp.getReq().getContext().containsKey(qStr)) {
                qName = LuceneNameIndexStoreSessionHelper.getNameObjectMapper().readValue((String)fp.getReq().getContext().get(qStr), Name.class);
            } else {
                // The name field's schema defaults apply to the query name as they did to the indexed names.
                FieldType ft = iSrc instanceof FieldCacheSource ? fp.getReq().getSchema().getFieldTypeNoEx(((FieldCacheSource) iSrc).getField()) : null;
                qName = ms.prepNameForCachedScorer(NameField.parseNameString(qStr, fp.getParams(),
                        ft instanceof NameField ? ((NameField) ft).rniDefaultParams : null));
            }

            cs = ms.createCachedScorer(qName);
        } catch(Exception e) {
            throw new RuntimeException("Failed to process the query name:", e);
        }

        return new NameMatchFunction(iSrc, cs, qStr);
    }
}
