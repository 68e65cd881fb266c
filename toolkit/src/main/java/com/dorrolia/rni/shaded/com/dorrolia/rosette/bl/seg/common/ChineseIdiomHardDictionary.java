package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.common;

/**
 * In the case of Chinese there is a single 'live' dictionary for Hard and Soft.
 * Here for the Hard case we only see if a candidate path has an idiom in it.
 *
 */
public class ChineseIdiomHardDictionary implements Dictionary {

    private ChineseDictionary dictionary;

    @Override
    public boolean lookupExact(char[] data, int offset, int length) {
        // The span counts as found only when at least one of its entries has part of speech 4.
        DictionaryEntry[] entries = dictionary.lookupExactWithPayload(data, offset, length);
        if (entries != null) {
            for (DictionaryEntry de : entries) {
                if (de.getPartOfSpeech() == 4) { // idiom
                    return true;
                }
            }
        }

        return false;
    }

    /**
     *
     * @param data from which to return string
     * @param offset of start of string
     * @param length of the (entire) string
     * @return length of matched string
     */
    @Override
    public int lookupLongest(char[] data, int offset, int length) {
        // Only the first five entries of a match are checked for the idiom part of speech.
        DictionaryEntry[] entries = new DictionaryEntry[5];
        int matchLength = dictionary.lookupLongestWithPayload(data, offset, length, entries);
        if (matchLength > 0) {
            for (DictionaryEntry de : entries) {
                if (de != null && (de.getPartOfSpeech() == 4)) { // idiom
                    // Idiom matches shorter than four chars are not pinned.
                    if (matchLength>=4){
                        return matchLength;
                    }
                }
            }
            return 0;
        }
        return 0;
    }

    public ChineseDictionary getDictionary() {
        return dictionary;
    }

    public void setDictionary(ChineseDictionary dictionary) {
        this.dictionary = dictionary;
    }
}
