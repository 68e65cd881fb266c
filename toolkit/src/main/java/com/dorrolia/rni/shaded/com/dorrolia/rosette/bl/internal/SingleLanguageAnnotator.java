package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analyzer;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.InternalAPIShim;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.dm.AbstractAnnotator;
import com.dorrolia.rosette.dm.AnnotatedText;
import com.dorrolia.rosette.dm.HanMorphoAnalysis;
import com.dorrolia.rosette.dm.LayoutRegion;
import com.dorrolia.rosette.dm.ListAttribute;
import com.dorrolia.rosette.dm.MorphoAnalysis;
import com.dorrolia.rosette.dm.ScriptRegion;
import com.dorrolia.rosette.dm.Sentence;
import com.dorrolia.shaded.com.dorrolia.rosette.breaks.ScriptRegionBreaker;
import com.dorrolia.shaded.com.dorrolia.rosette.breaks.ScriptRegionResults;
import com.dorrolia.shaded.com.dorrolia.rosette.breaks.Tokenizer;
import com.dorrolia.util.LanguageCode;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Annotates text of one language: script regions, then tokens and sentences from the tokenizer,
 * analyzed one sentence at a time by the analyzer (if any). With fragment boundary detection,
 * sentences that end a fragment (e.g. a table cell) also give structured layout regions.
 * The tokenizer and analyzer are reused, so an instance must not annotate concurrently.
 */
public class SingleLanguageAnnotator extends AbstractAnnotator {
    private final boolean fragmentBoundaryDetection;
    private final Tokenizer tokenizer;
    private final Analyzer analyzer;
    private final ScriptRegionBreaker scriptRegionBreaker;

    /**
     * @param language the language of the text; the tokenizer and analyzer are made for it
     * @param fragmentBoundaryDetection whether to report layout regions
     * @param tokenizer the tokenizer
     * @param analyzer the analyzer, or null for tokens without analyses
     * @param scriptRegionBreaker the script region breaker
     */
    public SingleLanguageAnnotator(LanguageCode language, boolean fragmentBoundaryDetection, Tokenizer tokenizer,
            Analyzer analyzer, ScriptRegionBreaker scriptRegionBreaker) {
        this.fragmentBoundaryDetection = fragmentBoundaryDetection;
        this.tokenizer = tokenizer;
        this.analyzer = analyzer;
        this.scriptRegionBreaker = scriptRegionBreaker;
    }

    @Override
    public AnnotatedText annotate(AnnotatedText input) {
        String text = input.getData().toString();
        AnnotatedText.Builder builder = new AnnotatedText.Builder(input);

        ScriptRegionResults regions = scriptRegionBreaker.locateScriptRegions(text.toCharArray(), 0, text.length());
        ListAttribute.Builder<ScriptRegion> scriptRegions = new ListAttribute.Builder<>(ScriptRegion.class);
        for (int x = 0; x < regions.size(); x++) {
            scriptRegions.add(new ScriptRegion.Builder(regions.getStartOffsets()[x], regions.getEndOffsets()[x],
                    regions.getScripts()[x]).build());
        }

        ListAttribute.Builder<com.dorrolia.rosette.dm.Token> tokens =
                new ListAttribute.Builder<>(com.dorrolia.rosette.dm.Token.class);
        ListAttribute.Builder<Sentence> sentences = new ListAttribute.Builder<>(Sentence.class);
        ListAttribute.Builder<LayoutRegion> layoutRegions = new ListAttribute.Builder<>(LayoutRegion.class);
        tokenizer.setReader(new StringReader(text));
        List<Token> sentence = new ArrayList<>();
        int sentenceStart = 0;
        int layoutStart = 0;
        LayoutRegion.Layout layout = null;
        try {
            Token token = nextToken();
            while (token != null) {
                sentence.add(token);
                Token next = nextToken();
                if (next == null || token.isEndOfSentence()) {
                    // A sentence runs up to the next one's first token, the last one to the end.
                    int sentenceEnd = next == null ? text.length() : next.getOriginalStart();
                    addSentence(sentence, tokens);
                    sentences.add(new Sentence.Builder(sentenceStart, sentenceEnd).build());
                    if (fragmentBoundaryDetection) {
                        LayoutRegion.Layout sentenceLayout = InternalAPIShim.isEndOfFragment(token)
                                ? LayoutRegion.Layout.STRUCTURED : LayoutRegion.Layout.UNSTRUCTURED;
                        // Consecutive sentences of one layout make one region.
                        if (layout != null && layout != sentenceLayout) {
                            layoutRegions.add(new LayoutRegion.Builder(layoutStart, sentenceStart, layout).build());
                            layoutStart = sentenceStart;
                        }
                        layout = sentenceLayout;
                    }
                    sentenceStart = sentenceEnd;
                    sentence.clear();
                }
                token = next;
            }
        } catch (IOException e) {
            throw new RosetteRuntimeException(e);
        }
        builder.scriptRegions(scriptRegions.build());
        builder.tokens(tokens.build());
        builder.sentences(sentences.build());
        if (fragmentBoundaryDetection) {
            if (layout != null) {
                layoutRegions.add(new LayoutRegion.Builder(layoutStart, text.length(), layout).build());
            }
            builder.layoutRegions(layoutRegions.build());
        }
        return builder.build();
    }

    /**
     * A copy of the next token, as tokenizers may return one Token object again and again.
     */
    private Token nextToken() throws IOException {
        Token token = tokenizer.next();
        return token == null ? null : (Token) token.clone();
    }

    /**
     * Analyzes (and disambiguates) the tokens of one sentence together, and adds them.
     */
    private void addSentence(List<Token> sentence, ListAttribute.Builder<com.dorrolia.rosette.dm.Token> tokens) {
        if (analyzer != null) {
            analyzer.analyze(sentence);
        }
        for (Token token : sentence) {
            tokens.add(toToken(token));
        }
    }

    /**
     * The token's surface text at its offsets in the input, with its analyses, the selected one
     * first, and the normalized forms they give.
     */
    private static com.dorrolia.rosette.dm.Token toToken(Token token) {
        com.dorrolia.rosette.dm.Token.Builder builder = new com.dorrolia.rosette.dm.Token.Builder(
                token.getOriginalStart(), token.getOriginalEnd(), token.toString());
        Analysis[] analyses = token.getAnalyses();
        if (analyses != null) {
            List<Analysis> ordered = new ArrayList<>(analyses.length);
            if (token.getSelectedAnalysis() != null) {
                ordered.add(token.getSelectedAnalysis());
            }
            for (Analysis analysis : analyses) {
                if (analysis != token.getSelectedAnalysis()) {
                    ordered.add(analysis);
                }
            }
            List<String> normalized = new ArrayList<>();
            for (Analysis analysis : ordered) {
                builder.addAnalysis(toMorphoAnalysis(token, analysis));
                String form = analysis.getNormalizedToken();
                if (form != null && !normalized.contains(form)) {
                    normalized.add(form);
                }
            }
            if (!normalized.isEmpty()) {
                builder.normalized(normalized);
            }
        }
        return builder.build();
    }

    private static MorphoAnalysis toMorphoAnalysis(Token token, Analysis analysis) {
        MorphoAnalysis.Builder<?, ?> builder;
        if (analysis.getReadings() != null) {
            HanMorphoAnalysis.Builder hanBuilder = new HanMorphoAnalysis.Builder();
            for (String reading : analysis.getReadings()) {
                hanBuilder.addReading(reading);
            }
            builder = hanBuilder;
        } else {
            builder = new MorphoAnalysis.Builder<>();
        }
        builder.lemma(analysis.getLemma()).partOfSpeech(analysis.getPartOfSpeech()).tagSet(analysis.getTagSet());
        if (analysis.getCompoundComponents() != null) {
            // A component has the text of its part, at the offsets of the whole token.
            for (String component : analysis.getCompoundComponents()) {
                builder.addComponent(new com.dorrolia.rosette.dm.Token.Builder(token.getOriginalStart(),
                        token.getOriginalEnd(), component).build());
            }
        }
        return builder.build();
    }
}
