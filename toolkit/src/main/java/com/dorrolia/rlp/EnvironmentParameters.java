package com.dorrolia.rlp;

import java.io.File;

/**
 * Holds the elements needed to define an environment. You can select either a file or a string.
 * 
 */
public class EnvironmentParameters {
    /**
     * All fields start null or false, so an unset option reads back as null or false and nothing
     * here picks a default.
     */
    private String logLevel = null;
    private File environmentFile = null;
    /**
     * The file and the string are held independently; setting one never clears the other, so both
     * can be set at once.
     */
    private String envioronmentXML = null;
    private RLPEnvironment.LogCallback logCallback = null;
    private boolean detectingLeakedContexts;

    /**
     * Optional custom logging callback.
     * @param cb the callback.
     */
    public void setLogCallback(RLPEnvironment.LogCallback cb) {
        logCallback = cb;
    }

    public RLPEnvironment.LogCallback getLogCallback() {
        return logCallback;
    }
    
    /**
     * Optional logging level.
     * @param rlpLogLevel the log level.
     */
    public void setLogLevel(String rlpLogLevel) {
        logLevel = rlpLogLevel;
    }

    /**
     * Get the currently configured log level.
     * @return the log level.
     */
    public String getLogLevel() {
        return logLevel;
    }


    /**
     * Sets the environment definition path.
     * @param fileOfXML the environment description
     */
    public void setEnvironmentDefinition(File fileOfXML) {
        // No check is made that the file exists or is readable; the value is only stored.
        this.environmentFile = fileOfXML;
    }

    /**
     * @return the environment definition path.
     */
    public File getEnvironmentDefinition() {
        return environmentFile;
    }

    /**
     * Sets the environment definition as a String.
     * @param xml environment definition.
     */
    public void setEnvironmentXML(String xml) {
        this.envioronmentXML = xml;
    }

    /**
     * @return the environment definition as a String.
     */
    public String getEnvironmentXML() {
        return envioronmentXML;
    }

    /**
     * Whether leaked contexts are to be detected.
     * @return true if it's going to be enabled.
     */
    public boolean isDetectingLeakedContexts() {
        return detectingLeakedContexts;
    }

    /**
     * Enable or disable detection of leaked contexts.
     * @param detectingLeakedContexts true if it's going to be enabled.
     */
    public void setDetectingLeakedContexts(boolean detectingLeakedContexts) {
        // Defaults to false when never set.
        this.detectingLeakedContexts = detectingLeakedContexts;
    }

}
