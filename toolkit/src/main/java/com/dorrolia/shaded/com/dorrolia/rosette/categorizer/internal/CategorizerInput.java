/*
 * Holds a tokenized text as an immutable list of tokens, each with text, lemma and start and end
 * offsets, along with the original text. The list-based constructor zips parallel lists of texts,
 * lemmas and offsets into tokens. By default it then merges adjacent tokens whose joined text
 * EmojiNormalizer accepts as an emoji. The token-list constructor keeps tokens as given.
 * Serializer writes an instance as JSON holding the same parallel lists plus the original text,
 * and reads it back through the normalizing constructor.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

import com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal.analysis.EmojiNormalizer;
import com.dorrolia.shaded.com.fasterxml.jackson.core.JsonProcessingException;
import com.dorrolia.shaded.com.fasterxml.jackson.core.type.TypeReference;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.DeserializationFeature;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import com.dorrolia.shaded.com.google.common.base.Charsets;
import com.dorrolia.shaded.com.google.common.base.MoreObjects;
import com.dorrolia.shaded.com.google.common.collect.ImmutableList;
import com.dorrolia.shaded.com.google.common.collect.Lists;
import com.dorrolia.shaded.com.google.common.collect.Maps;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/** Tokenized input for a categorizer. */
public class CategorizerInput {
    private final ImmutableList<Token> tokens;
    private final String originalText;

    /**
     * Converts between instances and a JSON object keyed tokens, lemmas, startOffsets, endOffsets
     * and originalText, and serialize and deserialize must use the same keys.
     */
    public static class Serializer {
        private final ObjectMapper mapper;
        private final TypeReference<Map<String, Object>> typeReference;

        public Serializer() {
            mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
            typeReference = new TypeReference<Map<String, Object>>() {};
        }

        
        public String serialize(CategorizerInput input) throws JsonProcessingException {
            List<String> texts = Lists.newArrayList();
            List<String> lemmas = Lists.newArrayList();
            List<Integer> startOffsets = Lists.newArrayList();
            List<Integer> endOffsets = Lists.newArrayList();

            for (Token t : input.getTokens()) {
                texts.add(t.getText());
                lemmas.add(t.getLemma());
                startOffsets.add(t.getStartOffset());
                endOffsets.add(t.getEndOffset());
            }

            Map<String, Object> data = Maps.newHashMap();
            data.put("tokens", texts);
            data.put("lemmas", lemmas);
            data.put("startOffsets", startOffsets);
            data.put("endOffsets", endOffsets);
            data.put("originalText", input.getOriginalText());            

            return mapper.writeValueAsString(data);
        }        

        
        /**
         * The parsed map is untyped, so these casts are unchecked. A missing tokens key yields a
         * null list that fails in the constructor, and the tokens go through emoji merging again.
         */
        public CategorizerInput deserialize(String s) throws IOException {
            Map<String, Object> data = mapper.readValue(s, typeReference);

            return new CategorizerInput(
                    (List<String>) data.get("tokens"),
                    (List<String>) data.get("lemmas"),
                    (List<Integer>) data.get("startOffsets"),
                    (List<Integer>) data.get("endOffsets"),
                    (String) data.get("originalText"));
        }

        public CategorizerInput deserialize(Path path) throws IOException {
            return deserialize(new String(Files.readAllBytes(path), Charsets.UTF_8));
        }



    }


    public CategorizerInput(List<String> texts, List<String> lemmas, List<Integer> startOffsets, List<Integer> endOffsets, String originalText) {
        this(texts, lemmas, startOffsets, endOffsets, originalText, true);
    }


    /**
     * The texts list sets the token count. Each other list must have at least as many entries or
     * get(i) throws, and extra entries are ignored.
     */
    CategorizerInput(List<String> texts, List<String> lemmas, List<Integer> startOffsets, List<Integer> endOffsets, String originalText, boolean normalizeEmoji) {
        this.originalText = originalText;
        List<Token> rawTokens = Lists.newArrayList();
        for (int i = 0; i < texts.size(); i++) {
            rawTokens.add(new Token(texts.get(i), lemmas.get(i), startOffsets.get(i), endOffsets.get(i)));
        }

        if (normalizeEmoji) {
            rawTokens = recoverEmoji(rawTokens);
        }

        tokens = ImmutableList.copyOf(rawTokens);
    }

    public CategorizerInput(List<Token> tokens, String originalText) {
        this.tokens = ImmutableList.copyOf(tokens);
        this.originalText = originalText;
    }

    // Merges runs of two or three adjacent tokens that together form an emoji, trying trigrams first.
    private List<Token> recoverEmoji(List<Token> tokens) {
        List<Token> refinedTokens = Lists.newArrayList();

        int i = 0;
        // The pass-through check below compares by identity, and merged tokens are new objects. So
        // after a merge the last refined token never equals tokens.get(i - 1), and the next token
        // may start a merge. Example with adjacent A, B, C where no join is an emoji: A is passed
        // through at i=0, then B and C are passed through without BC ever being tested.
        while (i < tokens.size()) {
            // A merge can only start at the first token, after a gap, or right after a merged run.
            // A token that touches a predecessor that was passed through is passed through
            // unchanged.
            if (i > 0 && refinedTokens.get(refinedTokens.size() - 1) == tokens.get(i - 1)
                    && tokens.get(i - 1).getEndOffset() == tokens.get(i).getStartOffset()) {
                refinedTokens.add(tokens.get(i));
                i++;
                continue;
            }

            // The bound keeps i + 2 in range, and all three tokens must touch end to start, with
            // no gap, before their texts are joined.
            if (i < tokens.size() - 2) {
                if (tokens.get(i).getEndOffset() == tokens.get(i + 1).getStartOffset() &&
                        tokens.get(i + 1).getEndOffset() == tokens.get(i + 2).getStartOffset()) {
                    String trigram = tokens.get(i).getText() + tokens.get(i + 1).getText() + tokens.get(i + 2).getText();
                    if (EmojiNormalizer.isEmoji(trigram)) {
                        int startOffset = tokens.get(i).getStartOffset();
                        // The end offset is the start plus the joined text's length in UTF-16
                        // chars, so a four-char trigram at 10 ends at 14. The lemma is set to the
                        // joined text.
                        refinedTokens.add(new Token(trigram, trigram, startOffset, startOffset + trigram.length()));
                        i += 3;
                        continue;
                    }
                }
            }

            // Reached when no trigram was merged at i, so the bigram is tried next, and i + 1 must
            // exist.
            if (i < tokens.size() - 1) {
                if (tokens.get(i).getEndOffset() == tokens.get(i + 1).getStartOffset()) {
                    String bigram = tokens.get(i).getText() + tokens.get(i + 1).getText();
                    if (EmojiNormalizer.isEmoji(bigram)) {
                        int startOffset = tokens.get(i).getStartOffset();
                        refinedTokens.add(new Token(bigram, bigram, startOffset, startOffset + bigram.length()));
                        i += 2;
                        continue;
                    }
                }
            }

            // No emoji was found, so the token is kept as is, which also makes the next adjacent
            // token a pass-through.
            refinedTokens.add(tokens.get(i));
            i++;
        }

        return refinedTokens;
    }

    /**
     * Returns the immutable list itself, unlike the package getters below, which build a new
     * mutable list on each call.
     */
    public List<Token> getTokens() {
        return tokens;
    }

    public Token getToken(int i) {
        return tokens.get(i);
    }

    public int size() {
        return tokens.size();
    }


    List<String> getTexts() {
        List<String> texts = Lists.newArrayList();
        for (Token tok: tokens) {
            texts.add(tok.getText());
        }
        return texts;
    }

    List<String> getLemmas() {
        List<String> lemmas = Lists.newArrayList();
        for (Token tok: tokens) {
            lemmas.add(tok.getLemma());
        }
        return lemmas;
    }

    List<Integer> getStartOffsets() {
        List<Integer> startOffsets = Lists.newArrayList();
        for (Token tok: tokens) {
            startOffsets.add(tok.getStartOffset());
        }
        return startOffsets;
    }

    List<Integer> getEndOffsets() {
        List<Integer> endOffsets = Lists.newArrayList();
        for (Token tok: tokens) {
            endOffsets.add(tok.getEndOffset());
        }
        return endOffsets;
    }

    String getOriginalText() {
        return originalText;
    }




    /**
     * Omits originalText, so two inputs that differ only in it print the same.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("tokens", getTexts())
                .add("lemmas", getLemmas())
                .add("startOffsets", getStartOffsets())
                .add("endOffsets", getEndOffsets())
                .toString();
    }


}
