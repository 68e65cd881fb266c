/*
 * Wraps a translator that lives on the native side, reached through JNI by a long handle, and
 * turns its array-based output into TranslationResult lists. The constructor creates the native
 * translator and caches its option flags. translate first returns any full-name overrides.
 * Otherwise it either splits the input into tokens and combines per-token native translations, or
 * runs the whole string through one native call, applies token overrides and builds results with
 * their extra information. Option values are kept as a bit-flag word both in nativeFlags and on
 * the native side. After close the handle is zero and translation throws.
 */
package com.dorrolia.rnt;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.rni.match.FieldType;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameBuilder;
import com.dorrolia.rnt.internal.BFSCartesianProductIterator;
import com.dorrolia.rnt.internal.IntermediateResult;
import com.dorrolia.rnt.options.Option;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.TextDomain;
import com.dorrolia.util.TransliterationScheme;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal adapter class delegating translation to a native basic translator.
 * 
 */
class NativeTranslator extends BasicTranslator {

    private static final Logger LOG = LoggerFactory.getLogger(NativeTranslator.class);

    /**
     * Static parameters loaded through ParameterProfile; setUp copies the one boolean switch that
     * enables token-by-token translation from Arabic script to Latin script in the folk scheme.
     */
    public static class Params extends StaticParameterSet {
        boolean tokenByTokenArabLatnFolkTranslation;

        @Override
        protected void setUp() {
            this.tokenByTokenArabLatnFolkTranslation = getBoolean("tokenByTokenArabLatnFolkTranslation");
        }
    }

    /**
     * Shared by all instances and resolved once, when the class is initialized.
     */
    private static final Params PARAM = ParameterProfile.getStaticParameterSet(Params.class);

    /**
     * Pointer to a basic translator on the native side.
     */
    private long pointer;

    /**
     * List of supported Java option classes
     */
    private List<Class<?>> supportedOptions;
    
    /**
     * Option flags of the native translator
     */
    private int nativeFlags;

    /**
     * Create and initialize a basic translator.
     * 
     * @param fromDomain
     * @param toDomain
     * @param supportedOptions
     *            List of Java options that will be used by this translator.
     */
    NativeTranslator(TextDomain fromDomain, TextDomain toDomain, List<Class<?>> supportedOptions)
            throws NativeTranslatorInternalCreationException, RNTException {
        super(fromDomain, toDomain, supportedOptions);
        // The native side receives each domain as its script's numeric code, its language ID and
        // the scheme's native code; checkPointer and close treat a zero handle as closed.
        pointer = JNI.createBasicTranslator(fromDomain.getScript().numeric(), fromDomain.getLanguage().languageID(), fromDomain.getTransliterationScheme().getNativeCode(),
                toDomain.getScript().numeric(), toDomain.getLanguage().languageID(), toDomain.getTransliterationScheme().getNativeCode());
        this.supportedOptions = supportedOptions;

        // A matching pair only logs a warning and construction continues; the pair is built with a
        // null third argument and compared against the deprecated list.
        List<TranslationPair> dsd = BasicTranslatorFactory.getListOfDeprecatedTranslationPairs();
        if (dsd.contains(new TranslationPair(fromDomain, toDomain, null))) {
            LOG.warn("deprecated supported domain: {} {}", fromDomain, toDomain);
        }
        // Caches the native translator's starting flag word, so getOption can answer without a
        // native call and setOption can change parts of it.
        nativeFlags = JNI.getBasicTranslatorOptions(pointer);
    }

    @Override
    public void setMaximumResults(int maximumResults) {
        super.setMaximumResults(maximumResults);
    }

    /**
     * Guards the native translation path; a zero handle means close has already run.
     */
    private void checkPointer() throws RNTException {
        if (pointer == 0) {
            throw new RNTException("Attempt to use closed Translator");
        }
    }

    /**
     * Synchronized and idempotent: the handle is zeroed after freeing, so a second close does
     * nothing and later translations throw through checkPointer.
     */
    @Override
    public synchronized void close() {
        if (pointer != 0) {
            JNI.destroyBasicTranslator(pointer);
            pointer = 0;
        }
    }

    @Override
    public List<TranslationResult> translate(ITranslatable input) throws RNTException {
        // A full-name override replaces all translation, whether token-based or whole-string.
        List<TranslationResult> overrideResults = checkFullnameOverrides(input);
        if (!overrideResults.isEmpty()) {
            return overrideResults;
        }
        
        // The token path is taken only when the switch is on and the pair is Arabic script to
        // Latin script in the folk scheme; with the switch off, the same pair goes through the
        // whole-string native call.
        if (PARAM.tokenByTokenArabLatnFolkTranslation && getFromDomain().getScript() == ISO15924.Arab
            && getToDomain().getScript() == ISO15924.Latn &&
                getToDomain().getTransliterationScheme() == TransliterationScheme.FOLK) {
            return tokenByTokenTranslate(input);
        }

        return translate(input, true);
    }

    /**
     * Translates each token on its own through the native path, then joins one result per token
     * into full strings, walking combinations in breadth-first order, up to maximumResults
     * strings. Confidence is the sum of the chosen tokens' confidences, so tokens at 0.9 and 0.8
     * give 1.7.
     */
    public List<TranslationResult> tokenByTokenTranslate(ITranslatable input) throws RNTException {
        String[] tokens = NameStringNormalizer.tokenize(input.getData(), NameStringNormalizer.getNonHyphenSplitLit());
        List<List<TranslationResult>> tokenResults = new ArrayList<>();
        for (String token : tokens) {
            Name tokenName;
            // A Name input keeps all its attributes with only the data swapped for the token;
            // other inputs have script, language, entity type and languages of origin copied into
            // a new Name.
            if (input instanceof Name) {
                tokenName = NameBuilder.fromName((Name) input).setData(token).build();
            } else {
                tokenName = NameBuilder.data(token).
                        script(input.getScript()).
                        language(input.getLanguage()).
                        entityType(input.getEntityType()).
                        languageOfOrigin(input.getLanguageOfOrigin()).
                        derivedLanguageOfOrigin(input.derivedLanguageOfOrigin()).
                        build();
            }
            List<TranslationResult> results = translate(tokenName, true);
            tokenResults.add(results);
        }
        // No tokens gives an empty list rather than one empty translation.
        if (tokenResults.isEmpty()) {
            return new ArrayList<>();
        }
        List<TranslationResult> results = new ArrayList<>();
        int numTokens = tokenResults.size();
        StringBuilder sb = new StringBuilder();
        BFSCartesianProductIterator<TranslationResult> productGenerator = new BFSCartesianProductIterator<TranslationResult>(tokenResults);
        // Stops at maximumResults or when the combinations run out, whichever comes first.
        for (int i = 0; i < maximumResults && productGenerator.hasNext(); i++) {
            double confidence = 0.0;
            // The builder is reused across combinations, so it is cleared before each one.
            sb.setLength(0);
            List<TranslationResult> permutation = productGenerator.next();
            for (int j = 0; j < numTokens; j++) {
                TranslationResult r = permutation.get(j);
                sb.append(r.getTranslation());
                confidence += r.getConfidence();
                // A single space goes between tokens only, never after the last one.
                if (j < numTokens - 1) {
                    sb.append(" ");
                }
            }
            TranslationResult tr = new TranslationResult();
            tr.setTranslation(sb.toString());
            tr.setSourceDomain(getFromDomain());
            tr.setTranslationDomain(getToDomain());
            tr.setConfidence(confidence);
            results.add(tr);
        }
        return results;
    }

    /**
     * Runs the whole input through one native call. Output arrays get maximumResults slots and are
     * filled by the native side, which returns in nResults how many slots hold results; only those
     * slots are read afterwards.
     */
    List<TranslationResult> translate(ITranslatable input, boolean noOverrides) throws RNTException {
        String[] tokens = NameStringNormalizer.tokenize(input.getData(), NameStringNormalizer.getNonHyphenSplitLit());
        // Token overrides are keyed by input token position, so they can be applied only where a
        // native output has the same token count.
        HashMap<Integer,String> overrideMap = genTokenOverrides(tokens, input.getEntityType());
        checkPointer();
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
        // Inputs that are not a Name carry no field structure and send empty arrays rather than
        // null.
        int[] fieldTypeInput = new int[0];
        int[] fieldTypeIndexInput = new int[0];
        if (input instanceof Name) {
            Name inputName = (Name) input;
            fieldTypeInput = getFieldTypeInts(inputName);
            fieldTypeIndexInput = getFieldedDataIndices(inputName);
        }
        // Both the result cap and minimumConfidence are passed down, and
        // buildTranslationResultArray filters on minimumConfidence again.
        int nResults = JNI.basicTranslatorTranslateName(pointer,
            input.getData(), input.getEntityType(),
            input.getLanguageOfOrigin().languageID(),
            maximumResults, gmThreshold, improved, translated, improvedScores,
            overallScores, unknownIndices, languagesOfOrigin,
            languageOfOriginIndices, tokenInfo, fieldTypeOutput,
            fieldTypeIndexOutput, fieldTypeInput,
            fieldTypeIndexInput, minimumConfidence);
        
        if (!overrideMap.isEmpty()) {
            // Modify translated
            for (int i = 0; i < nResults; i++) {
                String[] resultTokens = NameStringNormalizer.tokenize(translated[i], NameStringNormalizer.getNonHyphenSplitLit());
                // A count mismatch leaves that result untouched. Example: input "a b" with
                // override X at position 1 turns native output "p q" into "p X", but "p q r" is
                // kept as is.
                if (resultTokens.length != tokens.length) {
                    LOG.warn("Number of tokens before and after JNI do not match - overrides will not be applied");
                } else {
                    for (int j = 0; j < resultTokens.length; j++) {
                        if (overrideMap.containsKey(j)) {
                            resultTokens[j] = overrideMap.get(j);
                        }
                    }
                    StringBuilder sb = new StringBuilder();
                    for (String token : resultTokens) {
                        sb.append(token);
                        sb.append(" ");
                    }
                    // Tokens are rejoined with single spaces and the trailing one trimmed, so the
                    // native output's own spacing is not kept.
                    translated[i] = sb.toString().trim();
                }
            }
        }

        List<TranslationResult> results = buildTranslationResultArray(improved, translated, improvedScores,
                overallScores, unknownIndices, languagesOfOrigin, languageOfOriginIndices, tokenInfo,
                fieldTypeOutput, fieldTypeIndexOutput, nResults, input.getEntityType());
        return results;
    }

    @Override
    public List<IntermediateResult> translateToken(String input) {
        // Token-level translation is not offered here; tokenByTokenTranslate goes through the
        // whole-string native path for each token instead.
        throw new UnsupportedOperationException("NativeTranslator does not translate individual tokens.");
    }

    /**
     * Maps the field types of a name to their ordinals.
     * 
     * @param name
     * @return the ordinals, or an empty array if the name has no field types
     */
    static int[] getFieldTypeInts(Name name) {
        FieldType[] fieldTypes = name.getFieldTypes();
        if (fieldTypes == null || fieldTypes.length == 0) {
            return new int[0];
        }
        int[] fieldTypeInts = new int[fieldTypes.length];
        for (int i = 0; i < fieldTypes.length; i++) {
            // Ordinals are the encoding shared with the native side and with
            // buildTranslationResultArray, which decodes them by index into FieldType.values(), so
            // reordering FieldType changes the values exchanged.
            fieldTypeInts[i] = fieldTypes[i].ordinal();
        }
        return fieldTypeInts;
    }

    /**
     * Computes a start and end character offset for each field, as if the fields sit in the data
     * joined by single spaces. ["John", "Smith"] gives [0, 4, 5, 10]. Returns two entries per
     * field, or an empty array when there are no fields.
     */
    static int[] getFieldedDataIndices(Name name) {
        String[] fd = name.getFieldedData();
        if (fd == null || fd.length == 0) {
            return new int[0];
        }
        int[] indices = new int[fd.length * 2];
        
        // set first field pos
        int stringPosition = 0;
        int i = 0;
        for (String currentField : fd) {
            indices[i] = stringPosition;
            ++i;

            // set second field pos to first field pos + length of first field
            stringPosition += currentField.length();
            indices[i] = stringPosition;
            ++i;

            // next field starts after current field + length of space (1)
            ++stringPosition;
        }
        return indices;
    }

    /**
     * Turns the parallel native output arrays into results, reading only the first nResults slots;
     * index ntx refers to the same result in every array.
     */
    private List<TranslationResult> buildTranslationResultArray(String[] improved,
            String[] translated, double[] improvedScores, double[] overallScores,
            int[][] unknownIndices, int[][] languagesOfOrigin, int[][] languageOfOriginIndices,
            TokenInfo[][] tokenInfo, int[][] fieldTypeOutput, int[][] fieldTypeIndexOutput, int nResults,
            int entityType) {
        List<TranslationResult> results = new ArrayList<TranslationResult>(nResults);
        for (int ntx = 0; ntx < nResults; ntx++) {
            if (overallScores[ntx] < minimumConfidence) {
                // skip results below the minimum confidence
                continue; 
            }
            
            TranslationResult translationResult = new TranslationResult();
            translationResult.setConfidence(overallScores[ntx]);
            translationResult.setTranslation(translated[ntx]);
            // A positive improved score comes with an improved string, reported as segmentation
            // for Chinese, Japanese or Korean sources and as orthography completion otherwise.
            if (improvedScores[ntx] > 0) {
                assert improved[ntx] != null;
                
                if (fromDomain.getLanguage() == LanguageCode.CHINESE
                        || fromDomain.getLanguage() == LanguageCode.JAPANESE
                        || fromDomain.getLanguage() == LanguageCode.KOREAN) {
                    translationResult.setAdditionalInformation(new SegmentationResult(improved[ntx],
                                improvedScores[ntx]));
                } else {
                    translationResult.setAdditionalInformation(new OrthographyCompletionResult(improved[ntx],
                            improvedScores[ntx]));
                }
            }
            List<Integer> returnIndices = new ArrayList<Integer>();
            for (int i = 0; i < unknownIndices[ntx].length; i++) {
                returnIndices.add(unknownIndices[ntx][i]);
            }
           
            if (!returnIndices.isEmpty()) {
                // Unknown-token indices are counted in pairs, so six entries yield three
                // non-dictionary tokens.
                int numTokens = returnIndices.size() / 2;
                translationResult.setAdditionalInformation(new NonDictionaryTokenResult(returnIndices, numTokens));
            }

            List<Integer> returnLangOfOriginIndices = new ArrayList<Integer>();
            List<LanguageCode> returnLangOfOrigin = new ArrayList<LanguageCode>();
            // Index and language lists are copied separately, language IDs are mapped back to
            // LanguageCode, and the result is attached only when at least one language came back.
            for (int i = 0; i < languageOfOriginIndices[ntx].length; i++) {
                 returnLangOfOriginIndices.add(languageOfOriginIndices[ntx][i]);
            }
            for (int i = 0; i < languagesOfOrigin[ntx].length; i++) {
                returnLangOfOrigin.add(LanguageCode.lookupByLanguageID(languagesOfOrigin[ntx][i]));
            }
           
            if (!returnLangOfOrigin.isEmpty()) {
                translationResult.setAdditionalInformation(
                        new LanguageOfOriginResult(returnLangOfOriginIndices, returnLangOfOrigin));
            }

            // Copied into a mutable list; Arrays.asList needs the per-result token info array to
            // be non-null here.
            List<TokenInfo> returnTokenInfo = new ArrayList<TokenInfo>(Arrays.asList(tokenInfo[ntx]));
            if (!returnTokenInfo.isEmpty()) {
                translationResult.setAdditionalInformation(new TokenInfoResult(returnTokenInfo));
            }

            List<FieldType> returnFieldTypes = new ArrayList<FieldType>();
            List<Integer> returnFieldTypeIndices = new ArrayList<Integer>();
            for (int i = 0; i < fieldTypeOutput[ntx].length; i++) {
                int fieldTypeInt = fieldTypeOutput[ntx][i];
                // Decodes the ordinal sent back by the native side, the reverse of
                // getFieldTypeInts.
                FieldType fieldType = FieldType.values()[fieldTypeInt];
                returnFieldTypes.add(fieldType);
            }
            for (int i = 0; i < fieldTypeIndexOutput[ntx].length; i++) {
                returnFieldTypeIndices.add(fieldTypeIndexOutput[ntx][i]);
            }
            // Field spans are attached only when at least one field type came back.
            if (!returnFieldTypes.isEmpty()) {
                translationResult
                        .setAdditionalInformation(new FieldTypeResult(returnFieldTypes, returnFieldTypeIndices));
            }

            // Each result is tagged with this translator's domains, not with the input's script or
            // language.
            translationResult.setSourceDomain(fromDomain);
            translationResult.setTranslationDomain(toDomain);
            results.add(translationResult);
            
        }
        return results;
    }
    
    @Override
    public <T extends Option<?>> T getOption(Class<T> optionKey) throws NameTranslatorInvalidOption {
        // A fresh option is built through its no-argument constructor and filled from the cached
        // flags, so changing it has no effect until it is passed to setOption.
        if (supportedOptions.contains(optionKey)) {
            try {
                T o = optionKey.getDeclaredConstructor().newInstance();
                o.setValueFromFlags(nativeFlags);
                return optionKey.cast(o);
            } catch (InstantiationException | IllegalAccessException | NoSuchMethodException |
                    InvocationTargetException e) {
                throw new NameTranslatorInvalidOption(e);
            }
        } else if (supportedOptions.isEmpty()) {
            throw new NameTranslatorInvalidOption("This translator implements no options.");
        } else {
            String opt = optionKey.getName();
            throw new NameTranslatorInvalidOption("This translator does not support " + opt);
        }
    }
    
    @Override
    public List<Class<?>> getSupportedOptions() {
        // Returns the same list this translator holds.
        return supportedOptions;
    }
    
    @Override
    public <T extends Option<?>> void setOption(T optionValue) throws NameTranslatorInvalidOption {
        // Class equality is exact, so a subclass of a supported option is rejected; the closed
        // check applies only to supported options.
        if (supportedOptions.contains(optionValue.getClass())) {
            if (pointer == 0) {
                throw new NameTranslatorInvalidOption("Attempt to use closed Translator");
            }
            // The option folds its value into the current flag word, which is stored locally and
            // pushed to the native translator so the two stay in step.
            nativeFlags = optionValue.setFlags(nativeFlags);
            JNI.setBasicTranslatorOptions(pointer, nativeFlags);
        } else if (supportedOptions.isEmpty()) {
            throw new NameTranslatorInvalidOption("This translator implements no options.");
        } else {
            String opt = optionValue.getClass().getName();
            throw new NameTranslatorInvalidOption("This translator does not support " + opt);
        }
    }

    @Override
    public String toString() {
        return "pointer=" + pointer + ", nativeFlags=" + nativeFlags + "supportedOptions=" + supportedOptions.toString();
    }
}
