package com.dorrolia.rni.index.internal;

import com.dorrolia.rni.index.IndexNotFoundException;
import com.dorrolia.rni.index.IndexStoreDataModelFlags;
import com.dorrolia.rni.index.InvalidIndexException;
import com.dorrolia.rni.index.NameIndexStoreException;
import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.shaded.org.apache.lucene.analysis.Analyzer;
import com.dorrolia.shaded.org.apache.lucene.analysis.util.CharTokenizer;
import com.dorrolia.shaded.org.apache.lucene.document.Document;
import com.dorrolia.shaded.org.apache.lucene.document.Field;
import com.dorrolia.shaded.org.apache.lucene.document.StoredField;
import com.dorrolia.shaded.org.apache.lucene.document.StringField;
import com.dorrolia.shaded.org.apache.lucene.index.IndexWriter;
import com.dorrolia.shaded.org.apache.lucene.index.Term;
import com.dorrolia.shaded.org.apache.lucene.search.IndexSearcher;
import com.dorrolia.shaded.org.apache.lucene.search.TermQuery;
import com.dorrolia.shaded.org.apache.lucene.search.TopDocs;
import com.dorrolia.shaded.org.apache.lucene.store.Directory;
import com.dorrolia.shaded.org.apache.lucene.store.FSDirectory;
import com.dorrolia.shaded.org.apache.lucene.store.RAMDirectory;
import com.dorrolia.shaded.org.apache.lucene.store.SimpleFSLockFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for Lucene-backed name index stores. On disk, the directory holds the Lucene files plus an
 * rnm_index.xml sentinel; memory stores have no sentinel. Every index also carries "overhead"
 * documents that record its version and data model flags.
 */
public abstract class AbstractLuceneIndexStore {
    private static String version = "Not Packaged";
    private static final Logger LOG = LoggerFactory.getLogger(AbstractLuceneIndexStore.class);
    private static final String SENTINEL_FILE_NAME = "rnm_index.xml";
    private static final String INDEX_OVERHEAD_KEY_FIELD = "indexInformationKey";
    private static final String INDEX_OVERHEAD_VALUE_FIELD = "indexInformationValue";
    //indexInformationValue is a String no matter what
    private static final String OVERHEAD_STORING_ENTITIES_KEY = "storingEntities";
    private static final String OVERHEAD_VERSION_KEY = "version";
    private final LuceneResourcePool resourcePool;
    private final Directory indexDirectory;
    private final LuceneParameters luceneParameters;
    private final IndexStoreDataModelFlags indexStoreFlags;

    /**
     * Set when the directory and pool are opened, and cleared by the first close() so that later
     * calls return at once.
     */
    private boolean needsClosingBeforeShutdown;

    static {
        // The version is read from rlpnc.properties, found next to LuceneNameIndexStore. If
        // loading throws IOException, it stays "Not Packaged".
        Properties p = new Properties();

        try (InputStream in = LuceneNameIndexStore.class.getResourceAsStream("rlpnc.properties")) {
            if (in != null) {
                p.load(in);
                version = p.getProperty("version");
            }
        } catch (IOException e) {
            //not packaged or not filtered? API version does not matter in tests.
        }
    }

    /**
     * Create a new index or open an exist index.
     *
     * @param storePathname Path name in the file system in which storage for the index is managed. If null, the index is memory based.
     * @param description Index description (optional).
     * @param flags Data model flags
     * @param create true to create a new index; false to open an existing index.
     * @throws NameIndexStoreException
     */
    AbstractLuceneIndexStore(String storePathname, String description, IndexStoreDataModelFlags flags, boolean create)
            throws NameIndexStoreException {

        // If the index name is null, create a RAMDirectory to use for accessing the index
        // id otherwise, use the path name to allocate a new filesystem directory.
        try {
            luceneParameters = new LuceneParameters();
            // When creating, the overhead documents are committed before the sentinel file is
            // written. A directory with a sentinel therefore always holds readable global data.
            if (create) {
                indexStoreFlags = new IndexStoreDataModelFlags(flags);

                if (storePathname == null) {
                    //write to memory
                    indexDirectory = new RAMDirectory();
                } else {
                    Path p = new File(storePathname).toPath();
                    indexDirectory = FSDirectory.open(p, SimpleFSLockFactory.INSTANCE);
                }
                needsClosingBeforeShutdown = true;
                resourcePool = new LuceneResourcePool(indexDirectory, luceneParameters, create);

                IndexWriter writer = resourcePool.getWriter();

                storeIndexGlobalData(writer);
                writer.commit();

                resourcePool.releaseWriter();

                storeSentinelFile(storePathname, description);
            } else {
                // the pathname cannot be null
                validateSentinel(storePathname);

                Path p = new File(storePathname).toPath();
                indexDirectory = FSDirectory.open(p, SimpleFSLockFactory.INSTANCE);
                needsClosingBeforeShutdown = true;
                resourcePool = new LuceneResourcePool(indexDirectory, luceneParameters, create);

                IndexSearcher searcher = resourcePool.getSearcher();
                // The flags come from the stored index, not from the caller's flags argument.
                try {
                    indexStoreFlags = readIndexGlobalData(searcher);
                } catch (IOException | NameIndexStoreException | RuntimeException e) {
                    resourcePool.releaseSearcher(searcher);
                    close();
                    throw e;
                }
                resourcePool.releaseSearcher(searcher);
            }
        } catch (IOException e) {
            throw new NameIndexStoreException(e);
        }
    }

    public void close() throws NameIndexStoreException {
        try {
            // Only the check and the clearing of the flag are under the lock. Exactly one caller
            // goes on to close the pool and then the directory.
            synchronized (this) {
                if (!needsClosingBeforeShutdown) {
                    return;
                }
                needsClosingBeforeShutdown = false;
            }
            assert resourcePool != null;
            resourcePool.close();
            assert indexDirectory != null;
            indexDirectory.close();
        } catch (IOException e) {
            throw new NameIndexStoreException(e);
        }
    }

    public static void delete(String pathname) throws NameIndexStoreException {
        File indexFile = new File(pathname);
        // listFiles() returns null when the path does not exist or is not a directory.
        File[] indexFiles = indexFile.listFiles();
        if (indexFiles == null) {
            throw new NameIndexStoreException("Unable to delete non-extant index dir:" + pathname);
        }
        // Removes the files directly inside the index directory, then the directory itself.
        for (File file : indexFiles) {
            if (!file.delete()) {
                throw new NameIndexStoreException("Unable to delete index file:" + file);
            }
        }
        if (!indexFile.delete()) {
            throw new NameIndexStoreException("Unable to delete index dir:" + pathname);
        }
    }

    /**
     * Returns the IndexStoreDataModelFlags.
     *
     * @return The IndexStoreDataModelFlags (never null)
     */
    public IndexStoreDataModelFlags getDataModelFlags() {
        return indexStoreFlags;
    }

    @Override
    public String toString() {
        if (indexDirectory instanceof RAMDirectory) {
            return super.toString() + " [memory]";
        }
        return super.toString() + " [" + indexDirectory + "]";
    }

    /**
     * Validate that an index exists at a give pathname.
     * @param storePathname
     * @throws IndexNotFoundException
     * @throws InvalidIndexException
     */
    public static void validateSentinel(String storePathname) throws IndexNotFoundException, InvalidIndexException {
        // Make sure the index exists
        File storePathnameFile = new File(storePathname);
        if (!storePathnameFile.exists()) {
            throw new IndexNotFoundException(storePathname + " not found.");
        }
        readSentinelFile(storePathname);
    }

    /**
     * Attempt to read a sentinel file from the file system.
     *
     * @param storePathname
     * @throws InvalidIndexException if the file appears to be an invalid index.
     */
    private static void readSentinelFile(String storePathname) throws InvalidIndexException {
        if (storePathname == null) {
            return;
        }
        String sentinelPathname = storePathname + File.separator + SENTINEL_FILE_NAME;
        //read sentinel from disk;
        CharBuffer rb; // the sentinel file is much smaller than 4096.
        // try-with-resources
        try (FileInputStream sfos = new FileInputStream(sentinelPathname);
             InputStreamReader r = new InputStreamReader(sfos, Charset.forName("utf-8"))) {
            rb = CharBuffer.allocate(4096);
            r.read(rb.array());
        } catch (FileNotFoundException e) {
            throw new InvalidIndexException("Missing sentinel file " + sentinelPathname, e);
        } catch (IOException e) {
            throw new RuntimeException("Error reading sentinel file " + sentinelPathname, e);
        }
        String text = rb.toString();
        if (!text.contains("<rnmindexsentinel>")) {
            throw new InvalidIndexException("Sentinel file (" + sentinelPathname + ") appears to be corrupt.");
        }
    }

    private String getOverheadValue(IndexSearcher searcher, String key) throws IOException, NameIndexStoreException {
        Term t = new Term(INDEX_OVERHEAD_KEY_FIELD, key);
        TermQuery tq = new TermQuery(t);
        // Asking for two hits is enough to tell one overhead document from duplicates.
        TopDocs h = searcher.search(tq, 2);
        // Validate the number of Overhead docs; not 1 means something is amiss.
        if (h.scoreDocs.length != 1) {
            throw new NameIndexStoreException("Multiple values in index for: " + key);
        }
        Document hd = searcher.doc(h.scoreDocs[0].doc);
        return hd.get(INDEX_OVERHEAD_VALUE_FIELD);
    }

    private void setOverheadValue(IndexWriter writer, String key, String value) throws IOException {
        Document doc = new Document();
        // The key is indexed as a single untokenized term so that a TermQuery matches it exactly.
        // The value is stored only and is not searchable.
        doc.add(new Field(INDEX_OVERHEAD_KEY_FIELD, key, StringField.TYPE_STORED));
        doc.add(new Field(INDEX_OVERHEAD_VALUE_FIELD, value, StoredField.TYPE));
        writer.addDocument(doc);
    }

    private IndexStoreDataModelFlags readIndexGlobalData(IndexSearcher searcher) throws IOException, NameIndexStoreException {
        IndexStoreDataModelFlags flags = new IndexStoreDataModelFlags();
        String v = getOverheadValue(searcher, OVERHEAD_VERSION_KEY);
        // Only major and minor are compared. A stored "7.39.2" is accepted when the running
        // version is "7.39.0", because "7.39.0" starts with "7.39".
        String[] versionNum = v.split("\\.");
        if (versionNum.length < 2) {
            throw new NameIndexStoreException("Corrupted version number in index: " + v);
        }
        if (version == null || (!version.startsWith(versionNum[0] + "." + versionNum[1] + ".") && !version.equals(versionNum[0] + "." + versionNum[1]))) {
            throw new NameIndexStoreException("Missing or incorrect version tag in Lucene persistent index: " + v);
        }
        v = getOverheadValue(searcher, OVERHEAD_STORING_ENTITIES_KEY);
        // Any text other than "true" (ignoring case) reads as false.
        flags.setStoringEntities(Boolean.valueOf(v));
        return flags;
    }

    /**
     * Stamps the current static version, so setVersion() must be called before create to change
     * what is recorded.
     */
    private void storeIndexGlobalData(IndexWriter writer) throws IOException {
        setOverheadValue(writer, OVERHEAD_STORING_ENTITIES_KEY, Boolean.toString(indexStoreFlags.isStoringEntities()));
        setOverheadValue(writer, OVERHEAD_VERSION_KEY, version);
    }

    private void storeSentinelFile(String storePathname, String description) throws IOException {
        // Memory indexes have no directory and so no sentinel.
        if (storePathname == null) {
            return;
        }
        String sentinelPathname = storePathname + File.separator + SENTINEL_FILE_NAME;
        // The default description is the last path component, e.g. "/data/names" gives "names".
        String indexName = (new File(storePathname)).getName();
        //if no description, use filename.
        if (description == null) {
            description = indexName;
        }
        // try-with-resources
        try (FileOutputStream sfos = new FileOutputStream(sentinelPathname);
             OutputStreamWriter w = new OutputStreamWriter(sfos, Charset.forName("utf-8"))) {
            w.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n"
                    + "<rnmindexsentinel>\n"
                    + "<version>" + version + "</version>\n"
                    + "<id>" + escapeXml(indexName) + "</id>\n"
                    + "<description>" + escapeXml(description) + "</description>\n"
                    + "</rnmindexsentinel>\n");
        }
    }

    // Escapes XML markup characters so that names and descriptions cannot break the sentinel file.
    private static String escapeXml(String text) {
        // "&" is replaced first so the entities added by the later replacements are not escaped
        // again: "a<b&c" becomes "a&lt;b&amp;c".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public LuceneResourcePool getResourcePool() {
        return resourcePool;
    }

    public boolean needsClosingBeforeShutdown() {
        return needsClosingBeforeShutdown;
    }

    public static String getVersion() {
        return version;
    }

    // Allows the version number to be overridden.
    public static void setVersion(String v) {
        version = v;
    }

    /**
    * This is an analyzer that assumes the strings being indexed and searched have been normalized.
    */
   static final class MinimalAnalyzer extends Analyzer {
       @Override
       protected Analyzer.TokenStreamComponents createComponents(String fieldName) {
           MinimalTokenizer mt = new MinimalTokenizer();
           return new Analyzer.TokenStreamComponents(mt);
       }

       protected Analyzer.TokenStreamComponents createComponents(Reader reader) {
           MinimalTokenizer mt = new MinimalTokenizer();
           mt.setReader(reader);
           return new Analyzer.TokenStreamComponents(mt);
       }
   }

   /**
    * Splits tokens on white space and on name split characters.
    */
   static class MinimalTokenizer extends CharTokenizer {
       @Override
       protected boolean isTokenChar(int c) {
           // Whitespace and NameStringNormalizer split characters end a token, and runs of them
           // produce no empty tokens: "John  Smith" gives "John" and "Smith".
           return !Character.isWhitespace(c) && NameStringNormalizer.getSplitCharacters().indexOf(c) == -1;
       }
   }
}
