package com.dorrolia.names.parameters.internal;

import com.dorrolia.names.parameters.ParameterCheck;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A combination of a profile and a parameter. Also where one would hang state around a
 * parameter in a profile. At the moment, that's just the current value.
 * @param <T> The same type as the parameter type.
 */
public final class ParameterInstance<T> {
    /**
     * Orders instances so the ones that more others depend on come first, with parameter and then
     * profile name as tiebreakers to make the order total.
     */
    static final Comparator<ParameterInstance<?>> COMPARE = new Comparator<ParameterInstance<?>>() {
        @Override
        public int compare(ParameterInstance<?> first, ParameterInstance<?> second) {
            int rv;
            // First: the size of the dependent set; instances with more dependents sort earlier.
            rv = second.dependents.size() - first.dependents.size();
            if (rv != 0) {
                return rv;
            }
            // Second: parameter name.
            rv = first.parameter.getName().compareTo(second.parameter.getName());
            if (rv != 0) {
                return rv;
            }
            // Third: profile name.
            rv = first.profile.getName().compareTo(second.profile.getName());
            return rv;
        }
    };
    private static final Logger LOG = LoggerFactory.getLogger(Parameter.class);
    final Collection<ParameterCheck> checks;
    final Set<ParameterInstance<?>> dependents;
    final ParameterProfile profile;
    final Parameter<T> parameter;

    /**
     * Flag use by the checker code. If true, must run check.
     */
    boolean needToRunChecks;
    /**
     * Set to true whenever the value is set.
     */
    boolean altered;
    private T value;

    /**
     * @param profile      Parameter profile.
     * @param parameter Parameter.
     */
    ParameterInstance(ParameterProfile profile, Parameter<T> parameter) {
        this.profile = profile;
        this.parameter = parameter;
        // New instances start at the parameter's default value, not at null.
        this.value = parameter.defaultValue;
        checks = new ArrayList<ParameterCheck>();
        dependents = new HashSet<ParameterInstance<?>>();
    }

    T get() {
        return this.value;
    }

    /**
     * WARNING: This does not run the dependent checks and may break things!
     * Users mostly want {@link #set(Object)} or {@link #parseAndSet(String)}.
     * @param newValue New value.
     * @throws com.dorrolia.names.parameters.internal.ParameterValueException For an illegal value.
     */
    void setUncleanly(T newValue) throws ParameterValueException {
        /**
         * For disallowing setting static parameters in non-static profiles, and warning on deprecated parameters.
         */
        if (! profile.isStatic()) {
            // We are in a dynamic profile
            if (parameter.isStatic)
                throw new ParameterValueException(String.format("Value for static parameter %s cannot be set in non-static profile: %s", parameter.getName(), profile.getName()));

            if (parameter.isDeprecated)
                LOG.warn("Deprecated parameter {} is set in profile {}", parameter.getName(), profile.getName());
        }

        // The legality check runs before assignment, so an illegal value leaves the previous value
        // in place.
        parameter.checkLegality(newValue);
        this.value = newValue;
        altered = true;
    }

    /** WARNING: This does not run the dependent checks and may break things!
     * Casts the value to the parameter type and sets it.
     * @param newValue the unchecked value.
     * @throws ParameterValueException on bad value.
     */
    void checkAndSetUncleanly(Object newValue) throws ParameterValueException {
        // A value of the wrong type makes cast throw ClassCastException rather than
        // ParameterValueException.
        setUncleanly(parameter.type.cast(newValue));
    }

    /**
     * Set parameter value and adjust dependents.
     * @param newValue The new value.
     * @throws com.dorrolia.names.parameters.internal.ParameterValueException For an illegal value.
     */
    void set(T newValue) throws ParameterValueException {
        setUncleanly(newValue);
        // Recomputes checks across all profiles after every single set, so batch updates should
        // use the unclean setters and call setUpAll once.
        ParameterProfile.setUpAll();
    }

    /**
     * Parse from a string and set.
     * @param string The new value.
     * @throws ParameterException For either an illegal value or a Java exception when parsing the string.
     */
    void parseAndSet(String string) throws ParameterException {
        set(ParameterUtils.stringToValue(parameter.type, string));
    }

    /**
     * Returns true only when a remedy changed this instance, in which case its dependents are
     * flagged for checking again.
     */
    boolean runChecks() {
        if (! needToRunChecks)
            return false;
        ParameterProfile.report("Checking %s", getName());
        ParameterCheck.Remedy taken = ParameterCheck.Remedy.OK;
        while (true) {
            ParameterCheck check = null;
            ParameterCheck.Remedy needed = ParameterCheck.Remedy.OK;
            // Only the first failing check is handled in each pass; the loop repeats until every
            // check reports OK.
            for (ParameterCheck c : checks)  {
                needed = c.check();
                if (needed != ParameterCheck.Remedy.OK) {
                    check = c;
                    break;
                }
            }
            if (needed == ParameterCheck.Remedy.OK) {
                needToRunChecks = false;
                if (taken != ParameterCheck.Remedy.OK) {
                    for (ParameterInstance<?> dependent: dependents)
                        dependent.needToRunChecks = true;
                    return true;
                }
                return false;
            }
            // Once a remedy has been applied, every later failure must ask for the same remedy; a
            // different one aborts to avoid oscillating.
            if (taken != ParameterCheck.Remedy.OK  &&  needed != taken)
                throw new RuntimeException("Checks for "+this+" failed with conflicting remedies.");
            ParameterProfile.report("Must %s %s", needed, getName());
            try {
                parameter.applyRemedy(this, check, needed);
                taken = needed;
            } catch (ParameterValueException e) {
                throw new RuntimeException("Check for "+this+" attempted to set an illegal value.");
            }
            // Loop back and see if you've fixed the problem.
        }
    }

    public ParameterProfile getProfile() {
        return profile;
    }

    public Parameter<T> getParameter() {
        return parameter;
    }

    /**
     * @return A unique name for this instance.
     */
    public String getName() {
        String profileName = profile.getName();
        String parameterName = parameter.getName();
        // The "any" profile is left out of the name, so a.b is profile a and parameter b, while a
        // bare name means profile "any".
        if ("any".equals(profileName))
            return parameterName;
        return profileName + '.' + parameterName;
    }

    @Override
    public String toString() {
        return "[Instance " + getName() + "]";
    }
}
