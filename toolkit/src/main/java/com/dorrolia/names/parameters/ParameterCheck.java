package com.dorrolia.names.parameters;

import com.dorrolia.names.parameters.internal.ParameterProfile;

/**
 * The class in which to create checks of parameter values and dependencies.
 * Names code engineers may include such checks in their code
 * and have them reported in test or by the {@link ParameterProfileUtils#testAllChecks} utility.
 * Similarly, the methods and inner class herein should only be used by Names code engineers
 * when declaring and instantiating checks that we run over our parameters.
 */
public abstract class ParameterCheck {
    
    /**
     * A fairly arbitrary enum to distinguish checks that are OK
     * from those that think values should be increased or decreased
     * by some small amount (whose magnitude is determined by the parameter's
     * definition).
     */
    public static enum Remedy { OK, INCREASE, DECREASE };
    /**
     * Short aliases so subclass check() bodies can return OK, INCREASE or DECREASE without
     * qualifying the enum.
     */
    protected static final Remedy OK = Remedy.OK;
    protected static final Remedy INCREASE = Remedy.INCREASE;
    protected static final Remedy DECREASE = Remedy.DECREASE;
    
    /**
     * Name of the parameter that the check targets, and whose value we may
     * thus want to change (using increase/decrease {@link Remedy}s)
     * if the check fails.
     */
    protected final String targetName;
    
    /**
     * Names of parameters on which this check depends.
     */
    protected final String dependencyNames;
    
    /**
     * Constructor.
     * @param target the name of the target parameter
     * @param dependencies the names of the parameters on which the check depends
     */
    protected ParameterCheck(String target, String dependencies){
        this.targetName = target;
        this.dependencyNames = dependencies;
        // Registration happens in the constructor, so merely instantiating a check enrolls it;
        // "this" escapes before any subclass fields are initialized.
        ParameterProfile.addCheck(this);
    }
    
    /**
     * Constructor for checks with no dependent parameters.
     * @param target the name of the target parameter
     */
    protected ParameterCheck(String target){
        this.targetName = target;
        // An empty string, not null, marks a check with no dependencies, so getDependencyNames
        // never returns null.
        this.dependencyNames = "";
        ParameterProfile.addCheck(this);
    }
    
    /**
     * Method to override with the actual check.
     * @return OK if the check passes, or some remedy otherwise.
     * if it returns a remedy other than OK, then
     * the targetParameter's value should be
     * increased or decreased until it passes
     * or the limit of the range of legal
     * values is reached.
     */
    public abstract Remedy check();
    
    // utilities for checking
    
    /** 
     * Read the current instance value of a parameter
     * and cast it to a double.
     * @param name parameter name
     * @return the current Parameter value
     */
    protected static final double readDouble(String name) {
        // Reads through the same instance lookup as Parameters.getDouble, so a check sees values
        // that a remedy has just set.
        return ParameterProfile.instanceGetValue(name, Double.class).doubleValue();
    }
    
    /** 
     * Read the current instance value of a parameter
     * and cast it to an integer.
     * @param name parameter name
     * @return the current Parameter value
     */
    protected static final long readInteger(String name) {
        // Integer parameters are stored as Long, so the type argument must be Long.class, not
        // Integer.class.
        return ParameterProfile.instanceGetValue(name, Long.class).longValue();
    }
    
    /** 
     * Read the current instance value of a parameter
     * and cast it to a boolean.
     * @param name parameter name
     * @return the current Parameter value
     */
    protected static final boolean readBoolean(String name) {
        return ParameterProfile.instanceGetValue(name, Boolean.class).booleanValue();
    }
    
    
    /** 
     * Read the current instance value of a parameter
     * and cast it to a string.
     * @param name parameter name
     * @return the current Parameter value
     */
    protected static final String readString(String name) {
        // No unboxing here, so this may return whatever the lookup returns, including null.
        return ParameterProfile.instanceGetValue(name, String.class);
    }

        /**
     * Getter for {@link #targetName}.
     * @return targetName.
     */
    public String getTargetName() {
        return targetName;
    }

    /**
     * Getter for {@link #dependencyNames}.
     * @return dependencyNames.
     */
    public String getDependencyNames() {
        return dependencyNames;
    }

    
}
