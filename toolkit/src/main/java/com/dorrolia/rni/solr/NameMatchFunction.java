/*
 * Supplies the per-document value of rniMatch. For each document it reads the indexed names as a
 * JSON string from the wrapped source and decodes them into Name objects. It scores each name with
 * a scorer prepared once for the query name and returns the highest score. Documents without a
 * value score 0 and matching errors also give 0, while JSON that cannot be decoded aborts the
 * query.
 */
package com.dorrolia.rni.solr;

import com.dorrolia.rni.index.internal.LuceneNameIndexStoreSessionHelper;
import com.dorrolia.rni.match.MatchScorer;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameMatchingException;
import com.dorrolia.rni.match.UnsupportedDomainPairException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.queries.function.FunctionValues;
import org.apache.lucene.queries.function.ValueSource;
import org.apache.lucene.queries.function.docvalues.DoubleDocValues;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NameMatchFunction extends ValueSource {

    private static final Logger LOG = LoggerFactory.getLogger(NameMatchFunction.class);

    /**
     * These hold the source of the indexed names' JSON, the scorer for the query name, and the raw
     * query text, which appears only in descriptions.
     */
    ValueSource iNameSrc;
    MatchScorer.CachedScorer cs;
    String queryString;

    NameMatchFunction(ValueSource iNameSrc, MatchScorer.CachedScorer cs, String queryString) {
        this.iNameSrc = iNameSrc;
        this.cs = cs;
        this.queryString = queryString;
    }

    @Override
    public FunctionValues getValues(@SuppressWarnings("rawtypes") Map context, AtomicReaderContext readerContext) throws IOException {
        // The inner values are fetched once per index segment and then read for each document by
        // doubleVal.
        final FunctionValues iNameValues = iNameSrc.getValues(context, readerContext);

        return new DoubleDocValues(this) {

            @Override
            public double doubleVal(int doc) {
                Name[] iNames = null;
                String s = "";

                try {
                    s = iNameValues.strVal(doc);
                    if (s == null) {
                        return 0.0d;
                    }

                    // The stored value is a JSON array, so a document holding several names is
                    // scored against each of them.
                    iNames = LuceneNameIndexStoreSessionHelper.getNameObjectMapper().readValue(s, Name[].class);
                } catch (IOException e) {
                    LOG.error("Failed to retrieve indexed name(s): " + s + "\n Possible corrupt or misconfigured index.");
                    throw new RuntimeException("Failed to retrieve indexed name(s): " + s + "\n Possible corrupt or misconfigured index.", e);
                }

                try{
                    // maxScore starts at 0. With scores 0.4 and 0.9 the result is 0.9, and a
                    // document whose scores are all negative gets 0.
                    Double maxScore = 0.0d;
                    for(Name iName : iNames) {
                        Double score = cs.score(iName);
                        maxScore = Math.max(maxScore, score);
                    }
                    return maxScore;
                } catch (UnsupportedDomainPairException e) {
                    return 0.0d;
                } catch (NameMatchingException e) {
                    LOG.error("Failed to match query name against index name(s): " + Arrays.toString(iNames), e);
                    return 0.0d;
                }
            }

            @Override
            public String toString(int doc) {
                return "rniMatch(" + iNameValues.strVal(doc) + ", " + queryString + ")";
            }

        };
    }

    @Override
    public boolean equals(Object o) {
        // Equality and the hash depend on the scorer and the name source but not on queryString.
        // Two functions built on the same source with equal scorers are therefore interchangeable
        // wherever Lucene compares value sources.
        if(!(o instanceof NameMatchFunction)) {
            return false;
        }

        NameMatchFunction other = (NameMatchFunction)o;
        return cs.equals(other.cs) && iNameSrc.equals(other.iNameSrc);
    }

    @Override
    public int hashCode() {
        int result = cs.hashCode();
        return result * iNameSrc.hashCode() * 101;
    }

    @Override
    public String description() {
        return "rniMatch(" + iNameSrc.toString() + ", " + queryString + ")";
    }
}
