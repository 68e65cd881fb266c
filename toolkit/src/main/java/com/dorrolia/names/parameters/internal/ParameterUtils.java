package com.dorrolia.names.parameters.internal;

import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.MapperFeature;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.json.JsonMapper;
import com.dorrolia.shaded.com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.dorrolia.util.LanguageCode;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains support methods for parameters. Methods include locating the parameter files and
 * conversions of strings and general objects to the various parameter types.
 */
public final class ParameterUtils {
    /**
     * Messages are logged under the Parameter class's logger name, not under this class.
     */
    private static final Logger LOG = LoggerFactory.getLogger(Parameter.class);

    // This property is now ignored but identified for special error message.
    private static final String PROPERTIES_PROPERTY = "bt.rni.properties";
    /**
     * If a resource with this name is anywhere on the classpath, getParameterFiles throws instead
     * of ignoring it.
     */
    private static final String PROPERTY_BUNDLE_NAME = "btrni.properties";
    private static final String PARAMETERS_PROPERTY = "bt.rni.parameters";
    private static final String PARAMETERS_PROPERTY_INTERNAL = "bt.rni.parameters.internal";
    private static final String PARAMETER_DEFS_PROPERTY = "bt.rni.parameter_defs";
    private static final String PARAMETER_DEFS_PROPERTY_INTERNAL = "bt.rni.parameter_defs.internal";

    /**
     * These relative paths are resolved against the overlay root directory.
     */
    private static final String PARAMETER_DEFS_PATH = "rlpnc/data/etc/parameter_defs.yaml";
    private static final String PARAMETER_PROFILE_PATH = "rlpnc/data/etc/parameter_profiles.yaml";
    private static final String INTERNAL_PARAMS_DEFS_PATH = "rlpnc/data/etc/internal_param_defs.yaml";
    private static final String INTERNAL_PARAMS_PROFILE_PATH = "rlpnc/data/etc/internal_param_profiles.yaml";

    private ParameterUtils() {
    }

    /**
     * Get an array of parameter files in order of precedence.  Files later in the array override earlier ones.
     *
     * @return The files defining all possible parameters, default values, and profiles
     */
    static File[] getParameterFiles() {
        // Fixed slots: 0 public definitions, 1 internal definitions, 2 public profiles, 3 internal
        // profiles. Later entries override earlier ones, so the order matters.
        File[] files = new File[4];

        // disallowed property.
        if (null != System.getProperty(PROPERTIES_PROPERTY)) {
            // The retired property is checked before any path is built, so setting it fails even
            // when every other property is valid.
            throw new RuntimeParameterException(
                    String.format("%s is no longer supported.  Read the release notes and then use %s.",
                            PROPERTIES_PROPERTY, PARAMETERS_PROPERTY));
        }

        if (null != ParameterUtils.class.getClassLoader().getResource(PROPERTY_BUNDLE_NAME)) {
            throw new RuntimeParameterException(String.format(
                    "%s file is no longer supported.  Read the release notes and then modify %s.",
                    PROPERTY_BUNDLE_NAME, PARAMETER_PROFILE_PATH));
        }

        // An override for a definitions file is still resolved under the overlay root. The profile
        // overrides below are used as given.
        String parameterDefsPath = System.getProperty(PARAMETER_DEFS_PROPERTY, PARAMETER_DEFS_PATH);
        String internalParameterDefsPath = System.getProperty(PARAMETER_DEFS_PROPERTY_INTERNAL,
                INTERNAL_PARAMS_DEFS_PATH);
        files[0] = new File(Pathnames.getOverlayRootDirectory(), parameterDefsPath);
        files[1] = new File(Pathnames.getOverlayRootDirectory(), internalParameterDefsPath);

        String publicParamPath = System.getProperty(PARAMETERS_PROPERTY);
        if (publicParamPath != null) {
            LOG.info("Overriding parameters with {}", publicParamPath);
            // The override path is taken as given and is not resolved against the overlay root.
            files[2] = new File(publicParamPath);
        } else {
            files[2] = new File(Pathnames.getOverlayRootDirectory(), PARAMETER_PROFILE_PATH);
        }

        String privateParamPath = System.getProperty(PARAMETERS_PROPERTY_INTERNAL);
        if (privateParamPath != null) {
            // The internal override is logged at debug level only, unlike the public one.
            LOG.debug("Overriding parameters with {}", privateParamPath);
            files[3] = new File(privateParamPath);
        } else {
            files[3] = new File(Pathnames.getOverlayRootDirectory(), INTERNAL_PARAMS_PROFILE_PATH);
        }
        return files;
    }

    /**
     * Reads a Map from a parameter file.
     * @param is an input stream (which will be closed by this method).
     * @return map of parameters
     */
    static Map<?, ?> readParameters(InputStream is) {
        // A new YAML-backed mapper is built for each call. Access-modifier overriding is turned
        // off, so Jackson will not force access to non-public members.
        ObjectMapper mapper = JsonMapper.builder(new YAMLFactory())
                .disable(MapperFeature.CAN_OVERRIDE_ACCESS_MODIFIERS).build();
        try {
            // The document's top level must be a mapping. Any parse or I/O failure is rethrown as
            // an unchecked RuntimeParameterException.
            return mapper.readValue(is, Map.class);
        } catch (Exception e) {
            throw new RuntimeParameterException("Error loading parameter definitions:", e);
        }
    }

    /**
     * Converts a value of a parameter of type T to a string.
     *
     * @param <T> type of the parameter.
     * @param type Type of the parameter.
     * @param value Value to convert.
     * @return String version of the value.
     */
    static <T> String valueToString(Class<T> type, Object value) {
        // The type is not consulted. A null value throws NullPointerException.
        return value.toString();
    }

    /**
     * Converts a string to a parameter of type T.
     *
     * @param <T> type of the parameter.
     * @param type Type of the parameter.
     * @param string String to convert.
     * @return Value version of the string.
     * @throws ParameterDefinitionException on error.
     */
    static <T> T stringToValue(Class<T> type, String string) throws ParameterDefinitionException {
        // Every type is trimmed first, including String, so leading and trailing blanks never
        // survive. A null string throws NullPointerException.
        string = string.trim();
        if (type == Double.class) {
            try {
                return type.cast(Double.valueOf(string));
            } catch (NumberFormatException e) {
                throw new ParameterDefinitionException(
                        String.format("Unable to parse '%s' as a floating point value", string));
            }
        } else if (type == Long.class) {
            try {
                // Long.decode also accepts a sign and radix prefixes: "0x1F" gives 31 and "010"
                // gives 8, not 10.
                return type.cast(Long.decode(string));
            } catch (NumberFormatException e) {
                throw new ParameterDefinitionException(
                        String.format("Unable to parse '%s' as an integer value", string));
            }
        } else if (type == Boolean.class) {
            // Only "true" and "false" are accepted, in any case. Values such as "yes" or "1" are
            // rejected.
            if ("true".equalsIgnoreCase(string)) {
                return type.cast(true);
            }
            if ("false".equalsIgnoreCase(string)) {
                return type.cast(false);
            }
            throw new ParameterDefinitionException(String.format("Unable to parse '%s' as a boolean value", string));
        } else if (type == String.class) {
            return type.cast(string);
        } else if (type == LanguageSet.class) {
            return type.cast(stringToLanguageSet(string));
        } else if (type == DropoffMap.class) {
            return type.cast(stringToDropoffMap(string));
        } else if (type.isEnum()) {
            // Enums are checked before the fallback, so they match case-insensitively instead of
            // needing a String constructor.
            return stringToEnum(type, string);
        } else {
            // Any other type must have a public constructor that takes one String.
            return stringToValueLastResort(type, string);
        }
    }

    /**
     * The type is not consulted. Strings are double-quoted with backslashes and quotes escaped, so
     * C:\a "b" becomes "C:\\a \"b\"". Other values are written unquoted with toString.
     */
    static <T> String valueToYaml(Class<T> type, Object value) {
        if (value instanceof String) {
            // Quote the string, escaping backslashes and double quotes.
            return '"' + ((String) value).replaceAll("\\\\|\"", "\\\\$0") + '"'; //NOCHECK: illegal slash
        } else {
            return value.toString();
        }
    }

    static <T> T yamlToValue(Class<T> type, Object x) throws ParameterDefinitionException {
        // x must be non-null. A value already of the wanted type, or a subtype of it, is returned
        // unchanged.
        if (type.isAssignableFrom(x.getClass())) {
            return type.cast(x);
        } else if (type == Long.class) {
            // YAML integers may arrive as Integer. Only those are widened to Long, and any other
            // Number type falls through to the error.
            if (x instanceof Integer) {
                return type.cast(((Integer) x).longValue());
            }
        } else if (type == Double.class) {
            // Any Number is accepted, so a YAML integer 3 becomes 3.0.
            if (x instanceof Number) {
                return type.cast(((Number) x).doubleValue());
            }
        } else if (type == LanguageSet.class) {
            if (x instanceof List) {
                return type.cast(listToLanguageSet((List<?>) x));
            } else if (x instanceof String) {
                return type.cast(stringToLanguageSet((String) x));
            }
        } else if (type == DropoffMap.class) {
            if (x instanceof Map) {
                return type.cast(mapToDropoffMap((Map<?, ?>) x));
            }
        } else if (type.isEnum()) {
            if (x instanceof String) {
                return stringToEnum(type, (String) x);
            }
        } else if (type != Boolean.class && type != String.class && x instanceof String) {
            return stringToValueLastResort(type, (String) x);
        }

        // Reached whenever no branch above returned, including type branches whose input shape did
        // not match.
        throw new ParameterDefinitionException(String.format("Unable to convert %s from %s to %s", x, x.getClass(), type));
    }

    /**
     * Only reflective failures are caught. An exception thrown by the constructor itself arrives
     * wrapped in InvocationTargetException and becomes the cause.
     */
    private static <T> T stringToValueLastResort(Class<T> type, String string) throws ParameterDefinitionException {
        Exception cause;
        try {
            // Fall back to a constructor of the type that takes a single String.
            return type.getConstructor(String.class).newInstance(string);
        } catch (NoSuchMethodException e) {
            cause = e;
        } catch (InstantiationException e) {
            cause = e;
        } catch (IllegalAccessException e) {
            cause = e;
        } catch (InvocationTargetException e) {
            cause = e;
        }

        throw new ParameterDefinitionException(
                String.format("Unable to parse '%s' as a value of type %s", string, type), cause);
    }

    /**
     * Convert a string to an Enum with flagrant disregard for case.
     *
     * @param <T> Enum type.
     * @param type the enum type.
     * @param string the wanna-be enum value.
     * @return the enum value.
     * @throws ParameterDefinitionException if we can't find the value.
     */
    private static <T> T stringToEnum(Class<T> type, String string) throws ParameterDefinitionException {
        // enumGet returns null when nothing matches. That null is turned into a checked exception
        // here.
        T rv = enumGet(type, string);
        if (rv != null) {
            return rv;
        }

        throw new ParameterDefinitionException(
                String.format("Unable to find '%s' as a member of the Enum %s", string, type));
    }

    /**
     * Try to find the given string in the named enum of the specified type.
     * @param <T> the type of enum to search in
     * @param type the Class for the enum
     * @param string the string for which to search (case-insensitive)
     * @return the enum constant corresponding to the given string, or null if
     *         the string was not found
     */
    static <T> T enumGet(Class<T> type, String string) {
        // Matching uses toString(), not name(), so an enum that overrides toString is matched by
        // that text. The first match in declaration order wins.
        for (T val: type.getEnumConstants()) {
            if (string.equalsIgnoreCase(val.toString())) {
                return val;
            }
        }
        return null;
    }

    /**
     * Convert an untyped list element from parsed YAML to a LanguageSet.
     *
     * @param list the source list.
     * @return the language set.
     */
    private static LanguageSet listToLanguageSet(List<?> list) throws ParameterDefinitionException {
        List<LanguageCode> langs = new ArrayList<>();
        for (Object elt: list) {
            // Elements are not coerced. A number in the list is rejected even if it looks like a
            // code.
            if (!(elt instanceof String)) {
                throw new ParameterDefinitionException(String.format("Bad language spec: '%s'", elt));
            }
            langs.add(stringToLanguageCode((String) elt));
        }
        return new LanguageSet(langs);
    }

    /**
     * Parse a string into a LanguageSet.
     *
     * @param string The string to parse; it may be enclosed in square brackets, as per YAML conventions.
     * @return the language set.
     * @throws ParameterDefinitionException on error.
     */
    private static LanguageSet stringToLanguageSet(String string) throws ParameterDefinitionException {
        string = string.trim();
        // The brackets are optional, so "[eng, fra]" and "eng,fra" give the same set. "[]" and a
        // blank string both give NONE.
        if (string.startsWith("[") && string.endsWith("]")) {
            string = string.substring(1, string.length() - 1).trim();
        }

        if (string.isEmpty()) {
            return LanguageSet.NONE;
        }

        List<LanguageCode> langs = new ArrayList<>();
        for (String elt: string.split(",")) {
            langs.add(stringToLanguageCode(elt));
        }
        return new LanguageSet(langs);
    }

    /**
     * Convert an untyped string to a specific LanguageCode.
     *
     * @param string the source string.
     * @return the matching LanguageCode.
     */
    private static LanguageCode stringToLanguageCode(String string) throws ParameterDefinitionException {
        try {
            return LanguageCode.lookupByISO639(string.trim());
        } catch (IllegalArgumentException e) {
            throw new ParameterDefinitionException(String.format("Unknown language: '%s'", string));
        }
    }

    /**
     * Parse an untyped string into a DropoffMap.
     */
    private static Object stringToDropoffMap(String string) throws ParameterDefinitionException {
        // The exception is built before trimming, so its message shows the input exactly as given.
        ParameterDefinitionException failure = new ParameterDefinitionException(
                String.format("Unable to parse '%s' as a Map", string));
        string = string.trim();

        // This case is needed because an empty interior would split into one pair with no '=' and
        // fail below.
        if ("{}".equals(string)) {
            return mapToDropoffMap(new HashMap<>());
        }

        if (!string.startsWith("{") || !string.endsWith("}")) {
            throw failure;
        }
        string = string.substring(1, string.length() - 1).trim();

        Map<String, String> map = new HashMap<>();

        for (String pair: string.split(",")) {
            // Each pair needs exactly one '='. "1=0.5" is accepted and "1=0.5=2" fails. With a
            // duplicate key, the last value wins.
            String[] keyVal = pair.split("=");
            if (keyVal.length != 2) {
                throw failure;
            }
            // Keys and values are still strings here and are converted in mapToDropoffMap.
            map.put(keyVal[0].trim(), keyVal[1].trim());
        }

        return mapToDropoffMap(map);
    }

    private static DropoffMap mapToDropoffMap(Map<?, ?> map) throws ParameterDefinitionException {
        Map<Integer, Double> properMap = new HashMap<>();

        for (Map.Entry<?, ?> entry: map.entrySet()) {
            Object key = entry.getKey();
            Object value = entry.getValue();
            // We want to detect successful conversions of the key to an Integer
            // and the value to a Double so that the input map can be a
            // Map<String, String> or even a Map<String, Double>, but we can't
            // be sure that numbers parse cleanly.
            try {
                // String keys and values are parsed. Entries that arrive already typed from YAML
                // are left alone.
                if (key instanceof String) {
                    key = Integer.valueOf((String) key);
                }
                if (value instanceof String) {
                    value = Double.valueOf((String) value);
                }
            } catch (NumberFormatException e) {
            }
            // At the end of the day, we need to end up with key and value
            // having the appropriate types.
            if ((key instanceof Integer) && (value instanceof Double)) {
                properMap.put((Integer) key, (Double) value);
            } else {
                throw new ParameterDefinitionException(
                    String.format("Dropoff parameter '%s' must map integers to doubles", map));
            }
        }

        return new DropoffMap(properMap);
    }

    /**
     * Convert a list of ParameterInstanceSettings to a map of string parameter names to values.
     *
     * @param settings a list of settings
     * @return a map from parameter names to parameter values
     */
    public static Map<String, String> settingsToMap(Iterable<ParameterInstanceSetting> settings) {
        Map<String, String> rv = new HashMap<>();
        for (ParameterInstanceSetting setting: settings) {
            // Convert the setting value to a string using the declared type of the parameter.
            rv.put(setting.getInstanceName(), valueToString(setting.parameter.type, setting.value));
        }
        return rv;
    }

    /**
     * Convert a map of string parameter names to values to a list of ParameterInstanceSettings.
     *
     * @param settings a map from parameter names to parameter values
     * @return a list of settings
     */
    public static List<ParameterInstanceSetting> mapToSettings(Map<String, String> settings) throws ParameterException {
        List<ParameterInstanceSetting> rv = new ArrayList<>();
        for (Map.Entry<String, String> setting: settings.entrySet()) {
            // The key is a full instance name. Both the profile and the parameter are derived from
            // it, and the value is parsed with the parameter's declared type.
            ParameterProfile profile = ParameterProfile.instanceNameProfile(setting.getKey());
            Parameter<?> parameter = ParameterProfile.instanceNameParameter(setting.getKey());
            rv.add(parameter.getSetting(profile, stringToValue(parameter.type, setting.getValue())));
        }
        return rv;
    }

    /**
     * All possible actions to applying to a list of settings, using the filterSettings() method.
     */
    public enum FilterAction {
        /** Keep the setting in the output list. */
        KEEP,
        /** Skip the setting in the output list -- don't even make it a null. */
        SKIP,
        /** Throw a runtime exception.*/
        BARF;
    }

    /**
     * Filter a set of parameters, filtering out static and/or deprecated settings as requested.
     *
     * @param settings a list of settings
     * @param ifStatic what to do if the setting is static
     * @param ifDeprecated what to do if the setting is deprecated
     * @return The parameters that could be used, after following instructions from the settings argument
     */
    public static List<ParameterInstanceSetting> filterSettings(Iterable<ParameterInstanceSetting> settings,
            FilterAction ifStatic, FilterAction ifDeprecated) {
        List<ParameterInstanceSetting> rv = new ArrayList<>();
        for (ParameterInstanceSetting setting: settings) {
            // The static check runs first. SKIP or BARF there decides the outcome before
            // ifDeprecated is looked at; KEEP still leaves the setting subject to ifDeprecated.
            if (setting.parameter.isStatic) {
                switch (ifStatic) {
                case KEEP:
                    break;
                case SKIP:
                    // Inside the switch, continue moves on to the next setting.
                    continue;
                case BARF:
                // Any action other than KEEP or SKIP throws.
                default:
                    throw new RuntimeParameterException(
                            String.format("Static parameter found: %s", setting.getInstanceName()));
                }
            }
            if (setting.parameter.isDeprecated) {
                switch (ifDeprecated) {
                case KEEP:
                    break;
                case SKIP:
                    continue;
                case BARF:
                default:
                    throw new RuntimeParameterException(
                            String.format("Deprecated parameter found: %s", setting.getInstanceName()));
                }
            }
            // If we got to here, then the setting is good to keep.
            rv.add(setting);
        }
        return rv;
    }

    /**
     * Apply an edit distance correction to the token score. If the edit distance falloff is
     * non-zero, the score is raised to the power of the falloff. Otherwise the score is scaled
     * by the given penalty.
     *
     * @param score The input score to be corrected.
     * @param editDistanceFalloff The exponent (if non-zero).
     * @param editDistanceTokenScorerPenalty The penalty (scaling factor if falloff is 0).
     * @return The corrected score
     */
    public static double applyEditDistanceCorrection(double score, double editDistanceFalloff, double editDistanceTokenScorerPenalty) {
        // A falloff within 0.0001 of zero counts as zero. Score 0.81 with falloff 0.5 gives 0.9.
        // With falloff 0 and penalty 0.9 it gives 0.729.
        if (Math.abs(editDistanceFalloff) > 0.0001) {
            return Math.pow(score, editDistanceFalloff);
        } else {
            return score * editDistanceTokenScorerPenalty;
        }
    }

    /**
     * Apply a bias logic to a unit interval score (0-1). A bias of 1 leaves the score unchanged.
     * A value of more than 1 moves the score in the direction of 1, a value of less than 1 moves the score in the
     * direction of 0.
     *
     * @param score The original score.
     * @param bias The desired bias value for the score.
     * @return An updated, re-scaled score, capped at 1.
     */
    public static double updateScoreWithBias(double score, double bias) {
        // Assumes score is a probability value (0-1)
        double finalScore = bias * score / (1.0 + score * (bias - 1.0));
        // Score 0.5 with bias 3 gives 1.5 / 2.0 = 0.75, and bias 1 returns the score unchanged.
        // The cap only bites for scores outside 0 to 1; for example, score 2 with bias 2 gives
        // 1.33.
        return Math.min(1, finalScore);
    }
}
