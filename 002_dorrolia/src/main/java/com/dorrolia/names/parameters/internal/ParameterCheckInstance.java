package com.dorrolia.names.parameters.internal;

import com.dorrolia.names.parameters.ParameterCheck;

import java.util.HashSet;
import java.util.Set;

/**
 * An instantiation of a {@link ParameterCheck} for the
 * the target and dependencies (if any) applicable at
 * a specified {@link ParameterProfile}.
 */
class ParameterCheckInstance { //not generic, holds ParameterInstance<?>

    /**
     * Dependencies of the check.  If the value
     * of any parameter that's a dependency is
     * changed, then the check needs to be rerun.
     */
    final Set<ParameterInstance<?>> dependencies;

    /**
     * The target of the check -- the parameter
     * that we're allowed to alter automatically,
     * if a check at the relevant profile fails.
     */
    ParameterInstance<?> target;

    /**
     * A reference to the actual check.
     */
    final ParameterCheck check;

    /**
     * Constructor.
     * @param check the ParameterCheck to instantiate
     */
    ParameterCheckInstance(final ParameterCheck check) {
        // Target is set later, after dependencies are resolved for a profile; only check and the
        // set are fixed here.
        this.check = check;
        this.dependencies = new HashSet<>();
    }

}
