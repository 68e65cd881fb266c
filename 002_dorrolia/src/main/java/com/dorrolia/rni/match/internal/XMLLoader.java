/*
 * Wraps a native XML gazetteer loader, reached through JNI, as a ServerLoader cursor over
 * entities, their names and each name's transliterations. The factories memory-map a UTF-8 file,
 * copying a stream to a temporary file first, and keep the native handle that the mapping
 * produces. Reading has to go in nested order: nextEntity, then nextName for that entity, then
 * nextTransliteration for that name. The entity, name and transliteration accessors read whichever
 * native handle the last such call left in place. Gazetteer-level accessors read the loader handle
 * directly. close frees the native loader, and finalize calls close for loaders that were never
 * closed.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.NameMatchingException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interface to the native XML loader.
 */
public class XMLLoader implements ServerLoader {

    private static final Logger LOG = LoggerFactory.getLogger(XMLLoader.class);

    /**
     * Native loader handle; 0 means no loader or one already closed.
     */
    long ptr;

    /**
     * Handles to the current entity, name and transliteration, plus the index of the next name and
     * next transliteration to fetch; the next* methods move them forward.
     */
    private long curEntity;
    private long curName;
    private long curTrans;
    private int nameIndex;
    private int transIndex;

    XMLLoader() {
    }
    XMLLoader(String xml) throws NameMatchingException {
        // The length passed is the string's UTF-16 char count.
        ptr = JNI.xmlLoaderCreate(xml, xml.length());
    }
    private XMLLoader(long handle) {
        this.ptr = handle;
    }

    public static ServerLoader createMappedUTF8Loader(String pathname) throws IOException {
        try (FileInputStream fis = new FileInputStream(pathname)) {
            // The mapped buffer goes to native code and stays valid after this stream closes;
            // NameMatchingException from the native side is rethrown unchecked.
            MappedByteBuffer mbb = fis.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, fis.getChannel().size());
            try {
                long handle = JNI.xmlLoaderCreateMapped(mbb, 0, fis.getChannel().size());
                return new XMLLoader(handle);
            } catch (NameMatchingException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Copies the supplied stream, read as UTF-8, to a temporary file and
     * creates a loader over the memory-mapped copy.
     * @param inputStream
     * @return a new ServerLoader object
     * @throws IOException
     */
    public static ServerLoader createMappedUTF8Loader(InputStream inputStream) throws IOException {
        File f = File.createTempFile("load", ".xml");
        // The copy is removed only when the JVM exits, so it stays on disk while the returned
        // loader maps it.
        f.deleteOnExit();
        try (OutputStream os = new FileOutputStream(f)) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        // Copying line by line rewrites each line ending as the platform separator
                        // and adds one after the last line even if the input had none.
                        out.write(line);
                        out.newLine();
                    }
                    out.flush();
                }
            }
        }
        try (FileInputStream fis = new FileInputStream(f)) {
            MappedByteBuffer mbb = fis.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, fis.getChannel().size());
            try {
                long handle = JNI.xmlLoaderCreateMapped(mbb, 0, fis.getChannel().size());
                return new XMLLoader(handle);
            } catch (NameMatchingException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Releases the native resources if the caller did not close this loader.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            // Only a loader that still holds a handle is closed here; close itself sets ptr to 0,
            // so a later close does nothing.
            if (ptr != 0) {
                LOG.debug("GCing an unclosed {} ({}).\n"
                        + "         Closing this one, but any instances which are not finalized before GC are leaking native resources.\n",
                    this.getClass().toString(),
                    this.toString());
                this.close();
            }
        } finally {
            super.finalize();
        }
    }

    @Override
    public synchronized void close() {
        // Synchronized and guarded by the 0 check, so two closes, or a close racing finalize, free
        // the native loader at most once.
        if (ptr != 0) {
            JNI.loaderDestroy(ptr);
            ptr = 0;
        }
    }

    @Override
    public boolean nextName() {
        // Asks for the name at nameIndex within the current entity. A result of 0 means there are
        // no more names, and the indexes are then left unchanged.
        curName = JNI.xmlLoaderNextName(curEntity, nameIndex);
        if (curName != 0) {
            nameIndex++;
            // Each new name starts its transliterations again from index 0.
            transIndex = 0;
            return true;
        }
        return false;
    }

    @Override
    public boolean nextTransliteration() {
        curTrans = JNI.xmlLoaderNextTransliteration(curName, transIndex);
        if (curTrans != 0) {
            transIndex++;
            return true;
        }
        return false;
    }

    @Override
    public boolean nextEntity() {
        // The name index and handles are cleared before moving on, so name and transliteration
        // reads restart under the new entity.
        nameIndex = 0;
        curName = 0;
        curTrans = 0;
        curEntity = JNI.xmlLoaderNextEntity(ptr);
        return curEntity != 0;
    }

    @Override
    public String entityUniqueID() {
        return JNI.xmlLoaderEntityUniqueID(curEntity);
    }

    @Override
    public String entityAssociatedData() {
        return JNI.xmlLoaderEntityAssociatedData(curEntity);
    }

    @Override
    public int entityType() {
        return JNI.xmlLoaderEntityType(curEntity);
    }

    @Override
    public String nameName() {
        return JNI.xmlLoaderNameName(curName);
    }

    @Override
    public String nameUniqueID() {
        return JNI.xmlLoaderNameUniqueID(curName);
    }

    @Override
    public String nameLanguage() {
        return JNI.xmlLoaderNameLanguage(curName);
    }

    @Override
    public int nameScript() {
        return JNI.xmlLoaderNameScript(curName);
    }

    @Override
    public boolean nameIsPrimary() {
        return JNI.xmlLoaderNameIsPrimary(curName);
    }

    @Override
    public String transliterationScheme() {
        return JNI.xmlLoaderTransliterationScheme(curTrans);
    }

    @Override
    public int transliterationScript() {
        return JNI.xmlLoaderTransliterationScript(curTrans);
    }

    @Override
    public String transliterationData() {
        return JNI.xmlLoaderTransliterationData(curTrans);
    }

    @Override
    public String gazetteerDescription() {
        // Gazetteer-level values come from the loader handle itself, so they can be read before
        // any nextEntity call.
        return JNI.xmlLoaderGazetteerDescription(ptr);
    }

    @Override
    public int gazetteerAllEntitiesType() {
        return JNI.xmlLoaderGazetteerAllEntitiesType(ptr);
    }

    @Override
    public int gazetteerAllEntitiesLanguage() {
        return JNI.xmlLoaderGazetteerAllEntitiesLanguage(ptr);
    }

    @Override
    public int gazetteerAllEntitiesScript() {
        return JNI.xmlLoaderGazetteerAllEntitiesScript(ptr);
    }

    @Override
    public String gazetteerFormat() {
        return JNI.xmlLoaderGazetteerFormat(ptr);
    }
}
