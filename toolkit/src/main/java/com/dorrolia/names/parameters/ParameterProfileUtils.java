package com.dorrolia.names.parameters;

import com.dorrolia.names.parameters.internal.ParameterException;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterUtils;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

/**
 * These operations do sweeping things to Parameter settings.
 */
public final class ParameterProfileUtils {

    /**
     * Holds only static methods and cannot be instantiated.
     */
    private ParameterProfileUtils() {
    }

    /**
     * Test all the registered checks.
     * @return a list of strings, one for each failed test/profile
     */
    public static synchronized List<String> testAllChecks() {
        return ParameterProfile.testAllChecks();
    }

    /**
     * Run all the checks.
     */
    public static synchronized void runAllChecks() {
        ParameterProfile.runAllChecks(false);
    }

    /**
     * Set the 'noise' printstream.
     * @param newNoise a stream to receive output, or {@code null}
     */
    public static void setNoise(PrintStream newNoise) {
        // Unlike the other methods here, this one is not synchronized.
        ParameterProfile.setNoise(newNoise);
    }

    /**
     * Print a description of the current settings of all Parameters.
     * @param out an output stream
     * @param sortByProfile if true, sort settings by profile
     */
    public static synchronized void displaySettings(PrintStream out, boolean sortByProfile) {
        ParameterProfile.displaySettings(out, sortByProfile);
    }

    public static synchronized void displayParameterUniverses(PrintStream out) {
        ParameterProfile.displayParameterUniverses(out);
    }

    /**
     * Read the specified settings into Parameters.
     * @param inStream the stream to read
     */
    public static synchronized void setConfig(InputStream inStream) {
        ParameterProfile.setConfig(inStream);
    }

    /**
     * Apply the supplied settings as Parameter settings.
     *
     * @param settings a Map whose keys identify the parameter settings,
     * and whose values are strings to be converted to parameter values.
     * @throws ParameterException if the settings cannot be converted
     */
    public static synchronized void setConfig(Map<String,String> settings) throws ParameterException {
        // The map is converted before anything is applied, so if conversion throws,
        // ParameterProfile.setConfig is never reached.
        ParameterProfile.setConfig(ParameterUtils.mapToSettings(settings));
    }
}
