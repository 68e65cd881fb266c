package com.dorrolia.util.internal;

import com.dorrolia.names.internal.Pathnames;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Native methods and JNI basics.
 *
 */
public final class Native {

    /**
     * This flag is guarded by the lock on this class, so only one thread runs the bootstrap and
     * the others wait for it to finish.
     */
    private static boolean nativeInitialized = false;

    static {
        // Allocating a small direct buffer forces the JDK's direct-buffer support to initialize as
        // soon as this class loads, before any native library gets the chance to use it.
        ByteBuffer.allocateDirect(5);
    }

    private Native() {
    }

    /**
     * Load a library via {@link System#load}.
     * Compute the path under the install directory, and call load on that explicit path.
     * @param libraryName library name.
     */
    public static void loadLibrary(String libraryName) {
        Pathnames pathnames = new Pathnames();
        StringBuffer path = new StringBuffer();
        path.append(pathnames.getJNIModuleDirectory());

        // The utilities library has to be loaded, and its delay loader initialized, before the
        // first requested library; System.load on that library could otherwise fail to resolve its
        // dependencies.
        synchronized (Native.class) {
            if (!nativeInitialized) {
                bootstrapUtilitiesJNI();
                nativeInitialized = true;
            }
        }
        path.append(File.separator);
        path.append(System.mapLibraryName(libraryName));

        String canPath;
        try {
            // System.load requires an absolute path. Canonicalizing turns a relative module
            // directory into one and resolves any "..".
            canPath = new File(path.toString()).getCanonicalPath();
        } catch (IOException e) {
            throw new RuntimeException("Impossible library pathname " + path, e);
        }
        System.load(canPath);
    }

    /**
     * Called before the first library load to load the utilities
     * JNI library and initialize its delay loader.
     *
     */
    private static void bootstrapUtilitiesJNI() {
        Pathnames pathnames = new Pathnames();
        StringBuffer path = new StringBuffer();
        path.append(pathnames.getJNIModuleDirectory());
        path.append(File.separator);
        String bindir = path.toString();

        path.append(System.mapLibraryName("btutiljni"));

        String canPath;
        try {
            canPath = new File(path.toString()).getCanonicalPath();
        } catch (IOException e) {
            throw new RuntimeException("Impossible utilities JNI library pathname " + path, e);
        }
        System.load(canPath);
        // The directory passed here keeps its trailing separator, so native code can append a file
        // name to it directly.
        initializeDelayLoader(bindir);
    }

    static native void initializeDelayLoader(String binDir);

}
