package com.dorrolia.rnt.internal;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.BaseLinguisticsFactory;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.BaseLinguisticsOption;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla.ClaBuilder;
import com.dorrolia.rosette.RosetteException;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.util.LanguageCode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.EnumMap;
import java.util.Map;

/**
 * Creates and returns {@link BaseLinguisticsFactory} objects.
 */
@Deprecated(forRemoval = true)
public final class BaseLinguisticsFactoryUtil {
    /**
     * Base64 form of the license string. It is given both to the factory options and to the
     * ClaBuilder.
     */
    private static final String LICENSE_B64 = "PHM+ICBeQV5ASVdlICAgPC9zPg==";

    private BaseLinguisticsFactoryUtil() {
    }

    /**
     * Malformed Base64 makes the JDK decoder throw IllegalArgumentException.
     */
    private static byte[] decodeFromString(String src) {
        if (src.isEmpty()) {
            return new byte[0];
        }
        return Base64.getDecoder().decode(src);
    }

    private static String getSdkLicense() {
        // Decoded again on every call; the result is not cached.
        return new String(decodeFromString(LICENSE_B64), StandardCharsets.UTF_8);
    }

    /**
     * Returns an instance of BaseLinguisticsFactory with the license string injected into the base linguistics options.
     * 
     * @param options
     *            the base linguistics options
     * @return a BaseLinguisticsFactory initialized with the options and license string
     */
    public static BaseLinguisticsFactory getBLFactoryWithInjectedLicense(Map<BaseLinguisticsOption, String> options) {
        BaseLinguisticsFactory blFactory = new BaseLinguisticsFactory();

        for (Map.Entry<BaseLinguisticsOption, String> option : options.entrySet()) {
            blFactory.setOption(option.getKey(), option.getValue());
        }

        // Set after the caller's options, so a licenseString entry in options is overwritten.
        blFactory.setOption(BaseLinguisticsOption.licenseString, getSdkLicense());
        return blFactory;
    }

    /**
     * Returns a ClaBuilder with the license string set.
     * 
     * @param dictionaryPath
     *            path to the CLA dictionary
     * @param stopwordsPath
     *            path to the stopwords file
     * @param readingsPath
     *            path to the readings dictionary
     * @param userDictionaries
     *            a list of paths to user dictionaries
     * @return a ClaBuilder initialized with the paths and license string
     */
    /*
     * The factory is created with BaseLinguisticsOptions fragmentBoundaryDetection, language, and analyze set to false,
     * unknown, and false respectively. The single-language annotator created from it is used by the ClaBuilder for
     * tokenizing non-Chinese text.
     */
    public static ClaBuilder getClaBuilderWithInjectedLicense(Path dictionaryPath, Path stopwordsPath,
            Path readingsPath, Path... userDictionaries) {
        // These options configure the factory only. The annotator below gets an empty option map,
        // so no per-annotator options are added on top of them.
        EnumMap<BaseLinguisticsOption, String> options = new EnumMap<BaseLinguisticsOption, String>(
                BaseLinguisticsOption.class);
        options.put(BaseLinguisticsOption.fragmentBoundaryDetection, Boolean.toString(false));
        options.put(BaseLinguisticsOption.language, LanguageCode.UNKNOWN.ISO639_3());
        options.put(BaseLinguisticsOption.analyze, Boolean.toString(false));

        BaseLinguisticsFactory factory = BaseLinguisticsFactoryUtil.getBLFactoryWithInjectedLicense(options);
        try {
            ClaBuilder builder = new ClaBuilder().licenseString(getSdkLicense())
                    .mainDictionary(dictionaryPath).stopwordFile(stopwordsPath).readingDictionary(readingsPath)
                    .nonChineseTokenizationAnnotator(
                            factory.createSingleLanguageAnnotator(
                                new EnumMap<BaseLinguisticsOption, String>(
                                        BaseLinguisticsOption.class)));

            // Dictionaries are added in the order given. An empty varargs array adds none.
            for (Path userDictionary : userDictionaries) {
                builder.addUserDictionary(userDictionary);
            }

            return builder;
        } catch (RosetteException e) {
            throw new RosetteRuntimeException(e);
        }
    }
}
