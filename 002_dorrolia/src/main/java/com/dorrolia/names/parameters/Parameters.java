package com.dorrolia.names.parameters;

import com.dorrolia.names.parameters.internal.LanguageSet;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.rni.match.date.DateSpecBuilder;
import com.dorrolia.util.LanguageCode;

import java.util.Collection;
import java.util.Set;

/**
 * The public API for getting parameter values once parameter handling is initialized
 * (except for the Matching implementation, which has its own way of accessing parameter values).
 */
public final class Parameters {
    
    /**
     * Private constructor: this class is a holder of static methods only.
     */
    private Parameters() {
        // Do not use; only static members of class.
    }
    
    // GETTERS

    /**
     * Return the value of double parameter by name
     * @param name the name of the parameter
     * @return that value
     */
    public static double getDouble(final String name) {
        // Unboxing throws NullPointerException if the lookup yields null.
        return ParameterProfile.instanceGetValue(name, Double.class).doubleValue();
    }
    
    /**
     * Return the value of integer parameter by name
     * @param name the name of the parameter
     * @return that value
     */
    public static long getInteger(final String name) {
        // Integer parameters are held as Long; the lookup uses Long.class to match how set(String,
        // long) stores them.
        return ParameterProfile.instanceGetValue(name, Long.class).longValue();
    }
    
    /**
     * Return the value of boolean parameter by name
     * @param name the name of the parameter
     * @return that value
     */
    public static boolean getBoolean(final String name) {
        // The value is unboxed, so a null from the lookup would throw here.
        return ParameterProfile.instanceGetValue(name, Boolean.class).booleanValue();
    }
    
    /**
     * Return the value of LanguageSet parameter by name
     * @param name the name of the parameter
     * @return that value
     */
    public static Set<LanguageCode> getLanguageSet(final String name) {
        // The set is returned typed as Set, but it is the stored LanguageSet object from the
        // lookup.
        return ParameterProfile.instanceGetValue(name, LanguageSet.class);
    }
    
    /**
     * Return the value of (presumably) category parameter by name
     * @param name the name of the parameter
     * @return that value
     */
    public static String getString(final String name) {
        // Returned without unboxing, so a null result reaches the caller.
        return ParameterProfile.instanceGetValue(name, String.class);
    }
    
    /**
     * When getting a parameter whose value isn't one of the limited basic types,
     * you must specify the type of the object.
     * 
     * Note that you'll get runtime errors if you give the wrong type.
     * @param <T> the type of the value of the parameter
     * @param name the name of the parameter
     * @param type the Class of the value of the parameter
     * @return that value
     */
    public static <T> T get(final String name, final Class<T> type) {
        // The type must match the class the parameter was declared with; a mismatch fails at
        // runtime.
        return ParameterProfile.instanceGetValue(name, type);
    }
    
    
    
    // SETTERS
    
    /**
     * Setter for all the basic Parameter types.
     * @param name the parameter whose value we set
     * @param val the value that should be applied
     */
    public static void set(final String name, final double val) {
        // Boxed as Double so the stored class matches getDouble's Double.class lookup.
        ParameterProfile.instanceSetValue(name, Double.class, Double.valueOf(val));
    }
    /**
     * Setter for all the basic Parameter types.
     * @param name the parameter whose value we set
     * @param val the value that should be applied
     */
    public static void set(final String name, final long val) {
        // Boxed as Long; an int argument widens into this overload.
        ParameterProfile.instanceSetValue(name, Long.class, Long.valueOf(val));
    }
    /**
     * Setter for all the basic Parameter types.
     * @param name the parameter whose value we set
     * @param val the value that should be applied
     */
    public static void set(final String name, final boolean val) {
        ParameterProfile.instanceSetValue(name, Boolean.class, Boolean.valueOf(val));
    }
    /**
     * Setter for all the basic Parameter types.
     * @param name the parameter whose value we set
     * @param val the value that should be applied
     */
    public static void set(final String name, final Collection<LanguageCode> val) {
        // Copies the collection into a new LanguageSet, so later changes to the caller's
        // collection do not affect the parameter.
        ParameterProfile.instanceSetValue(name, LanguageSet.class, new LanguageSet(val));
    }
    /**
     * Setter for all the basic Parameter types.
     * @param name the parameter whose value we set
     * @param val the value that should be applied
     */
    public static void set(final String name, final String val) {
        // Overload resolution picks this for String arguments; a null literal would be ambiguous
        // among the reference overloads.
        ParameterProfile.instanceSetValue(name, String.class, val);
    }
    /**
     * Setter for all the basic Parameter types.
     * @param name the parameter whose value we set
     * @param val the value that should be applied
     */
    public static void set(final String name, final DateSpecBuilder.DateOrdering val) {
        ParameterProfile.instanceSetValue(name, DateSpecBuilder.DateOrdering.class, val);
    }
    
    /**
     * When setting a parameter whose value isn't one of the limited basic types,
     * you must specify the type of the object.
     * 
     * Note that you'll get runtime errors if you give the wrong type.
     * @param <T> the type of the object to set as the value of the parameter
     * @param name the parameter whose value we set
     * @param type the Class of the object to set as the value of the parameter
     * @param val the value that should be applied
     */
    public static <T> void set(final String name, final Class<T> type, final T val) {
        ParameterProfile.instanceSetValue(name, type, val);
    }
    
    /**
     * Set the parameter to hold value "undefined"
     * to signal values/algorithms that should be overridden.
     * @param name the parameter to undefine
     */
    public static void setUndefined(final String name) {
        // Undefined is a distinct state from any value, set through its own instance call.
        ParameterProfile.instanceSetUndefined(name);
    }
    
    /**
     * Set the parameter named by the first argument to have the value in the second argument,
     * casting as needed.
     * @param name parameter name
     * @param string its new value, which may need parsing
     */
    public static void parseAndSet(final String name, final String string) {
        // Unlike set, the string is parsed to the parameter's declared type by ParameterProfile.
        ParameterProfile.instanceParseAndSet(name, string);
    }
    
}
