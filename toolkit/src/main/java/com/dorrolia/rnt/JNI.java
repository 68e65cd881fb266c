/*
 * Declares the static native entry points of the translator library, which the static initializer
 * loads on first use of the class. createBasicTranslator returns a long handle that the option,
 * confidence, translate and destroy calls take as their first argument.
 */
package com.dorrolia.rnt;

import com.dorrolia.names.internal.Native;
import com.dorrolia.rni.ImmutableProperties;

//All of these native calls are static methods.
final class JNI {
    static {
        // Refuses to load when the PURE_JAVA property is true, so class initialization fails with
        // this exception and any later use of JNI throws NoClassDefFoundError.
        if (ImmutableProperties.get("PURE_JAVA", false)) {
            throw new RuntimeException("There was an attempt to load native RNT in a Java-only runtime.");
        }

        Native.loadLibrary("btrntjni");
    }

    /**
     * Never instantiated; every member is static.
     */
    private JNI() {
        super();
    }

    // Environment Interface
    static native boolean initializeEnvironmentSpecificRootDirectory(String theEnvironmentSpecificRootDirectory);

    static native void finalizeEnvironment();

    // Translator creation interface
    static native long createBasicTranslator(
            int sourceLanguageCode,
            int sourceScriptCode,
            int targetLanguageCode,
            int targetScriptCode,
            int entityType,
            int exclusiveCategory) throws RNTException, NativeTranslatorInternalCreationException;


    static native void destroyBasicTranslator(
            long nativeRNTObjectHandle);

    static native int setBasicTranslatorOptions(
            long nativeRNTObjectHandle,
            int options);

    static native int getBasicTranslatorOptions(
            long nativeRNTObjectHandle);

    static native void setBasicTranslatorMinimumConfidence(
            long nativeRNTObjectHandle,
            double minimumConfidence);

    static native double getBasicTranslatorMinimumConfidence(
            long nativeRNTObjectHandle);

    /**
     * Takes a handle from createBasicTranslator. Results come back through the array arguments,
     * which the caller allocates. minimumConfidence here is passed per call, separate from the
     * value set with setBasicTranslatorMinimumConfidence.
     */
    static native int basicTranslatorTranslateName(
            long nativeRNTTranslatorObjectHandle,
            String inputString,
            int inputLanguage,
            int outputLanguage,
            int entityType,
            double minimumConfidence,
            String[] outputNames,
            String[] outputScripts,
            double[] confidenceValues,
            double[] probabilityValues,
            int[][] tokenStarts,
            int[][] tokenEnds,
            int[][] tokenTypes,
            TokenInfo[][] tokenInfo,
            int[][] sourceTokenStarts,
            int[][] sourceTokenEnds,
            int[] outputsUsed,
            int[] inputTokensTranslatedCounts,
            double garbageConfidence) throws RNTException;

    //information
    static native String getAllSupportedTranslationPairsInXML();

    static native String getVersion();
}
