/*
 * Adapts a name translator to the Rosette name translation annotator interface. A Rosette Name is
 * checked for a supported direction, converted to the internal name type and translated, and the
 * first result is returned as TranslatedData. Only Name input is accepted: the text annotate
 * overloads throw. close is passed on to the wrapped translator.
 */
package com.dorrolia.rnt;

import com.dorrolia.names.internal.ADMUtils;
import com.dorrolia.rni.match.NameBuilder;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.RosetteUnsupportedLanguageException;
import com.dorrolia.rosette.dm.AnnotatedText;
import com.dorrolia.rosette.dm.Name;
import com.dorrolia.rosette.dm.TranslatedData;
import com.dorrolia.rosette.dm.names.NameTranslationAnnotator;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

import java.util.List;

/**
 * Provides access to existent RNT APIs through a Rosette API interface.
 */
public class RNTAnnotator implements NameTranslationAnnotator {
    private CommonTranslator translator;
    private LanguageCode toLang;

    public RNTAnnotator(BasicTranslator translator) {
        this.translator = translator;
        // The target language comes from the translator's to-domain; the other constructor takes
        // it explicitly for a CommonTranslator.
        this.toLang = translator.getToDomain().getLanguage();
    }

    public RNTAnnotator(CommonTranslator translator, LanguageCode toLang) {
        this.translator = translator;
        this.toLang = toLang;
    }

    public LanguageCode getToLang(){
        return toLang;
    }

    public AnnotatedText annotate(CharSequence input) {
        throw new UnsupportedOperationException("RNT Annotator does not support CharSequence as input!");
    }

    public AnnotatedText annotate(AnnotatedText input) {
        throw new UnsupportedOperationException("RNT Annotator does not support AnnotatedText as input!");
    }

    @Override
    public TranslatedData annotate(Name input) {
        ISO15924 guessedScript = NameBuilder.guessScript(input.getText());
        // Rejects only when all three conditions hold; for example, Cyrillic input with Russian as
        // language of use, translated to Japanese, is refused.
        if (toLang != LanguageCode.ENGLISH &&
            guessedScript != ISO15924.Latn &&
            toLang != input.getLanguageOfUse()) {
            throw new RosetteUnsupportedLanguageException(toLang,
                "Translations from data: "+input.getText()+" to " +
                toLang.languageName()+" are not supported.");
        }

        com.dorrolia.rni.match.Name rntName = ADMUtils.convertName(input);
        List<TranslationResult> results;
        try {
            results = translator.translate(rntName);
        } catch (UntranslatableException ue){
            throw new RosetteUnsupportedLanguageException(input.getLanguageOfOrigin(), ue.getMessage(), ue);
        } catch (UnsupportedBasicTranslatorException ue){
            throw new RosetteUnsupportedLanguageException(input.getLanguageOfOrigin(), ue.getMessage(), ue);
        } catch (RNTException e) {
            throw new RosetteRuntimeException(e);
        }
        // No results gives null rather than an exception; otherwise only the first result's
        // domain, text and confidence are kept.
        if (results.isEmpty()) return null;
        TranslationResult topResult = results.get(0);
        return new TranslatedData.Builder(topResult.getTranslationDomain(), topResult.getTranslation())
            .confidence(topResult.getConfidence())
            .build();
    }

    @Override
    public void close() {
        translator.close();
    }
}
