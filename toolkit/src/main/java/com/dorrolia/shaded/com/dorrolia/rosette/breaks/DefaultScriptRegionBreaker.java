/*
 * Splits text into regions of a single script and merges short pieces into neighbouring Hangul,
 * Han, Kana or Thai regions. getScriptRegionResults walks the text by code point and groups each
 * run of same-script letters, plus the non-letters that follow it, into a region. It passes each
 * region to addRegionToResults, which applies the merge rules against the region before it. Kana
 * is normalized to Hrkt while scanning, but a finished Hrkt region is always relabeled Hani, so
 * Hrkt never appears in the results. Each call resets the counters and reuses the same field
 * arrays, so calls on one instance share them.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

import com.dorrolia.internal.util.ISO15924Utils;
import com.dorrolia.shaded.com.ibm.icu.lang.UCharacter;
import com.dorrolia.shaded.com.ibm.icu.text.UCharacterIterator;
import com.dorrolia.util.ISO15924;

import java.util.EnumSet;

public class DefaultScriptRegionBreaker implements ScriptRegionBreaker {
    /**
     * Regions in these scripts absorb short regions of other scripts, or are absorbed into them.
     */
    private static final EnumSet<ISO15924> COMBINING_SCRIPTS;
    private int resultLimit;
    private int resultIndex;
    private int[] startOffsets;
    private int[] endOffsets;
    private ISO15924[] scripts;
    /**
     * This is the length threshold for the merge rules, with a default of 10. The comparisons are
     * strict, so a 9-char region merges and a 10-char one does not.
     */
    private int minimumNonHanRegionLength;

    public DefaultScriptRegionBreaker() {
        this.minimumNonHanRegionLength = 10;
        this.startOffsets = new int[10];
        this.endOffsets = new int[10];
        this.scripts = new ISO15924[10];
        this.resultLimit = 10;
    }

    private void addRegionToResults(int start, int end, ISO15924 script) {
        int length = end - start;
        // With no previous region, prevScript stays null and prevLength is MAX_VALUE. No EnumSet
        // contains null, so every merge rule fails and the region is appended.
        int prevLength = Integer.MAX_VALUE;
        ISO15924 prevScript = null;
        if (resultIndex > 0) {
            prevScript = scripts[resultIndex - 1];
            prevLength = endOffsets[resultIndex - 1] - startOffsets[resultIndex - 1];
        }

        // When a short non-combining region is followed by a combining one, the previous region
        // grows to end and takes the new script. For example, Latin [0,4) followed by Han [4,20)
        // becomes one Han region [0,20).
        if (COMBINING_SCRIPTS.contains(script) && !COMBINING_SCRIPTS.contains(prevScript) && prevLength < minimumNonHanRegionLength) {
            endOffsets[resultIndex - 1] = end;
            scripts[resultIndex - 1] = script;
            return;
        } else if (!COMBINING_SCRIPTS.contains(script) && COMBINING_SCRIPTS.contains(prevScript) && length < minimumNonHanRegionLength) {
            // A short non-combining region after a combining one is absorbed and the previous
            // script is kept. For example, Han [0,20) followed by Latin [20,25) becomes Han
            // [0,25).
            endOffsets[resultIndex - 1] = end;
            return;
        } else if (prevScript == ISO15924.Hani &&
            (script == ISO15924.Hang && prevLength < minimumNonHanRegionLength
                || script == ISO15924.Hrkt)) {
            // A short Han region followed by Hangul, or a Han region followed by
            // Kana, is merged into the new region, which takes the new script.
            endOffsets[resultIndex - 1] = end;
            scripts[resultIndex - 1] = script;
            return;
        } else if (script == ISO15924.Hani &&
            (prevScript == ISO15924.Hang && length < minimumNonHanRegionLength
                || prevScript == ISO15924.Hrkt)) {
            // A short Han region following Hangul, or a Han region following Kana,
            // is absorbed into the previous region, which keeps its script.
            endOffsets[resultIndex - 1] = end;
            return;
        } else if (prevScript == ISO15924.Hrkt) {
            // A Kana region that is about to be followed by a separate region is relabeled Han
            // here.
            scripts[resultIndex - 1] = ISO15924.Hani;
        }

        if (script == prevScript) {
            endOffsets[resultIndex - 1] = end;
        } else {
            // All three parallel arrays are grown together by doubling, so that index i in each of
            // them still describes the same region.
            if (resultIndex >= resultLimit) {
                int[] newStart = new int[resultLimit * 2];
                int[] newEnd = new int[resultLimit * 2];
                ISO15924[] newScripts = new ISO15924[resultLimit * 2];
                System.arraycopy(startOffsets, 0, newStart, 0, resultLimit);
                System.arraycopy(endOffsets, 0, newEnd, 0, resultLimit);
                System.arraycopy(scripts, 0, newScripts, 0, resultLimit);
                startOffsets = newStart;
                endOffsets = newEnd;
                scripts = newScripts;
                resultLimit *= 2;
            }

            startOffsets[resultIndex] = start;
            endOffsets[resultIndex] = end;
            scripts[resultIndex] = script;
            ++resultIndex;
        }

    }

    private ScriptRegionResults finishResults() {
        ScriptRegionResults results = new ScriptRegionResults();
        results.setStartOffsets(startOffsets);
        results.setEndOffsets(endOffsets);
        results.setScripts(scripts);
        results.setSize(resultIndex);
        return results;
    }

    /**
     * Hiragana, Katakana and two code points handled up front all map to Hrkt, so a mixed kana run
     * forms one region.
     */
    private static ISO15924 normalizedScript(int cp) {
        switch(cp) {
            case 12540:
            case 65392:
                return ISO15924.Hrkt;
            default:
                ISO15924 s = ISO15924Utils.scriptForCodePoint(cp);
                switch(s) {
                    case Hira:
                    case Kana:
                        return ISO15924.Hrkt;
                    default:
                        return s;
                }
        }
    }

    private static UCharacterIterator cloneIterator(UCharacterIterator it) {
        try {
            return (UCharacterIterator)it.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    public ScriptRegionResults locateScriptRegions(CharSequence data) {
        UCharacterIterator cpIt = UCharacterIterator.getInstance(data.toString());
        return getScriptRegionResults(cpIt, 0, data.length());
    }

    public ScriptRegionResults locateScriptRegions(char[] data, int startOffset, int endOffset) {
        UCharacterIterator cpIt = UCharacterIterator.getInstance(data, startOffset, endOffset);
        return getScriptRegionResults(cpIt, startOffset, endOffset);
    }

    private ScriptRegionResults getScriptRegionResults(UCharacterIterator cpIt, int startOffset, int endOffset) {
        // The arrays persist and may have grown in an earlier call, so the limit is re-read from
        // their length.
        this.resultLimit = startOffsets.length;
        this.resultIndex = 0;

        int cp;
        // Skips leading non-letters. Text with no letter at all becomes one Zyyy region covering
        // the whole range.
        while((cp = cpIt.nextCodePoint()) != -1 && !UCharacter.isLetter(cp)) {
            ;
        }

        if (cp == -1) {
            this.addRegionToResults(startOffset, endOffset, ISO15924.Zyyy);
            return this.finishResults();
        } else {
            ISO15924 curScript = normalizedScript(cp);
            boolean first = true;

            do {
                ISO15924 laScript = curScript;

                // Look ahead for the next letter whose script differs from the current one
                UCharacterIterator laIt = cloneIterator(cpIt);
                // A cloned iterator scans ahead so that cpIt stays where it is. laIndex ends at
                // the first letter whose script differs from curScript, or at the text end, and
                // laScript holds that letter's script. Non-letters in between stay in the current
                // region.
                int laIndex = cpIt.getIndex();
                for(int lacp = laIt.currentCodePoint(); lacp != -1; lacp = laIt.nextCodePoint()) {
                    if (UCharacter.isLetter(lacp)) {
                        laScript = normalizedScript(lacp);
                        if (laScript != curScript) {
                            break;
                        }
                    }
                    laIndex = laIt.getIndex();
                }

                int begin;
                if (first) {
                    // The first region starts at 0 so that it takes in the leading non-letters.
                    // Each later region starts at cpIt's index, which the previous pass set to its
                    // laIndex, so the regions are contiguous.
                    begin = 0;
                } else {
                    begin = cpIt.getIndex();
                }

                if (laIndex == endOffset) {
                    cp = -1;
                } else {
                    cpIt.setIndex(laIndex);
                    cp = cpIt.currentCodePoint();
                }

                addRegionToResults(startOffset + begin, startOffset + laIndex, curScript);
                curScript = laScript;
                first = false;
            } while(cp != -1);

            // The last region gets no later call that could relabel its Kana, so the relabeling is
            // done here.
            if (scripts[resultIndex - 1] == ISO15924.Hrkt) {
                scripts[resultIndex - 1] = ISO15924.Hani;
            }

            return this.finishResults();
        }
    }

    public void setMinimumNonHanRegionLength(int minimumNonHanRegionLength) {
        this.minimumNonHanRegionLength = minimumNonHanRegionLength;
    }

    public int getMinimumNonHanRegionLength() {
        return this.minimumNonHanRegionLength;
    }

    static {
        COMBINING_SCRIPTS = EnumSet.of(ISO15924.Hang, ISO15924.Hani, ISO15924.Hrkt, ISO15924.Thai);
    }
}
