package com.dorrolia.names.internal;

/**
 * Where the installation lives. Data, licences and native libraries are found under the BT root
 * directory, which command-line tools and factories set; until one does, it is the value of the
 * system property {@code bt.root}.
 * <p>
 * All methods are static; the older instance form, {@code new Pathnames().getBTRootDirectory()},
 * reaches the same root.
 */
public final class Pathnames {

    /** Set by {@link #setBTRootDirectory(String)}; null means the {@code bt.root} property. */
    private static volatile String btRoot;

    /**
     * @return the BT root directory, or null when neither it nor {@code bt.root} is set.
     */
    public static String getBTRootDirectory() {
        String root = btRoot;
        return root != null ? root : System.getProperty("bt.root");
    }

    /**
     * Set the BT root directory for the whole process.
     * @param root the directory; null goes back to the {@code bt.root} property.
     */
    public static void setBTRootDirectory(String root) {
        btRoot = root;
    }

    /**
     * The root that data files are resolved against. Nothing lays a separate overlay over the
     * installation, so this is the BT root.
     */
    public static String getOverlayRootDirectory() {
        return getBTRootDirectory();
    }

    /**
     * The directory of the native libraries for the platform named by the system property
     * {@code bt.arch}: {@code <root>/rlp/lib/<bt.arch>}, or {@code rlp/bin/...} on Windows; without
     * {@code bt.arch}, the platform directory that {@link Native} finds for this machine.
     */
    public static String getJNIModuleDirectory() {
        String arch = System.getProperty("bt.arch");
        if (arch == null) {
            return Native.getJNIModuleDirectory();
        }
        return getBTRootDirectory() + "/rlp/" + Native.binOrLib() + "/" + arch;
    }
}
