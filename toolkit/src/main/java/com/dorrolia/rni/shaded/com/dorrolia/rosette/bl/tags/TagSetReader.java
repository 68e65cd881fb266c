/*
 * Parses a tag inventory line by line as a Guava LineProcessor: the first line names the language,
 * unindented lines open a type, tab-indented lines add a tag under the latest type, and getResult
 * builds a TagSet from the collected sets. The reader keeps state across calls, so one instance
 * serves a single read.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.tags;

import com.dorrolia.shaded.com.google.common.io.LineProcessor;
import com.dorrolia.util.LanguageCode;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * The LineProcessor that reads Tagset records.
 * <p>
 * the format is:
 * <pre>
 *     LANGUAGE
 *     TYPE
 *     \tTAG
 *     \tTAG
 *     TYPE
 *     \tTAG
 * </pre>
 */
class TagSetReader implements LineProcessor<TagSet> {
    private LanguageCode language;
    private final Set<Tag> tags = new HashSet<>();
    private final Set<String> types = new HashSet<>();
    private boolean first = true;
    private String currentType;
    /**
     * Counts across the whole file and never resets per type: TYPE, tab A, tab B, OTHER, tab C
     * gives A 0, B 1, C 2.
     */
    private int currentTagID;

    @Override
    public boolean processLine(String line) throws IOException {
        // The first line is taken as the language code whatever it holds, even if empty.
        if (first) {
            language = LanguageCode.lookupByISO639(line);
            first = false;
        } else {
            // Blank lines are skipped and consume no tag ID.
            if (!line.isEmpty()) {
                if (line.charAt(0) == '\t') {
                    // Only the single leading tab is stripped; a tag line before any type line
                    // gets a null type.
                    tags.add(new Tag(currentType, line.substring(1), currentTagID++));
                } else {
                    types.add(line);
                    currentType = line;
                }
            }
        }
        // Always true, so the whole source is read.
        return true;
    }

    @Override
    public TagSet getResult() {
        // Hands over the reader's own sets rather than copies.
        return new TagSet(language, types, tags);
    }
}
