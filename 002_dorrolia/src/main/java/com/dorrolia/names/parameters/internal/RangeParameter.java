/*
 * Holds a comparable value type with four bounds and a step, checked once at construction so that
 * legalMin <= saneMin <= default <= saneMax <= legalMax holds for every object built.
 * checkLegality is the hard gate: it rejects null and anything outside the legal bounds with a
 * checked exception. warnAboutInsanity is the soft check: it walks the inherited instances map and
 * only logs values outside the sane bounds. checkBounds compares this parameter's ranges with an
 * enclosing pair of ranges and throws an unchecked exception when they do not nest.
 */
package com.dorrolia.names.parameters.internal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A parameter whose values are limited by legal bounds and, more loosely, by sane bounds.
 * The bounds must satisfy legalMin &lt;= saneMin &lt;= default &lt;= saneMax &lt;= legalMax.
 * {@link #checkBounds} checks that this parameter's bounds lie within the given ones.
 * Values outside the legal bounds are rejected; values outside the sane bounds are logged.
 */
class RangeParameter<T extends Comparable<T>> extends Parameter<T> {
    private static final Logger LOG = LoggerFactory.getLogger(Parameter.class);
    final T legalMin;
    final T legalMax;
    final T saneMin;
    final T saneMax;
    /**
     * Step size; stored and returned as given, with no check against the bounds.
     */
    final T increment;

    RangeParameter(String name, Class<T> valueClass, boolean isStatic, boolean isDeprecated,
                   T defaultValue,
                   T increment,
                   T legalMin,
                   T legalMax,
                   T saneMin,
                   T saneMax)
            throws ParameterDefinitionException {
        super(name, valueClass, isStatic, isDeprecated, defaultValue);
        // All four comparisons are non-strict, so equal bounds are allowed: legal [0, 10] with
        // sane [0, 10] and default 10 passes. The fields are assigned only on success.
        if (legalMin.compareTo(saneMin) <= 0 && saneMin.compareTo(defaultValue) <= 0
                && defaultValue.compareTo(saneMax) <= 0 && saneMax.compareTo(legalMax) <= 0) {
            this.legalMin = legalMin;
            this.legalMax = legalMax;
            this.saneMin = saneMin;
            this.saneMax = saneMax;
            this.increment = increment;
        } else {
            throw new ParameterDefinitionException(String.format("Bad bounds in definition for parameter %s: this isn't true: %s <= %s <= %s <= %s <= %s",
                                                                 name, legalMin, saneMin, defaultValue, saneMax, legalMax));
        }
    }

    @Override
    public T getLegalMin() {
        return legalMin;
    }

    @Override
    public T getLegalMax() {
        return legalMax;
    }

    @Override
    public T getSaneMin() {
        return saneMin;
    }

    @Override
    public T getSaneMax() {
        return saneMax;
    }

    @Override
    public T getIncrement() {
        return increment;
    }

    @Override
    void checkBounds(T legalMin, T legalMax, T saneMin, T saneMax) {
        // Legal nesting is tested before sane nesting, so when both fail only the legal message is
        // thrown. Example: this legal range [0, 100] against a given [0, 50] fails because 100 >
        // 50.
        if (legalMin.compareTo(this.legalMin) <= 0 && this.legalMax.compareTo(legalMax) <= 0) {
            if (saneMin.compareTo(this.saneMin) <= 0 && this.saneMax.compareTo(saneMax) <= 0) {
                return;
            } else {
                throw new RuntimeException(String.format("Sane bounds for parameter %s: [%s, %s] should be contained in [%s, %s]",
                                                         name, this.saneMin, this.saneMax, saneMin, saneMax));
            }
        } else {
            throw new RuntimeException(String.format("Legal bounds for parameter %s: [%s, %s] should be contained in [%s, %s]",
                                                     name, this.legalMin, this.legalMax, legalMin, legalMax));
        }
    }

    @Override
    void checkLegality(T value) throws ParameterValueException {
        // Null is rejected first because the compareTo calls below take the value as their
        // argument.
        if (value == null) {
            throw new ParameterValueException(String.format("Can't set value of parameter %s to null", name));
        }
        // Both bounds are inclusive: with legal [1, 10], the values 1 and 10 pass while 0 and 11
        // throw.
        if (legalMin.compareTo(value) > 0) {
            throw new ParameterValueException(String.format("Value for parameter %s can't be less than %s: %s", name, legalMin, value));
        }

        if (legalMax.compareTo(value) < 0) {
            throw new ParameterValueException(String.format("Value for parameter %s can't be greater than %s: %s", name, legalMax, value));
        }
    }

    @Override
    void warnAboutInsanity() {
        // Values outside the sane range are logged at error level and kept, and nothing is thrown.
        // The constructor keeps saneMin <= saneMax, so at most one of the two messages fires per
        // instance.
        for (ParameterInstance<T> instance : instances.values()) {
            T value = instance.get();
            if (saneMin.compareTo(value) > 0) {
                LOG.error(String.format("Value for %s is set less than %s: %s", instance.getName(), saneMin, value));
            }
            if (saneMax.compareTo(value) < 0) {
                LOG.error(String.format("Value for %s is set greater than %s: %s", instance.getName(), saneMax, value));
            }
        }
    }
}
