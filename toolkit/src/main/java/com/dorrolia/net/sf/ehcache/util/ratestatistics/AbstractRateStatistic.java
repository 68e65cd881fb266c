package com.dorrolia.net.sf.ehcache.util.ratestatistics;

import java.util.concurrent.TimeUnit;

/**
 * Parent RateStatistic, providing event rate smoothing functionality
 *
 */
abstract class AbstractRateStatistic implements RateStatistic {

    /**
     * The time period, in nanoseconds, over which events are averaged to determine events per second rate.
     */
    private final long rateAveragePeriod;

    /**
     * @param rateAveragePeriod the time period, in {@code rateAverageTimeUnit}s, over which events are averaged to
     *                          determine events per second rate
     * @param rateAverageTimeUnit the {@code TimeUnit} for {@code rateAveragePeriod}
     */
    AbstractRateStatistic(long rateAveragePeriod, TimeUnit rateAverageTimeUnit) {
        // Stored in nanoseconds so it compares directly with the nanosecond timestamps used in
        // alpha(). For example, 5 SECONDS is stored as 5,000,000,000.
        this.rateAveragePeriod = rateAverageTimeUnit.toNanos(rateAveragePeriod);
    }


    /**
     * Get the configured rate average period.
     * The time period, in nanoseconds, over which events are averaged to determine events per second rate.
     *
     * @return the configured rate average period.
     */
    long getRateAveragePeriod() {
        return rateAveragePeriod;
    }

    /**
     * Iterate average with exponential smoothing: average[N+1] = {current value} * alpha + average[N] * (1-alpha).
     * Alpha = 1 - exp( - (t(N+1) - t(N))/rateAveragePeriod )
     *
     * @param current currentValue.
     * @param currentTime current Time (in nanoseconds).
     * @param oldAverage old average (N) (NaN if no previous average).
     * @param oldAverageTime timestamp of old average (N) (in nanoseconds) (ignored if old average NaN).
     * @return the new average (N+1).
     */
    float iterateMovingAverage(float current, long currentTime, float oldAverage, long oldAverageTime) {
        // A zero period would divide by zero in alpha(). A NaN old average means there is no
        // earlier value, so the current value starts the series.
        if (rateAveragePeriod == 0 || Float.isNaN(oldAverage)) {
            return current;
        }
        float alpha = (float) alpha(currentTime, oldAverageTime);
        return (alpha * current) + ((1 - alpha) * oldAverage);
    }

    /**
     * calculate and return alpha.
     *
     * @param now time now.
     * @param then time then (last in average).
     * @return alpha.
     */
    private double alpha(long now, long then) {
        // expm1 keeps precision when the elapsed time is small compared with the period. For
        // example, an elapsed time equal to the period gives alpha = 1 - e^-1, about 0.632. Zero
        // elapsed time gives 0, which leaves the old average unchanged.
        return -Math.expm1(-((double) (now - then) / getRateAveragePeriod()));
    }

}
