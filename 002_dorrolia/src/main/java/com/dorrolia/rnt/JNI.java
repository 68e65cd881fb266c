package com.dorrolia.rnt;

import com.dorrolia.names.internal.Native;
import com.dorrolia.rni.ImmutableProperties;

/**
 * The JNI class contains the native methods that are used to implement
 * core RNT functionality.
 */
final class JNI {

    static {
        // The check runs before the library is loaded, so the first use of this class in a
        // Java-only runtime fails with a RuntimeException instead of a link error.
        if (ImmutableProperties.get("PURE_JAVA", false)) {
            throw new RuntimeException("There was an attempt to load native RNT in a Java-only runtime.");
        }
        // Runs once, when the class is initialized. Every native method below depends on this load
        // succeeding.
        Native.loadLibrary("btrntjni");
    }

    /**
     * Only static natives live here, so instances are never created.
     */
    private JNI() {
    };

    /**
     Initialize the environment specific root directory. <br>
     Applications must invoke this method in order to utilize data files.
     @param rootDir   root directory
     @return          true on success
     */
    static native boolean initializeEnvironmentSpecificRootDirectory(String rootDir);

    /**
      Releases the native environment.
      */
    static native void finalizeEnvironment();

    /**
     Create the basic translator
     @param sourceDomain domain of the source name
     @param targetDomain domain of the target name
     @param sourceScript source script for the name
     @param targetScript target script for the name
     @param ignore1 unused
     @param ignore2 unused

     @return a pointer to the translator
     */
    static native long createBasicTranslator(int sourceDomain, int targetDomain,
                                                           int sourceScript, int targetScript, int ignore1, int ignore2)
            throws RNTException, NativeTranslatorInternalCreationException;

    /**
     Destroy the basic translator
     @param translator Basic Translator to destroy
     */
    static native void destroyBasicTranslator(long translator);


    /**
     Set the translator options

     @param translator Basic Translator to modify
     @param newOptions One or more options ORed together

     @return The prior options for the translator
     */
    static native int setBasicTranslatorOptions(long translator, int newOptions);

    /**
     * Takes the same translator handle that createBasicTranslator returns, and the handle must not
     * already be destroyed.
     */
    static native void setBasicTranslatorMinimumConfidence(long translator,
                                                                         double minimumConfidence);

    /**
     Get the current configuration options for the translator

     @param translator Basic Translator
     @return Current options
     */
    static native int getBasicTranslatorOptions(long translator);

    /**
     Get the minimim confidence threshold for translation output.

     @param translator Basic Translator
     @return Minimum confidence reported by this translator.
     */
    static native double getBasicTranslatorMinimumConfidence(long translator);

    /**
     Translate a name
     @param address Address of basic translator
     @param name Name to translate

     @return an integer result code
     */
    static native int basicTranslatorTranslateName(long address, String name,
                                                                  int sourceScript, int targetScript, int nameType,
                                                                  double translationThreshold, String[] outStrings1, String[] outStrings2,
                                                                  double[] outScores1, double[] outScores2,
                                                                  int[][] outInts1, int[][] outInts2, int[][] outInts3, TokenInfo[][] outTokens,
                                                                  int[][] outInts4,
                                                                  int[][] outInts5, int[] outRefCounts1, int[] outRefCounts2,
                                                                  double requestedConf) throws RNTException;

    /**
     A string with the source and target domain for all supported pairs
     */
    static native String getAllSupportedTranslationPairsInXML();

    /**
     Get the RNT library version

     @return RNT Library version
     */
    static native String getVersion();

}
