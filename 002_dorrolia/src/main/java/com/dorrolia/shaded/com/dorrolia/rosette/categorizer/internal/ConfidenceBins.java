/*
 * Maps a raw classifier score to a calibrated probability using per-category score bins loaded
 * from JSON. At construction, each category's bins are sorted by lower bound and frozen in an
 * immutable multimap. getCalibratedProbability then walks them to pick one bin's probability, to
 * average two neighbouring bins across a gap, or to clamp to the first or last bin.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.fasterxml.jackson.core.type.TypeReference;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import com.dorrolia.shaded.com.google.common.base.Charsets;
import com.dorrolia.shaded.com.google.common.collect.ArrayListMultimap;
import com.dorrolia.shaded.com.google.common.collect.ImmutableListMultimap;
import com.dorrolia.shaded.com.google.common.collect.ListMultimap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfidenceBins {
    private static final Logger LOG = LoggerFactory.getLogger(ConfidenceBins.class);

    private final ListMultimap<Integer, Bin> categoryToBins;

    /**
     * One score interval and its calibrated probability; ordering compares min only, so bins with
     * equal min compare as equal.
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
            return (o.min < min ? 1 : (o.min == min ? 0 : -1));
        }

        @Override
        public String toString() {
            return String.format("{min = %f, max = %f}", min, max);
        }
    }

    public ConfidenceBins(Path path)
        throws IOException {

        ObjectMapper mapper = new ObjectMapper();
        Map<Integer, List<double[]>> jsonMap;
        // The JSON is an object keyed by category number, and each value is a list of [min, max,
        // probability] arrays; entries past the third are ignored, and shorter arrays fail with an
        // index error.
        jsonMap = mapper.readValue(Files.newBufferedReader(path, Charsets.UTF_8),
                                   new TypeReference<HashMap<Integer, List<double[]>>>() { });

        ListMultimap<Integer, Bin> bins = ArrayListMultimap.create();
        for (int category : jsonMap.keySet()) {
            for (double[] bin : jsonMap.get(category)) {
                double min = bin[0];
                double max = bin[1];
                double calibratedProb = bin[2];
                bins.put(category, new Bin(min, max, calibratedProb));
            }
        }
        categoryToBins = getFinalBins(bins);
    }

    ConfidenceBins(ListMultimap<Integer, Bin> bins) {
        categoryToBins = getFinalBins(bins);
    }

    private ImmutableListMultimap<Integer, Bin> getFinalBins(ListMultimap<Integer, Bin> bins) {

        ImmutableListMultimap.Builder<Integer, Bin> builder = new ImmutableListMultimap.Builder<>();
        for (int category : bins.keySet()) {
            // Sorts the list view in place by min before copying it into the immutable builder;
            // the lookup relies on this order.
            Collections.sort(bins.get(category));
            builder.putAll(category, bins.get(category));
        }
        return builder.build();
    }

    public double getCalibratedProbability(int category, double score) {
        // An unknown category throws rather than returning a default.
        if (!categoryToBins.containsKey(category) || categoryToBins.get(category).isEmpty()) {
            LOG.debug(String.format("No bins found for category %d. Check the bins file used to instantiate this class.",
                                    category));
            throw new RosetteRuntimeException("No bins found for category. Check the bins file used to instantiate this class.");
        } else {
            List<Bin> bins = categoryToBins.get(category);
            Bin firstBin = bins.get(0);
            // Scores at or below the first bin's max, including those below its min, take the
            // first bin's probability.
            if (score <= firstBin.max) {
                return firstBin.calibratedProb;
            }
            // The default covers scores above every bin, which get the last bin's probability.
            // With bins [0,0.2,0.1], [0.3,0.5,0.4] and [0.6,1,0.9], score 0.4 gives 0.4, score
            // 0.25 falls in a gap and gives (0.1+0.4)/2 = 0.25, and score 1.5 gives 0.9.
            double calibratedProb = bins.get(bins.size() - 1).calibratedProb;
            Bin previousBin = firstBin;
            for (int i = 1; i < bins.size(); i++) {
                Bin bin = bins.get(i);
                if (score >= bin.min && score <= bin.max) {
                    calibratedProb = bin.calibratedProb;
                    break;
                } else if (score > previousBin.max && score < bin.min) {
                    calibratedProb = (previousBin.calibratedProb + bin.calibratedProb) / 2.0;
                    break;
                }
                previousBin = bin;
            }
            return calibratedProb;
        }
    }

    double getMinValue(int category) {
        // Bins are sorted by min, so this is the category's lowest bound; an unknown category
        // yields an empty list and an index error.
        return categoryToBins.get(category).get(0).min;
    }

    double getMaxValue(int category) {
        // Returns the max of the bin with the largest min.
        List<Bin> bins = categoryToBins.get(category);
        return bins.get(bins.size() - 1).max;
    }
}
