package com.dorrolia.names.parameters.internal;

import com.dorrolia.shaded.com.fasterxml.jackson.databind.MapperFeature;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import com.dorrolia.shaded.com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.Pathnames;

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
 * Helpers and utility functions for parameter value serialization and deserialization.
 */
public final class ParameterUtils {
    private static final Logger LOG = LoggerFactory.getLogger(Parameter.class);

    private static final String PROPERTIES_PROPERTY = "bt.rni.properties";
    private static final String PROPERTY_BUNDLE_NAME = "btrni.properties";

    private static final String PARAMETERS_PROPERTY = "bt.rni.parameters";
    private static final String PARAMETERS_PROPERTY_INTERNAL = "bt.rni.parameters.internal";
    private static final String PARAMETER_DEFS_PATH =
            "rlpnc/data/etc/parameter_defs.yaml";
    private static final String PARAMETER_PROFILE_PATH =
            "rlpnc/data/etc/parameter_profiles.yaml";
    private static final String INTERNAL_PARAMS_DEFS_PATH =
            "rlpnc/data/etc/internal_param_defs.yaml";
    private static final String INTERNAL_PARAMS_PROFILE_PATH =
            "rlpnc/data/etc/internal_param_profiles.yaml";

    private ParameterUtils() {
        // private constructor for all-static utility class
    }

    /**
     * Find the files containing parameter configurations. This may be determined by system
     * properties if they are defined:
     * <ul><li>{@code <rootdir>/rlpnc/data/etc/parameter_defs.yaml} parameter definition file</li>
     * <li>{@code <rootdir>/rlpnc/data/etc/internal_param_defs.yaml} internal parameter definition
     * file</li>
     * <li>{@link #PARAMETERS_PROPERTY} parameter profile value filename or {@code
     *     <rootdir>/rlpnc/data/etc/parameter_profiles.yaml} parameter profile value filename</li>
     * <li>{@link #PARAMETERS_PROPERTY_INTERNAL} internal parameter profile value filename or
     * {@code <rootdir>/rlpnc/data/etc/internal_param_profiles.yaml} internal parameter profile
     * value filename</li></ul>
     * @return the parameter definition, internal parameter definition, parameter profile and
     *     internal parameter profile files, in that order
     * @throws RuntimeException if the obsolete {@link #PROPERTIES_PROPERTY} property or
     *     {@link #PROPERTY_BUNDLE_NAME} resource is present
     */
    static File[] getParameterFiles() {
        File[] rv = new File[4];
        // Both the obsolete property and the obsolete resource fail fast, so stale configuration
        // is never silently ignored.
        if (null != System.getProperty(PROPERTIES_PROPERTY)) {
            throw new RuntimeException(String.format("%s is no longer supported.  Read the " +
                    "release notes and then use %s.", PROPERTIES_PROPERTY, PARAMETERS_PROPERTY));
        }
        if (null != ParameterUtils.class.getClassLoader().getResource(PROPERTY_BUNDLE_NAME)) {
            throw new RuntimeException(String.format("%s file is no longer supported.  Read the " +
                    "release notes and then modify %s.", PROPERTY_BUNDLE_NAME,
                    PARAMETER_PROFILE_PATH));
        }
        // The two definition files always come from the root directory; only the two profile files
        // can be overridden by system properties.
        rv[0] = new File(new Pathnames().getBTRootDirectory(), PARAMETER_DEFS_PATH);
        rv[1] = new File(new Pathnames().getBTRootDirectory(), INTERNAL_PARAMS_DEFS_PATH);
        String pfile = System.getProperty(PARAMETERS_PROPERTY);
        if (pfile != null) {
            // The public override is logged at info level, while the internal override below is
            // logged only at debug level.
            LOG.info("Overriding parameters with {}", pfile);
            rv[2] = new File(pfile);
        } else {
            rv[2] = new File(new Pathnames().getBTRootDirectory(), PARAMETER_PROFILE_PATH);
        }
        String iPfile = System.getProperty(PARAMETERS_PROPERTY_INTERNAL);
        if (iPfile != null) {
            LOG.debug("Overriding parameters with {}", iPfile);
            rv[3] = new File(iPfile);
        } else {
            rv[3] = new File(new Pathnames().getBTRootDirectory(), INTERNAL_PARAMS_PROFILE_PATH);
        }
        return rv;
    }

    /**
     * Read parameter definition YAML file from {@code is}.
     * @param is YAML parameter definition input stream
     * @return definition map
     */
    static Map<?,?> readParameters(InputStream is) {
        ObjectMapper om = new ObjectMapper(new YAMLFactory());
        // Turning off access-modifier overrides stops Jackson from calling setAccessible on
        // members while it deserializes.
        om.disable(
                MapperFeature.CAN_OVERRIDE_ACCESS_MODIFIERS
        );
        try {
            return om.readValue(is, Map.class);
        } catch (Exception e) {
            // Every parse or I/O failure is rethrown unchecked, with the original exception kept
            // as its cause.
            throw new RuntimeException("Error loading parameter definitions:", e);
        }
    }

    /**
     * Convert a value to a string according to its type. This should be used to print values for the
     * purpose of debugging or for logging.
     * @param type type of the value, which may have already been checked for compatability
     * @param val the value
     * @return value {@code val} represented as a {@link String}
     */
    static <T> String valueToString(Class<T> type, Object val) {
        // The type argument is not used, and a null val throws NullPointerException.
        return val.toString();
    }

    /**
     * Convert a String to a value of a specified type. This should be used to parse user-supplied
     * strings such as command line arguments.
     * @param type the value type, which should already be checked as a supported type
     * @param string the string
     * @return typed value corresponding to {@code string}
     * @throws ParameterDefinitionException if {@code string} is not parsable as type {@code type}
     */
    static <T> T stringToValue(Class<T> type, String string)
            throws ParameterDefinitionException {
        // A null string throws NullPointerException here; the trimming means leading and trailing
        // blanks are accepted for every type.
        string = string.trim();
        if (type == Double.class) {
            try {
                return type.cast(Double.valueOf(string));
            } catch (NumberFormatException e) {
                throw new ParameterDefinitionException(String.format(
                        "Unable to parse '%s' as a floating point value", string));
            }
        } else if (type == Long.class) {
            try {
                // Long.decode also accepts hex and octal prefixes, so for example "0x10" parses as
                // 16 and "010" parses as 8.
                return type.cast(Long.decode(string));
            } catch (NumberFormatException e) {
                throw new ParameterDefinitionException(String.format(
                        "Unable to parse '%s' as an integer value", string));
            }
        } else if (type == Boolean.class) {
            // Only "true" or "false", ignoring case, are accepted; unlike Boolean.parseBoolean,
            // any other text is rejected instead of becoming false.
            if ("true".equalsIgnoreCase(string)) {
                return type.cast(true);
            } else if ("false".equalsIgnoreCase(string)) {
                return type.cast(false);
            } else {
                throw new ParameterDefinitionException(String.format(
                        "Unable to parse '%s' as a boolean value", string));
            }
        } else if (type == String.class) {
            return type.cast(string);
        } else if (type == LanguageSet.class) {
            return type.cast(stringToLanguageSet(string));
        } else if (type.isEnum()) {
            return stringToEnum(type, string);
        } else {
            return stringToValueLastResort(type, string);
        }
    }

    /**
     * Convert a value type to a string suitable for use in a YAML parameter definition or value
     * file, corresponding to what {@link #yamlToValue} inputs.
     * @param type the parameter type
     * @param val a value of the parameter type
     * @return YAML representation
     */
    static <T> String valueToYaml(Class<T> type, Object val) {
        if (val instanceof String) {
            // Backslashes and double quotes are escaped with a backslash and the result is wrapped
            // in quotes, so a"b becomes "a\"b".
            return "\"" + ((String) val).replaceAll("\\\\|\"", "\\\\$0") + "\"";
        } else {
            // trust that unquoted YAML values will be read in the expected form
            return val.toString();
        }
    }

    /**
     * Convert a YAML value read from a definition or value file into the corresponding parameter
     * value type.
     * @param type expected parameter type
     * @param x YAML value read from a definition or value file
     * @return a value of parameter type corresponding to {@code x}
     * @throws ParameterDefinitionException if {@code x} does not correspond to the parameter type
     */
    static <T> T yamlToValue(Class<T> type, Object x)
            throws ParameterDefinitionException {
        // A YAML value that is already of the wanted type is returned unchanged; every other
        // branch is a conversion.
        if (type.isAssignableFrom(x.getClass())) {
            return type.cast(x);
        }
        if (type == Long.class) {
            // YAML reads small integers as Integer, so they are widened here; a Long or BigInteger
            // value from YAML is not converted.
            if (x instanceof Integer) {
                return type.cast(((Integer) x).longValue());
            }
        } else if (type == Double.class) {
            if (x instanceof Number) {
                return type.cast(((Number) x).doubleValue());
            }
        } else if (type == LanguageSet.class) {
            if (x instanceof List) {
                return type.cast(listToLanguageSet((List<?>) x));
            } else if (x instanceof String) {
                return type.cast(stringToLanguageSet((String) x));
            }
        } else if (type.isEnum()) {
            if (x instanceof String) {
                return stringToEnum(type, (String) x);
            }
        } else if (type != Boolean.class && type != String.class) {
            if (x instanceof String) {
                return stringToValueLastResort(type, (String) x);
            }
        }
        throw new ParameterDefinitionException(String.format(
                "Unable to convert %s from %s to %s", x, x.getClass(), type));
    }

    private static <T> T stringToValueLastResort(Class<T> type, String string)
            throws ParameterDefinitionException {
        Exception cause;
        try {
            // Falls back to a public constructor that takes a single String, which covers types
            // with no branch of their own.
            return (type.getConstructor(String.class)).newInstance(string);
        } catch (NoSuchMethodException e) {
            cause = e;
        } catch (InstantiationException e) {
            cause = e;
        } catch (IllegalAccessException e) {
            cause = e;
        } catch (InvocationTargetException e) {
            cause = e;
        }
        throw new ParameterDefinitionException(String.format(
                "Unable to parse '%s' as a value of type %s", string, type), cause);
    }

    private static <T> T stringToEnum(Class<T> type, String string)
            throws ParameterDefinitionException {
        T rv = enumGet(type, string);
        if (rv != null) {
            return rv;
        } else {
            throw new ParameterDefinitionException(String.format(
                    "Unable to find '%s' as a member of the Enum %s", string, type));
        }
    }

    static <T> T enumGet(Class<T> type, String string) {
        // Matches on toString ignoring case rather than on name(), so an enum that overrides
        // toString is matched by its displayed text.
        for (T val : type.getEnumConstants()) {
            if (string.equalsIgnoreCase(val.toString())) {
                return val;
            }
        }
        return null;
    }

    private static LanguageSet listToLanguageSet(List<?> list)
            throws ParameterDefinitionException {
        List<LanguageCode> langs = new ArrayList<>();
        for (Object elt : list) {
            if (elt instanceof String) {
                langs.add(stringToLanguageCode((String) elt));
            } else {
                throw new ParameterDefinitionException(String.format("Bad language spec: '%s'", elt));
            }
        }
        return new LanguageSet(langs);
    }

    private static LanguageSet stringToLanguageSet(String string)
            throws ParameterDefinitionException {
        string = string.trim();
        // One pair of surrounding brackets is optional, so "[eng, fra]" and "eng,fra" both give
        // the same set.
        if (string.startsWith("[") && string.endsWith("]")) {
            string = string.substring(1, string.length() - 1).trim();
        }
        // An empty string, or empty brackets "[]", gives LanguageSet.NONE instead of a set with no
        // entries.
        if (string.isEmpty()) {
            return LanguageSet.NONE;
        }
        List<LanguageCode> langs = new ArrayList<>();
        // An empty item, as in "eng,,fra", reaches the lookup as an empty code and fails there as
        // an unknown language.
        for (String s : string.split(",")) {
            langs.add(stringToLanguageCode(s));
        }
        return new LanguageSet(langs);
    }

    private static LanguageCode stringToLanguageCode(String string)
            throws ParameterDefinitionException {
        try {
            return LanguageCode.lookupByISO639(string.trim());
        } catch (IllegalArgumentException e) {
            throw new ParameterDefinitionException(String.format("Unknown language: '%s'", string));
        }
    }

    /**
     * Convert a list of all parameter settings to a simple string map.
     * @param settings parameter settings to convert
     * @return map from parameter instance names to their corresponding values as strings
     */
    public static Map<String,String> settingsToMap(Iterable<ParameterInstanceSetting> settings) {
        Map<String,String> rv = new HashMap<>();
        for (ParameterInstanceSetting setting : settings) {
            // If two settings have the same instance name, the later one replaces the earlier one
            // in the map.
            rv.put(setting.getInstanceName(), valueToString(setting.parameter.type, setting.value));
        }
        return rv;
    }

    /**
     * Convert a map from parameter instance names to string values into a list of settings for all
     * parameters.
     * @param settings map from parameter instance names to values as strings
     * @return list of settings for all parameters
     * @throws ParameterException if the map includes undefined parameters
     */
    public static List<ParameterInstanceSetting> mapToSettings(Map<String,String> settings)
            throws ParameterException {
        // Definitions must be loaded before instance names can be resolved to their profiles and
        // parameters.
        ParameterDefinitions.initialize();
        List<ParameterInstanceSetting> rv = new ArrayList<>();
        for (Map.Entry<String,String> setting : settings.entrySet()) {
            ParameterProfile profile = ParameterProfile.instanceNameProfile(setting.getKey());
            Parameter<?> parameter = ParameterProfile.instanceNameParameter(setting.getKey());
            rv.add(parameter.getSetting(profile, stringToValue(parameter.type, setting.getValue())));
        }
        return rv;
    }

    /**
     * How to filter static or deprecated parameters when filtering lists of settings.
     */
    public static enum FilterAction {
        /**
         * Retain the setting.
         */
        KEEP,
        /**
         * Remove the setting from the list.
         */
        SKIP,
        /**
         * Emit an exception. This is the default.
         */
        BARF,
    }

    /**
     * Filter a list of settings to exclude static parameter and/or deprecated parameter.
     * @param settings parameter settings to filter
     * @param ifStatic what to do when finding a static parameter
     * @param ifDeprecated what to do when finding a deprecated parameter
     * @return filtered parameter settings
     * @throws RuntimeException if a parameter's static or deprecated setting is not supported,
     *     and its corresponding static and/or deprecated action is BARF
     */
    public static List<ParameterInstanceSetting> filterSettings(
            Iterable<ParameterInstanceSetting> settings,
            FilterAction ifStatic, FilterAction ifDeprecated) {
        List<ParameterInstanceSetting> rv = new ArrayList<ParameterInstanceSetting>();
        for (ParameterInstanceSetting setting : settings) {
            // The static check runs first, so a setting that is both static and deprecated is
            // thrown for being static when ifStatic is BARF, whatever ifDeprecated says.
            if (setting.parameter.isStatic) {
                switch (ifStatic) {
                case SKIP:
                    continue;
                case KEEP:
                    break;
                // BARF, and any other value, throws; a null action throws NullPointerException
                // when the switch runs.
                default:
                    throw new RuntimeException(String.format(
                            "Static parameter found: %s", setting.getInstanceName()));
                }
            }
            if (setting.parameter.isDeprecated) {
                switch (ifDeprecated) {
                case SKIP:
                    continue;
                case KEEP:
                    break;
                default:
                    throw new RuntimeException(String.format(
                            "Deprecated parameter found: %s", setting.getInstanceName()));
                }
            }
            rv.add(setting);
        }
        return rv;
    }
}
