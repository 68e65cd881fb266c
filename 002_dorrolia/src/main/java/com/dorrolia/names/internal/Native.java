package com.dorrolia.names.internal;

import com.dorrolia.util.Pathnames;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal support for loading native libraries.
 */
public final class Native {

    private static final Logger LOG = LoggerFactory.getLogger(Native.class);
    private static final Pathnames PATHNAMES;
    private static final Map<String, String> OS_NAME_TO_COMPILER = new HashMap<>();
    private static final Map<String, String> OS_ARCH_TO_CPU = new HashMap<>();

    static {
        // Allocate a direct buffer before creating Pathnames.
        ByteBuffer.allocateDirect(5);
        PATHNAMES = new Pathnames();

        OS_NAME_TO_COMPILER.put("win", "msvc");
        OS_NAME_TO_COMPILER.put("mac", "xcode");
        OS_NAME_TO_COMPILER.put("nix", "gcc");
        OS_NAME_TO_COMPILER.put("linux", "gcc");
        OS_ARCH_TO_CPU.put("x86", "amd");
        OS_ARCH_TO_CPU.put("amd", "amd");
        OS_ARCH_TO_CPU.put("aarch", "aarch");
    }

    /**
     * Guarded by the lock on this class, so only one thread runs the bootstrap and the others wait
     * for it to finish.
     */
    private static boolean nativeInitialized;

    private Native() {
    }

    /**
     * Load a native library and make sure the Rosette JNI is ok.
     * @param libraryName the name of the library.
     */
    public static void loadLibrary(String libraryName) {
        StringBuilder path = new StringBuilder();
        path.append(getJNIModuleDirectory());
        synchronized (Native.class) {
            if (!nativeInitialized) {
                // Load the utilities JNI library once, before any other library.
                bootstrapUtilitiesJNI();
                nativeInitialized = true;
            }
        }
        path.append(File.separator);
        path.append(System.mapLibraryName(libraryName));
        String canPath;
        try {
            canPath = new File(path.toString()).getCanonicalPath();
        } catch (IOException e) {
            throw new RuntimeException("Impossible library pathname " + path, e);
        }
        System.load(canPath);
    }


    private static void bootstrapUtilitiesJNI() {
        StringBuilder path = new StringBuilder();
        path.append(getJNIModuleDirectory());
        path.append(File.separator);
        String bindir = path.toString();
        path.append(System.mapLibraryName("btnamesutiljni"));
        String canPath;
        try {
            canPath = new File(path.toString()).getCanonicalPath();
        } catch (IOException e) {
            throw new RuntimeException("Impossible utilities JNI library pathname " + path, e);
        }
        System.load(canPath);
        // Takes the directory with its trailing separator, not the library file path.
        initializeDelayLoader(bindir);
    }


    /**
     * Initialize the native delay loader with the JNI directory.
     * @param binDir the parent of the JNI dll
     */
    static native void initializeDelayLoader(String binDir);

    /**
     * If bt.arch is set, Pathnames supplies the JNI directory;
     * otherwise it is derived from os.name and os.arch.
     * @return the pathname of the JNI directory
     */
    private static String getJNIModuleDirectory() {
        String setBtArch = System.getProperty("bt.arch");
        if (setBtArch != null) {
            return PATHNAMES.getJNIModuleDirectory();
        } else {
            return getLibraryParentDir() + File.separator + getPlatform();
        }
    }

    /**
     * @return "bin" if running on windows, "lib" otherwise
     */
    static String binOrLib() {
        return System.getProperty("os.name").toLowerCase().contains("windows") ? "bin" : "lib";
    }
    /**
     * @return the pathname of the parent of the JNI directory
     */
    private static String getLibraryParentDir() {
        // debug.level "2" selects the "_g" directory, for example ".../rlp/lib_g".
        String debugSuffix = System.getProperty("debug.level", "").equals("2") ? "_g" : "";
        return PATHNAMES.getBTRootDirectory() + "/rlp/" + binOrLib()  + debugSuffix;
    }

    private static String getPlatform() {
        String osName = System.getProperty("os.name").toLowerCase();
        String osArch = System.getProperty("os.arch").toLowerCase();

        // Key iteration order of HashMap is unspecified; the first arch and OS substring pair
        // found wins, so an os.arch matching two keys may pick either.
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

    /**
     * A platform directory must be visible and contain both the compiler and CPU strings in its
     * name.
     */
    private static String getPlatformDirectory(String shortArch, String shortName) {
        String compiler = OS_NAME_TO_COMPILER.get(shortName);
        String arch = OS_ARCH_TO_CPU.get(shortArch);
        String dir = getLibraryParentDir();

        // list all directories ...
        File[] platformDirs = new File(dir).listFiles(
                (f) -> f.isDirectory()
                        && !f.isHidden()
                        && f.getName().contains(compiler)
                        && f.getName().contains(arch));
        if (platformDirs == null || platformDirs.length == 0) {
            throw new IllegalStateException(MessageFormat.format(
                    "Detected os type \"{0}\" and arch \"{1}\" but found no platform subdirectories containing \"{2}\" . This may be the result of an incorrect setting of bt.root.",
                    shortName, shortArch, compiler));
        } else if (platformDirs.length == 1) {
            return platformDirs[0].getName();
        }

        // Several matches: pick the one with the highest embedded number.
        List<File> files = Arrays.asList(platformDirs);
        // Names are ranked by all their digits joined into one number; names without digits rank
        // as 0, and a very long digit run overflows parseInt.
        files.sort(new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return extractInt(f1.getName()) - extractInt(f2.getName());
            }

            int extractInt(String s) {
                String num = s.replaceAll("\\D", "");
                return num.isEmpty() ? 0 : Integer.parseInt(num);
            }
        });
        String chosen = files.get(files.size() - 1).getName();
        LOG.info(MessageFormat.format(
                "Detected os type \"{0}\" with arch \"{1}\" and found multiple \"{2}\" subdirectories. Using most up-to-date: \"{3}\"",
                shortName, shortArch, compiler, chosen));
        return chosen;
    }
}
