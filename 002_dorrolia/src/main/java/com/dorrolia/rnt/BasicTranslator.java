/*
 * Abstract base for name translators that keeps the source and target text domains and a registry
 * of option instances keyed by option class. The registry is filled once by the constructor, which
 * creates one default instance per supported class. getOption and setOption read and replace
 * entries in it. Setting a PerformanceTradeoff also switches the shared lambda/maxmod pair that
 * subclasses read. Static and instance helpers normalize input text, tidy and capitalize output,
 * merge partial results and convert them to TranslationResult.
 */
package com.dorrolia.rnt;

import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.rnt.internal.IntermediateResult;
import com.dorrolia.rnt.options.Option;
import com.dorrolia.rnt.options.PerformanceTradeoff;
import com.dorrolia.shaded.com.ibm.icu.text.Normalizer;
import com.dorrolia.util.TextDomain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The base translator. Implements just the boilerplate.
 *
 */
public abstract class BasicTranslator extends CommonTranslator {

    /**
     * Each LAMBDAn/MAXMODn pair is selected together by setOption from one PerformanceTradeoff
     * value, and pair 0 is the starting state.
     */
    protected static final double LAMBDA0 = .001;
    protected static final int MAXMOD0 = 3000;
    protected static final double LAMBDA1 = 0.1;
    protected static final int MAXMOD1 = 1000;
    protected static final double LAMBDA2 = 1e-05;
    protected static final int MAXMOD2 = 10000;
    protected static final double LAMBDA3 = 1e-07;
    protected static final int MAXMOD3 = 20000;

    protected double lambda = LAMBDA0;
    protected int maxmod = MAXMOD0;
    protected TextDomain fromDomain;
    protected TextDomain toDomain;
    
    /**
     * Keys are exact option classes and values the current instances, so the set of accepted
     * options is fixed at construction and setOption only replaces values.
     */
    private Map<Class<? extends Option<?>>, Option<?>> supportedOptions;
    
    @SuppressWarnings("unchecked")
    protected BasicTranslator(TextDomain fromDomain,
                              TextDomain toDomain,
                              List<Class<?>> supportedOptions) {
        this.fromDomain = fromDomain;
        this.toDomain = toDomain;
        this.supportedOptions = new HashMap<Class<? extends Option<?>>, Option<?>>();
        // Each class is built through its no-argument constructor to give its default value, and a
        // class that cannot be instantiated aborts construction with a RuntimeException. A class
        // listed twice ends up as a single key.
        for (Class<?> option0 : supportedOptions) {
            Class<? extends Option<?>> option = (Class<? extends Option<?>>) option0;
            try {
                Object instance = option0.newInstance();
                Option<?> castInstance = option.cast(instance);
                this.supportedOptions.put(option, castInstance);
            } catch (InstantiationException e) {
                throw new RuntimeException("Failed to initialize supported Options", e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Failed to initialize supported Options", e);
            }
        }
    }

    public TextDomain getFromDomain() {
        return fromDomain;
    }

    protected void setFromDomain(TextDomain fromDomain) {
        this.fromDomain = fromDomain;
    }

    public TextDomain getToDomain() {
        return toDomain;
    }

    protected void setToDomain(TextDomain toDomain) {
        this.toDomain = toDomain;
    }

    @Override
    public List<Class<?>> getSupportedOptions() {
        // A new list is returned, so callers may change it without touching the registry. Its
        // order follows HashMap iteration and is not fixed.
        List<Class<?>> list = new ArrayList<Class<?>>(this.supportedOptions.size());
        list.addAll(this.supportedOptions.keySet());
        return list;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public <T extends Option<?>> T getOption(Class<T> optionKey) 
        throws NameTranslatorInvalidOption {
        if (this.supportedOptions.containsKey(optionKey)) {
            return (T)supportedOptions.get(optionKey);
        } else {
            String opt = optionKey.getName();
            throw new NameTranslatorInvalidOption("This translator does not support " + opt);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Option<?>> void setOption(T optionValue)
        throws NameTranslatorInvalidOption {
        // The lookup uses the exact runtime class, so an instance of a subclass of a supported
        // option is rejected.
        if (this.supportedOptions.containsKey(optionValue.getClass())) {
            this.supportedOptions.put((Class<? extends Option<?>>)optionValue.getClass(), optionValue);
            // the performance tradeoff selects the model's smoothing parameters
            if (optionValue instanceof PerformanceTradeoff) {
                switch(((PerformanceTradeoff)optionValue).getValue()) {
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
                    throw new NameTranslatorInvalidOption("Invalid PerformanceTradeoff value: " + 
                                                          ((PerformanceTradeoff)optionValue).getValue());
                }
            }
        } else {
            String opt = optionValue.getClass().getName();
            throw new NameTranslatorInvalidOption("This translator does not support " + opt);
        }
    }

    
    protected String preTranslateProcess(ITranslatable input) {
        // Script- and language-aware character normalization runs first. NFKD then splits
        // compatibility forms and accented letters into base letters plus combining marks, so "é"
        // becomes "e" followed by U+0301.
        String normalized = NameStringNormalizer.charNormalize(input.getData(), input.getLanguage(), input.getScript(), input.getEntityType());
        return Normalizer.normalize(normalized, Normalizer.NFKD);
    }

    protected List<TranslationResult> postTranslateProcess(List<TranslationResult> results) {

        for (TranslationResult result : results) {
            //-- first normalize/compose the resulting translated string for
            //displaying in composed form
            result.setTranslation(Normalizer.normalize(result.getTranslation(), Normalizer.NFC));

            //now convert to uppercase. basically uppercase first letter
            // and all letters after spaces and hyphens. 'Alice-lovner' => 'Alice-Lovner'
            String translation = result.getTranslation(); 
            // The guard avoids substring(0, 1) throwing on an empty translation.
            if (translation.length() > 0) {
                translation = translation.substring(0, 1).toUpperCase() +
                    translation.substring(1, translation.length());
            }
        
            String next = "";
            for (int i = 0; i < translation.length(); i++) {
                next = Character.toString(translation.charAt(i));
                // On a space or hyphen, the inner loop advances the shared index i to the first
                // letter after it and uppercases that letter. The outer scan then resumes past it,
                // so "anne-marie lee" becomes "Anne-Marie Lee". The inner loop stops before the
                // last character, which is left to the check after the scan.
                if (next.compareTo(" ") == 0 || next.compareTo("-") == 0) {
                    //found space or hyphen.. up case next char if there is one
                    for (; i < translation.length()-1; i++) {
                        if (Character.isLetter(translation.charAt(i))) {
                            translation = translation.substring(0, i) +
                                translation.substring(i, i + 1).toUpperCase() +
                                translation.substring(i + 1, translation.length()); 

                            break;
                        }
                    }
                }
            }
            // next still holds a separator when the inner loop ran out before finding a letter. In
            // that case the final character is uppercased, so "ann b" becomes "Ann B". If that
            // character is itself the separator, uppercasing leaves it unchanged.
            if (next.compareTo(" ") == 0 || next.compareTo("-") == 0) {
                translation = translation.substring(0, translation.length()-1) +
                    translation.substring(translation.length()-1, translation.length()).toUpperCase();

            }
            result.setTranslation(translation);
        }
        return results;
    }

    /**
     * Combines every old result with every new result, sorts the combinations
     * and keeps at most maxResultsToReturn of them.
     * @param oldResults previous results, but not necessarily the same as the previous iteration's newResults.
     * @param newResults newly produced values.
     * @param maxResultsToReturn limit on results;
     * @return new, expanded results
     */
    static protected List<IntermediateResult> crossProduct(List<IntermediateResult> oldResults,
            List<IntermediateResult> newResults, int maxResultsToReturn) {
        // Capacity is the number of pairings. With no old results, newResults itself is used as
        // the seed, so that caller's list is sorted in place. Empty newResults with non-empty old
        // results yields an empty list.
        List<IntermediateResult> combined = new ArrayList<IntermediateResult>(oldResults.size() * newResults.size());
        if (oldResults.isEmpty()) {
            combined = newResults;
        } else {
            for (IntermediateResult first : oldResults) {
                for (IntermediateResult second : newResults) {
                    combined.add(IntermediateResult.combine(first, second));
                }
            }
        }
        // sort list of available translations by score
        Collections.sort(combined);

        // discard all but maxResults elements
        if (combined.size() > maxResultsToReturn) {
            // subList returns a view backed by combined. For example, 3 old results times 4 new
            // results give 12 combinations, and with a limit of 5 only the first 5 after sorting
            // are kept.
            combined = combined.subList(0, maxResultsToReturn);
        }
        return combined;
    }

    static protected TranslationResult convertResult(IntermediateResult inter) {
        TranslationResult result = new TranslationResult();
        result.setTranslation(inter.getTranslation());
        result.setConfidence(inter.getScore());
        // The token count passed is half the length of the unknown-index list, so 6 entries give
        // 3. The language-of-origin information is set by a second call right after this one.
        result.setAdditionalInformation(new NonDictionaryTokenResult(inter.getUnknownIndices(), inter.getUnknownIndices().size() / 2));
        result.setAdditionalInformation(new LanguageOfOriginResult(inter.getLooIndices(), inter.getLoos()));
        return result;
    }


}
