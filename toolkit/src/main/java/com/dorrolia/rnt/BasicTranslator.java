package com.dorrolia.rnt;

import com.dorrolia.rlp.names.hmm.operations.DictDecode;
import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.rnt.internal.IntermediateResult;
import com.dorrolia.rnt.options.Option;
import com.dorrolia.rnt.options.PerformanceTradeoff;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.TextDomain;
import com.dorrolia.util.TransliterationScheme;

import java.lang.reflect.InvocationTargetException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Some of the basic functionality of the Name Translator API.
 */
public abstract class BasicTranslator extends CommonTranslator {

    public static final Set<ISO15924> CHINESE_SCRIPTS = Set.of(ISO15924.Hani, ISO15924.Hant, ISO15924.Hans);

    /**
     * Setting for option of NORMAL PerformanceTradeoff.
     */
    protected static final double LAMBDA0 = 1.0e-3;

    /**
     * Setting for option of NORMAL PerformanceTradeoff.
     */
    protected static final int MAXMOD0 = 3000;

    /**
     * Setting for option of FAST PerformanceTradeoff.
     */
    protected static final double LAMBDA1 = 0.1;

    /**
     * Setting for option of FAST PerformanceTradeoff.
     */
    protected static final int MAXMOD1 = 1000;
    
    /**
     * Setting for option of CAREFUL PerformanceTradeoff.
     */
    protected static final double LAMBDA2 = 1e-5;

    /**
     * Setting for option of CAREFUL PerformanceTradeoff.
     */
    protected static final int MAXMOD2 = 10000;

    /**
     * Setting for option of PRECISE PerformanceTradeoff.
     */
    protected static final double LAMBDA3 = 1e-7;

    /**
     * Setting for option of PRECISE PerformanceTradeoff.
     */
    protected static final int MAXMOD3 = 20000;
    
    /**
     * The starting values match the NORMAL tradeoff.
     */
    protected double lambda = LAMBDA0;
    protected int maxmod = MAXMOD0;

    protected TextDomain fromDomain;
    protected TextDomain toDomain;

    private final Map<Class<? extends Option<?>>,Option<?>> supportedOptions;


    /**
     * Every supported option class needs a no-argument constructor. Its fresh instance is the
     * option's default, and any class without one fails the whole construction.
     */
    protected BasicTranslator(TextDomain fromDomain, TextDomain toDomain, List<Class<?>> supportedOptions) {
        this.fromDomain = fromDomain;
        this.toDomain = toDomain;
        /*
            Option checking.
            supportedOptions holds a map of Class and default Option value.
            The setOption method uses the key of this map to determine if the option
            being set is actually supported for the specific translator.
         */
        this.supportedOptions = new HashMap<>();
        //Populate with default values for supported options.
        for (Class<?> optionClass : supportedOptions) {
            @SuppressWarnings("unchecked")
            Class<? extends Option<?>> option = (Class<? extends Option<?>>)optionClass;
            try {
                Object instance = optionClass.getDeclaredConstructor().newInstance();
                // The cast checks the instance against the class, covering for the unchecked cast
                // above.
                Option<?> typedOption = option.cast(instance);
                this.supportedOptions.put(option,typedOption);
            } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
                throw new RuntimeException("Failed to initialize supported Options", e);
            }
        }
    }
    
    /**
     * Get the from domain.
     * @return TextDomain
     */
    public TextDomain getFromDomain() {
        return fromDomain;
    }

    /**
     * Set the from domain.
     * @param fromDomain TextDomain
     */
    protected void setFromDomain(TextDomain fromDomain) {
        this.fromDomain = fromDomain;
    }

    /**
     * Get the to domain.
     * @return TextDomain
     */
    public TextDomain getToDomain() {
        return toDomain;
    }

    /**
     * Set the to domain.
     * @param toDomain TextDomain
     */
    protected void setToDomain(TextDomain toDomain) {
        this.toDomain = toDomain;
    }

    /**
     * List of supported Options.
     *
     * Supported options are set by passing in the arguments in the constructor.
     *
     * @return List of supported option classes.
     */
    @Override
    public List<Class<?>> getSupportedOptions() {
        // Returns a copy of the keys, so callers cannot change what is supported. Order follows
        // the HashMap and is unspecified.
        List<Class<?>> list = new ArrayList<>(this.supportedOptions.size());
        list.addAll(supportedOptions.keySet());
        return list;
    }

    /**
     * Get the current value for the option.
     *
     * @param optionKey class of option to get.
     * @param <T> type of the {@link Option}
     * @return current value of option.
     * @throws NameTranslatorInvalidOption unknown option.
     */
    @Override
    public <T extends Option<?>> T getOption(Class<T> optionKey) throws NameTranslatorInvalidOption {
        if (this.supportedOptions.containsKey(optionKey)) {
            // The stored instance itself is returned, not a copy.
            return (T)supportedOptions.get(optionKey);
        }
        String opt = optionKey.getName();
        throw new NameTranslatorInvalidOption("This translator does not support " + opt);
    }

    /**
     * Convenience method to check if a boolean is true without redoing the supported options map check.
     *
     * Only returns true if the value is a Boolean and set to true.
     *
     * @param optionKey Class of option to get
     * @param <T> Type of the {@link Option}
     * @return true if the option is supported and its value is Boolean true
     */
    public <T extends Option<?>> boolean isOptionTrue(Class<T> optionKey) {
        if (this.supportedOptions.containsKey(optionKey)) {
            Object value = this.supportedOptions.get(optionKey).getValue();
            // Non-Boolean options always give false, even when supported.
            if (value instanceof Boolean) {
                return (Boolean)value;
            }
        }
        return false;
    }

    /**
     * Set an Option.  The arg here determines the key for the setting as well as the value.
     * If the key is invalid, then an exception is thrown.
     *
     * When configuring an Enum based Option, the enum is naturally used as part of the key.
     *
     * @param optionValue Key and value of Option to set.
     * @throws NameTranslatorInvalidOption Thrown if the option being set is unknown.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Option<?>> void setOption(T optionValue) throws NameTranslatorInvalidOption {
        // The key is the exact runtime class, so a subclass of a supported option is rejected. The
        // new instance replaces the default.
        if (this.supportedOptions.containsKey(optionValue.getClass())) {
            supportedOptions.put((Class<? extends Option<?>>) optionValue.getClass(), optionValue);
            // The option is already stored before this switch runs. The switch only updates lambda
            // and maxmod.
            if (optionValue instanceof PerformanceTradeoff) {
                //Additional processing needed for certain options that are not just booleans being set
                switch (((PerformanceTradeoff)optionValue).getValue()){
                    // Each tradeoff pairs a lambda with a maxmod. A smaller lambda always comes
                    // with a larger maxmod, from FAST (0.1, 1000) to PRECISE (1e-7, 20000).
                    case NORMAL:
                        lambda = LAMBDA0;
                        maxmod = MAXMOD0;
                        break;
                    case FAST:
                        lambda = LAMBDA1;
                        maxmod = MAXMOD1;
                        break;
                    case CAREFUL:
                        lambda = LAMBDA2;
                        maxmod = MAXMOD2;
                        break;
                    case PRECISE:
                        lambda = LAMBDA3;
                        maxmod = MAXMOD3;
                        break;
                    default:
                        throw new NameTranslatorInvalidOption("Invalid PerformanceTradeoff value: " + ((PerformanceTradeoff)optionValue).getValue());
                }               
            }
        } else {
            String opt = optionValue.getClass().getName();
            throw new NameTranslatorInvalidOption("This translator does not support " + opt);
        }
    }

    protected String preTranslateProcess(ITranslatable input) {
        String normalized = NameStringNormalizer.charNormalize(input.getData(), input.getLanguage(), input.getScript(),
                input.getEntityType());
        // NFKD decomposes here, and postTranslateProcess recomposes with NFC before capitalizing.
        return Normalizer.normalize(normalized, Normalizer.Form.NFKD);
    }

    /**
     * Some post-processing of the final result that is done after the specific translator steps.
     * @param results list of results.
     * @return the modified results.
     */
    protected List<TranslationResult> postTranslateProcess(List<TranslationResult> results) {
        for (TranslationResult result : results) {
            result.setTranslation(Normalizer.normalize(result.getTranslation(), Normalizer.Form.NFC));
            //capitalize the first letter.
            String translation = result.getTranslation();
            if (translation.length() > 0) {
                translation = translation.substring(0, 1).toUpperCase(Locale.ROOT) + translation.substring(1);
            }
            String next = "";
            //capitalize the first letter after each space or hyphen
            for (int i = 0; i < translation.length(); i++) {
                next = Character.toString(translation.charAt(i));
                if ((next.compareTo(" ") == 0) || (next.compareTo("-") == 0)) {
                    // The scan starts on the separator itself and stops before the last character,
                    // so a one-letter final word such as "ab c" is not capitalized here. It is
                    // handled by the check below.
                    while (i < translation.length() - 1) {
                        if (Character.isLetter(translation.charAt(i))) {
                            translation = translation.substring(0, i) + translation.substring(i, i + 1).toUpperCase(Locale.ROOT) + translation.substring(i + 1);
                            break;
                        }
                        i++;
                    }
                }
            }
            //capitalize the last letter
            if ((next.compareTo(" ") == 0) || (next.compareTo("-") == 0)) {
                translation = translation.substring(0, translation.length() - 1) + translation.substring(translation.length() - 1).toUpperCase(Locale.ROOT);
            }

            result.setTranslation(translation);
            result.setSourceDomain(this.fromDomain);
            result.setTranslationDomain(this.toDomain);
        }
        return results;
    }

    /**
     * Cross Product of two sets of intermediate results.
     * takes two sets and combines them together up to limit.
     *
     * @param old lower (in ICU order when transliterated) set
     * @param n higher (in ICU order when transliterated) set 
     * @param lim maximum results to generate
     * @return combination, sorted
     */
    protected static List<IntermediateResult> crossProduct(List<IntermediateResult> old, List<IntermediateResult> n, int lim) {
        List<IntermediateResult> ret = new ArrayList<>(old.size() * n.size());
        // When `old` is empty, `n` itself is returned and is sorted in place, so the caller's list
        // is reordered. An empty `n` with a non-empty `old` yields no combinations at all.
        if (old.isEmpty()) { //nothing to combine with yet, so the combination is the second list
            ret = n;
        } else {
            for (IntermediateResult l1 : old) {
                for (IntermediateResult l2 : n) {
                    ret.add(IntermediateResult.combine(l1, l2));
                }
            }
        }

        // The limit is applied after every token, so the running list never exceeds `lim`. With
        // lim 10 and 10 candidates per token, each step builds at most 100 combinations.
        Collections.sort(ret);
        if (ret.size() > lim) {
            ret = ret.subList(0, lim);
        }
        return ret;
    }

    /**
     * Cross Product of two sets of intermediate results with no-space convention.
     * takes two sets and combines them together up to limit.
     *
     * @param old lower (in ICU order when transliterated) set
     * @param n higher (in ICU order when transliterated) set
     * @param lim maximum results to generate
     * @return combination, sorted
     */
    protected static List<IntermediateResult> crossProductNoSpaces(List<IntermediateResult> old, List<IntermediateResult> n, int lim) {
        List<IntermediateResult> ret = new ArrayList<>(old.size() * n.size());
        if (old.isEmpty()) { //nothing to combine with yet, so the combination is the second list
            ret = n;
        } else {
            for (IntermediateResult l1 : old) {
                for (IntermediateResult l2 : n) {
                    ret.add(IntermediateResult.combineNoSpaces(l1, l2));
                }
            }
        }

        Collections.sort(ret);
        if (ret.size() > lim) {
            ret = ret.subList(0, lim);
        }
        return ret;
    }

    /**
     * Converts an intermediate result to a translation result
     * Utility method to prevent unknown indices from getting forgotten.
     *
     * @param inter The intermediate result.
     * @return The translation result.
     */
    protected static TranslationResult convertResult(IntermediateResult inter) {
        TranslationResult result = new TranslationResult();
        result.setTranslation(inter.getTranslation());
        result.setConfidence(inter.getScore());
        // Unknown indices are start/end pairs, so [0, 3, 5, 8] counts as 2 tokens.
        result.setAdditionalInformation(new NonDictionaryTokenResult(inter.getUnknownIndices(), inter.getUnknownIndices().size()/2));
        result.setAdditionalInformation(new LanguageOfOriginResult(inter.getLooIndices(), inter.getLoos()));
        return result;
    }

    /**
     * Converts a final translation result to an intermediate result
     * Utility method to prevent unknown indices from getting forgotten.
     *
     * @param translationResult The translation result.
     * @return The intermediate result.
     */
    protected static IntermediateResult convertResult(TranslationResult translationResult) {
        // Missing additional information becomes empty index and language lists.
        NonDictionaryTokenResult unknownResult = translationResult.getAdditionalInformation(NonDictionaryTokenResult.class);
        LanguageOfOriginResult looResult = translationResult.getAdditionalInformation(LanguageOfOriginResult.class);
        return new IntermediateResult(translationResult.getTranslation(),
                translationResult.getConfidence(),
                unknownResult != null ? unknownResult.getIndices() : new ArrayList<>(),
                looResult != null ? looResult.getIndices() : new ArrayList<>(),
                looResult != null ? looResult.getLanguageOfOrigin() : new ArrayList<>());
    }

    @Override
    public List<TranslationResult> translate(ITranslatable input) throws RNTException {
        List<TranslationResult> results = new ArrayList<>();
        String inputString = input.getData();

        // CTC input keeps its original form, and its tokens are joined without spaces below.
        if (fromDomain.getTransliterationScheme() != TransliterationScheme.CTC) {
            //CTC input is not pre-processed
            inputString = preTranslateProcess(input);
        }

        // The override lookup uses the raw input, not the pre-processed string. Override results
        // are returned before postTranslateProcess, so they are not NFC-recomposed or capitalized
        // and get no domains set here.
        List<TranslationResult> overrideResults = checkFullnameOverrides(input.getData(), input.getEntityType());
        // A full-name override, when present, replaces all per-token translation.
        if (!overrideResults.isEmpty()) { //no need to continue if override found
            return overrideResults;
        }

        List<IntermediateResult> tokenResults = new ArrayList<>();
        for (String token : NameStringNormalizer.tokenize(inputString, NameStringNormalizer.getNonHyphenSplitLit())) {
            if (fromDomain.getTransliterationScheme() != TransliterationScheme.CTC) {
                tokenResults = crossProduct(tokenResults,
                        translateToken(token, input.getLanguageOfOrigin(), input.getEntityType()), this.maximumResults);
            } else { //CTC-style
                tokenResults = crossProductNoSpaces(tokenResults,
                        translateToken(token, input.getLanguageOfOrigin(), input.getEntityType()), this.maximumResults);
            }
        }

        for (IntermediateResult tokenResult : tokenResults) {
            if (results.size() > this.maximumResults) {
                break;
            }
            // Low-confidence candidates are dropped. If all are dropped, the fallback below
            // applies.
            if (tokenResult.getScore() < this.minimumConfidence) {
                continue;
            }
            TranslationResult result = convertResult(tokenResult);
            // The completion info records the pre-processed string, not the raw input.
            result.setAdditionalInformation(new OrthographyCompletionResult(inputString, 1.0));
            results.add(result);
        }

        if (results.isEmpty()) {
            //Ensure at least one result is returned in case code above fails to produce one
            TranslationResult gigo = new TranslationResult();
            gigo.setTranslation(input.getData());
            gigo.setConfidence(0.0);
            results.add(gigo);
        }


        return postTranslateProcess(results);
    }

    /**
     * Translates a single token into a list of probabilistic Strings.
     *
     * @param input Single token.
     * @param languageOfOrigin LOO code.
     * @param entityType entity type code.
     * @return List of intermediate results.
     */
    public List<IntermediateResult> translateToken(String input, LanguageCode languageOfOrigin, int entityType) {

        List<IntermediateResult> overrideResults = checkTokenOverrides(input, entityType);
        // Token overrides take precedence over the model. The languageOfOrigin argument does not
        // affect the result here.
        if (overrideResults.isEmpty()) {
            return translateToken(input);
        }

        return overrideResults;

    }

    /**
     * Translates a single token into a list of probabilistic Strings.
     *
     * @param input Single token.
     * @return List of intermediate results.
     */
    public abstract List<IntermediateResult> translateToken(String input);

    /**
     * This yields exactly one candidate with score 1.0 and no unknown spans. The
     * language-of-origin span covers the whole source token.
     */
    protected List<IntermediateResult> translateTokenICUScheme(String token, String translation, LanguageCode loo) {
        List<IntermediateResult> results = new ArrayList<>();
        double resultScore = 1.0;
        List<Integer> unknownIndices = new ArrayList<>();
        List<Integer> looIndices = new ArrayList<>();
        List<LanguageCode> looCodes = new ArrayList<>();

        looIndices.add(0);
        looIndices.add(token.length());
        looCodes.add(loo);

        results.add(new IntermediateResult(translation, resultScore,
                unknownIndices, looIndices, looCodes));

        return results;
    }

    protected List<IntermediateResult> getInterResults(List<DictDecode.ScoredString> hmmResults, String token, LanguageCode loo) {
        ArrayList<IntermediateResult> ret = new ArrayList<>();
        // With no model output, the token is echoed at score 0.0. Its whole span is marked both
        // unknown and of UNKNOWN origin.
        if (hmmResults.isEmpty()) {

            ret.add(new IntermediateResult(token, 0.0, Arrays.asList(0, token.length()), Arrays.asList(0, token.length()),
                    List.of(LanguageCode.UNKNOWN)));

        } else {

            for (DictDecode.ScoredString result : hmmResults) {
                ret.add(convertHMMResult(result, loo));
            }


        }
        return ret;
    }


    /**
     * Looks up token overrides for each of the given tokens.
     * @param primaryTerms tokens to check.
     * @param entityType entity type code.
     * @return map from token index to the best override translation.
     */
    protected HashMap<Integer, String> genTokenOverrides(String[] primaryTerms, int entityType) {
        HashMap<Integer, String> overrideMap = new HashMap<>();
        for (int i = 0; i < primaryTerms.length; i++) {
            List<IntermediateResult> overrideResults = checkTokenOverrides(primaryTerms[i], entityType);
            if (!overrideResults.isEmpty()) {
                // Only the first override per token is kept, keyed by array position. Tokens
                // without an override are absent from the map.
                overrideMap.put(i, overrideResults.get(0).getTranslation());
            }
        }
        return overrideMap;
    }


    protected List<IntermediateResult> checkTokenOverrides(String token, int entityType) {
        return DictionaryService.lookup(token, this.fromDomain, this.toDomain, entityType, OverrideType.TOKEN).stream()
                .map(BasicTranslator::convertResult)
                .collect(Collectors.toList());
    }

    protected List<IntermediateResult> checkFullnameOverridesAsIntermediateResults(String input, int entityType) {
        return checkFullnameOverrides(input, entityType).stream()
                .map(BasicTranslator::convertResult)
                .collect(Collectors.toList());
    }

    private List<TranslationResult> checkFullnameOverrides(String input, int entityType) {
        List<TranslationResult> overrideResults = DictionaryService.lookup(input, this.fromDomain, this.toDomain, entityType, OverrideType.FULLNAME);
        //Sort in descending order by confidence
        if (!overrideResults.isEmpty()) {
            // The list from the lookup is sorted and truncated in place, so it must be mutable.
            // Truncation keeps the maximumResults highest-confidence entries.
            overrideResults.sort((TranslationResult e1, TranslationResult e2) ->
                Double.compare(e2.getConfidence(), e1.getConfidence()));
            if (overrideResults.size() > this.maximumResults) {
                overrideResults.subList(this.maximumResults, overrideResults.size()).clear();
            }
        }
        return overrideResults;
    }

    protected List<TranslationResult> checkFullnameOverrides(ITranslatable input) {
        return checkFullnameOverrides(input.getData(), input.getEntityType());
    }

    protected IntermediateResult convertHMMResult(DictDecode.ScoredString result, LanguageCode loo) {
        int i = 0;
        int unkInd = 0;

        List<Integer> looIndices = new ArrayList<>();
        List<Integer> unknownIndices = new ArrayList<>();
        List<LanguageCode> looCodes = new ArrayList<>();

        //add loo
        looIndices.add(i);
        // The language-of-origin span is [0, output length]. In translateTokenICUScheme it is
        // measured on the source token instead.
        i += result.string.length();
        looIndices.add(i);
        looCodes.add(loo);

        //add possible unknown
        if (result.fromGM) {
            unknownIndices.add(unkInd);
            unkInd += result.string.length();
            unknownIndices.add(unkInd);
            // This rewrites the caller's ScoredString. A model result below minimumConfidence gets
            // gmThreshold as its score instead of its own.
            if (result.score < minimumConfidence) {
                result.score = gmThreshold;
            }
        }


        return new IntermediateResult(result.string, result.score, unknownIndices, looIndices, looCodes);
    }

}
