package com.dorrolia.shaded.com.dorrolia.rosette.csc;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.AnalysisCache;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.util.LanguageCode;

import java.util.List;

/**
 * Interacts with a {@link CSCCandidateGenerator} to produce
 * a translation of the term in the token provided.
 */
class CSCCandidateGeneratorAnalyzer implements CSCAnalyzer {
    /**
     * May be shared with other analyzers of the same language, target and conversion level, or be
     * null when caching is off.
     */
    private final AnalysisCache<CSCAnalysis> analysisCache;
    private final CSCCandidateGenerator candidateGenerator;
    private final CSCCodePointConverter codePointConverter;
    private final LanguageCode language;
    private final LanguageCode targetLanguage;
    private final CSConversionLevel conversionLevel;

    /**
     * Constructor.
     * @param candidateGenerator the underlying candidate generator
     * @param codePointConverter translates from character code to character code
     * @param analysisCache an analysis cache, which can be {@code null}
     * @param language source language
     * @param targetLanguage target language
     * @param conversionLevel the method for conversion.
     */
    CSCCandidateGeneratorAnalyzer(CSCCandidateGenerator candidateGenerator,
                                  CSCCodePointConverter codePointConverter,
                                  AnalysisCache<CSCAnalysis> analysisCache,
                                  LanguageCode language,
                                  LanguageCode targetLanguage,
                                  CSConversionLevel conversionLevel) {
        this.analysisCache = analysisCache;
        this.candidateGenerator = candidateGenerator;
        this.codePointConverter = codePointConverter;
        this.language = language;
        this.targetLanguage = targetLanguage;
        this.conversionLevel = conversionLevel;
    }


    @Override
    public void analyze(List<Token> tokens) {
        for (Token token : tokens) {
            analyzeToken(token);
        }
    }


    @Override
    public void analyze(Token token) {
        analyzeToken(token);
    }

    @Override
    public LanguageCode language() {
        return language;
    }

    @Override
    public LanguageCode targetLanguage() {
        return targetLanguage;
    }

    /**
     * Translate a token, using the cache, the dictionaries or the code-point converter.
     * @param thisToken the token
     */
    protected void analyzeToken(Token thisToken) {
        // Lookup order is the cache, then the dictionaries unless the level is codepoint, then the
        // code-point converter. The fallback always yields an analysis, so every term, including
        // code-point conversions, is cached.
        String term = thisToken.toString();
        CSCAnalysis cscAnalysis = checkCache(term);

        if (cscAnalysis == null && conversionLevel != CSConversionLevel.codepoint) {
            cscAnalysis = candidateGenerator.generate(term, conversionLevel);
        }

        if (cscAnalysis == null) {
            cscAnalysis = new CSCAnalysis();
            cscAnalysis.setTranslation(codePointConverter.translate(term));
        }

        thisToken.setTranslation(cscAnalysis.getTranslation());
        // After caching, the cache is registered with every dictionary on each token. A dynamic
        // dictionary added after this analyzer was created therefore also receives it, and null is
        // passed when caching is off.
        setCache(term, cscAnalysis);
        // add the cache to any dynamic dictionaries.
        candidateGenerator.addDynamicDictionaryCaches(analysisCache);
    }

    /**
     * Check the cache.
     * @param term the term being analyzed
     * @return a previous hit, or {@code null}
     */
    protected CSCAnalysis checkCache(String term) {
        // With no cache, lookups always miss and setCache stores nothing.
        if (analysisCache != null) {
            CSCAnalysis cached = analysisCache.get(term);
            if (cached != null) {
                return cached;
            }
        }
        return null;
    }

    /**
     * Cache the analysis produced.
     * @param term term analyzed
     * @param cscAnalysis results generated.
     */
    protected void setCache(String term, CSCAnalysis cscAnalysis) {
        if (analysisCache != null) {
            analysisCache.put(term, cscAnalysis);
        }
    }
}
