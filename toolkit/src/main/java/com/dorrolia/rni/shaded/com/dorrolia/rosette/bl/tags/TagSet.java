package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.tags;

import com.dorrolia.shaded.com.google.common.io.CharSource;
import com.dorrolia.shaded.com.google.common.io.Resources;
import com.dorrolia.util.LanguageCode;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A TagSet represents the full inventory of tag strings
 * that a tagger or parser may emit.
 */
public class TagSet {
    private final LanguageCode language;
    private final Set<String> types;
    private final Set<Tag> tags;
    private final Set<String> tagStrings;
    private final Map<String, Tag> tagsByName;

    /**
     * Builds the lookup collections from the tags. When two tags share a tag string, the string
     * set keeps it once and the map keeps whichever tag is iterated last.
     */
    TagSet(LanguageCode language, Set<String> types, Set<Tag> tags) {
        this.language = language;
        this.types = types;
        this.tags = tags;
        tagStrings = new HashSet<>();
        tagsByName = new HashMap<>();
        for (Tag tag : tags) {
            tagStrings.add(tag.getTag());
            tagsByName.put(tag.getTag(), tag);
        }
    }

    static TagSet read(CharSource source) throws IOException {
        return source.readLines(new TagSetReader());
    }

    /**
     * get a `TagSet` for a given language.
     * @param language the language in question
     * @return the tagset
     * @throws IOException if the tagset cannot be read
     */
    public static TagSet read(LanguageCode language) throws IOException {
        // There is no leading slash, so the path resolves relative to this class's package, e.g.
        // eng/tags.txt for a language whose ISO 639-3 code is eng.
        URL tagsUrl = TagSet.class.getResource(String.format("%s/tags.txt", language.ISO639_3()));
        CharSource tagsSource = Resources.asCharSource(tagsUrl, StandardCharsets.UTF_8);
        return read(tagsSource);
    }

    public LanguageCode getLanguage() {
        return language;
    }

    /**
     * The getters return the stored collections themselves, not copies.
     */
    public Set<String> getTypes() {
        return types;
    }

    public Set<Tag> getTags() {
        return tags;
    }

    public Set<String> getTagStrings() {
        return tagStrings;
    }

    public Map<String, Tag> getTagsByName() {
        return tagsByName;
    }
}
