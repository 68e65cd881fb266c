package com.dorrolia.rnt;

import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.names.util.CloseableThrowsNothing;
import com.dorrolia.rni.ImmutableProperties;
import com.dorrolia.rni.index.internal.LicenseChecker;
import com.dorrolia.rni.index.internal.LuceneNameIndexStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RNT environment. This encapsulates all of the RNT resources, including the root pathnames.
 */
public class RNTEnvironment implements CloseableThrowsNothing {

    private static final Logger LOG = LoggerFactory.getLogger(RNTEnvironment.class);

    /**
     * Read once at class load. Changing the property afterwards has no effect.
     */
    private static final boolean PURE_JAVA = ImmutableProperties.get("PURE_JAVA", false);

    // must match the version of the native libraries, or initialization will fail.
    private static final String VERSION;
    static {
     // The expected native version is read from a resource next to LuceneNameIndexStore. An
     // IOException falls back to "Not Packaged", and the comparison in the constructor then
     // decides whether that is fatal.
     String version;
     Properties p = new Properties();
     try (InputStream in = LuceneNameIndexStore.class.getResourceAsStream("rlpnc.properties")) {
      if (in == null) {
       throw new IOException("rlpnc.properties not found");
      }
      p.load(in);
      version = p.getProperty("version");
     } catch (IOException e) {
      version = "Not Packaged"; // failure to read the resource is not fatal here; the version check
      // against the native libraries happens in the constructor.
     }
     VERSION = version;
    }

    private boolean initializedJNI;

    private boolean closed;


    /**
     * Checks that the native library version matches this API and initializes the native environment
     * for the overlay root directory, unless running in pure Java mode.
     */
    public RNTEnvironment() {
        if (!PURE_JAVA) {
            String nativeVersion = JNI.getVersion();
            // An exact string match is required. Any difference stops construction before the
            // native environment is touched.
            if (!VERSION.equals(nativeVersion)) {
                throw new RuntimeException("This version of the RNT Java API (" + VERSION + ") is incompatible with the version of the RNT native libraries (" + nativeVersion + ") " +
                        "Please confirm that BT_ROOT is configured properly.");
            }
            // Records whether native initialization succeeded, so that close() finalizes only an
            // environment that was actually set up.
            initializedJNI = JNI.initializeEnvironmentSpecificRootDirectory(Pathnames.getOverlayRootDirectory());
        }
        else {
            // In pure Java mode there is no native environment to release later.
            initializedJNI = false;
        }
        closed = false;
    }

    /**
     * Pass the license directly in the form of an XML string.
     *
     * @param licenseXML the contents of the license file, as a String.
     */
    public static void setLicenseXML(String licenseXML) {
        LicenseChecker.setLicenseXML(licenseXML,
              "RNT");
    }


    /**
     * Pass an InputStream containing the contents of the license file.
     *
     * @param inputStream the contents of the license file, as an InputStream.
     */
    public static void setLicenseFile(InputStream inputStream) {
        LicenseChecker.setLicenseFile(inputStream,
              "RNT");
    }


    public String getVersion() {
        return VERSION;
    }

    /**
     * Calls JNI.finalizeEnvironment() to shut down the native environment, if it was initialized and this
     * environment has not been closed yet.
     */
    @Override
    public synchronized void close() {
        // Finalizes at most once. Repeated or concurrent calls after the first only keep closed
        // set.
        if (!closed && initializedJNI) {
            JNI.finalizeEnvironment();
        }
        closed = true;
    }


}
