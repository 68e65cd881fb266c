package com.dorrolia.names.parameters.internal;

import com.dorrolia.names.parameters.ParameterCheck;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Full specification of one parameter.
 * 
 * Base class handles non-range parameter types, for which relative sanity is knowable,
 * but which have no recommended increments, and no range limits beyond those inherent in the type
 * (or what may be asserted in their checks).
 * 
 * @see RangeParameter for the subclass that handles range limits.
 */
public class Parameter<T> {
    
    /**
     * Unique name.
     */
    final String name;

    /**
     * Class of the values stored.
     */
    final Class<T> type;

    /**
     * If true, parameter cannot be altered at runtime.
     */
    final boolean isStatic;

    /**
     * If true, parameter is neither used nor supported (but may have entries in parameter files, maps, or database columns that specify values for it).
     */
    final boolean isDeprecated;

    /**
     * Default value.  Used at all profiles that have no
     * declared value of their own for the parameter.
     */
    final T defaultValue;
    
    /**
     * Per-profile instances of this parameter.
     */
    final Map<ParameterProfile, ParameterInstance<T>> instances;

    /**
     * Constructor.
     * @param name the unique declared parameter name.
     * @param type the type of the value
     * @param isStatic is this static (true) or mutable (false)
     * @param isDeprecated is this deprecated (true) or still valid (false)
     * @param defaultValue the default value: never null
     *
     * @see RangeParameter for ranged values
     */
    Parameter(final String name, final Class<T> type, final boolean isStatic,
                 final boolean isDeprecated, final T defaultValue)
        throws ParameterDefinitionException {
        this.name = name;
        this.type = type;
        this.isStatic = isStatic;
        this.isDeprecated = isDeprecated;
        this.defaultValue = defaultValue;
        // A plain HashMap, created empty; instances are added lazily by getInstance and it is not
        // synchronized.
        this.instances = new HashMap<>();
    }

    /**
     * Check bounds if any.  No-op by default;
     * nonempty only on range parameters.
     * @param legalMin
     * @param legalMax
     * @param saneMin
     * @param saneMax
     */
    void checkBounds(final T legalMin, final T legalMax, final T saneMin, final T saneMax) {
        // Nothing to do.
    }
    
    /**
     * Specific legality check, based on class of the value.
     * The base class only rejects null; subclasses may check more.
     * @param value value to check
     * @throws ParameterValueException if the value is illegal
     */
    void checkLegality(final T value) throws ParameterValueException {
        // Null is rejected for every type; subclasses add their own checks.
        if (value == null) {
            throw new ParameterValueException(String.format("Can't set value of parameter %s to null", name));
        }
        // type default checks are fine.
    }
    
    /**
     * Warn when the declared limits look fishy.
     * Most parameters won't need this.  Only {@link RangeParameter}s do.
     */
    void warnAboutInsanity() {
        // Nothing to do.
    }
    
    /**
     * Apply fixit.
     * @param instance instance on which change is to be applied
     * @param check check inspired the change
     * @param remedy INCREASE or DECREASE, as cases apply
     * @throws ParameterValueException  if the value can't be successfully changed
     */
    void applyRemedy(final ParameterInstance<T> instance, final ParameterCheck check,
             final ParameterCheck.Remedy remedy)
        throws ParameterValueException {
        // default can't apply any remedy.
        throw new RuntimeException(String.format("Don't know how to %s parameter %s (of type %s)", remedy, name, type));
    }

    /**
     * Return the {@link ParameterInstance} object that matches a specified {@link ParameterProfile},
     * creating it if necessary.
     * @param profile the profile of values for the parameter to retrieve
     * @returns the object holding that profile's value for the parameter, as well as its checks etc.
     */
    final ParameterInstance<T> getInstance(final ParameterProfile profile) {
        // Lazily creates and caches one instance per profile, so repeated calls return the same
        // object.
        ParameterInstance<T> instance = instances.get(profile);
        if (instance == null) {
            instance = new ParameterInstance<>(profile, this);
            instances.put(profile, instance);
        }
        return instance;
    }
    
    // utilities used in bulk-updating settings from (e.g.,) a file

    /**
     * Adds all settings held in the parameter to a list.
     * If there is no instance for {@link ParameterProfile#defaultProfile},
     * the default value is added for that profile.
     * @param rv a list of outstanding retrieved settings to which this instance's settings will be added
     */
    final void getAllSettings(final List<ParameterInstanceSetting> rv) {
        ParameterProfile defaultProfile = ParameterProfile.defaultProfile();
        // get() declares ParameterValueException, but stored values should always be valid, so a
        // failure here becomes a RuntimeException.
        try {
            //add the default value if it is not in the instances: this guarantees it will not get added more than once
            if (!instances.containsKey(defaultProfile)) {
                // Added only when no explicit instance exists, so the default profile appears
                // exactly once.
                rv.add(new ParameterInstanceSetting(defaultProfile, this, defaultValue));
            }
            //add all instance values
            for (Map.Entry<ParameterProfile, ParameterInstance<T>> e : instances.entrySet()) {
                rv.add(new ParameterInstanceSetting(e.getKey(), this, e.getValue().get()));
            }
        } catch (ParameterValueException e) {
            throw new RuntimeException("Parameter found with impossible value!", e);
        }
    }
    
    /**
     * Wraps a value, cast to this parameter's type, as a setting at a profile.
     * @param profile the profile in which the setting lives
     * @param value the object value to cast
     * @return the setting
     * @throws ParameterValueException if the value is illegal
     */
    final ParameterInstanceSetting getSetting(final ParameterProfile profile, final Object value)
        throws ParameterValueException {
        // Class.cast throws ClassCastException, not ParameterValueException, on a wrong type.
        return new ParameterInstanceSetting(profile, this, this.type.cast(value));
    }

    /**
     * Clears all checks and dependents registered with instances,
     * and resets their altered flags.
     */
    final void clearChecks() {
        for (ParameterInstance<T> instance : instances.values()) {
            // Checks and dependents are cleared together with the altered flag, so checks can be
            // registered and run afresh.
            instance.checks.clear();
            instance.dependents.clear();
            instance.altered = false;
        }
    }

    /**
     * Test all of its checks, adding the names of instances with a failing check.
     */
    final void testChecks(List<String> failed) {
        for (ParameterInstance<T> instance : instances.values()) {
            for (ParameterCheck check : instance.checks) {
                // Stops at the first failing check, so each instance's name is added at most once
                // per call.
                if (check.check() != ParameterCheck.Remedy.OK) {
                    failed.add(instance.getName());
                    break;
                }
            }
        }
    }

    /**
     * Formats the setting of each instance, per profile.
     */
    final Map<ParameterProfile, String> listSettings() {
        Map<ParameterProfile, String> rv = new HashMap<>();
        
        for (Map.Entry<ParameterProfile, ParameterInstance<T>> entry : instances.entrySet()) {
            ParameterInstance<T> instance = entry.getValue();
            String setting = instance.getName() + " = " + ParameterUtils.valueToString(type, instance.get());
            if (instance.altered) {
                // Marks settings changed by a remedy with a commented line above the setting.
                setting = "#*** " + instance.getName() + " altered***\n" + setting;
            }
            rv.put(entry.getKey(), setting);
        }
        return rv;
    }
    
    // Getters for instance fields
    
    /**
     * {@link #name}
     */
    public final String getName() {
        return name;
    }

    /**
     * {@link #type}
     */
    public final Class<T> getType() {
        return type;
    }

    /**
     * {@link #defaultValue}
     */
    public final T getDefaultValue() {
        return defaultValue;
    }

    // getters for settings that don't apply to arbitrary value types
    // return null by default, override in <code>RangeParameter<code> subclass

    /**
     * @return null-valued: needed for external access without
     * explicit cast when we don't know whether we're complete with
     * all bounds values
     */
    public T getLegalMin() {
        // Non-range parameters have no bounds; RangeParameter overrides these getters.
        return null;
    }

    /**
     * @return null-valued stub: needed for external access without
     * explicit cast when we don't know whether we're complete with
     * all bounds values
     */
    public T getLegalMax() {
        return null;
    }

    /**
     * @return null-valued stub: needed for external access without
     * explicit cast when we don't know whether we're complete with
     * all bounds values
     */
    public T getSaneMin() {
        return null;
    }

    /**
     * @return null-valued stub: needed for external access without
     * explicit cast when we don't know whether we're complete with
     * all bounds values
     */
    public T getSaneMax() {
        return null;
    }

    /**
     * Get increment value.
     * @return null-valued stub: needed for external access without
     * explicit cast when we don't know whether we're complete with
     * all bounds values
     */
    public T getIncrement() {
        return null;
    }

    @Override
    public String toString() {
        return "[Parameter " + name + "]";
    }

}
