package com.dorrolia.names.parameters.internal;

/**
 * Pairing of a profile and a parameter definition. the value is an Object for simplicity.
 */
public class ParameterInstanceSetting {
    final Parameter<?> parameter;
    final ParameterProfile profile;
    final Object value;

    /**
     * Create a setting.
     * @param profile Given profile.
     * @param parameter Given parameter.
     * @param value Given value.
     * @param <T> Inferred type.
     * @throws ParameterValueException If the value is out of range.
     */
    public <T> ParameterInstanceSetting(ParameterProfile profile, Parameter<T> parameter, T value)
            throws ParameterValueException {
        // Legality is checked at construction, so a public setting always holds a value that was
        // legal when it was built.
        parameter.checkLegality(value);
        this.parameter = parameter;
        this.profile = profile;
        this.value = value;
    }

    /**
     * Skips the legality check; it is used only to copy an already-checked value into another
     * profile.
     */
    private ParameterInstanceSetting(Parameter<?> parameter, Object value, ParameterProfile profile) {
        this.parameter = parameter;
        this.profile = profile;
        this.value = value;
    }

    /**
     * @param universeName Replacement universe.
     * @return New parameter instance with a new universe.
     * @throws ParameterLookupException If not in the default universe.
     */
    public ParameterInstanceSetting inUniverse(String universeName) throws ParameterLookupException {
        if (! profile.isInDefaultUniverse())
            throw new ParameterLookupException(String.format("Parameter instance %s already has a specified universe", getInstanceName()));
        // The new profile name is the universe, a slash, then the existing profile name; for
        // example universe u and profile p give u/p.
        return new ParameterInstanceSetting(parameter, value, ParameterProfile.lookup(universeName+'/'+profile.getName()));
    }

    String getInstanceName() {
        String profileName = profile.getName();
        String parameterName = parameter.getName();
        if ("any".equals(profileName))
            return parameterName;
        return profileName + '.' + parameterName;
    }
}
