/*
 * Runs a left-to-right beam search that splits a character range into words and scores each
 * candidate path with a perceptron model. decode walks the input one segment at a time through
 * nextSegment. For each parent polled from the source queue it pushes a hypothesis that starts a
 * new word and, where allowed, one that extends the parent's last word. push scores each new
 * hypothesis through updateHypothesis and the feature templates, and swapStacks then makes the new
 * queue current. Every path links back to startHyp, so results are read by following backtraces;
 * the model, features and a positive beam must be set before decode.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.common;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.DecoderSegmentationIterator;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.FeatureTemplate;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.HashedRuntimePerceptron;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.Hyp;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.dorrolia.rosette.seg.internal.common.Decoder;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.longs.LongArraySet;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.longs.LongSet;
import com.dorrolia.util.LanguageCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each language needs a certain amount of 'scaffolding'.  The bulk of that is here.
 * Languages supply a feature extractor and some initialization to create the model.
 * "Output" here is the resulting segmentation with associated confidence score.
 */
public abstract class BaseDecoder implements Decoder {
    private static final Logger LOG = LoggerFactory.getLogger(BaseDecoder.class);

    /**
     * Maximum number of parents expanded per step. One step can leave up to beam + 1 hypotheses on
     * target because each parent may add two: with beam 3, two parents add four. With beam 0 no
     * parent is expanded and the second segment throws the stall exception.
     */
    protected int beam;
    /**
     * Hypotheses ending at the previous segment, polled best first because BeamComparator puts
     * higher scores ahead; target collects the current step's new hypotheses.
     */
    protected PriorityQueue<Hyp> source;
    protected PriorityQueue<Hyp> target;
    protected Dictionary hardDictionary;
    protected HashedRuntimePerceptron model;
    protected BeamComparator beamComparator;
    /**
     * Set only when the system property is the exact string true; it makes updateHypothesis print
     * per-feature scores to standard error and swapStacks log the new stack.
     */
    protected boolean trace = "true".equals(System.getProperty("com.dorrolia.rse.seg.tracing"));
    /**
     * Filled only by collectFinalHypotheses, which decode calls only when runtime is false, so
     * getResultHypothesis, getSegmentation() and getConfidence need a non-runtime decode first.
     */
    protected Hyp[] nBest;
    protected double[] confidences;
    /**
     * Sentinel root of every path; updateHypothesis attaches parentless hypotheses to it and uses
     * its score as the base.
     */
    protected final Hyp startHyp;
    protected LanguageCode language; // the language identifier.

    /**
     * Bigram ids of parents already expanded in the current step; a later, lower-scoring parent
     * with the same id is skipped, so only the best of each bigram history is extended.
     */
    protected LongSet bigramsSeen;
    protected boolean runtime;

    /**
     * Cursor over unsegData: index and length give the current segment, segmentMayAppend tells
     * decode whether the segment may join the previous word, and thisSegmentPinned carries a pin
     * into the next call.
     */
    protected int nextSegmentLength;
    protected int nextSegmentIndex;
    protected boolean segmentMayAppend;
    protected char[] unsegData;
    protected boolean thisSegmentPinned;
    protected int unsegEndOffset;

    private FeatureTemplate[] features;

    public BaseDecoder(boolean runtime) {
        this.runtime = runtime;
        beamComparator = new BeamComparator();
        source = new PriorityQueue<Hyp>(10, beamComparator);
        target = new PriorityQueue<Hyp>(10, beamComparator);
        startHyp = new Hyp(Constants.SPECIAL_START_WORD.toCharArray(), 0,
                Constants.SPECIAL_START_WORD.length(), Constants.SPECIAL_START_WORD.length(), null);
        bigramsSeen = new LongArraySet(30);
    }

    public void initialize() {

    }

    protected boolean testingForSurrogateProblems() {
        return false;
    }

    /**
     * Copy out the contents of the source stack.
     */
    protected void collectFinalHypotheses() {
        // Both arrays are sized to beam even if fewer hypotheses survive; the trailing slots stay
        // null and 0.
        nBest = new Hyp[beam];
        confidences = new double[beam];
        for (int hx = 0; !source.isEmpty() && hx < beam; hx++) {
            nBest[hx] = source.poll();
            if (startHyp != null) {
                // detach the start marker from the result chain
                Hyp h = nBest[hx];
                while (h != null) {
                    if (h.getBacktrace() == startHyp) {
                        h.resetBacktrace();
                    }
                    h = h.getBacktrace();
                }
            }
            // Confidence is the relative margin over the next remaining hypothesis: scores 10 and
            // 8 give 0.2. The last hypothesis taken gets 0 because nothing remains to compare
            // against.
            if (source.peek() != null) {
                confidences[hx] = (nBest[hx].getScore() - source.peek().getScore())
                        / nBest[hx].getScore();
            }
        }
    }

    private void logStack(PriorityQueue<Hyp> stack) {
        Hyp[] items = stack.toArray(new Hyp[0]);
        // PriorityQueue.toArray does not return elements in priority order, so the copy is sorted
        // to log best first.
        Arrays.sort(items, beamComparator);
        LOG.info("----");
        for (Hyp h : items) {
            logHyp(h);
        }
    }

    private static void logHyp(Hyp h) {
        String hypTrace = hypTrace(h);
        LOG.info(hypTrace);

    }

    public static String hypString(Hyp h) {
        return new String(h.getData(), h.getStartOffset(), h.getEndOffset() - h.getStartOffset());
    }

    public static int hypLength(Hyp h) {
        return h.getEndOffset() - h.getStartOffset();
    }

    /**
     * Joins a path's words in reading order, each followed by '|': a path ab then c yields ab|c|.
     * The start hypothesis, if still linked, appears first.
     */
    public static String hypTrace(Hyp h) {
        List<String> wl = new ArrayList<String>();
        while (h != null) {
            wl.add(hypString(h));
            h = h.getBacktrace();
        }
        Collections.reverse(wl);
        StringBuilder b = new StringBuilder();
        for (String s : wl) {
            b.append(s).append('|');
        }
        return b.toString();
    }

    protected boolean nextSegment() {
        // A pinned segment blocks appending for itself and, through this carry, for the following
        // segment, so a pinned span always stays a separate word.
        segmentMayAppend = !thisSegmentPinned;
        thisSegmentPinned = false;
        nextSegmentIndex += nextSegmentLength;
        if (nextSegmentIndex >= unsegEndOffset) {
            return false;
        }

        // A whole run of whitespace chars is skipped. Whitespace also forces a word boundary by
        // clearing segmentMayAppend.
        while (isWhiteSpace(unsegData[nextSegmentIndex])) {
            nextSegmentIndex++;
            segmentMayAppend = false;
            if (nextSegmentIndex >= unsegEndOffset) {
                return false;
            }
        }

        // A segment defaults to one char, or two for a high surrogate followed by a low surrogate;
        // the bounds test keeps the lookahead inside the range.
        nextSegmentLength = 1;
        if (Character.isHighSurrogate(unsegData[nextSegmentIndex])
                && nextSegmentIndex != unsegEndOffset - 1) {
            if (Character.isLowSurrogate(unsegData[nextSegmentIndex + 1])) {
                nextSegmentLength = 2;
            }
        }
        // Taking the max keeps a surrogate pair whole when a pin is shorter.
        // calculateNextSegmentProperties runs only for unpinned segments.
        int pinLength = getPinnedSegmentLength();
        if (pinLength > 0) { // the pin length return zero if not found
            nextSegmentLength = Math.max(nextSegmentLength, pinLength);
            segmentMayAppend = false;
            thisSegmentPinned = true;
        } else {
            calculateNextSegmentProperties();
        }
        return true;
    }

    /**
     * Adds U+2060 and U+FEFF to what Character.isWhitespace accepts, so these characters also
     * force a boundary and never end up inside a hypothesis.
     */
    private static boolean isWhiteSpace(char ch) {
        return ch == '\u2060' || ch == '\ufeff'
                || Character.isWhitespace(ch);
    }

    /**
     * Hook for subclasses to compute properties of an unpinned segment.
     */
    protected void calculateNextSegmentProperties() {}

    /**
     * Core segmentation algorithm.
     */
    @Override
    public void decode(char[] data, int startOffset, int endOffset) {
        // Only the per-call state is reset here; the model, features, beam and dictionaries
        // persist across calls.
        unsegData = data;
        unsegEndOffset = endOffset;
        source.clear();
        target.clear();

        nextSegmentIndex = startOffset;
        nextSegmentLength = 0;
        // The first segment has only startHyp as a parent and no previous word to join, so it is
        // pushed directly without the expansion loop.
        nextSegment();
        makeNewHypothesis(nextSegmentIndex, nextSegmentLength + nextSegmentIndex, startHyp);
        swapStacks();

        while (nextSegment()) {
            if (nextSegmentLength > Constants.LONGEST_WORD) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("next segment length {} > LONGEST_WORD input {}", nextSegmentLength,
                            String.valueOf(data, startOffset, endOffset - startOffset));
                }

                // An over-long segment may still start a word but is never appended to the
                // previous one.
                segmentMayAppend = false;
            }

            if (source.isEmpty()) {
                throw new RosetteRuntimeException("nextSegment true but source empty");
            }
            bigramsSeen.clear();

            // Parents are taken best first until target holds beam hypotheses; any parents left on
            // source are discarded at the swap.
            while (target.size() < beam && !source.isEmpty()) {
                Hyp parent = source.poll();
                if (bigramsSeen.contains(parent.getBigramId())) {
                    continue;
                }
                bigramsSeen.add(parent.getBigramId());
                makeNewHypothesis(nextSegmentIndex, (nextSegmentLength + nextSegmentIndex), parent);
                // The extension reuses the parent's start and backtrace, so the last word grows
                // instead of a new one starting: a parent span 3..5 with a one-char segment
                // becomes 3..6. The length test stops growth once a word reaches LONGEST_WORD.
                if (segmentMayAppend && hypLength(parent) < Constants.LONGEST_WORD) {
                    makeNewHypothesis(parent.getStartOffset(), parent.getEndOffset()
                            + nextSegmentLength, parent.getBacktrace());
                }
            }

            if (target.size() == 0) {
                if (LOG.isErrorEnabled()) {
                    LOG.error("Decoder stall: input {}", String.valueOf(data, startOffset, endOffset
                            - startOffset));
                    LOG.error("Beam {} nextSegmentLength {} segmentMayAppend {}", beam,
                            nextSegmentLength, segmentMayAppend);
                }
                throw new RosetteRuntimeException("Decoder stalled.");
            }
            if (trace) {
                LOG.info("swap");
            }
            swapStacks();
        }
        // Runtime decoders leave the final stack in source, where getSegmentation(iterator) reads
        // the best path; collectFinalHypotheses would drain it.
        if (!runtime) {
            collectFinalHypotheses();
        }
    }

    /**
     * Iterate the result hypothesis, notifying the delegate about each boundary in turn.
     *
     * @param iterator - the iterator then operates on that data
     */
    public void getSegmentation(DecoderSegmentationIterator iterator) {
        // Counts the nodes from the best hypothesis to the end of its chain, then removes one for
        // startHyp, which is not reported.
        int length = 0;
        Hyp h = source.peek();
        while (h != null) {
            length++;
            h = h.getBacktrace();
        }
        length--;
        Hyp[] reversalBuffer = new Hyp[length]; // a hypothesis is a linked list, and we need to
                                                // reverse it
        int x = 0;
        h = source.peek();
        while (h != startHyp) { // walk back to the start hypothesis, which is not reported
            reversalBuffer[length - x - 1] = h;
            x++;
            h = h.getBacktrace();
        }
        // Spans are reported in reading order, as absolute offsets into the decoded array, and the
        // third argument is null.
        for (x = 0; x < length; x++) {
            iterator
                    .operate(reversalBuffer[x].getStartOffset(), reversalBuffer[x].getEndOffset(), null);
        }
    }

    protected void makeNewHypothesis(int start, int end, Hyp parent) {
        // Only subclasses that turn this test on check whether a span would end between the two
        // halves of a surrogate pair.
        if (testingForSurrogateProblems() && Character.isHighSurrogate(unsegData[end - 1])) {
            throw new RosetteRuntimeException("hypothesis ends with high surrogate");
        }
        Hyp h = new Hyp(unsegData, start, end, unsegEndOffset, parent);
        push(h);

    }

    /**
     * Check the dictionaries.
     */
    protected int getPinnedSegmentLength() {
        // Dictionary pinning comes first; the punctuation rule is consulted only when the hard
        // dictionary found no match.
        int len = getHardDictionaryPinningLength();
        if (len == 0) {
            len = getRuleBasedPinnedSegmentLength();
        }
        return len;
    }

    /**
     * See if there is some punctuation to pin this word to.
     *
     * @return number of pinned characters or zero, 0 offset
     */
    protected int getRuleBasedPinnedSegmentLength() {
        return FeatureUtils.getPunctuationLength(unsegData, nextSegmentIndex, unsegEndOffset);
    }

    /**
     * It is split out (vs having subclasses have their own version of getPinnedSegmentLength)
     * so that the rule based exclusion comes after dictionary based pinning.
     *
     * @return number of pinned characters or zero
     */
    protected int getHardDictionaryPinningLength() {
        // With no hard dictionary there is no dictionary pin. The lookup covers the rest of the
        // input from the current segment, so one match can span many segments.
        int pinLength = 0;
        if (hardDictionary != null) {
            pinLength = hardDictionary.lookupLongest(unsegData, nextSegmentIndex, unsegEndOffset
                    - nextSegmentIndex);
        }
        return pinLength;
    }

    /**
     * @return the top result
     */

    public Hyp getResultHypothesis() {
        return nBest[0];
    }

    /**
     * @param h - score and push
     */

    protected void push(Hyp h) {
        // The score must be set before insertion, because the queue places an element by its score
        // when the element is added.
        updateHypothesis(h);
        target.add(h);
    }

    /**
     * The hypothesis score is the score of its backtrace plus the scores of each of the
     * FeatureTemplates for the latest segment, producing a cumulative value.
     *
     * @param hypothesis a container describing a path
     */
    public void updateHypothesis(Hyp hypothesis) {
        // A parentless hypothesis is attached to startHyp, so its score starts from the sentinel's
        // score and backtrace walks reach the sentinel.
        Hyp backtrace = hypothesis.getBacktrace();
        if (backtrace == null) {
            backtrace = startHyp;
            hypothesis.setBacktrace(startHyp);
        }
        // Scores accumulate along the path: a parent at 2.5 with features scoring 1.0 and -0.5
        // gives 3.0.
        double score = backtrace.getScore();
        for (FeatureTemplate f : features) {
            double thisScore = f.score(model, hypothesis);
            score += thisScore;
            if (trace) {
                String word = hypothesis.word();
                String name = f.getName().replaceFirst("^.*segmentation.", "");
                name = name.replaceFirst("Factory", "");
                System.err.println(name + " " + word + " " + thisScore);
            }
        }
        hypothesis.setScore(score);
    }

    protected void swapStacks() {
        if (trace) {
            logStack(target);
        }
        // The old source is cleared and reused as the next target, so no step allocates a queue,
        // and unexpanded parents are dropped here.
        PriorityQueue<Hyp> tmpQ = source;
        source = target;
        tmpQ.clear();
        target = tmpQ;
    }

    /**
     * @return results as a Space separated string.
     */
    @Override
    public String getSegmentation() {

        // Words are prepended while walking back from the best hypothesis, each followed by a
        // space, so ab then c gives "ab c " with a trailing space; a word containing a space
        // raises a RuntimeException.
        String sentence = "";
        Hyp h = nBest[0];
        while (h != null) {
            if (hypString(h).contains(" ")) {
                throw new RuntimeException("oops");
            }
            sentence = hypString(h) + " " + sentence;
            h = h.getBacktrace();
        }
        return sentence;
    }

    public Hyp getStartHypothesis() {
        return startHyp;
    }

    public double getConfidence() {
        // Margin of the best hypothesis over the runner-up, as computed in collectFinalHypotheses.
        return confidences[0];
    }

    public void setFeatures(FeatureTemplate[] features) {
        this.features = features;
    }

    public FeatureTemplate[] getFeatures() {
        return features;
    }

    public boolean isTracing() {
        return trace;
    }

    int getBeam() {
        return beam;
    }

    public void setBeam(int beam) {
        this.beam = beam;
    }

    public Dictionary getHardDictionary() {
        return hardDictionary;
    }

    public void setHardDictionary(Dictionary hardDictionary) {
        this.hardDictionary = hardDictionary;
    }

    public HashedRuntimePerceptron getModel() {
        return model;
    }

    public void setModel(HashedRuntimePerceptron model) {
        this.model = model;
    }

    BeamComparator getBeamComparator() {
        return beamComparator;
    }

    @Override
    public boolean isTrace() {
        return trace;
    }

    @Override
    public void setTrace(boolean trace) {
        this.trace = trace;
    }

    public LanguageCode getLanguage() {
        return language;
    }

    public void setLanguage(LanguageCode language) {
        this.language = language;
    }
}
