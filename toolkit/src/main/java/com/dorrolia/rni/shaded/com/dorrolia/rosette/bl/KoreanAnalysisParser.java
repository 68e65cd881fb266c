/*
 * Turns one FST match for a Korean word into an analysis. The match's symbol stream is walked
 * once: positive values are appended as characters to the current morpheme, and negative values
 * are looked up as multi-character symbols that split morphemes, attach tags, mark guesses or
 * carry a user lemma and part of speech. parse derives the lemma from these pieces, and
 * buildAnalysis packages it with the disambiguation tags. getFallbackAnalysis supplies a single
 * /UNK analysis for words with no match. Tag ids are stored negated throughout so they compare
 * directly with the negative symbol values.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.ImmutableStringToTag;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.MatchResult;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.InternalKoreanAnalysis;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.dm.TagSet;
import com.dorrolia.shaded.com.google.common.collect.Lists;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntArrayList;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntArraySet;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntList;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntSet;
import com.dorrolia.util.LanguageCode;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

class KoreanAnalysisParser extends AnalysisParser {
    private final ImmutableStringToTag stringToTag;
    /**
     * Symbol values (negated tag ids) that are left out of the disambiguation tag list built in
     * buildAnalysis; they are the ^KrName marker and the ^GUESS markers.
     */
    private final IntSet nonDisambigTags;
    /**
     * Negated ids of the tags whose morphemes are collected as compound components and so make up
     * the lemma.
     */
    private final IntSet nounTags;
    /**
     * Negated id of /NNU; a morpheme with this tag counts as a component only when it is the first
     * morpheme.
     */
    private final int numTag;

    KoreanAnalysisParser(ImmutableStringToTag stringToTag, boolean decomposeCompounds) {
        super(LanguageCode.KOREAN, stringToTag, true, true, decomposeCompounds);

        this.stringToTag = stringToTag;
        this.nonDisambigTags = new IntOpenHashSet();
        nonDisambigTags.add(-stringToTag.stringToTag("^KrName"));
        nonDisambigTags.add(-stringToTag.stringToTag("^GUESSNNC"));
        nonDisambigTags.add(-stringToTag.stringToTag("^GUESSNPR"));
        nonDisambigTags.add(-stringToTag.stringToTag("^GUESSADV"));
        nonDisambigTags.add(-stringToTag.stringToTag("^GUESSIJ"));
        nounTags = new IntArraySet();
        nounTags.add(-stringToTag.stringToTag("/NNC"));
        nounTags.add(-stringToTag.stringToTag("/NPR"));
        nounTags.add(-stringToTag.stringToTag("/NNX"));
        nounTags.add(-stringToTag.stringToTag("/NFW"));
        numTag = -stringToTag.stringToTag("/NNU");
    }

    /**
     * Mutable state for one parse. A new instance is made for each call to parse, so flags never
     * carry over between words; morphemeBuilder collects the current morpheme until a ^+ symbol or
     * the end of the input closes it.
     */
    private final class Accumulator {
        String userLemma;
        String userPosTag;
        StringBuilder morphemeBuilder = new StringBuilder();
        StringBuilder userLemmaBuilder;
        List<String> components = new ArrayList<>();
        List<String> morphemes = new ArrayList<>();
        List<String> tags = new ArrayList<>();
        boolean guessed;
        boolean inUserLemma;
        boolean inUserPos;
        boolean firstMorpheme = true;
        String posTag;
        boolean pendingKrName;

        void processChar(int sym) {
            if (inUserLemma) {
                userLemmaBuilder.append((char)sym);
            } else {
                morphemeBuilder.append((char)sym);
            }
        }

        /**
         * Handles one multi-character symbol, closing any open user lemma first so that every such
         * symbol ends it. After ^P, the very next symbol is taken as the user POS with its first
         * character dropped instead of being interpreted; for example, ^P followed by /VV sets
         * userPosTag to VV.
         */
        void processMultichar(String originalText, int sym) {
            if (inUserLemma) {
                userLemma = userLemmaBuilder.toString();
                inUserLemma = false;
            }
            if (inUserPos) {
                userPosTag = stringToTag.tagToString(-sym).substring(1);
                inUserPos = false; // too soon to call atEndOfSymbols
            } else {
                String upSymbol = stringToTag.tagToString(-sym);
                if ("^L".equals(upSymbol)) {
                    // internal user lemma
                    userLemmaBuilder = new StringBuilder();
                    inUserLemma = true;
                } else if ("^P".equals(upSymbol)) {
                    // internal user POS
                    inUserPos = true;
                } else if ("^+".equals(upSymbol)) {
                    // ^+ separates morphemes: the current one is saved, and later tags no longer
                    // set posTag.
                    atEndOfSymbols();
                    firstMorpheme = false;
                } else if ("^KrName".equals(upSymbol)) {
                    // The flag is consumed by the next tag symbol, which gets ^KrName appended, so
                    // /NPR is stored in tags as NPR^KrName.
                    pendingKrName = true;
                } else if (upSymbol.startsWith("^GUESS")) {
                    guessed = true;
                    processGuess(originalText);
                } else if (upSymbol.startsWith("/")) {
                    // The component text is the morpheme built so far, read before ^+ resets it;
                    // /NNU qualifies only on the first morpheme.
                    if (nounTags.contains(sym) || (firstMorpheme && numTag == sym)) {
                        components.add(morphemeBuilder.toString());
                    }
                    if (firstMorpheme) {
                        posTag = upSymbol.substring(1);
                    }

                    String tag = upSymbol.substring(1);
                    if (pendingKrName) {
                        // mark the tag of a morpheme preceded by ^KrName
                        tag += "^KrName";
                        pendingKrName = false;
                    }
                    tags.add(tag);
                } else {
                    // Any other symbol is outside the scheme this parser handles, so parsing stops
                    // with an exception.
                    throw new RosetteRuntimeException("Invalid Korean symbol " + upSymbol);
                }
            }
        }

        /**
         * Keeps the morpheme's length but replaces its characters with the same-length start of
         * the input word; for example, a three-character guessed morpheme becomes the first three
         * characters of originalText.
         */
        private void processGuess(String originalText) {
            // replace the guessed morpheme with the same number of chars from the start of the original text
            String actualMorpheme = originalText.substring(0, morphemeBuilder.length());
            morphemeBuilder = new StringBuilder(actualMorpheme);
        }

        /**
         * Closes the current morpheme. It runs on each ^+ and once more after the last symbol, so
         * morphemes always gets at least one entry, possibly an empty string.
         */
        void atEndOfSymbols() {
            if (inUserLemma) {
                userLemma = userLemmaBuilder.toString();
                inUserLemma = false;
            }
            morphemes.add(morphemeBuilder.toString());
            morphemeBuilder = new StringBuilder();
        }
    }

    /**
     * Lemma priority is the user lemma, then the concatenated components, then the first morpheme.
     * A user POS overrides the POS taken from the first morpheme's tag.
     */
    @Override
    public FstAnalysis parse(String inputWord, MatchResult symbols, ByteBuffer extraData) {
        Accumulator accumulator = new Accumulator();
        for (int sym : symbols.matchSymbols) {
            if (sym > 0) {
                accumulator.processChar(sym);
            } else {
                accumulator.processMultichar(inputWord, sym);
            }
        }
        accumulator.atEndOfSymbols();
        String lemma = null;
        boolean haveUserLemma = accumulator.userLemma != null;
        if (haveUserLemma) {
            lemma = accumulator.userLemma;
        } else if (accumulator.components.size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (String comp : accumulator.components) {
                builder.append(comp);
            }
            lemma = builder.toString();
        } else if (accumulator.morphemes.size() > 0) {
            lemma = accumulator.morphemes.get(0);
        }
        if (accumulator.userPosTag != null) {
            accumulator.posTag = accumulator.userPosTag;
        }
        // For a VV result without a user lemma, '다' is appended unless it is already the last
        // character; for example, morphemes [먹, 었] with a first tag of /VV give the lemma 먹다.
        if (accumulator.posTag != null && !haveUserLemma && "VV".equals(accumulator.posTag)) {
            char infinitiveEnding = '다';
            if (lemma != null && lemma.charAt(lemma.length() - 1) != infinitiveEnding) {
                lemma += infinitiveEnding;
            }
        }

        return buildAnalysis(inputWord, symbols.matchSymbols, accumulator.morphemes,
                accumulator.tags, lemma, accumulator.posTag, accumulator.components, accumulator.guessed);
    }

    /**
     * Disambiguation tags are the negative symbols not in nonDisambigTags, kept in match order,
     * with character symbols skipped. Components are attached only when decomposition is on and
     * there are at least two, so a lone noun is not marked as a compound.
     */
    private FstAnalysis buildAnalysis(
            String inputWord,
            int[] symbols,
            List<String> morphemes,
            List<String> tags,
            String lemma,
            String posTag,
            List<String> components,
            boolean guessed) {
        IntList disambigTags = new IntArrayList();
        for (int sym : symbols) {
            if (sym < 0 && !nonDisambigTags.contains(sym)) {
                disambigTags.add(sym);
            }
        }

        FstAnalysis analysis = new InternalKoreanAnalysis(inputWord, inputWord,
                morphemes, tags, lemma, guessed,
                stringToTag, symbols, disambigTags);
        if (decomposeCompounds && components.size() > 1) {
            analysis.setCompoundComponents(components.toArray(new String[0]));
        }
        analysis.setPartOfSpeech(posTag);
        analysis.setTagSet(TagSet.BT_KOREAN);
        return analysis;
    }

    /**
     * Used when nothing matches: the whole word is its own lemma and its only morpheme, tagged
     * /UNK and flagged as guessed, with /UNK also as the sole disambiguation tag.
     */
    @Override
    public Analysis getFallbackAnalysis(String word) {
        IntList disambigRawTags = new IntArrayList();
        disambigRawTags.add(-stringToTag.stringToTag("/UNK"));
        Analysis analysis = new InternalKoreanAnalysis(word, word,
                Lists.newArrayList(word), Lists.newArrayList("/UNK"), word, true,
                stringToTag, new int[]{-stringToTag.stringToTag("/UNK")},
                disambigRawTags);
        return analysis;
    }

    /**
     * Accepts tags with or without the leading marker: a bare NNC is looked up as /NNC, while
     * names starting with / or ^ are used unchanged. The id is returned as stringToTag gives it,
     * not negated like the symbol values in this class.
     */
    public int lookupSigma(String tag) {
        if (!tag.startsWith("/") && !tag.startsWith("^")) {
            tag = '/' + tag;
        }
        return stringToTag.stringToTag(tag);
    }
}
