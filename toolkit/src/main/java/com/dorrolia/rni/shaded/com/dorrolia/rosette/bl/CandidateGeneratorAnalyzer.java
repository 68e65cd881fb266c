package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.Disambiguator;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.ImmutableStringToTag;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.Analyzers;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.PartitionedAnalysisList;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.Reranker;
import com.dorrolia.util.LanguageCode;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An analyzer that uses a {@link CandidateGenerator} to provide initial candidates, an {@link AnalysisCache} to hold the results,
 * and any combination of {@link Disambiguator} and {@link Reranker} to select the right one.
 */
class CandidateGeneratorAnalyzer implements Analyzer {

    /**
     * Sentence-initial terms are generated with a different flag, so they get their own cache when
     * one is given. Otherwise they share analysisCache.
     */
    private final AnalysisCache<PartitionedAnalysisList<Analysis>> analysisCache;
    private final AnalysisCache<PartitionedAnalysisList<Analysis>> sentenceInitialAnalysisCache;
    private final CandidateGenerator candidateGenerator;
    private final Disambiguator disambiguator;
    private final boolean caseSensitive;
    private final Locale locale;
    private final LanguageCode language;
    private final Reranker reranker;

    /**
     * Creates a new analyzer.
     *
     * @param candidateGenerator           initial candidates.
     * @param analysisCache                a cache, may be null.
     * @param sentenceInitialAnalysisCache a cache for sentence-initial tokens, may be null.
     * @param disambiguator                a disambiguator, may be null.
     * @param language                     a language (selects the lowercasing locale and the reranker)
     * @param caseSensitive                is the analyzer case sensitive?
     */
    CandidateGeneratorAnalyzer(CandidateGenerator candidateGenerator,
                               AnalysisCache<PartitionedAnalysisList<Analysis>> analysisCache,
                               AnalysisCache<PartitionedAnalysisList<Analysis>> sentenceInitialAnalysisCache,
                               Disambiguator disambiguator,
                               LanguageCode language,
                               boolean caseSensitive) {
        // Passes a null root directory, which reaches the Reranker for English and Spanish.
        this(candidateGenerator,
             analysisCache,
             sentenceInitialAnalysisCache,
             disambiguator,
             language,
             caseSensitive,
             null);
    }

    /**
     * Creates a new analyzer.
     *
     * @param candidateGenerator           initial candidates.
     * @param analysisCache                a cache, may be null.
     * @param sentenceInitialAnalysisCache a cache for sentence-initial tokens, may be null.
     * @param disambiguator                a disambiguator, may be null.
     * @param language                     a language (selects the lowercasing locale and the reranker)
     * @param caseSensitive                is the analyzer case sensitive?
     * @param rootDirectory                the root directory from the config
     */
    CandidateGeneratorAnalyzer(CandidateGenerator candidateGenerator,
                               AnalysisCache<PartitionedAnalysisList<Analysis>> analysisCache,
                               AnalysisCache<PartitionedAnalysisList<Analysis>> sentenceInitialAnalysisCache,
                               Disambiguator disambiguator,
                               LanguageCode language,
                               boolean caseSensitive,
                               Path rootDirectory) {
        this.analysisCache = analysisCache;
        this.sentenceInitialAnalysisCache = sentenceInitialAnalysisCache;
        this.candidateGenerator = candidateGenerator;
        this.disambiguator = disambiguator;
        this.caseSensitive = caseSensitive;
        this.language = language;
        // Turkish lowercasing needs the Turkish locale for dotted and dotless i. Every other
        // language uses Locale.ROOT, so results do not depend on the default locale.
        if (language == LanguageCode.TURKISH) {
            locale = new Locale("tr", "TR");
        } else {
            locale = Locale.ROOT;
        }
        // Only English and Spanish get a Reranker, each with its own fixed pair of numbers. For
        // every other language the reranker is null and disambiguate skips it.
        switch (language) {
            case ENGLISH:
                reranker = new Reranker(language, 0.25, 0.7, rootDirectory);
                break;
            case SPANISH:
                reranker = new Reranker(language, 0.05, 0.1, rootDirectory);
                break;
            default:
                reranker = null;
                break;
        }
    }

    @Override
    public void analyze(List<Token> tokens) {
        // The first token counts as sentence-initial; a later token does if the token before it
        // ended a sentence.
        boolean startOfSentence = true;
        for (Token token : tokens) {
            token.setStartOfSentence(startOfSentence);
            analyze(token);
            startOfSentence = token.isEndOfSentence();
        }

        // Runs only after every token has its analyses, since disambiguation works over the whole
        // list.
        if (supportsDisambiguation()) {
            disambiguate(tokens);
        }
    }

    @Override
    public void disambiguate(List<Token> tokens) {
        // cache does not hold disambiguated results.
        disambiguator.disambiguate(tokens);
        if (reranker != null) {
            reranker.disambiguate(tokens);
        }
    }

    @Override
    public boolean supportsDisambiguation() {
        return disambiguator != null;
    }

    @Override
    public LanguageCode language() {
        return language;
    }

    @Override
    public ImmutableStringToTag stringToTag() {
        // Always returns null.
        return null;
    }

    @Override
    public void analyze(Token token) {
        String term = token.toString();

        // Lowercasing before lookup makes case variants share one cache entry and one generator
        // call.
        if (!caseSensitive) {
            term = term.toLowerCase(locale);
        }

        // A token that both starts and ends a sentence, such as a one-token sentence, is looked up
        // as not sentence-initial.
        boolean isStartOfSentence = token.isStartOfSentence() && !token.isEndOfSentence();

        PartitionedAnalysisList<Analysis> cachedAnalyses = checkCache(term, isStartOfSentence);

        final List<Analysis> publicAnalyses;
        final List<Analysis> internalAnalyses;

        if (cachedAnalyses == null) {

            // no key, or miss.
            List<Analysis> allAnalyses = candidateGenerator.generate(term, isStartOfSentence);
            // A null result is stored as empty lists, so later hits on this term skip generation
            // too.
            if (allAnalyses == null) {
                publicAnalyses = Collections.emptyList();
                internalAnalyses = publicAnalyses;
            } else {
                // partition the returned analyses into two categories
                int totalSize = allAnalyses.size(); // oversized, probably
                publicAnalyses = new ArrayList<>(totalSize);
                internalAnalyses = new ArrayList<>(totalSize);

                partitionAnalyses(allAnalyses, publicAnalyses, internalAnalyses);
            }

            setCache(term, publicAnalyses, internalAnalyses, isStartOfSentence);
        } else {
            publicAnalyses = cachedAnalyses.getPublicAnalyses();
            internalAnalyses = cachedAnalyses.getInternalAnalyses();
        }

        Analyzers.addAnalyses(token, publicAnalyses);
        // Internal analyses are kept on the token apart from the public ones added above.
        token.setInternalAnalyses(internalAnalyses.toArray(EMPTY_ANALYSIS_ARRAY));
    }

    private static void partitionAnalyses(List<? extends Analysis> allAnalyses,
                                          List<? super Analysis> publicAnalyses,
                                          List<? super Analysis> internalAnalyses) {
        for (Analysis analysis : allAnalyses) {
            final String partOfSpeech = analysis.getPartOfSpeech();
            // Tags starting with int_ mark internal analyses, and a null tag counts as public.
            // Each list keeps the generator's order.
            if (partOfSpeech != null && partOfSpeech.startsWith("int_")) {
                internalAnalyses.add(analysis);
            } else {
                publicAnalyses.add(analysis);
            }
        }
    }

    /**
     * A zero-length array lets toArray allocate an Analysis[] of the right size.
     */
    private static final Analysis[] EMPTY_ANALYSIS_ARRAY = new Analysis[0]; // for toArray

    /**
     * Uses the sentence-initial cache only when it exists. With no cache at all, every call
     * regenerates.
     */
    private PartitionedAnalysisList<Analysis> checkCache(String term, boolean isStartOfSentence) {
        AnalysisCache<PartitionedAnalysisList<Analysis>> cache = isStartOfSentence && sentenceInitialAnalysisCache != null ?
                sentenceInitialAnalysisCache : analysisCache;
        return cache != null ? cache.get(term) : null;
    }

    /**
     * Must choose the cache exactly as checkCache does, or stored entries would never be found.
     */
    private void setCache(String term, List<Analysis> publicAnalyses, List<Analysis> internalAnalyses, boolean isStartOfSentence) {
        AnalysisCache<PartitionedAnalysisList<Analysis>> cache = isStartOfSentence && sentenceInitialAnalysisCache != null ?
                sentenceInitialAnalysisCache : analysisCache;
        if (cache != null) {
            cache.put(term, new PartitionedAnalysisList<Analysis>(publicAnalyses, internalAnalyses));
        }
    }
}
