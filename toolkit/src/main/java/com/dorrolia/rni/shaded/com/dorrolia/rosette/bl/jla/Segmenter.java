package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import com.dorrolia.rosette.dm.HanMorphoAnalysis;
import com.dorrolia.rosette.dm.Token;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Segments text into lexemes by comparing segmentation theories, and decomposes
 * compound lexemes into their components, either by a decomposition pattern
 * or by sub-segmenting the lexeme's text.
 */
abstract class Segmenter<Info extends WordInfo<InfoEntry>, InfoEntry, L extends Lexeme> {
    final LexemeScanner<Info, InfoEntry, L> lexemeScanner;
    final boolean deepCompoundDecomposition;
    final boolean generatePos;
    final boolean ignoreStopwords;
    final KeywordDictionary stopwords;

    Segmenter(LexemeScanner<Info, InfoEntry, L> lexemeScanner, KeywordDictionary stopwords) {
        this.lexemeScanner = lexemeScanner;

        // The option flags are read once, at construction.
        int options = lexemeScanner.getLanguageSupport().options;
        deepCompoundDecomposition = LanguageSupport.checkflag(options, XlaOption.DeepCompoundDecomposition.asMask());
        generatePos = LanguageSupport.checkflag(options, XlaOption.Pos.asMask());
        ignoreStopwords = LanguageSupport.checkflag(options, XlaOption.IgnoreStopwords.asMask());
        this.stopwords = stopwords;
    }

    /**
     * Executes the segmentation analysis algorithm.
     *
     * @param text  text to process
     * @param start starting position from which to segment
     * @param end   end of text to segment
     * @return the resulting tokens
     */
    protected List<TokenWithBenefits> segmentThisText(char[] text, final int start, final int end) {
        // Level 1 is top-level segmentation; sub-segmentation of a compound's text uses level 2.
        return internalSegmentThisText(text, start, end, 1, false);
    }

    /**
     * Executes the sub-segmentation analysis algorithm.
     *
     * @param text  text to process
     * @param start starting position from which to segment
     * @param end   end of text to segment
     * @return the resulting tokens
     */
    protected List<TokenWithBenefits> subSegmentThisText(char[] text, final int start, final int end) {
        Debug.format("Start subsegment%n");
        List<TokenWithBenefits> results = internalSegmentThisText(text, start, end, 2, true);
        Debug.format("End subsegment%n");
        return results;
    }

    /**
     * Do the actual work, and have subSegmentThisText vary from segmentThisText.
     *
     * @param text               text to process
     * @param start              starting position from which to segment
     * @param end                end of text to segment
     * @param segmentationLevel  segmentationLevel
     * @param subSegmentation    true for sub-segmentation requests
     * @return the resulting tokens
     */
    protected abstract List<TokenWithBenefits> internalSegmentThisText(char[] text, final int start, final int end, int segmentationLevel, boolean subSegmentation);

    /**
     * Removes dead theories from theories list.
     *
     * @param start start position in text
     * @param pos   position in text
     */
    void pruneDeadTheories(int start, TheoryManager<L> theories, int pos) {
        // pos - start turns pos into an offset within the segmented span, the unit isDead compares
        // with length.
        Iterator<SegmentationTheory<L>> iterator = theories.iterator();
        // dbx counts every theory visited, removed ones included, so the logged index is the
        // position before pruning.
        int dbx = 0;
        while (iterator.hasNext()) {
            SegmentationTheory<L> currentTheory = iterator.next();
            if (currentTheory.isDead(pos - start)) {
                Debug.format("      removing dead theory[%d]:%n ", dbx);
                iterator.remove();
            }
            dbx++;
        }
    }

    /**
     * Chooses the most likely segmentation.
     *
     * @return the cheapest theory, or the tie-break winner among equally cheap ones; null if none remain
     */
    protected SegmentationTheory<L> pickWinner(TheoryManager<L> theories, int minSegments) {
        theories.trace("    =picking a winner.  here are the candidates:%n");
        // A forced sort makes the ties found below a leading run; removing entries afterwards
        // keeps that order.
        theories.sort(true);
        if (minSegments > 1) {
            // If we're required to have minSegments or more segments, remove theories with fewer segments
            Iterator<SegmentationTheory<L>> iterator = theories.iterator();
            while (iterator.hasNext()) {
                SegmentationTheory<L> theory = iterator.next();
                if (theory.count < minSegments) {
                    iterator.remove();
                }
            }
            theories.trace("    =here are the theories remaining AFTER deleting the theories with too few segments:%n");
        }
        // Null also when filtering by minSegments removed every theory.
        if (theories.count() == 0) {
            return null;
        }
        // The theories are sorted by cost, so the ties are the leading theories whose cost is almost the best one.
        List<SegmentationTheory<L>> ties = new ArrayList<SegmentationTheory<L>>(theories.count());
        SegmentationTheory<L> firstTheory = theories.getTheory(0);
        int bestCost = firstTheory.primaryCost();
        ties.add(firstTheory);
        int winnerCount = 1;
        // Each theory is compared with the best cost, not with its neighbour, and the scan stops
        // at the first one that isn't close. winnerCount ends equal to ties.size().
        for (; winnerCount < theories.count(); ++winnerCount) {
            SegmentationTheory<L> theory = theories.getTheory(winnerCount);
            if (LanguageSupport.costAlmostTheSame(theory.primaryCost(), bestCost)) {
                ties.add(theory);
            } else {
                break;
            }
        }
        // With a single candidate the cheapest theory wins without calling tieBreak.
        SegmentationTheory<L> actualWinner = firstTheory;
        // if several costs are almost the same then tiebreak

        if (winnerCount > 1) {
            assert winnerCount <= getMaxTheories();
            if (Debug.debug) {
                Debug.format("    =Calling tiebreak for %d theories:%n", winnerCount);
                for (int i = 0; i < winnerCount; i++) {
                    ties.get(i).dump();
                }
            }
            actualWinner = getLanguageSupport().tieBreak(ties);
        }
        return actualWinner;
    }

    protected abstract boolean isValidDecomposition(List<TokenWithBenefits> results);

    /**
     * Creates a basic tokenWithBenefits result using the input text's boundaries.
     */
    protected TokenWithBenefits createSimpleResult(CharSequence text, int start, int end) {
        Token.Builder builder = new Token.Builder(start, end, text.subSequence(start, end).toString());
        return new TokenWithBenefits(builder.build(), false, null);
    }

    /**
     * Decompounds the given lexeme, if it might be a compound, and adds its components
     * to the <code>maBuilder</code>.
     *
     * @param lexeme          the Lexeme that might be a compound to be decomposed
     * @param maBuilder       the analysis builder that receives the components
     * @param recursive       true when called for a component of a compound
     * @return true if the lexeme was decomposed
     */
    boolean decompound(Lexeme lexeme, HanMorphoAnalysis.Builder maBuilder, boolean recursive) {
        // Returns false without segmenting when the lexeme can't be a compound.
        if (!lexeme.mightBeCompound()) {
            return false;
        }

        boolean didSomething = false;
        List<TokenWithBenefits> results;
        DecompPattern pattern = lexeme.decompPattern;
        boolean decomposedWithPattern;
        // DEFAULT, or a pattern with no bytes, falls back to sub-segmenting the lexeme's own text
        // span.
        if ((pattern != null) && (pattern != DecompPattern.DEFAULT) && (pattern.getPattern() != null)) {
            // Decompose using the DecompPattern of the Lexeme.
            results = segmentCompoundWithPattern(lexeme, pattern.getPattern());
            decomposedWithPattern = true;
        } else {
            results = subSegmentThisText(lexeme.getText(), lexeme.getStart(), lexeme.getEnd());
            decomposedWithPattern = false;
        }
        // Pattern results are taken as they are, while sub-segmentation results must pass
        // isValidDecomposition. Null results mean no decomposition.
        if (results != null && (decomposedWithPattern || isValidDecomposition(results))) {
            didSomething = true;
            for (TokenWithBenefits token : results) {
                // Deep decomposition goes one level down only, because the component's own
                // decompound call has recursive set, so its parts aren't split further. A
                // component that can't be decomposed is added whole.
                if (deepCompoundDecomposition && token.lexeme != null && (!recursive)) {
                    if (!decompound(token.lexeme, maBuilder, true)) {
                        maBuilder.addComponent(token.token);
                    }
                } else {
                    maBuilder.addComponent(token.token);
                }
            }
        }
        return didSomething;
    }

    /**
     * Splits the lexeme into components as described by the decomposition pattern.
     * @param lexeme the lexeme to decompose
     * @param decomposeUsingPattern the decomposition pattern
     * @return the component tokens
     */
    protected abstract List<TokenWithBenefits> segmentCompoundWithPattern(Lexeme lexeme, byte[] decomposeUsingPattern);

    /**
     * Get the <code>LanguageSupport</code> object.
     *
     * @return reference to the current <code>LanguageSupport</code> object
     */
    protected abstract LanguageSupport<Info, L> getLanguageSupport();

    protected abstract int getMaxTheories();

    protected String tokenText(CharSequence lexemeText) {
        StringBuilder sb = new StringBuilder();

        for (int x = 0; x < lexemeText.length(); ++x) {
            char c = lexemeText.charAt(x);
            if (getLanguageSupport().isSeparator(c) && !LanguageSupport.isMiddleDotCharacter(c)) {
                continue; // skip separators, except for middle dot
            }
            sb.append(c);
        }

        // Handle case where lexeme is only composed of separators:
        // in that case, we need token text for it,
        // and only the original input text will suffice,
        if (sb.length() == 0) {
            sb.append(lexemeText);
        }

        return sb.toString();
    }

    /**
     * Replace all control characters with '*'.
     *
     * @param str input string in which to replace control characters
     * @return string with control characters replaced
     */
    static String starControlChars(CharSequence str) {
        StringBuilder sb = new StringBuilder();

        for (int x = 0; x < str.length(); ++x) {
            char c = str.charAt(x);
            // One '*' per control character keeps the debug output the same length as the text.
            if (Character.isISOControl(c)) {
                sb.append('*');
            } else {
                sb.append(c);
            }
        }

        return sb.toString();
    }

    /**
     * Return EOS (end of sentence) as the part-of-speech value for sentence-ending punctuation, PUNCT otherwise.
     */
    static String punctuationPartOfSpeech(char c) {
        // Only these characters, in ASCII, fullwidth or halfwidth forms, count as sentence ends.
        // Every other input, including non-punctuation, gives PUNCT.
        switch (c) {
            case '\u3002':
            case '\uFF61':  //halfwidth ideographic full stop
            case '\uFF1F':  //fullwidth question mark
            case '?':
            case '\uFF01':  //fullwidth exclamation mark
            case '!':
            case '.':
            case '\uFF0E':  //fullwidth full stop
                return "EOS";
            default:
                return "PUNCT";
        }
    }
}
