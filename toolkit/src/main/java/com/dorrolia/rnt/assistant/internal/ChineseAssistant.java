/*
 * Segments Chinese-related name input, builds translators for the segments, and assembles the
 * user's per-segment selections into final outputs. createSegments picks a segmenter by input
 * script. createTranslator and getTransliteration configure translators from
 * BasicTranslatorFactory; the latter either echoes English input or translates the name from its
 * native domain into the English output domain. updateFinalOutput joins each segment's selected
 * alternative into one native string and one string per Latin domain, and records each segment's
 * extent in the joined native string. getUpdateSegments rebuilds the segment list after a
 * selection at the current input offset; both methods mutate the same Segment objects' outputs and
 * selection flags.
 */
package com.dorrolia.rnt.assistant.internal;

import com.dorrolia.rni.match.Name;
import com.dorrolia.rnt.BasicTranslator;
import com.dorrolia.rnt.BasicTranslatorFactory;
import com.dorrolia.rnt.ITranslator;
import com.dorrolia.rnt.LanguageOfOriginResult;
import com.dorrolia.rnt.NameTranslatorInvalidOption;
import com.dorrolia.rnt.RNTException;
import com.dorrolia.rnt.TranslationResult;
import com.dorrolia.rnt.assistant.AdditionalInfo;
import com.dorrolia.rnt.assistant.DataSourceType;
import com.dorrolia.rnt.assistant.Extent;
import com.dorrolia.rnt.assistant.InitialInput;
import com.dorrolia.rnt.assistant.InternalException;
import com.dorrolia.rnt.assistant.Options;
import com.dorrolia.rnt.assistant.OutputForTextDomain;
import com.dorrolia.rnt.assistant.OutputSpecification;
import com.dorrolia.rnt.assistant.Segment;
import com.dorrolia.rnt.assistant.SegmentOutputAlternative;
import com.dorrolia.rnt.assistant.Segmentation;
import com.dorrolia.rnt.options.SegmentOption;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.TextDomain;
import com.dorrolia.util.TransliterationScheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChineseAssistant extends LanguageAssistant {

    public ChineseAssistant() {
        // no init
    }

    @Override
    public List<Segment> createSegments(InitialInput iinput)
            throws InternalException {
        // Latin-script input goes to segmentWS; any other script goes to segmentCJK, which also
        // takes the full input domain and can throw RNTException.
        if (iinput.getInputDomain().getScript() == ISO15924.Latn) {
            return segmentWS(iinput.getInputString(),
                    iinput.getLanguageOfOrigin());
        } else {
            try {
                return segmentCJK(iinput.getInputString(),
                        iinput.getInputDomain(), iinput.getLanguageOfOrigin());
            } catch (RNTException ex) {
                throw new InternalException("Failed to segment input", ex);
            }
        }
    }

    @Override
    public ITranslator createTranslator(TextDomain segmentOrigin,
        OutputSpecification target, boolean extraSearch) throws InternalException {
        try {
            BasicTranslator t = BasicTranslatorFactory.create(segmentOrigin, target.getDomain());
            // Non-English origins get segmentation switched off in the translator; English origins
            // keep the translator's own segment setting.
            if (segmentOrigin.getLanguage() != LanguageCode.ENGLISH) {
                t.setOption(new SegmentOption(false));
            }
            // The score floor and the result cap come from constants inherited from
            // LanguageAssistant.
            t.setMinimumConfidence(DEFAULT_MIN_SCORE);
            t.setMaximumResults(DEFAULT_INTER_RESULTS);
            return t;
        } catch (RNTException ex) {
            throw new InternalException("Failed to create translator", ex);
        }
    }

    @Override
    public List<TranslationResult> getTransliteration(Name extraSearchInput,
            AdditionalInfo info,
            OutputSpecification englishOutput,
            TextDomain inputDomain,
            Collection<Object> finalResAdditionInfos // Never provide extra translations for final results
            ) throws InternalException {
        //For English input and the output is not CTC, return exactly the same output as input
        if (inputDomain.getLanguage() == LanguageCode.ENGLISH && englishOutput.getDomain().getTransliterationScheme() != TransliterationScheme.CTC) {
            // This path makes no translator call: the input's extra text comes back unchanged as
            // the single result, with confidence 1.0.
            TranslationResult transOutput = new TranslationResult();
            transOutput.setTranslation(extraSearchInput.getExtra());
            transOutput.setConfidence(1.0);
            //For extra search (pivot translation), the output language is Chinese
            final LanguageOfOriginResult result = new LanguageOfOriginResult(
                    Arrays.asList(0, extraSearchInput.getExtra().length()),
                    Arrays.asList(LanguageCode.CHINESE));
            // The language-of-origin info holds the offsets 0 and the text length, e.g. 0 and 4
            // for a four-character string, with Chinese as its single language.
            transOutput.setAdditionalInformation(result);
            return Arrays.asList(transOutput);
        }

        // Every other case translates from the name's own script and language in native scheme
        // into the English output domain.
        TextDomain pivotTarget = new TextDomain(extraSearchInput.getScript(), extraSearchInput.getLanguage(), TransliterationScheme.NATIVE);
        TextDomain pivotSource = englishOutput.getDomain();
        try {
            // try-with-resources closes the translator once translate returns or throws; an
            // RNTException from creation or translation is rethrown as InternalException.
            try ( ITranslator transService = BasicTranslatorFactory.create(pivotTarget, pivotSource) ) {
                // Segmentation follows the English output's option, and at most five candidates
                // are requested.
                transService.setOption(new SegmentOption(englishOutput.getOptions().isSegment()));
                transService.setMaximumResults(5);
                return transService.translate(extraSearchInput);
            }
        } catch (RNTException ex) {
            throw new InternalException("Failed to translate", ex);
        }
    }

    /**
     * Hook that receives a translator and the output options; it does nothing here and
     * KoreanAssistant overrides it. Being package-private, only classes in this package can call
     * or override it.
     */
    void applyExtraOptions(ITranslator translator, Options options)
            throws NameTranslatorInvalidOption {
        // no options for chinese.

    }

    @Override
    public OutputForTextDomain getNoneOfTheAbove() {
        // A fixed three-character string marked as user-supplied, with no further data attached.
        return new OutputForTextDomain(DataSourceType.UserSupplied,
                "\uff1f\uff1f\uff1f", null);
    }

    @Override
    public Map<TextDomain, String> updateFinalOutput(InitialInput input, List<Segment> segList, int startIndex) {
        TextDomain targetDomain = input.getNonEnglishOutput().getDomain();
        String selectedNativeOut = "";
        Map<TextDomain, String> updatedFinalRes = new HashMap<>();
        // One Extent tracks the current segment's span in the joined native string; a fresh copy
        // of it is stored on each selected segment.
        Extent extent = new Extent();
        for (int i = 0; i < segList.size(); i++) {
            int indexSelected = getSelectedIndex(segList.get(i));
            // A negative index means the segment has no selected alternative; such a segment is
            // not joined and has its whole output map cleared.
            if (indexSelected >= 0) {
                // After the first selected segment, the next extent starts where the joined native
                // output currently ends, which is past any separator character added between
                // segments.
                if (extent.getEnd() != extent.getStart()) {
                    extent.setStart(selectedNativeOut.length());
                }
                String segNativeOut = segList.get(i).getOutput().get(targetDomain).getOutput();
                for (TextDomain latnDm : segList.get(i).getOutput().keySet()) {
                    if (latnDm.getScript() == ISO15924.Latn && segList.get(i).getOutput().get(latnDm).getOutput().length() > 0) {
                        String curSelected = segList.get(i).getOutput().get(latnDm).getOutput();
                        String space = " ";
                        // CTC parts are concatenated with no separator and other Latin schemes
                        // with one space, so parts A and B become "AB" under CTC and "A B"
                        // otherwise.
                        if (latnDm.getTransliterationScheme() == TransliterationScheme.CTC) {
                            space = "";
                        }

                        // The first Latin part of a domain is stored as it is, and later parts are
                        // appended to it.
                        if (updatedFinalRes.size() > 0 && updatedFinalRes.containsKey(latnDm)) {
                            String preSelected = updatedFinalRes.get(latnDm);
                            updatedFinalRes.put(latnDm, preSelected == null ? curSelected : preSelected + space + curSelected);
                        } else {
                            updatedFinalRes.put(latnDm, curSelected);
                        }
                    }
                }

                if (segNativeOut.length() > 0) {
                    selectedNativeOut += segNativeOut;
                }

                // The end is taken before any separator is appended, so a separator never falls
                // inside a segment's extent; with native lengths 2 and 3 joined by a separator,
                // the extents are [0,2] and [3,6] when the extent begins empty at 0.
                extent.setEnd(selectedNativeOut.length());
                // A separator is only considered when a following segment exists and this segment
                // added native text.
                if (i != segList.size() - 1) {
                    if (segList.get(i).getOutput().get(targetDomain).getOutput().length() > 0) {
                        SegmentOutputAlternative soa = segList.get(i).getOutputAlternatives().get(indexSelected);
                        int indexNext = getSelectedIndex(segList.get(i + 1));
                        SegmentOutputAlternative nextSoa = null;
                        if (indexNext >= 0) {
                            nextSoa = segList.get(i + 1).getOutputAlternatives().get(indexNext);
                        }

                        // The middle dot is added only when both this alternative and the next
                        // segment's selected alternative have an origin other than Chinese or
                        // unknown; if the next segment has no selection, nothing is added.
                        if (soa.getLangOfOrigin() != LanguageCode.CHINESE && soa.getLangOfOrigin() != LanguageCode.UNKNOWN) {
                            if (indexNext >= 0 && nextSoa.getLangOfOrigin() != LanguageCode.CHINESE && nextSoa.getLangOfOrigin() != LanguageCode.UNKNOWN) {
                                selectedNativeOut += "·";
                            }
                        }
                    }
                }
                // Each selected segment gets its own copy of the extent.
                segList.get(i).getOutput().get(targetDomain).setExtent(new Extent(extent.getStart(), extent.getEnd()));
            } else {
                segList.get(i).getOutput().clear();
            }
        }
        // trim removes surrounding whitespace only; the joined native text is stored under the
        // non-English target domain.
        updatedFinalRes.put(targetDomain, selectedNativeOut.trim());
        return updatedFinalRes;
    }

    @Override
    public List<Segment> getUpdateSegments(InitialInput input, Segmentation seg,
            int curSegIndex, int curOutAltIndex) {
        // Re-segmentation applies only to non-Latin input whose origin is Chinese or unknown, and
        // only when both a segment and an alternative are chosen; otherwise the current segments
        // are returned unchanged.
        if (input.getInputDomain().getScript() != ISO15924.Latn && (input.getLanguageOfOrigin() == LanguageCode.CHINESE || input.getLanguageOfOrigin() == LanguageCode.UNKNOWN)) {
            if (curSegIndex >= 0 && curOutAltIndex >= 0) {
                // A fresh segmentation of the whole input serves as the reference for segments at
                // and after the current offset; InternalException from it passes straight out, so
                // it is unchecked.
                List<Segment> init_allSegs = createSegments(input);
                List<Segment> updateSegs = new ArrayList<>();
                List<Segment> cur_allSegs = seg.getSegments();
                for (int i = 0; i < cur_allSegs.size(); i++) {
                    // Segments that start before the current input offset are kept as they are.
                    if (cur_allSegs.get(i).getExtentOfInputString().getStart() < seg.getCurrentInputOffset()) {
                        updateSegs.add(cur_allSegs.get(i));
                    } else if (cur_allSegs.get(i).getExtentOfInputString().getStart() == seg.getCurrentInputOffset()) {
                        // When the current segment starts at the offset, it is kept and each
                        // following segment is reset to an empty output map with every alternative
                        // deselected. The inner loop leaves i at the last index, so the outer loop
                        // then ends.
                        if (i == curSegIndex) {
                            updateSegs.add(cur_allSegs.get(i));
                            for (; i < cur_allSegs.size() - 1; i++) {
                                Segment cur = cur_allSegs.get(i + 1);
                                Map<TextDomain, OutputForTextDomain> newOut = new HashMap<>();
                                cur.setOutput(newOut);
                                for (SegmentOutputAlternative soa : cur.getOutputAlternatives()) {
                                    soa.setSelected(false);
                                }
                                updateSegs.add(cur);
                            }
                        } else {
                            // Any other segment at the offset is checked against the fresh
                            // segmentation: it is reset and kept only if a fresh segment starting
                            // at the same place has a different extent, and dropped otherwise.
                            for (Segment init_seg : init_allSegs) {
                                if (init_seg.getExtentOfInputString().getStart() == cur_allSegs.get(i).getExtentOfInputString().getStart()) {
                                    if (!init_seg.getExtentOfInputString().equals(cur_allSegs.get(i).getExtentOfInputString())) {
                                        Segment cur = cur_allSegs.get(i);
                                        Map<TextDomain, OutputForTextDomain> newOut = new HashMap<>();
                                        cur.setOutput(newOut);
                                        for (SegmentOutputAlternative soa : cur.getOutputAlternatives()) {
                                            soa.setSelected(false);
                                        }
                                        updateSegs.add(cur);
                                    }
                                }
                            }
                        }
                    } else {
                        // At the first segment past the offset, the rest of the list is replaced
                        // by every fresh segment that starts after the offset, and the scan stops.
                        for (Segment init_seg : init_allSegs) {
                            if (init_seg.getExtentOfInputString().getStart() > seg.getCurrentInputOffset()) {
                                updateSegs.add(init_seg);
                            }
                        }
                        break;
                    }
                }
                return updateSegs;
            } else {
                return seg.getSegments();
            }
        } else {
            return seg.getSegments();
        }
    }

}
