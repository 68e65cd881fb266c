/*
 * Walks an XML gazetteer through a native loader reached by JNI calls on handles. Native handles
 * are stored as longs. The loader handle ptr serves the gazetteer-level getters. Three cursor
 * handles track the current entity, name and transliteration. Callers must step with nextEntity,
 * then nextName, then nextTransliteration, and a zero handle returned by the native side ends each
 * level. The getters read from whichever cursor is current. Factory methods memory-map a file, or
 * first copy an input stream to a temporary file and map that, before creating the native loader.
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
import java.io.OutputStreamWriter;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XMLLoader implements ServerLoader {
   private static final Logger LOG = LoggerFactory.getLogger(XMLLoader.class);
    /**
     * This is the native loader handle; zero means no loader, either never created or already
     * destroyed by close.
     */
    long ptr;
    private long curEntity;
    private long curName;
    private long curTrans;
    /**
     * nameIndex and transIndex are the positions the native side is asked for next within the
     * current entity and the current name.
     */
    private int nameIndex;
    private int transIndex;

    /**
     * This constructor leaves ptr at zero, so close does nothing for it.
     */
    XMLLoader() {
    }

    XMLLoader(String xml) throws NameMatchingException {
        ptr = JNI.xmlLoaderCreate(xml, xml.length());
    }

    private XMLLoader(long handle) {
        ptr = handle;
    }


    public static ServerLoader createMappedUTF8Loader(String pathname) throws IOException {
        try (FileInputStream fis = new FileInputStream(pathname)) {
            // The whole file is mapped read-only. A Java mapping stays valid after its channel is
            // closed, so leaving the try block does not invalidate the buffer handed to the native
            // side.
            MappedByteBuffer mbb = fis.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, fis.getChannel().size());
            long handle = JNI.xmlLoaderCreateMapped(mbb, 0, fis.getChannel().size());
            return new XMLLoader(handle);
        } catch (NameMatchingException e) {
            throw new RuntimeException(e);
        }
    }

    public static ServerLoader createMappedUTF8Loader(InputStream inputStream) throws IOException {
        // Create a temporary file, delete on exit, and create a memory mapped loader
        File fl = File.createTempFile("load", ".xml");
        fl.deleteOnExit();
        try (FileOutputStream os = new FileOutputStream(fl);
             BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
             BufferedWriter out = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8))) {

            String line;
            while ((line = in.readLine()) != null) {
                out.write(line);
                out.newLine();
            }
            // Buffered text must reach the file before the file is reopened and mapped below.
            out.flush();
        }

        try (FileInputStream fis = new FileInputStream(fl)) {
            MappedByteBuffer mbb = fis.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, fis.getChannel().size());
            try {
                long handle = JNI.xmlLoaderCreateMapped(mbb, 0, fis.getChannel().size());
                return new XMLLoader(handle);
            } catch (NameMatchingException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public synchronized void close() {
        if (ptr != 0) {
            JNI.loaderDestroy(ptr);
            ptr = 0;
        }
    }

    @Override
    public boolean nextName() {
        // The next name is fetched by index within the current entity. On success, transliteration
        // numbering restarts at zero for that name.
        curName = JNI.xmlLoaderNextName(curEntity, nameIndex);
        if (curName != 0) {
            nameIndex++;
            transIndex = 0;
            return true;
        }
        return false;
    }

    @Override
    public boolean nextTransliteration() {
        // Transliterations are fetched by index within the current name.
        curTrans = JNI.xmlLoaderNextTransliteration(curName, transIndex);
        if (curTrans != 0) {
            transIndex++;
            return true;
        }
        return false;
    }

    @Override
    public boolean nextEntity() {
        // Name state is reset before the native loader advances, so nextName then starts from the
        // first name of the new entity.
        nameIndex = 0;
        curName = 0;
        curTrans = 0;
        curEntity = JNI.xmlLoaderNextEntity(ptr);
        return curEntity != 0;
    }

    @Override
    public String entityUniqueID() {
        // The entity getters read the handle set by the last nextEntity call.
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
        // The name getters read the handle set by the last successful nextName call.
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
        // The transliteration getters read the handle set by nextTransliteration.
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
        // The gazetteer getters use the loader handle itself, independent of the cursors.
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
