/*
 * Wraps a native translator handle, created from a source and a target text domain, behind the
 * translator interface. translate first asks the dictionary override lookup and calls native
 * translation only when that lookup returns nothing. Native output comes back through preallocated
 * parallel arrays, and buildTranslationResultArray turns each row into a TranslationResult with
 * optional extra information. Option flags are cached in nativeFlags: they are read from native
 * code once at construction and written back on each setOption. close releases the handle, after
 * which native translation and setOption throw; finalize releases a handle that was left open.
 */
package com.dorrolia.rnt;

import com.dorrolia.rni.match.FieldType;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rnt.internal.IntermediateResult;
import com.dorrolia.rnt.options.Option;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.TextDomain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base package protected class for Java-JNI-native method translators.
 */
class NativeTranslator extends BasicTranslator {
    private static final Logger LOG = LoggerFactory.getLogger(NativeTranslator.class);
    /**
     * Native handle; zero marks the translator as closed, which checkPointer, close, finalize and
     * setOption test before touching native code.
     */
    private long pointer;
    /**
     * Option classes accepted by getOption and setOption, matched with List.contains on Class
     * objects, so only the exact listed classes pass.
     */
    private List<Class<?>> supportedOptions;
    /**
     * Local copy of the native option bit field; getOption decodes from it and setOption updates
     * it before pushing it to native code.
     */
    private int nativeFlags;

    /**
     *
     * @param fromDomain from domain
     * @param toDomain to domain
     * @param supportedOptions list of supported options for this translator
     * @throws NativeTranslatorInternalCreationException when native translator not created
     * @throws RNTException on failure
     */
    NativeTranslator(TextDomain fromDomain, TextDomain toDomain,
                            List<Class<?>> supportedOptions)
            throws NativeTranslatorInternalCreationException, RNTException {
        super(fromDomain, toDomain, supportedOptions);

        // The native translator is created from each domain's numeric script, language ID and
        // transliteration scheme code; this object owns the returned handle until close.
        pointer = JNI.createBasicTranslator(fromDomain.getScript().numeric(), fromDomain.getLanguage().languageID(), fromDomain.getTransliterationScheme().getNativeCode(),
                toDomain.getScript().numeric(), toDomain.getLanguage().languageID(), toDomain.getTransliterationScheme().getNativeCode());

        this.supportedOptions = supportedOptions;

        List<TranslationPair> dsd = BasicTranslatorFactory.getListOfDeprecatedTranslationPairs();
        // A deprecated pair only produces a warning; the translator is still built and usable.
        if (dsd.contains(new TranslationPair(fromDomain, toDomain, null))) {
            LOG.warn("deprecated supported domain: {} {}", fromDomain.toString(), toDomain.toString());
        }

        // read the current option flags from the native translator
        nativeFlags = JNI.getBasicTranslatorOptions(pointer);
    }

    @Override
    public void setMaximumResults(int maximumResults) {
        super.setMaximumResults(maximumResults);
    }

    /**
     * Turns use after close into an RNTException instead of handing a zero handle to native code.
     */
    private void checkPointer() throws RNTException {
        if (pointer == 0) {
            throw new RNTException("Attempt to use closed Translator");
        }
    }

    @Override
    public synchronized void close() {
        if (pointer != 0) {
            JNI.destroyBasicTranslator(pointer);
            pointer = 0;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (pointer != 0) {
                LOG.debug("GCing an unclosed {} ({}).\n         Closing this one, but any instances which are not finalized before GC are leaking native resources.\n", this.getClass().toString(), this.toString());
                close();
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * Looks up the input in the dictionary service.
     *
     * @param input - translatable name
     * @return a list of translation results from the dictionary
     */
    List<TranslationResult> checkOverrides(ITranslatable input) {
        List<TranslationResult> overrideResults =
                DictionaryService.lookup(input.getData(), fromDomain, toDomain, input.getEntityType(), null);
        if (overrideResults.size() > 0) {
            // sort by confidence, truncate to maximum results.
            overrideResults.sort((e1, e2) -> Double.compare(e2.getConfidence(), e1.getConfidence()));
            // Results are sorted highest confidence first and the tail is dropped; for example,
            // five overrides with maximumResults 3 keep the three best.
            if (overrideResults.size() > maximumResults) {
                overrideResults.subList(maximumResults, overrideResults.size()).clear();
            }
        }
        return overrideResults;
    }

    @Override
    public List<TranslationResult> translate(ITranslatable input) throws RNTException {
        // Dictionary overrides win outright: when any exist, native code is not consulted, so they
        // also bypass the minimumConfidence filter applied to native rows.
        List<TranslationResult> overrideResults = checkOverrides(input);

        if (overrideResults.size() > 0) {
            return overrideResults;
        }
        return translate(input, true);
    }

    /**
     * The variant for internal use which skips the override lookup.
     *
     * @param input       the name or org or loc to translate
     * @param noOverrides not used by this translator
     * @return a list of TranslationResult objects
     * @throws RNTException when anything goes wrong
     */
    List<TranslationResult> translate(ITranslatable input, boolean noOverrides) throws RNTException {
        checkPointer();

        // Each output array gets maximumResults rows that the native call fills in place; only the
        // first nResults rows are read afterwards.
        String[] improved = new String[maximumResults];
        String[] translated = new String[maximumResults];
        double[] improvedScores = new double[maximumResults];
        double[] overallScores = new double[maximumResults];
        int[][] unknownIndices = new int[maximumResults][];

        int[][] languagesOfOrigin = new int[maximumResults][];
        int[][] languageOfOriginIndices = new int[maximumResults][];

        TokenInfo[][] tokenInfo = new TokenInfo[maximumResults][];

        int[][] fieldTypeOutput = new int[maximumResults][];
        int[][] fieldTypeIndexOutput = new int[maximumResults][];

        // Inputs that are not names send empty field arrays, so the native call always receives
        // non-null arrays.
        int[] fieldTypeInput = {};
        int[] fieldTypeIndexInput = {};

        if (input instanceof Name) {
            Name inputName = (Name) input;

            // Fielded names also send their field types as FieldType ordinals and their field
            // offsets within the space-joined data.
            fieldTypeInput = getFieldTypeInts(inputName);
            fieldTypeIndexInput = getFieldedDataIndices(inputName);

        }

        // Returns the number of result rows written, which bounds the loop in
        // buildTranslationResultArray.
        int nResults = JNI.basicTranslatorTranslateName(pointer, input.getData(), input.getEntityType(),
                input.getLanguageOfOrigin().languageID(), maximumResults, gmThreshold,
                improved, translated, improvedScores, overallScores, unknownIndices,
                languagesOfOrigin, languageOfOriginIndices, tokenInfo, fieldTypeOutput,
                fieldTypeIndexOutput, fieldTypeInput, fieldTypeIndexInput, minimumConfidence);

        List<TranslationResult> results =
                buildTranslationResultArray(improved, translated, improvedScores, overallScores,
                        unknownIndices, languagesOfOrigin, languageOfOriginIndices, tokenInfo,
                        fieldTypeOutput, fieldTypeIndexOutput, nResults);
        return results;
    }

    /**
     * Translating an individual token is not supported by this translator.
     *
     * @param input The name particle to be translated.
     * @return never returns normally.
     * @throws UnsupportedOperationException always
     */
    @Override
    public List<IntermediateResult> translateToken(String input) {
        throw new UnsupportedOperationException(
                "NativeTranslator does not translate individual tokens.");
    }

    @Override
    protected List<IntermediateResult> translateToken(String input, LanguageCode languageOfOrigin,
                                                      int entityType) {
        // Delegates, so this variant also throws UnsupportedOperationException whatever the
        // language of origin or entity type.
        return translateToken(input);
    }

    /**
     * Helper function to convert a name's field types into an int array where each field
     * type is stored as a corresponding type's index in the FieldType enum as defined in
     * com.dorrolia.rni.match.FieldType
     */
    static int[] getFieldTypeInts(Name name) {
        FieldType[] fieldTypes = name.getFieldTypes();
        if (fieldTypes == null || fieldTypes.length == 0) {
            return new int[0];
        }
        int[] fieldTypeInts = new int[fieldTypes.length];
        for (int i = 0; i < fieldTypes.length; ++i) {
            // Ordinals tie the encoding to FieldType's declaration order;
            // buildTranslationResultArray decodes with FieldType.values(), so reordering the enum
            // changes what both directions mean.
            fieldTypeInts[i] = fieldTypes[i].ordinal();
        }
        return fieldTypeInts;
    }

    /**
     * Helper function to convert a name's fielded data into an int array holding the start
     * and end offset of each field in the fielded data joined by single spaces.
     * <p/>
     * For example, if the fielded data are "John" and "Smith", the indices would be
     * [0,4,5,10], corresponding to positions in the data "John Smith".
     */
    static int[] getFieldedDataIndices(Name name) {
        String[] fd = name.getFieldedData();
        // Null or empty fielded data yields an empty array, the same default that non-name inputs
        // send.
        if (fd == null || fd.length == 0) {
            return new int[0];
        }
        // Two entries per field, start then exclusive end; for example, "Ann", "Lee", "Ng" give
        // [0,3,4,7,8,10].
        int[] indices = new int[2 * fd.length];
        int stringPosition = 0;
        int i = 0;
        for (String currentField : fd) {
            indices[i] = stringPosition;
            ++i;
            stringPosition += currentField.length();
            indices[i] = stringPosition;
            ++i;
            ++stringPosition; //assume single space separations between tokens
        }
        return indices;
    }

    private List<TranslationResult> buildTranslationResultArray(String[] improved, String[] translated,
                                                     double[] improvedScores, double[] overallScores,
                                                     int[][] unknownIndices, int[][] languagesOfOrigin,
                                                     int[][] languageOfOriginIndices, TokenInfo[][] tokenInfo,
                                                     int[][] fieldTypeOutput, int[][] fieldTypeIndexOutput,
                                                     int nResults) {
        List<TranslationResult> results = new ArrayList<TranslationResult>(nResults);
        for (int ntx=0; ntx<nResults; ntx++) {
            // Rows below minimumConfidence are skipped, so the list can be shorter than nResults.
            if (overallScores[ntx]<minimumConfidence) {
                continue;
            }
            TranslationResult translationResult = new TranslationResult();
            translationResult.setConfidence(overallScores[ntx]);
            translationResult.setTranslation(translated[ntx]);
            // The preprocessed input is attached only when its score is positive: Chinese,
            // Japanese and Korean sources report it as segmentation, every other language as
            // orthography completion.
            if (improvedScores[ntx]>0.0) {
                assert improved[ntx]!=null;
                if (fromDomain.getLanguage()==LanguageCode.CHINESE ||
                        fromDomain.getLanguage()==LanguageCode.JAPANESE ||
                        fromDomain.getLanguage()==LanguageCode.KOREAN) {
                    translationResult.setAdditionalInformation(new SegmentationResult(improved[ntx], improvedScores[ntx]));
                }
                else {
                    translationResult.setAdditionalInformation(new OrthographyCompletionResult(improved[ntx], improvedScores[ntx]));
                }
            }

            // set indices to unknown info
            List<Integer> returnIndices = new ArrayList<>();
            for (int i=0; i<unknownIndices[ntx].length; i++) {
                returnIndices.add(unknownIndices[ntx][i]);
            }
            if (!returnIndices.isEmpty()) {
                // Offsets come as start and end pairs, so the token count is half the list; for
                // example, [0,4,6,9] means two tokens.
                int numTokens = returnIndices.size()/2;
                translationResult.setAdditionalInformation(new NonDictionaryTokenResult(returnIndices, numTokens));
            }

            // set the lang of origin info
            List<Integer> returnLangOfOriginIndices = new ArrayList<>();
            List<LanguageCode> returnLangOfOrigin= new ArrayList<>();
            // Origin offsets and language IDs are copied separately, the IDs are mapped back
            // through LanguageCode.lookupByLanguageID, and the result is attached only when at
            // least one language is present.
            for (int i=0; i<languageOfOriginIndices[ntx].length; i++) {
                returnLangOfOriginIndices.add(languageOfOriginIndices[ntx][i]);
            }
            for (int i=0; i<languagesOfOrigin[ntx].length; i++) {
                returnLangOfOrigin.add(LanguageCode.lookupByLanguageID(languagesOfOrigin[ntx][i]));
            }

            if (!returnLangOfOrigin.isEmpty()) {
                translationResult.setAdditionalInformation(new LanguageOfOriginResult(returnLangOfOriginIndices, returnLangOfOrigin));
            }

            // set the token info
            List<TokenInfo> returnTokenInfo = new ArrayList<>();
            returnTokenInfo.addAll(Arrays.asList(tokenInfo[ntx]));
            if (!returnTokenInfo.isEmpty()) {
                translationResult.setAdditionalInformation(new TokenInfoResult(returnTokenInfo));
            }


            //
            // Now we need to translate index values back to field types
            //
            List<FieldType> returnFieldTypes = new ArrayList<>();
            List<Integer> returnFieldTypeIndices = new ArrayList<>();

            for (int i=0; i<fieldTypeOutput[ntx].length; i++) {
                int fieldTypeInt = fieldTypeOutput[ntx][i];
                // Decodes the native ordinal back into FieldType; a value outside the enum's range
                // throws ArrayIndexOutOfBoundsException.
                FieldType fieldType = FieldType.values()[fieldTypeInt];
                returnFieldTypes.add(fieldType);
            }
            for (int i=0; i<fieldTypeIndexOutput[ntx].length; i++) {
                returnFieldTypeIndices.add(fieldTypeIndexOutput[ntx][i]);
            }

            if (!returnFieldTypes.isEmpty()) {
                translationResult.setAdditionalInformation(new FieldTypeResult(returnFieldTypes, returnFieldTypeIndices));
            }

            // Each kept result is tagged with this translator's target domain, which callers such
            // as RNTAnnotator read back.
            translationResult.setTranslationDomain(toDomain);

            results.add(translationResult);
        }
        return results;
    }

    @Override
    public <T extends Option<?>> T getOption(Class<T> optionKey) throws NameTranslatorInvalidOption {
        if (supportedOptions.contains(optionKey)) {
            try {
                // Builds a fresh option with its no-argument constructor and fills it from the
                // cached flags, so no native call is made.
                T o = optionKey.newInstance();
                o.setValueFromFlags(nativeFlags);
                return optionKey.cast(o);
            } catch (IllegalAccessException | InstantiationException e) {
                throw new NameTranslatorInvalidOption(e);
            }
        } else {
            // The message separates a translator with no options from one that lacks only this
            // option.
            if (supportedOptions.isEmpty()) {
                throw new NameTranslatorInvalidOption("This translator implements no options.");
            } else {
                String opt = optionKey.getName();
                throw new NameTranslatorInvalidOption("This translator does not support " + opt);
            }
        }
    }

    @Override
    public List<Class<?>> getSupportedOptions() {
        return supportedOptions;
    }

    @Override
    public <T extends Option<?>> void setOption(T optionValue) throws NameTranslatorInvalidOption {
        // The supported check runs before the closed check, so an unsupported option reports that
        // even on a closed translator.
        if (supportedOptions.contains(optionValue.getClass())) {
            if (pointer == 0) {
                throw new NameTranslatorInvalidOption("Attempt to use closed Translator");
            }
            // The option folds its value into the current flags, which are cached and then sent to
            // native code, so getOption reflects the new setting.
            nativeFlags = optionValue.setFlags(nativeFlags);
            JNI.setBasicTranslatorOptions(pointer, nativeFlags);
        } else {
            if (supportedOptions.isEmpty()) {
                throw new NameTranslatorInvalidOption("This translator implements no options.");
            } else {
                String opt = optionValue.getClass().getName();
                throw new NameTranslatorInvalidOption("This translator does not support " + opt);
            }
        }
    }

    @Override
    public String toString() {
        return "pointer=" + pointer + ", nativeFlags=" + nativeFlags +
                "supportedOptions=" + supportedOptions.toString();
    }
}
