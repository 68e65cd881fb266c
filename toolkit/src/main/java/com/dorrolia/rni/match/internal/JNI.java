/*
 * Declares the entry points of the native name matching library, which is loaded once when the
 * class is first initialized. Native objects such as servers, loaders, scorers and names are
 * passed around as long handles, with separate destroy methods for each kind. JNITokenScorer, for
 * example, builds name handles with nameCreate, compares them with scorerCompare and releases them
 * with nameDestroy.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.internal.Native;
import com.dorrolia.rni.ImmutableProperties;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameMatchingException;

import java.nio.ByteBuffer;

/**
 * Native methods of the name matching library.
 */
public final class JNI {

    static {
        // In a Java-only runtime class initialization fails before any native code loads; the
        // first use of JNI then gets an ExceptionInInitializerError, and every later use fails as
        // well.
        if (ImmutableProperties.get("PURE_JAVA", false)) {
            throw new RuntimeException("There was an attempt to load native RNI in a Java-only runtime.");
        }
        Native.loadLibrary("btrnmjni");
    }

    /**
     * Not instantiable; every member is static.
     */
    private JNI() {

    }

    protected static native long serverCreate(String namesDir);
    protected static native void serverDestroy(long server);
    protected static native void loaderDestroy(long loader);


    protected static native void serverLoad(long server, ServerLoader loader);
    protected static native String serverCacheXML(long server);
    protected static native String serverDump(long server);
    protected static native void serverAddEntity(long server, Name[] names, String uniqueID, String data, int entityType)
            throws NameMatchingException;

    /**
     * The xmlLoader accessors take a loader handle from xmlLoaderCreate, which is given a file
     * path, or from xmlLoaderCreateMapped, which is given a ByteBuffer and its size.
     */
    static native long xmlLoaderCreate(String path, long options) throws NameMatchingException;
    static native long xmlLoaderCreateMapped(ByteBuffer content, long options, long size)
            throws NameMatchingException;
    static native long xmlLoaderNextName(long loader, int n);
    static native long xmlLoaderNextEntity(long loader);
    static native long xmlLoaderNextTransliteration(long loader, int e);

    static native String xmlLoaderEntityUniqueID(long loader);
    static native String xmlLoaderEntityAssociatedData(long loader);
    static native int xmlLoaderEntityType(long loader);

    static native String xmlLoaderNameName(long loader);
    static native String xmlLoaderNameUniqueID(long loader);
    static native String xmlLoaderNameLanguage(long loader);
    static native int xmlLoaderNameScript(long loader);
    static native String xmlLoaderTransliterationScheme(long loader);
    static native int xmlLoaderTransliterationScript(long loader);

    static native String xmlLoaderTransliterationData(long loader);
    static native boolean xmlLoaderNameIsPrimary(long loader);

    static native String xmlLoaderGazetteerDescription(long loader);
    static native int xmlLoaderGazetteerAllEntitiesType(long loader);
    static native int xmlLoaderGazetteerAllEntitiesLanguage(long loader);
    static native int xmlLoaderGazetteerAllEntitiesScript(long loader);
    static native String xmlLoaderGazetteerFormat(long loader);


    /**
     * Creates a native name handle.
     */
    public static native long nameCreate(long scorer, int script, int language, int type, String info)
            throws NameMatchingException;

    public static native void nameDestroy(long name);
    public static native long scorerCreate(String params);
    public static native void scorerDestroy(long scorer);
    public static native double scorerCompare(long scorer, long left, long right);
    public static native double scoreToken(long scorer, String left, String right);
}
