package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.msa;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.AnalysisX;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analyzer;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.ImmutableStringToTag;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.Analyzers;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.neural_analyzer.NeuralPosAnalyzer;
import com.dorrolia.util.LanguageCode;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lemmatizes Malay and Indonesian. The part-of-speech analyzer tags the tokens first; then each
 * analysis without a lemma, or a token without analyses, gets the lemma that removing affixes by
 * rule gives, with no dictionary: a particle (-lah, -kah, -tah, -pun), a possessive (-nya, -ku,
 * -mu), a prefix (meN-, peN-, di-, ter-, ke-, ber-, per-, se-, memper-, diper-) and a suffix (-kan,
 * -an, -i). The nasal of meN- and peN- gives back the consonant it replaced (menulis: tulis). An
 * affix is removed only from a word of more than two syllables, so short words stay whole.
 */
public class MalayLemmatizer implements Analyzer {
    private static final Pattern WORD = Pattern.compile("\\p{IsLatin}+");
    private static final Pattern PARTICLE = Pattern.compile("(.*?)(lah|kah|tah|pun)");
    private static final Pattern POSSESSIVE = Pattern.compile("(.*?)(nya|ku|mu)");
    private static final Pattern SUFFIX = Pattern.compile("(.*?)(kan|an|i)");
    /** Nasal prefixes, with the consonant they replace before a vowel. */
    private static final Pattern NASAL_PREFIX = Pattern.compile("[mp]e(ny|ng|m|n)(?=[aeiou])(.*)");
    private static final Pattern PREFIX = Pattern.compile("(?:memper|diper|meng|peng|mem|pem|men|pen|ber|ter|per|me|pe|di|ke|se)(.*)");

    private final NeuralPosAnalyzer posAnalyzer;

    public MalayLemmatizer(NeuralPosAnalyzer posAnalyzer) {
        this.posAnalyzer = posAnalyzer;
    }

    @Override
    public void analyze(List<Token> tokens) {
        posAnalyzer.analyze(tokens);
        for (Token token : tokens) {
            lemmatize(token);
        }
    }

    @Override
    public void analyze(Token token) {
        posAnalyzer.analyze(token);
        lemmatize(token);
    }

    private static void lemmatize(Token token) {
        String lemma = lemma(token.toString().toLowerCase(Locale.ROOT));
        if (token.getAnalyses() == null || token.getAnalyses().length == 0) {
            Analysis analysis = new AnalysisX();
            analysis.setLemma(lemma);
            Analyzers.addOneAnalysis(token, analysis);
            return;
        }
        for (Analysis analysis : token.getAnalyses()) {
            if (analysis.getLemma() == null) {
                analysis.setLemma(lemma);
            }
        }
    }

    private static String lemma(String word) {
        if (!WORD.matcher(word).matches()) {
            return word;
        }
        String stem = strip(PARTICLE, word);
        stem = strip(POSSESSIVE, stem);
        stem = stripPrefix(stem);
        return strip(SUFFIX, stem);
    }

    /**
     * Removes the affix the pattern's group 2 matches, if the word has more than two syllables and
     * the rest keeps at least one.
     */
    private static String strip(Pattern affix, String word) {
        Matcher m = affix.matcher(word);
        return syllables(word) > 2 && m.matches() && syllables(m.group(1)) > 0 ? m.group(1) : word;
    }

    private static String stripPrefix(String word) {
        if (syllables(word) <= 2) {
            return word;
        }
        Matcher m = NASAL_PREFIX.matcher(word);
        if (m.matches()) {
            switch (m.group(1)) {
                case "ny":
                    return "s" + m.group(2);
                case "m":
                    return "p" + m.group(2);
                case "n":
                    return "t" + m.group(2);
                default:
                    return m.group(2);
            }
        }
        m = PREFIX.matcher(word);
        return m.matches() && syllables(m.group(1)) > 1 ? m.group(1) : word;
    }

    private static int syllables(String word) {
        int count = 0;
        boolean inVowels = false;
        for (int i = 0; i < word.length(); i++) {
            boolean vowel = "aeiou".indexOf(word.charAt(i)) >= 0;
            if (vowel && !inVowels) {
                count++;
            }
            inVowels = vowel;
        }
        return count;
    }

    @Override
    public void disambiguate(List<Token> tokens) {
        posAnalyzer.disambiguate(tokens);
    }

    @Override
    public boolean supportsDisambiguation() {
        return posAnalyzer.supportsDisambiguation();
    }

    @Override
    public LanguageCode language() {
        return posAnalyzer.language();
    }

    @Override
    public ImmutableStringToTag stringToTag() {
        return null;
    }
}
