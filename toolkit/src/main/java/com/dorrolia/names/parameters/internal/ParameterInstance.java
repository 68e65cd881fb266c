/*
 * Holds the current value of one parameter in one profile, along with the checks and dependent
 * instances used to reconcile values. setUncleanly validates and stores a value without further
 * work, while set also triggers ParameterProfile.setUpAll. runChecks applies remedies until every
 * check passes, then flags dependent instances for re-checking. COMPARE orders instances by how
 * many dependents they have, breaking ties by name.
 */
package com.dorrolia.names.parameters.internal;

import com.dorrolia.names.parameters.ParameterCheck;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ParameterInstance<T> {
    /**
     * Orders by dependents count, largest first, then by parameter name, then by profile name.
     * Example: an instance with 3 dependents sorts before one with 1; two with 2 dependents sort
     * by parameter name.
     */
    static final Comparator<ParameterInstance<?>> COMPARE = new Comparator<ParameterInstance<?>>() {
            @Override
            public int compare(ParameterInstance<?> first, ParameterInstance<?> second) {
                /*
                 * Sort by number of dependent instances, most first,
                 * then by parameter and profile name to make the order consistent.
                 */
                int rv = second.dependents.size() - first.dependents.size();
                if (rv != 0) {
                    return rv;
                } else {
                    rv = first.parameter.getName().compareTo(second.parameter.getName());
                    if (rv != 0) {
                        return rv;
                    } else {
                        rv = first.profile.getName().compareTo(second.profile.getName());
                        return rv;
                    }
                }
            }
        };
    private static final Logger LOG = LoggerFactory.getLogger(Parameter.class);

    final Collection<ParameterCheck> checks;
    /**
     * Instances whose needToRunChecks is set whenever a remedy changes this instance.
     */
    final Set<ParameterInstance<?>> dependents;
    final ParameterProfile profile;
    final Parameter<T> parameter;
    boolean needToRunChecks;
    /**
     * Set on every successful setUncleanly.
     */
    boolean altered;
    private T value;

    ParameterInstance(ParameterProfile profile, Parameter<T> parameter) {
        this.profile = profile;
        this.parameter = parameter;
        // Every instance starts at the parameter's default value.
        value = parameter.defaultValue;
        checks = new ArrayList<>();
        dependents = new HashSet<>();
    }

    T get() {
        return value;
    }

    /**
     * In a non-static profile, a static parameter is refused and a deprecated one only logs a
     * warning. In a static profile both are allowed. Legality is checked before assignment, so a
     * rejected value leaves the old one in place.
     */
    void setUncleanly(T newValue) throws ParameterValueException {
        if (!profile.isStatic()) {
            if (parameter.isStatic) {
                throw new ParameterValueException(String.format("Value for static parameter %s cannot be set in non-static profile: %s", parameter.getName(), profile.getName()));
            } else if (parameter.isDeprecated) {
                LOG.warn("Deprecated parameter {} is set in profile {}", parameter.getName(), profile.getName());
            }
        }
        parameter.checkLegality(newValue);
        value = newValue;
        altered = true;
    }

    void checkAndSetUncleanly(Object newValue) throws ParameterValueException {
        // Class.cast throws ClassCastException, not ParameterValueException, when the object is of
        // the wrong type.
        setUncleanly(parameter.type.cast(newValue));
    }

    /**
     * Unlike setUncleanly, every change made through here reruns setUpAll.
     */
    void set(T newValue) throws ParameterValueException {
        setUncleanly(newValue);
        ParameterProfile.setUpAll();
    }

    /**
     * Parses the text into the parameter's declared type before setting it.
     */
    void parseAndSet(String string) throws ParameterException {
        set(ParameterUtils.stringToValue(parameter.type, string));
    }

    /**
     * Returns true only if at least one remedy was applied. Each pass finds the first failing
     * check in list order and applies its remedy. Every later remedy must equal the first one
     * taken, or the run fails. Example: pass 1 needs remedy R and applies it; if pass 2 finds all
     * checks OK, dependents are flagged and true is returned; if pass 2 needs S ≠ R, it throws.
     */
    boolean runChecks() {
        if (!needToRunChecks) {
            return false;
        }
        ParameterProfile.report("Checking %s", getName());
        ParameterCheck.Remedy
            taken = ParameterCheck.Remedy.OK,
            needed;
        // Each iteration, choose a check requiring a non-OK remedy and apply it.
        // Repeat until every check passes.
        for (;;) {
            ParameterCheck
                check = null;
            // Reset each pass, so an empty checks list ends at once with OK.
            needed = ParameterCheck.Remedy.OK;
            for (ParameterCheck c : checks) {
                needed = c.check();
                if (needed != ParameterCheck.Remedy.OK) {
                    check = c;
                    break;
                }
            }
            if (needed == ParameterCheck.Remedy.OK) {
                needToRunChecks = false;
                if (taken != ParameterCheck.Remedy.OK) {
                    /*
                     * A remedy was applied: mark dependents for re-checking and return true.
                     */
                    for (ParameterInstance<?> dependent : dependents) {
                        dependent.needToRunChecks = true;
                    }
                    return true;
                } else {
                    return false;
                }
            }
            if ((taken != ParameterCheck.Remedy.OK) && (needed != taken)) {
                throw new RuntimeParameterException("Checks for " + this + " failed with conflicting remedies.");
            }
            ParameterProfile.report("Must %s %s", needed, getName());
            try {
                parameter.applyRemedy(this, check, needed);
                // Remembered so that later passes can detect a conflicting remedy.
                taken = needed;
            } catch (ParameterValueException e) {
                throw new RuntimeParameterException("Check for " + this + " attempted to set an illegal value.");
            }
        }
    }

    /*************************** utility methods ***************************/

    public ParameterProfile getProfile() {
        return profile;
    }

    public Parameter<T> getParameter() {
        return parameter;
    }

    /**
     * The profile name is left out for the profile "any". Example: profile "strict" and parameter
     * "x" give "strict.x", while profile "any" gives "x".
     */
    public String getName() {
        String profileName = profile.getName();
        String parameterName = parameter.getName();
        if ("any".equals(profileName)) {
            return parameterName;
        } else {
            return profileName + "." + parameterName;
        }
    }

    @Override
    public String toString() {
        return "[Instance " + getName() + "]";
    }
}
