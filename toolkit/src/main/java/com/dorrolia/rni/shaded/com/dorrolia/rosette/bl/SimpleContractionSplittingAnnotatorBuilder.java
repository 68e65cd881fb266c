/*
 * Holds a language and a rule file path; build reads the YAML rules from that path and constructs
 * a SimpleContractionSplittingAnnotator for the language. rules must be called before build, and
 * the file is reread on every build.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.fasterxml.jackson.core.type.TypeReference;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import com.dorrolia.shaded.com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.dorrolia.util.LanguageCode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Build a {@link SimpleContractionSplittingAnnotator}. */
class SimpleContractionSplittingAnnotatorBuilder {
    private Path rulePath;
    private LanguageCode language;


    SimpleContractionSplittingAnnotatorBuilder(LanguageCode language) {
        this.language = language;
    }

    /**
     * Specify the rules.
     *
     * @param ruleFile the path.
     * @return the builder.
     */
    SimpleContractionSplittingAnnotatorBuilder rules(Path ruleFile) {
        this.rulePath = ruleFile;
        return this;
    }

    /**
     * Each top-level YAML item becomes one Rule through the array-shaped JSON creators, giving a
     * key and result pair per entry; the input stream closes even if parsing throws.
     */
    static List<SimpleContractionSplittingAnnotator.Rule> readRules(
        Path rulePath) throws IOException {
        YAMLFactory yamlFactory = new YAMLFactory();
        ObjectMapper mapper = new ObjectMapper(yamlFactory);
        try (InputStream is = Files.newInputStream(rulePath)) {
            return mapper.readValue(is,
                new TypeReference<List<SimpleContractionSplittingAnnotator.Rule>>() {
                });
        }
    }

    SimpleContractionSplittingAnnotator build() throws IOException {
        // A missing path is an unchecked RosetteRuntimeException, while read and parse errors come
        // out as IOException.
        if (rulePath == null) {
            throw new RosetteRuntimeException("No rules specified.");
        }
        return new SimpleContractionSplittingAnnotator(readRules(rulePath), language);
    }
}
