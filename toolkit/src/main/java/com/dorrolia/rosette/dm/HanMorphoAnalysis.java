package com.dorrolia.rosette.dm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Analysis of a Chinese or Japanese token, which may also carry readings (e.g. pinyin).
 */
public final class HanMorphoAnalysis extends MorphoAnalysis {
    private final List<String> readings;

    private HanMorphoAnalysis(Builder builder) {
        super(builder);
        this.readings = builder.readings == null
                ? null : Collections.unmodifiableList(new ArrayList<>(builder.readings));
    }

    /**
     * @return the readings, or null when none were given.
     */
    public List<String> getReadings() {
        return readings;
    }

    /**
     * Builds a {@link HanMorphoAnalysis}.
     */
    public static class Builder extends MorphoAnalysis.Builder<HanMorphoAnalysis, Builder> {
        private List<String> readings;

        public Builder() {
        }

        /**
         * Starts from a copy of every field of the analysis.
         */
        public Builder(HanMorphoAnalysis analysis) {
            super(analysis);
            this.readings = analysis.readings == null ? null : new ArrayList<>(analysis.readings);
        }

        public Builder addReading(String reading) {
            if (readings == null) {
                readings = new ArrayList<>();
            }
            readings.add(reading);
            return this;
        }

        @Override
        public HanMorphoAnalysis build() {
            return new HanMorphoAnalysis(this);
        }
    }
}
