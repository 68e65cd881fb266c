/*
 * Static access to parameter values by name, where every method forwards to ParameterProfile
 * together with the Java class that identifies the value's type. The typed getters and setters
 * cover Double, Long, Boolean, LanguageSet, DropoffMap, String and a date ordering, and the
 * generic get and set accept any class. Nothing is stored here, and the private constructor
 * prevents instances.
 */
package com.dorrolia.names.parameters;

import com.dorrolia.names.parameters.internal.DropoffMap;
import com.dorrolia.names.parameters.internal.LanguageSet;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.rni.index.DateStringNormalizer;
import com.dorrolia.util.LanguageCode;

import java.util.Collection;
import java.util.Set;

/**
 * The one-stop location for all necessary interaction with Name Matching Parameters.
 * <p>
 * @see ParameterCheck
 * @see ParameterProfile
 * @see ParameterProfileUtils
 */
public final class Parameters {

    private Parameters() {}

    /**
     * The result is unboxed to a primitive, so a null from the lookup would throw
     * NullPointerException here, as in getInteger and getBoolean.
     */
    public static double getDouble(String name) {
        return ParameterProfile.instanceGetValue(name, Double.class);
    }

    /**
     * Integer parameters are keyed by Long.class, so a lookup made under Integer.class would name
     * a different type.
     */
    public static long getInteger(String name) {
        return ParameterProfile.instanceGetValue(name, Long.class);
    }

    public static boolean getBoolean(String name) {
        return ParameterProfile.instanceGetValue(name, Boolean.class);
    }

    /**
     * The stored LanguageSet does not override add, so adding to the returned set throws
     * UnsupportedOperationException.
     */
    public static Set<LanguageCode> getLanguageSet(String name) {
        return ParameterProfile.instanceGetValue(name, LanguageSet.class);
    }

    public static DropoffMap getDropoff(String name) {
        return ParameterProfile.instanceGetValue(name, DropoffMap.class);
    }

    public static String getString(String name) {
        return ParameterProfile.instanceGetValue(name, String.class);
    }

    public static <T> T get(String name, Class<T> type) {
        return ParameterProfile.instanceGetValue(name, type);
    }

    /**
     * Overload choice decides the stored type: set(name, 3) picks the long overload and stores a
     * Long, while set(name, 3.0) stores a Double.
     */
    public static void set(String name, double val) {
        ParameterProfile.instanceSetValue(name, Double.class, val);
    }

    public static void set(String name, long val) {
        ParameterProfile.instanceSetValue(name, Long.class, val);
    }

    public static void set(String name, boolean val) {
        ParameterProfile.instanceSetValue(name, Boolean.class, val);
    }

    /**
     * The collection is copied into a new LanguageSet, so later changes to val do not reach the
     * stored value.
     */
    public static void set(String name, Collection<LanguageCode> val) {
        ParameterProfile.instanceSetValue(name, LanguageSet.class, new LanguageSet(val));
    }

    public static void set(String name, DropoffMap val) {
        ParameterProfile.instanceSetValue(name, DropoffMap.class, val);
    }

    public static void set(String name, String val) {
        ParameterProfile.instanceSetValue(name, String.class, val);
    }

    public static void set(String name, DateStringNormalizer.DateOrdering val) {
        ParameterProfile.instanceSetValue(name, DateStringNormalizer.DateOrdering.class, val);
    }

    /**
     * The caller's class picks the type key, so it should match the class that the getters use for
     * the same parameter.
     */
    public static <T> void set(String name, Class<T> type, T val) {
        ParameterProfile.instanceSetValue(name, type, val);
    }

    public static void setUndefined(String name) {
        ParameterProfile.instanceSetUndefined(name);
    }

    /**
     * Parses the specified value and sets it as the parameter value.
     * @param name parameter name
     * @param string value to be converted to parameter value
     */
    public static void parseAndSet(String name, String string) {
        // Converting the text to a typed value happens in ParameterProfile according to the
        // parameter's definition.
        ParameterProfile.instanceParseAndSet(name, string);
    }
}
