/*
 * Reuses the Pushto translator creation and transliteration flow, overriding both option hooks so
 * Arabic-script and English-output translators receive only the complete orthography option.
 */
package com.dorrolia.rnt.assistant.internal;

import com.dorrolia.rnt.ITranslator;
import com.dorrolia.rnt.NameTranslatorInvalidOption;
import com.dorrolia.rnt.assistant.Options;
import com.dorrolia.rnt.options.CompleteOrthographyOption;

/**
 * Assistant for Persian
 *
 */

public class PersianAssistant extends PushtoAssistant {

    /**
     * Unlike the inherited hook, no normalization option is set here.
     */
    @Override
    void applyToArabOptions(ITranslator translator, Options options) throws NameTranslatorInvalidOption {
        translator.setOption(new CompleteOrthographyOption(options.isOrthography()));
    }

    /**
     * Region and variant spelling options are not applied for Persian.
     */
    @Override
    void applyToEngOptions(ITranslator translator, Options options) throws NameTranslatorInvalidOption {
        translator.setOption(new CompleteOrthographyOption(options.isOrthography()));
    }
}
