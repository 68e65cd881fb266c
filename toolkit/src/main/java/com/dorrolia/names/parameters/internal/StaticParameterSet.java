package com.dorrolia.names.parameters.internal;

/**
 * Base class for parameter sets that are static.
 */
public abstract class StaticParameterSet extends ParameterSet {
    @Override
    boolean isStatic() {
        return true;
    }
}
