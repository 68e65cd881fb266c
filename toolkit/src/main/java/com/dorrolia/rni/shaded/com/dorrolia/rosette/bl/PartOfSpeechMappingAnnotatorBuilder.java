/*
 * Collects the location of a YAML rule file through one of three rules overloads. build then reads
 * that file into a list of PartOfSpeechMappingAnnotator rules and constructs the annotator. Each
 * rules call replaces the path set before it, so the last one wins, and build needs at least one
 * of them first.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.fasterxml.jackson.core.type.TypeReference;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import com.dorrolia.shaded.com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Builds part of speech mapping annotators.
 */
@Deprecated
public class PartOfSpeechMappingAnnotatorBuilder {
    private Path rulePath;


    /**
     * Specify the rules.
     * @param ruleUrl the url of the rule file.
     * @return the builder.
     */
    public PartOfSpeechMappingAnnotatorBuilder rules(URL ruleUrl) {
        try {
            // Going through a URI lets file URLs with escaped characters such as %20 map to a real
            // path; a URL that is not valid URI syntax becomes an unchecked
            // RosetteRuntimeException.
            rulePath = Paths.get(ruleUrl.toURI());
            return this;
        } catch (URISyntaxException e) {
            throw new RosetteRuntimeException(e);
        }
    }

    /**
     * Specify the rules.
     * @param rulePath the path.
     * @return the builder.
     */
    public PartOfSpeechMappingAnnotatorBuilder rules(Path rulePath) {
        this.rulePath = rulePath;
        return this;
    }

    /**
     * Specify the rules.
     * @param ruleFile the file.
     * @return the builder.
     */
    public PartOfSpeechMappingAnnotatorBuilder rules(File ruleFile) {
        this.rulePath = ruleFile.toPath();
        return this;
    }

    /**
     * Parses the whole file with a YAML-backed Jackson mapper, and each top-level sequence item
     * becomes one Rule through its array-shaped JSON creator; the stream is closed even if parsing
     * throws.
     */
    static List<PartOfSpeechMappingAnnotator.Rule> readRules(Path rulePath) throws IOException {
        YAMLFactory yamlFactory = new YAMLFactory();
        ObjectMapper mapper = new ObjectMapper(yamlFactory);
        try (InputStream is = Files.newInputStream(rulePath)) {
            return mapper.readValue(is, new TypeReference<List<PartOfSpeechMappingAnnotator.Rule>>() { });
        }
    }

    /**
     * The file is reread on every call, so each build returns a separate annotator from the file's
     * current contents, and read or parse failures come out as IOException.
     */
    public PartOfSpeechMappingAnnotator build() throws IOException {
        if (rulePath == null) {
            throw new RosetteRuntimeException("No rules specified.");
        }
        return new PartOfSpeechMappingAnnotator(readRules(rulePath));
    }
}
