package com.dorrolia.shaded.com.dorrolia.rosette.csc.internal;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.dm.AbstractAnnotator;
import com.dorrolia.rosette.dm.AnnotatedText;
import com.dorrolia.rosette.dm.ListAttribute;
import com.dorrolia.rosette.dm.TranslatedTokens;
import com.dorrolia.shaded.com.dorrolia.rosette.breaks.ScriptRegionBreaker;
import com.dorrolia.shaded.com.dorrolia.rosette.breaks.ScriptRegionResults;
import com.dorrolia.shaded.com.dorrolia.rosette.breaks.Tokenizer;
import com.dorrolia.shaded.com.dorrolia.rosette.csc.CSCAnalyzer;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;

/**
 * Converts the Chinese in a text into another regional variant of Chinese. The text is split into
 * script regions and each region into tokens; tokens of Han regions get the analyzer's
 * translation, other tokens keep their text. The result is the input plus one
 * {@link TranslatedTokens} per token, in text order.
 */
public class CSCAnnotator extends AbstractAnnotator {
    private final Tokenizer tokenizer;
    private final CSCAnalyzer analyzer;
    private final ScriptRegionBreaker scriptRegionBreaker;

    /**
     * @param language the language of the input, which the tokenizer and analyzer were made for
     */
    public CSCAnnotator(LanguageCode language, Tokenizer tokenizer, CSCAnalyzer analyzer,
                        ScriptRegionBreaker scriptRegionBreaker) {
        this.tokenizer = tokenizer;
        this.analyzer = analyzer;
        this.scriptRegionBreaker = scriptRegionBreaker;
    }

    /**
     * The tokenizer is shared state, so calls on one instance must not overlap.
     */
    @Override
    public AnnotatedText annotate(AnnotatedText input) {
        String text = input.getData().toString();
        ScriptRegionResults regions = scriptRegionBreaker.locateScriptRegions(text.toCharArray(), 0, text.length());
        ListAttribute.Builder<TranslatedTokens> translations = new ListAttribute.Builder<>(TranslatedTokens.class);
        for (int x = 0; x < regions.size(); x++) {
            boolean han = regions.getScripts()[x] == ISO15924.Hani;
            tokenizer.setReader(new StringReader(text.substring(regions.getStartOffsets()[x], regions.getEndOffsets()[x])));
            try {
                for (Token token = tokenizer.next(); token != null; token = tokenizer.next()) {
                    String translation = token.toString();
                    if (han) {
                        analyzer.analyze(token);
                        translation = token.getTranslation();
                    }
                    translations.add(new TranslatedTokens(Collections.singletonList(translation)));
                }
            } catch (IOException e) {
                throw new RosetteRuntimeException(e);
            }
        }
        return new AnnotatedText.Builder(input).translatedTokens(translations.build()).build();
    }
}
