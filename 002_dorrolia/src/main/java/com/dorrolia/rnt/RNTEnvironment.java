package com.dorrolia.rnt;

import com.dorrolia.names.util.CloseableThrowsNothing;
import com.dorrolia.rni.ImmutableProperties;
import com.dorrolia.rni.index.internal.LicenseChecker;
import com.dorrolia.rni.index.internal.LuceneNameIndexStore;
import com.dorrolia.util.Pathnames;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An RNTEnvironment object initializes the RNT SDK for one application.
 * The objects in the com.dorrolia.rnt package require a single call to a constructor on this class prior to use.
 * <p>
 * There can be multiple workers on the same application using the same environment object (e.g. thread worker pools
 * and the application itself).
 * </p>
 * If the environment has not been explicitly closed, then due to the unpredictable nature of finalization the
 * finalize method on RNTEnvironment also closes the environment. It is strongly recommended, however, that
 * {@link #close} is explicitly called when the environment is available for deallocation to free up any
 * leaked native resources.
 */
public class RNTEnvironment implements CloseableThrowsNothing {
    /**
     * Holds the native environment; the version read from the packaged properties must equal the
     * native library version unless PURE_JAVA is set.
     */
    private static final Logger LOG = LoggerFactory.getLogger(RNTEnvironment.class);

    private static final boolean PURE_JAVA = ImmutableProperties.get("PURE_JAVA", false);

    private boolean closed;

    private static final String VERSION;

    private boolean initializedJNI;

    static {
        final Properties properties = new Properties();
        String version = "Not Packaged";
        try (InputStream in = LuceneNameIndexStore.class.getResourceAsStream("rlpnc.properties")) {
            // A missing resource gives a null stream, which keeps "Not Packaged".
            if (in != null) {
                properties.load(in);
                version = properties.getProperty("version");
            }
        } catch (IOException e) {
            // leave version set to "Not Packaged"
        }
        VERSION = version;
    }

    public RNTEnvironment() {
        if (!PURE_JAVA) {
            final String nativeVersion = JNI.getVersion();
            // A version mismatch fails construction before any native initialization takes place.
            if (!VERSION.equals(nativeVersion)) {
                throw new RuntimeException("This version of the RNT Java API (" + VERSION
                        + ") is incompatible with the version of the RNT native libraries (" + nativeVersion
                        + ") Please confirm that BT_ROOT is configured properly.");
            }
            initializedJNI = JNI.initializeEnvironmentSpecificRootDirectory(new Pathnames().getBTRootDirectory());
        } else {
            // In pure Java mode nothing native is allocated, so close and finalize have nothing to
            // free.
            initializedJNI = false;
        }
        closed = false;
    }

    /**
     * Sets the license XML to check against available features for the RNT SDK.
     * @param licenseXML a well-formed XML string containing an RLI license
     */
    public static void setLicenseXML(String licenseXML) {
        LicenseChecker.setLicenseXML(licenseXML, "RNT");
    }

    /**
     * Sets the license file to check against available features for the RNT SDK.
     * @param inputStream an input stream instance referring to a signed, well-formed XML document containing an RLI
     *                    license
     */
    public static void setLicenseFile(InputStream inputStream) {
        LicenseChecker.setLicenseFile(inputStream, "RNT");
    }

    public String getVersion() {
        return VERSION;
    }

    /**
     * If the environment is closed explicitly then a call to finalize will not attempt any deallocation.
     */
    @Override
    public synchronized void close() {
        // The native environment is released at most once; repeated calls only set the flag.
        if (!closed && initializedJNI) {
            JNI.finalizeEnvironment();
        }
        closed = true;
    }

    /**
     * An unclosed environment's finalize method will attempt to call {@link #close()}.
     */
    @SuppressWarnings("checkstyle:nofinalizer")
    @Override
    protected void finalize() throws Throwable {
        if (!closed && initializedJNI) {
            LOG.debug("GCing an unclosed {} ({}).\n"
                    + "         Closing this one, but any instances which are not finalized "
                    + "before GC are leaking native resources.\n",
                    this.getClass().toString(), this.toString());
            close();
        }
        super.finalize();
    }
}
