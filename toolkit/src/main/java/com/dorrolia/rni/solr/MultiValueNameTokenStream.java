package com.dorrolia.rni.solr;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PackedTokenAttributeImpl;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.util.AttributeFactory;

/**
 * A TokenStream over the values of a multi-valued Name field, wrapping the output of
 * a Lucene TokenStream per value.  Exists to provide position attribute
 * adjustments to enforce the position window that does not let tokens match across
 * independent values of Name fields.
 *
 * For input ["aaa", "bbb ccc"] the window keeps the name 'aaa bbb' from matching
 * across the two values.
 */
public class MultiValueNameTokenStream extends TokenStream {

    /**
     * Use this attribute factory to make internal {@link TokenStream#addAttribute(Class)}
     * calls store their data in the custom implementation.
     */
    public static final AttributeFactory DEFAULT_TOKEN_ATTRIBUTE_FACTORY =
            AttributeFactory.getStaticImplementation(
                    AttributeFactory.DEFAULT_ATTRIBUTE_FACTORY,
                    PackedTokenAttributeImplWrapper.class
            );

    /**
     * Gap in positions put between consecutive values; phrase or proximity matches spanning less
     * than this cannot join tokens from two values.
     */
    static final int POSITION_WINDOW = 100;


    private String fieldName;
    private Analyzer analyzer;
    private List<String> values;
    private Iterator<String> valueIter;
    private String curVal;
    private TokenStream curTokenStream;

    /**
     * The cast relies on DEFAULT_TOKEN_ATTRIBUTE_FACTORY, which makes this attribute a
     * PackedTokenAttributeImplWrapper.
     */
    private PackedTokenAttributeImplWrapper posIncrAtt = (PackedTokenAttributeImplWrapper) addAttribute(PositionIncrementAttribute.class);
    private CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);

    // This is hit only at the first increment call, not
    // when instances are re-used
    private boolean init = true;

    /**
     * Positions still owed to finish the current window, added to the first token of the next
     * value.
     */
    private int remainingPositionsInWindow;

    MultiValueNameTokenStream(String fieldName, Analyzer analyzer, List<String> values) {
        super(DEFAULT_TOKEN_ATTRIBUTE_FACTORY);
        this.fieldName = fieldName;
        this.values = values;
        this.analyzer = analyzer;
    }

    @Override
    public void reset() throws IOException {
        valueIter = values.iterator();
        curVal = null;
        if (curTokenStream != null) {
            curTokenStream.close();
        }
        curTokenStream = null;
        // The first value also gets a full window of offset.
        remainingPositionsInWindow = POSITION_WINDOW;
    }

    @Override
    public final boolean incrementToken() throws IOException {
        while (true) {
            boolean firstTokenOfValue = false;
            if (curVal == null) {
                if (!valueIter.hasNext()) {
                    return false;
                } else {
                    curVal = valueIter.next();
                    assert curVal != null;

                    // Every value is analyzed separately with the same field name and analyzer.
                    curTokenStream = analyzer.tokenStream(fieldName, curVal);

                    // this resets initial position calculations at the delegate
                    curTokenStream.reset();
                    if (init) {
                        // Wrapping is set once; later delegates are assumed to reuse the same
                        // attribute instance.
                        posIncrAtt.setWrapped((PackedTokenAttributeImpl) curTokenStream.getAttribute(PositionIncrementAttribute.class));
                        init = false;
                    }

                    firstTokenOfValue = true;
                }
            }

            if (curTokenStream.incrementToken()) {
                // The delegate's attribute values are copied into this stream's attribute before
                // adjusting them.
                posIncrAtt.copyWrappedBuffer();

                int origPosInc = posIncrAtt.getPositionIncrement();

                if (firstTokenOfValue) {
                    // Example: value one used 3 positions, leaving 97; the next value's first
                    // token with increment 1 gets 98, so it lands 100 past the previous value's
                    // first token.
                    // A previous value longer than the window is followed by a full window gap.
                    int gap = remainingPositionsInWindow < 0 ? POSITION_WINDOW : remainingPositionsInWindow;
                    posIncrAtt.setPositionIncrement(origPosInc+gap);
                    remainingPositionsInWindow = POSITION_WINDOW;
                }
                // The window restarts at the first token of each value and is counted down by
                // every increment.
                remainingPositionsInWindow -= origPosInc;

                return true;
            } else {
                curTokenStream.end();
                // Trailing position increments reported by end() also use up the window.
                remainingPositionsInWindow -= posIncrAtt.getPositionIncrement();
                curTokenStream.close();
                curTokenStream = null;
                curVal = null;
                // An empty value spent no window, so it must not shorten the gap for the next
                // value.
                if (firstTokenOfValue) {
                    // curTokenStream.incrementToken() did not return any tokens, therefore need to add
                    // POSITION_WINDOW back to remainingPositionsInWindow
                    remainingPositionsInWindow += POSITION_WINDOW;
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        super.close();
        if (curTokenStream != null) {
            curTokenStream.close();
        }
    }
}
