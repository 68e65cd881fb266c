/*
 * Adapts a name translator to the annotator interface for single names. annotateMany rejects some
 * target languages, converts the input to the matching library's Name, translates it and maps each
 * result to TranslatedData carrying its domains and confidence. annotate returns the first of
 * those or null. Plain-text inputs are refused, and translator errors become unsupported-language
 * or runtime exceptions.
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
import java.util.stream.Collectors;

public class RNTAnnotator implements NameTranslationAnnotator {

    private CommonTranslator translator;
    private LanguageCode toLang;

    /**
     * The target language is taken from the basic translator's destination domain.
     */
    public RNTAnnotator(BasicTranslator translator) {
        this.translator = translator;
        this.toLang = translator.getToDomain().getLanguage();
    }

    /**
     * The target language is supplied by the caller.
     */
    public RNTAnnotator(CommonTranslator translator, LanguageCode toLang) {
        this.translator = translator;
        this.toLang = toLang;
    }

    public LanguageCode getToLang() {
        return toLang;
    }

    @Override
    public AnnotatedText annotate(CharSequence input) {
        throw new UnsupportedOperationException("RNT Annotator does not support CharSequence as input!");
    }

    @Override
    public AnnotatedText annotate(AnnotatedText input) {
        throw new UnsupportedOperationException("RNT Annotator does not support AnnotatedText as input!");
    }

    @Override
    public TranslatedData annotate(Name input) {
        List<TranslatedData> results = annotateMany(input);
        if (results.isEmpty()) {
            return null;
        } else {
            return results.get(0);
        }
    }

    @Override
    public List<TranslatedData> annotateMany(Name input) {

        // A text is rejected only when all three hold: the target is not English, the guessed
        // script is not Latin, and the target differs from the name's language of use. Arabic text
        // with Arabic language of use is rejected for French but allowed for English.
        ISO15924 guessedScript = NameBuilder.guessScript(input.getText());
        if (toLang != LanguageCode.ENGLISH && guessedScript != ISO15924.Latn && toLang != input.getLanguageOfUse()) {
            throw new RosetteUnsupportedLanguageException(toLang, "Translations from data: " + input.getText() + " to " + toLang.languageName() + " are not supported.");
        }

        com.dorrolia.rni.match.Name rntName = ADMUtils.convertName(input);
        List<TranslationResult> results;
        try {
            // Untranslatable and unsupported-translator errors become unsupported-language errors
            // tagged with the input's language of origin; any other RNTException is wrapped as a
            // runtime exception.
            results = translator.translate(rntName);
        } catch (UntranslatableException ue) {
            throw new RosetteUnsupportedLanguageException(input.getLanguageOfOrigin(), ue.getMessage(), ue);
        } catch (UnsupportedBasicTranslatorException ue) {
            throw new RosetteUnsupportedLanguageException(input.getLanguageOfOrigin(), ue.getMessage(), ue);
        } catch (RNTException e) {
            throw new RosetteRuntimeException(e);
        }
        // Result order from the translator is kept, which is what makes annotate's first element
        // meaningful.
        List<TranslatedData> rv = results.stream().map(r -> new TranslatedData.Builder(r.getSourceDomain(), r.getTranslationDomain(), r.getTranslation()).confidence(r.getConfidence()).build()).collect(Collectors.toList());
        return rv;
    }

    @Override
    public void close() {
        // Closes the wrapped translator too, including for any other caller sharing it.
        translator.close();
    }
}
