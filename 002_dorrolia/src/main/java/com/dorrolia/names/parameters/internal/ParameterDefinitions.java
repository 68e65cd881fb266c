/*
 * Loads parameter definitions and profile settings from the four files that
 * ParameterUtils.getParameterFiles returns, and defines each parameter through ParameterProfile.
 * initialize works in two guarded phases that share static flags. The first phase defines
 * parameters once: private definitions, then public ones, and a name that appears in both is an
 * error. The second phase applies instance values from private profiles, then public profiles,
 * then any extra settings registered by key through setConfig. Each definition's "type" entry
 * picks a ParamType constant, which checks the allowed attribute keys and calls the matching
 * ParameterProfile define method.
 */
package com.dorrolia.names.parameters.internal;

import com.dorrolia.rni.match.date.DateSpecBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ParameterDefinitions {
    private static final Logger LOG = LoggerFactory.getLogger(Parameter.class);

    // Parameter definitions are read into tables keyed by parameter name.

    // Each parameter definition is a Mapping that must have a value whose key is exactly "type".

    // Also, the value of the "type" entry is the name of a member of ParamType.

    // The parameter definition is passed to the defineParameter method of that ParamType member.
    // This method will check the other parameter definition entries,
    // and call the appropriate ParameterProfile method to create a parameter.

    // ***** It is currently an error for the same parameter to be defined in both private and public files.

    private static final Set<String> SIMPLE_PARAMETER_DEFINITION_FIELDS = new HashSet<String>();

    static {
        // Allowed attribute keys for BOOLEAN, STRING, LANGUAGES and DATE_ORDERING definitions;
        // checkMapKeys rejects any other key.
        SIMPLE_PARAMETER_DEFINITION_FIELDS.add("type");
        SIMPLE_PARAMETER_DEFINITION_FIELDS.add("default");
        SIMPLE_PARAMETER_DEFINITION_FIELDS.add("static");
        SIMPLE_PARAMETER_DEFINITION_FIELDS.add("deprecated");
    }

    private static final Set<String> RANGE_PARAMETER_DEFINITION_FIELDS;

    static {
        // Allowed keys for INTEGER and REAL. This is the simple set plus the increment, bound and
        // sane-bound keys.
        RANGE_PARAMETER_DEFINITION_FIELDS = new HashSet<String>();
        RANGE_PARAMETER_DEFINITION_FIELDS.add("type");
        RANGE_PARAMETER_DEFINITION_FIELDS.add("default");
        RANGE_PARAMETER_DEFINITION_FIELDS.add("static");
        RANGE_PARAMETER_DEFINITION_FIELDS.add("deprecated");
        RANGE_PARAMETER_DEFINITION_FIELDS.add("increment");
        RANGE_PARAMETER_DEFINITION_FIELDS.add("minimum");
        RANGE_PARAMETER_DEFINITION_FIELDS.add("maximum");
        RANGE_PARAMETER_DEFINITION_FIELDS.add("sane_minimum");
        RANGE_PARAMETER_DEFINITION_FIELDS.add("sane_maximum");
    }

    /**
     * Raw maps as read from files[0] to files[3], in that order. Keys and values are only checked
     * with instanceof at the point of use.
     */
    private static Map<?, ?> publicDefs;
    private static Map<?, ?> privateDefs;
    private static Map<?, ?> publicProfs;
    private static Map<?, ?> privateProfs;

    /**
     * Once true, later initialize calls skip rereading and redefining parameters; nothing in this
     * class resets it.
     */
    private static boolean initializedParameters;
    /**
     * Marks a definition pass that is still running, so a nested initialize call fails instead of
     * defining parameters twice.
     */
    private static boolean inProgressParameters;
    /**
     * Cleared by setConfig so that the next initialize call applies every instance setting again.
     */
    private static boolean initializedInstances;
    /**
     * Extra settings grouped under a caller-chosen label. They are applied after both profile
     * files. Settings under different labels are applied in HashMap iteration order, which is
     * unspecified.
     */
    private static final Map<String, Collection<ParameterInstanceSetting>> ADDITIONAL_INITIALIZATIONS =
            new HashMap<String, Collection<ParameterInstanceSetting>>();

    private ParameterDefinitions() {
    }

    static void initialize() {
        // Initialize the parameters themselves and then the instances.
        if (!initializedParameters) {
            if (inProgressParameters) {
                throw new RuntimeException("Parameter definitions in progress");
            }
            // Cleared in the finally block, so a failed pass can be retried. initializedParameters
            // stays false after a failure, so the next call rereads all four files.
            inProgressParameters = true;
            try {
                File[] files = ParameterUtils.getParameterFiles();
                publicDefs = ParameterUtils.readParameters(new FileInputStream(files[0]));
                privateDefs = ParameterUtils.readParameters(new FileInputStream(files[1]));
                publicProfs = ParameterUtils.readParameters(new FileInputStream(files[2]));
                privateProfs = ParameterUtils.readParameters(new FileInputStream(files[3]));
                // Copies the private key set before retainAll so privateDefs is not changed. For
                // example, private {a, b} and public {b, c} leave {b}, and the run is rejected.
                Set<Object> keys = new HashSet<Object>(privateDefs.keySet());
                keys.retainAll(publicDefs.keySet());
                if (!keys.isEmpty()) {
                    throw new RuntimeException("Duplicated parameter definitions: " + keys);
                }
                // Private definitions before public ones.
                defineParameters(privateDefs);
                defineParameters(publicDefs);
                initializedParameters = true;
            } catch (FileNotFoundException e) {
                throw new RuntimeException("Error while initializing parameter definitions.", e);
            } catch (ParameterException e) {
                throw new RuntimeException("Error while initializing parameter definitions.", e);
            } finally {
                inProgressParameters = false;
            }
        }
        if (!initializedInstances) {
            // Set before the settings are applied. getParameterInstanceSettings calls initialize,
            // and that nested call must return at once instead of recursing. If applying throws,
            // the flag stays true, so only a later setConfig triggers another attempt.
            initializedInstances = true;
            try {
                // Instance settings: private profiles first, then public ones.
                ParameterProfile.batchSetInstanceValues(getParameterInstanceSettings(privateProfs));
                // Applied after the private profiles, in the same order as the definitions.
                ParameterProfile.batchSetInstanceValues(getParameterInstanceSettings(publicProfs));
            } catch (ParameterException e) {
                throw new RuntimeException("Error while initializing parameter settings.", e);
            }
            try {
                // If this function is called again, it will redo these
                for (Collection<ParameterInstanceSetting> settings : ADDITIONAL_INITIALIZATIONS.values()) {
                    // Each labelled collection is applied as its own batch. A failure in one batch
                    // stops the batches that follow.
                    ParameterProfile.batchSetInstanceValues(settings);
                }
            } catch (ParameterException e) {
                throw new RuntimeException("Error while making additional parameter settings.", e);
            }
        }
    }

    /**
     * Each entry must pair a String name with a Map of attributes. Otherwise a RuntimeException is
     * thrown, and parameters defined by earlier entries stay defined.
     */
    private static void defineParameters(Map<?, ?> entries) throws ParameterException {
        for (Map.Entry<?, ?> paramDefinition : entries.entrySet()) {
            Object paramName = paramDefinition.getKey();
            Object attrs = paramDefinition.getValue();
            if (paramName instanceof String && attrs instanceof Map) {
                defineParameter((String) paramName, (Map<?, ?>) attrs);
            } else {
                throw new RuntimeException(String.format("Bad parameter definition: %s: %s", paramName, attrs));
            }
        }
    }

    /**
     * Constant names are the accepted values of a definition's "type" entry and are resolved
     * through ParameterUtils.enumGet. Each constant validates its own attribute keys before
     * defining.
     */
    private static enum ParamType {
        INTEGER() {
            @Override
            void defineParameter(String name, boolean isStatic, boolean isDeprecated, Object defaultObject, Map<?, ?> attrs) throws ParameterException {
                checkMapKeys(name, attrs, RANGE_PARAMETER_DEFINITION_FIELDS);
                // Integer parameters are held as Long. The minimum defaults to 0 and the maximum
                // to Integer.MAX_VALUE. The sane bounds default to the resolved bounds, so
                // minimum: 5 with no sane_minimum gives a sane_minimum of 5.
                Long minimum = getMapValue(attrs, "minimum", Long.class, 0L);
                Long maximum = getMapValue(attrs, "maximum", Long.class, (long) Integer.MAX_VALUE);
                ParameterProfile.defineRangeParameter(name,
                        Long.class,
                        isStatic,
                        isDeprecated,
                        ParameterUtils.yamlToValue(Long.class, defaultObject),
                        getMapValue(attrs, "increment", Long.class, 1L),
                        minimum,
                        maximum,
                        getMapValue(attrs, "sane_minimum", Long.class, minimum),
                        getMapValue(attrs, "sane_maximum", Long.class, maximum));
            }
        },
        REAL() {
            @Override
            void defineParameter(String name, boolean isStatic, boolean isDeprecated, Object defaultObject, Map<?, ?> attrs) throws ParameterException {
                checkMapKeys(name, attrs, RANGE_PARAMETER_DEFINITION_FIELDS);
                // Same pattern as INTEGER but with Double values. The maximum defaults to
                // Double.MAX_VALUE and the increment to 0.001.
                Double minimum = getMapValue(attrs, "minimum", Double.class, 0.0);
                Double maximum = getMapValue(attrs, "maximum", Double.class, Double.MAX_VALUE);
                ParameterProfile.defineFloatingPointParameter(name,
                        isStatic,
                        isDeprecated,
                        ParameterUtils.yamlToValue(Double.class, defaultObject),
                        getMapValue(attrs, "increment", Double.class, 0.001),
                        minimum,
                        maximum,
                        getMapValue(attrs, "sane_minimum", Double.class, minimum),
                        getMapValue(attrs, "sane_maximum", Double.class, maximum));
            }
        },
        BOOLEAN() {
            @Override
            void defineParameter(String name, boolean isStatic, boolean isDeprecated, Object defaultObject, Map<?, ?> attrs) throws ParameterException {
                // Simple types use the smaller key set, so a key such as minimum is rejected here.
                checkMapKeys(name, attrs, SIMPLE_PARAMETER_DEFINITION_FIELDS);
                ParameterProfile.defineParameter(name, Boolean.class, isStatic, isDeprecated, ParameterUtils.yamlToValue(Boolean.class, defaultObject));
            }
        },
        STRING() {
            @Override
            void defineParameter(String name, boolean isStatic, boolean isDeprecated, Object defaultObject, Map<?, ?> attrs) throws ParameterException {
                checkMapKeys(name, attrs, SIMPLE_PARAMETER_DEFINITION_FIELDS);
                ParameterProfile.defineParameter(name, String.class, isStatic, isDeprecated, ParameterUtils.yamlToValue(String.class, defaultObject));
            }
        },
        LANGUAGES() {
            @Override
            void defineParameter(String name, boolean isStatic, boolean isDeprecated, Object defaultObject, Map<?, ?> attrs) throws ParameterException {
                checkMapKeys(name, attrs, SIMPLE_PARAMETER_DEFINITION_FIELDS);
                ParameterProfile.defineParameter(name, LanguageSet.class, isStatic, isDeprecated,
                        ParameterUtils.yamlToValue(LanguageSet.class, defaultObject));
            }
        },
        DATE_ORDERING() {
            @Override
            void defineParameter(String name, boolean isStatic, boolean isDeprecated, Object defaultObject, Map<?, ?> attrs) throws ParameterException {
                checkMapKeys(name, attrs, SIMPLE_PARAMETER_DEFINITION_FIELDS);
                ParameterProfile.defineParameter(name, DateSpecBuilder.DateOrdering.class, isStatic, isDeprecated,
                        ParameterUtils.yamlToValue(DateSpecBuilder.DateOrdering.class, defaultObject));
            }
        };

        abstract void defineParameter(String name, boolean isStatic, boolean isDeprecated, Object defaultObject, Map<?, ?> attrs) throws ParameterException;
    }

    private static void defineParameter(String name, Map<?, ?> attrs) throws ParameterException {
        // Map.get returns null for an absent key and for a key mapped to null, so both cases count
        // as missing.
        Object typeString = attrs.get("type");
        Object defaultObject = attrs.get("default");
        if (typeString == null) {
            throw new RuntimeException(String.format("Missing type for %s", name));
        }
        if (defaultObject == null) {
            throw new RuntimeException(String.format("Missing default for %s", name));
        }
        ParamType type = null;
        // A type that is not a String leaves type null and is reported below as a bad type.
        if (typeString instanceof String) {
            type = ParameterUtils.enumGet(ParamType.class, (String) typeString);
        }
        if (type == null) {
            throw new RuntimeException(String.format("Bad type for %s: %s", name, typeString));
        }
        // static and deprecated are optional and default to false. The whole attribute map is
        // still passed so the constant can check its keys.
        type.defineParameter(name, getMapValue(attrs, "static", Boolean.class, false),
                getMapValue(attrs, "deprecated", Boolean.class, false), defaultObject, attrs);
    }

    /**
     * Turns a map shaped like {profileName: {parameterName: value}} into a flat list of settings,
     * in the maps' iteration order. Each profile and parameter is looked up by name through
     * ParameterProfile.
     */
    private static List<ParameterInstanceSetting> getParameterInstanceSettings(Map<?, ?> entries) throws ParameterException {
        // Makes sure the parameters are defined before parameterName lookups. During the instance
        // phase this call returns at once because both flags are already set.
        initialize();
        List<ParameterInstanceSetting> rv = new ArrayList<ParameterInstanceSetting>();
        for (Map.Entry<?, ?> profileEntry : entries.entrySet()) {
            Object profileName = profileEntry.getKey();
            Object settings = profileEntry.getValue();
            if (profileName instanceof String && settings instanceof Map) {
                ParameterProfile profile = ParameterProfile.lookup((String) profileName);
                for (Map.Entry<?, ?> setting : ((Map<?, ?>) settings).entrySet()) {
                    Object paramName = setting.getKey();
                    if (!(paramName instanceof String)) {
                        throw new RuntimeException(String.format("Bad parameter name: %s", paramName));
                    }
                    Parameter<?> parameter = ParameterProfile.lookupParameter((String) paramName);
                    Object value;
                    try {
                        // Converts the raw value to the parameter's declared type. A conversion
                        // failure is wrapped with the parameter name, so the caller can tell which
                        // setting was bad.
                        value = ParameterUtils.yamlToValue(parameter.type, setting.getValue());
                    } catch (ParameterDefinitionException ex) {
                        throw new ParameterException(String.format("Failure parsing value for parameter: %s", paramName),
                                ex);
                    }
                    rv.add(parameter.getSetting(profile, value));
                }
            } else {
                // Rejected when the profile name is not a String or its settings are not a Map.
                // Settings already collected for earlier profiles are discarded along with the
                // list.
                throw new RuntimeException(String.format("Bad profile definition: %s: %s", profileName, settings));
            }
        }
        return rv;
    }

    private static void checkMapKeys(String name, Map<?, ?> attrs, Set<String> keys)
            throws ParameterDefinitionException {
        // Passes when every key in attrs is allowed; keys that are allowed but absent are fine.
        // "type" must be in each allowed set because every definition carries it.
        for (Object key : attrs.keySet()) {
            if (!keys.contains(key)) {
                throw new ParameterDefinitionException(String.format("Unrecognized attribute for %s: %s", name, key));
            }
        }
    }

    private static <T> T getMapValue(Map<?, ?> attrs, String key, Class<T> type, T defaultValue)
            throws ParameterDefinitionException {
        // An absent key and a key mapped to null both return defaultValue unconverted. Any other
        // value goes through yamlToValue and can throw ParameterDefinitionException.
        Object val = attrs.get(key);
        if (val == null) {
            return defaultValue;
        }
        return ParameterUtils.yamlToValue(type, val);
    }

    /**
     * @param key      A label for this config settings, can be used later to replace of remove them.
     */
    static void clearConfig(String key) {
        // A null collection tells setConfig to remove the label.
        Collection<ParameterInstanceSetting> settings = null;
        setConfig(key, settings);
    }

    /**
     * A null collection removes the label, and anything else replaces the settings stored under
     * it. Either way initialize runs again. Definitions are not reread; every file profile and
     * remaining labelled batch is reapplied.
     */
    static void setConfig(String key, Collection<ParameterInstanceSetting> settings) {
        if (settings == null) {
            ADDITIONAL_INITIALIZATIONS.remove(key);
        } else {
            ADDITIONAL_INITIALIZATIONS.put(key, settings);
        }
        // Without this reset, initialize would skip the instance phase and the change would not
        // take effect.
        initializedInstances = false;
        initialize();
    }

    static void setConfig(String key, InputStream is) {
        Collection<ParameterInstanceSetting> settings = null;
        // A null stream acts like clearConfig and removes the label.
        if (is != null) {
            try {
                // The stream is parsed and converted before the label is registered. A parse
                // failure leaves the stored settings unchanged and throws.
                settings = getParameterInstanceSettings(ParameterUtils.readParameters(is));
            } catch (ParameterException e) {
                throw new RuntimeException("Error while reading parameter settings.", e);
            }
        }
        setConfig(key, settings);
    }
}
