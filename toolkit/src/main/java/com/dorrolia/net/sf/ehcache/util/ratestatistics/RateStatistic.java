package com.dorrolia.net.sf.ehcache.util.ratestatistics;

/**
 * Statistic for measuring the rate of events.
 *
 */
public interface RateStatistic {


    /**
     * Records one occurrence, which feeds both getCount and getRate.
     */
    public void event();

    public long getCount();

    public float getRate();

}
