/*
 * Holds a categorizer model's settings (the label used for unknown results, language, feature
 * functions, feature selectors, token filters, optional word sets, vector settings and term
 * frequencies) and reads or writes them as YAML. Lombok generates getters and setters, and the
 * setters return this so calls can be chained. Every read or write builds a new mapper through
 * objectMapper(), so all paths share the same YAML limits and enum handling. fromPathDL and
 * fromReaderDL use that mapper to read DeepLearningModelConfiguration instead.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

import com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal.featureselection.FeatureSelector;
import com.dorrolia.shaded.com.dorrolia.util.jackson.EnumModule;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import com.dorrolia.shaded.com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.dorrolia.shaded.com.fasterxml.jackson.dataformat.yaml.YAMLFactoryBuilder;
import com.dorrolia.shaded.com.google.common.base.MoreObjects;
import com.dorrolia.shaded.org.yaml.snakeyaml.LoaderOptions;
import com.dorrolia.util.LanguageCode;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Embodies information from a config file, and has the Jackson object mapper do
 * leg work for us.
 */
@Setter
@Getter
@Accessors(chain = true)
public class ModelConfiguration {

  public static final String DEFAULT_UNKNOWN_CATEGORY = "UNKNOWN";

  /**
   * LiblinearCategorizer returns results under this label when a document has no features; it also
   * rejects any category file that contains the literal "UNKNOWN".
   */
  private String unknownCategory = DEFAULT_UNKNOWN_CATEGORY;

  private LanguageCode langCode;
  /**
   * These start as empty sets, and Jackson keeps these values when the YAML omits a key. A config
   * without these keys therefore still has non-null sets.
   */
  private EnumSet<FeatureFunction> features = EnumSet.noneOf(FeatureFunction.class);
  private EnumSet<FeatureSelector> featureSelectors = EnumSet.noneOf(FeatureSelector.class);
  private EnumSet<TokenFilter> tokenFilters = EnumSet.noneOf(TokenFilter.class);
  /**
   * These stay null when the YAML does not set them, so callers and toString must check for null
   * before using them.
   */
  private Set<String> stopwords;
  private Set<String> positiveLexicon;
  private Set<String> negativeLexicon;
  private Set<String> negationWords;
  private VectorsConfig vectorsConfig = null;
  /**
   * This starts as a non-null object because toString calls numDocs() on it without a null check.
   */
  private TermDocumentFrequencies termDocumentFrequencies = new TermDocumentFrequencies();

  private Path embeddingsPath;

  @Override
  public String toString() {
    MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this)
        .add("unknownCategory", unknownCategory)
        .add("langCode", langCode)
        .add("features", features)
        .add("featureSelectors", featureSelectors)
        .add("tokenFilters", tokenFilters);

    // Word sets can be large, so toString shows only that each one is present, as "...", not its
    // contents.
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
    // Frequencies are listed only when they cover at least one document.
    if (termDocumentFrequencies.numDocs() != 0) {
      helper.add("termDocumentFrequencies", "...");
    }
    return helper.toString();
  }

  /**
   * objectMapper used to read and write model configuration.
   *
   * @return new YAML object mapper
   */
  private static ObjectMapper objectMapper() {
    final LoaderOptions loaderOptions = new LoaderOptions();
    // This raises SnakeYAML's input limit to 30 * 1024 * 1024 = 31,457,280 code points, so configs
    // with large embedded word lists can load. Longer input fails to parse.
    loaderOptions.setCodePointLimit(30 * 1024 * 1024);
    return EnumModule.setupObjectMapper(
        new ObjectMapper(new YAMLFactoryBuilder(new YAMLFactory())
                             .loaderOptions(loaderOptions).build()));
  }

  public static DeepLearningModelConfiguration fromPathDL(Path path) throws IOException {
    // The file is decoded as UTF-8.
    return fromReaderDL(Files.newBufferedReader(path, StandardCharsets.UTF_8));
  }

  public static DeepLearningModelConfiguration fromReaderDL(Reader reader) throws IOException {
    return objectMapper().readValue(reader, DeepLearningModelConfiguration.class);
  }

  public static ModelConfiguration fromPath(Path path) throws IOException {
    return fromReader(Files.newBufferedReader(path, StandardCharsets.UTF_8));
  }

  public static ModelConfiguration fromReader(Reader reader) throws IOException {
    return objectMapper().readValue(reader, ModelConfiguration.class);
  }

  /**
   * Files.newBufferedWriter with no options creates the file or truncates an existing one.
   * try-with-resources closes the writer even when serialization throws.
   */
  public void toFile(Path path) throws IOException {
    try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
      objectMapper().writeValue(writer, this);
    }
  }

  @Setter
  @Getter
  @Accessors(chain = true)
  @NoArgsConstructor
  @AllArgsConstructor
  public static class VectorsConfig {
    private LanguageCode lang;
    private Path path;

    @Override
    public String toString() {
      // The language is printed as its ISO 639-3 code. Both fields must be set, or this throws
      // NullPointerException.
      return String.format("lang: %s path: %s", lang.ISO639_3(), path.toString());
    }
  }

}
