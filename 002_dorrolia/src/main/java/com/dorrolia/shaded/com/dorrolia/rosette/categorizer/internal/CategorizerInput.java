package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

import com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal.analysis.EmojiNormalizer;
import com.dorrolia.shaded.com.fasterxml.jackson.core.JsonProcessingException;
import com.dorrolia.shaded.com.fasterxml.jackson.core.type.TypeReference;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.DeserializationFeature;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import com.dorrolia.shaded.com.google.common.base.Charsets;
import com.dorrolia.shaded.com.google.common.base.MoreObjects;
import com.dorrolia.shaded.com.google.common.collect.Lists;
import com.dorrolia.shaded.com.google.common.collect.Maps;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * An input to be labeled.
 */
public class CategorizerInput {
    private final List<Token> tokens;
    private final String originalText;

    /** Converts input to/from different representations, currently only JSON. */
    public static class Serializer {
        private final ObjectMapper mapper;
        private final TypeReference<Map<String, Object>> typeReference;

        /** Create a new Serializer. */
        public Serializer() {
            this.mapper = new ObjectMapper();
            // Lets a lone value be read where a list is expected, e.g. "tokens": "a" becomes
            // ["a"].
            mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);

            this.typeReference = new TypeReference<Map<String, Object>>() {
            };
        }

        /**
         * Serialize as JSON.
         * @param input the input to serialize
         *
         * @return JSON text
         */
        public String serialize(CategorizerInput input) throws JsonProcessingException {
            List<String> texts = Lists.newArrayList();
            List<String> lemmas = Lists.newArrayList();
            List<Integer> stOffs = Lists.newArrayList();
            List<Integer> enOffs = Lists.newArrayList();

            for (Token t : input.getTokens()) {
                texts.add(t.getText());
                lemmas.add(t.getLemma());
                stOffs.add(t.getStartOffset());
                enOffs.add(t.getEndOffset());
            }

            Map<String, Object> data = Maps.newHashMap();
            data.put("tokens", texts);
            data.put("lemmas", lemmas);
            data.put("startOffsets", stOffs);
            data.put("endOffsets", enOffs);
            data.put("originalText", input.getOriginalText());

            return mapper.writeValueAsString(data);
        }

        /**
         * Deserialize from JSON.
         * @param json json document to deserialize
         * @return a CategorizerInput instance
         */
        public CategorizerInput deserialize(String json) throws IOException {
            Map<String, Object> data = mapper.readValue(json, typeReference);

            // Missing keys give null lists, and the constructor fails on a null texts list.
            return new CategorizerInput(
                    (List<String>) data.get("tokens"),
                    (List<String>) data.get("lemmas"),
                    (List<Integer>) data.get("startOffsets"),
                    (List<Integer>) data.get("endOffsets"),
                    (String) data.get("originalText"));
        }

        /**
         * Deserialize from a Path.
         * @param path path to deserialize
         * @return a CategorizerInput instance
         */
        public CategorizerInput deserialize(Path path) throws IOException {
            return deserialize(new String(Files.readAllBytes(path), Charsets.UTF_8));
        }
    }

    /**
     * Creates an instance from the specified input.
     *
     * @param texts the surface forms of the tokens
     * @param lemmas the lemma forms of the tokens
     * @param startOffsets the starting offsets of the tokens
     * @param endOffsets the ending offsets of the tokens
     * @param originalText the original source text, optional
     */
    public CategorizerInput(List<String> texts, List<String> lemmas, List<Integer> startOffsets,
            List<Integer> endOffsets, String originalText) {
    	this(texts, lemmas, startOffsets, endOffsets, originalText, true);
    }
    
    /**
     * The four lists are read by index up to texts.size(), so the others must be at least as long.
     */
    CategorizerInput(List<String> texts, List<String> lemmas, List<Integer> startOffsets,
    		List<Integer> endOffsets, String originalText, boolean normalizeEmoji) {

        this.originalText = originalText;

        List<Token> tokens = Lists.newArrayList();
        for (int i = 0; i < texts.size(); ++i) {
            tokens.add(new Token(texts.get(i), lemmas.get(i), startOffsets.get(i), endOffsets.get(i)));
        }
        
        if (normalizeEmoji) {
        	// Emoji that the tokenizer split into adjacent pieces are merged back into one token.
        	tokens = recoverEmoji(tokens);
        }

        this.tokens = tokens;
    }

    /**
     * Create an instance directly from a list of {@link Token}s.
     * @param tokens the list of tokens
     * @param originalText the original source text, optional
     */
    public CategorizerInput(List<Token> tokens, String originalText) {
    	
        // Tokens are used as given, with no emoji recovery.
        this.tokens = tokens;
        this.originalText = originalText;
    }
    
    private List<Token> recoverEmoji(List<Token> tokens) {
    	List<Token> refinedTokens = Lists.newArrayList();
    	int i = 0;
    	while (i < tokens.size()) {
    		// if we're not contiguous with a previous token, or it was merged into an emoji...
    		if (i == 0 || refinedTokens.get(refinedTokens.size()-1) != tokens.get(i-1)
    				|| tokens.get(i-1).getEndOffset() != tokens.get(i).getStartOffset()) {
    			// check the next three tokens for contiguity
    			if (i < tokens.size() - 2 
    					&& tokens.get(i).getEndOffset() == tokens.get(i+1).getStartOffset()
    					&& tokens.get(i+1).getEndOffset() == tokens.get(i+2).getStartOffset()) {
    				// and if they form an emoji...
    				String trigram = tokens.get(i).getText() + tokens.get(i+1).getText() + tokens.get(i+2).getText();
    				if (EmojiNormalizer.isEmoji(trigram)) {
    					// add the trigram as a single token
    					int startOffset = tokens.get(i).getStartOffset();
    					// The end offset comes from the merged text length, and the lemma is the
    					// merged text.
    					refinedTokens.add(new Token(trigram, trigram, startOffset, startOffset + trigram.length()));
    					// and move forward in increments of three tokens
    					i += 3;
    					continue;
    				}
    			}
    			// next check the next 2 tokens for contiguity
    			if (i < tokens.size() - 1 
    					&& tokens.get(i).getEndOffset() == tokens.get(i+1).getStartOffset()) {
    				// and if they form an emoji...
    				String bigram = tokens.get(i).getText() + tokens.get(i+1).getText();
    				if (EmojiNormalizer.isEmoji(bigram)) {
    					// add the bigram as a single token
    					int startOffset = tokens.get(i).getStartOffset();
    					refinedTokens.add(new Token(bigram, bigram, startOffset, startOffset + bigram.length()));
    					// and move forward in increments of two tokens
    					i += 2;
    					continue;
    				}    				
    			}
    		}
    		// if we made it here neither of the above conditions were satisfied
    		// so default to adding the token at the current position
    		// and incrementing one token
			refinedTokens.add(tokens.get(i));
			i++;
    	}

    	return refinedTokens;
    }

    /**
     * The list of {@link Token}s.
     * @return the list of tokens
     */
    public List<Token> getTokens() {
        return tokens;
    }

    /**
     * Get a single {@link Token}.
     * @param i index of the token
     * @return the token
     */
    public Token getToken(int i) {
        return tokens.get(i);
    }

    /**
     * The number of {@link Token}s in the list.
     * @return the number of tokens
     */
    public int size() {
        return this.tokens.size();
    }

    /**
     * internal method
     */
    List<String> getTexts() {
        List<String> texts = Lists.newArrayList();
        for (Token tok : tokens) {
            texts.add(tok.getText());
        }
        return texts;
    }

    /**
     * internal method
     */
    List<String> getLemmas() {
        List<String> lemmas = Lists.newArrayList();
        for (Token tok : tokens) {
            lemmas.add(tok.getLemma());
        }
        return lemmas;
    }

    /**
     * internal method
     */
    List<Integer> getStartOffsets() {
        List<Integer> startOffsets = Lists.newArrayList();
        for (Token tok : tokens) {
            startOffsets.add(tok.getStartOffset());
        }
        return startOffsets;
    }

    /**
     * internal method
     */
    List<Integer> getEndOffsets() {
        List<Integer> endOffsets = Lists.newArrayList();
        for (Token tok : tokens) {
            endOffsets.add(tok.getEndOffset());
        }
        return endOffsets;
    }

    /** internal method */
    String getOriginalText() {
        return originalText;
    }

    /** @return a human readable description. */
    @Override
    public String toString() {
        // originalText is left out of the description.
        return MoreObjects.toStringHelper(this)
                .add("tokens", getTexts())
                .add("lemmas", getLemmas())
                .add("startOffsets", getStartOffsets())
                .add("endOffsets", getEndOffsets())
                .toString();
    }
}
