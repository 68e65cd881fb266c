/*
 * Extends Counter with sampling: read the newest or all timestamped samples, read the value and
 * reset it, or shut it down.
 */
package com.dorrolia.net.sf.ehcache.util.counter.sampled;

import com.dorrolia.net.sf.ehcache.util.counter.Counter;

/**
 * Counters which are sampled
 *
 */
public interface SampledCounter extends Counter {
    public void shutdown();

    public TimeStampedCounterValue getMostRecentSample();

    public TimeStampedCounterValue[] getAllSampleValues();

    public long getAndReset();

}
