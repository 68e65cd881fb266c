/*
 * Builds a Malay annotator over a language-neutral tokenizer that wraps a minimal regex tokenizer,
 * then annotates a mix of Malay, English and emoji text. The stub tokenizer supplies raw tokens
 * with offsets and sentence ends. The language-neutral wrapper joins runs of single characters,
 * such as an emoticon or an emoji sequence, into one token. The Malay lemmatizer and the script
 * region breaker complete the annotation, and the assertions pin tokens, lemmas, sentence starts
 * and script regions.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.msa.MalayLemmatizer;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.neural_analyzer.NeuralPosAnalyzer;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.overrides.LanguageNeutralTokenizer;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.overrides.OverrideScanner;
import com.dorrolia.rosette.dm.AnnotatedText;
import com.dorrolia.rosette.dm.TagSet;
import com.dorrolia.shaded.com.dorrolia.rosette.breaks.BreakerFactory;
import com.dorrolia.shaded.com.dorrolia.rosette.breaks.Tokenizer;
import com.dorrolia.util.LanguageCode;

import java.io.BufferedReader;
import java.io.Reader;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

class SingleLanguageAnnotatorTest {

    /** Base tokens: runs of letters and single other characters; a line ends a sentence. */
    @SuppressWarnings("deprecation")
    private static Tokenizer baseTokenizer() {
        return new Tokenizer() {
            private Reader reader;
            private String text;
            private Matcher words;

            @Override
            public Token next() {
                // Text is read lazily on the first next() after setReader, because setReader only
                // stores the reader and clears text. Lines are rejoined with \n so that line ends
                // survive for sentence detection.
                if (text == null) {
                    text = new BufferedReader(reader).lines().collect(Collectors.joining("\n"));
                    // \p{L}+ takes whole letter runs, while \S takes one code point at a time. So
                    // ":-)" arrives as three tokens and the multi-code-point emoji as several, and
                    // the wrapper has to join them.
                    words = Pattern.compile("\\p{L}+|\\S").matcher(text);
                }
                if (!words.find()) {
                    return null;
                }
                // Offsets index into the whole joined text, and the original offsets equal them
                // because the stub rewrites nothing.
                Token token = new Token(text.toCharArray(), words.start(), words.end());
                token.setOriginalStart(words.start());
                token.setOriginalEnd(words.end());
                // A token ends a sentence when it is last in the text or directly followed by a
                // newline; here that is the ")" before \n and the final emoji piece.
                token.setEndOfSentence(words.end() == text.length() || text.charAt(words.end()) == '\n');
                return token;
            }

            @Override
            public int finalOffset() {
                // Valid only after next() has run since setReader; before that, text is null.
                return text.length();
            }

            @Override
            public boolean providesAnalysis() {
                // Reports that the stub attaches no analyses of its own.
                return false;
            }

            @Override
            public void setReader(Reader reader) {
                this.reader = reader;
                this.text = null;
            }
        };
    }

    @Test
    void joinsLanguageNeutralTokensAndLemmatizesMalayBesideEnglish() {
        Tokenizer tokenizer = new LanguageNeutralTokenizer(TagSet.BT_LANGUAGE_NEUTRAL, baseTokenizer(),
                new OverrideScanner(null), true, true, true, true, true);
        SingleLanguageAnnotator annotator = new SingleLanguageAnnotator(LanguageCode.STANDARD_MALAY, false, tokenizer,
                new MalayLemmatizer(new NeuralPosAnalyzer(LanguageCode.STANDARD_MALAY, null)),
                new BreakerFactory().createScriptRegionBreaker());

        // The emoji are a book and a health worker (woman, joiner, staff of Aesculapius, emoji style).
        AnnotatedText text = annotator.annotate("Saya membaca bukunya :-)\nI read \ud83d\udcda books \ud83d\udc69\u200d\u2695\ufe0f");

        List<String> words = List.of("Saya", "membaca", "bukunya", ":-)", "I", "read", "\ud83d\udcda", "books",
                "\ud83d\udc69\u200d\u2695\ufe0f");
        assertEquals(words, text.getTokens().stream().map(t -> t.getText()).collect(Collectors.toList()));
        List<String> lemmas = List.of("saya", "baca", "buku", ":-)", "i", "read", "\ud83d\udcda", "books",
                "\ud83d\udc69\u200d\u2695\ufe0f");
        // Malay words lose their affixes (membaca to baca, bukunya to buku), English words are
        // only lower-cased, and the emoticon and emoji keep their text as lemma.
        assertEquals(lemmas, text.getTokens().stream().map(t -> t.getAnalyses().get(0).getLemma()).collect(Collectors.toList()));
        // The second sentence starts at 25: "Saya membaca bukunya :-)" is 24 chars, and the
        // newline at index 24 comes next.
        assertEquals(List.of(0, 25), text.getSentences().stream().map(s -> s.getStartOffset()).collect(Collectors.toList()));
        // All the text, emoji included, forms a single script region.
        assertEquals(1, text.getScriptRegions().size());
    }
}
