package com.dorrolia.rni.match.internal;

import com.dorrolia.names.util.CloseableThrowsNothing;
import com.dorrolia.rni.match.Entity;
import com.dorrolia.rni.match.NameMatchingException;
import com.dorrolia.names.internal.Pathnames;

import java.io.IOException;
import java.io.Reader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A native-backed database of {@link Entity}s.
 */

public class MatchDatabase implements CloseableThrowsNothing {
    private static final Logger LOG = LoggerFactory.getLogger(MatchDatabase.class);
    /**
     * Native handle; 0 means the database has been closed and its native resources released.
     */
    private long matchHandle;

    /**
     * Create an empty database for adding entities.
     */
    public MatchDatabase() {
        matchHandle = JNI.serverCreate(new Pathnames().getBTRootDirectory());
    }

    /**
     * Convenience method returning a {@code ServerLoader} generated from the supplied XML string.
     * Instances of {@code MatchDatabase} may also be loaded by providing an instance of {@code ServerLoader}
     * to the {@code load} method.
     * @param xml entity database wrapped in an XML envelope
     * @return a {@code ServerLoader} carrying the supplied {@code String} value.
     * @throws NameMatchingException the implementation-dependent exception thrown.
     */
    public static ServerLoader getDefaultLoader(String xml) throws NameMatchingException {
        return new XMLLoader(xml);
    }

    /**
     * Convenience method returning a {@code ServerLoader} generated from the supplied XML reader.
     * Instances of {@code MatchDatabase} may also be loaded by providing an instance of {@code ServerLoader}
     * to the {@code load} method.
     * @param reader the XML reader
     * @return a {@code ServerLoader} carrying the text read from the reader.
     * @throws IOException if the XML document could not be read.
     * @throws NameMatchingException the implementation-dependent exception thrown.
     */
    public static ServerLoader getDefaultLoader(Reader reader) throws IOException, NameMatchingException {
        StringBuffer result = new StringBuffer(0);
        char[] buffer = new char[50000];
        int cur = 0;
        // Each pass inserts the whole 50000-char buffer at the end of the text read so far, then
        // setLength cuts it back to the chars actually read. For example, reading 3 chars then 2
        // gives cur 3 then 5, and only those 5 chars are kept.
        for (int read = reader.read(buffer); read > -1; read = reader.read(buffer)) {
            result.insert(cur, buffer);
            cur += read;
            result.setLength(cur);
        }
        return getDefaultLoader(result.toString());
    }

    /**
     * Load the database using the supplied server loader.
     * @param loader a server loader.
     */
    public synchronized void load(ServerLoader loader) {
        // Synchronized with close and addEntity, so a load never sees the handle change halfway
        // through.
        JNI.serverLoad(matchHandle, loader);
    }

    /**
     * Release the native resources of a database that was not closed.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            // close is a no-op once the handle is 0, so an instance that was already closed is not
            // destroyed twice.
            if (matchHandle != 0) {
                LOG.debug("GCing an unclosed {} ({}).\n"
                        + "         Closing this one, but any instances which are not finalized before GC "
                        + "are leaking native resources.\n", getClass().toString(),
                        toString());
                close();
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * Close this {@code MatchDatabase} and release the resources used.
     */
    @Override
    public synchronized void close() {
        if (0 != matchHandle) {
            JNI.serverDestroy(matchHandle);
            // Zeroing the handle makes later close and finalize calls skip serverDestroy.
            matchHandle = 0;
        }
    }

    /**
     * Produce a report in XML format of the content of this database.
     * @return An XML document matching the current database content.
     */
    public String dumpDatabase() {
        return JNI.serverDump(matchHandle);
    }

    /**
     * Produce a report in XML format of the compiled cache data associated with this database.
     * @return An XML document describing the internal state of the database.
     */
    public String cacheXML() {
        return JNI.serverCacheXML(matchHandle);
    }

    /**
     * Add an entity to this database.
     * @param newEntity Properly-formed entity definition.
     */
    public synchronized void addEntity(Entity newEntity) {
        try {
            // The checked exception is wrapped so that callers of addEntity need not declare it.
            JNI.serverAddEntity(matchHandle, newEntity.getNames(), newEntity.getUID(), newEntity.getAssociatedData(),
                    newEntity.getEntityType());
        } catch (NameMatchingException e) {
            throw new RuntimeException(e);
        }
    }

}
