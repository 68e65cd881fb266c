package com.dorrolia.rnt.assistant.internal;

import com.dorrolia.rni.match.FieldType;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameBuilder;
import com.dorrolia.rnt.BasicTranslatorFactory;
import com.dorrolia.rnt.FieldTypeResult;
import com.dorrolia.rnt.ITranslator;
import com.dorrolia.rnt.LanguageOfOriginResult;
import com.dorrolia.rnt.RNTException;
import com.dorrolia.rnt.TranslationResult;
import com.dorrolia.rnt.assistant.AdditionalInfo;
import com.dorrolia.rnt.assistant.DataSourceType;
import com.dorrolia.rnt.assistant.Extent;
import com.dorrolia.rnt.assistant.InitialInput;
import com.dorrolia.rnt.assistant.InternalException;
import com.dorrolia.rnt.assistant.OutputForTextDomain;
import com.dorrolia.rnt.assistant.OutputSpecification;
import com.dorrolia.rnt.assistant.Segment;
import com.dorrolia.rnt.assistant.SegmentOutputAlternative;
import com.dorrolia.rnt.assistant.Segmentation;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.TextDomain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Abstract class for language-specific assistants
 */

public abstract class LanguageAssistant {

    /**
     * Number of intermediate results each translator built by the subclasses may return.
     */
    static final int DEFAULT_INTER_RESULTS = 15;

    /**
     * Number of English transliterations kept per segment; the Pushto path asks for one more so an
     * ezafe variant can survive.
     */
    static final int DEFAULT_XLIT_RESULTS = 1;

    /**
     * Results scoring below this confidence are dropped by the translator.
     */
    static final double DEFAULT_MIN_SCORE = 0.0001;

    /**
     * Threshold passed to the translator through setGmThreshold.
     */
    static final double DEFAULT_GM_SCORE = 0.001;


    /**
     * Segments input based on input type and spaces
     *
     * @param input
     * @return list of segments
     * @throws InternalException
     */
    public List<Segment> createSegments(InitialInput input) throws InternalException {
        String inputString = input.getInputString();
        // Hyphens become spaces only for Latin-script input, so a hyphenated Latin name yields one
        // segment per part while other scripts keep their hyphens.
        if (input.getInputDomain().getScript() == ISO15924.Latn) {
            // For Latin, remove any hyphens
            inputString = removeHyphens(inputString);
        }
        // The whole string is tagged with the input's single language of origin.
        List<Segment> segments = segmentWS(inputString, input.getLanguageOfOrigin());
        return segments;
    }

    /**
     * Creates translator using given input and output domains as well as output specification
     *
     * @param source
     * @param target
     * @return translator given domains and specifications
     * @throws InternalException
     */
    public abstract ITranslator createTranslator(TextDomain source, OutputSpecification target, boolean isPendingAl) throws InternalException;

    /**
     * Get transliterated results for a non-english segment
     *
     * @param interName               Translator inter result that doesn't contain any unknown tokens
     * @param additionalInfo          Field for adding any additional info (like glosses)
     *                                to the output for the current segment alternative
     * @param englishOutput           Output specification for the English results
     * @param inputDomain             Source domain for segment
     * @param interResultAdditionInfo any addition inter result information that might be needed for transliteration
     * @return list of transliteration results
     * @throws InternalException
     */
    public abstract List<TranslationResult> getTransliteration(Name interName, AdditionalInfo additionalInfo,
                                                               OutputSpecification englishOutput, TextDomain inputDomain,
                                                               Collection<Object> interResultAdditionInfo)
            throws InternalException;

    /**
     * @return None of the Above segment output specification
     */
    public OutputForTextDomain getNoneOfTheAbove() {
        // "???" is the placeholder text shown for the user-supplied "none of the above" choice.
        return new OutputForTextDomain(DataSourceType.UserSupplied, "???", null);
    }

    /**
     * Get List of segments by splitting input string by spaces
     * and setting LanguageCode to the given language of origin
     *
     * @param inputString
     * @param loo
     * @return
     */
    List<Segment> segmentWS(String inputString, LanguageCode loo) {
        // Builds one language-of-origin span that covers the whole string, so every word gets the
        // same language code.
        return segmentWS(inputString,
                new LanguageOfOriginResult(Arrays.asList(0, inputString.length()),
                        Arrays.asList(loo)));
    }

    /**
     * Get List of Segments by using words from input string that match the
     * given indices for the given language of origin in the LanguageOfOriginResult
     *
     * @param inputString
     * @param looResult
     * @return
     */
    List<Segment> segmentWS(String inputString, LanguageOfOriginResult looResult) {
        // Splits on single spaces and tags each word with the language whose span starts at that
        // word. Indices come in start/end pairs, one pair per language code. Example: "ab cd" with
        // indices [0,5] and one language gives segments [0,2] and [3,5], both tagged with that
        // language.
        List<Segment> segments = new ArrayList<>();
        List<Integer> looIndices = looResult.getIndices();
        List<LanguageCode> loos = looResult.getLanguageOfOrigin();

        int looIndex = 0;
        int looStart = -1;
        int looEnd = -1;
        Iterator<Integer> looIt = looIndices.iterator();

        // The indices are read two at a time, so an odd-length list throws NoSuchElementException.
        // An empty list leaves looStart at -1, and every word is then tagged UNKNOWN.
        if (looIt.hasNext()) {
            looStart = looIt.next();
            looEnd = looIt.next();
        }

        String remaining = inputString;
        int offset = 0;
        int index = 0;

        while ((index = remaining.indexOf(" ")) > -1) {

            int start = offset;
            int end = index + offset;

            // A zero index means an empty word from a leading or repeated space; no segment is
            // added for it, but the offset still moves past the space.
            if (index != 0) {
                 if (looStart == start) {
                     segments.add(new Segment(new Extent(start, end),
                             loos.get(looIndex)));
                 } else {
                     segments.add(new Segment(new Extent(start, end),
                             LanguageCode.UNKNOWN));
                 }
            }

            // The rest is cut from the original string, so offset stays an absolute position in
            // inputString.
            remaining = inputString.substring(end + 1);
            offset = end + 1;  // Account for whitespace

            // When a span ends at this word, the next start/end pair and its language become
            // current.
            if (looEnd == end) {
                if (looIt.hasNext()) {
                    looStart = looIt.next();
                    looEnd = looIt.next();
                    looIndex++;
                }
            } else {
                // Inside a multi-word span, looStart is moved to the next word so that word is
                // also tagged with the span's language.
                if (looStart == start) {
                    looStart = offset;  // Next segment to account for whitespace
                }
            }
        }

        // The last word has no trailing space, so it is added here. It is always added, even when
        // empty, for example after a trailing space.
        int start = offset;
        int end = inputString.length();
        if (looStart == start) {
            segments.add(new Segment(new Extent(start, end), loos.get(looIndex)));
        } else {
            segments.add(new Segment(new Extent(start, end), LanguageCode.UNKNOWN));
        }

        return segments;
    }

    /**
     * Used for CJK input
     * Obtains word segmentation as well as language of origin
     * for CJK text
     *
     * @param inputString
     * @param inputDomain
     * @param langOfOrigin
     * @return
     * @throws RNTException
     */
    List<Segment> segmentCJK(String inputString, TextDomain inputDomain, LanguageCode langOfOrigin) throws RNTException {
        // Translates CJK text once, then turns each translation result into segments whose extents
        // point back into the original input.
        List<Segment> segments = new ArrayList<>();
        TextDomain toDomain = inputDomain;
        // Korean written in Han script is translated with a plain Korean target domain.
        if (inputDomain.getLanguage() == LanguageCode.KOREAN && inputDomain.getScript() == ISO15924.Hani) {
            // Korean translator instantiation uses Korean language as target domain
            toDomain = new TextDomain(LanguageCode.KOREAN);
        }
        try (ITranslator translator = BasicTranslatorFactory.create(inputDomain, toDomain)) {
            Name toTranslate = NameBuilder.data(inputString)
                    .script(inputDomain.getScript())
                    .language(inputDomain.getLanguage())
                    .languageOfOrigin(langOfOrigin)
                    .build();
            List<TranslationResult> results = translator.translate(toTranslate);
            for (TranslationResult result : results) {
                LanguageOfOriginResult looResult = result.getAdditionalInformation(LanguageOfOriginResult.class);
                List<Segment> segResults;
                // Per-word language spans are used only when the caller has no language of origin
                // and the translator gave one.
                if (langOfOrigin == LanguageCode.UNKNOWN && looResult != null) {
                    // Multi-word segments from CJK translator processed further to extract language of origin
                    segResults = segmentWS(result.getTranslation(), looResult);
                } else {
                    segResults = segmentWS(result.getTranslation(), langOfOrigin);
                }
                FieldTypeResult ftf = result.getAdditionalInformation(FieldTypeResult.class);
                if (ftf != null) {
                    List<FieldType> typeList = ftf.getFieldTypes();
                    // Field types are given to segments only when there is exactly one per
                    // segment; otherwise they are left unset.
                    if (segResults.size() == typeList.size()) {
                        for (int i = 0; i < segResults.size(); i++) {
                            segResults.get(i).setFieldType(typeList.get(i));
                        }
                    }
                }
                // Segment extents start out as positions in the translation and are moved here to
                // positions in inputString.
                adjustSegments(inputString, result.getTranslation(), segResults);
                segments.addAll(segResults);
            }
        }
        // Segments from several results are merged into one list and then sorted.
        Collections.sort(segments);
        return segments;
    }

    /**
     * Adjusts extents of segments from CJK results to match input extents
     * Continues to adjust the rest of the segments if no match
     *
     * @param inputString
     * @param translation
     * @param segments
     */
    private void adjustSegments(String inputString, String translation, List<Segment> segments) {
        // Moves each segment to the next position in inputString whose character matches the
        // segment's first character in the translation, keeping its length. The cursor i only
        // moves forward, so segments never overlap or reorder.
        int i = 0;
        int len = inputString.length();
        int w = 0;
        int endOfSeg = 0;
        while (w < segments.size()) {
            Extent curExtent = segments.get(w).getExtentOfInputString();
            char startChar = translation.charAt(curExtent.getStart());
            while (i < len) {
                if (startChar == inputString.charAt(i)) {
                    int start = i;
                    int end = i + (curExtent.getEnd() - curExtent.getStart());
                    // Once a segment is moved, the output alternatives of every later segment are
                    // cleared, because those alternatives were built for the old extents.
                    if ((curExtent.getStart() != start) || (curExtent.getEnd() != end)) {
                        curExtent.setStart(start);
                        curExtent.setEnd(end);
                        int j = w + 1;
                        while (j < segments.size()) {
                            segments.get(j).getOutputAlternatives().clear();
                            j++;
                        }
                    }
                    i = end;
                    break;
                }
                i++;
            }
            endOfSeg = curExtent.getEnd();
            w++;
        }
        // If the last segment does not end at the input's end, matching by character failed, and
        // extents are rebuilt from lengths alone.
        if (endOfSeg != len) {
            blindAdjust(inputString, translation, segments);
        }
    }

    /**
     * Adjusts extents based on previous segment
     * Used for Chinese and Japanese segments
     *
     * @param inputString
     * @param translation
     * @param segments
     */
    private void blindAdjust(String inputString, String translation, List<Segment> segments) {
        int len = inputString.length();
        // Lays segments end to end from the first one. Example: previous segment [0,2] and current
        // segment [3,5] make the current segment [2,4].
        int w = 1;
        int endOfSeg = 0;
        while (w < segments.size()) {
            Extent curExtent = segments.get(w).getExtentOfInputString();
            Extent prevExtent = segments.get(w - 1).getExtentOfInputString();
            if (curExtent.getStart() != prevExtent.getEnd()) {
                int segLen = curExtent.getEnd() - curExtent.getStart();
                curExtent.setStart(prevExtent.getEnd());
                curExtent.setEnd(prevExtent.getEnd() + segLen);
                int j = w + 1;
                while (j < segments.size()) {
                    segments.get(j).getOutputAlternatives().clear();
                    j++;
                }
            }
            w++;
            endOfSeg = curExtent.getEnd();
        }
        // The rebuilt segments must exactly cover the input; this is checked only when assertions
        // are enabled.
        assert len == endOfSeg;
    }

    /**
     * Updated top level extents and values
     *
     * @param input
     * @param segments
     * @param targetSeg
     * @return Map of output domain to final output value
     */
    public Map<TextDomain, String> updateFinalOutput(InitialInput input, List<Segment> segments, int targetSeg) {
        TextDomain nonEnglishDomain = input.getNonEnglishOutput().getDomain();
        String selectedNative = "";
        Extent nativeOutputExt = new Extent();
        Map<TextDomain, String> toXlits = new HashMap<>();

        // Loop through segments to get extents/outputs for all segments
        for (int i = 0; i < segments.size(); i++) {
            // Segments with no selected alternative get their output cleared and add nothing to
            // the totals.
            int indexSelected = getSelectedIndex(segments.get(i));
            if (indexSelected >= 0) {
                // After the first selected segment, the next native extent starts one past the
                // previous end to skip the joining space.
                if (nativeOutputExt.getEnd() != nativeOutputExt.getStart()) {
                    nativeOutputExt.setStart(nativeOutputExt.getEnd() + 1);
                }
                // A selected segment must have an output for the non-English domain, or this line
                // throws NullPointerException.
                String nativeSegOut = segments.get(i).getOutput().get(nonEnglishDomain).getOutput();
                // Collect the Latin-script outputs of the selected segment
                for (TextDomain latnDm : segments.get(i).getOutput().keySet()) {
                    if (latnDm.getScript() == ISO15924.Latn) {
                        if (segments.get(i).getOutput().get(latnDm).getOutput().length() > 0) {
                            String curSelected = segments.get(i).getOutput().get(latnDm).getOutput();
                            if (toXlits.containsKey(latnDm)) {
                                // Update transliterations for all selected segments
                                String selectedXlit = toXlits.get(latnDm);
                                if (curSelected.length() > 0) {
                                    selectedXlit = selectedXlit + " " + curSelected;
                                    toXlits.put(latnDm, selectedXlit);
                                }
                            } else {
                                if (curSelected.length() > 0) {
                                    toXlits.put(latnDm, curSelected);
                                }
                            }
                        }
                    }
                }
                if (nativeSegOut.length() > 0) {
                    selectedNative = selectedNative + nativeSegOut;
                }
                nativeOutputExt.setEnd(selectedNative.length());
                // No space is added after the last segment or after an empty native output, so
                // extents stay in line with selectedNative.
                if (i != segments.size() - 1 && segments.get(i).getOutput().get(nonEnglishDomain).getOutput().length() > 0) {
                    selectedNative = selectedNative + " ";
                }
                // Update extents for top level segment
                segments.get(i).getOutput().get(nonEnglishDomain).setExtent(new Extent(nativeOutputExt.getStart(), nativeOutputExt.getEnd()));
            } else {
                // Clear output for anything without selected SOA
                segments.get(i).getOutput().clear();
            }
        }

        // Update Top Level Final Output
        Map<TextDomain, String> finalOutput = new HashMap<>();
        for (OutputSpecification outputSpec : input.getEnglishOutputSpecifications()) {
            if (!toXlits.isEmpty() && toXlits.containsKey(outputSpec.getDomain())) {
                finalOutput.put(outputSpec.getDomain(), toXlits.get(outputSpec.getDomain()));
            } else {
                finalOutput.put(outputSpec.getDomain(), "");
            }
        }
        // Every requested English domain is in the result, with an empty string when no segment
        // gave output for it.
        finalOutput.put(nonEnglishDomain, selectedNative.trim());

        return finalOutput;
    }

    /**
     * Obtain selected segment output alternative index
     *
     * @param segment
     * @return index of selected segment output alternative
     */
    int getSelectedIndex(Segment segment) {
        // Returns the first selected alternative, or -1 when none is selected.
        int i = 0;
        int selectedIndex = -1;
        while (i < segment.getOutputAlternatives().size()) {
            if (segment.getOutputAlternatives().get(i).getSelected()) {
                selectedIndex = i;
                break;
            }
            i++;
        }
        return selectedIndex;
    }

    /**
     * Removes duplicate segment output alternatives; by default
     * all alternatives are kept
     *
     * @param outputAlts
     * @return list of unique segment output alternatives
     * @throws InternalException
     */
    public List<SegmentOutputAlternative> removeDuplicateSoa(List<SegmentOutputAlternative> outputAlts) throws InternalException {
        // Returns the same list unchanged; subclasses may remove duplicates.
        return outputAlts;
    }

    /**
     * Remove hyphens to create individual latin tokens
     *
     * @param inputString
     * @return string without hyphenated input
     */
    public String removeHyphens(String inputString) {
        StringBuilder toReturn = new StringBuilder(inputString);
        int index = 0;
        // Only '-' is replaced, one for one, so string length and offsets do not change.
        while ((index = inputString.indexOf("-", index)) > -1) {
            toReturn.setCharAt(index, ' ');
            index++;
        }
        return toReturn.toString();
    }

    /**
     * Returns the segments to update after an alternative is selected
     *
     * @param input
     * @param segmentation
     * @param targetSegIndex
     * @param selectedAltIndex
     * @return list of updated segments
     */
    public List<Segment> getUpdateSegments(InitialInput input, Segmentation segmentation,
                                           int targetSegIndex, int selectedAltIndex) {
        // By default every segment is returned for update.
        return segmentation.getSegments();
    }

    /**
     * Transforms inter results to a format that is appropriate for the language assistant
     *
     * @param interResults
     * @return list of normalized inter results
     */
    public List<TranslationResult> normalizeInterResults(List<TranslationResult> interResults) {
        // Returns the same list unchanged; subclasses may reshape the results.
        return interResults;
    }
}
