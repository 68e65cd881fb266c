/*
 * Validates and encodes analysis dictionary lines, then loads them into a Take5 builder. The
 * constructor reads the language's tag set and gives each tag one Private Use Area character. This
 * lets add rewrite a value's tags as single chars and check that lemma text never uses that range.
 * Payloads build up per key in a sorted map, and a repeated key is merged into its existing entry.
 * build writes tag, language and tag-start metadata, then streams the entries in key order into a
 * "main" entry point.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.udd;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.Configuration;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.tags.Tag;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.tags.TagSet;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.internal.take5build.ReusableTake5Pair;
import com.dorrolia.rosette.internal.take5build.Take5BuildException;
import com.dorrolia.rosette.internal.take5build.Take5Builder;
import com.dorrolia.rosette.internal.take5build.Take5BuilderFactory;
import com.dorrolia.rosette.internal.take5build.Take5EntryPoint;
import com.dorrolia.rosette.internal.take5build.Take5Pair;
import com.dorrolia.shaded.com.google.common.base.Joiner;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.objects.Object2CharMap;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.objects.Object2CharOpenHashMap;
import com.dorrolia.util.LanguageCode;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Builds a user dictionary of the form accepted by BL's analysis dictionary parsing code.
 */
public class AnalysisUserDictionaryLineBuilder implements UserDictionaryLineBuilder {
    private final LanguageCode language;
    private final TagSet tags;
    /**
     * First PUA char of the tag range; tagEnd is the exclusive end, held as an int so it can be
     * computed and range-checked without wrapping past U+FFFF.
     */
    private char tagStart;
    private int tagEnd;
    /**
     * Extra metadata copied into the dictionary at build time; the constructor stores the tag
     * start here.
     */
    private Map<String, String> metadata = new HashMap<>();
    /**
     * Maps a tag name to its PUA char; the constructor sets unknown names to return U+FFFF.
     */
    private Object2CharMap<String> tagToPUA = new Object2CharOpenHashMap<>();

    /**
     * Encoded payload per key, kept in a TreeMap so build emits entries sorted by key; a later
     * line with the same key is merged into the stored entry.
     */
    private final TreeMap<String, ReusableTake5Pair> items = new TreeMap<>();

    /**
     * Both lexers are reset and reused by every add call, so calls on one instance must not
     * overlap.
     */
    private KeyLexer keyLexer = new KeyLexer("");
    private PayloadLexer payloadLexer = new PayloadLexer("");

    /**
     * Creates a new AnalysisUserDictionaryLineBuilder.
     * @param language The language of the lines to add.
     * @param tagStart The first Private Use Area character to which tags are mapped.
     * @throws IOException When the tag set cannot be loaded or the tags do not fit into the PUA.
     */
    public AnalysisUserDictionaryLineBuilder(LanguageCode language, char tagStart) throws IOException {
        this.language = language;
        try {
            this.tags = TagSet.read(language);
        } catch (IOException e) {
            throw new IOException(String.format("Failed to read tag set for '%s'", language.ISO639_1()), e);
        }
        tagToPUA.defaultReturnValue('\uffff');
        this.tagStart = tagStart;
        // Example: tagStart U+E000 with 300 tags gives tagEnd 0xE12C, one past the last tag char.
        this.tagEnd = tagStart + tags.getTags().size();
        if (tagStart < '\ue000') {
            throw new IOException(new Failure("Tag start must be in the PUA (>= U+E000)"));
        }
        // Because tagEnd is exclusive, it may equal 0xF8FF; any larger end is rejected.
        if (tagEnd > 0xF8FF) {
            throw new IOException(new Failure(
                    String.format(
                            "All tags must fit into the PUA (U+E000 -> U+F8FF);"
                                    + " U+%04X -> U+%04X is too many.",
                            (int)tagStart,
                            tagEnd)));
        }
        // Stored as lowercase four-digit hex, for example 0xe000, so the range start travels with
        // the dictionary.
        metadata.put("!TAG_START", String.format("0x%04x", (int) tagStart));
        for (Tag tag : tags.getTags()) {
            // A tag's char is tagStart plus its id; for example, id 5 from U+E000 maps to U+E005.
            tagToPUA.put(tag.getTag(), (char)(tagStart + tag.getId()));
        }
    }

    @Override
    @SuppressWarnings("checkstyle:nofinalizer")
    protected final void finalize() {
        // Intentionally empty.
    }

    /**
     * Adds a line from a BL1-compatible analysis dictionary.
     * @param key The key of the entry.
     * @param values The entry values; there must be only one value.
     * @throws IllegalArgumentException When there is not exactly one value argument.
     * @throws Failure When the key or value are invalid.
     */
    @Override
    public void add(String key, String... values) throws Failure {
        if (values.length != 1) {
            throw new IllegalArgumentException("An analysis dictionary requires exactly one value per key.");
        }
        String value = values[0];
        String keyValue;
        // The key must lex to exactly one token, and that token's text, not the raw key, is what
        // gets stored.
        keyLexer.reset(key);
        try {
            LexerBase.LexerToken token = keyLexer.lex();
            if (token == null) {
                throw new Failure(String.format("Invalid key \"%s\"", key));
            }
            keyValue = token.text;
            token = keyLexer.lex();
            if (token != null) {
                throw new Failure(String.format("Invalid key \"%s\"", key));
            }

        } catch (LexerException e) {
            throw new Failure(
                    String.format("Invalid key \"%s\" char %d: %s", key, e.column, e.getMessage()));
        }
        StringBuilder payloadBuilder = new StringBuilder();
        payloadLexer.reset(value);
        PayloadLexerBase.PayloadToken token;
        String lastTag = null;
        boolean hasLemma = false;
        try {
            while ((token = payloadLexer.lex()) != null) {
                // Symbol tokens are tags and become one PUA char each; all other tokens are lemma
                // text copied unchanged.
                if (token.symbol) {
                    if (!tags.getTagStrings().contains(token.text)) {
                        throw new Failure(String.format("Invalid tag %s", token.text));
                    }
                    lastTag = token.text;
                    payloadBuilder.append(tagToPUA.getChar(token.text));
                } else {
                    hasLemma = true;
                    for (char c : token.text.toCharArray()) {
                        // A lemma char inside the tag range could not be told apart from an
                        // encoded tag, so it is rejected.
                        if (c >= tagStart && c < tagEnd) {
                            throw new Failure(String.format("Character U+%04X overlaps tag range", (int) c));
                        }
                    }
                    payloadBuilder.append(token.text);
                }
            }
        } catch (LexerException ae) {
            throw new Failure(
                    String.format("Invalid value \"%s\" at char %d: %s", value, ae.column, ae.getMessage()));
        }
        if (!hasLemma) {
            throw new Failure(String.format("Value \"%s\" does not contain a lemma", value));
        }
        // A last char outside the tag range means the value ends in lemma text. Only Korean allows this,
        // and only when the last '[' in the value starts "[^L]".
        char lastChar = payloadBuilder.charAt(payloadBuilder.length() - 1);
        if (lastChar < tagStart || lastChar >= tagEnd) {
            // Ends with a lemma, which is legal only for Korean.
            if (Configuration.getCanonicalLanguage(language) != LanguageCode.KOREAN) {
                throw new Failure(String.format("Value \"%s\" does not end with a POS tag.", value));
            }
            // For a Korean trailing lemma, the last '[' in the raw value must open the exact text
            // [^L]; a missing bracket or a too-short remainder also fails.
            String target = "[^L]";
            int targetLocationPerhaps = value.lastIndexOf('[');
            if (targetLocationPerhaps == -1
                    || targetLocationPerhaps + target.length() > value.length()
                    || !target.equals(
                            value.substring(targetLocationPerhaps, targetLocationPerhaps + target.length()))) {
                throw new Failure(String.format("Value \"%s\" does not end with a POS tag or a lemma.", value));
            }
        }
        // lastTag is the final tag seen, even when lemma text follows it in a Korean value.
        Tag last = tags.getTagsByName().get(lastTag);
        boolean lastTagPOS = "POS".equals(last.getType());
        boolean lastTagSPECIAL = "SPECIAL".equals(last.getType());
        if (Configuration.getCanonicalLanguage(language) == LanguageCode.KOREAN) {
            // Korean can have morphemes with the [+SPECIAL] tags at the end.
            // Additionally, Korean allows ending with lemmas that aren't POS tags.
            if (!lastTagPOS && !lastTagSPECIAL) {
                throw new Failure(String.format("Value \"%s\" ends with an invalid tag.", value));
            }
        } else {
            if (!lastTagPOS) {
                throw new Failure(String.format("Value \"%s\" ends with a non-POS tag.", value));
            }
        }
        // Only values that passed every check above reach the merge into items.
        add(keyValue, payloadBuilder);
    }

    /**
     * Payloads are UTF-16LE chars: a leading count that includes itself, then the body, with
     * merged bodies joined by a NUL char. Example: "run"+U+E005 is stored as count 5 then four
     * chars, 10 bytes. Adding "ran"+U+E006 to the same key gives count 10: the old four chars, a
     * NUL, then the new four.
     */
    private void add(String keyValue, StringBuilder payloadBuilder) {
        ReusableTake5Pair existing = items.get(keyValue);
        byte[] payload;
        if (existing != null) {
            ByteBuffer existingAsBb = ByteBuffer.wrap(existing.getValue());
            existingAsBb.order(ByteOrder.LITTLE_ENDIAN);
            CharBuffer existingAsCb = existingAsBb.asCharBuffer();
            // Reading the count moves the view past it, so the put below copies only the existing
            // body.
            int existingLength = existingAsCb.get();
            payload = new byte[(existingLength + payloadBuilder.length() + 1) * 2];
            ByteBuffer combinedAsBb = ByteBuffer.wrap(payload);
            combinedAsBb.order(ByteOrder.LITTLE_ENDIAN);
            CharBuffer combinedAsCb = combinedAsBb.asCharBuffer();
            // The new count is the old count (which already includes the header) plus the new body
            // plus one separator.
            combinedAsCb.put((char) (existingLength + payloadBuilder.length() + 1));
            combinedAsCb.put(existingAsCb);
            combinedAsCb.put('\0');
            combinedAsCb.put(payloadBuilder.toString().toCharArray());
        } else {
            payload = new byte[(1 + payloadBuilder.length()) * 2];
            ByteBuffer payloadBuffer = ByteBuffer.wrap(payload);
            payloadBuffer.order(ByteOrder.LITTLE_ENDIAN);
            CharBuffer charBuffer = payloadBuffer.asCharBuffer();
            charBuffer.put((char) (payloadBuilder.length() + 1));
            charBuffer.put(payloadBuilder.toString().toCharArray());
        }
        items.put(keyValue, new ReusableTake5Pair(keyValue, payload, 2));
    }

    /**
     * Returns a Take5Builder containing all of the content added by prior calls to {@link #add(String, String...)}.
     * @return the built Take5Builder.
     * @throws Failure if a failure occurs setting up the Take5 builder.
     */
    @Override
    public Take5Builder build() throws Failure {
        Take5BuilderFactory builderFactory = new Take5BuilderFactory();
        builderFactory.order(ByteOrder.LITTLE_ENDIAN);
        // Tags are sorted through a TreeSet before being joined with spaces, so !TAGS does not
        // depend on the tag set's iteration order.
        String allTagsString = Joiner.on(" ").join(new TreeSet<>(tags.getTags()));
        builderFactory.putMetadata("!TAGS", allTagsString);
        builderFactory.putMetadata("!LANG", language.ISO639_3());
        // Adds !TAG_START from the constructor after the fixed keys.
        for (Map.Entry<String, String> entry : metadata.entrySet()) {
            builderFactory.putMetadata(entry.getKey(), entry.getValue());
        }

        final Take5Builder take5Builder;
        final Take5EntryPoint entryPoint;
        try {
            take5Builder = builderFactory.build();
            entryPoint = take5Builder.newEntryPoint("main");
        } catch (Take5BuildException e) {
            throw new Failure("Failed to set up Take5 builder.", e);
        }

        // The identity map only widens the element type to Take5Pair for loadContent's iterator.
        Stream<Take5Pair> pairs = items.values().stream().map(Function.identity());

        try {
            entryPoint.loadContent(pairs.iterator());
        } catch (Take5BuildException e) {
            // Unlike setup errors, a load failure is thrown unchecked instead of as Failure.
            throw new RosetteRuntimeException("Error loading dictionary content.", e);
        }
        return take5Builder;
    }
}
