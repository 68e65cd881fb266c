package com.dorrolia.shaded.com.dorrolia.rosette.breaks;

import com.dorrolia.internal.util.ISO15924Utils;
import com.dorrolia.shaded.com.ibm.icu.text.UCharacterIterator;
import com.dorrolia.util.ISO15924;

/**
 * Break an input text into a set of regions for each script. Not that
 * there is not necessarily any rule about what the script of a character is.
 * Common appears in odd places (like punctuation), and sometimes makes sense
 * (sin or a number). The main character property we use to guide our choices
 * is whether the character is 'letterlike'.
 */
class ScriptBreaker {
    // in ja, should we treat Hira and Katakana as Hani.
    private boolean kanaAsCJK;
    /**
     * A character is considered 'letter like' if it is a letter in any orthography.
     * That includes things like the modifier letters, but not combining characters.
     * We use this because we are usually interested in where the various chunks of letters are,
     * so we are skipping over bits of punctuation, space, digits, etc.
     * @param category Character.getType category number
     * @return true if this is a letter like.
     */
    static boolean letterlike(int category) {
        switch(category) {
        case Character.UPPERCASE_LETTER:
        case Character.LOWERCASE_LETTER:
        case Character.TITLECASE_LETTER:
        case Character.MODIFIER_LETTER:
        case Character.OTHER_LETTER:
            return true;
        default:
            return false;
        }
    }

    /**
     * The various CJK scripts all get mapped to Han, since the only way that
     * they can be distinguished after the fact (once segregated from each other)
     * is by guesswork.
     * @param rawScript the real script
     * @return the script to compare
     */
    private ISO15924 normalizeScript(ISO15924 rawScript) {
        // Hans and Hant always become Hani; Hira and Kana do so only when kanaAsCJK is set.
        switch (rawScript) {
        case Hans:
        case Hant:
            rawScript = ISO15924.Hani;
            break;
        default:
            break;
        }
        if (!kanaAsCJK) {
            return rawScript;
        }
        switch (rawScript) {
        case Hira:
        case Kana:
            return ISO15924.Hani;
        default:
            return rawScript;
        }
    }

    /**
     * Fills regions from index 0 and returns the count; regions must have room for every script
     * change. Non-letters join the region before them, and the first region also takes any leading
     * non-letters.
     */
    int locateScriptBoundaries(char[] input, int start, int length, ScriptRegion[] regions) {
        // where we are writing new script region results.
        int regionIndex = 0;
        // an iterator that surrounds the current enveloped script
        UCharacterIterator outerIterator = UCharacterIterator.getInstance(input, start, start + length);

        // Skip leading non-letters to find the first script.
        while (outerIterator.currentCodePoint() != UCharacterIterator.DONE) {
            int curCodePoint = outerIterator.currentCodePoint();
            int charCategory = Character.getType(curCodePoint);
            if (letterlike(charCategory)) {
                break;
            }
            outerIterator.nextCodePoint();
        }
        // With no letter-like char at all, the whole range becomes one Zyyy region.
        if (outerIterator.currentCodePoint() != UCharacterIterator.DONE) {
            // we have at least one letter-like
            int curCodePoint = outerIterator.currentCodePoint();
            ISO15924 curScript = ISO15924Utils.scriptForCodePoint(curCodePoint);
            curScript = normalizeScript(curScript);
            boolean first = true;
            while (outerIterator.currentCodePoint() != UCharacterIterator.DONE) {
                UCharacterIterator innerIterator = cloneIterator(outerIterator);
                // the 'next' script
                ISO15924 laScript = curScript;
                // Scans ahead until a letter-like char of a different script; non-letters never
                // end a region.
                while (innerIterator.current() != UCharacterIterator.DONE) {
                    int laCodePoint = innerIterator.currentCodePoint();
                    int laCat = Character.getType(laCodePoint);
                    if (letterlike(laCat)) {
                        laScript = ISO15924Utils.scriptForCodePoint(laCodePoint);
                        laScript = normalizeScript(laScript);
                        if (laScript != curScript) {
                            break;
                        }
                    }
                    innerIterator.nextCodePoint();
                }
                // Iterator indexes are relative to start, hence begin + start. For "12 abc" the
                // first region starts at 0 and so includes "12 ".
                int begin = first ? 0 : outerIterator.getIndex(); // handle leading space or letters that stay in primary script.
                first = false;
                int end = innerIterator.getIndex();
                regions[regionIndex++] = new ScriptRegion(begin + start, end - begin, curScript);
                outerIterator.setIndex(end);
                // If the scan reached the end, laScript still equals curScript and the outer loop
                // ends after this region.
                curScript = laScript;
            }
        } else {
            regions[regionIndex++] = new ScriptRegion(start, length, ISO15924.Zyyy);
        }
        return regionIndex;
    }

    private static UCharacterIterator cloneIterator(UCharacterIterator outerIterator) {
        try {
            return (UCharacterIterator) outerIterator.clone();
        } catch (CloneNotSupportedException e) {
            // The checked exception is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    boolean isKanaAsCJK() {
        return kanaAsCJK;
    }

    void setKanaAsCJK(boolean kanaAsCJK) {
        this.kanaAsCJK = kanaAsCJK;
    }
}
