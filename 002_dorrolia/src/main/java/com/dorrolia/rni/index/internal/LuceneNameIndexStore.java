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
 * A Lucene name index supporting a Lucene name index store.
 */
public final class LuceneNameIndexStore implements INameIndexStore {
    /**
     * Stays "Not Packaged" unless the properties resource is found and loaded. If the resource
     * exists but has no version entry, this becomes null.
     */
    private static String version = "Not Packaged";

    static {
        Properties p = new Properties();
        try {
            // The resource is looked up relative to this class's package. A missing resource gives
            // null rather than an exception, so the null check is the only guard against it.
            InputStream in = LuceneNameIndexStore.class.getResourceAsStream("rlpnc.properties");
            if (in != null) {
                p.load(in);
                version = p.getProperty("version");
            }
        } catch (IOException e) {
            // Version is not packaged.
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger(LuceneNameIndexStore.class);

    /**
     * The presence of this file marks a directory as a valid index. open() refuses a directory
     * without it, even if Lucene data is present.
     */
    private static final String SENTINEL_FILE_NAME = "rnm_index.xml";

    /**
     * Metadata entries are stored as ordinary documents in the same index as names and entities.
     * They are found by an exact term on the key field.
     */
    private static final String INDEX_OVERHEAD_KEY_FIELD = "indexInformationKey";
    private static final String INDEX_OVERHEAD_VALUE_FIELD = "indexInformationValue";

    private static final String OVERHEAD_STORING_ENTITIES_KEY = "storingEntities";
    private static final String OVERHEAD_STORING_NAME_TRANSLITERATION_KEY = "storingTransliterations";
    private static final String OVERHEAD_VERSION_KEY = "version";

    private final LuceneResourcePool resourcePool;
    private final Directory indexDirectory;
    private final LuceneParameters luceneParameters;
    private final IndexStoreDataModelFlags indexStoreFlags;
    private boolean needsClosingBeforeShutdown;

    static class MinimalTokenizer extends CharTokenizer {

        @Override
        protected boolean isTokenChar(int c) {
            // A code point is part of a token unless it is whitespace or one of the normalizer's
            // split characters. For example, if '-' is a split character, "Jean-Luc Picard" yields
            // three tokens.
            return !(Character.isWhitespace(c) || NameStringNormalizer.getSplitCharacters().indexOf(c) != -1);
        }
    }

    /**
     * Analyzer that splits only on whitespace and on the name split characters.
     */
    static final class MinimalAnalyzer extends Analyzer {
        /**
         * This overload takes a Reader and binds it immediately. The String overload below leaves
         * binding the reader to the Analyzer machinery.
         */
        protected TokenStreamComponents createComponents(Reader reader) {

            MinimalTokenizer mt = new MinimalTokenizer();
            mt.setReader(reader);
            return new TokenStreamComponents(mt);
        }

        @Override
        protected TokenStreamComponents createComponents(String fieldName) {
            MinimalTokenizer mt = new MinimalTokenizer();
            return new TokenStreamComponents(mt);
        }
    }

    //-------------------------------------------------------------------------

    /**
     * Creating a name index either on disk or in-memory.
     *
     * @param storePathname the path to the storage location for the on disk version,
     *                      or null for the in-memory version.
     * @param description   a human readable description of the index. It is
     *                      recorded in the sentinel file. If null, a default value is used.
     * @param flags         the index store flags which capture configuration on what to store in the index.
     * @param create        create or open.
     * @throws NameIndexStoreException on error
     */
    private LuceneNameIndexStore(String storePathname, String description, IndexStoreDataModelFlags flags, boolean create)
            throws NameIndexStoreException {
        try {
            luceneParameters = new LuceneParameters();
            if (create) {
                // The caller's flags are copied, so later changes to the caller's object do not
                // affect what this store records or hands to sessions.
                this.indexStoreFlags = new IndexStoreDataModelFlags(flags);
                // A null path selects an in-memory directory. Nothing is written to disk in that
                // case, and no sentinel file is written.
                if (storePathname == null) {
                    indexDirectory = new RAMDirectory();
                } else {
                    Path p = new File(storePathname).toPath();
                    indexDirectory = FSDirectory.open(p, SimpleFSLockFactory.INSTANCE);
                }
                // This is set before any further work, so a failure after this point still leaves
                // the store marked open and reachable by close() and finalize().
                needsClosingBeforeShutdown = true;
                resourcePool = new LuceneResourcePool(indexDirectory, luceneParameters, create);
                IndexWriter writer = resourcePool.getWriter();
                // The global metadata must be committed through the writer before the sentinel is
                // written. A directory that carries a sentinel therefore always has readable
                // metadata for open().
                storeIndexGlobalData(writer);
                writer.commit();
                resourcePool.releaseWriter();
                storeSentinelFile(storePathname, description);
            } else {
                // The sentinel is checked before Lucene opens the directory, so a missing or
                // corrupt sentinel fails fast with an index exception instead of a Lucene error.
                validateSentinel(storePathname);
                Path p = new File(storePathname).toPath();
                indexDirectory = FSDirectory.open(p, SimpleFSLockFactory.INSTANCE);
                needsClosingBeforeShutdown = true;
                resourcePool = new LuceneResourcePool(indexDirectory, luceneParameters, create);
                IndexSearcher searcher = resourcePool.getSearcher();
                // On open, the flags come from the stored metadata, never from the caller. open()
                // therefore passes null flags.
                try {
                    this.indexStoreFlags = readIndexGlobalData(searcher);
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

    //-------------------------------------------------------------------------
    // API to create.
    //-------------------------------------------------------------------------

    /**
     * @param storePathName  the path to the storage location for the on-disk
     *                      version.
     * @param indexStoreFlags the index store flags which capture configuration on what to store in the index.
     * @return a newly created Lucene name data store
     * @throws NameIndexStoreException on error
     */
    public static LuceneNameIndexStore create(String storePathName, IndexStoreDataModelFlags indexStoreFlags)
            throws NameIndexStoreException {
        return new LuceneNameIndexStore(storePathName, null, indexStoreFlags, true);
    }

    /**
     * @param storePathName  the path to the storage location for the on-disk
     *                      version.
     * @param description a human readable description of the index. It is
     *                    recorded in the sentinel file. If null, a default value is used.
     * @param indexStoreFlags the index store flags which capture configuration on what to store in the index.
     * @return a newly created Lucene name data store
     * @throws NameIndexStoreException on error
     */
    public static LuceneNameIndexStore create(String storePathName, String description,
                                              IndexStoreDataModelFlags indexStoreFlags)
            throws NameIndexStoreException {
        return new LuceneNameIndexStore(storePathName, description, indexStoreFlags, true);
    }

    /**
     * @param indexStoreFlags the index store flags which capture configuration on what to store in the index.
     * @return a newly created Lucene name data store
     * @throws NameIndexStoreException on error
     */
    public static LuceneNameIndexStore createMemory(IndexStoreDataModelFlags indexStoreFlags)
            throws NameIndexStoreException {
        return new LuceneNameIndexStore(null, null, indexStoreFlags, true);
    }

    //-------------------------------------------------------------------------
    // API to open.
    //-------------------------------------------------------------------------

    /**
     * @param storePathName  the path to the storage location for the on-disk
     *                      version. It may not be null.
     * @return a opened Lucene name data store, previously created through a call to create.
     * @throws NameIndexStoreException on error
     */
    public static LuceneNameIndexStore open(String storePathName) throws NameIndexStoreException {
        // The flags argument is null here because the open branch of the constructor reads the
        // flags from the index itself.
        return new LuceneNameIndexStore(storePathName, null, null, false);
    }

    //-------------------------------------------------------------------------
    // INameIndexStore implementation.
    //-------------------------------------------------------------------------

    @Override
    public INameIndexStoreSession openSession() throws NameIndexStoreException {
        // Only the open check is synchronized. A concurrent close() can still complete after this
        // check passes but before the session is built.
        synchronized (this) {
            if (!needsClosingBeforeShutdown) {
                throw new NameIndexStoreException("Index store is closed.");
            }
        }
        return new LuceneNameIndexStoreSession(resourcePool, indexStoreFlags);
    }

    @Override
    public void close() throws NameIndexStoreException {
        try {
            // The flag is flipped under the lock, so exactly one caller proceeds to release
            // resources. Repeated or concurrent close() calls return quietly.
            synchronized (this) {
                if (!needsClosingBeforeShutdown) {
                    return;
                }
                needsClosingBeforeShutdown = false;
            }
            assert resourcePool != null;
            // The pool is closed before the directory, because pooled writers and searchers depend
            // on the directory.
            resourcePool.close();
            assert indexDirectory != null;
            indexDirectory.close();
        } catch (IOException e) {
            throw new NameIndexStoreException(e);
        }
    }

    /**
     * Closes a store that was never closed by its user, logging that it leaked.
     *
     * {@inheritDoc}
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            if (needsClosingBeforeShutdown) {
                LOG.debug("GCing an unclosed {} ({}).\n" +
                                "         Closing this one, but any instances which are not finalized " +
                                "before GC are leaking native resources.\n",
                        this.getClass().toString(), this.toString());
                close();
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * Deletes the index directory and the files directly inside it.
     *
     * @param pathname path to the index directory.
     * @throws NameIndexStoreException if the directory does not exist or cannot be deleted.
     */
    public static void delete(String pathname) throws NameIndexStoreException {
        File indexFile = new File(pathname);
        // listFiles returns null when the path is not a directory or cannot be read. The method
        // throws in that case.
        File[] indexFiles = indexFile.listFiles();
        if (indexFiles == null) {
            throw new NameIndexStoreException("Unable to delete non-extant index dir:" + pathname);
        }
        for (File file : indexFiles) {
            if (!file.delete()) {
                throw new NameIndexStoreException("Unable to delete index file:" + file);
            }
        }
        if (!indexFile.delete()) {
            throw new NameIndexStoreException("Unable to delete index dir:" + pathname);
        }
    }

    @Override
    public IndexStoreDataModelFlags getDataModelFlags() {
        return indexStoreFlags;
    }

    @Override
    public String toString() {
        if (indexDirectory instanceof RAMDirectory) {
            return super.toString() + " [memory]";
        } else {
            return super.toString() + " [" + indexDirectory + "]";
        }
    }

    //-------------------------------------------------------------------------
    // Public/Private/Protected utility methods.
    //-------------------------------------------------------------------------

    /**
     * Checks whether a sentinal file has been created in the index directory.
     * This indicates a valid index.
     *
     * @param storePathname the pathname containing the index data files.
     * @throws IndexNotFoundException an index was not found at the given pathname.
     * @throws InvalidIndexException  the sentinel file is missing or corrupt.
     */
    public static void validateSentinel(String storePathname)
            throws IndexNotFoundException, InvalidIndexException {
        File storePathnameFile = new File(storePathname);
        if (!storePathnameFile.exists()) {
            throw new IndexNotFoundException(storePathname + " not found.");
        }
        readSentinelFile(storePathname);
    }

    /**
     * Reading the sentinel file and perform basic consistency checks.
     *
     * @param storePathname the path containing the sentinel. If null, then
     *                      the sentinel is not checked.
     * @throws InvalidIndexException thrown if the sentinel value is corrupt.
     */
    private static void readSentinelFile(String storePathname) throws InvalidIndexException {
        if (storePathname == null) {
            return;
        }
        // The result is only read, never parsed. A file over 4096 chars is truncated, so the root
        // tag must appear within the first read.
        String sentinelPathname = storePathname + File.separator + SENTINEL_FILE_NAME;
        CharBuffer rb = null;
        try (FileInputStream sfos = new FileInputStream(sentinelPathname);
             InputStreamReader r = new InputStreamReader(sfos,
                     Charset.forName("utf-8"))) {
            rb = CharBuffer.allocate(4096);
            // A single read call may return fewer chars than are available. Only what this call
            // fills is inspected.
            r.read(rb.array());
        } catch (FileNotFoundException e) {
            // Happens if the sentinel doesn't exist.
            throw new InvalidIndexException("Missing sentinel file " + sentinelPathname, e);
        } catch (IOException e) {
            throw new RuntimeException("Error reading sentinel file " + sentinelPathname, e);
        }
        // toString covers the whole 4096-char buffer from position 0, including any unfilled NUL
        // chars. This is harmless for the contains check.
        String text = rb.toString();
        // Very simple processing: only checks that the root element is present.
        // It does not validate against a schema and does not check the version.
        if (!text.contains("<rnmindexsentinel>")) {
            throw new InvalidIndexException("Sentinel file (" + sentinelPathname + ") appears to be corrupt.");
        }
    }

    /**
     * @param key A String key for the metadata entry.
     * @return the value associated with the given key.
     * @throws IOException             on I/O error.
     * @throws NameIndexStoreException on query error.
     */
    private String getOverheadValue(IndexSearcher searcher, String key) throws IOException, NameIndexStoreException {
        Term t = new Term(INDEX_OVERHEAD_KEY_FIELD, key);
        TermQuery tq = new TermQuery(t);
        // Up to two hits are asked for, so that both a missing key and a duplicated key can be
        // detected. Both cases land in the same exception, despite the message.
        TopDocs h = searcher.search(tq, 2);
        if (h.scoreDocs.length != 1) {
            throw new NameIndexStoreException("Multiple values in index for: " + key);
        }
        Document hd = searcher.doc(h.scoreDocs[0].doc);
        return hd.get(INDEX_OVERHEAD_VALUE_FIELD);
    }

    /**
     * Adds a metadata entry to the index.
     *
     * @param key   A String key for the metadata entry.
     * @param value A String value for the metadata entry.
     * @throws IOException          on I/O error.
     */
    private void setOverheadValue(IndexWriter writer, String key, String value) throws IOException {
        Document doc = new Document();
        // The key is an untokenized indexed field, so an exact TermQuery matches it. The value
        // field is stored only and cannot be searched.
        doc.add(new Field(INDEX_OVERHEAD_KEY_FIELD, key, StringField.TYPE_STORED));
        doc.add(new Field(INDEX_OVERHEAD_VALUE_FIELD, value, StoredField.TYPE));
        writer.addDocument(doc);
    }

    /**
     * Retrieves information about index and its stored data.
     *
     * @return the index store flags read from the index
     * @throws IOException             on I/O error.
     * @throws NameIndexStoreException error with query
     * @see IndexStoreDataModelFlags
     */
    private IndexStoreDataModelFlags readIndexGlobalData(IndexSearcher searcher) throws IOException, NameIndexStoreException {
        IndexStoreDataModelFlags flags = new IndexStoreDataModelFlags();

        //check index version number matches the version of library
        String v = getOverheadValue(searcher, OVERHEAD_VERSION_KEY);
        // Only major and minor are compared. A stored "7.2.1" is accepted when the library version
        // starts with "7.2", whatever its patch level.
        String[] versionNum = v.split("\\.");
        if (versionNum.length < 2) {
            throw new NameIndexStoreException("Corrupted version number in index: " + v);
        }
        // A library left at "Not Packaged" rejects every packaged index.
        if (version == null || (!version.startsWith(versionNum[0] + "." + versionNum[1] + ".") && !version.equals(versionNum[0] + "." + versionNum[1]))) {
            throw new NameIndexStoreException("Missing or incorrect version tag in Lucene persistent index: " + v);
        }
        //read and set storingEntities
        v = getOverheadValue(searcher, OVERHEAD_STORING_ENTITIES_KEY);
        flags.setStoringEntities(Boolean.valueOf(v));

        //read storingNameTransliterations; the value is not applied to the flags
        v = getOverheadValue(searcher, OVERHEAD_STORING_NAME_TRANSLITERATION_KEY);
        return flags;
    }

    /**
     * Stores the values or index options into Lucene Index
     *
     * @param writer the writer the entries are added to
     * @throws IOException on I/O error
     */
    private void storeIndexGlobalData(IndexWriter writer) throws IOException {
        setOverheadValue(writer, OVERHEAD_STORING_ENTITIES_KEY, Boolean.toString(indexStoreFlags.isStoringEntities()));
        setOverheadValue(writer, OVERHEAD_STORING_NAME_TRANSLITERATION_KEY, Boolean.toString(indexStoreFlags.isStoringNameTransliterations()));
        setOverheadValue(writer, OVERHEAD_VERSION_KEY, version);
    }

    /**
     * Creates a sentinel file for the index.
     *
     * @param storePathname the path to store the descriptor file.
     * @param description   the description string to store. If null, then
     *                      the index name (the last component in storePathname) is used.
     */
    private void storeSentinelFile(String storePathname, String description) throws IOException {
        if (storePathname == null) {
            return;
        }
        String sentinelPathname = storePathname + File.separator + SENTINEL_FILE_NAME;
        // The default description is the last path component. For example, "/data/idx" gives
        // "idx". Values are written into the XML without escaping.
        String indexName = new File(storePathname).getName();
        if (description == null) {
            description = indexName;
        }
        try (FileOutputStream sfos = new FileOutputStream(sentinelPathname);
             OutputStreamWriter w = new OutputStreamWriter(sfos, Charset.forName("utf-8"))) {
            w.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n"
                    + "<rnmindexsentinel>\n"
                    + "<version>" + version + "</version>\n"
                    + "<id>" + indexName + "</id>\n"
                    + "<description>" + description + "</description>\n"
                    + "</rnmindexsentinel>\n");
        }
    }

    /**
     * Returns the resource pool.
     *
     * @return Lucene resource pool
     */
    public LuceneResourcePool getResourcePool() {
        return resourcePool;
    }

    /**
     * Overrides the value of the version.
     */
    static void setVersion(String v) {
        // This changes the version for every store in the JVM, affecting both what new indexes
        // record and what open() accepts.
        LuceneNameIndexStore.version = v;
    }

    /**
     * @return the version
     */
    public static String getVersion() {
        return version;
    }

}
