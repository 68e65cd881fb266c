package com.dorrolia.rlp;

import com.dorrolia.util.LanguageCode;
import com.dorrolia.names.internal.Pathnames;

import java.io.File;
import java.io.IOException;

/**
 * An RLP environment, initialized from an environment definition.
 *
 * Once initialized, the Environment can be used to create an <code>RLPContext</code>
 * using the <code>getContext</code> method.
 */
public class RLPEnvironment {
    /** The native version value that this class supports.
     */
    private static final int RLP_VERSION_HANDSHAKE_VALUE = 710;
    /**
     * Set only after native initialization succeeds. Methods that need a ready environment check
     * this flag as well as handle.
     */
    private boolean initialized;
    private EnvironmentParameters parameters;
    // Native environment handle; 0 means that no environment is present.
    private volatile long handle;
    private ContextTracker contextTracker;

    /** Create an RLPEnvironment using the provided set of parameters.
     * The parameters are interpreted during the initialize call.
     *
     * @param params An {@link EnvironmentParameters} object with the initialization information.
     */
    public RLPEnvironment(EnvironmentParameters params) {
        this.parameters = params;
        // Leaked-context tracking can be switched on by the parameters or by the system property;
        // otherwise a tracker that does nothing is used.
        if ((parameters.isDetectingLeakedContexts()) || 
                (Boolean.getBoolean("bt.rlp.detect.leaked.contexts"))) {
            contextTracker = new PhantomReferenceContextTracker();
        } else {
            contextTracker = new NullContextTracker();
        }
    }
    
     /**
     * Initialize an environment using the parameters specified in the <code>EnvironmentParameters</code> used in
     * the constructor.
     *
     * @throws RLPException if the native code is incompatible or the environment cannot be initialized
     */
    public void initialize() throws RLPException {
        // The root directory is read before the native init, so Pathnames.setBTRootDirectory must
        // be called before initialize.
        String btRoot = new Pathnames().getBTRootDirectory();
        jni.init();
        
        try {
            // If the native library is not linked, the handshake call raises UnsatisfiedLinkError,
            // which is reported as an RLPException.
            if (RLP_VERSION_HANDSHAKE_VALUE != jni.get_version_handshake_value()) {
                throw new RLPException(
                        "The Java API for RLP expects internal version " + RLP_VERSION_HANDSHAKE_VALUE
                        + " but the native code returned "
                        + jni.get_version_handshake_value());
            }
        } catch (UnsatisfiedLinkError ule) {
            throw new RLPException(ule, "The Java API for RLP is not compatible with the native code.");
        }
        
        jni.set_root_directory(btRoot);
        // The native environment is created before the definition is checked, so an
        // IllegalStateException or RLPException below leaves handle non-zero; close() still
        // destroys it.
        if (handle != 0 && !initialized) {
            jni.env_destroy(handle);
        }
        handle = jni.env_create();

        if (parameters.getLogCallback() != null) {
            jni.env_set_log_callback(parameters.getLogCallback());
        }

        if (parameters.getLogLevel() != null) {
            jni.env_set_log_level(parameters.getLogLevel());
        }
        // Exactly one definition source is allowed, either a file or XML.
        if ((parameters.getEnvironmentDefinition() != null) &&
            (parameters.getEnvironmentXML() != null)) {
            throw new IllegalStateException(
                "Attempt to initialize environment after calling both EnvironmentParameters.setEnvironmentDefinition and EnvironmentParameters.setEnvironmentXML.  Only one should be called.");
        }
        if (parameters.getEnvironmentDefinition() != null) {
            File envFile = (parameters.getEnvironmentDefinition());
            if (envFile == null) {
                throw new IllegalStateException(
                        "No environment definition.  Call EnvironmentParameters.setEnvironmentDefinition.");
            } else {
                int rc = jni.env_initialize_from_file(handle, envFile.getAbsolutePath());
                // The native initialize calls report success as 1; any other value is passed on as
                // the error code.
                if (rc != 1) {
                    throw new RLPException(rc, "RLPEnvironment initialization error.");
                }
            }
        } else if (parameters.getEnvironmentXML() != null) {
            int rc = jni.env_initialize_from_buffer(handle, (parameters.getEnvironmentXML()));

            if (rc != 1) {
                throw new RLPException(rc, "RLPEnvironment initialization error.");
            }
        } else {
            throw new RLPException(
                    "Attempt to initialize Environment" + " without a definition.  Call EnvironmentParameters.setEnvironmentDefinition.");
        }
        // The tracker starts only after a successful initialization, and initialized is set last.
        contextTracker.initialize(this);
        initialized = true;
    }

    @Override
    public void finalize() throws Throwable {
        // Calls close() so the native environment is freed even if the caller never closes it.
        close();
        super.finalize();
    }

    /* 
     * Shuts down the context tracker and destroys the native environment, once.
     */
    public synchronized void close() {
        // The zero check makes close repeatable: a second call does nothing.
        if (handle != 0) {
            // Contexts are dealt with by the tracker before the native environment they depend on
            // is destroyed.
            contextTracker.shutdown(true);
            
            jni.env_destroy(handle);
            handle = 0;
        }
    }

    /**
     * This method retrieves a RLP context appropriate for document processing.
     *
     * @param params an instance of <code>ContextParameters</code> containing the initialization information
     *               for this new <code>RLPContext</code>.
     * @return the new context
     * @throws RLPException if the Environment is not initialized or no <code>RLPContext</code>
     * can be created
     */
    public synchronized RLPContext getContext(ContextParameters params) throws RLPException {
        if (!initialized) {
            throw new RLPException(
                -10010,
                "Environment uninitialized.");
        }
        if (handle == 0) {
            throw new RLPException("Attempt to create a context on an uninitialized environment");
        }
        // The context is given a clone of the parameters, so later changes to the caller's object
        // do not reach it.
        ContextImplementation ci = null;
        try {
            ci = new ContextImplementation(this, handle, (ContextParameters)params.clone());
        } catch (CloneNotSupportedException e) {
            // A CloneNotSupportedException is turned into an unchecked error.
            throw new RuntimeException(e);
        }
        ci.initialize();
        // Only a context that initialized successfully is registered with the tracker.
        contextTracker.newContext(ci);
        return ci;
    }

    /**
     * Initialize an Environment from a file.
     *
     * @param pathname a <code>String</code>, the path to the env definition to be loaded.
     * @throws RLPException when initialization fails
     */
    public void initializeFromFile(String pathname) throws RLPException {
        // The caller's EnvironmentParameters object is changed. If XML was already set on it,
        // initialize fails with IllegalStateException.
        parameters.setEnvironmentDefinition(new File(pathname));
        try {
            initialize();
        } catch (RLPException e) {
            throw new RLPException(e, "While initializing environment from " + pathname);
        }
    }

    /**
     * Initialize an Environment from a buffer.
     *
     * @param xml a <code>String</code> contains the XML to parse.
     * @throws RLPException when initialization fails
     */
    public void initializeFromXML(String xml) throws RLPException {
        parameters.setEnvironmentXML(xml);
        try {
            initialize();
        } catch (RLPException e) {
            throw new RLPException(e, "While initializing environment from XML.");
        }
    }



    /**
     * This method retrieves a RLP context appropriate for document processing.
     * Processing parameters have been specified in the context definition.
     * @param contextDefinition The path to the context definition file.
     * @return the new context
     * @throws IOException declared for file access.
     * @throws RLPException if no context can be created
     */
    public synchronized RLPContext getContextFromFile(String contextDefinition)
        throws RLPException, IOException {

        ContextParameters cp = new ContextParameters();
        cp.setContextDefinition(new File(contextDefinition));
        return getContext(cp);
    }

    /**
     * This method retrieves a RLP context appropriate for document processing.
     * Processing parameters have been specified in the context definition string.
     *
     * @param contextDefinition a <code>String</code>, the context definition in a buffer
     * @throws RLPException if no context can be created
     */
    public synchronized RLPContext getContextFromBuffer(String contextDefinition)
        throws RLPException {

        ContextParameters cp = new ContextParameters();
        cp.setContextDefinition(contextDefinition);
        return getContext(cp);
    }

    /**
     * Called by a context when it closes, so the tracker stops watching it.
     */
    void closeContext(ContextImplementation ci) {
        contextTracker.deleteContext(ci);
    }

    /**
     * Method getProcessorReport returns the reports of the processors in
     * this environment, if any.
     *
     * @return a <code>String</code> with the report, or null if the environment is closed.
     * @throws RLPException if the environment is not initialized.
     */
    public String getProcessorReport() throws RLPException {
        if (!initialized) {
            throw new RLPException(
                -10010,
                "Environment uninitialized.");
        }
        // After close() the handle is 0, so this returns null rather than calling native code.
        if (handle != 0) {
            return jni.env_get_processor_report(handle);
        }

        return null;
    }

    /**
     * setLogCallback sets the logging callback on the global environment.
     *
     * @param callback instance of {@link LogCallback} to use for logging.
     */
    public void setLogCallback(LogCallback callback) {
        // Changes the process-wide native log callback, not only this environment's; no
        // initialization check is made.
        jni.env_set_log_callback(callback);
    }

    /**
     * setLogLevel sets the logging level on the global environment.
     *
     * @param logLevels the log levels to enable.
     */
    public static void setLogLevel(String logLevels) {
        jni.env_set_log_level(logLevels);
    }

    /**
     * Saves the log levels.
     * Restore later with restoreLogLevelState.
     *
     * @return a LogLevelState containing the log levels
     * @see LogLevelState
     */
    public static LogLevelState saveLogLevelState() {
        long state = jni.env_save_log_level_state();
        LogLevelState ret = new LogLevelState(state);
        return ret;
    }

    /**
     * Restore log levels saved with saveLogLevelState.
     *
     * @see #saveLogLevelState
     */
    public static void restoreLogLevelState(LogLevelState ls) {
        jni.env_restore_log_level_state(ls.getState());
    }

    /**
     * Returns the RLP version string as a <code>String</code>
     * @return A string containing the version string
     */
    public static String versionString() {
        // A fixed string; it is not read from the native library.
        return "RLP Java API v7.12.1";
    }   

    /**
     * This method indicates whether this environment has licenses.
     * @return the native answer, or false if the environment is closed
     * @throws RLPException if the environment is not initialized
     */
    public boolean hasLicenses() throws RLPException {
        if (!initialized) {
            throw new RLPException(
                -10010,
                "Environment uninitialized.");
        }
        if (handle != 0) {
            return jni.has_licenses(handle);
        }
        return false;
    }

    /**
     * This method indicates whether this environment has the requested language-based functionality licensed.
     * @param language         The language code of the language for which the functionality is requested.
     * @param functionality    The functionality requested.
     * @return the native answer, or false if the environment is closed
     * @throws RLPException if the environment is not initialized
     */
    public boolean hasLicenseForLanguage(LanguageCode language, int functionality)
        throws RLPException {
        if (!initialized) {
            throw new RLPException(
                -10010,
                "Environment uninitialized.");
        }
        if (handle != 0) {
            // After close() these license checks return false rather than throwing.
            return jni.has_license_for_language(handle, language.languageID(), functionality);
        }
        return false;
    }

    /**
     * This method indicates whether this environment has the requested language-based functionality for the specified
     * genre licensed.
     * @param language         The language code of the language for which the functionality is requested.
     * @param functionality    The functionality requested.
     * @param genre            The genre requested
     * @return the native answer, or false if the environment is closed
     * @throws RLPException if the environment is not initialized
     */
    public boolean hasLicenseForLanguageGenre(
        LanguageCode language,
        int functionality,
        String genre) throws RLPException {
        if (!initialized) {
            throw new RLPException(
                -10010,
                "Environment uninitialized.");
        }
        if (handle != 0) {
            return jni.has_license_for_language_genre(handle, language.languageID(), functionality, genre);
        }
        return false;
    }

    /**
     * This method indicates whether this environment is licensed for the requested functionality
     * of a named feature.
     * @param feature          The named feature.
     * @param functionality    The functionality requested
     * @return the native answer, or false if the environment is closed
     * @throws RLPException if the environment is not initialized
     */
    public boolean hasLicenseForNamedFeature(String feature, int functionality) throws RLPException {
        if (!initialized) {
            throw new RLPException(
                -10010,
                "Environment uninitialized.");
        }
        if (handle != 0) {
            return jni.has_license_for_named_feature(handle, feature, functionality);
        }
        return false;
    }

    /**
     * This method indicates whether this environment is licensed for the requested functionality
     * of a named feature with a specified genre.
     * @param feature          The named feature.
     * @param functionality    The functionality requested
     * @param genre            The genre requested
     * @return the native answer, or false if the environment is closed
     * @throws RLPException if the environment is not initialized
     */
    public boolean hasLicenseForNamedFeatureGenre(String feature, int functionality, String genre) throws RLPException {
        if (!initialized) {
            throw new RLPException(
                -10010,
                "Environment uninitialized.");
        }
        if (handle != 0) {
            return jni.has_license_for_named_feature_genre(handle, feature, functionality, genre);
        }

        return false;
    }

    /**
     * @return The handle to use when calling native RLP methods
     */
    long getHandle() {
        return handle;
    }

    ContextTracker getContextTracker() {
        return contextTracker;
    }

    public interface LogCallback {
        /** Accepts log messages.
         * @param level Log level for the message
         * @param message Log message
         */
        void message(int level, String message);
    }

}
