package com.dorrolia.names.internal;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Locates the platform's JNI directory and loads native libraries from it, bootstrapping the
 * utilities library first.
 */
public final class Native {
    private static final Logger LOG = LoggerFactory.getLogger(Native.class);
    private static final Map<String, String> OS_NAME_TO_COMPILER = new HashMap<>();
    private static final Map<String, String> OS_ARCH_TO_CPU = new HashMap<>();

    static {
        // Allocate a direct buffer before any native library is loaded.
        ByteBuffer.allocateDirect(5);

        // Keys are substrings matched against the lowercased os.name and os.arch. For example,
        // os.arch "x86_64" contains "x86" and maps to "amd", and "aarch64" maps to "aarch".
        OS_NAME_TO_COMPILER.put("win", "msvc");
        OS_NAME_TO_COMPILER.put("mac", "xcode");
        OS_NAME_TO_COMPILER.put("nix", "gcc");
        OS_NAME_TO_COMPILER.put("linux", "gcc");

        OS_ARCH_TO_CPU.put("x86", "amd");
        OS_ARCH_TO_CPU.put("amd", "amd");
        OS_ARCH_TO_CPU.put("aarch", "aarch");
    }

    /**
     * Set after the utilities library has been loaded once, so later loadLibrary calls skip the
     * bootstrap. Guarded by the lock on this class, so only one thread runs the bootstrap and the
     * others wait for it to finish.
     */
    private static boolean nativeInitialized;

    private Native() {
    }

    /**
     * Load the required library.
     * @param libraryName library leaf name.
     */
    public static void loadLibrary(String libraryName) {
        StringBuilder path = new StringBuilder();
        path.append(getJNIModuleDirectory());

        // The utilities library and its delay loader are set up before the requested library is
        // loaded.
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
            // System.load requires an absolute path, and the canonical form provides one.
            canPath = new File(path.toString()).getCanonicalPath();
        } catch (IOException e) {
            throw new RuntimeException("Impossible library pathname " + path, e);
        }
        System.load(canPath);
    }

    /**
     * Loads utilities jni.
     */
    private static void bootstrapUtilitiesJNI() {
        StringBuilder path = new StringBuilder();
        path.append(getJNIModuleDirectory());
        path.append(File.separator);
        // bindir is captured with its trailing separator, before the file name is appended.
        String bindir = path.toString();
        path.append(System.mapLibraryName("btnamesutiljni"));
        String canPath;
        try {
            canPath = new File(path.toString()).getCanonicalPath();
        } catch (IOException e) {
            throw new RuntimeException("Impossible utilities JNI library pathname " + path, e);
        }
        System.load(canPath);
        initializeDelayLoader(bindir);
    }

    static native void initializeDelayLoader(String binDir);

    static String getJNIModuleDirectory() {
        // When bt.arch is set, Pathnames decides the directory. Otherwise the directory is derived
        // from os.name and os.arch.
        String setBtArch = System.getProperty("bt.arch");
        if (setBtArch != null) {
            return Pathnames.getJNIModuleDirectory();
        } else {
            return getLibraryParentDir() + File.separator + getPlatform();
        }
    }

    /**
     * Returns the name of the native library directory for the current OS.
     */
    static String binOrLib() {
        if (System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("windows")) {
            return "bin";
        } else {
            return "lib";
        }
    }

    private static String getLibraryParentDir() {
        // debug.level "2" selects the "_g" variant, for example <root>/rlp/lib_g on non-Windows
        // systems.
        String debugSuffix = System.getProperty("debug.level", "").equals("2") ? "_g" : "";
        return Pathnames.getBTRootDirectory() + "/rlp/" + binOrLib() + debugSuffix;
    }

    private static String getPlatform() {
        String osName = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        String osArch = System.getProperty("os.arch").toLowerCase(Locale.ROOT);
        // HashMap iteration order is unspecified, so when several keys match, which one is tried
        // first is not fixed.
        for (String shortArch : OS_ARCH_TO_CPU.keySet()) {
            if (osArch.contains(shortArch)) {
                for (String shortName : OS_NAME_TO_COMPILER.keySet()) {
                    if (osName.contains(shortName)) {
                        return getPlatformDirectory(shortArch, shortName);
                    }
                }
            }
        }
        throw new RuntimeException(String.format("No rule for os name %s and arch %s", osName, osArch));
    }

    private static String getPlatformDirectory(String shortArch, String shortName) {
        String compiler = OS_NAME_TO_COMPILER.get(shortName);
        String arch = OS_ARCH_TO_CPU.get(shortArch);
        String dir = getLibraryParentDir();
        // listFiles returns null when the directory is missing or unreadable. Exactly one visible
        // subdirectory whose name contains both the compiler and the arch strings must match, for
        // example both "gcc" and "amd".
        File[] platformDirs = new File(dir).listFiles(f -> f.isDirectory() && !f.isHidden()
                && f.getName().contains(compiler) && f.getName().contains(arch));
        if (null == platformDirs || platformDirs.length == 0) {
            throw new IllegalStateException(MessageFormat.format("Detected os type \"{0}\" and arch \"{1}\" but found no platform subdirectories containing \"{2}\" . This may be the result of an incorrect setting of bt.root.", shortName, shortArch, compiler));
        } else if (platformDirs.length == 1) {
            return platformDirs[0].getName();
        } else {
            throw new IllegalStateException(MessageFormat.format("Detected os type \"{0}\" and arch \"{1}\" but found multiple platform subdirectories containing \"{2}\".  This may be the result of an incorrect setting of bt.root, or the lack of a setting for bt.arch.", shortName, shortArch, compiler));
        }
    }

}
