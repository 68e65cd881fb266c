package com.dorrolia.rni.index.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrolia.shaded.org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import com.dorrolia.shaded.org.apache.lucene.document.Document;
import com.dorrolia.shaded.org.apache.lucene.document.Field;
import com.dorrolia.shaded.org.apache.lucene.index.DirectoryReader;
import com.dorrolia.shaded.org.apache.lucene.index.IndexWriter;
import com.dorrolia.shaded.org.apache.lucene.index.IndexWriterConfig;
import com.dorrolia.shaded.org.apache.lucene.index.Term;
import com.dorrolia.shaded.org.apache.lucene.search.IndexSearcher;
import com.dorrolia.shaded.org.apache.lucene.search.TermQuery;
import com.dorrolia.shaded.org.apache.lucene.store.RAMDirectory;
import org.junit.jupiter.api.Test;

class IndexFieldTypeTest {

    @Test
    void tokenizedStoredWithNormsFieldFindsASingleToken() throws Exception {
        RAMDirectory dir = new RAMDirectory();
        try (IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig(new WhitespaceAnalyzer()))) {
            Document doc = new Document();
            doc.add(new Field("f", "john smith", IndexFieldType.STRING_INDEXED_TOKENIZED_STORED_WITH_NORMS.getFieldType()));
            writer.addDocument(doc);
        }
        try (DirectoryReader reader = DirectoryReader.open(dir)) {
            assertEquals(1, new IndexSearcher(reader).count(new TermQuery(new Term("f", "john"))));
        }
    }
}
