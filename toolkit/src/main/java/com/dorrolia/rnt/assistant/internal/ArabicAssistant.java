package com.dorrolia.rnt.assistant.internal;

import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameBuilder;
import com.dorrolia.rnt.BasicTranslator;
import com.dorrolia.rnt.BasicTranslatorFactory;
import com.dorrolia.rnt.ITranslator;
import com.dorrolia.rnt.LanguageOfOriginResult;
import com.dorrolia.rnt.NameTranslatorInvalidOption;
import com.dorrolia.rnt.NonDictionaryTokenResult;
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
import com.dorrolia.rnt.options.AlOption;
import com.dorrolia.rnt.options.CompleteOrthographyOption;
import com.dorrolia.rnt.options.MinimizeOrthographyOption;
import com.dorrolia.rnt.options.NormalizeOption;
import com.dorrolia.rnt.options.StatisticalMethodsOption;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;
import com.dorrolia.util.TextDomain;
import com.dorrolia.util.TransliterationScheme;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An implementation of {@link LanguageAssistant} that has specific logic for transliterating Arabic.
 */
public class ArabicAssistant extends LanguageAssistant {

    private int opaqueFlags;

    /**
     * Replaces hyphens with spaces, except those that follow an Arabic article prefix.
     */
    @Override
    public String removeHyphens(String inputString) {
        StringBuilder toReturn = new StringBuilder(inputString);
        int lastHyphen = 0;

        // Each pass moves one past the hyphen just found, so the loop always ends; the builder is
        // edited in place and keeps the input's length, so indexes from inputString still line up
        // with it.
        while ((lastHyphen = inputString.indexOf("-", lastHyphen)) > -1) {
            // if there is an article prefix skip it
            if (lastHyphen < 2 || !isArticlePrefix(inputString, lastHyphen)) {
                toReturn.setCharAt(lastHyphen, ' ');
                lastHyphen++;
            } else {
                lastHyphen++;
            }
        }
        return toReturn.toString();
    }

    /**
     * Precondition: lastHyphen >= 2, which removeHyphens ensures. Case is ignored. For example,
     * "al-Rashid" (hyphen at 2, "a" then "l") and "ash-shams" (hyphen at 3, "a", then "sh"
     * repeated as "sh") are both treated as article prefixes.
     */
    boolean isArticlePrefix(String string, int lastHyphen) {

        // if there aren't enough characters skip it
        if (string.length() - lastHyphen < 2) {
            return false;
        }

        char[] array = string.toLowerCase().toCharArray();
        // a|e followed by two characters that are repeated right after the hyphen
        if (lastHyphen >= 3 && string.length() >= 6 && lastHyphen + 2 < array.length
                && ((array[lastHyphen - 3] == 'a') || (array[lastHyphen - 3] == 'e'))
                && array[lastHyphen - 1] == array[lastHyphen + 2] && (array[lastHyphen - 2] == array[lastHyphen + 1])) {
            return true;
        }
        // a|e followed by 'l' or by the character that follows the hyphen
        return ((array[lastHyphen - 2] == 'a') || (array[lastHyphen - 2] == 'e'))
                && ((array[lastHyphen - 1] == 'l') || (array[lastHyphen - 1] == array[lastHyphen + 1]));
    }

    /**
     * The English output requires extra processing when Arabic names are involved.
     * This class overrides the default translator creation to allow for lower confidence
     * results and Arabic output name transliteration.
     */
    @Override
    public ITranslator createTranslator(TextDomain source,
            OutputSpecification target, boolean isPendingAl) throws InternalException {
        BasicTranslator translator = null;
        try {

            // Options are set on the concrete BasicTranslator; a failure to create it or to set an
            // option becomes an InternalException.
            translator = BasicTranslatorFactory.create(source, target.getDomain());

            // Arabic-script input follows the caller's orthography and normalization choices, and
            // statistical methods are always on.
            if (source.getScript() == ISO15924.Arab) {
                translator.setOption(new CompleteOrthographyOption(target.getOptions().isOrthography()));
                translator.setOption(new NormalizeOption(target.getOptions().isNormalize()));
                translator.setOption(new StatisticalMethodsOption(true));
            }

            // Only the Latin-to-Arabic direction takes the pending article flag, and only it gets
            // the very low GM threshold.
            if (source.getScript() == ISO15924.Latn && target.getDomain().getScript() == ISO15924.Arab) {
                translator.setOption(new AlOption(isPendingAl));
                translator.setOption(new StatisticalMethodsOption(true));
                // low threshold for Arabic output
                translator.setGmThreshold(DEFAULT_GM_SCORE);
            }

            // low minimum confidence so that more candidates are kept
            translator.setMinimumConfidence(DEFAULT_MIN_SCORE);
            // Up to 15 candidates are kept here, while getTransliteration asks for only 1.
            translator.setMaximumResults(DEFAULT_INTER_RESULTS);
        } catch (NameTranslatorInvalidOption e) {
            throw new InternalException("NameTranslatorInvalidOption: " + e.getMessage(), e);
        } catch (RNTException e) {
            throw new InternalException("Failed to create translator", e);
        }
        return translator;
    }


    /**
     * The part-of-speech values "Person title", "Initial" and "Foreign name" skip the translator
     * and return the gloss itself, with confidence 1.0.
     */
    @Override
    public List<TranslationResult> getTransliteration(Name interName, AdditionalInfo additionalInfo,
            OutputSpecification englishOutput, TextDomain inputDomain,
            Collection<Object> interResultAdditionInfo) throws InternalException {

        String gloss = additionalInfo.getGloss();
        // do simple fast stuff as a one-off
        if (additionalInfo.getPos().equals("Person title")) {
            // parse the name out of a title gloss
            String result = "";

            // Only the first title containing "^" is used, because of the break. If no title has
            // one, result stays "".
            for (String title : gloss.split("/")) {
                //see if we have an ^
                int caratIndex = title.indexOf("^");
                if (caratIndex > -1) {
                    //find the escape character
                    int escapedIndex = title.indexOf("\\", caratIndex);
                    if (escapedIndex > -1) {
                        //the stem would be from the carat on to the escape character
                        result = title.substring(caratIndex + 1, escapedIndex);
                    } else {
                        // do we have a parens?
                        int parensIndex = title.indexOf('(');
                        // Everything before the first parenthesis is used, trimmed.
                        if (parensIndex > -1) { // get everything before the parens
                            result = title.substring(0, parensIndex).trim();
                        } else {
                            //get everything to the carat
                            result = title.substring(0, caratIndex).trim();
                        }
                    }
                    break;
                }
            }
            return createGlossResult(result, interResultAdditionInfo);
        } else if (additionalInfo.getPos().equals("Initial")) {
            //The initial is known, just pull out the correct initial
            String result = gloss;
            // is it \-escaped?
            int escapeNdx = gloss.indexOf("\\");
            // Anything from the first backslash onward is dropped.
            if (escapeNdx > -1) {
                result = gloss.substring(0, escapeNdx);
            }
            return createGlossResult(result, interResultAdditionInfo);
        } else if (additionalInfo.getPos().equals("Foreign name")) {
            //We know the gloss for this foreign name, just use as the translation.
            return createGlossResult(gloss, interResultAdditionInfo);
        }

        // Names are always read in the native scheme of their own script and language.
        TextDomain source = new TextDomain(interName.getScript(), interName.getLanguage(),
                TransliterationScheme.NATIVE);
        TextDomain target = englishOutput.getDomain();

        try (ITranslator translator = BasicTranslatorFactory.create(source, target)) {
            translator.setOption(new StatisticalMethodsOption(true));
            translator.setOption(new CompleteOrthographyOption(englishOutput.getOptions().isOrthography()));
            translator.setOption(new NormalizeOption(englishOutput.getOptions().isNormalize()));
            translator.setMaximumResults(DEFAULT_XLIT_RESULTS);
            List<TranslationResult> toReturn = translator.translate(interName);

            // strip a leading "O" from BASIS transliterations
            for (TranslationResult result : toReturn) {
                // The leading "O" is removed only when the target scheme is BASIS; other schemes
                // keep it.
                if (target.getTransliterationScheme() == TransliterationScheme.BASIS
                        && result.getTranslation().startsWith("O")) {
                    // The translation is changed in place, inside the list that is returned.
                    result.setTranslation(result.getTranslation().substring(1));
                }
            }
            return toReturn;
        } catch (RNTException e) {
            throw new InternalException("Failed to translate", e);
        }
    }

    /**
     * <p>
     * Creates a results list structure from a gloss string.
     * </p>
     *
     * @param outputString
     *            gloss
     * @param interResultAdditionInfo
     *            additional info from the initial results
     * @return list of translation results
     */
    List<TranslationResult> createGlossResult(String outputString,
            Collection<Object> interResultAdditionInfo) {
        // put the result in translation
        TranslationResult trResult = new TranslationResult();
        // enforce case
        trResult.setTranslation(outputString.isEmpty() ? outputString
                : outputString.substring(0, 1).toUpperCase() + outputString.substring(1));
        // enforce confidence so we don't "correct"
        trResult.setConfidence(1.0);

        // enforce LOO
        trResult.setAdditionalInformation(new LanguageOfOriginResult(
                Arrays.asList(0, outputString.length()),
                Arrays.asList(LanguageCode.ENGLISH)));

        // add back any additional info from the initial results
        for (Object o : interResultAdditionInfo) {
            // Of the extra information from the first results, only non-dictionary token results
            // are carried over.
            if (o instanceof NonDictionaryTokenResult) {
                trResult.setAdditionalInformation(o);
            }
        }

        return Arrays.asList(trResult);
    }

    @Override
    public Map<TextDomain, String> updateFinalOutput(InitialInput input,
            List<Segment> segments, int targetSeg) {

        // Latin input is read in the FOLK scheme and every other script in NATIVE.
        TextDomain inputDomain = new TextDomain(input.getInputDomain().getScript(), input.getInputDomain().getLanguage(),
                input.getInputDomain().getScript() == ISO15924.Latn ? TransliterationScheme.FOLK :
                    TransliterationScheme.NATIVE);
        TextDomain nonEnglishDomain = input.getNonEnglishOutput().getDomain();

        // we could use the stringbuilder.  Finding the index of is difficult though
        String selectedNative = "";
        String selectedXlit = "";
        Extent nativeOutputExt = new Extent();
        Map<TextDomain, String> toXlits = new HashMap<>();
        int numSelectedSegs = 0;
        // This becomes false as soon as any selected Latin output has more than one token.
        // Per-segment joining then cannot line up with the tokens.
        boolean useSegOutput = true; //this is used to determine whether to search or use segment original output

        // First build the native text that will be used for translit and add first part of update map
        for (int i = 0; i < segments.size(); i++) {
            // is something selected?
            int indexSelected = getSelectedIndex(segments.get(i));
            // A negative index means nothing is selected; that segment's outputs are cleared
            // further down.
            if (indexSelected >= 0) {
                numSelectedSegs++;
                // are we not the first
                if (nativeOutputExt.getEnd() != nativeOutputExt.getStart()) {
                    // The +1 skips the space added after the previous segment. For example, with
                    // "abc" then "de", the extents are 0..3 and then 4..6 in "abc de".
                    nativeOutputExt.setStart(nativeOutputExt.getEnd() + 1);
                }

                String nativeSegOut = segments.get(i).getOutput().get(nonEnglishDomain).getOutput();

                for (TextDomain latnDm : segments.get(i).getOutput().keySet()) {
                    DataSourceType dst = segments.get(i).getOutput().get(latnDm).getDataSource();

                    if (latnDm.getScript() == ISO15924.Latn
                            && segments.get(i).getOutput().get(latnDm).getOutput().length() > 0) {
                        String curSelected = segments.get(i).getOutput().get(latnDm).getOutput();
                        if (curSelected.trim().split(" ").length > 1)  {
                            useSegOutput = false;
                        }
                        String toXlit = "";
                        if (toXlits.size() > 0 && toXlits.containsKey(latnDm)) {
                            String preSelected = toXlits.get(latnDm);

                            String appendNativeSeg = nativeSegOut;
                            // Humanly attested or user-supplied segments use their chosen Latin
                            // output as-is. Statistically inferred ones use the native text with
                            // vowels removed, or the native text if that fails.
                            if (dst == DataSourceType.HumanlyAttested || dst == DataSourceType.UserSupplied) {
                                appendNativeSeg = curSelected;
                            } else if (dst == DataSourceType.StatisticallyInferred) {
                                try {
                                    appendNativeSeg = unvocalizeString(nativeSegOut);
                                } catch (Exception ignore) { }
                            }

                            // Later segments are joined to the text already stored for the same
                            // Latin domain with one space.
                            toXlit = (preSelected == null) ? appendNativeSeg : preSelected + " " + appendNativeSeg;
                            toXlits.put(latnDm, toXlit);
                        } else {
                            if (dst == DataSourceType.HumanlyAttested || dst == DataSourceType.UserSupplied) {
                                toXlits.put(latnDm, curSelected);
                            } else if (dst == DataSourceType.StatisticallyInferred) {
                                // let's unvocalize
                                try {
                                    String unVocNativeSetOut = unvocalizeString(nativeSegOut);
                                    toXlits.put(latnDm, unVocNativeSetOut);
                                } catch (Exception ex) {
                                    // If unvocalizing fails, the native text is used as it is.
                                    toXlits.put(latnDm, nativeSegOut); //nothing else we can do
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
                // The end is set before the separating space is added, so the space lies outside
                // this segment's extent.
                nativeOutputExt.setEnd(selectedNative.length());
                // ok, are we the last?
                if (i != segments.size() - 1
                        && (segments.get(i).getOutput().get(nonEnglishDomain).getOutput().length() > 0)) {
                    // well, append a space if we have output
                    selectedNative = selectedNative + " ";
                }
                // either way we set the native extent
                segments.get(i).getOutput().get(nonEnglishDomain).setExtent(new Extent(nativeOutputExt.getStart(), nativeOutputExt.getEnd()));
            } else {
                // nothing selected, clear the segment output
                segments.get(i).getOutput().clear();
            }
        }

        // second part of update map
        Map<TextDomain, String> finalOutput = new HashMap<>();

        // The opaque flags come from the segment before targetSeg when one exists; otherwise
        // they are 0.
        AdditionalInfo ai = new AdditionalInfo("", "", segments.get(targetSeg).getOpaqueData(),
                targetSeg > 0 ? segments.get(targetSeg - 1).getOpaqueFlags() : 0);
        for (OutputSpecification outputSpec : input.getEnglishOutputSpecifications()) {

            TextDomain latnDm = outputSpec.getDomain();
            selectedXlit = "";
            if (toXlits.get(latnDm) != null) { //we will use this map to update xlit

                // get the translation result LoO, preferring the selected alternative
                LanguageCode translationResultLanguageOfOrigin = segments.get(targetSeg).getLanguageOfOrigin();
                for (SegmentOutputAlternative soa : segments.get(targetSeg).getOutputAlternatives()) {
                    // The selected alternative's language of origin replaces the segment's own.
                    if (soa.getSelected()) {
                        translationResultLanguageOfOrigin = soa.getLangOfOrigin();
                        break;
                    }
                }


                // don't forget to add user input for language of origin
                Name finalName = NameBuilder.data(toXlits.get(latnDm).trim())
                        .script(nonEnglishDomain.getScript())
                        .language(nonEnglishDomain.getLanguage())
                        .entityType(NEConstants.NE_TYPE_PERSON)
                        // user supplied LoO wins over the translation result LoO
                        .languageOfOrigin(input.getLanguageOfOrigin()
                                == LanguageCode.UNKNOWN ? translationResultLanguageOfOrigin
                                : input.getLanguageOfOrigin()).build();

                // A null collection is passed here. The AdditionalInfo built above has empty
                // strings for its first two arguments.
                List<TranslationResult> englishResults = getTransliteration(finalName, ai, outputSpec, inputDomain, null);

                if (englishResults.size() > 0) {
                    selectedXlit = englishResults.get(0).getTranslation();
                }
            }
            // ok, because of the complexity of identifying the translation here with whitespace,
            // let's check if the number of tokens match
            // if so, handle each individually
            int numXlitTokens = selectedXlit.trim().split(" ").length;
            // When the transliteration has as many tokens as there are selected segments, each
            // segment's own Latin output is joined instead. This keeps each segment's chosen
            // spelling.
            if (numXlitTokens == numSelectedSegs && useSegOutput) {
                finalOutput.put(latnDm, updateFinalOutputBySegment(segments, latnDm));
            } else {
                finalOutput.put(outputSpec.getDomain(), selectedXlit.trim());
            }

        }
        // The native output is always included, whatever happened on the Latin side.
        finalOutput.put(nonEnglishDomain, selectedNative.trim());

        return finalOutput;
    }

    /**
     * Unvocalizes an Arabic string.
     *
     * @param vocString
     *            vocalized Arabic string
     * @return unvocalized Arabic string
     * @throws RNTException
     *             on any errors during the translation
     */
    private String unvocalizeString(String vocString) throws RNTException {
        // This is an Arabic-to-Arabic pass with minimal orthography. get(0) throws if no result
        // comes back, and the callers catch any Exception.
        try (ITranslator unvoc = BasicTranslatorFactory.create(LanguageCode.ARABIC, LanguageCode.ARABIC)) {
            unvoc.setOption(new MinimizeOrthographyOption(true));
            return unvoc.translate(NameBuilder.data(vocString).language(LanguageCode.ARABIC).build()).get(0).getTranslation();
        }
    }

    @Override
    public OutputForTextDomain getNoneOfTheAbove() {
        // Three Arabic question marks (U+061F) stand for a user choice of none of the offered
        // alternatives.
        return new OutputForTextDomain(DataSourceType.UserSupplied, "\u061f\u061f\u061f", null);
    }

    public int getOpaqueFlags() {
        return opaqueFlags;
    }

    public void setOpaqueFlags(int opaqueFlags) {
        this.opaqueFlags = opaqueFlags;
    }

    protected String updateFinalOutputBySegment(List<Segment> segments, TextDomain dm) {
        String output = "";
        for (int i = 0; i < segments.size(); i++) {
            Map<TextDomain, OutputForTextDomain> segOutput = segments.get(i).getOutput();
            if (segOutput.containsKey(dm)) {
                String curSelected = segments.get(i).getOutput().get(dm).getOutput();
                if (!curSelected.isEmpty()) {
                    // Segments that lack this domain or have empty output add nothing. The
                    // trailing space is trimmed when the method returns.
                    output = output + curSelected + " ";
                }
            }
        }
        return output.trim();
    }
}
