package com.dorrolia.rnt;

import com.dorrolia.internal.util.ISO15924Utils;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameBuilder;
import com.dorrolia.rnt.options.NormalizeOption;
import com.dorrolia.rnt.options.PartialNameOption;
import com.dorrolia.rnt.options.SegmentOption;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.rosette.internal.take5.Take5Match;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;
import com.dorrolia.util.TextDomain;
import com.dorrolia.util.TransliterationScheme;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

class JpnEngTranslator extends NativeTranslator {
    /**
     * The name types stored in the segmentation dictionaries.
     */
    private enum NameType {
        /**
         * Unknown name type.
         */
        UNKNOWN,
        /**
         * A given name.
         */
        GIVEN,
        /**
         * A surname.
         */
        SURNAME,
        /**
         * A name that may be a given name or surname.
         */
        BOTH
    }

    /**
     * Scores a particular segmentation based on the name type in the forward direction segmentation and the name type in the reverse direction segmentation.
     * Higher numbers means the segmentation is considered more likely to be correct.
     */
    private static final Map<NameTypePair, Integer> NAME_TYPE_PAIR_RANKINGS = new HashMap<>();

    static {
        // Forward type describes the leading part and reverse type the trailing part.
        // Surname-then-given ranks highest and same-type pairs lowest. All 16 combinations are
        // listed.
        addPair(NameType.SURNAME, NameType.GIVEN, 6);
        addPair(NameType.SURNAME, NameType.BOTH, 6);
        addPair(NameType.BOTH, NameType.GIVEN, 6);
        addPair(NameType.SURNAME, NameType.UNKNOWN, 5);
        addPair(NameType.UNKNOWN, NameType.GIVEN, 5);
        addPair(NameType.BOTH, NameType.BOTH, 4);
        addPair(NameType.UNKNOWN, NameType.UNKNOWN, 4);
        addPair(NameType.BOTH, NameType.UNKNOWN, 4);
        addPair(NameType.UNKNOWN, NameType.BOTH, 4);
        addPair(NameType.GIVEN, NameType.SURNAME, 3);
        addPair(NameType.BOTH, NameType.SURNAME, 2);
        addPair(NameType.GIVEN, NameType.BOTH, 2);
        addPair(NameType.UNKNOWN, NameType.SURNAME, 2);
        addPair(NameType.GIVEN, NameType.UNKNOWN, 2);
        addPair(NameType.SURNAME, NameType.SURNAME, 0);
        addPair(NameType.GIVEN, NameType.GIVEN, 0);
    }

    private static void addPair(NameType nameTypeForward, NameType nameTypeReverse, int bonus) {
        NAME_TYPE_PAIR_RANKINGS.put(new NameTypePair(nameTypeForward, nameTypeReverse), bonus);
    }

    /**
     * A forward-direction/reverse-direction pair of segmentation name types.
     */
    private static final class NameTypePair {
        private final NameType nameTypeForward;
        private final NameType nameTypeReverse;

        /**
         * @param nameTypeForward forward direction name type
         * @param nameTypeReverse reverse direction name type
         */
        private NameTypePair(final NameType nameTypeForward, final NameType nameTypeReverse) {
            Objects.requireNonNull(nameTypeForward);
            Objects.requireNonNull(nameTypeReverse);

            this.nameTypeForward = nameTypeForward;
            this.nameTypeReverse = nameTypeReverse;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }

            // getClass comparison keeps equals symmetric for any subclass.
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            NameTypePair that = (NameTypePair) o;
            return (this.nameTypeForward == that.nameTypeForward && this.nameTypeReverse == that.nameTypeReverse);
        }

        @Override
        public int hashCode() {
            // Built from the same two fields as equals, so equal pairs hash alike as HashMap keys.
            return this.nameTypeForward.hashCode() * 31 + this.nameTypeReverse.hashCode();
        }
    }

    /**
     * Read once from the static parameter profile when PARAM is initialized. Later profile changes
     * are not seen by this class.
     */
    public static class Params extends StaticParameterSet {
        boolean useOldAndNewNameSegmentation;
        Set<LanguageCode> legacyNativeFunctionalityLanguages;

        @Override
        protected void setUp() {
            useOldAndNewNameSegmentation = getBoolean("useOldAndNewNameSegmentationForJapanese");
            legacyNativeFunctionalityLanguages = getLanguageSet("legacyNativeFunctionalityLanguages");
        }
    }

    private static final Params PARAM = ParameterProfile.getStaticParameterSet(Params.class);
    private final JpnEngSingleton singleton;

    JpnEngTranslator(TextDomain fromDomain, TextDomain toDomain, List<Class<?>> supportedOptions) throws RNTException {
        super(fromDomain, toDomain, supportedOptions);
        // Every translator built this way shares the one lazily loaded set of dictionaries.
        singleton = JpnEngSingleton.getInstance();
    }

    JpnEngTranslator(TextDomain fromDomain, TextDomain toDomain, List<Class<?>> supportedOptions, JpnEngSingleton customSingleton) throws RNTException {
        super(fromDomain, toDomain, supportedOptions);
        // Lets a caller supply its own dictionaries in place of the shared instance.
        singleton = customSingleton;
    }

    /**
     * Get the top-n transliterations of a JPN string.
     * <p>
     * checkFullnameOverrides() is called to check if the input is a full-name exception.
     * </p>
     *
     * @param input the ITranslatable to transliterate
     * @return the possible transliterations
     */
    @Override
    public List<TranslationResult> translate(ITranslatable input) throws RNTException {
        // A full-name override wins outright, and no segmentation or script routing runs.
        List<TranslationResult> overrideResults = checkFullnameOverrides(input);
        if (!overrideResults.isEmpty()) {
            return overrideResults;
        }

        // If the input is entirely in 'Hani' and languageOfOrigin is ZHO, then switch to a
        // Chinese translator since the JpnEngTranslator is not an appropriate translator in this case.
        if (input.getLanguageOfOrigin() == LanguageCode.CHINESE
                && isEntireStringInScript(input.getData(), ISO15924.Hani)) {
            TextDomain zhoFromDomain = new TextDomain(ISO15924.Hani, LanguageCode.CHINESE, TransliterationScheme.NATIVE);
            TextDomain zhoToDomain = new TextDomain(ISO15924.Latn, LanguageCode.CHINESE, TransliterationScheme.HYPY);
            Name name = NameBuilder.data(input.getData()).
                    entityType(NEConstants.NE_TYPE_PERSON).
                    languageOfOrigin(LanguageCode.CHINESE).
                    build();

            // Use the legacy native translator when Chinese is configured for legacy functionality.
            try (BasicTranslator zhoTranslator = PARAM.legacyNativeFunctionalityLanguages.contains(LanguageCode.CHINESE) ?
                    new ZhoEngNativeTranslator(zhoFromDomain, zhoToDomain, getSupportedOptions()) :
                    new ZhoEngTranslator(zhoFromDomain, zhoToDomain, getSupportedOptions())) {

                return zhoTranslator.translate(name);
            }
        }

        Name segName = new Name(input);
        // Apply NFKC normalization.
        segName.setData(Normalizer.normalize(segName.getData(), Normalizer.Form.NFKC));

        int type = segName.getEntityType();
        LanguageCode origin = segName.getLanguageOfOrigin();

        boolean partialNameEnabled = getSupportedOptions().contains(PartialNameOption.class)
                && getOption(PartialNameOption.class).getValue();

        if (partialNameEnabled) {
            // Partial-name mode keeps the unsegmented results first and appends segmented ones,
            // capped at 6 in total.
            List<TranslationResult> partialResults = new ArrayList<>(super.translate(segName, true));

            if (super.getOption(SegmentOption.class).getValue()
                    && (type == NEConstants.NE_TYPE_PERSON || type == NEConstants.NE_TYPE_NONE)
                    && (origin == LanguageCode.UNKNOWN || origin == LanguageCode.JAPANESE)) {
                Name segCopy = new Name(segName);
                segCopy.setData(segmentPerson(segCopy.getData(), type, origin));

                // Segmenting that changes nothing would only repeat the same results.
                if (!segCopy.getData().equals(segName.getData())) {
                    List<TranslationResult> segmentedResults = super.translate(segCopy, true);
                    partialResults.addAll(segmentedResults);
                }
            }

            if (partialResults.size() <= 6) {
                return partialResults;
            }

            // subList is a view backed by partialResults, not a copy.
            return partialResults.subList(0, 6);
        } else if (super.getOption(SegmentOption.class).getValue()
                && (type == NEConstants.NE_TYPE_PERSON || type == NEConstants.NE_TYPE_NONE)
                && (origin == LanguageCode.UNKNOWN || origin == LanguageCode.JAPANESE)) {
            // Either translate both the unsegmented and the segmented name, putting the
            // segmented results first, or translate only the segmented name.
            if (PARAM.useOldAndNewNameSegmentation) {
                // The unsegmented results must be taken before setData overwrites segName.
                // Segmented results are then placed first, and the list is capped at 6.
                List<TranslationResult> oldResults = super.translate(segName, true);
                segName.setData(segmentPerson(segName.getData(), type, origin));
                List<TranslationResult> newResults = super.translate(segName, true);
                newResults.addAll(oldResults);
                if (newResults.size() <= 6) {
                    return newResults;
                } else {
                    return newResults.subList(0, 6);
                }
            } else {
                segName.setData(segmentPerson(segName.getData(), type, origin));
            }
        }
        // Reached when segmentation is off or does not apply, or after segName was segmented in
        // place just above.
        return super.translate(segName, true);
    }

    /**
     * Returns whether or not {@code input} string only uses characters in the specified {@code script}.
     * A string that mixes different scripts yields false.
     *
     * @param input a piece of text.
     * @param exceptedScript the script we expect each character of input to come from.
     * @return whether all characters of input are from the expected script.
     */
    private static boolean isEntireStringInScript(String input, ISO15924 exceptedScript) {
        // Checks each UTF-16 char separately. An empty string yields true.
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (ISO15924Utils.scriptForChar(c) != exceptedScript) {
                return false;
            }
        }

        return true;
    }

    String segmentPerson(String name, int type, LanguageCode origin) throws RNTException {
        // Strings of zero or one char have no split point.
        if (name.length() <= 1) {
            return name;
        }

        if (name.contains(" ")
                || name.contains("　")
                // katakana middle dot
                || name.contains("\u30fb")
                // U+00B7 MIDDLE DOT
                || name.contains("\u00b7")
                // U+2022 BULLET
                || name.contains("\u2022")) {
            return name; // already contains a separator
        }

        String normalizedName;
        try {
            // Dictionary matching always uses the variant-normalized text. The returned text keeps
            // the input characters unless NormalizeOption is on or normalizing changes the length.
            // Offsets found on normalizedName are cut in name, so both must stay the same length.
            normalizedName = normalizeHaniVariants(name);
        } catch (Take5Exception e) {
            throw new RNTException(e);
        }
        if (super.getOption(NormalizeOption.class).getValue()
                || normalizedName.length() != name.length()) {
            name = normalizedName;
        }
        int length = name.length();
        // Sized to the name length, which bounds how many prefix matches can be written.
        Take5Match[] t5Results = new Take5Match[length];
        // length() == no of UTF-16 chunks, which is fine for us here as we do not care about non-BMP chars.
        int resultsLength = singleton.getSegmentationDictionary().matchMultiple(normalizedName, t5Results);
        Take5Match[] t5ReverseResults = new Take5Match[length];
        int reverseResultsLength = singleton.getReverseSegmentationDictionary().matchMultiple(
                new StringBuilder(normalizedName).reverse().toString(), t5ReverseResults);

        // Filter out results that split Katakana words
        if (type == NEConstants.NE_TYPE_PERSON && origin != LanguageCode.JAPANESE) {
            resultsLength = removeSplitKataResults(name, t5Results, resultsLength, false);
            reverseResultsLength = removeSplitKataResults(name, t5ReverseResults, reverseResultsLength, true);
        }

        // Find offset where both directions agree, if possible
        int[] coverage = new int[length + 1];
        for (int i = 0; i < resultsLength; i++) {
            coverage[t5Results[i].getLength()]++;
        }
        for (int i = 0; i < reverseResultsLength; i++) {
            // A reverse match of length r covers the last r chars, so its split is at length - r.
            // For example, length 5 and r = 3 give offset 2.
            coverage[length - t5ReverseResults[i].getLength()]++;
        }

        // Find offset with best score
        int bestOverlap = -1;
        // Every score is positive, so the first agreeing offset is always taken. Because of >=,
        // later offsets win ties.
        double bestScore = 0.0;
        for (int i = 0; i < coverage.length; i++) {
            if (coverage[i] != 2) {
                continue;
            }

            // Find surname/given name categories for this overlap
            NameType nameTypeForward = null;
            NameType nameTypeReverse = null;

            // Find forward match for i
            for (Take5Match m : t5Results) {
                if (m.getLength() == i) {
                    nameTypeForward = getNameType(m);
                    break;
                }
            }
            // Find reverse match for j = length-i
            for (Take5Match m : t5ReverseResults) {
                if (m.getLength() == length - i) {
                    nameTypeReverse = getNameType(m);
                    break;
                }
            }

            // These are asserts only. With assertions disabled, a null still fails in NameTypePair
            // via requireNonNull.
            assert nameTypeForward != null;
            assert nameTypeReverse != null;

            // Bonus based on the pair of name types
            int typeBonus = 0;
            NameTypePair pair = new NameTypePair(nameTypeForward, nameTypeReverse);
            // getNameType never returns null and every pair is in the table, so the default of 0
            // applies only if the table loses entries.
            if (NAME_TYPE_PAIR_RANKINGS.containsKey(pair)) {
                typeBonus = NAME_TYPE_PAIR_RANKINGS.get(pair);
            }
            double fLen = i;
            double rLen = length - fLen;
            assert fLen > 0 && rLen > 0;
            // For example, length 5 split at 2 gives 2/3. Adding SURNAME/GIVEN makes the score
            // about 6.67.
            double ratio = Math.min(fLen, rLen) / Math.max(fLen, rLen);
            double score = ratio + typeBonus;
            if (score >= bestScore) {
                bestOverlap = i;
                bestScore = score;
            }
        }
        // Return best offset, if any
        if (bestOverlap > -1) {
            return name.substring(0, bestOverlap) + " " + name.substring(bestOverlap);
        } else if (resultsLength > 0
                && reverseResultsLength > 0
                && t5ReverseResults[reverseResultsLength - 1].getLength()
                > t5Results[resultsLength - 1].getLength()) {
            // Otherwise, use the longest reverse match
            return splitOnScript(name.substring(0, length - t5ReverseResults[reverseResultsLength - 1].getLength()))
                    + " " + name.substring(length - t5ReverseResults[reverseResultsLength - 1].getLength());
        } else if (resultsLength > 0) {
            return name.substring(0, t5Results[resultsLength - 1].getLength())
                    + " " + splitOnScript(
                    name.substring(t5Results[resultsLength - 1].getLength()));
        } else if (reverseResultsLength > 0) {
            return splitOnScript(name.substring(0, length - t5ReverseResults[reverseResultsLength - 1].getLength()))
                    + " " + name.substring(length - t5ReverseResults[reverseResultsLength - 1].getLength());
        } else if (type == NEConstants.NE_TYPE_PERSON) {
            // No dictionary matches: fall back to splitting on script changes.
            String splitScript = splitOnScript(name);
            if (origin == LanguageCode.JAPANESE) {
                if (splitScript.contains(" ")) {
                    return splitScript;
                }
                // A Japanese-origin name with no script change is cut at its midpoint, for example
                // 5 chars into 2 + 3.
                return name.substring(0, length / 2) + " " + name.substring(length / 2);
            } else if (containsScript(name, ISO15924.Kana)) {
                // For other origins, script splitting applies only when Katakana is present.
                // Otherwise the name comes back unchanged.
                return splitScript;
            }
        }
        return name;
    }

    private String normalizeHaniVariants(String name) throws Take5Exception {
        StringBuilder newName = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            // Looks up one UTF-16 char at a time. Chars without an entry are copied unchanged.
            Take5Match match = singleton.getHaniVariantsDictionary().matchExact(name.substring(i, i + 1));
            if (match != null) {
                newName.append(match.getStringValue());
            } else {
                newName.append(name.charAt(i));
            }
        }
        return newName.toString();
    }

    private NameType getNameType(Take5Match t5Result) throws RNTException {
        int code;
        try {
            code = t5Result.getIntValue();
        } catch (Take5Exception e) {
            throw new RNTException(e);
        }
        // The stored int is a NameType ordinal, so reordering the enum changes how dictionary
        // values decode. Out-of-range codes become UNKNOWN.
        if (NameType.UNKNOWN.ordinal() <= code && code < NameType.values().length) {
            return NameType.values()[code];
        } else {
            return NameType.UNKNOWN;
        }
    }

    /**
     * Remove results that split Katakana words.
     *
     * @return New value of resultsLength parameter.
     */
    private int removeSplitKataResults(String name, Take5Match[] results, int resultsLength, boolean reverse) {
        // Drops any match whose split falls between two Katakana chars. Reverse lengths are first
        // turned into forward offsets. Survivors are compacted in place, the tail is nulled, and
        // i-- rechecks the shifted entry.
        for (int i = 0; i < resultsLength; i++) {
            // A match covering the whole name makes no split, so it is kept.
            if (results[i].getLength() < name.length()) {
                int len = reverse ? name.length() - results[i].getLength() : results[i].getLength();
                if (len < name.length() && ISO15924Utils.scriptForChar(name.charAt(len - 1)) == ISO15924.Kana
                        && ISO15924Utils.scriptForChar(name.charAt(len)) == ISO15924.Kana) {
                    if (i < resultsLength - 1) {
                        System.arraycopy(results, i + 1, results, i, resultsLength - i - 1);
                        results[resultsLength - 1] = null;
                        i--;
                    } else {
                        results[i] = null;
                    }
                    resultsLength--;
                }
            }
        }
        return resultsLength;
    }

    private boolean containsScript(String name, ISO15924 script) {
        for (char c : name.toCharArray()) {
            if (ISO15924Utils.scriptForChar(c) == script) {
                return true;
            }
        }
        return false;
    }

    private String splitOnScript(String name) {
        if (name.isEmpty()) {
            return name;
        }
        StringBuilder newName = new StringBuilder();
        ISO15924 prevScript = null;
        // The middle dot, prolonged sound mark and small ke are appended without changing
        // prevScript. Every other script change gets one space.
        for (char ch : name.toCharArray()) {
            // Katakana middle dot, prolonged sound mark and small ke never start a new script run
            if (ch != '\u30fb' && ch != '\u30fc' && ch != '\u30f6') {
                ISO15924 curScript = ISO15924Utils.scriptForChar(ch);
                if (prevScript == null) {
                    prevScript = curScript;
                } else if (ISO15924Utils.scriptForChar(ch) != prevScript) {
                    newName.append(" ");
                    prevScript = curScript;
                }
                newName.append(ch);
            } else {
                newName.append(ch);
            }
        }
        return newName.toString();
    }
}
