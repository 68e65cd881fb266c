package com.dorrolia.net.sf.ehcache.util.counter.sampled;

/**
 * A counter suitable for describing a rate, perhaps with different units.
 *
 */
public interface SampledRateCounter extends SampledCounter {
    /**
     * The rate is kept as a separate numerator and denominator, and each call changes both.
     */
    public void increment(long numerator, long denominator);

    public void decrement(long numerator, long denominator);

    public void setValue(long numerator, long denominator);

    public void setNumeratorValue(long numerator);

    public void setDenominatorValue(long denominator);

}
