package com.dorrolia.names.parameters.internal;

import com.dorrolia.names.parameters.ParameterCheck;

import java.util.HashSet;
import java.util.Set;

/**
 * A ParameterCheck together with its target parameter instance
 * and the parameter instances it depends on.
 */
class ParameterCheckInstance {
    final Set<ParameterInstance<?>> dependencies;
    /**
     * This field is not final and stays null until assigned after construction. Dependencies is a
     * set, so repeats collapse.
     */
    ParameterInstance<?> target;
    final ParameterCheck check;

    ParameterCheckInstance(ParameterCheck check) {
        this.check = check;
        this.dependencies = new HashSet<>();
    }

}
