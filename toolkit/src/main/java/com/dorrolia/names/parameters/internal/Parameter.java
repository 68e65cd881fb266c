package com.dorrolia.names.parameters.internal;

import com.dorrolia.names.parameters.ParameterCheck;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Parameter is a definition, including legal and sane types and range.
 *
 * For long parameters and floating point parameters, there are also sane and legal ranges.
 *
 * @param <T> for values of this parameter.
 */
public class Parameter<T> {
 
    // Parameters, the 'top level' of params,
    // have name, and legal and sane types and values.

    final String name;
    final Class<T> type;
    final boolean isStatic;
    //legalMin, legalMax, saneMin, saneMax come later
    final boolean isDeprecated;
    final T defaultValue;
    
    // instances
    // having 
    // a parameter, a profile and a value
    final Map<ParameterProfile, ParameterInstance<T>> instances;
   
    /**
     * Define a parameter.
     * @param name the name
     * @param type the type of the parameter
     * @param isStatic true for a static parameter
     * @param isDeprecated false for modern, true for deprecated
     * @param defaultValue the default value
     */
    Parameter(String name,
              Class<T> type,
              boolean isStatic,
              boolean isDeprecated,
              T defaultValue) throws ParameterDefinitionException {
        this.name = name;
        this.type = type;
        this.isStatic = isStatic;
        this.isDeprecated = isDeprecated;
        this.defaultValue = defaultValue;
        // This is a plain HashMap with no locking of its own.
        this.instances = new HashMap<>();
    }

    /**
     * Check that the range is sane (on creation only).
     * Does nothing here; subclasses may override.
     */   
    void checkBounds(T legalMin, T legalMax, T saneMin, T saneMax) {}

    /**
     * Warn if a value is outside the sane range.
     * Does nothing here; subclasses may override.
     */
    void warnAboutInsanity() {}
    
    /**
     * Assert legality of value only (not sanity).
     * @param value value to be checked
     * @throws ParameterValueException if null
     */
    void checkLegality(T value) throws ParameterValueException {
        // Null is the only value rejected at this level.
        if (value == null) {
            throw new ParameterValueException(
                    String.format("Can't set value of parameter %s to null", name));
        }
    }
    
    /**
     * Fix the value in some way having found a particular problem.
     * @param inst instance to be altered
     * @param check the failed check
     * @param remedy the specified remedy
     * @throws ParameterValueException on failure
     */
    void applyRemedy(ParameterInstance<T> inst, ParameterCheck check, ParameterCheck.Remedy remedy) throws ParameterValueException {
        // The base type has no remedy. Only subclasses that override this, such as
        // FloatingPointParameter, can repair values.
        throw new RuntimeParameterException(String.format("Don't know how to %s parameter %s (of type %s)", remedy, name, type));
    }

    /**
     * Any lookup for a new profile creates and registers an instance. From then on, that profile
     * appears in getAllSettings, listSettings and check passes.
     */
    final ParameterInstance<T> getInstance(ParameterProfile profile) {
        ParameterInstance<T> instance = instances.get(profile);
        if (instance == null) {
            instance = new ParameterInstance<>(profile, this);
            instances.put(profile, instance);
        }
        return instance;
    }

    /**
     * add every setting of this parameter as a {@link ParameterInstanceSetting},
     * including the default value if the default profile has no instance
     * @param rv the list to add the settings to
     */
    final void getAllSettings(List<ParameterInstanceSetting> rv) {
        // The default profile is always reported exactly once. Its entry comes from the
        // definition's default value when the profile has no instance of its own.
        ParameterProfile defaultProfile = ParameterProfile.defaultProfile();
        try {
            if (!instances.containsKey(defaultProfile)) {
                rv.add(new ParameterInstanceSetting(defaultProfile, this, defaultValue));
            }
            for (Map.Entry<ParameterProfile, ParameterInstance<T>> e : instances.entrySet()) {
                rv.add(new ParameterInstanceSetting(e.getKey(), this, e.getValue().get()));
            }
        } catch (ParameterValueException x) {
            // Stored values should never fail here, so a failure is turned into an unchecked
            // exception.
            throw new RuntimeParameterException("Parameter found with impossible value!", x);
        }
    }

    /**
     * get a {@link ParameterInstanceSetting} for a given profile, which may or may not be legal
     * @param profile the profile
     * @param value some value of the correct type
     * @return as a {@link ParameterInstanceSetting}
     * @throws ParameterValueException if the setting cannot be created
     */
    final ParameterInstanceSetting getSetting(ParameterProfile profile, Object value) throws ParameterValueException {
        // A value of the wrong type makes type.cast throw ClassCastException rather than
        // ParameterValueException. A null value passes the cast.
        return new ParameterInstanceSetting(profile, this, type.cast(value));
    }

    // RESET
    final void clearChecks() {
        // Checks, dependents and the altered flag are cleared on every instance. Values are kept.
        for (ParameterInstance<T> instance : instances.values()) {
            instance.checks.clear();
            instance.dependents.clear();
            instance.altered = false;
        }
    }

    // TEST CHECKS
    final void testChecks(List<String> failed) {
        for (ParameterInstance<T> instance : instances.values()) {
            // Each instance is listed at most once, however many of its checks fail.
            for (ParameterCheck check : instance.checks) {
                if (check.check() != ParameterCheck.Remedy.OK) {
                    failed.add(instance.getName());
                    break; // advance to next instance
                }
            }
        }
    }
                
    /**
     * return a description as a map with keys=profile,value=description with name and
     * value.
     * @return the description
     */
    final Map<ParameterProfile, String> listSettings() {
        Map<ParameterProfile, String> rv = new HashMap<>();
        for (Map.Entry<ParameterProfile, ParameterInstance<T>> entry : instances.entrySet()) {
            ParameterInstance<T> instance = entry.getValue();
            String setting = instance.getName() + " = " + ParameterUtils.valueToString(type, instance.get());
            // An altered setting gets a preceding '#' line, e.g. "#*** x altered***\nx = 0.5".
            if (instance.altered) {
                setting = "#*** " + instance.getName() + " altered***\n" + setting;
            }
            rv.put(entry.getKey(), setting);
        }
        return rv;
    }
        
    // Parameter definition: what we need to know to define it
    
    /**
     * @return name as a String
     */
    public final String getName() {
        return name;
    }

    /**
     * The (Java) type of the parameter.
     * @return the class of the parameter's value
     */
    public final Class<T> getType() {
        return type;
    }

    public final T getDefaultValue() {
        return defaultValue;
    }
    
    /**
     * Numeric parameters have minimum legal values.
     * @return legal bounds, or null here
     */
    public T getLegalMin() {
        // Non-numeric parameters return null from all the bound and increment getters.
        return null;
    }

    /**
     * Numeric parameters have maximum legal values.
     * @return legal bounds, or null here
     */
    public T getLegalMax() {
        return null;
    }

    /**
     * Numeric parameters may have minimum sane values.
     * 
     * @return sane bounds, or null here
     */
    public T getSaneMin() {
        return null;
    }

    /**
     * Numeric parameters may have maximum sane values.
     * 
     * @return sane bounds, or null here
     */
    public T getSaneMax() {
        return null;
    }
    
    /**
     * Numeric parameters may have increments.
     * @return increment, or null here
     */
    public T getIncrement() {
        return null;
    }

    /**
     * A concise string describing the parameter.
     *
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "[Parameter " + name + "]";
    }

}
