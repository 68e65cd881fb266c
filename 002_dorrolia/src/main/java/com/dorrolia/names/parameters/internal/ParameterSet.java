/*
 * Gives subclasses typed getters for named parameters, each forwarding the name, this set's static
 * flag and optional legal and sane bounds to the profile field. That field must be non-null when
 * any getter runs, since every getter dereferences it.
 */
package com.dorrolia.names.parameters.internal;

import com.dorrolia.rni.match.date.DateSpecBuilder;
import com.dorrolia.util.LanguageCode;

import java.util.Set;

/**
 * Multiple related parameters accessed together.
 */
public abstract class ParameterSet {
    /**
     * The profile object the parameter are read from.
     */
    protected ParameterProfile profile;

    protected ParameterSet() {}

    /**
     * Each typed getter passes this flag to the profile; being package-private, it can be
     * overridden only by subclasses in this package.
     */
    boolean isStatic() {
        return false;
    }

    /**
     * Code all field initialization and calls to the typed getters here.
     */
    protected abstract void setUp();

    /**
     * With only legal bounds given, the same bounds are passed again as the sane bounds, so the
     * two ranges coincide.
     */
    protected final double getDouble(String shortName, double legalMin, double legalMax) {
        return profile.getDouble(shortName, isStatic(), legalMin, legalMax, legalMin, legalMax);
    }

    protected final double getDouble(String shortName, double legalMin, double legalMax,
            double saneMin, double saneMax) {
        return profile.getDouble(shortName, isStatic(), legalMin, legalMax, saneMin, saneMax);
    }

    /**
     * With no bounds, the full int range is used for both ranges, and the result is narrowed to
     * int by the cast.
     */
    protected final int getInt(String shortName) {
        return (int) profile.getInteger(shortName, isStatic(), Integer.MIN_VALUE, Integer.MAX_VALUE,
                Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Only a lower bound is given, so the upper legal and sane limits default to
     * Integer.MAX_VALUE.
     */
    protected final int getInt(String shortName, int legalMin) {
        return (int) profile.getInteger(shortName, isStatic(), legalMin, Integer.MAX_VALUE,
                legalMin, Integer.MAX_VALUE);
    }

    protected final int getInt(String shortName, int legalMin, int legalMax) {
        return (int) profile.getInteger(shortName, isStatic(), legalMin, legalMax, legalMin, legalMax);
    }

    protected final int getInt(String shortName, int legalMin, int legalMax, int saneMin, int saneMax) {
        return (int) profile.getInteger(shortName, isStatic(), legalMin, legalMax, saneMin, saneMax);
    }

    /**
     * Unlike the other long getters, this reads through getValue with Long.class, so no bounds
     * reach the profile; a null result would throw NullPointerException when unboxed.
     */
    protected final long getLong(String shortName) {
        return profile.getValue(shortName, isStatic(), Long.class);
    }

    protected final long getLong(String shortName, long legalMin) {
        return profile.getInteger(shortName, isStatic(), legalMin, Long.MAX_VALUE,
                legalMin, Long.MAX_VALUE);
    }

    protected final long getLong(String shortName, long legalMin, long legalMax) {
        return profile.getInteger(shortName, isStatic(), legalMin, legalMax, legalMin, legalMax);
    }

    protected final long getLong(String shortName, long legalMin, long legalMax, long saneMin, long saneMax) {
        return profile.getInteger(shortName, isStatic(), legalMin, legalMax, saneMin, saneMax);
    }

    /**
     * The Boolean result is unboxed, so a null from the profile would throw NullPointerException.
     */
    protected final boolean getBoolean(String shortName) {
        return profile.getValue(shortName, isStatic(), Boolean.class);
    }

    protected final String getString(String shortName) {
        return profile.getValue(shortName, isStatic(), String.class);
    }

    /**
     * The value is requested as LanguageSet and returned as a Set of LanguageCode, which compiles
     * only because LanguageSet is such a set.
     */
    protected final Set<LanguageCode> getLanguageSet(String shortName) {
        return profile.getValue(shortName, isStatic(), LanguageSet.class);
    }

    protected final DateSpecBuilder.DateOrdering getDateOrdering(String shortName) {
        return profile.getValue(shortName, isStatic(), DateSpecBuilder.DateOrdering.class);
    }

    protected final <T> T getValue(String shortName, Class<T> type) {
        return profile.getValue(shortName, isStatic(), type);
    }
}
