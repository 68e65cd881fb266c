package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.fasterxml.jackson.core.type.TypeReference;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import com.dorrolia.shaded.com.google.common.collect.ArrayListMultimap;
import com.dorrolia.shaded.com.google.common.collect.ImmutableListMultimap;
import com.dorrolia.shaded.com.google.common.collect.ListMultimap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per category ordinal, holds bins sorted by min and maps a raw score to a calibrated probability.
 */
public class ConfidenceBins {
    private static final Logger LOG = LoggerFactory.getLogger(ConfidenceBins.class);

    /**
     * A bin and the calibrated probability for the values that fall in this bin.
     */
    static class Bin implements Comparable<Bin> {
        private final double min;
        private final double max;
        private final double calibratedProb;

        Bin(double min, double max, double calibratedProb) {
            this.min = min;
            this.max = max;
            this.calibratedProb = calibratedProb;
        }

        @Override
        public int compareTo(Bin o) {
            // Bins are ordered by min only. Max plays no part in the order.
            return Double.compare(min, o.min);
        }

        @Override
        public String toString() {
            return String.format("{min = %f, max = %f}", min, max);
        }
    }

    private final ListMultimap<Integer, Bin> categoryToBins;

    /**
     * Construct a calibrated probability bin from a bin file.
     * @param path model file holding the bin information
     * @throws IOException if one is raised.
     */
    public ConfidenceBins(Path path) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        // The JSON is an object keyed by category ordinal, whose values are lists of [min, max,
        // probability] arrays. Extra array entries are ignored, and arrays shorter than 3 throw.
        Map<Integer, List<double[]>> jsonMap = mapper.readValue(
                Files.newBufferedReader(path, StandardCharsets.UTF_8),
                new TypeReference<HashMap<Integer, List<double[]>>>(){});
        ListMultimap<Integer, Bin> bins = ArrayListMultimap.create();
        for (int category: jsonMap.keySet()) {
            for (double[] bin: jsonMap.get(category)) {
                double min = bin[0];
                double max = bin[1];
                double calibratedProb = bin[2];

                bins.put(category, new Bin(min, max, calibratedProb));
            }
        }

        categoryToBins = getFinalBins(bins);
    }

    /**
     * Construct calibrated probability bins from a multimap.
     * @param bins bins.
     */
    ConfidenceBins(ListMultimap<Integer, Bin> bins) {
        categoryToBins = getFinalBins(bins);
    }

    /**
     * The given multimap's lists are sorted in place, so the caller's multimap is reordered too.
     */
    private ImmutableListMultimap<Integer, Bin> getFinalBins(ListMultimap<Integer, Bin> bins) {
        ImmutableListMultimap.Builder<Integer,Bin> builder = new ImmutableListMultimap.Builder<>();
        for (int category: bins.keySet()) {
            Collections.sort(bins.get(category));
            builder.putAll(category, bins.get(category));
        }
        return builder.build();
    }

    /**
     * Return a calibrated probability for the score, given the category.
     * @param category category we are conditioning on.
     * @param score score to calibrate.
     * @return calibrated probability.
     */
    public double getCalibratedProbability(int category, double score) {
        // A category without bins is an error, not a default probability.
        if (!categoryToBins.containsKey(category) || categoryToBins.get(category).isEmpty()) {
            LOG.debug(String.format("No bins found for category %d. Check the bins file used to instantiate this class.",
                         category));
            throw new RosetteRuntimeException("No bins found for category. Check the bins file used to instantiate this class.");
        }

        List<Bin> bins = categoryToBins.get(category);
        Bin previousBin = bins.get(0); // there is at least one bin for the category
        // Any score up to the first bin's max, including scores below its min, takes the first
        // bin's probability.
        if (score <= previousBin.max) {
            return previousBin.calibratedProb;
        }

        // This is the default for scores above every bin's max.
        double calibratedProb = bins.get(bins.size() - 1).calibratedProb; // last bin
        for (int i = 1; i < bins.size(); ++i) {
            Bin bin = bins.get(i);

            // falls within a bin range
            if (score >= bin.min && score <= bin.max) {
                calibratedProb = bin.calibratedProb;
                break;
            }

            // falls between two bins, set the calibrated probability to the average of the two
            if (score > previousBin.max && score < bin.min) {
                // Example: bins [0,1] with 0.2 and [2,3] with 0.6. A score of 1.5 falls in the gap
                // and gets 0.4.
                calibratedProb = (previousBin.calibratedProb + bin.calibratedProb) / 2;
                break;
            }
            previousBin = bin;
        }

        return calibratedProb;
    }

    /**
     * @param category category id
     * @return the min of the range of the first bin
     */
    double getMinValue(int category) {
        // The category must have bins, otherwise get(0) throws IndexOutOfBoundsException.
        return categoryToBins.get(category).get(0).min;
    }

    /**
     * @param category category id
     * @return the max of the range of the last bin
     */
    double getMaxValue(int category) {
        List<Bin> bins = categoryToBins.get(category);
        return bins.get(bins.size() - 1).max;
    }
}
