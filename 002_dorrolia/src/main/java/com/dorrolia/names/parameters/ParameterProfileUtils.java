package com.dorrolia.names.parameters;

import com.dorrolia.names.parameters.internal.ParameterException;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterUtils;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

/**
 * Utility methods that can be called to set and report parameter values from code.
 * @see ParameterUtils
 */
public final class ParameterProfileUtils {

    private ParameterProfileUtils() {
        // Nothing to do.
    }

    // PUBLIC UTILS
    /**
     * Test all parameter checks in all {@link ParameterProfile}s.
     * @return names of parameters with failed checks
     */
    public static synchronized List<String> testAllChecks() {
        // Synchronized on this class, so bulk operations here do not interleave with each other;
        // setNoise is not synchronized.
        return ParameterProfile.testAllChecks();
    }
    
    /**
     * Run all checks.
     */
    public static synchronized void runAllChecks() {
        // Passes false to runAllChecks; the meaning of that flag is decided by ParameterProfile.
        ParameterProfile.runAllChecks(false);
    }
    
    /**
     * Set a PrintStream on which to print notifications of internal parameter events
     * (currently, the increases and decreases applied by binary search for a safe
     * parameter value to satisfy checks) -- intended for use in test.
     * @param stream stream on which to print
     */
    public static void setNoise(PrintStream stream) {
        // Left unsynchronized, unlike the other utilities here.
        ParameterProfile.setNoise(stream);
    }
    
    /**
     * Show parameter settings.
     * @param out stream on which to print
     * @param sortByProfile whether to order the settings by profile
     */
    public static synchronized void displaySettings(PrintStream out, boolean sortByProfile) {
        ParameterProfile.displaySettings(out, sortByProfile);
    }
    
    /**
     * Synchronized like displaySettings so the output is not mixed with a concurrent bulk update.
     */
    public static synchronized void displayParameterUniverses(PrintStream out) {
        ParameterProfile.displayParameterUniverses(out);
    }
    
    /**
     * Bulk-update new settings from a formatted stream, an analog of
     * {@link ParameterProfile#setConfig}.
     * @param inStream
     */
    public static synchronized void setConfig(InputStream inStream) {
        // The stream is handed over as is; this method does not close it.
        ParameterProfile.setConfig(inStream);
    }
    

    /**
     * Bulk-update new settings from a map
     * @param settings
     * @throws ParameterException on failure to update a parameter per request
     */
    public static synchronized void setConfig(Map<String, String> settings) throws ParameterException {
        // use ParameterUtils helper method to convert
        // the map to settings.
        ParameterProfile.setConfig(ParameterUtils.mapToSettings(settings));
    }
    
}
