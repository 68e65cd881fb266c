/*
 * Turns Chinese name tokens into Latin readings: tone-numbered or toneless pinyin, IC, Wade-Giles,
 * or the CTC scheme in either direction. When either domain uses CTC, an ICU transliterator built
 * from rule strings in the constructor does the whole conversion. Otherwise each span gets reading
 * variants from the shared ZhoEngSingleton, ranked by position, optionally rewritten to
 * Wade-Giles. The spans are then combined across tokens by crossP, which merges every pair, sorts
 * by descending score and keeps at most maxResultsToReturn. The CTC methods read
 * ctcTransliterator, which the constructor sets only for a CTC domain.
 */
package com.dorrolia.rnt;

import com.dorrolia.rlp.Pair;
import com.dorrolia.rni.match.FieldType;
import com.dorrolia.rni.match.Span;
import com.dorrolia.rnt.internal.IntermediateResult;
import com.dorrolia.rosette.RosetteException;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.shaded.com.ibm.icu.text.Transliterator;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.TextDomain;
import com.dorrolia.util.TransliterationScheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

public class ZhoEngTransliterator extends BasicTranslator {
    static final Set<Character> TAKE5_CORRECTION_CHARS = Set.of('?');
    /**
     * Set by the constructor only when one of the domains uses CTC; the target domain is checked
     * first, so a CTC-to-CTC pair gets the forward Han-to-CTC rules.
     */
    private Transliterator ctcTransliterator;

    public ZhoEngTransliterator(TextDomain fromDomain, TextDomain toDomain,
                                List<Class<?>> supportedOptions) {
        super(fromDomain, toDomain, supportedOptions);
        // A CTC target builds the forward Han-to-CTC rules; failing that, a CTC source builds
        // reverse rules whose output script depends on the target domain.
        if (toDomain.getTransliterationScheme() == TransliterationScheme.CTC) {
            this.ctcTransliterator = createZhoCTCTransliterator();
        } else if (fromDomain.getTransliterationScheme() == TransliterationScheme.CTC) {
            this.ctcTransliterator = getCTCZhoTransliterator(toDomain);
        }
    }

    private static Transliterator getCTCZhoTransliterator(TextDomain toDomain) {
        // Any target script other than Hani or Hans, for example Hant or Latn, gets the
        // traditional-character rules.
        if (toDomain.getScript() != ISO15924.Hani && toDomain.getScript() != ISO15924.Hans) {
            return createCTCZhoHantTransliterator();
        } else {
            return createCTCZhoHansTransliterator();
        }
    }

    private static Transliterator createZhoCTCTransliterator(){
        // Each call compiles the rules anew and registers the instance with ICU under its ID, so
        // every construction of this class compiles and registers again.
        Transliterator ctcTransliterator = Transliterator.createFromRules("Han-CTC", CTCHanRules.ZHO_CTC_RULES, Transliterator.FORWARD);
        Transliterator.registerInstance(ctcTransliterator);
        return ctcTransliterator;
    }

    private static Transliterator createCTCZhoHansTransliterator(){
        // REVERSE applies the rule set in its backward direction, from CTC to Han characters.
        Transliterator ctcTransliterator = Transliterator.createFromRules("CTC-Hans", CTCHanRules.CTC_ZHO_SIMPLIFIED_RULES, Transliterator.REVERSE);
        Transliterator.registerInstance(ctcTransliterator);
        return ctcTransliterator;
    }

    private static Transliterator createCTCZhoHantTransliterator(){
        Transliterator ctcTransliterator = Transliterator.createFromRules("CTC-Hant", CTCHanRules.CTC_ZHO_TRADITIONAL_RULES, Transliterator.REVERSE);
        Transliterator.registerInstance(ctcTransliterator);
        return ctcTransliterator;
    }

    /**
     * Both overloads ignore language of origin and entity type and use only the CTC
     * transliterator.
     */
    @Override
    public List<IntermediateResult> translateToken(String token, LanguageCode languageOfOrigin,
                                                   int entityType) {
        return translateTokenICUScheme(token);
    }

    @Override
    public List<IntermediateResult> translateToken(String token) {
        return translateTokenICUScheme(token);
    }

    /**
     * Gives exactly one result: the lowercased CTC output with score 1.0 and no unknown indices.
     * It carries one language-of-origin range, from 0 to the input token's length, marked Chinese.
     */
    public List<IntermediateResult> translateTokenICUScheme(String token) {
        String ctcZh = ctcTransliterator.transliterate(token).toLowerCase(Locale.ROOT);
        double score = 1.0;
        List<Integer> unknownIndices = new ArrayList<>();
        List<Integer> looIndices = new ArrayList<>();
        List<LanguageCode> looCodes = new ArrayList<>();
        looIndices.add(0);
        looIndices.add(token.length());
        looCodes.add(LanguageCode.CHINESE);
        return Collections.singletonList(new IntermediateResult(ctcZh, score, unknownIndices, looIndices, looCodes));
    }

    public List<ChReadingResult> transliterateCtc(String tokenInput) {
        String result = ctcTransliterator.transliterate(tokenInput).toLowerCase(Locale.ROOT);
        // Unlike translateTokenICUScheme, the span covers the length of the output string, not of
        // the input.
        Span span = new Span(0, result.length());
        span.setString(result);
        return Collections.singletonList(new ChReadingResult(List.of(span), 1.0));
    }

    public List<ChReadingResult> transliterate(List<Span> inputTokens,
                                              int maxResultsToReturn,
                                              TransliterationScheme transliterationScheme,
                                              boolean isForeign,
                                              int entityType) throws Take5Exception, RosetteException {
        // On the CTC path each span is converted on its own and the results are concatenated in
        // input order, not crossed: three spans give three single-span results, and
        // maxResultsToReturn is not applied.
        if (fromDomain.getTransliterationScheme() == TransliterationScheme.CTC || toDomain.getTransliterationScheme() == TransliterationScheme.CTC) {
            return inputTokens.stream().flatMap(token -> transliterateCtc(token.getString()).stream()).collect(Collectors.toList());
        }
        List<ChReadingResult> finalResults = new ArrayList<>();
        // Only HYPY and IC count as toneless; every other scheme keeps tone digits.
        boolean isToned = transliterationScheme != TransliterationScheme.HYPY && transliterationScheme != TransliterationScheme.IC;
        for (Span sp : inputTokens) {
            boolean inputGarbage;
            List<ChTokenReadingResult> tokenResults = new ArrayList<>();
            // Precedence per span: a precomputed surname reading first, then a dictionary surname
            // lookup for non-foreign surname fields, then the generic syllable readings.
            if (!sp.getSurnameReading().isEmpty()) {
                addSurnameReadingToResults(transliterationScheme, sp, isToned, tokenResults);
                inputGarbage = false;
            } else if (sp.getFieldType() == FieldType.SURNAME && !isForeign) {
                inputGarbage = transliterateSurname(maxResultsToReturn, transliterationScheme, sp, isToned, tokenResults, entityType);
            } else {
                inputGarbage = getProcessedLatnResults(sp.getString(), isToned, maxResultsToReturn, tokenResults, transliterationScheme, entityType);
            }

            // Wade-Giles rewriting runs only when the span produced real syllables. Apostrophes
            // are stripped for IC and toned schemes; '|' separators are stripped whenever
            // Wade-Giles is off.
            List<ChReadingResult> tempResults = addReadingVariants(tokenResults, sp.isFromDict(), transliterationScheme == TransliterationScheme.WADE_GILES && !inputGarbage,
                    transliterationScheme == TransliterationScheme.IC || isToned);
            // The scores come from each result's position in the list, not from the syllable
            // source.
            tempResults = scoreOrdered(tempResults);
            // The first span seeds the running list; each later span multiplies it out, and the
            // list is trimmed to maxResultsToReturn after every span.
            finalResults = crossP(finalResults, tempResults, maxResultsToReturn);
        }
        return finalResults;
    }

    /**
     * Always adds exactly one reading with score 1.0. Toneless schemes drop the ASCII digits, so a
     * reading like "abc2" becomes "abc".
     */
    private static void addSurnameReadingToResults(TransliterationScheme transliterationScheme, Span tokenChStr, boolean isToned, List<ChTokenReadingResult> tokenResults) {
        String reading = getPinyin(transliterationScheme, tokenChStr.getSurnameReading());
        if (!isToned) {
            StringBuilder builder = new StringBuilder(reading.length());
            for (int i = 0; i < reading.length(); i++) {
                char c = reading.charAt(i);
                if (c < '0' || c > '9') {
                    builder.append(c);
                }
            }
            reading = builder.toString();
        }
        tokenResults.add(new ChTokenReadingResult(reading, 1.0));
    }

    private static boolean transliterateSurname(int maxResultsToReturn,
                                                TransliterationScheme transliterationScheme,
                                                Span tokenChStr, boolean isToned,
                                                List<ChTokenReadingResult> tokenResults,
                                                int entityType) throws Take5Exception, RosetteException {
        boolean inputGarbage;
        List<Pair<Integer, String>> surnameFromDict = ZhoEngSingleton.getInstance().getSurnameFromDict(tokenChStr.getString());
        // The dictionary match is used only if its last pair ends at the full token length. For a
        // 2-character token, a last pair starting with 2 is accepted; one starting with 1 falls
        // back to the syllable readings.
        if (!surnameFromDict.isEmpty() && surnameFromDict.get(surnameFromDict.size() - 1).getFirst() == tokenChStr.getString().length()) {
            addSurnameFromDictToResult(transliterationScheme, surnameFromDict, isToned, tokenResults);
            inputGarbage = false;
        } else {
            inputGarbage = getProcessedLatnResults(tokenChStr.getString(), isToned, maxResultsToReturn, tokenResults,
                    transliterationScheme, entityType);
        }
        return inputGarbage;
    }

    private static boolean getProcessedLatnResults(String inputTokenStr, boolean isToned, int maxResultsToReturn,
                                                   List<ChTokenReadingResult> tokenResults,
                                                   TransliterationScheme transliterationScheme,
                                                   int entityType) throws com.dorrolia.rosette.RosetteException {
        boolean inputGarbage = false;
        // The third flag is true only for HYPY, since toneless means HYPY or IC and IC is
        // excluded.
        List<CmaReadingSyllable> cmaReadingSyllables = ZhoEngSingleton.getInstance().getCMAReading(inputTokenStr, isToned, !isToned && transliterationScheme != TransliterationScheme.IC, entityType);

        List<ChTokenReadingResult> readingResults = new ArrayList<>();
        List<ChTokenReadingResult> interResults;

        CmaReadingVariationCollector collector = new CmaReadingVariationCollector(cmaReadingSyllables);

        // Builds at most maxResultsToReturn concatenated variant strings, wraps each with a
        // placeholder score of 0, then replaces the scores by rank.
        interResults = scoreOrdered(getChTokenReadingResultsFromCmaReadings(collector.collectAllVariations(maxResultsToReturn)));


        if (transliterationScheme == TransliterationScheme.IC) {
            // The IC rewrite runs after ranking and changes each reading in place, so order and
            // scores stay as ranked.
            updateIcReadings(interResults);
        }
        // readingResults is still empty here, so crossP only sorts interResults by score and
        // truncates it to maxResultsToReturn.
        readingResults = crossP(readingResults, interResults, maxResultsToReturn);


        tokenResults.addAll(readingResults);
        // With no syllables the variation list is empty, so the raw input is added as the only
        // reading with score 0 and the span is flagged as garbage.
        if (cmaReadingSyllables.isEmpty()) {
            inputGarbage = true;
            tokenResults.add(new ChTokenReadingResult(inputTokenStr, 0.0));
        }
        return inputGarbage;
    }

    private static void updateIcReadings(List<ChTokenReadingResult> interResults) {
        ZhoEngSingleton zhoEngSingleton = ZhoEngSingleton.getInstance();
        interResults.forEach(chTokenReadingResult -> chTokenReadingResult.setReading(zhoEngSingleton.updateICReading(chTokenReadingResult.getReading())));
    }

    private static String getPinyin(TransliterationScheme transliterationScheme, String tokenChStr) {
        return transliterationScheme == TransliterationScheme.IC ? ZhoEngSingleton.getInstance().updateICReading(tokenChStr)
                : tokenChStr;
    }

    /**
     * Pipe separators always go; apostrophes go only when asked.
     */
    private String removeSeparators(String result, boolean removeApostrophes) {
        String clean = result.replace("|", "");
        if (removeApostrophes) {
            clean = clean.replace("'", "");
        }
        return clean;
    }

    /**
     * Each reading becomes a one-span result with score 0; the caller's scoreOrdered replaces
     * these scores. In the Wade-Giles case separators are kept, because getGilesTokens splits
     * syllables on non-letters.
     */
    private List<ChReadingResult> addReadingVariants(List<ChTokenReadingResult> tokenResults, boolean isFromDict, boolean wadeGiles, boolean shouldRemoveApostrophes) {
        List<ChReadingResult> variantsResults = new ArrayList<>();
        for (ChTokenReadingResult tokenResult : tokenResults) {
            Span token = new Span(0, 0);
            token.setString(wadeGiles ? tokenResult.getReading() : removeSeparators(tokenResult.getReading(), shouldRemoveApostrophes));
            token.setFromDict(isFromDict);
            variantsResults.add(new ChReadingResult(List.of(token), 0.0));
        }
        if (wadeGiles) {
            return getGilesTokens(variantsResults);
        } else {
            return variantsResults;
        }
    }

    private static void addSurnameFromDictToResult(TransliterationScheme transliterationScheme,
                                                   List<Pair<Integer, String>> surnameFromDict, boolean isToned,
                                                   List<ChTokenReadingResult> tokenResults) {
        String reading = getPinyin(transliterationScheme, surnameFromDict.get(surnameFromDict.size() - 1).getSecond());
        // The last dictionary pair holds the reading for the whole token; toneless schemes strip
        // every digit from it.
        tokenResults.add(new ChTokenReadingResult(isToned ? reading : reading.replaceAll("\\d", ""), 1.0));
    }

    /**
     * Each span is split into maximal runs of ASCII letters and 'ü', and each run is converted as
     * one syllable. A space before a run is kept; any other separator is dropped, but becomes an
     * apostrophe before a syllable starting with a, o or e. Example "xi'an": "xi" gives "hsi", the
     * apostrophe precedes 'a', "an" stays, giving "hsi'an". "zhang|san" gives "changsan".
     */
    protected List<ChReadingResult> getGilesTokens(List<ChReadingResult> pinyinReadings) {

        List<ChReadingResult> gilesReadingResults = new ArrayList<>();

        for (ChReadingResult pinyinReading : pinyinReadings) {
            List<Span> gilesTokens = new ArrayList<>();
            for (Span span : pinyinReading.getChReading()) {

                String pinyinStr = span.getString();
                // '?' is not a letter and is skipped during conversion, so one '?' is appended at
                // the end wherever it occurred in the input.
                boolean isPinyinCtc = pinyinStr.contains("?");
                int inlen = pinyinStr.length();

                StringBuilder giles = new StringBuilder();

                int syllEnd;
                // Each pass skips non-letters, then takes letters; trailing non-letters yield an
                // empty token, and the loop ends at the string length.
                for (int sylStart = 0; sylStart < inlen; sylStart = syllEnd) {
                    sylStart = skipPinyin(false, sylStart, pinyinStr);
                    syllEnd = skipPinyin(true, sylStart, pinyinStr);
                    String pinyinToken = pinyinStr.substring(sylStart, syllEnd);

                    if (!pinyinToken.isEmpty()) {
                        char tokenChar0 = pinyinToken.charAt(0);
                        if (sylStart > 0) {
                            char prevChar = pinyinStr.charAt(sylStart - 1);
                            if (prevChar != ' ') {
                                if (tokenChar0 == 'a' || tokenChar0 == 'o' || tokenChar0 == 'e') {
                                    giles.append('\'');
                                }
                            } else {
                                giles.append(' ');
                            }
                        }
                        giles.append(pinyinToGiles(pinyinToken));
                    }
                }
                Span gilesToken = new Span(0, 0);
                if (isPinyinCtc) {
                    giles.append("?");
                }
                gilesToken.setString(giles.toString());
                gilesToken.setFromDict(span.isFromDict());
                gilesTokens.add(gilesToken);
            }
            // Distinct pinyin inputs can map to the same Wade-Giles text. Only the first
            // occurrence is kept, with its own score, so input order decides which score survives.
            boolean foundDupe = false;
            for (ChReadingResult gilesReadingResult : gilesReadingResults) {
                if (areListsEqual(gilesTokens, gilesReadingResult.getChReading(), Comparator.comparing(Span::getString))) {
                    foundDupe =  true;
                    break;
                }
            }

            if (!foundDupe) {
                gilesReadingResults.add(new ChReadingResult(gilesTokens, pinyinReading.getScore()));
            }
        }
        return gilesReadingResults;
    }

    /**
     * Compares element by element with the given comparator; it is used here to compare span
     * strings only.
     */
    private static <T> boolean areListsEqual(List<T> a, List<T> b, Comparator<T> comparator) {
        if (a.size() != b.size()) {
            return false;
        }

        for (int i = 0; i < a.size(); i++) {
            if (comparator.compare(a.get(i), b.get(i)) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * With aornot false, returns the index of the first letter at or after st; with true, the
     * index of the first non-letter. Returns the length if none is found.
     */
    private static int skipPinyin(boolean aornot, int st, String s) {
        for (; st < s.length(); st++) {
            char c = s.charAt(st);
            boolean isa = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == 'ü';
            if (isa ^ aornot) {
                return st;
            }
        }
        return s.length();
    }

    private String pinyinToGiles(String pinyin) {
        String giles = "";
        if (pinyin.isEmpty()) {
            return giles;
        }
        // A second character 'h' marks a zh, ch or sh initial. For example "zhi" gives "ch" plus
        // the final "ih", making "chih", and "chi" gives "ch'ih". Any other first letter before
        // 'h' gives an empty prefix.
        if (pinyin.length() > 1 && pinyin.charAt(1) == 'h') {
            giles = pinyinToGiles1(pinyin.charAt(0), giles);
            giles += gilesFinalConvert(pinyin.substring(0, 2), pinyin.substring(2));

        } else if (pinyin.equals("er")) {
            giles = pinyin + "h";
        } else if (pinyin.equals("e")) {
            giles = "o";
        } else if (pinyin.equals("ci")) {
            giles = "tz'u";
        } else if (pinyin.equals("yi")) {
            giles = "i";
        } else if (pinyin.equals("ri")) {
            giles = "jih";
        } else if (pinyin.equals("zi")) {
            giles = "tzu";
        } else {
            // The first letter maps as an initial, and the rest is converted against that
            // one-letter initial. Example "qu": the initial gives "ch'", and 'u' after q becomes
            // 'ü', giving "ch'ü".
            giles = pinyinToGiles2(pinyin);
            giles += gilesFinalConvert(pinyin.substring(0, 1), pinyin.substring(1));
        }
        return giles;
    }

    private static String pinyinToGiles1(char initial, String giles) {
        switch (initial) {
            case 's':
                giles = "sh";
                break;
            case 'z':
                giles = "ch";
                break;
            case 'c':
                giles = "ch'";
                break;
            default:
                break;
        }
        return giles;
    }

    private static String pinyinToGiles2(String pinyin) {
        switch (pinyin.charAt(0)) {
            case 'z':
                return "ts";
            case 'c':
                return "ts'";
            case 'j':
                return "ch";
            case 'q':
                return "ch'";
            case 'x':
                return "hs";
            case 'd':
                return "t";
            case 't':
                return "t'";
            case 'b':
                return "p";
            case 'p':
                return "p'";
            case 'g':
                return "k";
            case 'k':
                return "k'";
            case 'r':
                return "j";
            default:
                return pinyin.substring(0, 1);
        }
    }

    private String gilesFinalConvert(String initial, String fin) {
        String giles = "";
        // After j, q, y or x a leading 'u' is really 'ü'. For example "yue" gets the final "üe"
        // and then "üeh", giving "yüeh".
        if ((initial.equals("j") || initial.equals("q") || initial.equals("y") || initial.equals("x")) && fin.charAt(0) == 'u') {
            fin = "ü" + fin.substring(1);
        }

        if (fin.equals("ong")) {
            giles = "ung";
        } else if (fin.equals("ie")) {
            giles = "ieh";
        } else if (fin.equals("ian")) {
            giles = "ien";
        } else if (fin.equals("iong")) {
            giles = "iung";
        } else if (fin.equals("i")) {
            if (initial.equals("ch") || initial.equals("sh") || initial.equals("zh")) {
                giles = "ih";
            } else if (initial.equals("s")) {
                giles = "su";
            } else {
                giles = fin;
            }
        } else if (fin.equals("e")) {
            if (initial.equals("g") || initial.equals("k") || initial.equals("h")) {
                giles = "o";
            } else if (initial.equals("y")) {
                giles = "eh";
            } else {
                giles = fin;
            }
        } else if (fin.equals("uo")) {
            if (initial.equals("g") || initial.equals("h") || initial.equals("k") || initial.equals("sh")) {
                giles = fin;
            } else {
                giles = "o";
            }
        } else if (fin.equals("ui") && (initial.equals("k") || initial.equals("g"))) {
            giles = "uei";
        } else if (fin.equals("üe")) {
            giles = "üeh";
        } else if (fin.equals("ou") && (initial.equals("y"))) {
            giles = "u";
        } else if (fin.equals("an") && (initial.equals("y"))) {
            giles = "en";
        } else {
            giles = fin;
        }
        return giles;
    }

    /**
     * The score 0 is a placeholder that scoreOrdered overwrites.
     */
    private static List<ChTokenReadingResult> getChTokenReadingResultsFromCmaReadings(List<String> readings) {
        return readings.stream().map(rs -> new ChTokenReadingResult(rs, 0.0)).collect(Collectors.toList());
    }

    /**
     * Builds the readings of a whole token by crossing each syllable's variations left to right,
     * keeping at most the requested count.
     */
    private static final class CmaReadingVariationCollector {
        private final List<CmaReadingSyllable> cmaReadingSyllables;

        private CmaReadingVariationCollector(List<CmaReadingSyllable> cmaReadingSyllables) {
            this.cmaReadingSyllables = cmaReadingSyllables;
        }

        public List<String> collectAllVariations(int maxResultsToReturn) {
            List<String> results = new ArrayList<>();
            for (CmaReadingSyllable cmaReadingSyllable : cmaReadingSyllables) {
                results = crossProductStrings(results, cmaReadingSyllable.getVariations(), maxResultsToReturn);
            }
            return results;
        }

        /**
         * A syllable with no variations is skipped, and the first non-empty one is returned as is,
         * without truncation. Example: left [a, b], right [x, y] and max 3 give [ax, ay, bx].
         */
        private static List<String> crossProductStrings(List<String> left, List<String> right, int maxResultsToReturn) {
            if (right.isEmpty()) {
                return left;
            }
            if (left.isEmpty()) {
                return right;
            }
            // max only sizes the list; the early return below enforces the cap.
            int max = Math.min(left.size() * right.size(), maxResultsToReturn);
            List<String> res = new ArrayList<>(max);
            int count = 0;
            for (String s1 : left) {
                for (String s2 : right) {
                    res.add(s1 + s2);
                    if (++count >= maxResultsToReturn) {
                        return res;
                    }
                }
            }
            return res;
        }
    }

    /**
     * One ranked reading of the whole input, as one span per token. Merging appends the other
     * result's spans and multiplies the scores.
     */
    public static class ChReadingResult extends ChTokenResultBase implements Mergable<ChReadingResult> {
        private List<Span> chReading;

        public ChReadingResult(List<Span> chReading, double score) {
            this.chReading = chReading;
            setScore(score);
        }

        public List<Span> getChReading() {
            return chReading;
        }

        public void setChReading(List<Span> chReading) {
            this.chReading = chReading;
        }

        @Override
        public ChReadingResult mergeWith(ChReadingResult b) {
            List<Span> readings = new ArrayList<>(getChReading());
            readings.addAll(b.getChReading());
            return new ChReadingResult(readings, getScore() * b.getScore());
        }
    }

    /**
     * One ranked reading of a single token; merging concatenates the strings and multiplies the
     * scores.
     */
    public static class ChTokenReadingResult extends ChTokenResultBase implements Mergable<ChTokenReadingResult> {
        private String reading;

        public ChTokenReadingResult(String reading, double score) {
            this.reading = reading;
            setScore(score);
        }

        public String getReading() {
            return reading;
        }

        public void setReading(String reading) {
            this.reading = reading;
        }

        @Override
        public ChTokenReadingResult mergeWith(ChTokenReadingResult b) {
            return new ChTokenReadingResult(this.reading + b.reading, getScore() * b.getScore());
        }
    }

    public static class ChTokenResultBase implements Scorable, Comparable<ChTokenResultBase> {
        private double score;

        public double getScore() {
            return score;
        }

        public void setScore(double score) {
            this.score = score;
        }

        @Override
        public int compareTo(ChTokenResultBase o) {
            // The operands are reversed, so sorting puts higher scores first.
            return Double.compare(o.score, this.score);
        }
    }

    public interface Mergable<T> {
        T mergeWith(T b);
    }

    public interface Scorable {
        double getScore();

        void setScore(double score);
    }

    /**
     * Replaces every score by a weight from position: (n − i) / (n(n+1)/2), and the weights sum to
     * 1. For n = 3 the denominator is 6, giving 3/6, 2/6 and 1/6. The list is new, but its
     * elements are the input's own objects and are modified; an empty input returns an empty list.
     */
    private static <T extends Scorable> List<T> scoreOrdered(List<T> input) {
        double denominator = input.size() * (input.size() + 1) / 2.0;
        List<T> results = new ArrayList<>(input);
        for (int i = 0; i < input.size(); ++i) {
            results.get(i).setScore((input.size() - i) / denominator);
        }
        return results;
    }

    /**
     * With an empty results list, interResults itself is sorted in place and may be returned as a
     * subList view of it. Otherwise every pair is merged, with results in the outer loop. An empty
     * interResults then empties the whole output. The merged list is sorted by descending score
     * and cut to maxResultsToReturn.
     */
    public static <T extends ChTokenResultBase & Mergable<T>> List<T> crossP(List<T> results, List<T> interResults, int maxResultsToReturn) {
        List<T> temp;
        if (results.isEmpty()) {
            temp  = interResults;
        } else {
            temp = new ArrayList<>(results.size() * interResults.size());
            for (T b1 : results) {
                for (T b2 : interResults) {
                    temp.add(b1.mergeWith(b2));
                }
            }
        }
        Collections.sort(temp);
        if (temp.size() > maxResultsToReturn) {
            temp = temp.subList(0, maxResultsToReturn);
        }
        return temp;
    }
}
