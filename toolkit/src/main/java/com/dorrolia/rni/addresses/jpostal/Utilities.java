package com.dorrolia.rni.addresses.jpostal;

import com.dorrolia.names.internal.Native;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.rni.ImmutableProperties;
import com.dorrolia.shaded.org.apache.commons.lang.SystemUtils;
import com.dorrolia.names.internal.Pathnames;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Loader and charset conversion methods.
 */
final class Utilities {

    /**
     * Static parameters for libpostal.
     */
    public static class Params extends StaticParameterSet {
        /**
         * Path to the data from libpostal.
         */
        String libpostalDataDirPath;

        @Override
        protected void setUp() {
            // A relative value is later resolved against the root directory in dataDirPath.
            libpostalDataDirPath = getString("libpostalDataDirPath");
        }

    }

    private static final Params PARAM = ParameterProfile.getStaticParameterSet(Params.class);

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private Utilities() {
    }

    /**
     * Determine the path to the libpostal data directory; a relative parameter value
     * is resolved against the root directory.
     * @return the path to the libpostal data directory.
     */
    static String dataDirPath() {
        File dir;
        // When the property is set, the FARM_ROOT environment variable overrides the configured
        // data path, and the variable must then be present.
        if (ImmutableProperties.get("LIBPOSTAL_DATA_FROM_FARM", false)) {
            final String farmRoot = System.getenv("FARM_ROOT");
            if (farmRoot == null) {
                throw new RuntimeException("For libpostal, developers must set the FARM_ROOT environment variable.");
            }
            dir = new File(Paths.get(farmRoot, "libpostal").toString());
        } else {
            dir = new File(PARAM.libpostalDataDirPath);
            // A relative parameter, for example "data/libpostal", becomes <root>/data/libpostal.
            if (!dir.isAbsolute()) {
                dir = new File(new Pathnames().getBTRootDirectory(), PARAM.libpostalDataDirPath);
            }
        }
        return dir.getPath();
    }

    /**
     * Load the native libraries; on Windows libpostal itself is loaded first.
     */
    static void loadLibrary() {
        if (ImmutableProperties.get("PURE_JAVA", false)) {
            throw new RuntimeException("There was an attempt to load libpostal in a Java-only runtime.");
        }

        // On Windows libpostal is loaded before the JNI library that depends on it.
        if (SystemUtils.IS_OS_WINDOWS) {
            Native.loadLibrary("libpostal");
        }
        Native.loadLibrary("btjpojni");
    }

    /**
     * Convert a java string to a zero-terminated UTF8 byte sequence.
     *
     * @param in the java string.
     * @return the UTF8 bytes, followed by a zero terminator.
     */
    static byte[] stringToBytes(String in) {
        final byte[]  bytes = in.getBytes(UTF8);
        // copyOf pads with a zero byte; for example "ab" gives 3 bytes: 'a', 'b', 0.
        return Arrays.copyOf(bytes, bytes.length + 1); // add the zero terminator for C
    }

    /**
     * Inverse of stringToBytes, which is always expected to be a UTF8 encoded C-style string.
     *
     * @param in the zero terminated UTF8 character sequence.
     * @return a java string
     */
    static String bytesToString(byte[] in) {
        // The last byte is treated as the terminator and never decoded, even if it is nonzero.
        int len = in.length - 1;
        int i;
        // Decoding stops at the first zero byte; for an array with no zero byte, every byte except
        // the last is used.
        for (i = 0; i < len; i++) {
            if (in[i] == 0) {
                break;
            }
        }
        return new String(in, 0, i, UTF8);
    }
}
