/*
 * Reads four parameter maps through ParameterUtils (public and private definitions, public and
 * private profile settings) and registers every definition with ParameterProfile. It then turns
 * the profile settings, plus any extra settings stored by setConfig, into instance values.
 * initialize is guarded by static flags, so definitions are loaded only once. Instance settings
 * are applied again whenever setConfig clears initializedInstances and calls initialize. A
 * definition passes through defineParameters and defineParameter to the ParamType constant named
 * by its type attribute. That constant checks the allowed attribute keys, converts the values and
 * calls the matching ParameterProfile define method.
 */
package com.dorrolia.names.parameters.internal;

import com.dorrolia.rni.index.DateStringNormalizer;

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

    /**
     * Attribute keys allowed for BOOLEAN, STRING, LANGUAGES, DROPOFFS and DATE_ORDERING
     * definitions; checkMapKeys rejects any other key, so a range attribute on one of these types
     * fails.
     */
    private static final Set<String> SIMPLE_PARAMETER_DEFINITION_FIELDS = new HashSet<>();
    /**
     * Attribute keys allowed for INTEGER and REAL definitions: the simple keys plus increment,
     * legal bounds and sane bounds.
     */
    private static final Set<String> RANGE_PARAMETER_DEFINITION_FIELDS;
    static {
        SIMPLE_PARAMETER_DEFINITION_FIELDS.add("type");
        SIMPLE_PARAMETER_DEFINITION_FIELDS.add("default");
        SIMPLE_PARAMETER_DEFINITION_FIELDS.add("static");
        SIMPLE_PARAMETER_DEFINITION_FIELDS.add("deprecated");
        RANGE_PARAMETER_DEFINITION_FIELDS = new HashSet<>();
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

    private ParameterDefinitions() { }

    /**
     * Raw maps filled by initialize; the two profile maps are converted again every time instance
     * settings are reapplied.
     */
    private static Map<?, ?> publicDefs;
    private static Map<?, ?> privateDefs;
    private static Map<?, ?> publicProfs;
    private static Map<?, ?> privateProfs;
    /**
     * initializedParameters becomes true only after both definition maps register without error,
     * so a failed load is retried on the next call; inProgressParameters detects a nested call
     * while definitions are still being loaded.
     */
    private static boolean initializedParameters;
    private static boolean inProgressParameters;
    private static boolean initializedInstances;

    static void initialize() {
        if (!initializedParameters) {
            // A nested call during loading throws here instead of recursing into a half-built set
            // of definitions.
            if (inProgressParameters) {
                throw new RuntimeParameterException("Parameter definitions in progress");
            }
            inProgressParameters = true;

            try {
                // files[0] through files[3] are used in fixed roles, in the order public
                // definitions, private definitions, public profiles, private profiles.
                File[] files = ParameterUtils.getParameterFiles();
                publicDefs = ParameterUtils.readParameters(new FileInputStream(files[0]));
                privateDefs = ParameterUtils.readParameters(new FileInputStream(files[1]));
                publicProfs = ParameterUtils.readParameters(new FileInputStream(files[2]));
                privateProfs = ParameterUtils.readParameters(new FileInputStream(files[3]));
                // Intersects the two definition key sets so that a name defined both privately and
                // publicly is rejected before anything is registered. Example: private {a, b} and
                // public {b, c} give {b}, and this throws.
                Set<Object> keys = new HashSet<>(privateDefs.keySet());
                keys.retainAll(publicDefs.keySet());
                if (!keys.isEmpty()) {
                    throw new RuntimeParameterException("Duplicated parameter definitions: " + keys);
                }
                defineParameters(privateDefs);
                defineParameters(publicDefs);
                initializedParameters = true;
            } catch (FileNotFoundException | ParameterException e) {
                throw new RuntimeParameterException("Error while initializing parameter definitions.", e);
            } finally {
                inProgressParameters = false;
            }
        }

        if (!initializedInstances) {
            // Set before the work starts, so the initialize call made by
            // getParameterInstanceSettings skips this block instead of recursing; if applying
            // settings fails, the flag stays true until setConfig clears it.
            initializedInstances = true;
            try {
                // Settings are collected in this order: private profiles, then public profiles,
                // then the extra settings. All of them go to ParameterProfile in one batch.
                List<ParameterInstanceSetting> settings = getParameterInstanceSettings(privateProfs);
                settings.addAll(getParameterInstanceSettings(publicProfs));
                // ADDITIONAL_INITIALIZATIONS is a HashMap, so the extra collections are appended
                // in unspecified key order, not insertion order.
                for (Collection<ParameterInstanceSetting> c : ADDITIONAL_INITIALIZATIONS.values()) {
                    settings.addAll(c);
                }
                ParameterProfile.batchSetInstanceValues(settings);
            } catch (ParameterException e) {
                throw new RuntimeParameterException("Error while initializing parameter settings.", e);
            }
        }
    }

    /**
     * Each top-level entry must map a String name to a Map of attributes; anything else throws an
     * unchecked RuntimeParameterException.
     */
    private static void defineParameters(Map<?, ?> entries) throws ParameterException {
        for (Map.Entry<?, ?> paramDefinition : entries.entrySet()) {
            Object paramName = paramDefinition.getKey();
            Object attrs = paramDefinition.getValue();
            if ((paramName instanceof String) && (attrs instanceof Map)) {
                defineParameter((String) paramName, (Map<?, ?>) attrs);
            } else {
                throw new RuntimeParameterException(String.format("Bad parameter definition: %s: %s", paramName, attrs));
            }
        }
    }

    /**
     * type and default are required; static and deprecated are optional and default to false
     * through getMapValue.
     */
    private static void defineParameter(String name, Map<?, ?> attrs) throws ParameterException {
        Object typeString = attrs.get("type");
        Object defaultObject = attrs.get("default");
        if (typeString == null) {
            throw new RuntimeParameterException(String.format("Missing type for %s", name));
        }
        if (defaultObject == null) {
            throw new RuntimeParameterException(String.format("Missing default for %s", name));
        }

        ParameterDefinitions.ParamType type = null;
        // A type that is not a String, or a name for which enumGet returns null, leaves type null
        // and reaches the Bad type error below.
        if (typeString instanceof String) {
            type = ParameterUtils.enumGet(ParameterDefinitions.ParamType.class,
                                          (String) typeString);
        }
        if (type == null) {
            throw new RuntimeParameterException(String.format("Bad type for %s: %s", name, typeString));
        }

        type.defineParameter(name,
                getMapValue(attrs, "static", Boolean.class, false),
                getMapValue(attrs, "deprecated", Boolean.class, false),
                defaultObject, attrs);
    }

    /**
     * One constant per accepted type name. Each constant validates the attribute keys for its
     * kind, converts the default with yamlToValue and registers the parameter with
     * ParameterProfile.
     */
    private enum ParamType {
        INTEGER {
            @Override
            void defineParameter(String name, boolean isStatic, boolean isDeprecated, Object defaultObject, Map<?, ?> attrs)
                throws ParameterException {
                checkMapKeys(name, attrs, RANGE_PARAMETER_DEFINITION_FIELDS);
                // Unset INTEGER attributes default to minimum 0, maximum Integer.MAX_VALUE and
                // increment 1, and the sane bounds default to the legal ones. Example: {type,
                // default: 5, maximum: 10} gives legal 0..10, sane 0..10, increment 1.
                Long minimum = getMapValue(attrs, "minimum", Long.class, Long.valueOf(0L));
                Long maximum = getMapValue(attrs, "maximum", Long.class, Long.valueOf(Integer.MAX_VALUE));
                ParameterProfile.defineRangeParameter(name, Long.class, isStatic, isDeprecated,
                        ParameterUtils.yamlToValue(Long.class, defaultObject),
                        getMapValue(attrs, "increment", Long.class, 1L),
                        minimum, maximum,
                        getMapValue(attrs, "sane_minimum", Long.class, minimum),
                        getMapValue(attrs, "sane_maximum", Long.class, maximum));
            }
        },
        REAL {
            @Override
            void defineParameter(String name, boolean isStatic, boolean isDeprecated, Object defaultObject, Map<?, ?> attrs)
                throws ParameterException {
                checkMapKeys(name, attrs, RANGE_PARAMETER_DEFINITION_FIELDS);
                // Unset REAL attributes default to minimum 0.0, maximum Double.MAX_VALUE and
                // increment 0.001, and the sane bounds again follow the legal bounds.
                Double minimum = getMapValue(attrs, "minimum", Double.class, 0.0);
                Double maximum = getMapValue(attrs, "maximum", Double.class, Double.MAX_VALUE);
                ParameterProfile.defineFloatingPointParameter(name, isStatic, isDeprecated,
                        ParameterUtils.yamlToValue(Double.class, defaultObject),
                        getMapValue(attrs, "increment", Double.class, 0.001),
                        minimum, maximum,
                        getMapValue(attrs, "sane_minimum", Double.class, minimum),
                        getMapValue(attrs, "sane_maximum", Double.class, maximum));
            }
        },
        /**
         * The remaining constants differ only in the value class used to convert the default and
         * register the parameter.
         */
        BOOLEAN {
            @Override
            void defineParameter(String name, boolean isStatic, boolean isDeprecated, Object defaultObject, Map<?, ?> attrs)
                throws ParameterException {
                checkMapKeys(name, attrs, ParameterDefinitions.SIMPLE_PARAMETER_DEFINITION_FIELDS);
                ParameterProfile.defineParameter(name, Boolean.class, isStatic, isDeprecated,
                        ParameterUtils.yamlToValue(Boolean.class, defaultObject));
            }
        },
        STRING {
            @Override
            void defineParameter(String name, boolean isStatic, boolean isDeprecated, Object defaultObject, Map<?, ?> attrs)
                throws ParameterException {
                checkMapKeys(name, attrs, ParameterDefinitions.SIMPLE_PARAMETER_DEFINITION_FIELDS);
                ParameterProfile.defineParameter(name, String.class, isStatic, isDeprecated,
                        ParameterUtils.yamlToValue(String.class, defaultObject));
            }
        },
        LANGUAGES {
            @Override
            void defineParameter(String name, boolean isStatic, boolean isDeprecated, Object defaultObject, Map<?, ?> attrs)
                throws ParameterException {
                checkMapKeys(name, attrs, ParameterDefinitions.SIMPLE_PARAMETER_DEFINITION_FIELDS);
                ParameterProfile.defineParameter(name, LanguageSet.class, isStatic, isDeprecated,
                        ParameterUtils.yamlToValue(LanguageSet.class, defaultObject));
            }
        },
        DROPOFFS {
            @Override
            @SuppressWarnings(value="unchecked")
            void defineParameter(String name, boolean isStatic, boolean isDeprecated, Object defaultObject, Map<?, ?> attrs)
                throws ParameterException {
                checkMapKeys(name, attrs, ParameterDefinitions.SIMPLE_PARAMETER_DEFINITION_FIELDS);
                ParameterProfile.defineParameter(name, DropoffMap.class, isStatic, isDeprecated,
                        ParameterUtils.yamlToValue(DropoffMap.class, defaultObject));
            }
        },
        DATE_ORDERING {
            @Override
            void defineParameter(String name, boolean isStatic, boolean isDeprecated, Object defaultObject, Map<?, ?> attrs)
                throws ParameterException {
                checkMapKeys(name, attrs, ParameterDefinitions.SIMPLE_PARAMETER_DEFINITION_FIELDS);
                ParameterProfile.defineParameter(name, DateStringNormalizer.DateOrdering.class, isStatic, isDeprecated,
                        ParameterUtils.yamlToValue(DateStringNormalizer.DateOrdering.class, defaultObject));
            }
        };

        /**
         * Called once per definition, with static and deprecated already resolved and the default
         * known to be non-null.
         */
        abstract void defineParameter(String name, boolean isStatic, boolean isDeprecated, Object defaultObject, Map<?, ?> attrs)
            throws ParameterException;
    }

    /**
     * Converts a map of profile name to a map of parameter name and raw value into settings.
     * Example: {"any": {"x": 3}} yields one setting for parameter x in profile "any", with 3
     * converted to x's declared type.
     */
    private static List<ParameterInstanceSetting> getParameterInstanceSettings(Map<?, ?> entries) throws ParameterException {
        // Makes sure definitions exist before lookupParameter is used. Inside initialize's
        // instance block both flags are already true, so this returns immediately; from
        // setConfig(InputStream) it may load the definitions first.
        initialize();
        List<ParameterInstanceSetting> rv = new ArrayList<>();
        for (Map.Entry<?, ?> profileEntry : entries.entrySet()) {
            Object profileName = profileEntry.getKey();
            Object settings = profileEntry.getValue();
            if ((profileName instanceof String) && (settings instanceof Map)) {
                ParameterProfile profile = ParameterProfile.lookup((String) profileName);
                for (@SuppressWarnings(value="unchecked")
                     Map.Entry<?, ?> setting : ((Map<?, ?>)settings).entrySet()) {
                    Object paramName = setting.getKey();
                    if (!(paramName instanceof String)) {
                        throw new RuntimeParameterException(String.format("Bad parameter name: %s", paramName));
                    }
                    Parameter<?> parameter = ParameterProfile.lookupParameter((String) paramName);
                    Object value;
                    // Only conversion failures become a checked ParameterException naming the
                    // parameter; malformed names and profiles throw unchecked exceptions.
                    try {
                        value = ParameterUtils.yamlToValue(parameter.type, setting.getValue());
                    } catch (ParameterDefinitionException ex) {
                        throw new ParameterException(String.format("Failure parsing value for parameter: %s", paramName), ex);
                    }
                    rv.add(parameter.getSetting(profile, value));
                }
            } else {
                throw new RuntimeParameterException(String.format("Bad profile definition: %s: %s", profileName, settings));
            }
        }
        return rv;
    }

    /**
     * Throws for the first key not in the allowed set; type and default are in both sets, so they
     * always pass.
     */
    private static void checkMapKeys(String name, Map<?, ?> attrs, Set<String> keys) throws ParameterDefinitionException {
        for (Object key : attrs.keySet()) {
            if (!keys.contains(key)) {
                throw new ParameterDefinitionException(String.format("Unrecognized attribute for %s: %s", name, key));
            }
        }
    }

    /**
     * Returns defaultValue when the key is absent or mapped to null, so an explicit null behaves
     * like an omitted attribute; any other value is converted to the requested class.
     */
    private static <T> T getMapValue(Map<?, ?> attrs, String key, Class<T> type, T defaultValue)
        throws ParameterDefinitionException {
        Object val = attrs.get(key);
        if (val == null) {
            return defaultValue;
        }
        return ParameterUtils.yamlToValue(type, val);
    }

    /*
     * Extra instance settings applied after the built-in profiles, keyed by caller.
     */
    private static final Map<String, Collection<ParameterInstanceSetting>> ADDITIONAL_INITIALIZATIONS = new HashMap<>();
    /**
     * Removes the caller's extra settings and reapplies all instance settings without them.
     */
    static void clearConfig(String key) {
        Collection<ParameterInstanceSetting> settings = null;
        setConfig(key, settings);
    }
    /**
     * A null collection removes the key. Either way the instance flag is cleared and initialize
     * rebuilds every instance setting from the profile maps and the remaining extra settings.
     */
    static void setConfig(String key, Collection<ParameterInstanceSetting> settings) {
        if (settings == null) {
            ADDITIONAL_INITIALIZATIONS.remove(key);
        } else {
            ADDITIONAL_INITIALIZATIONS.put(key, settings);
        }
        initializedInstances = false;
        initialize();
    }
    /**
     * A null stream acts like clearConfig. Settings are parsed before anything is stored, so a
     * parse failure leaves the map unchanged.
     */
    static void setConfig(String key, InputStream is) {
        Collection<ParameterInstanceSetting> settings = null;
        if (is != null) {
            try {
                settings = getParameterInstanceSettings(ParameterUtils.readParameters(is));
            } catch (ParameterException e) {
                throw new RuntimeParameterException("Error while reading parameter settings.", e);
            }
        }
        setConfig(key, settings);
    }
}
