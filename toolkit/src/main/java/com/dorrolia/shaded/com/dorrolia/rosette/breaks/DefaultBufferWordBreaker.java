/*
 * Turns sentence end offsets into word tokens. For each sentence, the ICU rule-based breaker walks
 * the sentence's range, and each piece is trimmed of whitespace and the format characters U+2060
 * and U+FEFF. A non-empty piece is then either split by the pattern SubtokenMatchers holds for the
 * breaker's rule status or added whole. Tokens and sentence ends go to WordBreakResults, and each
 * sentence is given the running token count at its end.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

import com.dorrolia.shaded.com.ibm.icu.lang.UCharacter;
import com.dorrolia.shaded.com.ibm.icu.text.RuleBasedBreakIterator;
import com.dorrolia.util.LanguageCode;

import java.text.CharacterIterator;
import java.util.regex.Matcher;

import javax.swing.text.Segment;

public class DefaultBufferWordBreaker extends AbstractBufferWordBreaker {
    private RuleBasedBreakIterator breaker;
    private SubtokenMatchers subtokenMatchers;
    private LanguageCode language;

    public DefaultBufferWordBreaker(LanguageData languageData) {
        // The breaker is cloned so this instance owns its text and position. The other constructor
        // uses the given breaker directly and leaves language null.
        this.breaker = (RuleBasedBreakIterator)languageData.getBreaker().clone();
        this.subtokenMatchers = languageData.getSubtokenMatchers();
        this.language = languageData.getLanguage();
    }

    public DefaultBufferWordBreaker(RuleBasedBreakIterator breaker, SubtokenMatchers subtokenMatchers) {
        this.breaker = breaker;
        this.subtokenMatchers = subtokenMatchers;
    }

    public void getWordBreaks(char[] data, int startOffset, int length, int[] sentenceBreaks, int sentenceBreakCount, WordBreakResults results) {
        int tokenIndex = 0;
        boolean stopDueToEndOfBuffer = false;

        for(int sx = 0; sx < sentenceBreakCount && !stopDueToEndOfBuffer; ++sx) {
            int endCharOffset = sentenceBreaks[sx];
            // A sentence end past the buffer is cut back to the buffer end and stops the loop.
            // That last piece still gets tokens but no sentence entry.
            if (endCharOffset > startOffset + length) {
                endCharOffset = startOffset + length;
                stopDueToEndOfBuffer = true;
            }

            // The Segment starts at startOffset, so the token boundaries returned are absolute
            // indices into data.
            this.breaker.setText((CharacterIterator)new Segment(data, startOffset, endCharOffset - startOffset));
            int tokenStart = this.breaker.first();
            int sentenceLength = 0;

            for(int tokenEnd = this.breaker.next(); tokenEnd != -1; tokenEnd = this.breaker.next()) {
                int s = tokenStart;

                int e;
                for(e = tokenEnd; s < e && isNotWordChar(data[s]); ++s) {
                }

                while(s < e && isNotWordChar(data[e - 1])) {
                    --e;
                }

                if (s < e) {
                    boolean subTokensAdded = false;
                    // The rule status of the boundary just returned selects the subtoken pattern.
                    // The do-while reads groups before it calls find, so match must return a
                    // matcher that already holds a match.
                    int ruleStatus = this.breaker.getRuleStatus();
                    if (this.subtokenMatchers != null && this.subtokenMatchers.hasRule(ruleStatus)) {
                        Matcher matcher = this.subtokenMatchers.match(ruleStatus, data, s, e - s);
                        if (matcher != null) {
                            do {
                                int groupCount = matcher.groupCount();

                                for(int i = 1; i < groupCount + 1; ++i) {
                                    int groupStart = matcher.start(i);
                                    int groupEnd = matcher.end(i);
                                    // Group offsets are relative to s, the trimmed token start.
                                    // For example, group 2..5 of a token starting at 40 yields the
                                    // token 42..45.
                                    results.addToken(s + groupStart, s + groupEnd, null);
                                    ++tokenIndex;
                                    ++sentenceLength;
                                    subTokensAdded = true;

                                }
                            } while(matcher.find());
                        }
                    }

                    if (!subTokensAdded) {
                        results.addToken(s, e, null);
                        ++tokenIndex;
                        ++sentenceLength;
                    }
                }

                tokenStart = tokenEnd;
            }

            if (sentenceLength > 0 && !stopDueToEndOfBuffer) {
                // tokenIndex counts tokens across all sentences, so this is the index just past
                // the sentence's last token.
                results.addSentence(tokenIndex);
            }

            // The next sentence starts where this one ended.
            startOffset = endCharOffset;
        }

    }

    private static boolean isNotWordChar(char ch) {
        return ch == '\u2060' || ch == '\ufeff' || UCharacter.isUWhiteSpace(ch);
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DefaultBufferWordBreaker [language=").append(this.language).append(']');
        return builder.toString();
    }
}
