package com.dorrolia.rnt;

import com.dorrolia.names.util.CloseableThrowsNothing;
import com.dorrolia.rnt.options.Option;

import java.util.List;

/**
 * An <code>ITranslator</code> is a named entity translator.
 *
 */
public interface ITranslator extends CloseableThrowsNothing {
    /**
     * Translate given <code>ITranslatable</code> object.
     *
     * @param translatable <code>ITranslatable</code> for translation
     * @return list of <code>TranslationResult</code>
     * @throws RNTException thrown when translation fails
     */
    List<TranslationResult> translate(ITranslatable translatable) throws RNTException;

    /**
     * Set the minimum confidence score for the translated result.
     *
     * @param mimumumConfidence the minimum confidence
     */
    void setMinimumConfidence(double mimumumConfidence);

    /**
     * Get the minimum confidence score for the translated result.
     *
     * @return minimumConfidence
     */
    double getMinimumConfidence();

    /**
     * Set the maximum number of translations returned by the translator.
     *
     * @param maximumResults int
     */
    void setMaximumResults(int maximumResults);

    /**
     * Get the maximum number of translations returned by the translator.
     *
     * @return int The maximum number of translations returned.
     */
    int getMaximumResults();

    /**
     * Set a given <code>Option</code>.
     *
     * @param optionValue the <code>Option</code> to be set
     * @throws NameTranslatorInvalidOption thrown when optionValue is not a supported Option
     */
    <T extends Option<?>> void setOption(T optionValue) throws NameTranslatorInvalidOption;

    /**
     * Get the value for a given <code>Option</code>.
     *
     * @param optionKey the class of the <code>Option</code>
     * @param <T>       concrete Option type
     * @return the corresponding Option
     * @throws NameTranslatorInvalidOption thrown when optionKey not a supported Option
     */
    <T extends Option<?>> T getOption(Class<T> optionKey) throws NameTranslatorInvalidOption;

    /**
     * Get the subclasses of <code>Option</code> that this <code>ITranslator</code> supports.
     *
     * @return list of Class
     */
    List<Class<?>> getSupportedOptions();

    /**
     * Narrowed from CloseableThrowsNothing so callers need no checked exception handling.
     */
    @Override
    void close();
}
