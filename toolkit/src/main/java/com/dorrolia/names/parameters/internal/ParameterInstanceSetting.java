/*
 * Immutable pairing of a parameter, a profile and a value, of the kind ParameterDefinitions
 * collects for batch application. The public constructor checks legality, so an illegal value
 * never produces a setting. inUniverse retargets a setting to the same-named profile in another
 * universe.
 */
package com.dorrolia.names.parameters.internal;

public class ParameterInstanceSetting {
    final Parameter<?> parameter;
    final ParameterProfile profile;
    final Object value;

    @SuppressWarnings(value="unused")
    public <T> ParameterInstanceSetting(ParameterProfile profile, Parameter<T> parameter, T value)
        throws ParameterValueException {
        parameter.checkLegality(value);
        this.parameter = parameter;
        this.profile = profile;
        this.value = value;
    }

    /*
     * Builds a setting without checking legality again.
     */
    private ParameterInstanceSetting(Parameter<?> parameter, Object value, ParameterProfile profile) {
        this.parameter = parameter;
        this.profile = profile;
        this.value = value;
    }

    /*
     * Returns this setting applied to the same-named profile in the given universe.
     */
    @SuppressWarnings(value="unused")
    public ParameterInstanceSetting inUniverse(String universeName) throws ParameterLookupException {
        if (!profile.isInDefaultUniverse()) {
            throw new ParameterLookupException(String.format("Parameter instance %s already has a specified universe",
                getInstanceName()));
        }
        // Example: universe "u" and profile "strict" look up the profile "u/strict". The stored
        // value is reused unchanged, since it was already checked.
        return new ParameterInstanceSetting(parameter, value,
            ParameterProfile.lookup(universeName + "/" + profile.getName()));
    }

    /**
     * Uses the same naming rule as ParameterInstance.getName, so "any" yields just the parameter
     * name.
     */
    String getInstanceName() {
        String profileName = profile.getName();
        String parameterName = parameter.getName();
        if ("any".equals(profileName)) {
            return parameterName;
        } else {
            return profileName + "." + parameterName;
        }
    }
}
