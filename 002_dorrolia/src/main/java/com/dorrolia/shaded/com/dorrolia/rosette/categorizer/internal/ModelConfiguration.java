/*
 * Holds a categorizer model's settings, among them the unknown category label, language, feature
 * functions, feature selectors, token filters, word lists, vectors and embeddings locations and
 * term document frequencies, and reads or writes them as YAML. Both directions go through a
 * Jackson ObjectMapper over a YAMLFactory, set up by EnumModule, so the public getters and setters
 * define the YAML properties. Properties the YAML omits keep their defaults: UNKNOWN as the
 * unknown category, empty enum sets, an empty TermDocumentFrequencies and null for the rest.
 * DeepLearningModelConfiguration is read through the same mapper.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

import com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal.featureselection.FeatureSelector;
import com.dorrolia.shaded.com.dorrolia.util.jackson.EnumModule;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import com.dorrolia.shaded.com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.dorrolia.shaded.com.google.common.base.Charsets;
import com.dorrolia.shaded.com.google.common.base.MoreObjects;
import com.dorrolia.util.LanguageCode;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Set;

public class ModelConfiguration {
    /**
     * Reserved label; LiblinearCategorizer rejects a categories list that contains UNKNOWN.
     */
    public static final String DEFAULT_UNKNOWN_CATEGORY = "UNKNOWN";
    private String unknownCategory = DEFAULT_UNKNOWN_CATEGORY;
    private LanguageCode langCode;
    /**
     * Enum sets start empty, not null, so an omitted property still yields an iterable set.
     */
    private EnumSet<FeatureFunction> features = EnumSet.noneOf(FeatureFunction.class);
    private EnumSet<FeatureSelector> featureSelectors = EnumSet.noneOf(FeatureSelector.class);
    private EnumSet<TokenFilter> tokenFilters = EnumSet.noneOf(TokenFilter.class);
    /**
     * Word lists stay null unless set; toString tests each one for null.
     */
    private Set<String> stopwords;
    private Set<String> positiveLexicon;
    private Set<String> negativeLexicon;
    private Set<String> negationWords;
    private VectorsConfig vectorsConfig = null;
    /**
     * Starts as an empty instance, so toString can call numDocs without a null check unless a
     * setter passes null.
     */
    private TermDocumentFrequencies termDocumentFrequencies = new TermDocumentFrequencies();
    private Path embeddingsPath;

    public Path getEmbeddingsPath() {
        return embeddingsPath;
    }

    public void setEmbeddingsPath(Path embeddingsPath) {
        this.embeddingsPath = embeddingsPath;
    }

    /* Configuration Properties */

    public String getUnknownCategory() {
        return unknownCategory;
    }

    public void setUnknownCategory(String category) {
        unknownCategory = category;
    }

    public LanguageCode getLangCode() {
        return langCode;
    }

    public void setLangCode(LanguageCode langCode) {
        this.langCode = langCode;
    }

    public EnumSet<FeatureFunction> getFeatures() {
        return features;
    }

    public void setFeatures(EnumSet<FeatureFunction> features) {
        this.features = features;
    }

    public void setFeatureSelectors(EnumSet<FeatureSelector> featureSelectors) {
        this.featureSelectors = featureSelectors;
    }

    public EnumSet<FeatureSelector> getFeatureSelectors() {
        return featureSelectors;
    }

    public void setTokenFilters(EnumSet<TokenFilter> tokenFilters) {
        this.tokenFilters = tokenFilters;
    }

    public EnumSet<TokenFilter> getTokenFilters() {
        return tokenFilters;
    }

    public Set<String> getStopwords() {
        return stopwords;
    }

    public void setStopwords(Set<String> stopwords) {
        this.stopwords = stopwords;
    }

    public Set<String> getPositiveLexicon() {
        return positiveLexicon;
    }

    public void setPositiveLexicon(Set<String> positiveLexicon) {
        this.positiveLexicon = positiveLexicon;
    }

    public Set<String> getNegativeLexicon() {
        return negativeLexicon;
    }

    public void setNegativeLexicon(Set<String> negativeLexicon) {
        this.negativeLexicon = negativeLexicon;
    }

    public Set<String> getNegationWords() {
        return negationWords;
    }

    public void setNegationWords(Set<String> negationWords) {
        this.negationWords = negationWords;
    }

    public void setVectorsConfig(VectorsConfig vectors) {
        this.vectorsConfig = vectors;
    }

    public TermDocumentFrequencies getTermDocumentFrequencies() {
        return termDocumentFrequencies;
    }

    public void setTermDocumentFrequencies(TermDocumentFrequencies termDocumentFrequencies) {
        this.termDocumentFrequencies = termDocumentFrequencies;
    }

    /**
     * Word lists and frequencies are shown as "..." only when present, keeping the string short;
     * unset ones are left out entirely.
     */
    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this)
                .add("unknownCategory", unknownCategory)
                .add("langCode", langCode)
                .add("features", features)
                .add("featureSelectors", featureSelectors)
                .add("tokenFilters", tokenFilters);
        if (stopwords != null) {
            helper.add("stopwords", "...");
        }
        if (negativeLexicon != null) {
            helper.add("negativeLexicon", "...");
        }
        if (positiveLexicon != null) {
            helper.add("positiveLexicon", "...");
        }
        if (negationWords != null) {
            helper.add("negationWords", "...");
        }
        if (termDocumentFrequencies.numDocs() != 0) {
            helper.add("termDocumentFrequencies", "...");
        }
        return helper.toString();
    }

    /**
     * A fresh mapper is built on each call; EnumModule configures it before use.
     */
    private static ObjectMapper objectMapper() {
        return EnumModule.setupObjectMapper(new ObjectMapper(new YAMLFactory()));
    }

    /*
     *
     * Yaml Deserialization
     *
     */

    public static DeepLearningModelConfiguration fromPathDL(Path configPath) throws IOException {
        // Opens the file as UTF-8 and parses it as a DeepLearningModelConfiguration with the same
        // YAML mapper.
        return fromReaderDL(Files.newBufferedReader(configPath, Charsets.UTF_8));
    }

    public static DeepLearningModelConfiguration fromReaderDL(Reader configReader) throws IOException {
        return objectMapper().readValue(configReader, DeepLearningModelConfiguration.class);
    }

    public static ModelConfiguration fromPath(Path configPath) throws IOException {
        // Reads the file as UTF-8 and binds the YAML to a new ModelConfiguration through its
        // setters.
        return fromReader(Files.newBufferedReader(configPath, Charsets.UTF_8));
    }

    public static ModelConfiguration fromReader(Reader configReader) throws IOException {
        ModelConfiguration dto = objectMapper().readValue(configReader, ModelConfiguration.class);
        return dto;
    }

    /*
     *
     * Yaml Serialization
     *
     */

    public void toFile(Path configFile) throws IOException {
        // Writes this configuration as UTF-8 YAML, creating or truncating the file;
        // try-with-resources closes the writer even if serialization fails.
        try (BufferedWriter writer = Files.newBufferedWriter(configFile, Charsets.UTF_8)) {
            objectMapper().writeValue(writer, this);
        }
    }

    public VectorsConfig getVectorsConfig() {
        return this.vectorsConfig;
    }

    /**
     * Language and file location of word vectors; the no-argument constructor and setters let
     * Jackson build it from YAML.
     */
    public static class VectorsConfig {
        private LanguageCode lang;
        private Path path;

        public VectorsConfig() {}

        public VectorsConfig(LanguageCode lang, Path path) {
            this.lang = lang;
            this.path = path;
        }

        public void setLang(LanguageCode lang) {
            this.lang = lang;
        }

        public void setPath(Path path) {
            this.path = path;
        }

        @Override
        public String toString() {
            // Formats the language as its ISO 639-3 code, followed by the path.
            return String.format("lang: %s path: %s", lang.ISO639_3(), path.toString());
        }

        public LanguageCode getLang() {
            return this.lang;
        }

        public Path getPath() {
            return this.path;
        }

    }
}
