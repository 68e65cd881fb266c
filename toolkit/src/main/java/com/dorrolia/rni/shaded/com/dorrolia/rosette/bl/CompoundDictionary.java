/*
 * Splits a lowercased word into dictionary components and turns each cheapest split into an
 * analysis. findShortestPaths runs forward over a lattice indexed by input position and compound
 * state, seeded at position 0 in state 0. It uses CompoundTransitionTable to accept or reject each
 * dictionary lemma and keeps at each cell only the predecessors of minimum total weight.
 * generateAnalyses then walks that lattice backward from the end cell in state 1, folding
 * components that carry no lemma text into the component after them, and builds one analysis per
 * component sequence that reaches the start cell.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.Configuration;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.StringToTag;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.Take5DictionaryX;
import com.dorrolia.rosette.RosetteException;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.internal.take5.Take5Dictionary;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.rosette.internal.take5.Take5Match;
import com.dorrolia.shaded.org.apache.commons.lang3.mutable.MutableInt;
import com.dorrolia.util.LanguageCode;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The compound word dictionary for the BaseLinguistics morphology api.
 */
@Deprecated
public class CompoundDictionary extends AnalysisDictionary {

    private static final int MAX_INPUT_LENGTH = 100;
    /**
     * Cap on analysis embryos created by the backward walk; the count grows by a whole node at a
     * time, so the total can pass this value before the walk stops.
     */
    private static final int MAX_ANALYSES = 1000;

    /**
     * Tag character of the configured compound link tag, at which getLemmaString stops reading a
     * lemma; it stays at the char default when no tag matches.
     */
    private char compoundLinkTagId;
    private final boolean decomposeCompounds;
    /**
     * Gives the next state and the weight for each tag, and its state count sizes both lattices.
     */
    private CompoundTransitionTable transitionTable;


    CompoundDictionary(final Take5Dictionary dictionary,
                              final AnalysisParser analysisParser,
                              final StringToTag stringToTag,
                              final boolean decomposeCompounds) throws RosetteException {
        super(new Take5DictionaryX(dictionary), analysisParser, stringToTag, null);
        this.decomposeCompounds = decomposeCompounds;
        transitionTable = new CompoundTransitionTable(this);
        //Check for Compound Link Tags:
        for (char c = tagStart; c < tagEnd; c++) {
            // Scans every tag character in [tagStart, tagEnd) and keeps the last one whose tag
            // name is a configured compound link tag.
            if (perLanguageConfig.getCompoundLinkTags().contains(tags[c - tagStart])) {
                compoundLinkTagId = c;
            }
        }
        if (perLanguageConfig.getCompoundLinkTags().size() > 1) {
            throw new RuntimeException("Compound dictionary error, too many compound link tags.");
        }
    }


    /**
     * Generates an analysis from the list of paths
     *
     * @param inputWord the word to generate the analyses for
     */
    @Override
    public List<Analysis> generate(String inputWord) {
        // Inputs over 100 characters are not analyzed and give null.
        if (inputWord.length() > MAX_INPUT_LENGTH) {
            return null;
        }
        // Lowercasing with a fixed locale keeps lookups independent of the default locale, and
        // this lowercased text becomes the prefix of each returned lemma.
        inputWord = inputWord.toLowerCase(Locale.US);
        ComponentDescriptorList[][] components;

        try {
            components = findShortestPaths(inputWord);
        } catch (Take5Exception e) {
            // A lookup failure surfaces as an unchecked RosetteRuntimeException, not as a null
            // result.
            throw new RosetteRuntimeException(e);
        }

        // null means no sequence of components covers the whole word ending in state 1.
        if (components == null) {
            return null;
        }

        return generateAnalyses(inputWord, components);
    }

    @Override
    public List<Analysis> generate(String inputWord, boolean isStartOfSentence) {
        // Sentence position does not affect compound analysis, so both overloads give the same
        // result.
        return generate(inputWord);
    }

    /**
     * Returns the lattice in which components[p][s] holds the last-component descriptor of every
     * cheapest way to reach position p in state s, or null when no complete path exists. Positions
     * are processed in increasing order and cells are written only at position plus a match
     * length, so for non-empty matches a cell gets no more paths once the loop reaches its
     * position.
     */
    private ComponentDescriptorList[][] findShortestPaths(String input) throws Take5Exception {
        final int inputLength = input.length();
        // One row per input position including the end, and one column per compound state; null
        // cells are unreachable.
        final ComponentDescriptorList[][] components = new ComponentDescriptorList[inputLength + 1][transitionTable.getNumStates()];
        // Reused for every lookup; only the first numMatches entries are read after each call.
        final Take5Match[] matches = new Take5Match[inputLength];
        final CompoundDictionaryPayloadParser payloadParser = new CompoundDictionaryPayloadParser(dictionary);

        // All input must be representible in one dictionary, so no UNK processing.
        components[0][0] = new ComponentDescriptorList();

       // We walk down the input, extending paths as we go we only count an input location as
       // potentially 'extensible' if the state is valid.
       int position;
       int frontier = 0; // Furthest to which we can extend a path.
       for (position = 0; position < inputLength; position++) {
           // Example: if stored paths end at most at 3, position 4 has no incoming path and no
           // later position can get one, so the scan stops here and null is returned.
           if (position > frontier) {
               break;
           }
           boolean pathExists = false;
           // Only positions reached in some state are looked up in the dictionary.
           for (int state = 0; state < transitionTable.getNumStates(); state++) {
               if (components[position][state] != null) {
                   pathExists = true;
                   break;
               }
           }
           if (pathExists) {
               int numMatches = dictionary.matchMultiple(input.substring(position), matches);
               for (int m = numMatches - 1; m >= 0; m--) {
                   final Take5Match match = matches[m];
                   final int surfaceLength = match.getLength();
                   payloadParser.parse(match.getOffsetValue());
                   // next returns 0 once the payload is used up, which ends this loop; each lemma
                   // is tried from every state reached at this position.
                   for (long lemma = payloadParser.next(); lemma != 0; lemma = payloadParser.next()) {
                       for (int state = 0; state < transitionTable.getNumStates(); state++) {
                           if (components[position][state] != null) {
                               final boolean addedLemma = addLemma(components, lemma, position, state, surfaceLength, inputLength);
                               // frontier grows only for lemmas that addLemma actually stored, so
                               // pruned or rejected paths do not count as reachable.
                               if (addedLemma && (frontier < position + surfaceLength)) {
                                   frontier = position + surfaceLength;
                               }
                           }
                       }
                   }
               }
           }
       }

       // After a full scan, position equals inputLength. frontier reaches it only when addLemma
       // stored a path ending there, which it allows only in state 1, so a non-null result always
       // has components[inputLength][1].
       if (position > frontier) {
           return null;
       }

       return components;
    }

    /**
     * Tries to extend the cheapest paths at (position, state) by one lemma covering surfaceLength
     * characters, and returns true only when the new descriptor is stored in the target cell.
     */
    private boolean addLemma(final ComponentDescriptorList[][] components,
                             final long lemma,
                             final int position,
                             final int state,
                             final int surfaceLength,
                             final int inputLength) {
        // The next state depends only on the current state and the lemma's POS tag character.
        int nextState = transitionTable.transition(state, CompoundDictionaryPayloadParser.decodePOS(lemma));
        // If the state we advance to is an error state.
        if (nextState == -1) {
            return false;
        }

        // if we are at the end of input and the resulting state is not 'ok', reject this as well.
        if (position + surfaceLength == inputLength && nextState != 1) {
            return false;
        }

        // The previous state is stored so the backward walk can find the predecessor cell
        // (position, state); the stored surface length recovers position.
        final long compDesc = ComponentDescriptor.encode(surfaceLength, CompoundDictionaryPayloadParser.decodeOffset(lemma),
                                                         CompoundDictionaryPayloadParser.decodeLength(lemma), state);
        // Cost is the predecessor cell's distance plus the weight of the entered state. With
        // weights {1, 1}, a two-component path costs 2 and a three-component one costs 3, while
        // the {1, 1, 0, 0} table makes entering states 2 and 3 free.
        final int newDistance = components[position][state].getMinimumDistance() + transitionTable.weight(nextState);

        // Drop this path if a complete path with a smaller distance is already known.
        if (components[inputLength][1] != null  && components[inputLength][1].getMinimumDistance() < newDistance) {
            // Only a strictly larger distance is dropped, so paths tying the best complete one
            // stay.
            return false;
        }

        if (components[position + surfaceLength][nextState] == null) { // First path to reach this position and state.
            components[position + surfaceLength][nextState] = new ComponentDescriptorList();
            components[position + surfaceLength][nextState].add(compDesc);
            components[position + surfaceLength][nextState].setMinimumDistance(newDistance);
        } else {
            int oldDistance = components[position + surfaceLength][nextState].getMinimumDistance();
            if (newDistance == oldDistance) {
                // Equal-cost paths are all kept, which lets the backward walk yield several
                // analyses.
                components[position + surfaceLength][nextState].add(compDesc);
            } else if (newDistance < oldDistance) {
                // The weight of taking this path is less than the weight of previous other paths of the same length.
                // Throw out the previous paths and take this one.
                components[position + surfaceLength][nextState].clear();
                components[position + surfaceLength][nextState].add(compDesc);
                components[position + surfaceLength][nextState].setMinimumDistance(newDistance);
            } else {
                // Throw out this path.
                return false;
            }
        }
        return true;
    }

    /**
     * Partial analyses sharing one lattice cell in the backward walk; each embryo lists the
     * components from that cell to the end of the word.
     */
    private static class AnalysisNode {
        private static final long INVALID_DESCRIPTOR = -1;

        /**
         * Insertion-ordered, and since AnalysisEmbryo does not override equals, every added embryo
         * is kept; this order becomes the order of the returned analyses.
         */
        final Set<AnalysisEmbryo> contents;

        /**
         * Seed for the end cell: one embryo with no components and no tail descriptor yet.
         */
        AnalysisNode () {
            contents = new LinkedHashSet<>();
            contents.add(new AnalysisEmbryo(new String[0], INVALID_DESCRIPTOR));
        }

        /**
         * Prepends newLemma to a copy of each embryo of newNode and adds the results to
         * existingNode's set, which is shared rather than copied, or else to a fresh set. The
         * first step from the end replaces the seed's -1 with tailDescriptor and later steps keep
         * it, e.g. [] becomes [tür] with tail T, then [haus, tür] still with tail T.
         */
        AnalysisNode(final AnalysisNode existingNode, long tailDescriptor, String newLemma,
                     final AnalysisNode newNode) {
            contents = existingNode == null ? new LinkedHashSet<>() : existingNode.contents;
            for (AnalysisEmbryo embryo: newNode.contents) {
                final String[] compoundComponents = new String[embryo.compoundComponents.length + 1];
                compoundComponents[0] = newLemma;
                System.arraycopy(embryo.compoundComponents, 0, compoundComponents, 1, embryo.compoundComponents.length);
                contents.add(new AnalysisEmbryo(compoundComponents,embryo.tailDescriptor != INVALID_DESCRIPTOR
                        ? embryo.tailDescriptor : tailDescriptor));
            }
        }
    }

    /**
     * One candidate analysis: component lemmas in word order, plus the descriptor of the final
     * component, which supplies the POS and the lemma ending.
     */
    private static class AnalysisEmbryo {
        final String[] compoundComponents;
        final long tailDescriptor;

        AnalysisEmbryo(final String[] compoundComponents, final long tailDescriptor) {
            this.compoundComponents = compoundComponents;
            this.tailDescriptor = tailDescriptor;
        }
    }

    /**
     * Builds the backward nodes, then turns each embryo at the start cell (position 0, state 0)
     * into an analysis; returns an empty list rather than null when none reaches it.
     */
    private List<Analysis> generateAnalyses(final String input,
                                            final ComponentDescriptorList[][] descriptorLists) {
        final AnalysisNode[][] analysisNodes = new AnalysisNode[input.length() + 1][transitionTable.getNumStates()];
        // Shared by all lemma reads in this call; getLemmaString repositions it before each read.
        final CharBuffer data = dictionary.getData().asCharBuffer();

        // Paths can end only in state 1, so this is the only end cell seeded.
        analysisNodes[input.length()][1] = new AnalysisNode();
        final List<Analysis> analyses = new ArrayList<>();

        generateAnalysesFromEnd(input, descriptorLists, analysisNodes, data);

        if (analysisNodes[0] == null || analysisNodes[0][0] == null) {
            return analyses;
        }

        for (AnalysisEmbryo embryo: analysisNodes[0][0].contents) {
            Bl1Analysis e = new Bl1AnalysisX();
            analyses.add(e);
            // A word made of one component gets no compound component list.
            if (decomposeCompounds && embryo.compoundComponents.length > 1) {
                e.setCompoundComponents(embryo.compoundComponents);
            }
            // POS comes from the final component's tag character, or is null for languages
            // configured without POS.
            final String pos = getPosTag(embryo.tailDescriptor, data);
            e.setPartOfSpeech(pos);
            e.setTagSet(Configuration.TAG_SETS.get(language));
            // Keeps the word's surface text up to the final component and replaces only that
            // component with its dictionary lemma; e.g. input haustür with a tail of surface
            // length 3 and lemma Tür gives haus plus tür.
            final StringBuilder lemmaBuilder =
                    new StringBuilder(input.substring(0, input.length() -
                                      ComponentDescriptor.decodeSurfaceLength(embryo.tailDescriptor)))
                            .append(getLemmaString(embryo.tailDescriptor, data).toLowerCase(Locale.ROOT));
            // German nouns get an uppercase first letter, e.g. haustür becomes Haustür.
            if (this.language == LanguageCode.GERMAN && "+NOUN".equals(pos)) {
                lemmaBuilder.setCharAt(0, Character.toUpperCase(lemmaBuilder.charAt(0)));
            }
            e.setLemma(lemmaBuilder.toString());
        }

        return analyses;
    }

    /**
     * Visits cells from the end position down to 1. generateLemma adds only to cells at earlier
     * positions when surface lengths are positive, so each node is complete before it is expanded.
     * The walk stops once MAX_ANALYSES embryos have been counted, leaving the remaining cells
     * unexpanded.
     */
    private void generateAnalysesFromEnd(String input,
                                         ComponentDescriptorList[][] descriptorLists,
                                         AnalysisNode[][] analysisNodes,
                                         CharBuffer data) {
        MutableInt totalAnalysisEmbryos = new MutableInt(0);
        for (int j = input.length(); j > 0; j--) {
            for (int k = 0; k < transitionTable.getNumStates(); k++) {
                final AnalysisNode node = analysisNodes[j][k];
                if (node != null) {
                    // A node exists only at the end cell, whose list findShortestPaths guarantees,
                    // or at a cell that some descriptor named as its predecessor, so this list is
                    // non-null.
                    final ComponentDescriptorList descriptors = descriptorLists[j][k];

                    for (int m = 0; m < descriptors.size(); m++) {
                        generateLemma(input, descriptors.get(m), j, node, descriptorLists, analysisNodes, data,
                                totalAnalysisEmbryos);
                        if (totalAnalysisEmbryos.intValue() >= MAX_ANALYSES) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts a backward step in which the component is its own tail, so nothing is folded in yet.
     */
    private void generateLemma(final String input,
                               final long component,
                               final int position,
                               final AnalysisNode node,
                               final ComponentDescriptorList[][] components,
                               final AnalysisNode[][] nodes,
                               final CharBuffer data,
                               final MutableInt totalAnalysisEmbryos) {
        generateLemma(input, component, position, node, component, position, components, nodes, data, totalAnalysisEmbryos);
    }

    /**
     * Steps back from position over one component to its predecessor cell and adds node's embryos
     * there with one more lemma.
     */
    private void generateLemma(final String input,
                               final long component,
                               final int position,
                               final AnalysisNode node,
                               final long tailComponent,
                               final int tailPosition,
                               final ComponentDescriptorList[][] components,
                               final AnalysisNode[][] nodes,
                               final CharBuffer data,
                               final MutableInt totalAnalysisEmbryos) {
        // The predecessor cell comes from the stored surface length and previous state; e.g. a
        // component of surface length 3 ending at 7 after state 0 leads to cell (4, 0).
        final int previousPosition = position - ComponentDescriptor.decodeSurfaceLength(component);
        final int prevState = ComponentDescriptor.decodePreviousState(component);
        final ComponentDescriptorList previousComponents = components[previousPosition][prevState];
        // Only the start cell (0, 0) holds an empty list, so reaching it always ends a component.
        boolean foundBreak = previousComponents.size() == 0;

        for (int m = 0; m < previousComponents.size(); m++) {
            final long previousComponent = previousComponents.get(m);

            // Keep walking back through components whose lemma is a single character long.
            if (ComponentDescriptor.decodeLemmaLength(previousComponent) == 1) {
                // The stored length counts the trailing tag character, so such a predecessor
                // carries no lemma text of its own; recursing with the same node and tail folds
                // its surface into the current component.
                generateLemma(input, previousComponent, previousPosition, node, tailComponent, tailPosition, components, nodes, data, totalAnalysisEmbryos);
            } else {
                // A longer predecessor ends the current component here, and it is expanded later
                // when the outer loop reaches previousPosition.
                foundBreak = true;
            }
        }
        if (foundBreak) {
            final String lemma;
            // The same position means nothing was folded in, so the component's own lemma is used.
            if (position == tailPosition) {
                lemma = getLemmaString(component, data);
            } else {
                // The full lemma of the tail will be the last element of the analysis embryo, since the final
                // analysis is built in reverse order.
                final String lastLemma = getLemmaString(tailComponent, data);
                final int lastSurfaceLength = ComponentDescriptor.decodeSurfaceLength(tailComponent);

                // Surface form of the decomposed tokens is the prefix of the analysis input, then the last lemma
                // of the full analysis.
                lemma = input.subSequence(previousPosition, tailPosition - lastSurfaceLength) + lastLemma.toLowerCase(Locale.US);
            }

            // Merges into any node already at that cell, so several paths meeting there share one
            // set.
            nodes[previousPosition][prevState] = new AnalysisNode(nodes[previousPosition][prevState], tailComponent, lemma, node);
            // Adds one per embryo of node, which is how many embryos this step created.
            totalAnalysisEmbryos.add(node.contents.size());
        }
    }

    /**
     * Reads lemmaLength characters from the lemma offset, skipping tag characters, and moves the
     * buffer's position as it reads.
     */
    private String getLemmaString(long descriptor, final CharBuffer data) {
        data.position(ComponentDescriptor.decodeLemmaOffset(descriptor));
        final StringBuilder lemmaBuilder = new StringBuilder();
        for (int i = 0; i < ComponentDescriptor.decodeLemmaLength(descriptor); i++) {
            final char curChar = data.get();
            // Tags are not part of the lemma; a compound link tag ends it.
            if (isTag(curChar)) {
                if (curChar == compoundLinkTagId) {
                    break;
                }
            }
            else {
                lemmaBuilder.append(curChar);
            }
        }
        return lemmaBuilder.toString();
    }

    /**
     * The tag is the last character of the lemma entry and is read without moving the buffer; e.g.
     * offset 100 and length 5 put the tag at 104.
     */
    private String getPosTag(final long descriptor, final CharBuffer data) {
        if (Configuration.NO_POS_LANGUAGES.contains(language)) {
            return null;
        }
        final int posOffset = ComponentDescriptor.decodeLemmaOffset(descriptor) +
                ComponentDescriptor.decodeLemmaLength(descriptor) - 1;
        return tags[data.get(posOffset) - tagStart];
    }
}
