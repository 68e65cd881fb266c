/*
 * Keeps a comparable parameter value inside two nested ranges: the constructor demands legalMin <=
 * saneMin <= default <= saneMax <= legalMax, all inclusive. checkLegality refuses values outside
 * the legal range with a checked exception. Values that are legal but outside the sane range are
 * still accepted; warnAboutInsanity later reports them by scanning every instance in the inherited
 * instances map and logging at error level. checkBounds compares the stored bounds with outer
 * limits supplied by the caller.
 */
package com.dorrolia.names.parameters.internal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RangeParameter<T extends Comparable<T>> extends Parameter<T> {

    /**
     * The logger is keyed on Parameter, so these messages appear under that class's name rather
     * than RangeParameter's.
     */
    private static final Logger LOG = LoggerFactory.getLogger(Parameter.class);

    final T legalMin;
    final T legalMax;
    final T saneMin;
    final T saneMax;
    final T increment;

    RangeParameter(String name
                    , Class<T> clazz
                    , boolean isStatic
                    , boolean isDeprecated
                    , T defaultValue
                    , T increment
                    , T legalMin
                    , T legalMax
                    , T saneMin
                    , T saneMax) throws ParameterDefinitionException {
        super(name, clazz, isStatic, isDeprecated, defaultValue);
        // Equal neighbours pass because every comparison is <=. For example 0, 1, 5, 10, 100 is
        // accepted, while a default of 11 with saneMax 10 throws ParameterDefinitionException
        // before any field is assigned.
        if (
                ! (
                        legalMin.compareTo(saneMin) <= 0
                        &&
                        saneMin.compareTo(defaultValue) <= 0
                        &&
                        defaultValue.compareTo(saneMax) <= 0
                        &&
                        saneMax.compareTo(legalMax) <= 0
                )
            ) {
            throw new ParameterDefinitionException(
                    String.format(
                            "Bad bounds in definition for parameter %s: this isn't true: %s <= %s <= %s <= %s <= %s",
                            name, legalMin, saneMin, defaultValue, saneMax, legalMax
                    )
            );
        }
        this.legalMin = legalMin;
        this.legalMax = legalMax;
        this.saneMin = saneMin;
        this.saneMax = saneMax;
        this.increment = increment;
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
        // The stored legal range must lie inside the given one: given [0, 100], a stored [1, 50]
        // passes and a stored [-1, 50] throws the unchecked RuntimeParameterException.
        if (!(legalMin.compareTo(this.legalMin) <= 0 && this.legalMax.compareTo(legalMax) <= 0)) {
            throw new RuntimeParameterException(
                    String.format(
                            "Legal bounds for parameter %s: [%s, %s] should be contained in [%s, %s]",
                            name, this.legalMin, this.legalMax, legalMin, legalMax
                    )
            );
        }
        // The same containment rule applies to the sane range, checked only after the legal range
        // has passed.
        if (!(saneMin.compareTo(this.saneMin) <= 0 && this.saneMax.compareTo(saneMax) <= 0)) {
            throw new RuntimeParameterException(
                    String.format(
                            "Sane bounds for parameter %s: [%s, %s] should be contained in [%s, %s]",
                            name, this.saneMin, this.saneMax, saneMin, saneMax
                    )
            );
        }
    }

    @Override
    void checkLegality(T value) throws ParameterValueException {
        // Null is rejected first, so neither comparison below ever receives it.
        if (value == null) {
            throw new ParameterValueException(
                    String.format("Can't set value of parameter %s to null", name)
            );
        }
        // Both ends are inclusive: a value equal to legalMin or legalMax passes.
        if (legalMin.compareTo(value) > 0) {
            throw new ParameterValueException(
                    String.format(
                            "Value for parameter %s can't be less than %s: %s"
                            , name, legalMin, value
                    )
            );
        }
        if (legalMax.compareTo(value) < 0) {
            throw new ParameterValueException(
                    String.format(
                            "Value for parameter %s can't be greater than %s: %s"
                            , name, legalMax, value
                    )
            );
        }
    }

    @Override
    void warnAboutInsanity() {
        // Sane-range violations are only logged, never thrown, so the value stays set. Because the
        // constructor guarantees saneMin <= saneMax, one value logs at most one of the two
        // messages.
        for (final ParameterInstance<T> instance : instances.values()) {
            final T value = instance.get();
            if (saneMin.compareTo(value) > 0) {
                LOG.error(String.format("Value for %s is set less than %s: %s", instance.getName(), saneMin, value));
            }
            if (saneMax.compareTo(value) < 0) {
                LOG.error(String.format("Value for %s is set greater than %s: %s", instance.getName(), saneMax, value));
            }
        }
    }
}
