/*
 * Finds override tokens by running an ICU rule-based break iterator over successive chunks of at
 * most 4096 characters read from the reader. Each next() call moves the iterator to its next
 * boundary and fills one reused Token whose surface is the shared buffer and whose original
 * offsets count from the start of the input. The rule status of the last boundary selects the
 * override type.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.overrides;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.ibm.icu.text.RuleBasedBreakIterator;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public class RBBITokenizer implements OverrideTokenDetector {
    private final RuleBasedBreakIterator breaker;

    private final OverrideType[] overrideTypes;
    /**
     * Shared with the token's surface, so a token's text is only valid until the buffer is next
     * shifted or refilled.
     */
    private final char[] buffer = new char[4096];
    private final Token token = new Token();
    private int bufferIndex;
    private int bufferLength;
    private Reader reader;
    private int charsRead;

    public RBBITokenizer(InputStream rules, OverrideType... overrideTypes) {
        try {
            try {
                this.breaker = RuleBasedBreakIterator.getInstanceFromCompiledRules(rules);
            } finally {
                rules.close();
            }
        } catch (IOException e) {
            throw new RosetteRuntimeException(e);
        }
        this.overrideTypes = overrideTypes;
        token.setSurfaceChars(buffer);
    }

    @Override
    protected final void finalize() {
        // Intentionally empty: no finalization work is done.
    }

    @Override
    public OverrideType getOverrideType() {
        int ruleStatus = this.breaker.getRuleStatus();
        // Odd statuses map to types by halving, and even statuses mean no override: status 3 gives
        // overrideTypes[1], while status 2 gives null.
        return (ruleStatus % 2 == 0) ? null : overrideTypes[ruleStatus / 2];
    }

    @Override
    public Token next() throws IOException {
        // A refill happens when the buffer is used up, or when the iterator sits one character
        // before its end; in that case the unconsumed tail is moved to the front before more text
        // is appended.
        if ((bufferIndex != 0 && this.breaker.current() + 1 == bufferLength) ||
                (bufferIndex == bufferLength)) {
            if (bufferIndex == bufferLength) {
                bufferLength = 0;
            } else {
                bufferLength -= bufferIndex;
                System.arraycopy(buffer, bufferIndex, buffer, 0, bufferLength);
            }
            fillBuffer();
            // Null is returned only when the reader gave nothing and no characters were carried
            // over.
            if (bufferLength == 0) {
                return null;
            }
        }
        this.breaker.next();
        token.setSurfaceStart(bufferIndex);
        // charsRead - bufferLength is the input offset of buffer[0]: after reading 4096
        // characters, keeping 1 and reading 4095 more, buffer[0] is at offset 8191 - 4096 = 4095.
        token.setOriginalStart(charsRead - bufferLength + bufferIndex);
        bufferIndex = this.breaker.current();
        token.setSurfaceEnd(bufferIndex);
        token.setOriginalEnd(charsRead - bufferLength + bufferIndex);
        return token;
    }

    private void fillBuffer() throws IOException {
        int readLength = buffer.length - bufferLength;
        int bytesRead;
        // Reads until the buffer is full or the reader reports end of input, since one read call
        // may return fewer characters than asked.
        do {
            bytesRead = reader.read(buffer, bufferLength, readLength);
            if (bytesRead != -1) {
                bufferLength += bytesRead;
                charsRead += bytesRead;
                readLength -= bytesRead;
            }
        } while (bytesRead != -1 && readLength != 0);
        bufferIndex = 0;
        // The iterator is reset to the buffered text, so its positions are buffer indices starting
        // at 0.
        this.breaker.setText(new String(buffer, 0, bufferLength));
        this.breaker.first();
    }

    @Override
    public int finalOffset() {
        return charsRead;
    }

    @Override
    public boolean providesAnalysis() {
        return false;
    }

    @Override
    public void setReader(Reader reader) {
        this.reader = reader;
        // Zeroed counters make the first next() call refill the buffer and reset the iterator.
        bufferIndex = 0;
        bufferLength = 0;
        charsRead = 0;
    }
}
