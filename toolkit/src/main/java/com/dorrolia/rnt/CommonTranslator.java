/*
 * Base for translators that holds the shared settings: result limit, minimum confidence and gm
 * threshold, each with a plain getter and setter. close does nothing, and no options are
 * supported. Fields are protected and unsynchronized, and the setters store values without range
 * checks.
 */
package com.dorrolia.rnt;

import com.dorrolia.rnt.options.Option;

import java.util.ArrayList;
import java.util.List;

/**
 * A CommonTranslator class provides default maximumResults, minimumConfidence,
 * Options properties, and maximumResults, minimumConfidence setters and getters.
 */
abstract class CommonTranslator implements ITranslator {
    /**
     * 0x4000 is 16384 results.
     */
    public static final int DEFAULT_MAXIMUM_RESULTS = 0x4000;
    protected int maximumResults = DEFAULT_MAXIMUM_RESULTS;
    protected static final double DEFAULT_GM_THRESHOLD = 0.001;
    protected double gmThreshold;
    protected double minimumConfidence;

    CommonTranslator() {
        // New instances start with gmThreshold 0.001 and minimumConfidence 0.0.
        gmThreshold = DEFAULT_GM_THRESHOLD;
        minimumConfidence = 0.0;
    }

    @Override
    public void close() {
    }

    /**
     * This translator has no options.
     */
    @Override
    public <T extends Option<?>> T getOption(Class<T> optionKey) throws NameTranslatorInvalidOption { // NOPMD
        // getOption and setOption always throw, and getSupportedOptions reports an empty list. A
        // subclass that adds options must override all three together so they stay consistent.
        throw new NameTranslatorInvalidOption("This translator implements no options.");
    }

    /**
     * This translator has no options.
     */
    @Override
    public <T extends Option<?>> void setOption(T optionValue) throws NameTranslatorInvalidOption { // NOPMD UnusedFormalParameters
        throw new NameTranslatorInvalidOption("This translator implements no options.");
    }

    /**
     * This translator has no options.
     */
    @Override
    public List<Class<?>> getSupportedOptions() {
        // A new empty list on each call, so callers may change it without affecting anything else.
        return new ArrayList<>();
    }

    @Override
    public int getMaximumResults() {
        return maximumResults;
    }

    @Override
    public void setMaximumResults(int maximumResults) {
        // Stored as given: zero or negative values are not rejected here.
        this.maximumResults = maximumResults;
    }

    public double getGmThreshold() {
        return gmThreshold;
    }

    public void setGmThreshold(double gmThreshold) {
        this.gmThreshold = gmThreshold;
    }

    @Override
    public double getMinimumConfidence() {
        return minimumConfidence;
    }

    @Override
    public void setMinimumConfidence(double mimumumConfidence) {
        this.minimumConfidence = mimumumConfidence;
    }
}
