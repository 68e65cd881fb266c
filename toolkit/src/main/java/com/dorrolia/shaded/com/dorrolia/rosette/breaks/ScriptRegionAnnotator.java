/*
 * Builds an AnnotatedText whose script-region list mirrors the parallel offset and script arrays
 * returned by a DefaultScriptRegionBreaker. The minimum non-Han region length is set once, in the
 * constructor, on a single breaker that every later call reuses. Both annotate overloads run the
 * same loop. The returned text holds only the input's characters and the new regions, so the
 * AnnotatedText overload does not carry any other annotations from its input.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

import com.dorrolia.rosette.dm.AnnotatedText;
import com.dorrolia.rosette.dm.Annotator;
import com.dorrolia.rosette.dm.ListAttribute;

class ScriptRegionAnnotator implements Annotator {
    private DefaultScriptRegionBreaker breaker;

    ScriptRegionAnnotator(int minimumNonHanRegionLength) {
        this.breaker = new DefaultScriptRegionBreaker();
        breaker.setMinimumNonHanRegionLength(minimumNonHanRegionLength);
    }

    @Override
    public AnnotatedText annotate(CharSequence input) {
        ScriptRegionResults regions = breaker.locateScriptRegions(input);
        ListAttribute.Builder<com.dorrolia.rosette.dm.ScriptRegion> srListBuilder = new ListAttribute.Builder<com.dorrolia.rosette.dm.ScriptRegion>(com.dorrolia.rosette.dm.ScriptRegion.class);
        // The loop is bounded by regions.size(), not by array length, so array entries past the
        // count are never read.
        for (int x = 0; x < regions.size(); x++) {
            com.dorrolia.rosette.dm.ScriptRegion.Builder srBuilder = new com.dorrolia.rosette.dm.ScriptRegion.Builder(regions.getStartOffsets()[x],
                    regions.getEndOffsets()[x], regions.getScripts()[x]);
            srListBuilder.add(srBuilder.build());
        }
        AnnotatedText.Builder textBuilder = new AnnotatedText.Builder();
        textBuilder.data(input);
        textBuilder.scriptRegions(srListBuilder.build());
        return textBuilder.build();
    }

    @Override
    public AnnotatedText annotate(AnnotatedText input) {
        ScriptRegionResults regions = breaker.locateScriptRegions(input.getData());
        ListAttribute.Builder<com.dorrolia.rosette.dm.ScriptRegion> srListBuilder = new ListAttribute.Builder<com.dorrolia.rosette.dm.ScriptRegion>(com.dorrolia.rosette.dm.ScriptRegion.class);
        for (int x = 0; x < regions.size(); x++) {
            com.dorrolia.rosette.dm.ScriptRegion.Builder srBuilder = new com.dorrolia.rosette.dm.ScriptRegion.Builder(regions.getStartOffsets()[x],
                    regions.getEndOffsets()[x], regions.getScripts()[x]);
            srListBuilder.add(srBuilder.build());
        }
        // Like annotate(CharSequence), the result is built from the input's data alone.
        AnnotatedText.Builder textBuilder = new AnnotatedText.Builder();
        textBuilder.data(input.getData());
        textBuilder.scriptRegions(srListBuilder.build());
        return textBuilder.build();
    }
}
