package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.Configuration;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.PerLanguageConfig;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.ImmutableStringToTag;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.IncompatibleDictionaryException;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.MatchResult;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.tags.Tag;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.dm.TagSet;
import com.dorrolia.shaded.com.google.common.cache.CacheBuilder;
import com.dorrolia.shaded.com.google.common.cache.CacheLoader;
import com.dorrolia.shaded.com.google.common.cache.LoadingCache;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntArrayList;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntCollection;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import com.dorrolia.util.LanguageCode;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns FST match results into analyses.
 */
class AnalysisParser {
    private static final Logger LOG = LoggerFactory.getLogger(AnalysisParser.class);
    private static final String NORMALIZATION_TAG = "^n";
    private static final String READING_TAG = "^r";
    private static final char CP_LATIN_SMALL_LETTER_SHARP_S = '\u00df';

    /**
     * Caches each tag with its first character removed, which drops the leading '+' from
     * part-of-speech tags. The cache is unbounded, so it grows with the number of distinct tags
     * seen.
     */
    private static final LoadingCache<String, String> TAGS_WITHOUT_PLUS_SIGN = CacheBuilder.newBuilder().build(new Substring1Loader());

    private static final class Substring1Loader extends CacheLoader<String, String> {
        @Override
        public String load(String key) {
            return key.substring(1);
        }
    }
    /**
     * Decompose compounds.
     */
    protected final boolean decomposeCompounds;
    private final PerLanguageConfig perLanguageConfig;
    private final TagSet posTagSet;

    private final ImmutableStringToTag stringToTag;

    private final IntCollection compoundTags;
    private final IntCollection compoundLinkTags;
    private final IntCollection replaceTags;
    private final IntCollection specialTags;
    private final IntCollection derivationBoundaryTags;
    // Which tags to deliver; null implies all tags.
    private final Collection<String> outputTags;
    /**
     * This is -1 when the dictionary lacks the tag. parse compares it only against positive
     * symbols, so -1 simply never matches.
     */
    private final int normalizationTag;
    private final int readingTag;
    private final int separablePrefixTag;
    private final boolean compoundComponentSurfaceForms;

    AnalysisParser(LanguageCode lang, ImmutableStringToTag stringToTag, boolean deliverExtendedTags, boolean compoundComponentSurfaceForms, boolean decomposeCompounds) {
        this.stringToTag = stringToTag;
        this.compoundComponentSurfaceForms = compoundComponentSurfaceForms;
        this.decomposeCompounds = decomposeCompounds;
        this.perLanguageConfig = Configuration.get(lang);
        this.posTagSet = Configuration.TAG_SETS.get(lang);

        // Tag names are resolved to symbol ids once here, so parse tests membership on ints. Only
        // ^n and ^r get a -1 fallback for tags the dictionary lacks.
        this.compoundTags = tagSet(perLanguageConfig.getCompoundTags());
        this.compoundLinkTags = tagSet(perLanguageConfig.getCompoundLinkTags());
        this.replaceTags = tagSet(perLanguageConfig.getReplaceTags());
        this.specialTags = tagSet(perLanguageConfig.getSpecialTags());
        List<String> lastResortTags = perLanguageConfig.getLastResortTags();
        stringToTag.stringToTag(lastResortTags.get(lastResortTags.size() - 1));
        this.derivationBoundaryTags = tagSet(perLanguageConfig.getDerivationBoundaryTags());
        this.normalizationTag = maybeMissingTag(NORMALIZATION_TAG, stringToTag);
        this.readingTag = maybeMissingTag(READING_TAG, stringToTag);
        this.separablePrefixTag = stringToTag.stringToTag(perLanguageConfig.getSeparablePrefixTag());
        if (deliverExtendedTags) {
            this.outputTags = null;
        } else {
            this.outputTags = new HashSet<>();
            try {
                for (Tag tag : com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.tags.TagSet.read(lang).getTags()) {
                    this.outputTags.add(tag.getTag());
                }
            } catch (IOException e) {
                throw new RosetteRuntimeException(e);
            }
        }
    }

    @Override
    protected final void finalize() {
    }

    private static int maybeMissingTag(String tag, ImmutableStringToTag stringToTag) {
        try {
            return stringToTag.stringToTag(tag);
        } catch (IncompatibleDictionaryException ide) {
            return -1;
        }
    }

    private IntCollection tagSet(Set<String> tags) {
        IntCollection results = new IntOpenHashSet();
        for (String tag : tags) {
            results.add(stringToTag.stringToTag(tag));
        }
        return results;
    }

    private static void stripTrailingSpace(StringBuilder builder) {
        if (builder.length() > 0 && builder.charAt(builder.length() - 1) == ' ') {
            builder.deleteCharAt(builder.length() - 1);
        }
    }

    public FstAnalysis parse(String inputWord, MatchResult analysis) {
        return parse(inputWord, analysis, null);
    }

    /**
     * Wraps a bare symbol array with no index map, so compound component surface forms are never
     * produced on this path.
     */
    public FstAnalysis parse(String inputWord, int[] analysis, ByteBuffer disambiguationData) {
        return parse(inputWord, new MatchResult(analysis, null), disambiguationData);
    }

    /**
     * Walks the symbols once: positive values are characters and negative values are tag ids. Each
     * character goes to whichever of lemma, normalization or reading is current, and in parallel
     * to the compound component being built.
     */
    public FstAnalysis parse(String inputWord, MatchResult analysis,
                             ByteBuffer disambiguationData) {
        StringBuilder componentBuilder = new StringBuilder();
        List<String> components = new ArrayList<>();
        StringBuilder lemmaBuilder = new StringBuilder();
        StringBuilder readingBuilder = null;
        StringBuilder normalizationBuilder = null;
        StringBuilder currentBuilder = lemmaBuilder;
        List<String> readingsAccumulator = new ArrayList<>();
        boolean skippingDueToDerivationBoundary = false;
        boolean ignore = false;
        boolean compoundLinkTagSeen = false;
        IntCollection filteredAnalysis = new IntArrayList(analysis.matchSymbols.length);

        for (int sym : analysis.matchSymbols) {
            // The separable prefix tag arrives as a tag but is flipped positive, so it stays in
            // the text as a marker character that fixCapitalizationSeparablePrefix later splits
            // on. In the raw analysis it is still stored as a tag.
            if (-sym == separablePrefixTag) {
                sym = -sym;
            }
            if (sym > 0) { /* if this a character (a positive integer) */
                if (sym != separablePrefixTag) {
                    filteredAnalysis.add(sym);
                } else if (outputTags == null || outputTags.contains(stringToTag.tagToString(sym))) {
                    filteredAnalysis.add(-sym);
                }
                // After a derivation boundary, characters are dropped from every builder until the
                // next compound tag clears the flag.
                if (!skippingDueToDerivationBoundary) {
                    currentBuilder.append((char) sym);
                    // After a compound link tag, characters still reach the current builder but
                    // not the component, until a non-link tag resets ignore.
                    if (!ignore) {
                        componentBuilder.append((char) sym);
                    }
                }
            } else { /* if this a tag (a negative integer) */
                sym = -sym; /* now get the positive version */
                if (outputTags == null || outputTags.contains(stringToTag.tagToString(sym))) {
                    filteredAnalysis.add(-sym); /* and add to the filtered version */
                }
                if (compoundLinkTags.contains(sym)) {
                    /* these are compound boundaries that we can ignore for the
                     * component extraction (only)
                     */
                    ignore = true;
                    compoundLinkTagSeen = true;
                } else {
                    ignore = false;
                    if (specialTags.contains(sym)) {
                        if (sym == normalizationTag) {
                            assert normalizationBuilder == null;
                            normalizationBuilder = new StringBuilder();
                            currentBuilder = normalizationBuilder;
                        } else if (sym == readingTag) {
                            if (readingBuilder != null) {
                                readingsAccumulator.add(readingBuilder.toString());
                            }
                            readingBuilder = new StringBuilder();
                            currentBuilder = readingBuilder;
                        }
                    } else if (replaceTags.contains(sym)) {
                        /* replace tags mark a boundary with a space and return to the lemma */
                        componentBuilder.append(' ');
                        lemmaBuilder.append(' ');
                        currentBuilder = lemmaBuilder;
                    } else if (compoundTags.contains(sym)) {
                        /* this is the end-of-component marker */
                        skippingDueToDerivationBoundary = false;
                        if (componentBuilder.length() > 0) {
                            /* first, trim a trailing space */
                            stripTrailingSpace(componentBuilder);
                            components.add(fixCapitalizationSeparablePrefix(componentBuilder.toString()));
                            componentBuilder = new StringBuilder();
                        }
                    } else if (derivationBoundaryTags.contains(sym)) {
                        skippingDueToDerivationBoundary = true;
                    }
                }
            }
        }

        stripTrailingSpace(lemmaBuilder);
        // last component
        if (!components.isEmpty()) {
            stripTrailingSpace(componentBuilder);
            components.add(fixCapitalizationSeparablePrefix(componentBuilder.toString()));
        }

        Bl1Analysis bl1Analysis = new Bl1AnalysisX();

        bl1Analysis.setRawAnalysis(filteredAnalysis.toIntArray(new int[filteredAnalysis.size()]), stringToTag);
        // Part of speech is read from the unfiltered symbols, so it is found even when outputTags
        // keeps its tag out of the raw analysis.
        getPartOfSpeech(analysis.matchSymbols, bl1Analysis);
        // No compound components
        if (components.isEmpty()) {
            if (compoundLinkTagSeen) {
                /* the component text, flattened without link material, is the lemma */
                bl1Analysis.setLemma(componentBuilder.toString());
            } else {
                bl1Analysis.setLemma(fixCapitalizationSeparablePrefix(lemmaBuilder.toString()));
            }
            if (normalizationBuilder != null) {
                bl1Analysis.setNormalizedToken(normalizationBuilder.toString());
            }
        } else {
            bl1Analysis.setLemma(lemmaForCompound(inputWord, lemmaBuilder, components));
            if (decomposeCompounds) {
                // Surface forms need the index map, which the int[] overload never supplies.
                if (compoundComponentSurfaceForms && analysis.indexMap != null) {
                    bl1Analysis.setCompoundComponentSurfaceForms(getCompoundComponentSurfaceForms(inputWord, analysis));
                }
                bl1Analysis.setCompoundComponents(components.toArray(new String[0]));
            }
        }
        if (readingBuilder != null) {
            readingsAccumulator.add(readingBuilder.toString());
        }
        if (readingsAccumulator.size() > 0) {
            String[] readings = readingsAccumulator.toArray(new String[0]);
            bl1Analysis.setReadings(readings);
        }
        if (disambiguationData != null) {
            bl1Analysis.setDisambiguationData(disambiguationData);
        }
        return bl1Analysis;
    }

    /**
     * Gets the surface forms of the compound components.
     * @param inputWord the input word
     * @param analysis A MatchResult from a raw FstAnalysis
     * @return A String array of compound component surface forms
     */
    private String[] getCompoundComponentSurfaceForms(String inputWord, MatchResult analysis) {
        List<String> componentSurfaceForms = new ArrayList<>();
        int downBegin = 0;
        int downEnd = 0;

        for (int upIndex = 0; upIndex < analysis.matchSymbols.length; upIndex++) {
            int upSymbol = analysis.matchSymbols[upIndex];
            /* Update downEnd (the index on the input word after given compound component) */
            while (analysis.indexMap.containsKey(downEnd) && analysis.indexMap.get(downEnd) <= upIndex && downEnd < inputWord.length()) {
                downEnd++;
            }

            boolean lastUpIndex = (upIndex + 1) == analysis.matchSymbols.length;
            if (lastUpIndex || compoundTags.contains(-upSymbol)) {
                if (lastUpIndex) {
                    downEnd = inputWord.length();
                }
                componentSurfaceForms.add(inputWord.substring(downBegin, downEnd));

                downBegin = downEnd;
            }
        }

        return componentSurfaceForms.toArray(new String[0]);
    }

    /**
    * Maps the surface form letters onto the orig-lemma letters.
    * Special handling for German double s and ß interchangeability.
    * @param lemmaBuilder the builder of the string to append mapped characters to
    * @param surfaceForm the surface form of the word to extract capitalization from
    * @param surfaceLength the length of the surface form portion of the word to map against
    * @param origLemmaBuilder a builder containing the original lemma to use for capitalization
    */
    static void normalizeSurfaceToLemma(StringBuilder lemmaBuilder, //NOPMD cyclomatic complexity
                                 String surfaceForm,
                                 int surfaceLength,
                                 StringBuilder origLemmaBuilder) {
        // Copies surfaceLength surface characters with their original case, walking the original
        // lemma in step to swap ss and ß where the two disagree. Example: surface "Fussball",
        // length 4, lemma "fußball" gives "Fuß"; surface "Fuß", length 3, lemma "fussball" gives
        // "Fuss". Requires surfaceLength <= surfaceForm.length().
        assert surfaceForm != null && surfaceLength > 0;
        int surfaceIndex = 0;
        int origLemmaIndex = 0;
        int origLemmaLength = origLemmaBuilder.length();
        while (surfaceIndex < surfaceLength) {
            char thisChar = Character.toLowerCase(surfaceForm.charAt(surfaceIndex));
            if (origLemmaIndex < origLemmaLength) {
                if (thisChar == CP_LATIN_SMALL_LETTER_SHARP_S && origLemmaIndex < origLemmaLength - 1) {
                    if (origLemmaBuilder.charAt(origLemmaIndex) == 's' && origLemmaBuilder.charAt(origLemmaIndex + 1) == 's') {
                        lemmaBuilder.append("ss");
                        origLemmaIndex += 2;
                        surfaceIndex++;
                    } else if (origLemmaBuilder.charAt(origLemmaIndex) == CP_LATIN_SMALL_LETTER_SHARP_S) {
                        lemmaBuilder.append(surfaceForm.charAt(surfaceIndex)); // Use to keep capitalization
                        surfaceIndex++;
                        origLemmaIndex++;
                    } else {
                        // An original lemma character matching neither ss nor ß is skipped without
                        // consuming surface text.
                        origLemmaIndex++;
                    }
                } else if (surfaceIndex < surfaceLength - 1 && origLemmaBuilder.charAt(origLemmaIndex) == CP_LATIN_SMALL_LETTER_SHARP_S) {
                    if (thisChar == 's' && Character.toLowerCase(surfaceForm.charAt(surfaceIndex + 1)) == 's') {
                        lemmaBuilder.append(CP_LATIN_SMALL_LETTER_SHARP_S);
                        surfaceIndex += 2;
                        origLemmaIndex++;
                    } else if (thisChar == CP_LATIN_SMALL_LETTER_SHARP_S) {
                        lemmaBuilder.append(surfaceForm.charAt(surfaceIndex));
                        surfaceIndex++;
                        origLemmaIndex++;
                    } else {
                        lemmaBuilder.append(surfaceForm.charAt(surfaceIndex));
                        surfaceIndex++;
                    }
                } else {
                    lemmaBuilder.append(surfaceForm.charAt(surfaceIndex));
                    surfaceIndex++;
                    origLemmaIndex++;
                }
            } else {
                lemmaBuilder.append(surfaceForm.charAt(surfaceIndex));
                surfaceIndex++;
            }
        }
    }

    /**
     * Matches the tail of an input word with a given subword of it, scanning at most
     * 3 letters beyond the length of the subword.
     * The matching is done ignoring capitalization (entirely lower case).
     * @param input The input string to match against
     * @param sub The expected substring of the input
     * @return Returns the index in the given input string where the match starts. Or -1 if not matched.
     */
    static int findIgnoreSuffix(String input, String sub) {
        // The loop takes at most sub.length() + 3 steps, so up to three trailing input characters
        // can be skipped before the match starts; once it has started, any mismatch gives -1.
        // Example: input "Haustüren", sub "Tür" returns 4.
        final int suffixLen = 3;
        int inputIndex = input.length() - 1;
        int subIndex = sub.length() - 1;
        int i = 0;

        boolean startedMatch = false;

        while ((inputIndex >= 0) && (subIndex >= 0) && (i < sub.length() + suffixLen)) {
            char cStr = Character.toLowerCase(input.charAt(inputIndex));
            char cSub = Character.toLowerCase(sub.charAt(subIndex));
            if (cStr == cSub) {
                startedMatch = true;
                subIndex--;
            } else if (startedMatch) {
                break;
            }
            inputIndex--;
            i++;
        }

        if (subIndex == -1) {
            return inputIndex + 1;
        }
        return -1;
    }

    /**
    * Creates the correct lemma for a compound.
    *
    * Works only as well as the original surface form is given.
    * The surface form up to the last component is mapped onto the original
    * lemma, followed by the last component.
    *
    * Improved handling:
    * - matching on capitalization
    * - ignore ss and ß
    *
    * @param surfaceForm The original surface form (German)
    * @param origLemmaBuilder The original full lemma string given by the FST
    * @param components A list of compound components the given word is decomposable into
    * @return the lemma
    */
    static String lemmaForCompound(String surfaceForm, StringBuilder origLemmaBuilder, List<String> components) {
        // The last component is located at the end of the surface form. If it is found past index
        // 0, the surface text before it is mapped onto the original lemma and the component
        // follows with its first letter lowercased; otherwise the original lemma is used as is.
        // Example: "Haustüren", components Haus and Tür, lemma "haustür" gives "Haustür".
        String prev = components.get(components.size() - 1);
        int surfaceIndex = -1;

        if (prev.length() > 0) {
            surfaceIndex = findIgnoreSuffix(surfaceForm, prev);
        }

        StringBuilder lemmaBuilder = new StringBuilder();
        if (surfaceIndex > 0) {
            normalizeSurfaceToLemma(lemmaBuilder, surfaceForm, surfaceIndex, origLemmaBuilder);
            lemmaBuilder.append(Character.toLowerCase(prev.charAt(0)));
            lemmaBuilder.append(prev, 1, prev.length());
        } else {
            lemmaBuilder.append(origLemmaBuilder);
        }

        int lowerCasingStartIndex = 0;
        for (String component : components) {
            // This is checked only after the lemma is built, and any empty component throws, not
            // just the last one.
            if (component.isEmpty()) {
                throw new RosetteRuntimeException(String.format("Empty compound component from %s", surfaceForm));
            }
            // If any component starts upper case, the first lemma letter is upper cased and the
            // rest lowered; otherwise the whole lemma is lowered.
            if (Character.isUpperCase(component.charAt(0))) {
                // Capitalize first char
                char first = Character.toUpperCase(lemmaBuilder.charAt(0));
                lemmaBuilder.replace(0, 1, String.valueOf(first));
                lowerCasingStartIndex = 1;
            }
        }

        String rest = lemmaBuilder.substring(lowerCasingStartIndex).toLowerCase(Locale.ROOT);
        lemmaBuilder.replace(lowerCasingStartIndex, lemmaBuilder.length(), rest);

        return lemmaBuilder.toString();
    }

    /**
     * If the word contains a separable prefix tag, remove the prefix tag,
     * capitalize the first part if any part starts with an upper case letter,
     * and lower case the remaining parts.
     * @param toFix input lemma.
     * @return a string
     */
    private String fixCapitalizationSeparablePrefix(String toFix) {
        // The marker is the separable prefix tag's symbol id cast to a char, placed in the text by
        // parse. Parts are joined without it, the first part is capitalized if any part starts
        // upper case, and later parts are lowered.
        if (separablePrefixTag != -1 && !toFix.isEmpty() && toFix.contains(Character.toString((char) separablePrefixTag))) {
            String[] parts = toFix.split(Character.toString((char) separablePrefixTag));
            // split drops trailing empty strings, so text made only of markers yields no parts and
            // is returned unchanged.
            if (parts.length == 0) {
                return toFix;
            }
            boolean capital = false;
            for (String s : parts) {
                if (s.isEmpty()) {
                    continue;
                }
                if (Character.isUpperCase(s.charAt(0))) {
                    capital = true;
                    break;
                }
            }
            StringBuilder toReturn = new StringBuilder(parts[0]);
            if (capital && toReturn.length() > 0) {
                char first = Character.toUpperCase(toReturn.charAt(0));
                toReturn.replace(0, 1, String.valueOf(first));
            }
            for (int i = 1; i < parts.length; i++) {
                toReturn.append(parts[i].toLowerCase(Locale.ROOT));
            }
            return toReturn.toString();
        } else {
            return toFix;
        }
    }

    /**
     * The lemma is the input itself and the part of speech is the last last-resort tag. The raw
     * analysis follows the parse format, each char followed by the negated tag symbol, so "ab"
     * gives 'a', 'b', -posSymbol.
     */
    public Analysis getFallbackAnalysis(String input) {
        /* the last one is used as the fallback tag. */
        List<String> fallbackTags = perLanguageConfig.getLastResortTags();
        String posTag = fallbackTags.get(fallbackTags.size() - 1);

        Bl1Analysis analysis = new Bl1AnalysisX();
        analysis.setLemma(input);
        String analysisPartOfSpeechTag = posTag != null ? TAGS_WITHOUT_PLUS_SIGN.getUnchecked(posTag) : null;
        analysis.setTagSet(posTag != null ? posTagSet : null);
        analysis.setPartOfSpeech(analysisPartOfSpeechTag);
        analysis.setPosSymbol(stringToTag.stringToTag(posTag));
        int posSymbol = analysis.getPosSymbol();
        /*
         * Build the raw analysis.
         */
        int[] raw = new int[input.length() + 1];
        int i;
        for (i = 0; i < input.length(); i++) {
            raw[i] = input.charAt(i);
        }
        raw[i] = -posSymbol;
        analysis.setRawAnalysis(raw, getStringToTag());
        return analysis;
    }

    /**
     * Used for warning logs only. Brackets and backslashes in characters are escaped, and tags
     * without a name are printed as their negative number.
     */
    private String dumpAnalysis(int[] analysis) {
        StringBuilder sb = new StringBuilder();
        for (int sym : analysis) {
            if (sym > 0) {
                char c = (char) sym;
                if (c == '[' || c == ']' || c == '\\') {
    	            sb.append('\\');
                }
                sb.append((char) sym);
            } else {
                String tagStr = stringToTag.tagToString(-sym);
                if (tagStr == null) {
                    tagStr = Integer.toString(sym);
                    sb.append(tagStr);
                } else {
                    FstAnalysis.appendSymWithEscapedBrackets(tagStr, sb);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Expects a non-empty array. A last symbol that is not negative gives "err1" with posSymbol 0,
     * and an unknown tag id gives "err2".
     */
    protected void getPartOfSpeech(int[] analysis, Bl1Analysis result) {
        /*
         * The last entry of the analysis should be the part-of-speech tag.
         */
        int lastSymbol = analysis[analysis.length - 1];
        String pos;
        int posSymbol = 0;
        if (lastSymbol >= 0) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Analysis does not end with tag: {}", dumpAnalysis(analysis));
            }
            pos = "err1";
        } else {
            posSymbol = -lastSymbol; /* yes, it's negative, so we negate it */
            pos = stringToTag.tagToString(posSymbol);
            if (pos == null) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("Failed to find tag symbol for {} in {}", posSymbol, dumpAnalysis(analysis));
                }
                pos = "err2";
            }
        }
        if (pos.charAt(0) == '+') { /* strip leading '+' */
            pos = TAGS_WITHOUT_PLUS_SIGN.getUnchecked(pos);
        }
        result.setPartOfSpeech(pos);
        result.setTagSet(posTagSet);
        result.setPosSymbol(posSymbol);
    }

    public ImmutableStringToTag getStringToTag() {
        return stringToTag;
    }
}
