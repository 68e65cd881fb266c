package com.dorrolia.rnt.assistant.internal;

import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameBuilder;
import com.dorrolia.rnt.BasicTranslator;
import com.dorrolia.rnt.BasicTranslatorFactory;
import com.dorrolia.rnt.ITranslator;
import com.dorrolia.rnt.NameTranslatorInvalidOption;
import com.dorrolia.rnt.NonDictionaryTokenResult;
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
import com.dorrolia.rnt.options.AlOption;
import com.dorrolia.rnt.options.CompleteOrthographyOption;
import com.dorrolia.rnt.options.NormalizeOption;
import com.dorrolia.rnt.options.RegionEnum;
import com.dorrolia.rnt.options.RegionOption;
import com.dorrolia.rnt.options.VariantSpellingOption;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.NEConstants;
import com.dorrolia.util.TextDomain;
import com.dorrolia.util.TransliterationScheme;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Assistant used for Pushto
 */

public class PushtoAssistant extends ArabicAssistant {

    /**
     * Creates translator using the BASIS_DIA transliteration scheme for the target domain
     *
     * @param source
     * @param target
     * @return translator
     * @throws InternalException
     */
    @Override
    public ITranslator createTranslator(TextDomain source, OutputSpecification target, boolean isPendingAl) throws InternalException {
        // The target keeps the requested script and language but always uses the BASIS_DIA scheme.
        try {
            TextDomain targetDomain = new TextDomain(target.getDomain().getScript(),
                    target.getDomain().getLanguage(),
                    TransliterationScheme.BASIS_DIA);
            BasicTranslator translator = BasicTranslatorFactory.create(source, targetDomain);
            if (source.getScript() == ISO15924.Arab) {
                applyToArabOptions(translator, target.getOptions());
            }
            if (source.getScript() == ISO15924.Latn) {
                // The AL option is set only for Latin-script sources.
                translator.setOption(new AlOption(isPendingAl));
            }
            translator.setMinimumConfidence(DEFAULT_MIN_SCORE);
            translator.setMaximumResults(DEFAULT_INTER_RESULTS);
            translator.setGmThreshold(DEFAULT_GM_SCORE);
            return translator;
        } catch (RNTException rnte) {
            throw new InternalException("Failed to create translator", rnte);
        }
    }

    /**
     * Get transliterated results for the given name
     * Sets an ezafe gloss when a result ends in "-e"
     *
     * @param interName
     * @param additionalInfo
     * @param englishOutput
     * @param inputDomain
     * @param interResultAdditionInfo
     * @return list of results + includes gloss information
     * @throws InternalException
     */
    @Override
    public List<TranslationResult> getTransliteration(Name interName, AdditionalInfo additionalInfo,
                                                      OutputSpecification englishOutput, TextDomain inputDomain,
                                                      Collection<Object> interResultAdditionInfo) throws InternalException {
        TextDomain source = new TextDomain(interName.getScript(), interName.getLanguage(), TransliterationScheme.NATIVE);
        TextDomain target = englishOutput.getDomain();
        try (ITranslator translator = BasicTranslatorFactory.create(source, target)) {
            if (source.getScript() == ISO15924.Arab) {
                applyToEngOptions(translator, englishOutput.getOptions());
            }
            // One extra result is requested, so a second, ezafe-bearing result can be kept.
            translator.setMaximumResults(DEFAULT_XLIT_RESULTS + 1);
            // Arabic question marks are appended as a sentinel token and removed from each result
            // below.
            String questionMarks = "؟؟؟";
            interName.setData(interName.getData() + " " + questionMarks);
            List<TranslationResult> toReturn = translator.translate(interName);
            boolean isEzafe = false;
            for (TranslationResult result : toReturn) {
                String translation = result.getTranslation();
                if (translation.endsWith(questionMarks)) {
                    NonDictionaryTokenResult ndtr = result.getAdditionalInformation(NonDictionaryTokenResult.class);
                    if (ndtr != null && ndtr.getIndices().contains(translation.lastIndexOf(questionMarks))) {
                        List<Integer> curIndices = ndtr.getIndices();
                        // Drops the last start/end index pair, which belongs to the sentinel
                        // token, and lowers the token count by one.
                        NonDictionaryTokenResult newNdtr = new NonDictionaryTokenResult(curIndices.subList(0, curIndices.size() - 2), ndtr.getNumTokens() - 1);
                        result.setAdditionalInformation(newNdtr);
                    }
                }
                String realTranslation = translation.replace(questionMarks, "").trim();
                // A result ending in "-e" marks an ezafe, sets the gloss, and keeps all results.
                if (realTranslation.endsWith("-e")) {
                    additionalInfo.setGloss("/ezafe");
                    isEzafe = true;
                }
                result.setTranslation(realTranslation);
            }
            // Without an ezafe, only the best result is kept.
            if (!isEzafe && toReturn.size() > 1) {
                toReturn.subList(1, toReturn.size()).clear();
            }
            return toReturn;
        } catch (RNTException rnte) {
            throw new InternalException("Failed to translate", rnte);
        }
    }

    /**
     * Applies options to Arabic translator if source script is Arabic
     * also applies complete orthography and normalization options
     *
     * @param translator
     * @param options
     * @throws NameTranslatorInvalidOption
     */
    void applyToArabOptions(ITranslator translator, Options options) throws NameTranslatorInvalidOption {
        translator.setOption(new CompleteOrthographyOption(options.isOrthography()));
        translator.setOption(new NormalizeOption(options.isNormalize()));
    }

    /**
     * Applies region and variant spelling options to the translator producing English output
     *
     * @param translator
     * @param options
     * @throws NameTranslatorInvalidOption
     */
    void applyToEngOptions(ITranslator translator, Options options) throws NameTranslatorInvalidOption {
        if (options.isRegionNorth()) {
            translator.setOption(new RegionOption(RegionEnum.NORTH));
        }
        translator.setOption(new VariantSpellingOption(options.isVariantSpelling()));
    }

    /**
     * Updated top level extents and values
     *
     * @param input
     * @param segments
     * @param targetSeg
     * @return Map of output domain to final output value
     */
    @Override
    public Map<TextDomain, String> updateFinalOutput(InitialInput input, List<Segment> segments, int targetSeg) {
        // Latin input is treated as the FOLK scheme, and all other input as NATIVE.
        TextDomain inputDomain = new TextDomain(input.getInputDomain().getScript(), input.getInputDomain().getLanguage(),
                input.getInputDomain().getScript() == ISO15924.Latn ? TransliterationScheme.FOLK : TransliterationScheme.NATIVE);
        TextDomain nonEnglishDomain = input.getNonEnglishOutput().getDomain();
        String selectedNative = "";
        String selectedXlit = "";
        Extent nativeOutputExt = new Extent();
        Map<TextDomain, String> toXlits = new HashMap<>();
        int numSelectedSegs = 0;
        boolean useSegOutput = true;

        // Loop through segments to get extents/outputs for all segments
        for (int i = 0; i < segments.size(); i++) {
            int indexSelected = getSelectedIndex(segments.get(i));
            if (indexSelected >= 0) {
                numSelectedSegs++;
                if (nativeOutputExt.getEnd() != nativeOutputExt.getStart()) {
                    nativeOutputExt.setStart(nativeOutputExt.getEnd() + 1);
                }
                String nativeSegOut = segments.get(i).getOutput().get(nonEnglishDomain).getOutput();
                for (TextDomain latnDm : segments.get(i).getOutput().keySet()) {
                    if (latnDm.getScript() == ISO15924.Latn) {
                        if (segments.get(i).getOutput().get(latnDm).getOutput().length() > 0) {
                            String curSelected = segments.get(i).getOutput().get(latnDm).getOutput();
                            // If any selected Latin output has several words, per-segment output
                            // is not used.
                            if (curSelected.trim().split(" ").length > 1) {
                                useSegOutput = false;
                            }
                            // Collect native output of the selected segments per Latin domain
                            String toXlit = "";
                            if (toXlits.size() > 0) {
                                if (toXlits.containsKey(latnDm)) {
                                    // Update transliterations for all selected segments
                                    String preSelected = toXlits.get(latnDm);
                                    // The native text is collected per Latin domain, and the
                                    // joined native string is transliterated again below.
                                    toXlit = preSelected == null ? nativeSegOut : preSelected + " " + nativeSegOut;
                                    toXlits.put(latnDm, toXlit);
                                } else {
                                    toXlits.put(latnDm, nativeSegOut);
                                }
                            } else {
                                toXlits.put(latnDm, nativeSegOut);
                            }
                        }
                    }
                }
                if (nativeSegOut.length() > 0) {
                    selectedNative = selectedNative + nativeSegOut;
                }
                nativeOutputExt.setEnd(selectedNative.length());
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
        // Opaque flags are taken from the previous segment when one exists.
        AdditionalInfo ai = new AdditionalInfo("", "", segments.get(targetSeg).getOpaqueData(),
                targetSeg > 0 ? segments.get(targetSeg - 1).getOpaqueFlags() : 0);
        for (OutputSpecification outputSpec : input.getEnglishOutputSpecifications()) {
            TextDomain latnDm = outputSpec.getDomain();
            selectedXlit = "";
            if (toXlits.get(outputSpec.getDomain()) != null) {
                // Only output domains with collected native text are transliterated.
                Name finalName = NameBuilder.data(toXlits.get(outputSpec.getDomain()).trim())
                        .script(nonEnglishDomain.getScript())
                        .language(nonEnglishDomain.getLanguage())
                        .entityType(NEConstants.NE_TYPE_PERSON)
                        .languageOfOrigin(segments.get(targetSeg).getLanguageOfOrigin())
                        .build();
                List<TranslationResult> englishResults = getTransliteration(finalName,
                        ai,
                        outputSpec, inputDomain, null);
                if (englishResults.size() > 0) {
                    selectedXlit = englishResults.get(0).getTranslation();
                }
            }
            // Example: two selected segments and "ali reza" give 2 tokens, so per-segment output
            // is used. Otherwise the single transliteration of the whole name is used.
            // selectedXlit is empty when nothing is computed for this output specification.
            int numXlitTokens = selectedXlit.trim().split(" ").length;
            // Update based on segmentation from native side
            if (numXlitTokens == numSelectedSegs && useSegOutput) {
                finalOutput.put(latnDm, updateFinalOutputBySegment(segments, latnDm));
            } else {
                finalOutput.put(outputSpec.getDomain(), selectedXlit.trim());
            }
        }
        finalOutput.put(nonEnglishDomain, selectedNative.trim());
        return finalOutput;
    }

    /**
     * Removes duplicate segment output alternatives to prevent possibility of same
     * output showing up for same segment (for English output)
     *
     * @param outputAlts
     * @return list of unique segment output alternatives
     * @throws InternalException
     */
    @Override
    public List<SegmentOutputAlternative> removeDuplicateSoa(List<SegmentOutputAlternative> outputAlts) throws InternalException {
        List<SegmentOutputAlternative> tmpAlts = new ArrayList<>();
        Set<String> existingXlits = new HashSet<>();
        for (SegmentOutputAlternative soa : outputAlts) {
            for (TextDomain latnDm : soa.getOutput().keySet()) {
                if (latnDm.getScript() == ISO15924.Latn) {
                    String xlit = soa.getOutput().get(latnDm).getOutput();
                    // Duplicates are judged by each Latin domain's text. An alternative with
                    // several distinct Latin outputs is added only once.
                    if (!existingXlits.isEmpty() && existingXlits.contains(xlit)) {
                        continue;
                    }
                    if (tmpAlts.isEmpty() || tmpAlts.get(tmpAlts.size() - 1) != soa) {
                        tmpAlts.add(soa);
                    }
                    existingXlits.add(xlit);
                }
            }
        }

        return tmpAlts;
    }
}
