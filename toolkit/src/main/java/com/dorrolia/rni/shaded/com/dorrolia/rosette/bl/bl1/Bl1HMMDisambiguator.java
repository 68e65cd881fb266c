/*
 * Picks one analysis for each token that has none selected yet, using two passes over the same
 * token list. The first pass gathers, for each such token, the sorted set of POS symbols from its
 * analyses and any internal analyses, turning tag strings that lack a symbol into symbols through
 * stringToTag. hmm.viterbi then picks one tag per gathered set. The second pass walks the tokens
 * again in the same order, keeps the analyses whose symbol equals the chosen tag, and narrows them
 * with furtherDisambiguate. Both passes must skip exactly the same tokens, or the chosen tags get
 * matched to the wrong tokens.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Bl1Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.InternalAPIShim;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.ImmutableStringToTag;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.hmm.HMM;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntArrayList;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntCollection;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntList;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntRBTreeSet;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.objects.ObjectArrayList;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.objects.ObjectList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Selects an analysis for each token by running an HMM over the POS tags of the token analyses.
 */
public class Bl1HMMDisambiguator implements Disambiguator {
    private static final Logger LOG = LoggerFactory.getLogger(Bl1HMMDisambiguator.class.getName());
    private final HMM hmm;
    private final CompoundDisambiguator cd;
    private final ImmutableStringToTag stringToTag;

    public Bl1HMMDisambiguator(HMM hmm, CompoundDisambiguator cd, ImmutableStringToTag stringToTag) {
        this.hmm = hmm;
        this.cd = cd;
        this.stringToTag = stringToTag;
    }

    @Override
    public void disambiguate(List<Token> tokens) {
        // One candidate list per token without a selection, in token order; tokens that already
        // have a selection add nothing, so the HMM sees only the undecided tokens.
        ObjectList<IntList> toDisambiguate = new ObjectArrayList<>();

        for (Token token : tokens) {
            if (token.getSelectedAnalysis() == null) { //token may already have a selected analysis
                Analysis[] analyses = token.getAnalyses();
                // We really need at least one analysis for HMM to work
                assert analyses.length > 0;
                // The tree set sorts and removes duplicates, e.g. analyses with symbols 7, 3 and 7
                // give the candidates [3, 7].
                IntRBTreeSet posSyms = new IntRBTreeSet();
                Set<String> incompletePosTags = new HashSet<>();  //POS tags that have no known symbol yet

                // Analyses with a negative symbol put their tag string into incompletePosTags
                // instead of a number into posSyms, and the method then returns true.
                boolean incomplete = addPosSymbols(posSyms, incompletePosTags, analyses);

                Analysis[] internalAnalyses = InternalAPIShim.getInternalAnalyses(token);
                if (internalAnalyses != null) {
                    // The internal analyses feed the same two sets, so a token's candidates are
                    // the union of both arrays, and incomplete is only ever raised here, never
                    // cleared.
                    if (addPosSymbols(posSyms, incompletePosTags, internalAnalyses)) {
                        incomplete = true;
                    }
                }

                if (incomplete) {
                    fixIncompleteSymbols(posSyms, incompletePosTags);
                }
                // If a token has no Bl1Analysis at all, its list is empty.
                toDisambiguate.add(new IntArrayList(posSyms.toIntArray()));
            }
        }

        // Read below as one tag per list, in the order the lists were added.
        IntList selectedTags = hmm.viterbi(toDisambiguate);
        int i = 0;
        for (Token token : tokens) {
            if (token.getSelectedAnalysis() == null) {
                // i advances only for tokens without a selection, which keeps it in step with the
                // order of toDisambiguate.
                int selectedTag = selectedTags.getInt(i++);

                List<Analysis> correctPosAnalysis = new ArrayList<>();
                List<Analysis> allAnalyses = new ArrayList<>();

                addAnalyses(token.getAnalyses(), selectedTag, correctPosAnalysis, allAnalyses);

                Analysis[] internalAnalyses = InternalAPIShim.getInternalAnalyses(token);
                if (internalAnalyses != null) {
                    addAnalyses(internalAnalyses, selectedTag, correctPosAnalysis, allAnalyses);

                }

                // Analyses whose symbol matches the chosen tag are preferred; if none match, the
                // choice falls back to every analysis of the token, including ones that are not
                // Bl1Analysis.
                if (correctPosAnalysis.size() >= 1) {
                    token.setSelectedAnalysis(furtherDisambiguate(token, correctPosAnalysis));
                } else {
                    token.setSelectedAnalysis(furtherDisambiguate(token, allAnalyses));
                }
            }
        }
    }

    /**
     * Returns the first analysis unless there are several and a compound disambiguator exists, in
     * which case that disambiguator picks; an empty list fails at get(0).
     */
    public Analysis furtherDisambiguate(Token token, java.util.List<Analysis> analyses) {
        if (analyses.size() > 1 && cd == null) {
            LOG.debug("Multiple POS analyses found with no compound disambiguation: {}", analyses);
        } else if (analyses.size() > 1 && cd != null) {
            return cd.chooseBestCompound(token, analyses);
        }
        return analyses.get(0);
    }

    /**
     * Only Bl1Analysis instances add anything; the return value tells the caller whether any tag
     * string still needs fixIncompleteSymbols.
     */
    private static boolean addPosSymbols(IntCollection posSymbols, Collection<String> incompletePosTags, Analysis[] analyses) {
        boolean incomplete = false;
        for (Analysis analysis : analyses) {
            if (analysis instanceof Bl1Analysis) {
                final Bl1Analysis bl1Analysis = (Bl1Analysis) analysis;
                int posSymbol = bl1Analysis.getPosSymbol();
                if (posSymbol < 0) {
                    // POS number is unknown, so keep track of the string of the pos tag
                    String partOfSpeechForDisambiguation = bl1Analysis.getPartOfSpeechForDisambiguation();
                    assert partOfSpeechForDisambiguation != null;
                    incompletePosTags.add(partOfSpeechForDisambiguation);
                    incomplete = true;
                } else {
                    posSymbols.add(posSymbol);
                }
            }
        }
        if (incomplete) {
            return true;
        }
        return false;
    }

    /**
     * Looks up the given part-of-speech strings in the stringToTag table and adds their symbols.
     *
     * @param posSymbols     collection of known POS symbols to add to
     * @param partsOfSpeech  part-of-speech strings that had no known symbol
     */
    private void fixIncompleteSymbols(IntCollection posSymbols, Set<String> partsOfSpeech) {
        //convert string versions to numbers
        for (String partOfSpeech : partsOfSpeech) {
            // Because posSymbols is a set here, a tag string whose symbol is already present adds
            // nothing.
            posSymbols.add(stringToTag.stringToTag(partOfSpeech));
        }
    }

    /**
     * A negative symbol is resolved the same way fixIncompleteSymbols does it, so matching uses
     * the symbols the HMM saw. Every candidate goes into allAnalyses, but only Bl1 analyses whose
     * symbol equals selectedTag go into correctPosAnalyses.
     */
    private void addAnalyses(Analysis[] analyses, int selectedTag, List<? super Analysis> correctPosAnalyses, List<? super Analysis> allAnalyses) {
        for (Analysis candidate : analyses) {
            if (candidate instanceof Bl1Analysis) {
                final Bl1Analysis bl1Analysis = (Bl1Analysis) candidate;
                int posSymbol = bl1Analysis.getPosSymbol();
                if (posSymbol < 0) {
                    posSymbol = stringToTag.stringToTag(bl1Analysis.getPartOfSpeechForDisambiguation());
                }
                if (selectedTag == posSymbol) {
                    correctPosAnalyses.add(candidate);
                }
            }
            allAnalyses.add(candidate);
        }
    }
}
