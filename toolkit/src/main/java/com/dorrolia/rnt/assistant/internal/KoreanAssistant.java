/*
 * Korean variant of the Chinese assistant: it keeps the inherited segmentation, placeholder and
 * re-segmentation logic, but changes how translators are set up and how selected segments are
 * joined. getTransliteration always translates through the English output domain and passes its
 * translator to applyExtraOptions, which adds a South Korean geography option when the output
 * options ask for it. createTranslator adds a GM threshold to the inherited settings.
 * updateFinalOutput joins native segments with spaces, except between two Korean-origin
 * selections.
 */
package com.dorrolia.rnt.assistant.internal;

import com.dorrolia.rni.match.Name;
import com.dorrolia.rnt.BasicTranslator;
import com.dorrolia.rnt.BasicTranslatorFactory;
import com.dorrolia.rnt.ITranslator;
import com.dorrolia.rnt.NameTranslatorInvalidOption;
import com.dorrolia.rnt.RNTException;
import com.dorrolia.rnt.TranslationResult;
import com.dorrolia.rnt.assistant.AdditionalInfo;
import com.dorrolia.rnt.assistant.Extent;
import com.dorrolia.rnt.assistant.InitialInput;
import com.dorrolia.rnt.assistant.InternalException;
import com.dorrolia.rnt.assistant.Options;
import com.dorrolia.rnt.assistant.OutputForTextDomain;
import com.dorrolia.rnt.assistant.OutputSpecification;
import com.dorrolia.rnt.assistant.Segment;
import com.dorrolia.rnt.assistant.SegmentOutputAlternative;
import com.dorrolia.rnt.options.KorGeographyEnum;
import com.dorrolia.rnt.options.KorGeographyOption;
import com.dorrolia.rnt.options.SegmentOption;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.TextDomain;
import com.dorrolia.util.TransliterationScheme;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KoreanAssistant extends ChineseAssistant {
    public KoreanAssistant() {
        // no init
    }

    @Override
    public List<TranslationResult> getTransliteration(Name extraSearchInput,
            AdditionalInfo info,
            OutputSpecification englishOutput,
            TextDomain inputDomain,
            Collection<Object> unusedFinalResAdditionInfos
            ) throws InternalException {
        // This override has no English-input shortcut: each call translates from the name's native
        // domain into the English output domain.
        TextDomain pivotTarget = new TextDomain(extraSearchInput.getScript(), extraSearchInput.getLanguage(), TransliterationScheme.NATIVE);
        TextDomain pivotSource = englishOutput.getDomain();

        try {
            try ( ITranslator transService = BasicTranslatorFactory.create(pivotTarget, pivotSource) ) {

                transService.setOption(new SegmentOption(englishOutput.getOptions().isSegment()));
                // Only the single best candidate is requested, and the options are applied before
                // translate is called.
                transService.setMaximumResults(1);
                applyExtraOptions(transService, englishOutput.getOptions());

                return transService.translate(extraSearchInput);

            } 
        } catch (RNTException ex) {
            throw new InternalException("Failed to translate", ex);
        }
    }

    @Override
    void applyExtraOptions(ITranslator translator, Options options)
            throws NameTranslatorInvalidOption {
        // Only the South Korean flag is mapped; when it is off, the translator keeps its default
        // geography setting.
        if (options.isGeographySouthKorean()) {
            translator.setOption(new KorGeographyOption(
                    KorGeographyEnum.SOUTHKOREAN));
        }
    }

    @Override
    public ITranslator createTranslator(TextDomain segmentOrigin,
        OutputSpecification target, boolean extraSearch) throws InternalException {
        try {
            BasicTranslator t = BasicTranslatorFactory.create(segmentOrigin, target.getDomain());
            if (segmentOrigin.getLanguage() != LanguageCode.ENGLISH) {
                t.setOption(new SegmentOption(false));
            }
            t.setMinimumConfidence(DEFAULT_MIN_SCORE);
            t.setMaximumResults(DEFAULT_INTER_RESULTS);
            // These are the parent's translator settings plus the GM score threshold constant.
            t.setGmThreshold(DEFAULT_GM_SCORE);
            return t;
        } catch (RNTException ex) {
            throw new InternalException("Failed to create translator", ex);
        }
    }

    @Override
    public Map<TextDomain, String> updateFinalOutput(InitialInput input, List<Segment> segList, int startIndex) {
        TextDomain targetDomain = input.getNonEnglishOutput().getDomain();
        String selectedNativeOut = "";
        Map<TextDomain, String> updatedFinalRes = new HashMap<>();
        Extent extent = new Extent();
        for (int i = 0; i < segList.size(); i++) {
            int indexSelected = getSelectedIndex(segList.get(i));
            if (indexSelected >= 0) {
                // After the first selected segment, the next extent starts where the joined native
                // output currently ends, which is past any space added between segments.
                if (extent.getEnd() != extent.getStart()) {
                    extent.setStart(selectedNativeOut.length());
                }
                String segNativeOut = segList.get(i).getOutput().get(targetDomain).getOutput();
                for (TextDomain latnDm : segList.get(i).getOutput().keySet()) {
                    if (latnDm.getScript() == ISO15924.Latn && segList.get(i).getOutput().get(latnDm).getOutput().length() > 0) {
                        String curSelected = segList.get(i).getOutput().get(latnDm).getOutput();
                        // Latin parts of every domain are joined with one space, with no CTC
                        // exception as in the parent.
                        if (updatedFinalRes.size() > 0 && updatedFinalRes.containsKey(latnDm)) {
                            String preSelected = updatedFinalRes.get(latnDm);
                            updatedFinalRes.put(latnDm, preSelected == null ? curSelected : preSelected + " " + curSelected);
                        } else {
                            updatedFinalRes.put(latnDm, curSelected);
                        }
                    }
                }

                if (segNativeOut.length() > 0) {
                    selectedNativeOut += segNativeOut;
                }

                // The end is taken before the space separator, so the space stays outside the
                // extent; native lengths 2 and 2 give [0,2] and [3,5] when the extent begins empty
                // at 0.
                extent.setEnd(selectedNativeOut.length());
                if (i != segList.size() - 1) {
                    if (segList.get(i).getOutput().get(targetDomain).getOutput().length() > 0) {
                        SegmentOutputAlternative soa = segList.get(i).getOutputAlternatives().get(indexSelected);

                        int indexNext = getSelectedIndex(segList.get(i + 1));
                        SegmentOutputAlternative nextSoa = null;
                        if (indexNext >= 0) {
                            nextSoa = segList.get(i + 1).getOutputAlternatives().get(indexNext);
                        }
                        // A space is added unless both this and the next selected alternative are
                        // of Korean origin. When the next segment has no selection, the indexNext
                        // test short-circuits before the null nextSoa is read, and a space is
                        // added.
                        if (soa.getLangOfOrigin() != LanguageCode.KOREAN || indexNext < 0 || nextSoa.getLangOfOrigin() != LanguageCode.KOREAN) {
                            selectedNativeOut += " ";
                        }
                    }
                }
                segList.get(i).getOutput().get(targetDomain).setExtent(new Extent(extent.getStart(), extent.getEnd()));
            } else {
                // Segments with no selection lose all their outputs, Latin and native alike.
                segList.get(i).getOutput().clear();
            }
        }
        // trim drops the trailing space that is left when the last selected segment is followed
        // only by unselected segments.
        updatedFinalRes.put(targetDomain, selectedNativeOut.trim());
        return updatedFinalRes;
    }

}
