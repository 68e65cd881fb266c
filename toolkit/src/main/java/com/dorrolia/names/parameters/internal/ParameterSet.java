package com.dorrolia.names.parameters.internal;

import com.dorrolia.rni.index.DateStringNormalizer;
import com.dorrolia.util.LanguageCode;

import java.util.Set;

/**
 * <p>Base class for typed access to the parameter values of a profile.</p>
 *
 * @see ParameterProfile#getValue
 *
 */
public abstract class ParameterSet {
    /**
     * Every getter dereferences profile, so it must be assigned before any getter runs.
     */
    protected ParameterProfile profile;

    protected ParameterSet() { }

    /**
     * Subclasses should override this if they are for setting static parameters.
     * 
     * @return true if parameter instances should all be static, false by default.
     */
    boolean isStatic() {
        // The result is passed to every profile lookup below.
        return false;
    }

    /**
     * Set up any generated parameter-based values that are not per-call.
     */
    protected abstract void setUp();

    /**
     * Get a floating-point value for a parameter with a legal range.
     * The same value is set automatically as the sane range.
     */
    protected final double getDouble(String name, double legalMin, double legalMax) {
        // For example, a legal range of 0.0 to 1.0 also becomes the sane range of 0.0 to 1.0.
        return profile.getDouble(name, isStatic(), legalMin, legalMax, legalMin, legalMax);
    }

    /**
     * Get a floating-point value for a parameter with separate legal and sane ranges.
     */
    protected final double getDouble(String name, double legalMin, double legalMax,
                                     double saneMin, double saneMax) {
        return profile.getDouble(name, isStatic(), legalMin, legalMax, saneMin, saneMax);
    }

    /**
     * Get an integer value for a parameter whose legal and sane ranges are the full int range.
     */
    protected final int getInt(String name) {
        // This downcast of defaults should be correct if the values are actually integers.
        return (int)profile.getInteger(name, isStatic(), Integer.MIN_VALUE, Integer.MAX_VALUE,
                                                         Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Get an integer value for a parameter with a legal minimum.
     * The same value is set automatically as the sane range.
     */
    protected final int getInt(String name, int legalMin) {
        // For example, getInt("n", 3) requests a legal and sane range of 3 to 2147483647. The long
        // result is narrowed to int by a cast.
        return (int)profile.getInteger(name, isStatic(), legalMin, Integer.MAX_VALUE,
                                                             legalMin, Integer.MAX_VALUE);
    }

    /**
     * Get an integer value for a parameter with a legal range.
     * The same value is set automatically as the sane range.
     */
    protected final int getInt(String name, int legalMin, int legalMax) {
        // The long result is narrowed to int by a cast.
        return (int)profile.getInteger(name, isStatic(), legalMin, legalMax, legalMin, legalMax);
    }

    /**
     * Get an integer value for a parameter with separate legal and sane ranges.
     */
    protected final int getInt(String name, int legalMin, int legalMax, int saneMin, int saneMax) {
        return (int)profile.getInteger(name, isStatic(), legalMin, legalMax, saneMin, saneMax);
    }

    /**
     * Get a long integer value for a parameter without a range restriction.
     */
    protected final long getLong(String name) {
        // No range is passed, unlike the bounded overloads. The Long result is unboxed.
        return profile.getValue(name, isStatic(), Long.class);
    }

    /**
     * Get a long integer value for a parameter with a legal minimum.
     * The same value is set automatically as the sane range.
     */
    
    protected final long getLong(String name, long legalMin) {
        // The upper bound is Long.MAX_VALUE for both the legal and the sane range.
        return profile.getInteger(name, isStatic(), legalMin, Long.MAX_VALUE, legalMin, Long.MAX_VALUE);
    }

    /**
     * Get a long integer value for a parameter with a legal range.
     * The same value is set automatically as the sane range.
     */
    protected final long getLong(String name, long legalMin, long legalMax) {
        return profile.getInteger(name, isStatic(), legalMin, legalMax, legalMin, legalMax);
    }

    /**
     * Get a long integer value for a parameter with separate legal and sane ranges.
     */
    protected final long getLong(String name, long legalMin, long legalMax, long saneMin, long saneMax) {
        return profile.getInteger(name, isStatic(), legalMin, legalMax, saneMin, saneMax);
    }

    /**
     * Get a boolean value.
     */
    protected final boolean getBoolean(String name) {
        // The Boolean result is unboxed.
        return profile.getValue(name, isStatic(), Boolean.class);
    }

    /**
     * Get a String value.
     */
    protected final String getString(String name) {
        return profile.getValue(name, isStatic(), String.class);
    }

    /**
     * Get a set of languages.
     */
    protected final Set<LanguageCode> getLanguageSet(String name) {
        // The LanguageSet value is returned through its Set<LanguageCode> type.
        return profile.getValue(name, isStatic(), LanguageSet.class);
    }

    /**
     * Get the ordering of the year, month and day in a date string.
     */
    protected final DateStringNormalizer.DateOrdering getDateOrdering(String name) {
        return profile.getValue(name, isStatic(), DateStringNormalizer.DateOrdering.class);
    }

    /**
     * Get a value of the given type.
     */
    protected final <T> T getValue(String name, Class<T> type) {
        // Unlike the typed getters, the caller chooses the value class.
        return profile.getValue(name, isStatic(), type);
    }

    /**
     * Get a Dropoff Map.
     *
     * @param name the name of the parameter whose value is a dropoffs array
     */
    protected final DropoffMap getDropoffs(String name) {
        return profile.getValue(name, isStatic(), DropoffMap.class);
    }
}
