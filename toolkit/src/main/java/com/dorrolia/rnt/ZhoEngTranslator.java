/*
 * Renders a Chinese-script name in English, either by transliterating it or, for names judged
 * foreign, by decoding a Hanyu Pinyin reading with an HMM dictionary model. translate first tries
 * full-name overrides and a script check, then splits on the delimiters ; | 【 】 and recurses on
 * each piece. Otherwise it settles the name's origin from the declared language of origin, middle
 * dots, whitespace, a surname dictionary and CMA segmentation, builds token readings,
 * transliterates them and wraps each in a TranslationResult through createResult. Afterwards it
 * applies per-token overrides, trims to maximumResults, re-reads results holding Take5 correction
 * characters and fills in missing domains. Dictionaries, annotators and decoders are reached
 * through the ZhoEngSingleton instance, and PARAM is loaded once from the parameter profile.
 */
package com.dorrolia.rnt;

import com.dorrolia.internal.util.ISO15924Utils;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.rlp.Pair;
import com.dorrolia.rlp.names.hmm.operations.DictDecode;
import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.rni.index.NormalizationResults;
import com.dorrolia.rni.match.FieldType;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.Span;
import com.dorrolia.rni.match.internal.SimpleTranslatable;
import com.dorrolia.rnt.internal.IntermediateResult;
import com.dorrolia.rnt.options.ForceTransliterationOption;
import com.dorrolia.rnt.options.NormalizeOption;
import com.dorrolia.rnt.options.SegmentOption;
import com.dorrolia.rosette.RosetteException;
import com.dorrolia.rosette.dm.AnnotatedText;
import com.dorrolia.rosette.dm.Token;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.shaded.com.dorrolia.rosette.breaks.Tokenizer;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;
import com.dorrolia.util.TextDomain;
import com.dorrolia.util.TransliterationScheme;

import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

// TODO put LOO in field types
// TODO incorporate IC surname list.

/**
 * Native Chinese to English - by translation.
 */
public class ZhoEngTranslator extends ZhoEngTransliterator {

    /**
     * Any parameters specific to this translator class.
     */
    public static class Params extends StaticParameterSet {
        /**
         * When true, a whitespace-separated name of unknown origin stays non-foreign if any of its
         * tokens is an exact surname-dictionary entry; when false, whitespace alone makes such a
         * name foreign.
         */
        boolean checkForNativeZhoSurnameReading;

        @Override
        protected void setUp() {
            // Read from the active parameter profile under the same key name as the field.
            this.checkForNativeZhoSurnameReading = getBoolean("checkForNativeZhoSurnameReading");
        }
    }

    /**
     * Static, so it is resolved once per class load and shared by every translator instance.
     */
    private static final Params PARAM =
            ParameterProfile.getStaticParameterSet(Params.class);

    /**
     * Secondary part-of-speech tags compared against the first CMA analysis of a token in
     * segment(); a match marks the token as dictionary-backed and fixes its origin.
     */
    private static final String SPOS_PERSON = "PERSON";
    private static final String SPOS_FOREIGN_PERSON = "FOREIGN_PERSON";

    /**
     * Every dictionary lookup, CMA and CSC annotation, Take5 reading and HMM decoder in this class
     * goes through this object.
     */
    private final ZhoEngSingleton singleton;

    /**
     * Constructor.
     */
    public ZhoEngTranslator(TextDomain fromDomain, TextDomain toDomain, List<Class<?>> supportedOptions) {
        super(fromDomain, toDomain, supportedOptions);
        singleton = ZhoEngSingleton.getInstance();
    }

    /**
     * Top level translate method.
     *
     * @param input the input to translate
     * @return the translation
     * @throws RNTException if input name is in invalid state or translation fails
     */
    @Override
    public List<TranslationResult> translate(ITranslatable input) throws RNTException {

        // Check for full name overrides
        List<TranslationResult> overrideResults = checkFullnameOverrides(input);
        // A non-empty override list is returned as is: the script check, segmentation, token
        // overrides, trimming, the Take5 pass and domain filling all run only when no full-name
        // override exists.
        if (!overrideResults.isEmpty()) {
            return overrideResults;
        }

        final ISO15924 inputScript = ISO15924Utils.scriptForString(input.getData());
        // Processing continues when the detected script is Chinese, or when it matches the
        // declared script. Data in another script that differs from the declared one is echoed
        // back unchanged with confidence 0.0 and no additional information.
        if (!CHINESE_SCRIPTS.contains(inputScript) && input.getScript() != inputScript) {
            TranslationResult r = new TranslationResult();
            r.setTranslation(input.getData());
            r.setConfidence(0.0);
            // Wrapped in an ArrayList so the caller gets a mutable list, as it does from the other
            // paths.
            return new ArrayList<>(List.of(r));
        }

        // generate token override list
        String[] tokens = NameStringNormalizer.tokenizeRegex(input.getData(), NameStringNormalizer.NON_HYPHEN_SPLIT_PATTERN);
        // Maps token positions in the input to replacement strings. It is applied only after
        // translation, and only to results that split into the same count of tokens.
        HashMap<Integer, String> overrideMap = genTokenOverrides(tokens, input.getEntityType());

        List<TranslationResult> results = new ArrayList<>();
        // Delimiters ; | 【 】 become one-character pieces of their own, e.g. "A;B" gives [A, ;, B].
        // A single piece means there is no delimiter, or the input is a lone delimiter.
        List<String> inputSubTokens = splitWithCmaSpecialCharacters(input);
        boolean bSegmenting = isOptionTrue(SegmentOption.class);

        if (inputSubTokens.size() > 1) {
            // Each non-delimiter piece is translated through a recursive translate call, and the
            // piece results are recombined.
            results = translateMultipleSubTokens(input, results, inputSubTokens, bSegmenting);
        } else {
            List<ChReadingResult> inputTokens = new ArrayList<>();
            TransliterationScheme transliterationScheme = getTargetTransliterationScheme();
            // The declared language of origin sets the first guess: Chinese means native, any
            // other known language means foreign, and unknown is left to the checks below.
            NameOrigin origin = NameOrigin.UNKNOWN;
            if (input.getLanguageOfOrigin() == LanguageCode.CHINESE) {
                origin = NameOrigin.NATIVE;
            } else if (input.getLanguageOfOrigin() != LanguageCode.UNKNOWN) {
                origin = NameOrigin.FOREIGN;
            }

            // The "normalize" option: work on the simplified form of the input.
            boolean bNormalize = isOptionTrue(NormalizeOption.class);

            // Force transliteration disables translation
            boolean forceTransliteration = isOptionTrue(ForceTransliterationOption.class);

            // Real translation happens only when forced transliteration is off and the target
            // language is English; otherwise every origin is transliterated.
            boolean bTranslating = !forceTransliteration && (toDomain.getLanguage() == LanguageCode.ENGLISH);

            // Computed even when the normalize option is off, because the surname-dictionary
            // segmenters below always work on the simplified text.
            String simplifiedInput = normalizeToSimplified(input.getData(), input.getEntityType());
            // handle names with middle dot separators
            boolean containsMiddleDot = input.getData().indexOf('\u00B7') >= 0
                    || input.getData().indexOf('\u30FB') >= 0
                    || input.getData().indexOf('\u2022') >= 0;
            // handle names with spaces separators
            boolean containsWhitespace = input.getData().indexOf(' ') >= 0;
            // Only an unknown origin is changed here. Any middle dot makes the name foreign.
            // Whitespace makes it foreign unless the surname check is on and some whitespace token
            // is a whole dictionary surname.
            if (origin == NameOrigin.UNKNOWN && ((containsMiddleDot)
                    || (containsWhitespace && (!PARAM.checkForNativeZhoSurnameReading
                                                    || !hasKnownChineseSurname(input.getData()))))) {
                origin = NameOrigin.FOREIGN;
            }

            // trim out the middle dot
            String trimMiddleDotOriginal =  trimMiddleDot(input.getData());
            String trimMiddleDotSimplified = trimMiddleDot(simplifiedInput);

            List<FieldType> fieldTypes = new ArrayList<>();
            List<Integer> fieldTypeIndices = new ArrayList<>();
            // Fills fieldTypes and fieldTypeIndices as a side effect. The indices are start/end
            // pairs, two per field type.
            boolean predefinedFieldTypes = areFieldTypesPredefined(input, fieldTypes, fieldTypeIndices);

            // A middle dot or a space already splits the name, so it counts as segmented even when
            // no segmenter runs.
            boolean bFoundSegment = containsMiddleDot || containsWhitespace;

            // The CMA and surname segmenters run only when segmenting is requested and the text
            // has no separator. Separated text is handled by the whitespace tokenizer further
            // down.
            if (bSegmenting && !containsMiddleDot && !containsWhitespace) {
                List<Span> claSegments = new ArrayList<>();
                // Only bother to segment if:
                // - origin was not identified as Native
                // OR
                // - is not a Person entity
                if (origin != NameOrigin.NATIVE || (input.getEntityType() != NEConstants.NE_TYPE_PERSON && input.getEntityType() != NEConstants.NE_TYPE_NONE)) {
                    // call CMA a first time to find tokens and provide sample guesses
                    List<ZHSegment> segments = segment(bNormalize ? trimMiddleDotSimplified : trimMiddleDotOriginal, input.getEntityType());
                    NameOrigin segOrigin = NameOrigin.UNKNOWN;
                    boolean conflict = false;
                    // The origin is taken from the first segment. If any later segment carries a
                    // different origin, the conflict flag stops that origin from being adopted. An
                    // empty segmentation leaves it UNKNOWN.
                    if (!segments.isEmpty()) {
                        segOrigin = segments.get(0).origin;
                    }
                    for (ZHSegment segment : segments) {
                        if (segment.origin != segOrigin) {
                            conflict = true;
                        }
                        // CMA tokens carry no field types, so each is marked UNKNOWN before use.
                        segment.token.setFieldType(FieldType.UNKNOWN);
                        claSegments.add(segment.token);
                    }
                    if (origin == NameOrigin.UNKNOWN && !conflict) {
                        origin = segOrigin;
                    }
                }

                // Native or unknown names of entity type NE_TYPE_PERSON or NE_TYPE_NONE are segmented by the surname
                // dictionary instead of by CMA. Predefined fields are used only when the origin is
                // NATIVE.
                if (origin == NameOrigin.NATIVE || origin == NameOrigin.UNKNOWN) {
                    // For persons and untyped names, a surname dictionary replaces the CMA tokens.
                    // Predefined fields are honoured only when the origin is native, not when it
                    // is merely unknown.
                    if (input.getEntityType() == NEConstants.NE_TYPE_PERSON || input.getEntityType() == NEConstants.NE_TYPE_NONE) {
                        if (predefinedFieldTypes && origin == NameOrigin.NATIVE) {
                            // Both segmenters take the simplified text even when normalize is off;
                            // segmentIfNativeOrigin later puts the original characters back by
                            // length.
                            inputTokens = segmentNativeWithFieldTypes(trimMiddleDotSimplified, fieldTypes, fieldTypeIndices);
                        } else {
                            inputTokens = segmentNativeWithWhitespace(trimMiddleDotSimplified);
                        }
                    } else {
                        // Here claSegments was filled by CMA, because this branch only runs for
                        // entity types that did not skip CMA.
                        inputTokens.add(new ChReadingResult(claSegments, 0));
                    }
                } else {
                    // Foreign names keep the CMA tokens as their only reading, with score 0.0.
                    inputTokens.add(new ChReadingResult(claSegments, 0.0));
                }
                // CMA branches always add one reading, so this goes false only when a surname
                // segmenter returns nothing, e.g. for empty text.
                bFoundSegment = !inputTokens.isEmpty();
            }

            // finalize language of origin
            LanguageCode languageOfOrigin = LanguageCode.UNKNOWN;
            if (origin == NameOrigin.NATIVE) {
                languageOfOrigin = LanguageCode.CHINESE;
            } else if (origin == NameOrigin.FOREIGN) {
                // A foreign origin is reported as English, since the foreign path decodes with the
                // English model.
                languageOfOrigin = LanguageCode.ENGLISH;
            }

            // Whitespace tokenize to generate fields if segmentation and lookup not available or could not generate fields
            String normalized = bNormalize ? trimMiddleDotSimplified : trimMiddleDotOriginal;
            // Runs when no segment was found (including when segmenting is off) and always when
            // separators were present; in the latter case it supplies the only reading.
            if (!bFoundSegment || containsMiddleDot || containsWhitespace) {
                inputTokens.add(whitespaceTokenize(normalized, predefinedFieldTypes, fieldTypes, fieldTypeIndices));
            }

            // The NATIVE scheme skips transliteration: the segmented tokens themselves become the
            // output text.
            if (transliterationScheme == TransliterationScheme.NATIVE) {
                transliterateNative(results, bSegmenting, inputTokens, origin, bNormalize, trimMiddleDotOriginal,
                        bFoundSegment, languageOfOrigin);
            } else {
                for (ChReadingResult it : inputTokens)
                {
                    List<Span> segResults = it.getChReading();
                    // Passed to collectResults, where it only becomes the confidence of a reading
                    // that comes back empty.
                    double score = 0.0;
                    if (!segResults.isEmpty()) {
                        // Each input reading may yield several transliterated readings, all of
                        // which become results.
                        List<ChReadingResult> readingResults = getChReadingResults(input, 
                                transliterationScheme, origin, bTranslating, segResults
                                );
                        collectResults(input, results, origin, bNormalize, trimMiddleDotOriginal, trimMiddleDotSimplified,
                                bFoundSegment, languageOfOrigin, segResults, readingResults, score);
                    }
                    else {
                        // an empty segmentation yields no results at all
                        return new ArrayList<>();
                    }
                }
                // Under the IC scheme, hyphenated readings of native or unknown person names are
                // demoted below the others.
                reorderMaiden(results, input.getEntityType(), origin);
            }
        }

        // replace tokens overridden for the full name
        if (!overrideMap.isEmpty()) {
            for (int i = 0; i < results.size(); i++) {
                String[] resultTokens = NameStringNormalizer.tokenizeRegex(
                    results.get(i).getTranslation(), NameStringNormalizer.NON_HYPHEN_SPLIT_PATTERN);
                // The comparison uses the same non-hyphen split as the input tokens. For example,
                // input tokens [A, B] with override {1: X} turn a result "P Q" into "P X". A
                // result with three tokens is left untouched.
                if (resultTokens.length == tokens.length) { // if overrides haven't caused tokenization to change
                    for (int j = 0; j < resultTokens.length; j++) {
                        if (overrideMap.containsKey(j)) {
                            resultTokens[j] = overrideMap.get(j);
                        }
                    }
                    // Tokens are rejoined with single spaces, so any other whitespace in the
                    // result becomes a single space.
                    results.get(i).setTranslation(String.join(" ", resultTokens));
                }
            }
        }

        // Get the best results
        if (results.size() > maximumResults) {
            // Sorting happens only when trimming is needed; otherwise results keep the order in
            // which they were produced. subList gives a view of the first maximumResults entries
            // of the sorted list.
            results.sort(Comparator.comparingDouble(TranslationResult::getConfidence).reversed());
            results = results.subList(0, maximumResults);
        }

        for (TranslationResult option: results) {
            // Check for Take5 correction character and if found re-transliterate
            // Will execute at most once
            if (containsAny(option.getTranslation(), TAKE5_CORRECTION_CHARS)) {
                SegmentationResult segResult = 
                        option.getAdditionalInformation(SegmentationResult.class);
                String pinyin = singleton.getPinyinFromTake5(
                        segResult != null ? segResult.getSegmentedName() : input.getData());
                // A dictionary error gives null, and the result keeps its translation.
                if (pinyin != null) {
                    option.setTranslation(pinyin);
                }
            }
        }

        for (TranslationResult result: results) {
            // Results from recursive sub-token calls already carry domains, so only unset ones are
            // filled here.
            if (result.getSourceDomain() == null) {
                result.setSourceDomain(fromDomain);
            }
            if (result.getTranslationDomain() == null) {
                result.setTranslationDomain(toDomain);
            }
        }

        return results;
    }

    private static boolean containsAny(final String str, final Set<Character> pieces) {
        // True as soon as any character of the set occurs in str; an empty set gives false.
        return pieces.stream().anyMatch(c -> str.indexOf(c) >= 0);
    }

    /**
     * True if any whitespace token has a dictionary surname match whose length equals the whole
     * token. A lookup failure on one token is ignored and the next token is tried.
     */
    private boolean hasKnownChineseSurname(String input) {
        for (String token : TranslatorUtil.whitespaceTokenize(input)) {
            try {
                for (Pair<Integer, String> match : singleton.getSurnameFromDict(token)) {
                    if (match.getFirst() == token.length()) {
                        return true;
                    }
                }
            } catch (Take5Exception e) {
                // nothing
            }
        }
        return false;
    }

    private List<TranslationResult> getOverrideTranslationResults(List<IntermediateResult> intermediateResults,
                                                                  String normalized, LanguageCode loo) {
        // Each intermediate result becomes a TranslationResult with the given language of origin,
        // and the list is sorted by confidence, highest first.
        return intermediateResults.stream()
                .map(ir -> getTranslationResultFromIntermediateResult(normalized, loo, ir))
                .sorted(Comparator.comparingDouble(TranslationResult::getConfidence).reversed())
                .collect(Collectors.toList());
    }

    private TranslationResult getTranslationResultFromIntermediateResult(String normalized, LanguageCode loo, IntermediateResult ir) {
        // The whole translation forms a single output span, and the whole normalized string forms
        // a single improved span. Both get the intermediate score, so the result always has
        // segmentation info.
        Span span = new Span(0, ir.getTranslation().length());
        span.setString(ir.getTranslation());

        Span improved = new Span(0, normalized.length());
        improved.setString(normalized);
        return createResult(List.of(span), ir.getScore(), List.of(improved), ir.getScore(), loo);
    }

    /**
     * Collects the translation results for the given reading results.
     *
     * @param input         original name to translate
     * @param results       accumulator for results
     * @param origin        LOO enum
     * @param bNormalize    true if normalizing
     * @param trimMiddleDotOriginal original string with middle dots trimmed
     * @param trimMiddleDotSimplified simplified version of the original string with middle dots trimmed
     * @param bFoundSegment true if found a segmenting character
     * @param languageOfOrigin correct LOO ISO code.
     * @param segResults    incoming segmentation results
     * @param readingResults incoming reading results
     * @param score         reading results score
     */
    private void collectResults(ITranslatable input,
                                List<TranslationResult> results,
                                NameOrigin origin,
                                boolean bNormalize,
                                String trimMiddleDotOriginal,
                                String trimMiddleDotSimplified,
                                boolean bFoundSegment,
                                LanguageCode languageOfOrigin,
                                List<Span> segResults, List<ChReadingResult> readingResults, double score) {
        // A reading with tokens becomes a full result. An empty reading becomes a fallback that
        // echoes the input.
        for (ChReadingResult readingResult : readingResults) {
            if (!readingResult.getChReading().isEmpty()) {
                // Put back the original characters in place of the simplified ones, by token
                // length, when not normalizing and the origin is native or unknown.
                segResults = segmentIfNativeOrigin(origin, bNormalize, trimMiddleDotOriginal, segResults);
                // Segmentation info is attached only when a segment was found. Its score is then
                // 1.0; otherwise it is empty with score 0.0, which createResult drops.
                TranslationResult tr = createResult(readingResult.getChReading(),
                        readingResult.getScore(), (bFoundSegment ? segResults : Collections.emptyList()),
                        (bFoundSegment ? 1.0 : 0.0), languageOfOrigin);
                // The IC scheme may rewrite the result so the first space between two surnames
                // becomes a hyphen.
                if (getToDomain().getTransliterationScheme() == TransliterationScheme.IC) {
                    results.add(applyICstandardForResult(tr, input.getEntityType()));
                } else {
                    results.add(tr);
                }
            } else {
                // The fallback echoes the trimmed input, simplified when normalizing, with a
                // single UNKNOWN field spanning [0, length].
                String gigo = bNormalize ? trimMiddleDotSimplified : trimMiddleDotOriginal;
                TranslationResult r = new TranslationResult();
                r.setTranslation(gigo);
                r.setConfidence(score);
                r.setAdditionalInformation(new SegmentationResult(gigo, bFoundSegment ? 1.0 : 0.0));
                r.setAdditionalInformation(new FieldTypeResult(
                        List.of(FieldType.UNKNOWN), List.of(0, gigo.length())
                ));
                results.add(r);
            }
        }
    }

    private List<ChReadingResult> getChReadingResults(
            ITranslatable input,
            TransliterationScheme transliterationScheme,
            NameOrigin origin,
            boolean bTranslating,
            List<Span> segResults)
            throws RNTException {
        List<ChReadingResult> readingResults;
        // Foreign names go through a native transliteration first and are then
        // translated with the English model.
        if (origin == NameOrigin.FOREIGN && bTranslating) {
            try {
                // input is the segmented name with middle dots trimmed out
                readingResults = transliterate(segResults, 1, TransliterationScheme.HYPY, true, input.getEntityType());
            } catch (Take5Exception | RosetteException ex) {
                // Annotation and dictionary failures are wrapped so callers see only RNTException.
                throw new RNTException(ex);
            }
            if (!readingResults.isEmpty()) {
                readingResults = getForeignTranslation(readingResults.get(0), input.getEntityType());
            }
        } else {
            try {
                // All other origins are transliterated directly into the target scheme, up to
                // getMaximumResults readings.
                readingResults = transliterate(segResults, getMaximumResults(), transliterationScheme, false, input.getEntityType());
            } catch (Take5Exception | RosetteException ex) {
                throw new RNTException(ex);
            }
        }

        for (ChReadingResult chit : readingResults) {
            // Field types are copied by position only when the token counts match. For example,
            // segments [SURNAME, GIVEN] label a two-token reading, while a three-token reading is
            // marked UNKNOWN throughout.
            if (segResults.size() == chit.getChReading().size()) {
                for (int i = 0; i < segResults.size(); i++) {
                    chit.getChReading().get(i).setFieldType(segResults.get(i).getFieldType());
                }
            } else {
                for (Span span: chit.getChReading()) {
                    span.setFieldType(FieldType.UNKNOWN);
                }
            }
        }
        return readingResults;
    }

    private void transliterateNative(List<TranslationResult> results, boolean bSegmenting,
                                     List<ChReadingResult> inputTokens, NameOrigin origin, boolean bNormalize,
                                     String trimMiddleDotOriginal, boolean bFoundSegment,
                                     LanguageCode languageOfOrigin) {
        // Confidence is 1.0 unless segmenting was asked for and nothing was found, in which case
        // it is 0.0.
        double score = 1.0;
        if (bSegmenting && !bFoundSegment) {
            score = 0.0;
        }
        for (ChReadingResult token : inputTokens) {
            List<Span> segResults = token.getChReading();
            segResults = segmentIfNativeOrigin(origin, bNormalize, trimMiddleDotOriginal, segResults);
            // The same spans serve as both the output text and the segmentation info.
            results.add(createResult(segResults, score, segResults, (bFoundSegment ? 1.0 : 0.0), languageOfOrigin));
        }
    }

    private static List<Span> segmentIfNativeOrigin(NameOrigin origin, boolean bNormalize,
                                                    String trimMiddleDotOriginal, List<Span> segResults) {
        // When the segmenters ran on simplified text, each token is replaced by the same-length
        // slice of the original text with spaces removed. For example, lengths 1 and 2 over "ABC"
        // give "A" and "BC".
        if (!bNormalize && (origin == NameOrigin.NATIVE || origin == NameOrigin.UNKNOWN)) {
            segResults = segmentInput(trimMiddleDotOriginal, segResults);
        }
        return segResults;
    }

    private static boolean areFieldTypesPredefined(ITranslatable input, List<FieldType> fieldTypes, List<Integer> fieldTypeIndices) {
        // get field types if they exist
        // this will be ignored unless predefinedFieldTypes is set to true below
        boolean predefinedFieldTypes = false;
        // Only Name inputs carry fields, and the input must have non-empty field types and fielded
        // data. getFieldedData is indexed by field-type position, so it needs at least as many
        // entries as getFieldTypes.
        if (input instanceof Name) {
            Name inputName = (Name) input;
            if (inputName.getFieldTypes() != null && inputName.getFieldTypes().length > 0 && inputName.getFieldedData().length > 0) {
                predefinedFieldTypes = true;
                // Offsets add up field lengths with nothing counted between fields. For example,
                // fielded data ["AB", "CDE"] gives indices [0, 2, 2, 5].
                int p = 0;
                for (int i = 0; i < inputName.getFieldTypes().length; i++) {
                    // FieldType
                    fieldTypes.add(inputName.getFieldTypes()[i]);
                    // Field begin char index
                    fieldTypeIndices.add(p);
                    // Field end char index
                    p += inputName.getFieldedData()[i].length();
                    fieldTypeIndices.add(p);
                }
            }
        }
        return predefinedFieldTypes;
    }

    // convert input to SC, preserving whitespaces
    public static String normalizeToSimplified(String input, int entityType) {
        try {
            // CSC annotation followed by normalization gives the simplified form. Any Take5 or
            // Rosette failure returns the input unchanged.
            AnnotatedText cpcRC = ZhoEngSingleton.getInstance().annotateWithCSC(input, entityType);
            String normalizedName = ZhoEngSingleton.getInstance().normalize(cpcRC);
            // re-insert the input's whitespace at its original offsets
            StringBuilder normalizedNameBuilder = new StringBuilder(normalizedName);
            // Whitespace is inserted in left-to-right order, so each earlier insertion has already
            // shifted the builder and the index i matches the original. For example, "A B"
            // normalized to "ab" becomes "a b". This relies on the normalized text having no
            // whitespace and keeping one character per input character.
            for (int i = 0; i < input.length(); i++) {
                if (Character.isWhitespace(input.charAt(i))) {
                    normalizedNameBuilder.insert(i, ' ');
                }
            }
            return normalizedNameBuilder.toString();
        } catch (Take5Exception | RosetteException ex) {
            return input;
        }
    }

    private ChReadingResult whitespaceTokenize(
            String input, boolean predefinedFieldTypes, List<FieldType> fieldTypes, List<Integer> fieldTypeIndices)
    {
        List<String> segmentData = TranslatorUtil.whitespaceTokenize(input);
        List<Span> wsTokens = new ArrayList<>();
        // Predefined field types are used only when there are exactly two indices per whitespace
        // token, i.e. one field per token; otherwise every token is UNKNOWN.
        boolean usePredefinedFieldTypes = predefinedFieldTypes && fieldTypeIndices.size() == segmentData.size() * 2;
        int i = 0;
        for (String it : segmentData) {
            // Dictionary membership comes from the person dictionary whatever the entity type.
            // Spans keep (0, 0) offsets because only their strings are used later.
            boolean fromDict = singleton.isPerTokenFromDict(it);
            Span wsToken = new Span(0, 0);
            wsToken.setString(it);
            wsToken.setFromDict(fromDict);
            if (usePredefinedFieldTypes) {
                wsToken.setFieldType(fieldTypes.get(i++));
            } else {
                wsToken.setFieldType(FieldType.UNKNOWN);
            }
            wsTokens.add(wsToken);
        }
        // The reading always has score 0.0.
        return new ChReadingResult(wsTokens, 0.0);
    }

    // check if there is maiden name or not
    private void reorderMaiden(List<TranslationResult> results, int entityType, NameOrigin origin) {
        // Applies only to the IC scheme, native or unknown origin, and person or untyped entities.
        if (getToDomain().getTransliterationScheme() == TransliterationScheme.IC
                && (origin == NameOrigin.NATIVE || origin == NameOrigin.UNKNOWN)
                && (entityType == NEConstants.NE_TYPE_PERSON || entityType == NEConstants.NE_TYPE_NONE)) {
            boolean needsReorder = false;
            for (TranslationResult maidenIt : results) {
                // A hyphen marks a two-surname reading. Its confidence becomes half of the current
                // last result's confidence, e.g. [0.8, 0.6 hyphenated, 0.4] turns the middle one
                // into 0.2.
                int findMaiden = maidenIt.getTranslation().indexOf('-');
                if (findMaiden >= 0) {
                    double lastConfidence = results.get(results.size() - 1).getConfidence();
                    maidenIt.setConfidence(lastConfidence / 2);
                    needsReorder = true;
                }
            }
            // pull the maiden names to the end of the list
            if (needsReorder) {
                // List.sort is stable, so results with equal confidence keep their relative order
                // after the descending sort.
                results.sort(Comparator.comparingDouble(TranslationResult::getConfidence).reversed());
            }
        }
    }

    private static SegmentationResult getSegmentationResult(TranslationResult result) {
        SegmentationResult segResult = result.getAdditionalInformation(SegmentationResult.class);
        // Results without segmentation info get a default SegmentationResult, so callers always
        // have an object to read from.
        return segResult == null ? new SegmentationResult() : segResult;
    }

    // Combines separately-processed subtokens from the original input and reassembles them
    // to create a name with all the originally-supplied delimiters.
    private List<TranslationResult> translateMultipleSubTokens(
            ITranslatable input,
            List<TranslationResult> results,
            List<String> inputSubTokens,
            boolean bSegmenting) throws RNTException {
        // One two-element [start, end] list is reused; its end offset is set just before each
        // FieldTypeResult is built.
        List<Integer> fieldTypeIndices = new ArrayList<>(2);
        fieldTypeIndices.add(0);
        fieldTypeIndices.add(1);
        for (int sub = 0; sub < inputSubTokens.size(); sub++) {
            // Pieces are processed left to right, with results holding the rendering of the pieces
            // seen so far.
            char c = inputSubTokens.get(sub).charAt(0);
            // known cadidates for CMA processing don't have subtokens with these chars
            if (c == ';' || c == '|' || c == '\u3010' || c == '\u3011') {
                // A leading delimiter becomes its own result with confidence 1.0 and one UNKNOWN
                // field covering [0, 1].
                if (results.isEmpty()) {
                    TranslationResult r = new TranslationResult();
                    r.setTranslation(inputSubTokens.get(sub));
                    r.setConfidence(1.0);
                    fieldTypeIndices.set(1, 1);
                    r.setAdditionalInformation(new FieldTypeResult(List.of(FieldType.UNKNOWN), fieldTypeIndices));
                    r.setAdditionalInformation(new SegmentationResult(inputSubTokens.get(sub), 1.0));
                    results.add(r);
                } else {
                    List<TranslationResult> tmpResults = new ArrayList<>();
                    // The bound r <= getMaximumResults() carries over up to getMaximumResults() +
                    // 1 of the current results.
                    for (int r = 0; r < results.size() && r <= getMaximumResults(); r++) {
                        TranslationResult result = results.get(r);
                        String translatedName = result.getTranslation();
                        SegmentationResult improvedResult = getSegmentationResult(result);
                        String improvedName = improvedResult.getSegmentedName();
                        TranslationResult tr = new TranslationResult();
                        // The delimiter is appended to both the translation and the segmented
                        // name, preceded by a space when segmenting. For example, "Li Ming"
                        // becomes "Li Ming ;".
                        tr.setTranslation(bSegmenting ? translatedName + " " + c : translatedName + c);
                        tr.setConfidence(result.getConfidence());
                        tr.setAdditionalInformation(new SegmentationResult(
                                bSegmenting ? improvedName + " " + c : improvedName + c, improvedResult.getConfidence()));
                        // The field span ends before the delimiter, at the length of the
                        // translation it was appended to.
                        fieldTypeIndices.set(1, translatedName.length());
                        tr.setAdditionalInformation(new FieldTypeResult(List.of(FieldType.UNKNOWN), fieldTypeIndices));
                        tmpResults.add(tr);
                    }
                    results = tmpResults;
                }
            } else {
                // Each piece contains no delimiter, so the recursive call takes the single-piece
                // branch. It is built as a SimpleTranslatable from the input's script, entity
                // type, language and language of origin.
                List<TranslationResult> res = translate(
                        new SimpleTranslatable(
                                inputSubTokens.get(sub),
                                input.getScript(),
                                input.getEntityType(),
                                input.getLanguage(),
                                input.getLanguageOfOrigin())
                );
                if (results.isEmpty()) {
                    // The first translated piece is adopted as the running results.
                    results = res;
                } else {
                    List<TranslationResult> tmpResults = new ArrayList<>();
                    // Cross product of the running results with the piece results: texts are
                    // joined, confidences are multiplied and segmentation scores are multiplied.
                    // For example, 0.9 × [0.8, 0.5] gives 0.72 and 0.45.
                    for (int r = 0; r < results.size() && r <= getMaximumResults(); r++) {
                        TranslationResult result = results.get(r);
                        String translatedName = result.getTranslation();
                        SegmentationResult improvedResult = getSegmentationResult(result);
                        String improvedName = improvedResult.getSegmentedName();
                        for (TranslationResult re : res) {
                            String resTranslatedName = re.getTranslation();
                            SegmentationResult resImprovedResult = getSegmentationResult(re);
                            String resImprovedName = resImprovedResult.getSegmentedName();
                            TranslationResult tr = new TranslationResult();
                            tr.setTranslation(translatedName + (bSegmenting ? " " + resTranslatedName : resTranslatedName));
                            tr.setConfidence(result.getConfidence() * re.getConfidence());
                            tr.setAdditionalInformation(new SegmentationResult(
                                    improvedName + (bSegmenting ? " " + resImprovedName : resImprovedName),
                                    improvedResult.getConfidence() * resImprovedResult.getConfidence()));
                            // Combined results get no FieldTypeResult.
                            tmpResults.add(tr);
                        }
                    }
                    results = tmpResults;
                }
            }
        }
        return results;
    }

    // Split input with special characters like ; | 【or 】in Chinese
    // Side effect: creates Strings on the heap by copying each char from the input
    // into a String. Can we detect this earlier?
    private static List<String> splitWithCmaSpecialCharacters(ITranslatable input) {
        String in = input.getData();
        List<String> inputSubTokens = new ArrayList<>();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < in.length(); i++) {
            char c = in.charAt(i);
            // Each delimiter closes the current piece, if any, and is added as a piece of its own.
            // Consecutive delimiters therefore give consecutive one-character pieces and no empty
            // strings.
            if (c == ';' || c == '|' || c == '\u3010' || c == '\u3011') {
                if (s.length() > 0) {
                    inputSubTokens.add(s.toString());
                }
                inputSubTokens.add(String.valueOf(c));
                s.setLength(0);
            } else {
                s.append(c);
            }
        }
        // Trailing text after the last delimiter becomes the final piece.
        if (s.length() > 0) {
            inputSubTokens.add(s.toString());
        }
        s.setLength(0);
        return inputSubTokens;
    }

    /**
     * This only applies with Chinese or unknown origin, entity type NE_TYPE_PERSON or NE_TYPE_NONE, exactly three
     * tokens and field types SURNAME SURNAME GIVEN. Then only the first space becomes a hyphen,
     * e.g. "A B C" becomes "A-B C". The result must carry language-of-origin and field-type info,
     * which createResult always sets.
     */
    private TranslationResult applyICstandardForResult(TranslationResult result, int inputEntityType) {
        // Use IC standard instead of HMM standard
        String translatedName = result.getTranslation();
        // The three-token test splits on single whitespace characters, but the hyphen replaces the
        // first ASCII space.
        String[] xlitTokens = translatedName.split("\\s");
        // This reads the first language-of-origin entry, which createResult always sets.
        LanguageCode loo = result.getAdditionalInformation(LanguageOfOriginResult.class).getLanguageOfOrigin().get(0);
        if ((loo == LanguageCode.CHINESE || loo == LanguageCode.UNKNOWN)
                && ((inputEntityType == NEConstants.NE_TYPE_PERSON || inputEntityType == NEConstants.NE_TYPE_NONE))
                && (xlitTokens.length == 3)) {
            List<FieldType> fieldTypes = result.getAdditionalInformation(FieldTypeResult.class).getFieldTypes();
            // Field types come from the result's FieldTypeResult and must begin SURNAME, SURNAME,
            // GIVEN.
            if (fieldTypes.size() >= 3
                    && fieldTypes.get(0) == FieldType.SURNAME
                    && fieldTypes.get(1) == FieldType.SURNAME
                    && fieldTypes.get(2) == FieldType.GIVEN) {
                // Only use the dash if the surname is tokenized and Chinese
                StringBuilder sb = new StringBuilder(translatedName);
                int spacePosition = translatedName.indexOf(' ');
                // Only the first space becomes a hyphen; everything after it is kept.
                sb.replace(spacePosition, spacePosition + 1, "-");
                // We need to override the existing result -- it's immutable
                TranslationResult res = new TranslationResult();
                res.setTranslation(sb.toString());
                res.setConfidence(result.getConfidence());
                res.setAdditionalInformation(result.getAdditionalInformation(SegmentationResult.class));
                res.setAdditionalInformation(result.getAdditionalInformation(FieldTypeResult.class));
                res.setAdditionalInformation(result.getAdditionalInformation(LanguageOfOriginResult.class));
                return res;
            }
        }
        return result;
    }

    // TODO decide if we want to include normalized "F" in tuple
    // or not
    private List<ChReadingResult> getForeignTranslation(
            ChReadingResult inputReading, int entityType) {
        List<ChReadingResult> finalResults = new ArrayList<>();
        // Each span of the Hanyu Pinyin reading is decoded on its own, and the candidates are
        // combined across spans.
        for (Span span : inputReading.getChReading()) {
            // NFKD splits accented letters into a base letter plus combining marks before
            // decoding.
            String decomposedToken = Normalizer.normalize(span.getString(), Normalizer.Form.NFKD);
            List<DictDecode.ScoredString> interResults;
            if (entityType == NEConstants.NE_TYPE_LOCATION) {
                // Location names use the location decoder, all other types use the general one.
                // With the default maximum, only the single best candidate per span is asked for.
                interResults = singleton.getOperatorLOC().dictDecode(decomposedToken,
                        (getMaximumResults() == DEFAULT_MAXIMUM_RESULTS) ? 1 : getMaximumResults(),
                                gmThreshold, lambda, maxmod);
            } else {
                interResults = singleton.getOperator().dictDecode(decomposedToken,
                        (getMaximumResults() == DEFAULT_MAXIMUM_RESULTS) ? 1 : getMaximumResults(), gmThreshold,
                                lambda, maxmod);
            }
            List<ChReadingResult> tempRs = new ArrayList<>();
            if (interResults.isEmpty()) {
                // A span with no candidates contributes an empty string scored 1.0, so combining
                // with it does not empty finalResults.
                Span tok = new Span(0, 0);
                tok.setString("");
                tok.setFromDict(false);
                tempRs.add(new ChReadingResult(List.of(tok), 1.0)); // null term
            } else {
                for (DictDecode.ScoredString ir : interResults) {
                    Span tok = new Span(0, 0);
                    tok.setString(ir.string);
                    tok.setFromDict(false);
                    tempRs.add(new ChReadingResult(List.of(tok), ir.score));
                }
            }
            // crossP joins the running readings with this span's candidates, capped at
            // getMaximumResults.
            finalResults = crossP(finalResults, tempRs, getMaximumResults()); // does not get cpData
        }
        return finalResults;
    }

    /**
     * For foreign names in the hmm.
     * This takes all the ranked segmentation data and forces the LOO.
     *
     * @param outputTokens tokens in output
     * @param score confidence of result
     * @param improvedTokens tokens in normalized form
     * @param improvedScore confidence of result
     * @param languageOfOrigin {@link LanguageCode}
     * @return result
     */
    private TranslationResult createResult(List<Span> outputTokens,
                                           double score,
                                           List<Span> improvedTokens,
                                           double improvedScore,
                                           LanguageCode languageOfOrigin) {
        // The improved tokens are joined with single spaces to form the segmentation string.
        String improved = improvedTokens.stream().map(Span::getString).collect(Collectors.joining(" "));
        List<Integer> unknownIndices = new ArrayList<>();
        List<Integer> fieldTypeIndices = new ArrayList<>();
        List<FieldType> fieldTypes = new ArrayList<>();
        StringBuilder result = new StringBuilder();
        boolean first = true;
        // Output tokens are joined with single spaces. Each field records a start/end pair in
        // fieldTypeIndices, and each non-empty token not from the dictionary records its start and
        // trimmed end in unknownIndices. For example, "zhang" (dictionary) and "san" (not) give
        // [0, 5, 6, 9] and [6, 9].
        for (Span ot : outputTokens) {
            if (first) {
                first = false;
            } else {
                result.append(' ');
            }
            fieldTypeIndices.add(result.length()); // start index of field
            fieldTypes.add(ot.getFieldType());
            if (!ot.isFromDict() && ot.getString().length() > 0) {
                unknownIndices.add(result.length());
                unknownIndices.add(result.length() + ot.getString().trim().length());
            }
            result.append(ot.getString());
            fieldTypeIndices.add(result.length()); // end index of field
        }
        // Offsets are computed before capitalization and before diacritics are removed, and the
        // field and unknown indices are not adjusted afterwards.
        String transliteratedStr = TranslatorUtil.capitalizeFirstLatinLetterEachToken(result.toString());
        // We need to BGN-ize the result and not apply final transliteration standards here.
        if (toDomain.getTransliterationScheme() == TransliterationScheme.UND_BGN) {
            transliteratedStr = TranslatorUtil.deDiacritizeString(transliteratedStr);
        }
        TranslationResult res = new TranslationResult();
        res.setTranslation(transliteratedStr);
        res.setConfidence(score);
        // Include the normalized segmentation information as part of this result
        // when there is any.
        if (!improved.isEmpty() || improvedScore > 0.0) {
            res.setAdditionalInformation(new SegmentationResult(improved, improvedScore));
        }
        res.setAdditionalInformation(new FieldTypeResult(fieldTypes, fieldTypeIndices));
        // One language of origin covers the whole translated string.
        res.setAdditionalInformation(new LanguageOfOriginResult(List.of(0, transliteratedStr.length()),
                List.of(languageOfOrigin)));
        // The second argument is the count of non-dictionary tokens, one per start/end pair.
        res.setAdditionalInformation(new NonDictionaryTokenResult(unknownIndices, unknownIndices.size() / 2));
        return res;
    }

    /**
     * Maps segmented tokens back onto the original text.
     *
     * @param input       original name
     * @param tokens      CMA segmented token list
     * @return the tokens with their text taken from the original name
     */
    public static List<Span> segmentInput(String input, List<Span> tokens) {
        List<Span> segments = new ArrayList<>();
        StringBuilder inputWithoutSpace = new StringBuilder();
        // Remove all whitespace characters from input
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // Skips ASCII space, no-break space, ideographic space, U+2000 to U+200B, narrow
            // no-break space and medium mathematical space, so the slices below follow only the
            // name's characters.
            if (c == ' '
                    || c == 160 // non-breaking space
                    || c == 12288 // ideographic space
                    || (8192 <= c && c <= 8203) // Unicode defined spaces
                    || c == 8239 // narrow non-breaking space
                    || c == 8287 // medium mathematical space
                    ) {
                continue;
            }
            inputWithoutSpace.append(c);
        }
        int offset = 0;
        // Tokens are laid over the space-free input by their lengths, in order. Their total length
        // must not exceed that text's length or substring throws. Dictionary flags and field types
        // are copied from the token.
        for (Span token : tokens) {
            int len = token.getString().length();
            String originalStr = inputWithoutSpace.substring(offset, offset + len);
            offset += len;
            Span originalToken = new Span(0, 0);
            originalToken.setString(originalStr);
            originalToken.setFromDict(token.isFromDict());
            originalToken.setFieldType(token.getFieldType());
            segments.add(originalToken);
        }
        return segments;
    }

    /**
     * Sets whether CMA readings are produced character by character.
     * @param cmaReadingByCharacter read character by character if true
     */
    public void setCmaReadingByCharacter(boolean cmaReadingByCharacter) {
        // The setting is stored on the singleton object, not on this translator.
        singleton.setCmaReadingByCharacter(cmaReadingByCharacter);
    }

    // Segment name if we have predefined field types available
    List<ChReadingResult> segmentNativeWithFieldTypes(String input, List<FieldType> fieldTypes, List<Integer> fieldTypeIndices) throws RNTException {
        List<String> tokens = new ArrayList<>();
        List<Span> tokenSpans = new ArrayList<>();

        // extract tokens from fieldTypeIndices
        for (int i = 0; i < fieldTypeIndices.size() - 1; ++i) {
            int startIndex = fieldTypeIndices.get(i++);
            int endIndex = fieldTypeIndices.get(i);
            tokens.add(input.substring(startIndex, endIndex));

            Span token = new Span(startIndex, endIndex);
            tokenSpans.add(token);
        }

        int numFieldTypes = fieldTypeIndices.size() / 2;
        // If the extracted pair count differs from half the index count, the fields are discarded
        // and default surname segmentation with maiden splitting is used instead.
        if (tokens.size() != numFieldTypes) {
            // Do default tokenization
            return segmentNative(input, true);
        }

        ChReadingResult segment = new ChReadingResult(new ArrayList<>(), 0);
        int tokenIndex = 0;
        while (tokenIndex < numFieldTypes) {
            // if we find surname, try get corresponding reading from the dictionary
            Span nameToken = tokenSpans.get(tokenIndex);
            String token = tokens.get(tokenIndex);
            nameToken.setString(token);
            FieldType fieldType = fieldTypes.get(tokenIndex);
            nameToken.setFieldType(fieldType);
            // Surnames take the reading of the last dictionary match, but only when that match
            // covers the whole token. Otherwise the token is marked non-dictionary with an empty
            // reading. Other fields only get a person-dictionary membership check.
            if (fieldType == FieldType.SURNAME) {
                List<Pair<Integer, String>> surnames;
                try {
                    surnames = singleton.getSurnameFromDict(token);
                } catch (Take5Exception ex) {
                    throw new RNTException(ex);
                }
                if (!surnames.isEmpty() && surnames.get(surnames.size() - 1).getFirst() == token.length()) {
                    nameToken.setFromDict(true);
                    nameToken.setSurnameReading(surnames.get(surnames.size() - 1).getSecond());
                } else {
                    nameToken.setFromDict(false);
                    nameToken.setSurnameReading("");
                }
            } else {
                nameToken.setFromDict(singleton.isPerTokenFromDict(token));
            }
            tokenIndex++;
            segment.getChReading().add(nameToken);
        }
        // The result is a single reading with score 0 whose spans keep their real offsets.
        return List.of(segment);
    }

    // Segment name, preserving field types based on delimiters
    List<ChReadingResult> segmentNativeWithWhitespace(String input) throws RNTException {
        List<String> tokens = TranslatorUtil.whitespaceTokenize(input);
        // A single token has no delimiter to go on, so the surname dictionary splits it.
        if (tokens.size() == 1) {
            return segmentNative(input, true);
        }
        // Spans come from the name-string normalizer and are indexed in step with the whitespace
        // tokens.
        Span[] tokenSpans = NameStringNormalizer.findTokenSpans(new NormalizationResults(input, input));

        List<Span> readings = new ArrayList<>();
        // IC Standard for three token names
        boolean doMaiden = getToDomain().getTransliterationScheme() == TransliterationScheme.IC && tokens.size() > 2;
        // it looks to me like this will treat a three-element name as SURNAME MAIDEN GIVEN,
        // without regard to case. That is, properly it should be FAMILY GIVEN MAIDEN
        for (int i = 0; i < tokens.size(); i++) {
            // The first token is a surname, and under IC with more than two tokens so is the
            // second; all remaining tokens are GIVEN.
            if (i == 0 || (doMaiden && i == 1)) {
                String surname = tokens.get(i);
                Span surnameToken = tokenSpans[i];
                surnameToken.setFieldType(FieldType.SURNAME);
                surnameToken.setString(surname);
                List<Pair<Integer, String>> surnames;
                try {
                    surnames = singleton.getSurnameFromDict(surname);
                } catch (Take5Exception ex) {
                    throw new RNTException(ex); // TODO report as a failure to translate.
                }
                // A surname counts as a dictionary entry only when the last match covers the whole
                // token; that match supplies its reading.
                if (!surnames.isEmpty() && surnames.get(surnames.size() - 1).getFirst() == surname.length()) {
                    surnameToken.setFromDict(true);
                    surnameToken.setSurnameReading(surnames.get(surnames.size() - 1).getSecond());
                }
                else {
                    surnameToken.setFromDict(false);
                    surnameToken.setSurnameReading("");
                }
                readings.add(surnameToken);
            }
            else {
                String given = tokens.get(i);
                Span givenToken = tokenSpans[i];
                givenToken.setString(given);
                givenToken.setFromDict(singleton.isPerTokenFromDict(given));
                givenToken.setFieldType(FieldType.GIVEN);

                readings.add(givenToken);
            }
        }
        return List.of(new ChReadingResult(readings, 0));
    }

    List<ChReadingResult> segmentNative(String input, boolean segmentMaiden)
            throws RNTException {
        List<ChReadingResult> segmentData = new ArrayList<>();
        // Empty input returns an empty list, which the caller treats as no segment found.
        if (input.isEmpty()) {
            return segmentData;
        }
        List<Pair<Integer, String>> surnames;
        try {
            // Each match pairs a surname length with its reading. All matches are tried, each
            // producing a reading.
            surnames = singleton.getSurnameFromDict(input);
        } catch (Take5Exception ex) {
            throw new RNTException(ex);
        }
        boolean surnameDict = true;
        if (surnames.isEmpty()) {
            // With no dictionary match, the surname length is guessed as 1 for three or fewer
            // chars and 2 otherwise. Checks at positions 0 and 2 widen the guess by one for each
            // surrogate pair found. For example, a supplementary character followed by one letter
            // (length 3) becomes a two-char surname.
            int surnameOffset = input.length() <= 3 ? 1 : 2;
            // check for surrogate pairs
            for (int i = 0; i <= surnameOffset && i < input.length(); i += 2) {
                // if the string contains a surrogate pair we have to extend the surname offset
                // check if we're not accidentally hitting a high surrogate pair at the end of the string
                // because that would be still invalid
                if (isHighSurrogate(input.charAt(i)) && input.length() > i + 1) {
                    if (isLowSurrogate(input.charAt(i + 1))) {
                        // we have a surrogate pair
                        surnameOffset += 1;
                    }
                }
            }

            surnameDict = false;
            // The guessed split is marked as not from the dictionary, with an empty reading.
            surnames.add(new Pair<>(surnameOffset, ""));
        }

        // Matches are visited from last to first, so readings come out in reverse match order.
        for (int i = surnames.size() - 1; i >= 0; i--) {
            List<Span> readings = new ArrayList<>();
            // A surname that covers the whole input becomes a single SURNAME span, and no given
            // name is produced.
            if (surnames.get(i).getFirst() >= input.length()) {
                Span outputToken = new Span(0, surnames.get(i).getFirst());
                outputToken.setString(input); // TODO attach CH reading.
                outputToken.setFromDict(surnameDict);
                outputToken.setFieldType(FieldType.SURNAME);
                readings.add(outputToken);
            } else {
                String surname = input.substring(0,
                        surnames.get(i).getFirst());
                Span surnameToken = new Span(0, surnames.get(i).getFirst());
                surnameToken.setString(surname);
                surnameToken.setFromDict(surnameDict);
                surnameToken.setSurnameReading(surnames.get(i).getSecond());
                surnameToken.setFieldType(FieldType.SURNAME);
                readings.add(surnameToken);

                String given = input.substring(surnames.get(i).getFirst());
                // The given span starts one past the surname's end, e.g. a surname of length 1 and
                // given "XY" give span (2, 4).
                int start = surnames.get(i).getFirst() + 1;
                int end = start + given.length();
                Span givenToken = new Span(start, end);
                givenToken.setString(given);
                givenToken.setFromDict(singleton.isPerTokenFromDict(given));
                givenToken.setFieldType(FieldType.GIVEN);
                readings.add(givenToken);

                // IC standard: also try to split the given name into a maiden name
                // and a given name, adding that as an extra reading.
                if (getToDomain().getTransliterationScheme() == TransliterationScheme.IC) {
                    // Under IC, a given part of two or more chars is split again with maiden
                    // splitting off, which stops deeper recursion. Only splits whose first part is
                    // a dictionary surname are kept, with offsets shifted by start. Each is added
                    // before the plain surname-plus-given reading.
                    if (given.length() > 1 && segmentMaiden) {
                        List<Span> icReadings = new ArrayList<>();
                        icReadings.add(surnameToken);
                        List<ChReadingResult> maidenSegment = segmentNative(given, false);
                        for (ChReadingResult maiden : maidenSegment) {
                            List<Span> maidenSegSpans = maiden.getChReading();
                            if (maidenSegSpans.size() > 1) {
                                Span maidenResult = maidenSegSpans.get(0);
                                if (maidenResult.isFromDict()) {
                                    Span maidenSpan = maidenSegSpans.get(0);
                                    maidenSpan.setStart(maidenSpan.getStart() + start);
                                    maidenSpan.setEnd(maidenSpan.getEnd() + start);
                                    icReadings.add(maidenSpan);
                                    Span givenSpan = maidenSegSpans.get(1);
                                    givenSpan.setStart(givenSpan.getStart() + start);
                                    givenSpan.setEnd(givenSpan.getEnd() + start);
                                    icReadings.add(givenSpan);

                                    segmentData.add(new ChReadingResult(icReadings, 0));
                                }
                            }
                        }
                    }
                }
            }
            segmentData.add(new ChReadingResult(readings, 0));
        }
        return segmentData;
    }

    private static boolean isHighSurrogate(char c) {
        // Same range as Character.isHighSurrogate: U+D800 to U+DBFF.
        return c >= '\uD800' && c <= '\uDBFF';
    }

    private static boolean isLowSurrogate(char c) {
        // Same range as Character.isLowSurrogate: U+DC00 to U+DFFF.
        return c >= '\uDC00' && c <= '\uDFFF';
    }

    private static String trimMiddleDot(String input) {
        // Replacing each dot with one space keeps length and offsets unchanged, which segmentInput
        // and the field offsets depend on.
        return input.replace('\u00B7', ' ').replace('\u30FB', ' ').replace('\u2022', ' ');
    }


    /**
     * Origin drives the choices between translation and transliteration, CMA and surname
     * segmentation, and the reported language of origin.
     */
    private enum NameOrigin {
        UNKNOWN,
        NATIVE,
        FOREIGN
    }


    /**
     * Pairs one CMA token with the origin implied by its first analysis.
     */
    private static final class ZHSegment {
        private Span     token;
        private NameOrigin origin;
    }

    /**
     * Dictionary membership comes from the per or org dictionary for entity type NE_TYPE_PERSON or NE_TYPE_ORGANIZATION,
     * and is false otherwise. A first analysis tagged PERSON or FOREIGN_PERSON forces it true and
     * sets the segment's origin.
     */
    private List<ZHSegment> segment(final String source, int inputEntityType) {
        final List<ZHSegment> result = new ArrayList<>();
        // Every CMA token becomes one segment, in text order. Origin stays UNKNOWN unless the
        // first analysis carries a person tag.
        final AnnotatedText annotatedText = singleton.annotateWithCMA(source, inputEntityType);
        for (final Token token : annotatedText.getTokens()) {
            final String data = token.getText();
            final ZHSegment segment = new ZHSegment();
            segment.token = new Span(0, 0);
            segment.token.setString(data);
            // mark all dictionary results from annotator as being from dictionary
            boolean isFromDict = false;
            if (inputEntityType == NEConstants.NE_TYPE_PERSON) {
                isFromDict = ZhoEngSingleton.getInstance().isPerTokenFromDict(data);
            } else if (inputEntityType == NEConstants.NE_TYPE_ORGANIZATION) {
                isFromDict = ZhoEngSingleton.getInstance().isOrgTokenFromDict(data);
            }
            segment.origin = NameOrigin.UNKNOWN;
            if (!token.getAnalyses().isEmpty()) {
                final String spos = token.getAnalyses().get(0).getSecondaryPartOfSpeech();
                if (SPOS_PERSON.equals(spos)) {
                    isFromDict = true;
                    segment.origin = NameOrigin.NATIVE;
                } else if (SPOS_FOREIGN_PERSON.equals(spos)) {
                    isFromDict = true;
                    segment.origin = NameOrigin.FOREIGN;
                }
            }
            segment.token.setFromDict(isFromDict);
            result.add(segment);
        }
        return result;
    }

    /**
     * Returns null when the tokenizer throws an IOException, and otherwise the tokenizer's next
     * token.
     */
    private com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token readNextToken(Tokenizer tokenizer) {
        try {
            return tokenizer.next();
        } catch (IOException ignore) {
            return null;
        }
    }

    private TransliterationScheme getTargetTransliterationScheme() {
        // BGN and UND_BGN are transliterated as Hanyu Pinyin; for UND_BGN, createResult then
        // removes diacritics.
        TransliterationScheme targetScheme = toDomain.getTransliterationScheme();
        if (targetScheme == TransliterationScheme.BGN || targetScheme == TransliterationScheme.UND_BGN) {
            return TransliterationScheme.HYPY;
        }
        return targetScheme;
    }

    public List<IntermediateResult> translateTokenHMM(String input, int entityType, int maxResultsToReturn) {
        // Lowercased with the root locale so decoding does not depend on the default locale.
        input = input.toLowerCase(Locale.ROOT);

        List<IntermediateResult> results = new ArrayList<>();

        List<DictDecode.ScoredString> hmmResults;
        // Location names use the location decoder, all others the general one, each asked for up
        // to maxResultsToReturn candidates.
        if (entityType == NEConstants.NE_TYPE_LOCATION) {
            hmmResults = singleton.getOperatorLOC().dictDecode(input, maxResultsToReturn, gmThreshold, lambda, maxmod);
        } else {
            hmmResults = singleton.getOperator().dictDecode(input, maxResultsToReturn, gmThreshold, lambda, maxmod);
        }

        if (hmmResults.isEmpty()) {
            // With no candidates, the lowercased input is returned with score 0.0, with one span
            // and one UNKNOWN language of origin covering the whole string.
            results.add(new IntermediateResult(input, 0.0,
                    Arrays.asList(0, input.length()), Arrays.asList(0, input.length()), List.of(LanguageCode.UNKNOWN)));
        } else {
            for (DictDecode.ScoredString result: hmmResults) {
                // Each candidate is converted by the superclass with English as its language of
                // origin.
                results.add (super.convertHMMResult(result, LanguageCode.ENGLISH));
            }
        }
        return results;
    }
}
