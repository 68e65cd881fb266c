/*
 * Guesses Japanese analyses by combining numeric lemmas with katakana readings. A token that isn't
 * numeric becomes its own lemma, so every call yields at least one analysis tagged "GUESS". A
 * reading comes from the token directly when it is all katakana. Otherwise it comes from a
 * transliteration of hiragana or half-width katakana. If no reading can be formed, the analyses
 * carry none.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Bl1AnalysisX;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.InternalAPIShim;
import com.dorrolia.rosette.dm.TagSet;
import com.dorrolia.shaded.com.ibm.icu.text.Transliterator;
import com.dorrolia.util.LanguageCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class JapaneseGuesser extends Guesser {
    /**
     * Both ICU transliterators are created on first use and then reused by later calls on this
     * instance.
     */
    private Transliterator toFullWidthKatakana;
    private Transliterator hiraganaToKatakana;
    
    JapaneseGuesser() {
        super(new Locale(LanguageCode.JAPANESE.ISO639_1()));
    }

    @Override
    public List<Analysis> guessAnalyses(String token) {
        List<String> lemmas = guessLemmas(token);
        if (lemmas.isEmpty()) {
            // Any non-numeric token, or one that is too long, falls back to the token itself as
            // its lemma.
            lemmas.add(token);
        }
        String[] readings = getReadingGuesses(token);
        List<Analysis> results = new ArrayList<Analysis>();
        for (String lemma : lemmas) {
            Analysis result = new Bl1AnalysisX();
            result.setLemma(lemma);
            result.setPartOfSpeech("GUESS");
            // The tag set is fixed here, since create passes no tag set to this guesser.
            InternalAPIShim.setTagSet(result, TagSet.BT_JAPANESE_RBLJE_2);
            if (readings.length > 0) {
                result.setReadings(readings);
            }
            results.add(result);
        }
        return results;
    }

    /**
     * Returns at most one reading. The order of checks matters: a token that is already all
     * katakana is returned unchanged before the hiragana test runs. For example, a hiragana-only
     * token becomes its katakana equivalent through the "Hiragana-Katakana" transform.
     */
    private String[] getReadingGuesses(String token) {
        String[] reading = new String[1];
        if (isAllKatakana(token)) {
            reading[0] = token;
        } else if (isAllHiragana(token)) {
            if (this.hiraganaToKatakana == null) {
                this.hiraganaToKatakana = Transliterator.getInstance("Hiragana-Katakana");
            }
            reading[0] = this.hiraganaToKatakana.transliterate(token);
        } else if (containsHalfWidthKatakana(token)) {
            if (this.toFullWidthKatakana == null) {
                this.toFullWidthKatakana = Transliterator.getInstance("Halfwidth-Fullwidth");
            }
            reading[0] = this.toFullWidthKatakana.transliterate(token);
            // The whole token is widened, so any non-katakana character left over, such as kanji
            // or Latin, discards the reading.
            if (!isAllKatakana(reading[0])) {
                return new String[0];
            }
        } else {
            return new String[0];
        }
        return reading;
    }

    private List<String> guessLemmas(String token) {
        List<String> results = new ArrayList<String>();
        if (!isGuessable(token)) {
            return results;
        }
        if (guessNumeric(token, results)) {
            return results;
        }
        return results;
    }

    private static boolean isAllKatakana(String token) {
        for (int i = 0; i < token.length(); ++i) {
            char c = token.charAt(i);
            // These are the Unicode ranges for the main katakana letters and marks
            // (U+30A1–U+30FE), the katakana phonetic extensions (U+31F0–U+31FF), and the voiced
            // and semi-voiced sound marks (U+3099–U+309C).
            if ((c >= 0x30A1 && c <= 0x30FE) || (c >= 0x31F0 && c <= 0x31ff) || (c >= 0x3099 && c <= 0x309c)) {
                continue;
            } else {
                return false;
            }
        }
        return true;
    }

    private static boolean isAllHiragana(String token) {
        for (int i = 0; i < token.length(); ++i) {
            char c = token.charAt(i);
            // U+3041–U+309C covers the hiragana letters and the sound marks. The prolonged sound
            // mark U+30FC sits in the katakana block, so it is listed separately to keep words
            // like "らーめん" counted as hiragana.
            if ((c >= 0x3041 && c <= 0x309c) || c == 0x30fc) { // Include chouon
                continue;
            } else {
                return false;
            }
        }
        return true;
    }

    private static boolean containsHalfWidthKatakana(String token) {
        for (int i = 0; i < token.length(); ++i) {
            char c = token.charAt(i);
            // The strict bounds accept U+FF66 through U+FF9E of the half-width katakana forms. A
            // single such character is enough to return true.
            if (c > 0xff65 && c < 0xff9f) {
                return true;
            }
        }
        return false;
    }

}
