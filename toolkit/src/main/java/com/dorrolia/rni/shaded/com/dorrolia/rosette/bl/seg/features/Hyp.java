package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.perceptron.AbstractHyp;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.perceptron.SequentialHypProcedure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A hypothesis in the vocabulary processing sense of the term hypothesis.
 * The data can be shared, but a start/end offset uniquely represents this hypothesis.
 * It can point to a backtrace, which is another hypothesis.
 * For Segmentation, addressing into the original data is useful.
 */
public class Hyp extends AbstractHyp {
    /**
     * Several hyps may share this array; the offsets select this hyp's span.
     */
    protected char[] data;

    protected int startOffset;
    protected int endOffset;
    protected int inputEnd = -1; // -1 when not used.

    protected double score;
    protected Hyp backtrace;

    protected boolean pinned;

    /**
     * Packed by setBigramId from this hyp's offsets and its backtrace's offsets.
     */
    protected long bigramId;

    /**
     * @param data      the data
     * @param start     start offset
     * @param end       end offset (exclusive)
     * @param inputEnd  end with respect to input. Greater than or equal to end. Pass -1 for not used
     * @param backtrace the backtrace.
     */
    public Hyp(char[] data, int start, int end, int inputEnd, Hyp backtrace) {
        super();
        this.data = data;
        this.startOffset = start;
        this.endOffset = end;
        this.inputEnd = inputEnd;
        this.backtrace = backtrace;
        // Computed once here; setBacktrace and resetBacktrace do not recompute it.
        setBigramId();
    }

    /**
     * Debugging. Not that efficient.
     *
     * @return the segment.
     */
    public String word() {
        return new String(getData(), getStartOffset(), getEndOffset() - getStartOffset());
    }

    public Hyp getBacktrace() {
        return backtrace;
    }

    public void setBacktrace(Hyp backtrace) {
        this.backtrace = backtrace;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public double getScore() {
        return score;
    }

    public char[] getData() {
        return data;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public int getInputEndOffset() {
        return inputEnd;
    }

    public int getLength() {
        return endOffset - startOffset;
    }

    @Override
    public String toString() {
        // A null Locale applies no localization, so the score always prints with '.' as the
        // decimal separator.
        return String.format((Locale) null, "Hyp %f %d, %d %s",
                score, startOffset, endOffset, String.valueOf(data, startOffset, endOffset - startOffset));


    }

    public double normalizedLocalFeatureSum() {
        return 0.0;
    }

    /**
     * Resets the transient stuff in the hyp.
     */
    public void resetBacktrace() {
        backtrace = null;
    }

    public boolean isSequential() {
        return true;
    }

    /**
     * Visits this hyp first, then each backtrace in turn, and stops after the first hyp with no
     * backtrace.
     */
    public void iterateOverPositions(SequentialHypProcedure pb) {
        Hyp h = this;
        while (h != null) {
            pb.operate(h);
            h = h.getBacktrace();
        }
    }

    /**
     * Creates a string trace of hypothesis segments for debugging.
     *
     * @param h Hyp object you want to create a string trace for
     * @return pipe-terminated string of segments
     */
    public static String hypTrace(Hyp h) {
        List<String> wl = new ArrayList<>();
        while (h != null) {
            wl.add(h.word());
            h = h.getBacktrace();
        }
        // The chain runs newest to oldest, so it is reversed into text order, e.g. "ab|c|". A null
        // hyp gives an empty string.
        Collections.reverse(wl);
        StringBuilder b = new StringBuilder();
        for (String s : wl) {
            b.append(s).append('|');
        }
        return b.toString();
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public long getBigramId() {
        return bigramId;
    }

    // Packs backtrace start/end and own start/end as 16-bit fields into one long.
    private void setBigramId() {
        // Requires the same array reference, not just equal contents. Example: backtrace 0..2 and
        // this hyp 2..5 give 0x0000_0002_0002_0005; no backtrace and span 0..3 give
        // 0xFFFF_FFFF_0000_0003.
        if (backtrace != null && backtrace.getData() == data) {
            bigramId = (short) backtrace.getStartOffset();
            bigramId <<= 16;
            bigramId |= (long) (short) backtrace.getEndOffset();
        } else {
            bigramId = -1;
        }
        bigramId <<= 16;
        // Fields stay unambiguous only for offsets 0..32767, because the short casts sign-extend
        // larger values into the higher fields.
        bigramId |= (long) (short) startOffset;
        bigramId <<= 16;
        bigramId |= (long) (short) endOffset;
    }
}
