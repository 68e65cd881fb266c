package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;
import com.dorrolia.util.ISO15924;

import java.util.HashMap;
import java.util.Map;

/**
 * A sentence may have multiple script regions in it. Divide the sentence into regions and
 * break each component with a specialist. Scripts without a breaker of their own go to
 * the Zyyy breaker, as a failsafe.
 */
public class MultiScriptWordBreaker extends AbstractBufferWordBreaker {
    private Map<ISO15924, BufferWordBreaker> breakers = new HashMap<>();
    private ScriptRegionBreaker scriptRegionBreaker;

    @Override
    public void getWordBreaks(char[] data, int startOffset, int length, int[] sentenceBreaks, int sentenceBreakCount,
                              WordBreakResults results) {
        // Sentence breaks are end offsets; each sentence runs from the previous break.
        int currentSentenceStart = startOffset;
        for (int sx = 0; sx < sentenceBreakCount; sx++) {
            ScriptRegionResults scriptResults = scriptRegionBreaker.locateScriptRegions(data, currentSentenceStart, sentenceBreaks[sx]);
            // must break the sentence into regions, and break by region.
            int[] starts = scriptResults.getStartOffsets();
            int[] ends = scriptResults.getEndOffsets();
            ISO15924[] scripts = scriptResults.getScripts();
            for (int rx = 0; rx < scriptResults.size(); rx++) {
                ISO15924 script = scripts[rx];
                BufferWordBreaker thisBreaker = breakers.get(script);
                // Scripts without their own breaker fall back to Zyyy. If that is also missing,
                // the message names the original script.
                if (thisBreaker == null) {
                    // failsafe
                    script = ISO15924.Zyyy;
                    thisBreaker = breakers.get(script);
                }
                if (thisBreaker == null) {
                    throw new NoWordBreakerForScript("No word breaker configured for script " + scripts[rx].englishName());
                }
                WordBreakResults thisResultSet = new WordBreakResults(sentenceBreaks[sx] - currentSentenceStart);
                // Each region is broken as a single sentence that ends at the region's end.
                thisBreaker.getWordBreaks(data, starts[rx], ends[rx] - starts[rx], new int[]{ends[rx]}, 1, thisResultSet);
                // append this region's tokens to the combined results.
                appendWordBreakResults(results, thisResultSet, rx == scriptResults.size() - 1);
            }
            currentSentenceStart = sentenceBreaks[sx];
        }
    }

    /**
     * Sentence offsets are positions in the token list. Only the last region of a sentence adds
     * one, shifted by the tokens already in results.
     */
    private static void appendWordBreakResults(WordBreakResults results, WordBreakResults thisResultSet, boolean last) {
        // on the last result, add a sentence break with the correct offset.
        if (last) {
            // Runs before this region's tokens are appended, so the existing word count is the
            // shift.
            results.addSentence(thisResultSet.getSentenceOffsets()[0] + results.getWordCount());
        }
        int[] starts = thisResultSet.getStartOffsets();
        int[] ends = thisResultSet.getEndOffsets();
        Analysis[] analyses = thisResultSet.getAnalyses();
        for (int x = 0; x < thisResultSet.getWordCount(); x++) {
            results.addToken(starts[x], ends[x], analyses[x]);
        }
    }

    /**
     * Set the map of script to break iterator. Passed by reference.
     *
     * @param breakers map.
     */
    public void setBreakers(Map<ISO15924, BufferWordBreaker> breakers) {
        // The map is stored as given; later changes to it are seen here.
        this.breakers = breakers;
    }

    /**
     * Get the map.
     * @return the map of breakers.
     */
    public Map<ISO15924, BufferWordBreaker> getBreakers() {
        return breakers;
    }

    public void setScriptRegionBreaker(ScriptRegionBreaker scriptRegionBreaker) {
        this.scriptRegionBreaker = scriptRegionBreaker;
    }

    public ScriptRegionBreaker getScriptRegionBreaker() {
        return scriptRegionBreaker;
    }
}
