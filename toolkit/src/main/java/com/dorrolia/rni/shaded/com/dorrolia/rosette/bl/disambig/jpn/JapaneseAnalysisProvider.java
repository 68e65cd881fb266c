/*
 * Gives each token of a sentence the candidates of a dictionary-only candidate generator, then
 * appends at most one analysis of its own. If the dictionary returned a "guess" analysis, a fixed
 * token-to-tag map, a numeral pattern and a punctuation pattern are tried in that order for a
 * concrete tag. Otherwise a provider "guess" analysis is added. Counters on the instance build up
 * over all calls until clearMeters and are printed by reportMeters. setDictionaryDirectory must
 * run before initialize, which builds the generator that provideAnalyses uses.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.jpn;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Bl1AnalysisX;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.CandidateGenerator;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.DictionaryOnlyCandidateGeneratorFactory;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.InternalAPIShim;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.AnalysisProvider;
import com.dorrolia.rosette.RosetteException;
import com.dorrolia.rosette.dm.TagSet;
import com.dorrolia.util.LanguageCode;

import jakarta.annotation.PostConstruct;

import java.io.Writer;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Analysis provider for Japanese.
 *
 */
public class JapaneseAnalysisProvider implements AnalysisProvider {
    /**
     * Exact whole-token strings mapped to part-of-speech tags. The map is consulted only for
     * tokens the dictionary guessed, and before the numeral and punctuation patterns.
     */
    private static final Map<String, String> MAGIC_MAP = new HashMap<>();
    static {
        MAGIC_MAP.put("。", "EOS");
        MAGIC_MAP.put("し", "V");
        MAGIC_MAP.put("で", "AUXVB");
        MAGIC_MAP.put("な", "AUXVB");
        MAGIC_MAP.put("だ", "AUXVB");
        MAGIC_MAP.put("から", "PL");
        MAGIC_MAP.put("いる", "V");
        MAGIC_MAP.put("に", "AUXVB");
        MAGIC_MAP.put("その", "O");
        MAGIC_MAP.put("する", "V");
        MAGIC_MAP.put("ない", "AUXVB");
        MAGIC_MAP.put("，", "PUNCT");
        MAGIC_MAP.put(",", "PUNCT");
        MAGIC_MAP.put("それ", "NR");
        MAGIC_MAP.put("この", "O");
        MAGIC_MAP.put("）", "PUNCT");
        MAGIC_MAP.put("（", "PUNCT");
        MAGIC_MAP.put(")", "PUNCT");
        MAGIC_MAP.put("(", "PUNCT");

        MAGIC_MAP.put("です", "AUXVB");
        MAGIC_MAP.put("・", "EOS");
        MAGIC_MAP.put("ない", "AJ");
        MAGIC_MAP.put("お", "WP");
    }
    
    private static final String[] ALL_KNOWN_TAGS = {
        "O",   "NR",   "D",  "AUXVB",   "V",   "NP",   "NC",   "NR",   "AJ",   "I",   "WS",   "J",   "WP",   "FS",   "VN",   "HS",   "NU",   "AA"
    };
    
    private static final boolean STRING_EM_UP = false;
    
    
    
    private static final boolean HEURISTIC_POSING = false;
    
    private static final boolean WRITE_FAILURES_FILE = false;
    
    
    
    private static final Pattern KANJI_HIRAGANA_PATTERN = Pattern.compile("[\\u4E00-\\u9FFF]+[\\u3040-\\u309F]+");
    private static final Pattern HIRA_PATTERN = Pattern.compile("[\\u3040-\\u309f]");

    /**
     * matches() is used, so the whole token must consist of fullwidth digits or kanji numerals.
     */
    private static final Pattern NUM_PATTERN  = Pattern.compile("[\\uff10-\\uff19〇一二三四五六七八九十]+");
    /**
     * A single character class with no quantifier, so under matches() only one-character tokens
     * qualify, and longer punctuation runs fall through to the failure count.
     */
    private static final Pattern PUNCT_PATTERN  = Pattern.compile("[!@#$%^&*()\\-+=<>?/\\[\\]{}`~,|\\\\\uFF07-\uFF0D\uFF1A-\uFF20\uFF3B-\uFF40\uFF5B-\uFF60\uFF01\uFF0E\uFF0F…]");

    private CandidateGenerator candidateGenerator;
    private Path dictionaryDirectory;
    
    /**
     * countTokens is the denominator of every percentage that reportMeters prints.
     */
    private int countSentences;
    private int countAnalyses;
    private int countTokens;

    private int countDictionaryGuesses;
    private int countAnalysisProviderGuesses;    
    private int countGeneratedVerbAdjPairs;
    private int countFailEntries;
    private int countGeneratedSingleHiraParticles;
    private int countZenNumbers;
    private int countMagicMapResolutions;
    private int countPuncts;
    private int countDiverseProviderGuesses;
    private Writer fails;
    
    @PostConstruct
    public void initialize() {
        try {
            // Reads dictionaryDirectory at this point, so a later call to the setter does not
            // change the generator already built.
            DictionaryOnlyCandidateGeneratorFactory dictionaryOnlyCandidateGeneratorFactory = new DictionaryOnlyCandidateGeneratorFactory(LanguageCode.JAPANESE, this.dictionaryDirectory, true);
            this.candidateGenerator = dictionaryOnlyCandidateGeneratorFactory.newCandidateGenerator();
        } catch (RosetteException e) {            
            // Wraps the checked failure so that initialization stops with an unchecked exception.
            throw new RuntimeException(e);
        }        
    }

    /**
     * Converts a meter to a share of all counted tokens: for example, 5 of 200 tokens gives 2.5.
     * With no tokens counted it returns 0.0 instead of dividing by zero.
     */
    private double percentTokens(int meter) {
        if (this.countTokens == 0) {
            return 0.0;
        }
        return 100.0 * ((double) meter / this.countTokens);
    }
    
    @Override
    public void clearMeters() {
        // Every counter is reset, including the token and sentence totals that percentTokens
        // divides by.
        this.countDictionaryGuesses = 0;
        this.countAnalysisProviderGuesses = 0;
        this.countDiverseProviderGuesses = 0;
        this.countSentences = 0;
        this.countTokens = 0;
        this.countAnalyses = 0;
        this.countGeneratedVerbAdjPairs = 0;
        this.countFailEntries = 0;
        this.countGeneratedSingleHiraParticles = 0;
        this.countZenNumbers = 0;
        this.countMagicMapResolutions = 0;
        this.countPuncts = 0;
    }

    @Override
    public void reportMeters() {
        // A null Locale tells the formatter to apply no localization, so numbers print the same
        // whatever the default locale is.
        System.out.printf((Locale)null, "%d sentences, %d total tokens, %d analyses.%n", this.countSentences, this.countTokens, this.countAnalyses);
        System.out.printf((Locale)null, "%d 'GUESS' by dictionary, %.2f%% of all tokens.%n", this.countDictionaryGuesses, percentTokens(this.countDictionaryGuesses));
        System.out.printf((Locale)null, "%d supplemental 'guess' analysis provided by analysis provider, %.2f%% of all tokens.%n", this.countAnalysisProviderGuesses, percentTokens(this.countAnalysisProviderGuesses));
        System.out.printf((Locale)null, "%d 'diverse' analyses provided by analysis provider under 'supplemental'.%n", this.countDiverseProviderGuesses);
        System.out.printf((Locale)null, "%d pairs of verb/adj were generated by matching kanji-hira pattern, %.2f%% of tokens.%n", this.countGeneratedVerbAdjPairs, percentTokens(this.countGeneratedVerbAdjPairs));
        System.out.printf((Locale)null, "%d generated hiragana particle entries, %.2f%% of tokens.%n", this.countGeneratedSingleHiraParticles, percentTokens(this.countGeneratedSingleHiraParticles));
        System.out.printf((Locale)null, "%d zenkaku or kanji numbers, %.2f%% of tokens.%n", this.countZenNumbers, percentTokens(this.countZenNumbers));
        System.out.printf((Locale)null, "%d resolutions from magic map, %.2f%% of tokens.%n", this.countMagicMapResolutions, percentTokens(this.countMagicMapResolutions));
        System.out.printf((Locale)null, "%d punctuation recognitions, %.2f%% of tokens.%n", this.countPuncts, percentTokens(this.countPuncts));

        System.out.printf((Locale)null, "%d entries logged as 'fail', of tokens %.2f%%.%n", this.countFailEntries, percentTokens(this.countFailEntries));
    }
    
    @Override
    public boolean provideAnalyses(List<Token> toks) {

        // One sentence is counted per call, even for an empty token list.
        this.countSentences++;

        for (Token tok : toks) {
            this.countTokens++;

            // Takes the token's slice of the surface character array, from its start offset for
            // its length.
            String tokInput = new String(tok.getSurfaceChars(), tok.getSurfaceStart(), tok.length());       
            
            // Analyses are appended to this list below, so the generator must return a modifiable
            // list.
            List<Analysis> analyses = this.candidateGenerator.generate(tokInput);
            
            boolean foundGuess = false;
            // Counts only the dictionary's analyses, before anything is appended here.
            this.countAnalyses += analyses.size();
            
            for (Analysis analysis : analyses) {
                String pos = analysis.getPartOfSpeech();
                // The match ignores case. The break means a token counts at most once as a
                // dictionary guess, however many guess analyses it has.
                if ("guess".equalsIgnoreCase(pos)) {
                    this.countDictionaryGuesses++;
                    foundGuess=true;
                    break;                           
                }
            }
                 
            // NOTE: guesses are kept but massage to other values if either approach successful.                        
            if (foundGuess) {
                // The map is checked first, so a comma, which also matches PUNCT_PATTERN, takes
                // its tag from the map and is counted as a map resolution rather than as
                // punctuation.
                if (MAGIC_MAP.containsKey(tokInput)) {
                    ++this.countMagicMapResolutions;
                    Analysis ban = new Bl1AnalysisX();
                    ban.setNormalizedToken(tokInput);
                    ban.setPartOfSpeech(MAGIC_MAP.get(tokInput));
                    InternalAPIShim.setTagSet(ban, TagSet.BT_JAPANESE_RBLJE_2);
                    ban.setLemma(tokInput);
                    analyses.add(ban);     
                } else if (NUM_PATTERN.matcher(tokInput).matches()) {
                    ++this.countZenNumbers;
                    Analysis ban = new Bl1AnalysisX();
                    ban.setNormalizedToken(tokInput);
                    ban.setPartOfSpeech("NN");
                    InternalAPIShim.setTagSet(ban, TagSet.BT_JAPANESE_RBLJE_2);
                    ban.setLemma(tokInput);
                    analyses.add(ban);     
                } else if (PUNCT_PATTERN.matcher(tokInput).matches()) {
                    ++this.countPuncts;
                    Analysis ban = new Bl1AnalysisX();
                    ban.setNormalizedToken(tokInput);
                    ban.setPartOfSpeech("PUNCT");
                    InternalAPIShim.setTagSet(ban, TagSet.BT_JAPANESE_RBLJE_2);
                    ban.setLemma(tokInput);
                    analyses.add(ban);     
                } else {
                    // No rule matched, so the token keeps only the dictionary's analyses and is
                    // counted as a failure.
                    this.countFailEntries++;
                }
            } else  {
                // The dictionary gave no guess; add a provider guess alongside its analyses.
                                    
                Analysis ban = new Bl1AnalysisX();
                // The token text serves as both normalized form and lemma. This branch always
                // appends, and the other branch already holds a guess analysis, so every token
                // leaves the loop with at least one analysis.
                ban.setNormalizedToken(tokInput);
                ban.setPartOfSpeech("guess");
                InternalAPIShim.setTagSet(ban, TagSet.BT_JAPANESE_RBLJE_2);
                ban.setLemma(tokInput);
                analyses.add(ban);   
                
                this.countAnalysisProviderGuesses++;
            }
            
            // Overwrites whatever analyses the token carried before.
            tok.setAnalyses(analyses.toArray(new Analysis[0]));            
        }
        return true;
    }

    /**
     * Takes effect only if called before initialize.
     */
    public void setDictionaryDirectory(Path dir) {
        this.dictionaryDirectory = dir;        
    }
}
