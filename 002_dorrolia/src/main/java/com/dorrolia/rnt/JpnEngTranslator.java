package com.dorrolia.rnt;

import com.dorrolia.internal.util.ISO15924Utils;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rnt.options.NormalizeOption;
import com.dorrolia.rnt.options.SegmentOption;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.rosette.internal.take5.Take5Match;
import com.dorrolia.shaded.com.ibm.icu.text.Normalizer;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.TextDomain;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Extension of the NativeTranslator class that provides additional
 * "segmentation" logic for Japanese-to-English translation.
 * This logic checks whether the Japanese name has enough information to
 * determine the surname and given name of the person that the name is
 * referring to. If the name does not have enough information, a space is
 * inserted in the name.
 */
class JpnEngTranslator extends NativeTranslator {
    /**
     * Read once through ParameterProfile into the static PARAM, so a change to the parameter takes
     * effect only after the class is reloaded.
     */
    public static class Params extends StaticParameterSet {
        boolean useOldAndNewNameSegmentation;

        @Override
        protected void setUp() {
            useOldAndNewNameSegmentation = getBoolean("useOldAndNewNameSegmentationForJapanese");
        }
    }

    private final JpnEngSingleton singleton;

    private static final Params PARAM = ParameterProfile.getStaticParameterSet(JpnEngTranslator.Params.class);

    // Name type codes stored as the int value of entries in segT5 or segT5Reverse.
    private enum NameType {
        UNKNOWN, // 0
        GIVEN, // 1
        SURNAME, // 2
        BOTH // 3
    }

    JpnEngTranslator(TextDomain fromDomain, TextDomain toDomain,
                            List<Class<?>> supportedOptions) throws RNTException {
        super(fromDomain,toDomain, supportedOptions);
        singleton = JpnEngSingleton.getInstance();
    }


    JpnEngTranslator(TextDomain fromDomain, TextDomain toDomain,
                            List<Class<?>> supportedOptions, JpnEngSingleton customSingleton) throws RNTException {
        super(fromDomain,toDomain, supportedOptions);
        singleton = customSingleton;
    }

    /**
     * A hash map mapping pairs of name types (first token type -> last token type)
     * to the significance of a split between these types: higher values mean
     * more likely, lower values mean less likely.
     */
    private static final Map<NameTypePair, Integer> NAME_TYPE_PAIR_RANKINGS;

    /**
     * Used as the map key for rankings. Since both fields are required to be non-null, hashCode
     * never throws.
     */
    private static final class NameTypePair {
        private final NameType nameTypeForward;
        private final NameType nameTypeReverse;

        private NameTypePair(NameType nameTypeForward, NameType nameTypeReverse) {
            super();
            Objects.requireNonNull(nameTypeForward);
            Objects.requireNonNull(nameTypeReverse);
            this.nameTypeForward = nameTypeForward;
            this.nameTypeReverse = nameTypeReverse;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            NameTypePair that = (NameTypePair) o;

            return nameTypeForward == that.nameTypeForward && nameTypeReverse == that.nameTypeReverse;
        }

        @Override
        public int hashCode() {
            return nameTypeForward.hashCode() * 31 + nameTypeReverse.hashCode();
        }
    }

    /**
     * Initialize NAME_TYPE_PAIR_RANKINGS
     */
    static {
        // The pair order is (prefix type, suffix type). Surname followed by given name ranks
        // highest. A pair missing from this map falls back to a bonus of 0.
        NAME_TYPE_PAIR_RANKINGS = new HashMap<>();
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

    private static void addPair(NameType nameTypeForward, NameType nameTypeReverse, int val) {
        NAME_TYPE_PAIR_RANKINGS.put(new NameTypePair(nameTypeForward, nameTypeReverse),
                val);
    }

    @Override
    public List<TranslationResult> translate(ITranslatable input) throws RNTException {
        List<TranslationResult> overrideResults = checkOverrides(input);
        // A configured override wins outright, and no normalization or segmentation happens for
        // that input.
        if (overrideResults.size() > 0) {
            return overrideResults;
        }
        Name segName = new Name(input);
        // NFKC runs before any dictionary lookup, so full-width and compatibility forms match the
        // dictionary entries.
        segName.setData(Normalizer.normalize(segName.getData(), Normalizer.NFKC));

        int type = segName.getEntityType();
        LanguageCode origin = segName.getLanguageOfOrigin();

        // Segmentation only happens when the option is on, the entity type is 65536 or 0, and the
        // origin is unknown or Japanese.
        if ((Boolean)super.getOption(SegmentOption.class).getValue() &&
                (type == 65536 || type == 0) &&
                (origin == LanguageCode.UNKNOWN || origin == LanguageCode.JAPANESE)) {
            if (PARAM.useOldAndNewNameSegmentation) {
                // In this mode both the unsegmented and segmented forms are translated. Segmented
                // results come first, and the combined list is capped at 6.
                List<TranslationResult> oldResults = super.translate(segName, true);
                segName.setData(segmentPerson(segName.getData(), type, origin));
                List<TranslationResult> newResults = super.translate(segName, true);
                newResults.addAll(oldResults);
                if (newResults.size() <= 6) return newResults;
                else return newResults.subList(0, 6);
            } else {
                segName.setData(segmentPerson(segName.getData(), type, origin));
            }
        }
        return super.translate(segName, true);
    }

    /**
     * Insert a space where a Japanese person name should be split.
     */
    String segmentPerson(String name, int type, LanguageCode origin) throws RNTException {

        // Do nothing if name is empty or a single character.
        if (name.length() <= 1)
            return name;

        // Do not split name if it contains any whitespace character.
        // Assume the name is already segmented and use as is.
        if (name.contains(" ") || name.contains("　") ||
                name.contains("・") || name.contains("·") || name.contains("•")) {
            return name;
        }

        String normalizedName;
        try {
            // Dictionary lookups always use the variant-normalized form. The returned name uses
            // that form when NormalizeOption is on, or when normalizing changes the length.
            normalizedName = normalizeHaniVariants(name);
        } catch (Take5Exception e) {
            throw new RNTException(e);

        }
        if ((Boolean)super.getOption(NormalizeOption.class).getValue()
                || normalizedName.length() != name.length()) {
            name = normalizedName;
        }

        int len = name.length();
        // The match arrays are sized by name length, since there can be at most one prefix match
        // per possible length.
        Take5Match tmpResults[] = new Take5Match[len];
        int numResults = singleton.getSegmentationDictionary().matchMultiple(normalizedName, tmpResults);
        Take5Match tmpReverseResults[] = new Take5Match[len];
        int numReverseResults = singleton.getReverseSegmentationDictionary().matchMultiple(
                new StringBuilder(normalizedName).reverse().toString(), tmpReverseResults);

        // Unless the origin is known to be Japanese, drop matches that would
        // split a run of Katakana.
        if (type == 65536 && origin != LanguageCode.JAPANESE) {
            numResults = removeSplitKataResults(name, tmpResults, numResults, false);
            numReverseResults = removeSplitKataResults(name, tmpReverseResults, numReverseResults,
                    true);
        }

        // coverage[i] counts a forward match that ends at i plus a reverse match that starts at i.
        // A value of 2 means both sides agree on a split at i. For example, with len 4, a forward
        // match of length 2 and a reverse match of length 2 both add to coverage[2].
        int[] coverage = new int[len + 1];
        for (int i = 0; i < numResults; i++) {
            coverage[tmpResults[i].getLength()]++;
        }
        for (int i = 0; i < numReverseResults; i++) {
            coverage[len - tmpReverseResults[i].getLength()]++;
        }

        int bestOverlap = -1;
        double bestScore = 0;
        for (int i = 0; i < coverage.length; i++) {
            // Only consider cases where a normal match from the beginning of
            // the
            // string lines up with a reversed match from the end of the
            // string.
            // Keep the last one with the highest score.
            if (coverage[i] == 2) {
                NameType nameTypeForward = null;
                NameType nameTypeReverse = null;

                // Takes the first match with this length. If matchMultiple fills only numResults
                // slots, a null entry past that point would throw here before any match of this
                // length is found.
                for (Take5Match m : tmpResults) {
                    if (m.getLength() == i) {
                        nameTypeForward = getNameType(m);
                        break;
                    }
                }

                for (Take5Match m : tmpReverseResults) {
                    if (m.getLength() == len - i) {
                        nameTypeReverse = getNameType(m);
                        break;
                    }
                }
                assert nameTypeForward != null;
                assert nameTypeReverse != null;

                int typeBonus = 0;
                NameTypePair pair = new NameTypePair(nameTypeForward, nameTypeReverse);
                if (NAME_TYPE_PAIR_RANKINGS.containsKey(pair)) {
                    typeBonus = NAME_TYPE_PAIR_RANKINGS.get(pair);
                }
                double fLen = i;
                double rLen = len - fLen;
                assert fLen != 0 && rLen != 0;
                // Ratio of the shorter part to the longer one. With len 5, i=2 gives 2/3 ≈ 0.67,
                // while i=1 gives 0.25. The type bonus usually outweighs the ratio because it is
                // an integer.
                double ratio = Math.min(fLen, rLen) / Math.max(fLen, rLen);
                // Prefer near-symmetric splits.
                double score = ratio + typeBonus;
                // Using >= means ties go to the later split point.
                if (score >= bestScore) {
                    bestOverlap = i;
                    bestScore = score;
                }
            }
        }
        if (bestOverlap > -1) {
            return name.substring(0, bestOverlap) + " " + name.substring(bestOverlap);
        }

        // Otherwise, we do a 'Take5 name sandwich.' If segt5 found a name in
        // the prefix, we only split the suffix by script, and vice-versa.
        if (numResults > 0 && numReverseResults > 0
                && tmpReverseResults[numReverseResults - 1].getLength() > tmpResults[numResults
                - 1].getLength()) {
            return splitOnScript(name.substring(0, len - tmpReverseResults[numReverseResults - 1].getLength()))
                    + " " + name.substring(len - tmpReverseResults[numReverseResults - 1].getLength());
        } else if (numResults > 0) {
            return name.substring(0, tmpResults[numResults - 1].getLength()) + " "
                    + splitOnScript(name.substring(tmpResults[numResults - 1].getLength()));
        } else if (numReverseResults > 0) {
            return splitOnScript(name.substring(0, len - tmpReverseResults[numReverseResults - 1].getLength()))
                    + " " + name.substring(len - tmpReverseResults[numReverseResults - 1].getLength());
        }
        // With no dictionary help, known-Japanese names are split by script or else at the
        // midpoint. Other names are split by script only when they contain Katakana.
        if (type == 65536) {
            String splitScript = splitOnScript(name);
            if (origin == LanguageCode.JAPANESE) {
                if (splitScript.contains(" ")) {
                    return splitScript;
                }
                // A midpoint split for len 5 gives 2+3.
                return name.substring(0, len / 2) + " " + name.substring(len / 2);
            }

            if (containsScript(name, ISO15924.Kana)) {
                return splitScript;
            }

        }
        return name;
    }

    /**
     * Lookup is one char at a time, so a surrogate pair is looked up as two halves. A variant
     * value may be longer than one character, which would change the string's length.
     */
    private String normalizeHaniVariants(String name) throws Take5Exception {
        StringBuilder newName = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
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
        // Codes outside the range of NameType map to UNKNOWN instead of throwing.
        if (NameType.UNKNOWN.ordinal() <= code && code < NameType.values().length) {
            return NameType.values()[code];
        } else {
            return NameType.UNKNOWN;
        }
    }

    /**
     * Removes matches whose split point falls between two Katakana
     * characters. Return the new 'results' array length.
     */
    private int removeSplitKataResults(String name, Take5Match[] results, int resultsLength,
                                       boolean reverse) {
        for (int i = 0; i < resultsLength; i++) {
            if (results[i].getLength() < name.length()) {
                int len = reverse ? name.length() - results[i].getLength() : results[i]
                        .getLength();
                // For reverse matches, len is the split position measured from the start of the
                // original name, so both directions test the same boundary.
                if (len < name.length()
                        && ISO15924Utils.scriptForChar(name.charAt(len - 1)) == ISO15924.Kana
                        && ISO15924Utils.scriptForChar(name.charAt(len)) == ISO15924.Kana) {
                    if (i < resultsLength - 1) {
                        System.arraycopy(results, i + 1, results, i, resultsLength - i - 1);
                        results[resultsLength - 1] = null;
                        // Revisits index i, because the shift moved the next match into that slot.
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
        char[] chars = name.toCharArray();
        for (char c : chars) {
            if (ISO15924Utils.scriptForChar(c) == script)
                return true;
        }
        return false;
    }

    /**
     * If name contains multiple scripts, insert spaces where the scripts
     * change. The Katakana middle dot, prolonged sound mark and small ke
     * never trigger a split.
     */
    private String splitOnScript(String name) {

        if (name.isEmpty()) {
            return name;
        }

        StringBuilder newName = new StringBuilder();
        ISO15924 prevScript = null;
        for (char ch : name.toCharArray()) {
            // 0x30fb = Katakana middle dot, 0x30fc = prolonged sound mark, 0x30f6 = small ke.
            if (ch == 0x30fb || ch == 0x30fc || ch == 0x30f6) {
                newName.append(ch);
            } else {
                ISO15924 curScript = ISO15924Utils.scriptForChar(ch);
                if (prevScript == null) {
                    prevScript = curScript;
                } else if (ISO15924Utils.scriptForChar(ch) != prevScript) {
                    newName.append(" ");
                    prevScript = curScript;
                }
                newName.append(ch);
            }
        }
        return newName.toString();
    }
}
